package com.dorvinix.printerlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorvinix.printerlib.DeviceInfo;
import com.dorvinix.printerstandin.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiPrinterIPUtilTest {
	@Test
	public void findsThePrinterAndTheTimeoutEndsTheSearch() throws Exception {
		try (PrinterStandIn printer = new PrinterStandIn(new byte[]{0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}, "POS-80")) {
			printer.answerDiscovery();
			final BlockingQueue<DeviceInfo> found = new ArrayBlockingQueue<>(8);
			WifiPrinterIPUtil search = WifiPrinterIPUtil.getInstance();
			search.start2(1, new WifiPrinterIPUtil.RefleshHandler() {
				@Override
				public void deviceFound(DeviceInfo device) {
					found.offer(device);
				}
			});
			DeviceInfo device = found.poll(5, TimeUnit.SECONDS);
			assertEquals("127.0.0.1", device.ip);
			assertEquals("a:1b:2c:3d:4e:5f", device.mac);
			assertEquals("POS-80", device.type);
			Thread.sleep(1500);
			assertFalse(search.running);
		}
	}
}
