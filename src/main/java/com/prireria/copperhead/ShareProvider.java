/*
 * Maps each content URI onto a file in the cache's share directory by the URI's last path segment.
 * It opens that file read-only whatever mode is asked, reports a MIME type from the file's
 * extension, and answers metadata queries with the file's name and length. Insert, update and
 * delete change nothing and report nothing done.
 */
package com.prireria.copperhead;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Serves, read-only, the files that Ble.share writes under cacheDir/share, as
 * content://<package>.share/<file>.
 */
public class ShareProvider extends ContentProvider {

  // MIME type of the name's extension, or application/octet-stream when unknown.
  static String mime(String name) {
    // With no dot, lastIndexOf gives -1, so the substring starts at 0 and the whole name is looked
    // up as the extension; "a_b.png" gives "png", and "Photo.PNG" is lowercased to "png" so
    // upper-case extensions match too.
    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    return type != null ? type : "application/octet-stream";
  }

  File file(Uri uri) {
    // Only the last path segment names the file, so any earlier segments in the URI are ignored
    // and the lookup stays in the share directory.
    return new File(new File(getContext().getCacheDir(), "share"), uri.getLastPathSegment());
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The requested mode is ignored, and a name with no file behind it makes open throw
    // FileNotFoundException back to the caller.
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return mime(uri.getLastPathSegment());
  }

  // Answers the display name and size that receivers ask a provider for.
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    // A null projection gets both columns, which is what a plain query(uri, null, ...) receives.
    if (projection == null)
      projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor c = new MatrixCursor(projection);
    File f = file(uri);
    // A missing file gives a cursor with the columns but no rows, not an error.
    if (!f.exists()) return c;
    Object[] row = new Object[projection.length];
    // Any other requested column stays null in the single row.
    for (int i = 0; i < projection.length; i++)
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
      else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
    c.addRow(row);
    return c;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }
}
