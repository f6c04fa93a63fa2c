/*
 * Each test launches MainActivity and calls an op through Ble.call. It then idles the main looper
 * so that posted work runs, and checks what reached the platform: MediaStore rows, activities
 * started for a result, the chooser intent, or lines queued by NativeCaller. Pick and camera
 * results are sent back with ShadowActivity.receiveResult. That reaches
 * MainActivity.onActivityResult, which passes them to Ble.picked or Ble.snapped. The answer queue
 * is static and is cleared before each test so that lines left by an earlier test are never read.
 */
package com.prireria.copperhead;

import static com.prireria.copperhead.RadioTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Save, pick, camera, share and the app bridge, ops 7 to 11. */
@RunWith(RobolectricTestRunner.class)
public class PlatformServicesTest {

  /**
   * (byte) 0xfe is negative as a Java byte, so seeing "fe" in the hex checks that Ble.hex prints
   * bytes unsigned.
   */
  static final byte[] BYTES = {1, 2, (byte) 0xfe};

  MainActivity activity;
  ContentResolver resolver;

  @Before
  public void start() {
    NativeCaller.answers.clear();
    activity = Robolectric.setupActivity(MainActivity.class);
    resolver = activity.getContentResolver();
  }

  /**
   * Reads go through the resolver, so provider URIs pass through ShareProvider.openFile and
   * MediaStore URIs through the media provider.
   */
  byte[] bytes(Uri uri) throws Exception {
    try (InputStream in = resolver.openInputStream(uri)) {
      return in.readAllBytes();
    }
  }

  void write(Uri uri) throws Exception {
    try (OutputStream out = resolver.openOutputStream(uri)) {
      out.write(BYTES);
    }
  }

  // Calls op, then checks the activity it started for a result and hands that back.
  ShadowActivity.IntentForResult started(int op, String action, int requestCode) {
    // Ops 8 and 9 take no name, text, bytes or flag, so only the id is given.
    Ble.call(op, 1, null, null, null, 0);
    // The activity is started from posted work, so nothing has been started until the looper runs.
    shadowOf(Looper.getMainLooper()).idle();
    // This takes the started activity off the shadow's record, so each call here checks a fresh
    // start.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(action, started.intent.getAction());
    assertEquals(requestCode, started.requestCode);
    return started;
  }

