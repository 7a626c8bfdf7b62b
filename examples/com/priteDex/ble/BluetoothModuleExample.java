/*
 * Walks the RCTBLE module through a scan, a connection and a text write. Robolectric shadows
 * supply the enabled adapter, an injected scan result and a GATT connection with one writable
 * characteristic. The output shows what each call resolves and each new write to the
 * characteristic. Robolectric's main looper runs posted work only when the test idles it, so each
 * asynchronous step is followed by an idle.
 */
package com.priteDex.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.vise.baseble.ViseBluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.UUID;

/**
 * Does React Native's part for the RCTBLE module: creates it through its package and calls its
 * methods by name, as the bridge does, while Robolectric's Bluetooth shadows play a BLE printer.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleExample {
	private static final String PRINTER = "00:11:22:AA:BB:CC";
	/**
	 * Set in run before any call, since call looks up methods on it.
	 */
	private NativeModule module;

	/**
	 * Shared by every call; it only logs the resolved value.
	 */
	private final Promise promise = new Promise() {
		@Override
		public void resolve(Object value) {
			System.out.println("  resolved: " + value);
		}
	};

	private void call(String name, Object... args) throws Exception {
		System.out.println(name + "()");
		for (Method method : module.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
				method.invoke(module, args);
			}
		}
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// createNativeModules returns a one-element list, so index 0 is the RCTBlueToothModule.
		module = new RCTBlueToothPackage().createNativeModules(new ReactApplicationContext(activity)).get(0);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);

		call("init");
		call("scan", promise);
		BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
		shadowOf(printer).setName("BLE-Printer");
		// The result is injected only after scan has started, and idle delivers it before the
		// second scan call.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(printer, null, -50, 0));
		looper.idle();
		call("scan", promise);
		call("stopScan");

		call("connect", PRINTER, promise);
		// Takes the first GATT that connect opened to this device. A primary service with one
		// write-without-response characteristic is made discoverable before notifyConnection
		// reports the link as up.
		BluetoothGatt gatt = shadowOf(printer).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(PRINTER);
		call("isConnect", promise);
		call("writeTextToDevice", "欢迎光临，谢谢惠顾！", promise);

		System.out.println("the printer's characteristic received:");
		looper.idle();
		byte[] previous = null;
		// Runs up to 50 steps of 100 ms, 5 seconds of looper time. != compares references, so each
		// new write is printed once. A null before the first write equals the null previous and is
		// skipped. The loop stops early once ViseBluetooth reports the link down.
		for (int i = 0; i < 50; i++) {
			byte[] chunk = shadowOf(gatt).getLatestWrittenBytes();
			if (chunk != previous) {
				StringBuilder hex = new StringBuilder();
				for (byte b : chunk) {
					hex.append(String.format("%02X ", b));
				}
				System.out.println("  " + hex.toString().trim());
				previous = chunk;
			}
			if (!ViseBluetooth.getInstance().isConnected()) {
				break;
			}
			looper.idleFor(Duration.ofMillis(100));
		}
		call("isConnect", promise);
	}
}
