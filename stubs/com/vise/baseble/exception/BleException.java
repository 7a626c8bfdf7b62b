/* Replacement for the BLE library the module was written against (not served here), on Android's own Bluetooth API. */
package com.vise.baseble.exception;

public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{" + description + "}";
    }
}