  // The only row of the collection with this display name, as "<mime> <relative path> <bytes>".
  String saved(Uri collection, String name) throws Exception {
    String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.RELATIVE_PATH};
    try (Cursor c = resolver.query(collection, columns,
        MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{name}, null)) {
      // Exactly one row must match, so a missing save or a second row with the same name fails
      // here.
      assertEquals(1, c.getCount());
      c.moveToFirst();
      // Indexes 1 and 2 follow the columns array, giving the MIME type and relative path; the _ID
      // from index 0 is appended to the collection URI to read the saved bytes back.
      return c.getString(1) + " " + c.getString(2) + " "
          + Ble.hex(bytes(ContentUris.withAppendedId(collection, c.getLong(0))));
    }
  }

  @Test
  public void save() throws Exception {
    // The extension picks where the file goes: "Photo.PNG" ends up in the images collection under
    // Pictures/Copperhead even with an upper-case extension, while "trace.bin" goes to Downloads
    // as application/octet-stream.
    Ble.call(7, 1, "Photo.PNG", null, BYTES, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Saved to Photos", ShadowToast.getTextOfLatestToast());
    assertEquals("image/png Pictures/Copperhead 0102fe",
        saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Photo.PNG"));

    Ble.call(7, 2, "trace.bin", null, BYTES, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Saved to Downloads", ShadowToast.getTextOfLatestToast());
    assertEquals("application/octet-stream Download 0102fe",
        saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "trace.bin"));
  }

  @Test
  public void pick() throws Exception {
    ContentValues v = new ContentValues();
    v.put(MediaStore.MediaColumns.DISPLAY_NAME, "doc.bin");
    // A real Downloads row is inserted and filled so that the picked URI can be opened, and its
    // display name is the one the pick reports.
    Uri doc = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
    write(doc);
    ShadowActivity shadow = shadowOf(activity);

    ShadowActivity.IntentForResult started = started(8, Intent.ACTION_OPEN_DOCUMENT, Ble.PICK);
    // RESULT_OK with the document URI as data gives ok 1, the display name and the file's bytes.
    shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(doc));
    assertEquals("picked 1 doc.bin 0102fe", answer());

    started = started(8, Intent.ACTION_OPEN_DOCUMENT, Ble.PICK);
    // With RESULT_CANCELED, MainActivity passes null on, and the answer is ok 0 with no name and
    // no data.
    shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertEquals("picked 0 null -", answer());
  }

  @Test
  public void camera() throws Exception {
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.IntentForResult started =
        started(9, MediaStore.ACTION_IMAGE_CAPTURE, Ble.SNAP);
    // The test writes the bytes into the EXTRA_OUTPUT URI, as a camera app would, before reporting
    // success.
    write(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
    String picked = answer();
    // The name depends on the clock, so only its IMG_<8 digits>_<6 digits>.jpg shape is matched.
    assertTrue(picked, picked.matches("picked 1 IMG_\\d{8}_\\d{6}\\.jpg 0102fe"));

    started = started(9, MediaStore.ACTION_IMAGE_CAPTURE, Ble.SNAP);
    Uri empty = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertEquals("picked 0 null -", answer());
    // A cancelled capture must leave no row behind at the output URI that was handed to the
    // camera.
    try (Cursor c = resolver.query(empty, null, null, null, null)) {
      assertEquals(0, c.getCount());
    }
  }

  @Test
  public void share() throws Exception {
    // The slash in "a/b.png" turns into an underscore in the shared URI, so the name stays one
    // path segment that ShareProvider.file can resolve.
    Ble.call(10, 1, "a/b.png", "look", BYTES, 0);
    shadowOf(Looper.getMainLooper()).idle();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", send.getType());
    assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://com.prireria.copperhead.share/a_b.png", uri.toString());
    // Reading back through the resolver goes through ShareProvider.openFile, and the MIME type and
    // metadata come from its getType and query.
    assertArrayEquals(BYTES, bytes(uri));
    assertEquals("image/png", resolver.getType(uri));
    try (Cursor c = resolver.query(uri, null, null, null, null)) {
      c.moveToFirst();
      assertEquals("a_b.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(BYTES.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }

    // With no name and no bytes, only text is shared, typed text/plain.
    Ble.call(10, 2, null, "just text", null, 0);
    shadowOf(Looper.getMainLooper()).idle();
    send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", send.getType());
    assertEquals("just text", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  /** An embedding app's bridge class that gives two results for each payload. */
  public static class TwoResults {
    /**
     * Each results.accept call becomes its own event answer under the calling id, in order, as the
     * app test expects.
     */
    public static void call(Context context, String payload, Consumer<String> results) {
      results.accept(payload + "-1");
      results.accept(payload + "-2");
    }
  }

  @Test
  public void app() throws Exception {
    // With no bridge class named in the metadata, the answer is code 3; only the start of the
    // message is fixed.
    Ble.call(11, 1, "ping", null, null, 0);
    assertTrue(answer().startsWith("event 1 3 no app bridge: "));

    Bundle meta = new Bundle();
    // The "copperhead.bridge" metadata names the bridge class, and it is set after the activity
    // started, so it is read when op 11 is called.
    meta.putString("copperhead.bridge", TwoResults.class.getName());
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
        .applicationInfo.metaData = meta;
    Ble.call(11, 2, "ping", null, null, 0);
    // Both results arrive under id 2 with code 0, in the order the bridge gave them.
    assertEquals("event 2 0 ping-1 -", answer());
    assertEquals("event 2 0 ping-2 -", answer());
  }
}
