/* Replacement for the BLE library the module was written against (not served here), on Android's own Bluetooth API. */
package com.vise.baseble.callback.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.vise.baseble.model.BluetoothLeDevice;

/** A BluetoothLeScanner scan that reports each device found and the end of a timed scan. */
public abstract class PeriodLScanCallback extends ScanCallback {
    public abstract void scanTimeout();

    public abstract void onDeviceFound(BluetoothLeDevice bluetoothLeDevice);

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        onDeviceFound(new BluetoothLeDevice(result.getDevice()));
    }
}
