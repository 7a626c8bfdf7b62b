package com.dorvinix.printerlib.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

/** Turns a bitmap into ESC/POS image commands; a visible dark pixel becomes a printed dot. */
public class DrawUtil {
	private final Bitmap bitmap;

	public DrawUtil(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	private boolean isDot(int x, int y) {
		if (x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
			return false;
		}
		int pixel = bitmap.getPixel(x, y);
		int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
		return Color.alpha(pixel) >= 128 && luminance < 128;
	}

	/**
	 * Writes one raster image, GS v 0: 1D 76 30 00 xL xH yL yH, then rows of ceil(width / 8)
	 * bytes with the leftmost pixel in the high bit. Returns 1, or 0 without a bitmap.
	 */
	public int writeImage(OutputStream out) throws IOException {
		if (bitmap == null) {
			return 0;
		}
		int rowBytes = (bitmap.getWidth() + 7) / 8;
		int height = bitmap.getHeight();
		out.write(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8),
				(byte) height, (byte) (height >> 8)});
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < rowBytes * 8; x += 8) {
				int b = 0;
				for (int bit = 0; bit < 8; bit++) {
					if (isDot(x + bit, y)) {
						b |= 0x80 >> bit;
					}
				}
				out.write(b);
			}
		}
		return 1;
	}

	/**
	 * Writes the image as 24-dot bands, ESC * 33 nL nH with 3 bytes a column (top dot in the high
	 * bit) and a line feed after each band; line spacing is set to 24 dots first and reset after.
	 * Returns 1, or 0 without a bitmap.
	 */
	public int writeImageAlt(OutputStream out) throws IOException {
		if (bitmap == null) {
			return 0;
		}
		int width = bitmap.getWidth();
		out.write(new byte[]{0x1B, 0x33, 24});
		for (int top = 0; top < bitmap.getHeight(); top += 24) {
			out.write(new byte[]{0x1B, 0x2A, 33, (byte) width, (byte) (width >> 8)});
			for (int x = 0; x < width; x++) {
				for (int k = 0; k < 3; k++) {
					int b = 0;
					for (int bit = 0; bit < 8; bit++) {
						if (isDot(x, top + k * 8 + bit)) {
							b |= 0x80 >> bit;
						}
					}
					out.write(b);
				}
			}
			out.write(0x0A);
		}
		out.write(new byte[]{0x1B, 0x32});
		return 1;
	}
}
