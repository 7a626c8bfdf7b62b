/*
 * Turns an image into printer bytes: printText decodes the image file at the given path into a
 * Bitmap, and printBitmap takes a Bitmap directly. Both hand the bitmap to DrawUtil.writeImageAlt,
 * which writes into an in-memory stream, and return the bytes stored in the inherited buffer
 * field. On failure they return null, and a PrinterErrors code says why: 4002 for a missing file,
 * 4001 for a decode exception and 4003 for an encoding failure.
 */
package com.dorvinix.printerlib.command;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvinix.printerlib.PrinterErrors;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.util.DrawUtil;
import com.dorvinix.printerlib.util.FileUtil;

import java.io.ByteArrayOutputStream;

public class ImageRasterAlt extends PrinterCommand {
	public ImageRasterAlt(VAR.TransType type, String dev) {
		super(type, dev);
	}

	@Override
	public byte[] printText(String path) {

		// Clearing buffer first means a failed call never leaves the previous image's bytes there
		// for a caller to send.
		buffer = null;
		if(!FileUtil.isFileExists(path)){
			PrinterErrors.setErrorCode(PrinterErrors.CODE_4002);
			return null;
		}

		Bitmap b = null;
		try {
			b = BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			PrinterErrors.setErrorCode(PrinterErrors.CODE_4001);
			return null;
		}
		
		DrawUtil drawUtil = new DrawUtil(b);
		int nRet = 0;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			nRet = drawUtil.writeImageAlt(byteArrayOutputStream);
		} catch (Exception e) {
			PrinterErrors.setErrorCode(PrinterErrors.CODE_4003);
			return null;
		}
		// writeImageAlt signals success only with 1. Any other value keeps buffer null and records
		// error 4003.
		if (nRet == 1) {
			buffer = byteArrayOutputStream.toByteArray();
		}else
			PrinterErrors.setErrorCode(PrinterErrors.CODE_4003);
		return buffer;
	}

	@Override
	public byte[] printBitmap(Bitmap bitmap) {
		buffer = null;

		DrawUtil drawUtil = new DrawUtil(bitmap);
		int nRet = 0;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			nRet = drawUtil.writeImageAlt(byteArrayOutputStream);
		} catch (Exception e) {
			PrinterErrors.setErrorCode(PrinterErrors.CODE_4003);
			return null;
		}
		if (nRet == 1) {
			buffer = byteArrayOutputStream.toByteArray();
		}else
			PrinterErrors.setErrorCode(PrinterErrors.CODE_4003);
		return buffer;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
