/* Replacement for the BLE library the module was written against (not served here), on Android's own Bluetooth API. */
package com.vise.baseble.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The devices a scan found, one per address, in the order first seen. */
public class BluetoothLeDeviceStore {
    private final Map<String, BluetoothLeDevice> devices = new LinkedHashMap<>();

    public synchronized void addDevice(BluetoothLeDevice device) {
        devices.put(device.getAddress(), device);
    }

    public synchronized List<BluetoothLeDevice> getDeviceList() {
        return new ArrayList<>(devices.values());
    }

    public synchronized void clear() {
        devices.clear();
    }
}
