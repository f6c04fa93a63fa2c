/*
 * Bridges a native caller to Android Bluetooth LE and a few platform services: every request
 * enters through call(op, id, ...) and every answer leaves through the native event(id, code,
 * text, data), where code 0 means success and id is the caller's channel. Scan results,
 * notifications, spontaneous disconnects and scan failures arrive on the fixed ids -1, -2, -3 and
 * -4. Each peripheral is a Dev stored in the static devs map by address; Dev is its own GATT
 * callback and queues read, write and subscribe Jobs so only one request is outstanding per
 * device. init(Context) must run before anything else because ctx and adapter are shared static
 * state. Save, pick, camera, share and the reflective app bridge reuse the same event and picked
 * channels.
 */
package com.prireria.copperhead;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class Ble {

  /**
   * Written in next() as the descriptor whose value turns on notifications or indications for a
   * characteristic.
   */
  static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  /**
   * Keyed by address string; call() and the GATT callbacks both read and remove entries from
   * different threads.
   */
  static final Map<String, Dev> devs = new ConcurrentHashMap<>();

  static BluetoothAdapter adapter;
  static Context ctx;

  /**
   * For op 8 (pick) and op 9 (camera), ctx is cast to Activity, so the context passed here must be
   * an Activity.
   */
  static void init(Context context) {
    ctx = context;
    adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    // Once a connected device finishes bonding, re-subscribe everything it had.
    ctx.registerReceiver(new BroadcastReceiver() {
      public void onReceive(Context c, Intent i) {
        BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Defaults to 0 when the extra is absent, which never equals BOND_BONDED.
        int bond = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
        if (d == null) return;
        // Only devices with a live Dev entry react, that is, ones connected via op 1 and not yet
        // removed.
        Dev dev = devs.get(d.getAddress());
        if (dev != null && bond == BluetoothDevice.BOND_BONDED)
          for (UUID u : dev.subscribed) dev.add(new Job(5, 0, u, null, false));
      }
    }, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
       Context.RECEIVER_EXPORTED);
  }

  /**
   * Error codes used here: 1 bluetooth off, 2 permission, 3 runtime failure, 4 no characteristic,
   * 5 busy, 6 disconnected, 7 connect failed, 8 discovery failed, 9 bad services, 10 to 12 read,
   * write or subscribe failed, 13 pairing refused.
   */
  static native void event(int id, int code, String text, byte[] data);

  // Why a scan can't start (missing permission or location off), or null.
  static String scanBlock() {
    // On API 31 and later only BLUETOOTH_SCAN is checked; location permission and location state
    // are not consulted there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      return ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
          == PackageManager.PERMISSION_GRANTED ? null : "nearby devices permission off";
    if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) return "location permission off";
    return ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
        .isLocationEnabled() ? null : "location is off";
  }

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    // Each byte becomes two lowercase hex digits, and Formatter prints a negative Byte unsigned,
    // so {0x0A, (byte) 0xFF} gives "0aff".
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }

  // Images go to Pictures/<app label>, anything else to Downloads, via MediaStore.
  static void save(String name, byte[] data) {
    // The suffix test is case-insensitive, so "A.PNG" is saved as image/png.
    String l = name.toLowerCase(Locale.ROOT), mime;
    String msg;
    try {
      if (l.endsWith(".png")) mime = "image/png";
      else if (l.endsWith(".jpg") || l.endsWith(".jpeg")) mime = "image/jpeg";
      else mime = null;
      // The success message is set before any I/O so the catch only has to replace it.
      msg = (mime != null ? "Saved to Photos" : "Saved to Downloads");
      ContentValues v = new ContentValues();
      ContentResolver cr = ctx.getContentResolver();
      Uri u;
      if (mime != null) {
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, mime);
        v.put(MediaStore.Images.Media.RELATIVE_PATH,
            Environment.DIRECTORY_PICTURES + "/"
            + ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()));
        // Any exception from insert, openOutputStream or write lands in the catch and produces the
        // failure toast instead.
        u = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
      } else {
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
      }
      try (OutputStream out = cr.openOutputStream(u)) {
        out.write(data);
      }
    } catch (Exception e) {
      msg = "Could not save " + name;
    }
    // Effectively final copy for the lambda, since msg is assigned in two places.
    String m = msg;
    // The toast is posted to the main looper so save works from whatever thread call() runs on.
    new Handler(Looper.getMainLooper()).post(() ->
        Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show());
  }

  /**
   * Request codes passed to startActivityForResult for the document picker and the camera.
   */
  static final int PICK = 4242;
  static final int SNAP = 4243;

  // Opens the system document picker; the result comes back through picked(Intent).
  static void pick() {
    Intent f = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*");
    // Launching happens on the main thread; any failure, such as ctx not being an Activity, still
    // answers the native side with picked(0, null, null).
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        ((Activity) ctx).startActivityForResult(f, PICK);
      } catch (Exception x) {
        picked(0, null, null);
      }
    });
  }

  /**
   * ok is 1 with a name and bytes, or 0 for cancel or failure; on a read failure the name may
   * still be set.
   */
  static native void picked(int ok, String name, byte[] data);

  /**
   * A null intent or a missing data Uri is treated as a cancel.
   */
  static void picked(Intent d) {
    Uri uri = d == null ? null : d.getData();
    if (uri == null) {
      picked(0, null, null);
      return;
    }
    read(uri);
  }

  // Display name + bytes, read on a worker thread; gives up past 64 MiB.
  static void read(Uri uri) {
    new Thread(() -> {
      ContentResolver cr = ctx.getContentResolver();
      // Fallback name, used when the provider has no display name or the query fails.
      String name = uri.getLastPathSegment();
      try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
          null, null, null)) {
        if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
      } catch (Exception e) {
      }
      try (InputStream in = cr.openInputStream(uri)) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // Stops when read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0;) {
          out.write(buf, 0, n);
          // Checked after each 64 KiB chunk against 64 << 20 = 67,108,864 bytes: exactly 1024
          // chunks still passes, while a 1025th chunk brings the total to 67,174,400 and the file
          // is reported as picked(0, name, null).
          if (out.size() > 64 << 20) throw new Exception("too big");
        }
        picked(1, name, out.toByteArray());
      } catch (Exception e) {
        picked(0, name, null);
      }
    }).start();
  }

  /**
   * Pending camera row, set in camera() and consumed exactly once by snapped().
   */
  static Uri snapUri;

  // Inserts a .jpg row under Pictures/ for the camera app to fill; snapUri keeps
  // it until snapped() learns whether a photo was taken.
  static void camera() {
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_"
            + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date()) + ".jpg");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.RELATIVE_PATH,
            Environment.DIRECTORY_PICTURES + "/"
            + ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()));
        Uri u = ctx.getContentResolver().insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // Stored before launching so snapped(false) can delete the row if no photo is taken.
        snapUri = u;
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, u)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Attaching the Uri as ClipData lets the read and write grant flags apply to it for the
        // camera app.
        i.setClipData(ClipData.newRawUri(null, u));
        ((Activity) ctx).startActivityForResult(i, SNAP);
      } catch (Exception x) {
        // Launch failures are reported as a cancel, which also deletes a row that is already held
        // in snapUri.
        snapped(false);
      }
    });
  }

  /**
   * Clearing snapUri first means a repeated call finds null and reports a plain cancel.
   */
  static void snapped(boolean shot) {
    Uri u = snapUri;
    snapUri = null;
    if (u == null) {
      picked(0, null, null);
      return;
    }
    if (!shot) {
      try {
        // Removes the empty row the camera never filled; a delete error is ignored because the
        // cancel is reported anyway.
        ctx.getContentResolver().delete(u, null, null);
      } catch (Exception e) {
      }
      picked(0, null, null);
      return;
    }
    // The captured photo is read back exactly like a picked document.
    read(u);
  }

  // Platform share sheet: bytes go through ShareProvider's cache Uri,
  // text rides along as EXTRA_TEXT; both -> one Intent.
  static void share(String name, String text, byte[] data) {
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        Intent i = new Intent(Intent.ACTION_SEND);
        if (data != null && data.length > 0) {
          // One cache subfolder, emptied on every share so only the latest shared file stays on
          // disk.
          File dir = new File(ctx.getCacheDir(), "share");
          dir.mkdirs();
          File[] old = dir.listFiles();
          if (old != null) for (File f : old) f.delete();
          // Path separators are replaced so the file stays inside dir, e.g. "a/b.png" becomes
          // "a_b.png".
          File f = new File(dir, name.replaceAll("[/\\\\]", "_"));
          try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
          }
          Uri u = new Uri.Builder().scheme("content")
              .authority(ctx.getPackageName() + ".share")
              .appendPath(f.getName()).build();
          i.setType(ShareProvider.mime(f.getName()))
              .putExtra(Intent.EXTRA_STREAM, u)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          i.setClipData(ClipData.newRawUri(f.getName(), u));
        } else {
          // Text-only share when there are no bytes.
          i.setType("text/plain");
        }
        if (text != null && !text.isEmpty()) i.putExtra(Intent.EXTRA_TEXT, text);
        ctx.startActivity(Intent.createChooser(i, null));
      } catch (Exception x) {
        Toast.makeText(ctx, "Could not share", Toast.LENGTH_SHORT).show();
      }
    });
  }

  // In-process app bridge: reflect the class named by manifest meta-data
  // copperhead.bridge and hand its results back through event().
  static Method bridge;

  /**
   * The Method is looked up once and cached; it must be a static call(Context, String, Consumer)
   * on the class named in the meta-data, and a missing value or class ends in the catch with code
   * 3.
   */
  static void app(int id, String payload) {
    try {
      if (bridge == null)
        bridge = Class.forName(ctx.getPackageManager()
                .getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA).metaData
                .getString("copperhead.bridge"))
            .getMethod("call", Context.class, String.class, Consumer.class);
      // Invoked with a null receiver; each string passed to the Consumer becomes its own event(id,
      // 0, res), so one payload can yield several results.
      bridge.invoke(null, ctx, payload, (Consumer<String>) res ->
          event(id, 0, res, null));
    } catch (Throwable t) {
      event(id, 3, "no app bridge: " + t, null);
    }
  }

  // op: 0 scan, 1 connect, 2 disconnect, 3 read, 4 write, 5 subscribe, 6 pair,
  // 7 save, 8 pick, 9 camera, 10 share, 11 app.
  // flag: scan start/stop; write: withResponse. id is the ok/err channel;
  // notifications arrive as event id -2 with "addr|uuid" as text.
  public static void call(int op, int id, String addr, String uuid,
                          byte[] data, int flag) {
    // Ops 7 to 11 need no Bluetooth and are dispatched before the adapter check; here addr carries
    // the file name (7, 10) or payload (11), and uuid carries the share text.
    if (op == 7) {
      save(addr, data);
      return;
    }
    if (op == 8) {
      pick();
      return;
    }
    if (op == 9) {
      camera();
      return;
    }
    if (op == 10) {
      share(addr, uuid, data);
      return;
    }
    if (op == 11) {
      app(id, addr);
      return;
    }
    try {
      if (adapter == null || !adapter.isEnabled()) {
        event(id, 1, "bluetooth is off", null);
        return;
      }
      if (op == 0) {
        // Stopping a scan skips the permission check; only starting needs it.
        String b = flag != 0 ? scanBlock() : null;
        if (b != null) {
          event(id, 2, b, null);
          return;
        }
        BluetoothLeScanner s = adapter.getBluetoothLeScanner();
        if (s == null) {
          event(id, 1, "bluetooth is off", null);
          return;
        }
        // Null filters report every advertiser; the same static scanner instance is given to
        // startScan and stopScan so the stop matches the running scan.
        if (flag != 0) s.startScan(null,
            new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanner);
        else s.stopScan(scanner);
        event(id, 0, null, null);
        return;
      }
      if (op == 6) {
        // createBond only starts pairing; completion shows up later in the bond receiver
        // registered in init.
        boolean ok = adapter.getRemoteDevice(addr).createBond();
        event(id, ok ? 0 : 13, ok ? null : "pairing refused", null);
        return;
      }
      Dev d = devs.get(addr);
      if (op == 1) {
        // Reconnecting an address closes the old Dev first, failing its pending connect and jobs
        // with code 6.
        if (d != null) d.close();
        d = new Dev(addr);
        devs.put(addr, d);
        // Held until onServicesDiscovered or onConnectionStateChange answers the connect request.
        d.connectId = id;
        d.gatt = adapter.getRemoteDevice(addr)
            .connectGatt(ctx, false, d, BluetoothDevice.TRANSPORT_LE);
        return;
      }
      if (d == null) {
        // Disconnecting an unknown address counts as success; every other op answers "not
        // connected".
        event(id, op == 2 ? 0 : 1, op == 2 ? null : "not connected", null);
        return;
      }
      if (op == 2) {
        d.close();
        devs.remove(addr);
        event(id, 0, null, null);
        // Also announces the disconnect on the shared -3 channel, with the address as text.
        event(-3, 0, addr, null);
        return;
      }
      // writeNoResponse encodes as op 4 + flag 0; both ride the queue.
      d.add(new Job(op, id, UUID.fromString(uuid), data, flag != 0));
    } catch (SecurityException x) {
      // Missing runtime Bluetooth permissions surface as SecurityException and map to code 2.
      event(id, 2, "bluetooth permission refused", null);
    } catch (RuntimeException x) {
      event(id, 3, String.valueOf(x.getMessage()), null);
    }
  }

  // One queued GATT operation; a device runs one at a time.
  static class Job {

    /**
     * op is the call() op (3 read, 4 write, 5 subscribe), id is the answer channel, and resp only
     * matters for writes.
     */
    int op, id;
    UUID chr;
    byte[] data;
    boolean resp;

    Job(int op, int id, UUID chr, byte[] data, boolean resp) {
      this.op = op;
      this.id = id;
      this.chr = chr;
      this.data = data;
      this.resp = resp;
    }
  }

  /**
   * One instance per address; jobs and now are guarded by this object's monitor, and now stays
   * non-null while a GATT request is in flight until finish() runs from its callback.
   */
  static class Dev extends BluetoothGattCallback {

    final String addr;
    BluetoothGatt gatt;
    int connectId;
    /**
     * Set before disconnecting so onConnectionStateChange ignores the disconnect this object
     * started itself.
     */
    boolean closed;
    final ArrayDeque<Job> jobs = new ArrayDeque<>();
    Job now;
    /**
     * Concurrent set because the bond receiver iterates it while next() adds to it.
     */
    final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();

    Dev(String addr) {
      this.addr = addr;
    }

    /**
     * If nothing is in flight, the job starts immediately.
     */
    synchronized void add(Job j) {
      jobs.add(j);
      next();
    }

    /**
     * Called from the GATT result callbacks: it answers the current job and then starts the next
     * queued one.
     */
    synchronized void finish(int code, String text, byte[] data) {
      Job j = now;
      now = null;
      if (j != null) Ble.event(j.id, code, text, data);
      next();
    }

    synchronized void next() {
      // Loops so that jobs failing at once (no characteristic, no descriptor, busy) never stall
      // the queue; it exits with one request in flight or an empty queue.
      while (now == null && !jobs.isEmpty()) {
        Job j = jobs.poll();
        now = j;
        // Before service discovery completes, getServices is empty, so jobs fail with code 4.
        BluetoothGattCharacteristic c = find(j.chr);
        if (c == null) {
          now = null;
          Ble.event(j.id, 4, "no such characteristic", null);
          continue;
        }
        boolean sent;
        // Any op other than 3 or 4 is treated as a subscribe.
        if (j.op == 3) sent = gatt.readCharacteristic(c);
        else if (j.op == 4) {
          c.setWriteType(j.resp
              ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
              : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
          c.setValue(j.data);
          sent = gatt.writeCharacteristic(c);
        } else {
          gatt.setCharacteristicNotification(c, true);
          BluetoothGattDescriptor d = c.getDescriptor(CCCD);
          // Recorded before the descriptor write completes, so the bond receiver will replay it
          // even if that write fails.
          subscribed.add(j.chr);
          // Without a descriptor, only local notification delivery is enabled and the job reports
          // success immediately.
          if (d == null) {
            now = null;
            Ble.event(j.id, 0, null, null);
            continue;
          }
          // Notify is chosen when the characteristic supports both notify and indicate.
          d.setValue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
              ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
              : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
          sent = gatt.writeDescriptor(d);
        }
        // A false return means the stack did not accept the request; the job is dropped with code
        // 5 and the loop moves on.
        if (!sent) {
          now = null;
          Ble.event(j.id, 5, "busy", null);
        }
      }
    }

    BluetoothGattCharacteristic find(UUID u) {
      // If two services share a characteristic UUID, the first one returned wins.
      for (BluetoothGattService s : gatt.getServices()) {
        BluetoothGattCharacteristic c = s.getCharacteristic(u);
        if (c != null) return c;
      }
      return null;
    }

    /**
     * Fails every queued job, the current one and a pending connect with code 6 before releasing
     * the GATT connection.
     */
    synchronized void close() {
      closed = true;
      if (connectId != 0) Ble.event(connectId, 6, "disconnected", null);
      connectId = 0;
      for (Job j : jobs) Ble.event(j.id, 6, "disconnected", null);
      jobs.clear();
      if (now != null) {
        Ble.event(now.id, 6, "disconnected", null);
        now = null;
      }
      if (gatt != null) {
        gatt.disconnect();
        gatt.close();
      }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
      // A connect is not answered here; the answer waits until onServicesDiscovered.
      if (state == BluetoothProfile.STATE_CONNECTED) g.discoverServices();
      else if (!closed) {
        devs.remove(addr);
        int id = connectId;
        connectId = 0;
        close();
        // A pending connect gets code 7 with the status; otherwise an established link dropped and
        // that is announced on -3.
        if (id != 0)
          Ble.event(id, 7, "connect failed " + status, null);
        else
          Ble.event(-3, 0, addr, null);
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      int id = connectId;
      connectId = 0;
      // A connectId of 0 means the connect was already answered, so later discovery results are
      // ignored.
      if (id == 0) return;
      if (status != BluetoothGatt.GATT_SUCCESS) {
        devs.remove(addr);
        close();
        Ble.event(id, 8, "discovery failed " + status, null);
        return;
      }
      try {
        org.json.JSONArray services = new org.json.JSONArray();
        for (BluetoothGattService s : g.getServices()) {
          org.json.JSONArray cs = new org.json.JSONArray();
          for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
            org.json.JSONArray p = new org.json.JSONArray();
            int pr = c.getProperties();
            if ((pr & BluetoothGattCharacteristic.PROPERTY_READ) != 0) p.put("read");
            if ((pr & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) p.put("write");
            if ((pr & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
              p.put("write-without-response");
            if ((pr & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) p.put("notify");
            if ((pr & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) p.put("indicate");
            cs.put(new org.json.JSONObject().put("uuid", c.getUuid().toString())
                .put("props", p));
          }
          services.put(new org.json.JSONObject().put("uuid", s.getUuid().toString())
              .put("chars", cs));
        }
        // Shape: {"services":[{"uuid":..., "chars":[{"uuid":..., "props":["read","notify"]}]}]}.
        Ble.event(id, 0, new org.json.JSONObject().put("services", services)
            .toString(), null);
      } catch (org.json.JSONException x) {
        Ble.event(id, 9, "bad services", null);
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g,
                                     BluetoothGattCharacteristic c, int status) {
      // On success the read bytes are returned as data; on failure the GATT status is included in
      // the text.
      if (status == BluetoothGatt.GATT_SUCCESS) finish(0, null, c.getValue());
      else finish(10, "read failed " + status, null);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g,
                                      BluetoothGattCharacteristic c, int status) {
      finish(status == BluetoothGatt.GATT_SUCCESS ? 0 : 11,
          status == BluetoothGatt.GATT_SUCCESS ? null : "write failed " + status, null);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g,
                                  BluetoothGattDescriptor d, int status) {
      finish(status == BluetoothGatt.GATT_SUCCESS ? 0 : 12,
          status == BluetoothGatt.GATT_SUCCESS ? null : "subscribe failed " + status, null);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
      // Notifications go to channel -2 with text "<addr>|<uuid>" and the value bytes; the overload
      // below does the same with the value passed in directly.
      Ble.event(-2, 0, addr + "|" + c.getUuid(), c.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g,
                                        BluetoothGattCharacteristic c, byte[] data) {
      Ble.event(-2, 0, addr + "|" + c.getUuid(), data);
    }
  }

  /**
   * A single shared instance, so stopScan in call() matches the callback that was given to
   * startScan.
   */
  static final ScanCallback scanner = new ScanCallback() {
    @Override
    public void onScanResult(int type, ScanResult r) {
      try {
        org.json.JSONObject o = new org.json.JSONObject();
        android.bluetooth.le.ScanRecord rec = r.getScanRecord();
        o.put("addr", r.getDevice().getAddress());
        o.put("rssi", r.getRssi());
        String nm = rec != null ? rec.getDeviceName() : null;
        // JSONObject.NULL keeps the "name" key present with a null value when the advertisement
        // has no name.
        o.put("name", nm != null ? nm : org.json.JSONObject.NULL);
        org.json.JSONArray us = new org.json.JSONArray();
        org.json.JSONObject md = new org.json.JSONObject();
        if (rec != null) {
          if (rec.getServiceUuids() != null)
            for (android.os.ParcelUuid u : rec.getServiceUuids()) us.put(u.toString());
          android.util.SparseArray<byte[]> mf = rec.getManufacturerSpecificData();
          if (mf != null)
            for (int i = 0; i < mf.size(); i++)
              md.put(String.valueOf(mf.keyAt(i)), Ble.hex(mf.valueAt(i)));
        }
        o.put("uuids", us);
        o.put("mfr", md);
        Ble.event(-1, 0, o.toString(), null);
      } catch (org.json.JSONException ignored) {
      }
    }

    @Override
    public void onScanFailed(int code) {
      // Scan failures use channel -4, with the platform error code as the event code.
      Ble.event(-4, code, "scan failed " + code, null);
    }
  };
}
