/* Replacement for the BLE library the module was written against (not served here), on Android's own Bluetooth API. */
package com.vise.baseble.callback.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.vise.baseble.model.BluetoothLeDevice;

/** A BluetoothAdapter LE scan (before Lollipop) that reports each device found. */
public abstract class PeriodScanCallback implements BluetoothAdapter.LeScanCallback {
    public abstract void scanTimeout();

    public abstract void onDeviceFound(BluetoothLeDevice bluetoothLeDevice);

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        onDeviceFound(new BluetoothLeDevice(device));
    }
}
