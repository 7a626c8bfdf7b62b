/*
 * Drives the printer library end to end against a PrinterStandIn listening on loopback. It draws a
 * PNG and turns it into printer bytes with ImageRasterPrint, then sends them over a guarded Wi-Fi
 * connection. It then opens a second, plain connection for a status handshake and finally runs a
 * network search for printers. Results are printed, not asserted.
 */
package com.dorvinix.printerlib;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dorvinix.printerlib.command.ImageRasterPrint;
import com.dorvinix.printerlib.command.PrinterCommand;
import com.dorvinix.printerlib.util.WifiPrinterIPUtil;
import com.dorvinix.printerstandin.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Prints a picture on a Wi-Fi printer in guarded mode, checks it in plain mode and finds it. */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {
	@Test
	public void run() throws Exception {
		PrinterStandIn printer = new PrinterStandIn(new byte[]{0x00, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}, "POS-80");
		String address = "127.0.0.1:" + printer.listen();
		// Without this, the search at the end would get no answer from this printer.
		printer.answerDiscovery();

		File png = File.createTempFile("receipt", ".png");
		Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		// Draws a 48-pixel black line across row 16 on white. In the raster form ImageRasterTest
		// checks, 64 x 32 pixels make 8 header bytes plus 32 rows of (64 + 7) / 8 = 8 bytes, 264
		// in all.
		for (int x = 8; x < 56; x++) {
			picture.setPixel(x, 16, Color.BLACK);
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		ImageRasterPrint job = new ImageRasterPrint(VAR.TransType.TRANS_WIFI, address);
		byte[] image = job.printText(png.getPath());
		System.out.println("image as printer bytes: " + image.length);
		System.out.println("openConnection(true): " + job.openConnection(true));
		System.out.println("prepareSend: " + job.prepareSend());
		System.out.println("sendData in 100-byte packets: " + job.sendData(image, 100, 0));
		System.out.println("waitPrintFinish: " + job.waitPrintFinish());
		// ISO-8859-1 maps each byte to exactly one char, so contains checks that the image bytes
		// arrived as one unbroken run.
		System.out.println("the printer got " + printer.printed().length + " bytes, the image whole: "
				+ new String(printer.printed(), "ISO-8859-1").contains(new String(image, "ISO-8859-1")));

		PrinterCommand plain = new PrinterCommand(VAR.TransType.TRANS_WIFI, address);
		System.out.println("openConnection(false): " + plain.openConnection(false));
		System.out.println("handshake status: " + plain.handshake());

		// offer never blocks the search's callback; once 8 devices are queued, further ones are
		// dropped.
		final BlockingQueue<DeviceInfo> found = new ArrayBlockingQueue<>(8);
		WifiPrinterIPUtil.getInstance().start2(10, new WifiPrinterIPUtil.RefleshHandler() {
			@Override
			public void deviceFound(DeviceInfo device) {
				found.offer(device);
			}
		});
		// poll waits up to 10 seconds and prints null when nothing was found.
		System.out.println("discovered: " + found.poll(10, TimeUnit.SECONDS));
		WifiPrinterIPUtil.getInstance().stop();
		printer.close();
	}
}
