/*
 * Runs each transport against what the JDK or Robolectric provides locally: a loopback
 * ServerSocket for Wi-Fi, the Bluetooth socket shadow for Bluetooth, and a device registered with
 * the UsbManager shadow for USB. Failures show up both as negative returns and as codes in
 * PrinterErrors.
 */
package com.dorvinix.printerlib.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dorvinix.printerlib.PrinterErrors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
	@Test
	public void wifiConnectsWritesAndReadsOnLoopback() throws Exception {
		// Port 0 picks a free port, and backlog 1 queues the connection, so connect succeeds
		// before accept is called.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			WifiSocketPort port = new WifiSocketPort("127.0.0.1", server.getLocalPort());
			assertTrue(port.connect());
			try (Socket printer = server.accept()) {
				assertEquals(3, port.write(new byte[]{1, 2, 3}));
				byte[] got = new byte[3];
				new java.io.DataInputStream(printer.getInputStream()).readFully(got);
				assertArrayEquals(new byte[]{1, 2, 3}, got);
				// Non-blocking readMode returns 0 while nothing is pending. After the printer
				// writes 2 bytes, read returns their count, and with nothing left readBytes gives
				// null.
				assertEquals(0, port.readMode(new byte[8], true));
				printer.getOutputStream().write(new byte[]{9, 8});
				byte[] in = new byte[8];
				assertEquals(2, port.read(in));
				assertEquals(9, in[0]);
				assertNull(port.readBytes(8));
				assertTrue(port.isConnected());
			}
			// After disconnect, a write returns -1 with 4099. Connecting to port 1, where nothing
			// listens, fails with 4097.
			assertTrue(port.disconnect());
			assertEquals(-1, port.write(new byte[]{1}));
			assertEquals(4099, PrinterErrors.getErrorCode());
		}
		assertFalse(new WifiSocketPort("127.0.0.1", 1).connect());
		assertEquals(4097, PrinterErrors.getErrorCode());
	}

	@Test
	public void bluetoothWritesAndReadsThroughTheSocket() throws Exception {
		BluetoothTransport port = new BluetoothTransport("00:11:22:33:44:55");
		// Before connect, write returns -1 with 8195.
		assertEquals(-1, port.write(new byte[]{1}));
		assertEquals(8195, PrinterErrors.getErrorCode());
		assertFalse(port.isConnected());

		assertTrue(port.connect());
		// socket is a static field of BluetoothTransport, read here to reach its shadow's output
		// sink and input feeder.
		ShadowBluetoothSocket socket = shadowOf(BluetoothTransport.socket);
		assertEquals(2, port.write(new byte[]{0x1B, 0x40}));
		byte[] sent = new byte[2];
		assertEquals(2, socket.getOutputStreamSink().read(sent));
		assertArrayEquals(new byte[]{0x1B, 0x40}, sent);
		assertEquals(0, port.readMode(new byte[4], true));
		socket.getInputStreamFeeder().write(new byte[]{5, 6, 7});
		byte[] in = new byte[4];
		// readWithTimeout stops at the 3 expected bytes and leaves the fourth buffer byte at 0.
		// After disconnect, readMode returns -1.
		assertEquals(3, port.readWithTimeout(in, 3));
		assertArrayEquals(new byte[]{5, 6, 7, 0}, in);
		assertTrue(port.disconnect());
		assertEquals(-1, port.readMode(in, true));
	}

	@Test
	public void usbWritesToTheBulkEndpointAndQueriesStatus() throws Exception {
		// Endpoint type 2 is bulk: 0x81 is a bulk IN endpoint and 0x01 a bulk OUT endpoint, both
		// of 64 bytes, on an interface of USB class 7, the printer class.
		UsbEndpoint out = new UsbEndpoint(0x01, 2, 64, 0);
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
		printerInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), out});
		UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
		configuration.setInterfaces(new UsbInterface[]{printerInterface});
		// UsbDevice has no public constructor, so it is built by reflection with the vendor id the
		// port is told to match.
		Constructor<UsbDevice> create = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class,
				int.class, int.class, int.class, String.class, String.class, String.class, UsbConfiguration[].class,
				IUsbSerialReader.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
		create.setAccessible(true);
		UsbDevice device = create.newInstance("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "maker", "printer",
				"1.0", new UsbConfiguration[]{configuration}, new IUsbSerialReader.Default(), false, false, false, false, false);
		Context context = RuntimeEnvironment.getApplication();
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		UsbTransport port = new UsbTransport();
		port.setContext(context);
		port.setVendorId(0x0483);
		port.setInterfaceIndex(0);
		// Bounds how many times connect loops waiting for permission.
		port.setPermissionWaitLoops(5);
		// Registered without permission, connect fails, write returns -2 and queryStatus returns
		// null. Once permission is granted, the same port connects, writes 3 bytes and gets a
		// one-byte status.
		shadowOf(manager).addOrUpdateUsbDevice(device, false);
		assertFalse(port.connect());
		assertEquals(-2, port.write(new byte[]{1}));
		assertNull(port.queryStatus(100));

		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		assertTrue(port.connect());
		assertEquals(3, port.write(new byte[]{0x1B, 0x40, 0x0A}));
		assertEquals(1, port.queryStatus(100).length);
		port.disconnect();
	}
}
