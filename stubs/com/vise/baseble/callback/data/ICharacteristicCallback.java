/* Replacement for the BLE library the module was written against (not served here), on Android's own Bluetooth API. */
package com.vise.baseble.callback.data;

import android.bluetooth.BluetoothGattCharacteristic;

import com.vise.baseble.exception.BleException;

public interface ICharacteristicCallback {
    void onSuccess(BluetoothGattCharacteristic characteristic);

    void onFailure(BleException exception);
}
