/*
 * Runs the printer search on the shared WifiPrinterIPUtil instance against a PrinterStandIn that
 * answers discovery. It checks what is found and when the running flag clears.
 */
package com.dorvinix.printerlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvinix.printerlib.DeviceInfo;
import com.dorvinix.printerstandin.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiPrinterIPUtilTest {
	@Test
	public void findsThePrinterAndOnlyItsOwnTimeoutEndsTheSearch() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(new byte[]{0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}, "POS-80")) {
			printer.answerDiscovery();
			final BlockingQueue<DeviceInfo> found = new ArrayBlockingQueue<>(8);
			WifiPrinterIPUtil.RefleshHandler handler = new WifiPrinterIPUtil.RefleshHandler() {
				@Override
				public void deviceFound(DeviceInfo device) {
					found.offer(device);
				}
			};
			WifiPrinterIPUtil search = WifiPrinterIPUtil.getInstance();
			// UDP port 5040 is held while the first search starts and freed before the second,
			// which must still find the printer.
			try (DatagramSocket busy = new DatagramSocket(5040)) {
				search.start2(1, handler);
			}
			search.start2(1, handler);
			DeviceInfo device = found.poll(5, TimeUnit.SECONDS);
			assertEquals("127.0.0.1", device.ip);
			// The six bytes given to the printer come back as the MAC in lowercase hex without
			// leading zeros, so 0x0A reads as a.
			assertEquals("a:1b:2c:3d:4e:5f", device.mac);
			assertEquals("POS-80", device.type);
			// 1500 ms after a search started with 1, running must be false.
			Thread.sleep(1500);
			assertFalse(search.running);

			// A search started with 1 is stopped, then one is started with 3. 1500 ms later
			// running is still true, so the stopped search's end must not end the new one.
			search.start2(1, handler);
			search.stop();
			search.start2(3, handler);
			Thread.sleep(1500);
			assertTrue(search.running);
			search.stop();
		}
	}
}
