/*
 * Drives the Bluetooth printer module the way React Native's bridge would. It builds the module
 * through its package and calls its @ReactMethod methods by name through reflection, and each test
 * then checks what the promise resolved. Robolectric shadows play the phone: the location
 * permission, the adapter, the LE scanner and a GATT link whose one service holds a
 * write-without-response characteristic. Work posted to the main looper runs only when a test
 * idles the shadow looper, so tests idle it between acting and asserting. stop() drops any link
 * the shared ViseBluetooth instance still holds, so no connection leaks into the next test.
 */
package com.priteDex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.vise.baseble.ViseBluetooth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RCTBlueToothModuleTest {
	private static final String ADDRESS = "00:11:22:AA:BB:CC";
	/**
	 * Every value any call resolved, in call order; last() reads the newest one.
	 */
	private final List<Object> resolved = new ArrayList<>();
	private final Promise promise = new Promise() {
		@Override
		public void resolve(Object value) {
			resolved.add(value);
		}
	};
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private Activity activity;
	private BluetoothAdapter adapter;
	private NativeModule module;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
		// The module is the first one the package creates, and every test starts with it already
		// past init.
		module = new RCTBlueToothPackage().createNativeModules(new ReactApplicationContext(activity)).get(0);
		call("init");
	}

	@After
	public void stop() {
		ViseBluetooth.getInstance().disconnect();
	}

	/** Calls a @ReactMethod by its name, as the bridge does. */
	private void call(String name, Object... args) {
		try {
			// The first declared method that has the given name and carries @ReactMethod wins; a
			// non-annotated method of the same name is skipped.
			for (Method method : module.getClass().getDeclaredMethods()) {
				if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
					// Arguments must fit that method's parameters, where a boxed Integer fills an
					// int. An exception thrown inside the module arrives as
					// InvocationTargetException, which is a ReflectiveOperationException, so it
					// fails the test below.
					method.invoke(module, args);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no @ReactMethod " + name);
	}

	private Object last() {
		// Throws IndexOutOfBoundsException when nothing has resolved yet.
		return resolved.get(resolved.size() - 1);
	}

	private void readyToScan() {
		// Scanning needs both the coarse location permission and an enabled adapter; the first two
		// scan tests each leave out one of these.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(adapter).setEnabled(true);
	}

	/** Connects to a printer whose service has a characteristic that writes without response. */
	private BluetoothGatt connectPrinter() {
		call("connect", ADDRESS, promise);
		List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
		// A test can connect more than once, so the newest GATT on the device belongs to this
		// connect.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		// The UUIDs are random, so a passing write shows the module picks this characteristic
		// without relying on a fixed UUID.
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(ADDRESS);
		return gatt;
	}

	/** Runs the send loop and returns each chunk the printer's characteristic got, in order. */
	private List<byte[]> chunksWritten(BluetoothGatt gatt, long time) {
		List<byte[]> chunks = new ArrayList<>();
		looper.idle();
		while (true) {
			byte[] latest = shadowOf(gatt).getLatestWrittenBytes();
			// The shadow keeps returning the same array until a new write arrives. Comparing
			// references counts each write once, even when two chunks hold equal bytes.
			if (latest != null && (chunks.isEmpty() || chunks.get(chunks.size() - 1) != latest)) {
				chunks.add(latest);
			}
			// The loop ends only when the link drops, so it never returns if the module keeps the
			// link up after sending. Each round moves the clock on by one send interval.
			if (!ViseBluetooth.getInstance().isConnected()) {
				return chunks;
			}
			looper.idleFor(Duration.ofMillis(time));
		}
	}

	private byte[] sent(String method, String data) {
		BluetoothGatt gatt = connectPrinter();
		call(method, data, promise);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] chunk : chunksWritten(gatt, 100)) {
			// No chunk may exceed 20 bytes.
			assertTrue(chunk.length <= 20);
			all.write(chunk, 0, chunk.length);
		}
		return all.toByteArray();
	}

	@Test
	public void packageHandsReactNativeTheModuleNamedRCTBLE() {
		assertEquals("RCTBLE", module.getName());
	}

	@Test
	public void scanAsksForLocationPermissionFirstAndDoesNotScan() {
		shadowOf(adapter).setEnabled(true);
		call("scan", promise);
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void scanAsksToSwitchBluetoothOnWhenItIsOff() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		call("scan", promise);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aLaterScanResolvesTheDevicesFoundAndStopScanEndsTheScan() {
		readyToScan();
		call("scan", promise);
		assertTrue(resolved.isEmpty());
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("BLE-Printer");
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
		looper.idle();
		call("scan", promise);
		assertEquals("[{name=BLE-Printer, id=" + ADDRESS + "}]", last().toString());
		call("stopScan");
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void writesReachTheCharacteristicIn20ByteChunksAndTheLinkDropsAfter() {
		String text = "收银小票：打印测试 0123456789";
		byte[] gb2312 = (text + "\r").getBytes(Charset.forName("GB2312"));
		// The nine CJK characters take 2 bytes each in GB2312 (18 bytes), plus a space, ten digits
		// and the appended carriage return: 18 + 1 + 10 + 1 = 30, sent as chunks of 20 and 10.
		assertEquals(30, gb2312.length);
		assertArrayEquals(gb2312, sent("writeTextToDevice", text));
		call("isConnect", promise);
		// The link dropped after the send, so isConnect now resolves false; each sent() call below
		// connects again.
		assertEquals(false, last());

		byte[] raw = new byte[25];
		for (int i = 0; i < raw.length; i++) {
			// Bytes E0 through F8 are outside ASCII, so this checks that Base64 data reaches the
			// printer unchanged, as chunks of 20 and 5.
			raw[i] = (byte) (0xE0 + i);
		}
		assertArrayEquals(raw, sent("writeToDevice", Base64.encodeToString(raw, Base64.DEFAULT)));
		// The hex text "1B 40" becomes its two bytes, followed by two carriage returns.
		assertArrayEquals(new byte[]{0x1B, 0x40, 0x0D, 0x0D}, sent("writeHexToDevice", "1B 40"));
	}

	@Test
	public void chunksGoOutTimeMillisecondsApart() {
		call("setTime", 50, promise);
		BluetoothGatt gatt = connectPrinter();
		call("isConnect", promise);
		assertEquals(true, last());
		// 45 bytes go out as three chunks: 20, 20 and 5.
		call("writeToDevice", Base64.encodeToString(new byte[45], Base64.DEFAULT), promise);
		looper.idle();
		byte[] first = shadowOf(gatt).getLatestWrittenBytes();
		// With time set to 50, the second chunk must not appear at 49 ms but must appear at
		// exactly 50 ms.
		looper.idleFor(Duration.ofMillis(49));
		assertTrue(first == shadowOf(gatt).getLatestWrittenBytes());
		looper.idleFor(Duration.ofMillis(1));
		assertTrue(first != shadowOf(gatt).getLatestWrittenBytes());
		// Collection starts at the second chunk, so it sees that one and the final 5-byte chunk,
		// which makes 2.
		assertEquals(2, chunksWritten(gatt, 50).size());
	}

	@Test
	public void aFailedConnectOrADisconnectLeavesNoLink() {
		// A disconnect with no link still resolves true.
		call("disconnect", promise);
		assertEquals(true, last());
		call("connect", ADDRESS, promise);
		// A failed connect reports GATT_FAILURE and the disconnected state, and the module answers
		// with a toast.
		shadowOf(adapter.getRemoteDevice(ADDRESS)).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE,
				BluetoothProfile.STATE_DISCONNECTED);
		looper.idle();
		assertEquals("连接失败", ShadowToast.getTextOfLatestToast());

		connectPrinter();
		looper.idle();
		call("disconnect", promise);
		call("isConnect", promise);
		assertEquals(false, last());
		assertEquals("断开连接", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Writes the update description to a temp file and points the checker's URL property at it.
	 * The checker reads that file on its own thread and answers through the main looper. The loop
	 * below polls for up to about 2 seconds (100 rounds of 20 ms) until a dialog or a toast
	 * appears.
	 */
	private void checkUpdate(int versionCode, boolean isShow) throws Exception {
		File description = File.createTempFile("update", ".json");
		Files.write(description.toPath(), ("{\"versionCode\": " + versionCode
				+ ", \"updateMessage\": \"修复打印问题\", \"url\": \"http://127.0.0.1/app.apk\"}").getBytes("UTF-8"));
		System.setProperty("update.checker.url", description.toURI().toString());
		call("checkUpdate", isShow);
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null
				&& ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			looper.idle();
		}
	}

	@Test
	public void checkUpdateOffersANewerVersionAndSaysWhenThereIsNone() throws Exception {
		checkUpdate(99, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修复打印问题", shadowOf(dialog).getMessage().toString());

		// Clears the first dialog, so the second wait runs until the toast appears instead of
		// stopping on the old dialog.
		ShadowAlertDialog.reset();
		// Version code 0 is not newer, and isShow asks to be told so.
		checkUpdate(0, true);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void enUnicodeGivesFourHexDigitsPerChar() {
		// Each UTF-16 character becomes four uppercase hex digits: A gives 0041 and 中 gives 4E2D.
		assertEquals("00414E2D", RCTBlueToothModule.enUnicode("A中"));
	}
}
