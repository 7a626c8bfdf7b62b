/* Replacement for the BLE library the module was written against (not served here), on Android's own Bluetooth API. */
package com.vise.baseble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.callback.data.ICharacteristicCallback;
import com.vise.baseble.callback.scan.PeriodLScanCallback;
import com.vise.baseble.callback.scan.PeriodScanCallback;
import com.vise.baseble.exception.BleException;

/**
 * Scans for BLE devices, keeps one GATT link and writes characteristics on it. Every callback is
 * delivered on the main thread.
 */
public class ViseBluetooth {
    private static ViseBluetooth instance;
    private Context context;
    private int scanTimeout = 10000;
    private BluetoothGatt gatt;
    private boolean connected;
    private IConnectCallback connectCallback;
    private ICharacteristicCallback writeCallback;

    public static synchronized ViseBluetooth getInstance() {
        if (instance == null) {
            instance = new ViseBluetooth();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static void post(Runnable action, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(action, delayMillis);
    }

    /** A positive timeout ends each later scan after that many ms; -1 scans until stopScan. */
    public ViseBluetooth setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
        return this;
    }

    public void startScan(final PeriodLScanCallback callback) {
        final BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        scanner.startScan(callback);
        if (scanTimeout > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    scanner.stopScan(callback);
                    callback.scanTimeout();
                }
            }, scanTimeout);
        }
    }

    public void stopScan(PeriodLScanCallback callback) {
        adapter().getBluetoothLeScanner().stopScan(callback);
    }

    public void startScan(final PeriodScanCallback callback) {
        adapter().startLeScan(callback);
        if (scanTimeout > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    stopScan(callback);
                    callback.scanTimeout();
                }
            }, scanTimeout);
        }
    }

    public void stopScan(PeriodScanCallback callback) {
        adapter().stopLeScan(callback);
    }

    /** Connects GATT and discovers services; only then is the link reported and counted as up. */
    public void connectByMac(String mac, boolean autoConnect, IConnectCallback callback) {
        connectCallback = callback;
        connected = false;
        gatt = adapter().getRemoteDevice(mac).connectGatt(context, autoConnect, gattCallback);
        if (gatt == null) {
            connectFailed("connectGatt gave no link");
        }
    }

    private void connectFailed(final String reason) {
        final IConnectCallback callback = connectCallback;
        disconnect();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectFailure(new BleException(reason));
            }
        }, 0);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Closes the link this side holds; that is no dropped link, so onDisconnect is not called. */
    public void disconnect() {
        BluetoothGatt closing = gatt;
        gatt = null;
        connected = false;
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
    }

    /** Writes the bytes to the characteristic; the callback hears when Android reports the write. */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data,
                                    final ICharacteristicCallback callback) {
        writeCallback = callback;
        if (gatt == null || characteristic == null || !characteristic.setValue(data)
                || !gatt.writeCharacteristic(characteristic)) {
            writeCallback = null;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(new BleException("write was not started"));
                }
            }, 0);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            if (link != gatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!link.discoverServices()) {
                    connectFailed("service discovery did not start");
                }
            } else if (connected) {
                final IConnectCallback callback = connectCallback;
                disconnect();
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDisconnect();
                    }
                }, 0);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectFailed("connect failed, status " + status);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt link, final int status) {
            if (link != gatt) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectFailed("service discovery failed, status " + status);
                return;
            }
            connected = true;
            final IConnectCallback callback = connectCallback;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectSuccess(link, status);
                }
            }, 0);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            final ICharacteristicCallback callback = writeCallback;
            writeCallback = null;
            if (callback == null) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onSuccess(characteristic);
                    } else {
                        callback.onFailure(new BleException("write failed, status " + status));
                    }
                }
            }, 0);
        }
    };
}
