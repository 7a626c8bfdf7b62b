/*
 * Checks the bytes that three image commands build from one small picture, and the error codes
 * they set for a missing file or a null bitmap. No connection is opened, so the address serves
 * only the constructors.
 */
package com.dorvinix.printerlib.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dorvinix.printerlib.PrinterErrors;
import com.dorvinix.printerlib.VAR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageRasterTest {
	private static final String PRINTER = "127.0.0.1:9100";
	/** 10 x 3: dark at (0,0), (9,0) and (3,2); (5,1) is black but transparent, so no dot. */
	private static final byte[] RASTER = {0x1D, 0x76, 0x30, 0x00, 2, 0, 3, 0,
			(byte) 0x80, 0x40, 0, 0, 0x10, 0};

	/**
	 * DKGRAY is dark enough to become a dot. Width 10 gives (10 + 7) / 8 = 2 bytes a row, so
	 * RASTER is 8 header bytes plus 3 rows of 2. Pixel x 0 is 0x80 of byte 0 and x 9 is 0x80 >> 1
	 * = 0x40 of byte 1. In row 2, x 3 is 0x80 >> 3 = 0x10.
	 */
	private static Bitmap picture() {
		Bitmap picture = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		picture.setPixel(0, 0, Color.BLACK);
		picture.setPixel(9, 0, Color.DKGRAY);
		picture.setPixel(3, 2, Color.BLACK);
		picture.setPixel(5, 1, Color.TRANSPARENT);
		return picture;
	}

	@Test
	public void printTextTurnsTheDarkPixelsOfAPngIntoRasterDots() throws Exception {
		File png = File.createTempFile("dots", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picture goes through a PNG file because printText takes a path.
		assertArrayEquals(RASTER, new ImageRasterPrint(VAR.TransType.TRANS_WIFI, PRINTER).printText(png.getPath()));
	}

	@Test
	public void compactWritesTheSameRasterForABitmap() {
		assertArrayEquals(RASTER, new ImageRasterCompact(VAR.TransType.TRANS_WIFI, PRINTER).printBitmap(picture()));
	}

	@Test
	public void altWritesTwentyFourDotColumnBands() {
		// Three rows fit in one 24-dot band. The bytes are 3 for spacing, 5 for the band header
		// with width 10, 10 columns of 3 bytes, a line feed and 2 reset bytes, 41 in all. Columns
		// 0 and 9 have their top dot, 0x80. Column 3 has row 2, 0x80 >> 2 = 0x20, at offset 8 + 3
		// * 3.
		byte[] bands = new ImageRasterAlt(VAR.TransType.TRANS_WIFI, PRINTER).printBitmap(picture());
		byte[] expected = new byte[3 + 5 + 30 + 1 + 2];
		System.arraycopy(new byte[]{0x1B, 0x33, 24, 0x1B, 0x2A, 33, 10, 0}, 0, expected, 0, 8);
		expected[8] = (byte) 0x80;
		expected[8 + 3 * 3] = 0x20;
		expected[8 + 9 * 3] = (byte) 0x80;
		System.arraycopy(new byte[]{0x0A, 0x1B, 0x32}, 0, expected, 38, 3);
		assertArrayEquals(expected, bands);
	}

	@Test
	public void aMissingFileSets16386AndNoBitmapSets16387() {
		PrinterCommand[] commands = {new ImageRasterPrint(VAR.TransType.TRANS_WIFI, PRINTER),
				new ImageRasterCompact(VAR.TransType.TRANS_WIFI, PRINTER), new ImageRasterAlt(VAR.TransType.TRANS_WIFI, PRINTER)};
		for (PrinterCommand command : commands) {
			// Clearing the code first makes each assertion see a code set by this command, not one
			// left over from the previous command.
			PrinterErrors.setErrorCode(0);
			assertNull(command.printText("/no/such/picture.png"));
			assertEquals(16386, PrinterErrors.getErrorCode());
			assertNull(command.printBitmap(null));
			assertEquals(16387, PrinterErrors.getErrorCode());
		}
	}
}
