/*
 * Launches MainActivity as a normal start would, then checks what onCreate left behind: the
 * permission request it made and the bond-state receiver that Ble.init registered. It then makes
 * calls through Ble.call and checks the error answers for an address with no connection and for an
 * adapter that is switched off.
 */
package com.prireria.copperhead;

import static com.prireria.copperhead.RadioTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity launched as the launcher would, then driven as the native caller. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsTheBridge() throws Exception {
    NativeCaller.answers.clear();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    // Only the Android 12+ pair is expected here, so this assertion holds only while the test SDK
    // is at least S.
    assertArrayEquals(
        new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertTrue(shadowOf(activity.getApplication())
        .hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));

    // A read (op 3) on an address that was never connected is answered with code 1.
    Ble.call(3, 5, "00:11:22:33:44:55", "00002a00-0000-1000-8000-00805f9b34fb", null, 0);
    assertEquals("event 5 1 not connected -", answer());

    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    // Permissions were never granted, yet the answer is about the adapter, so the adapter check
    // comes before the permission check when a scan starts.
    Ble.call(0, 6, null, null, null, 1);
    assertEquals("event 6 1 bluetooth is off -", answer());
  }
}
