/* Replacement for the BLE library the module was written against (not served here), on Android's own Bluetooth API. */
package com.vise.baseble.model;

import android.bluetooth.BluetoothDevice;

/** A device a scan found. */
public class BluetoothLeDevice {
    private final BluetoothDevice device;

    public BluetoothLeDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public String toString() {
        return "BluetoothLeDevice{name=" + getName() + ", address=" + getAddress() + "}";
    }
}
