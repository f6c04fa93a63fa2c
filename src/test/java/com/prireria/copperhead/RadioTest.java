/*
 * Each test starts with an empty answer queue and device map, the adapter on and MainActivity
 * launched. It drives ops through Ble.call and plays the far side with Robolectric shadows:
 * scanner callbacks, simulated connection changes, direct GATT callback calls and a bond-state
 * broadcast. peripheral() is the shared setup for the GATT ops: it connects ADDR, gives its shadow
 * GATT one service, simulates the connection and checks the service JSON that the connect is
 * answered with. Answers to a call carry that call's id. Unsolicited events use negative ids: -1
 * for a scan result, -2 for a notification, -3 for a disconnect and -4 for a scan failure.
 */
package com.prireria.copperhead;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** The Bluetooth jobs, ops 0 to 6, with Robolectric playing the radio and the peripheral. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

  static final String ADDR = "AA:BB:CC:DD:EE:01";
  static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
  static final UUID NOTIFY = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
  static final UUID WRITE = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");

  MainActivity activity;
  BluetoothAdapter adapter;

  @Before
  public void start() {
    NativeCaller.answers.clear();
    // Ble.devs is static and outlives each test, so a connection from an earlier test would
    // otherwise still be found by address.
    Ble.devs.clear();
    adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    activity = Robolectric.setupActivity(MainActivity.class);
  }

  // The next answer of the native caller's stand-in, once the main looper's posts have run.
  static String answer() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    // The poll waits up to five seconds and returns null if nothing came, so a missing answer
    // fails the assertion instead of hanging.
    return NativeCaller.answers.poll(5, TimeUnit.SECONDS);
  }

  /**
   * Connects to a simulated peripheral with one service: a read+notify characteristic with its
   * CCCD, and a write characteristic. Returns its GATT once the connect has been answered.
   */
  BluetoothGatt peripheral() throws InterruptedException {
    Ble.call(1, 1, ADDR, null, null, 0);
    // The GATT object exists as soon as connect is called, before any connection state, so the
    // service can be registered on its shadow before the connection change is simulated and
    // discovery on connect finds it.
    BluetoothGatt gatt = Ble.devs.get(ADDR).gatt;
    BluetoothGattService s =
        new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY,
        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ);
    n.addDescriptor(new BluetoothGattDescriptor(Ble.CCCD,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    s.addCharacteristic(n);
    s.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
        BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE));
    shadowOf(gatt).addDiscoverableService(s);
    shadowOf(adapter.getRemoteDevice(ADDR))
        .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    // The connect is answered with code 0 only once services are known, as JSON listing each
    // characteristic's properties in the order read, notify, write, write-without-response; the
    // CCCD descriptor is not listed.
    assertEquals("event 1 0 {\"services\":[{\"uuid\":\"" + SERVICE + "\",\"chars\":["
        + "{\"uuid\":\"" + NOTIFY + "\",\"props\":[\"read\",\"notify\"]},"
        + "{\"uuid\":\"" + WRITE + "\",\"props\":[\"write\",\"write-without-response\"]}]}]} -",
        answer());
    return gatt;
  }

  @Test
  public void scan() throws Exception {
    // Flag 1 starts a scan; without BLUETOOTH_SCAN granted it is answered with code 2.
    Ble.call(0, 1, null, null, null, 1);
    assertEquals("event 1 2 nearby devices permission off -", answer());

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
    Ble.call(0, 2, null, null, null, 1);
    assertEquals("event 2 0 null -", answer());
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    // This is the callback Ble registered with the scanner, called directly here to feed results
    // and failures.
    ScanCallback callback = scanner.getScanCallbacks().iterator().next();

    BluetoothDevice device = adapter.getRemoteDevice(ADDR);
    // ScanRecord parses this advert, and the expected JSON shows the fields Ble takes from it: the
    // name, the service UUID list, and manufacturer data keyed by the decimal company id with its
    // payload in hex.
    byte[] advert = {3, 0x09, 'P', '1', 3, 0x03, 0x0d, 0x18, 5, (byte) 0xff, 0x4c, 0x00, 1, 2};
    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
        new ScanResult(device, ScanRecord.parseFromBytes(advert), -60, 0));
    assertEquals("event -1 0 {\"addr\":\"" + ADDR + "\",\"rssi\":-60,\"name\":\"P1\","
        + "\"uuids\":[\"" + SERVICE + "\"],\"mfr\":{\"76\":\"0102\"}} -", answer());
    // A record with none of those fields still carries every key, with a null name, an empty UUID
    // list and an empty mfr object.
    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
        new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06}), -70, 0));
    assertEquals("event -1 0 {\"addr\":\"" + ADDR + "\",\"rssi\":-70,\"name\":null,"
        + "\"uuids\":[],\"mfr\":{}} -", answer());
    // A scan failure comes as id -4 with code 3, and its text carries the scanner's error code.
    callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    assertEquals("event -4 3 scan failed 3 -", answer());

    // Flag 0 stops the scan, and the registered callback must be gone afterwards.
    Ble.call(0, 3, null, null, null, 0);
    assertEquals("event 3 0 null -", answer());
    assertTrue(scanner.getScanCallbacks().isEmpty());
  }

  @Test
  public void connect() throws Exception {
    peripheral();

    // A failed connection to a second address is answered with code 7, and the text carries the
    // GATT status, which is 257 for GATT_FAILURE.
    Ble.call(1, 2, "AA:BB:CC:DD:EE:02", null, null, 0);
    shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")).simulateGattConnectionChange(
        BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
    assertEquals("event 2 7 connect failed 257 -", answer());
  }

  @Test
  public void read() throws Exception {
    BluetoothGatt gatt = peripheral();
    // The shadow's read returns the characteristic's stored value, so Ble answers with null text
    // and that value as hex data.
    gatt.getService(SERVICE).getCharacteristic(NOTIFY).setValue(new byte[]{0x0a, (byte) 0xff});
    Ble.call(3, 2, ADDR, NOTIFY.toString(), null, 0);
    assertEquals("event 2 0 null 0aff", answer());

    // A valid UUID that is not in the service gets code 4, while a malformed one gets code 3 with
    // UUID.fromString's exception message as the text.
    Ble.call(3, 3, ADDR, "00002a00-0000-1000-8000-00805f9b34fb", null, 0);
    assertEquals("event 3 4 no such characteristic -", answer());
    Ble.call(3, 4, ADDR, "not-a-uuid", null, 0);
    assertEquals("event 4 3 Invalid UUID string: not-a-uuid -", answer());
  }

  @Test
  public void write() throws Exception {
    BluetoothGatt gatt = peripheral();
    BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(WRITE);
    // Flag 1 writes with WRITE_TYPE_DEFAULT and flag 0 with WRITE_TYPE_NO_RESPONSE, and the
    // characteristic keeps the type from the last write.
    Ble.call(4, 2, ADDR, WRITE.toString(), new byte[]{1, 2}, 1);
    assertEquals("event 2 0 null -", answer());
    assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());
    assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, c.getWriteType());

    Ble.call(4, 3, ADDR, WRITE.toString(), new byte[]{3}, 0);
    assertEquals("event 3 0 null -", answer());
    assertArrayEquals(new byte[]{3}, shadowOf(gatt).getLatestWrittenBytes());
    assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, c.getWriteType());
  }

  @Test
  public void subscribe() throws Exception {
    BluetoothGatt gatt = peripheral();
    BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
    Ble.call(5, 2, ADDR, NOTIFY.toString(), null, 0);
    assertEquals("event 2 0 null -", answer());
    // Subscribing writes ENABLE_NOTIFICATION_VALUE into the characteristic's CCCD.
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
        c.getDescriptor(Ble.CCCD).getValue());

    // A change is answered as id -2, with "address|characteristic UUID" as the text and the new
    // value as data.
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, new byte[]{0x42});
    assertEquals("event -2 0 " + ADDR + "|" + NOTIFY + " 42", answer());
  }

  @Test
  public void pair() throws Exception {
    BluetoothGatt gatt = peripheral();
    BluetoothDevice device = adapter.getRemoteDevice(ADDR);
    // When createBond reports false, the pair call gets code 13.
    shadowOf(device).setCreatedBond(false);
    Ble.call(6, 2, ADDR, null, null, 0);
    assertEquals("event 2 13 pairing refused -", answer());
    shadowOf(device).setCreatedBond(true);
    Ble.call(6, 3, ADDR, null, null, 0);
    assertEquals("event 3 0 null -", answer());

    Ble.call(5, 4, ADDR, NOTIFY.toString(), null, 0);
    assertEquals("event 4 0 null -", answer());
    BluetoothGattDescriptor cccd =
        gatt.getService(SERVICE).getCharacteristic(NOTIFY).getDescriptor(Ble.CCCD);
    // The CCCD is set back to disabled so that the assertion below can only pass if the
    // BOND_BONDED broadcast makes Ble write it as enabled again, which it answers under id 0.
    cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    assertEquals("event 0 0 null -", answer());
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
  }

  @Test
  public void disconnect() throws Exception {
    peripheral();
    // A disconnect call gets its own answer first, then the -3 event for the address.
    Ble.call(2, 2, ADDR, null, null, 0);
    assertEquals("event 2 0 null -", answer());
    assertEquals("event -3 0 " + ADDR + " -", answer());

    peripheral();
    // A disconnect coming from the peer alone gives the -3 event and drops the device, so a later
    // read is answered with code 1.
    shadowOf(adapter.getRemoteDevice(ADDR)).simulateGattConnectionChange(
        BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    assertEquals("event -3 0 " + ADDR + " -", answer());
    Ble.call(3, 3, ADDR, NOTIFY.toString(), null, 0);
    assertEquals("event 3 1 not connected -", answer());

    // A connect still waiting for its answer is answered when the address is disconnected.
    Ble.call(1, 4, ADDR, null, null, 0);
    // The pending connect is answered with code 6 before the disconnect's own answer, followed by
    // one -3 event.
    Ble.call(2, 5, ADDR, null, null, 0);
    assertEquals("event 4 6 disconnected -", answer());
    assertEquals("event 5 0 null -", answer());
    assertEquals("event -3 0 " + ADDR + " -", answer());
    // A poll with no wait must find nothing left, so each of those answers was sent only once.
    assertNull(NativeCaller.answers.poll());
  }
}
