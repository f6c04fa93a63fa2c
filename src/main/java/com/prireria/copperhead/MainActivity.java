package com.prireria.copperhead;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * The start: initialises the bridge, asks for the runtime permissions that scan and connect check,
 * and hands the picker's and the camera's results back to it.
 */
public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Ble.init(this);
    requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
        : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == Ble.PICK) Ble.picked(resultCode == RESULT_OK ? data : null);
    else if (requestCode == Ble.SNAP) Ble.snapped(resultCode == RESULT_OK);
  }
}
