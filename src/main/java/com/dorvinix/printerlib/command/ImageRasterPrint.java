/*
 * Encodes an image for the printer with DrawUtil.writeImage, taking either a file path (printText)
 * or a Bitmap (printBitmap). Unlike the other raster commands, it keeps the result in its own
 * public imageData field rather than the inherited buffer, and returns that field. Any failure
 * leaves imageData null and sets a PrinterErrors code: 4002 for a missing file, 4001 for a decode
 * exception, 4003 for an encoding exception or failure result.
 */
package com.dorvinix.printerlib.command;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvinix.printerlib.PrinterErrors;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.util.DrawUtil;
import com.dorvinix.printerlib.util.FileUtil;

import java.io.ByteArrayOutputStream;

public class ImageRasterPrint extends PrinterCommand {
	/**
	 * Holds the bytes from the last successful call. Each call resets it to null first, so a
	 * failure never exposes old data.
	 */
	public byte[] imageData = null;
	public ImageRasterPrint(VAR.TransType type,String dev) {
		super(type,dev);
	}
	@Override
	public byte[] printText(String path) {
		imageData = null;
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
			nRet = drawUtil.writeImage(byteArrayOutputStream);
		} catch (Exception e) {
			PrinterErrors.setErrorCode(PrinterErrors.CODE_4003);
			return null;
		}
		if (nRet == 1) {
			imageData = byteArrayOutputStream.toByteArray();
		}else {
			PrinterErrors.setErrorCode(PrinterErrors.CODE_4003);
		}
		return imageData;
	}
	@Override
	public byte[] printBitmap(Bitmap bitmap) {
		imageData = null;
		
		DrawUtil drawUtil = new DrawUtil(bitmap);
		int nRet = 0;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			nRet = drawUtil.writeImage(byteArrayOutputStream);
		} catch (Exception e) {
			PrinterErrors.setErrorCode(PrinterErrors.CODE_4003);
			return null;
		}
		// writeImage must return 1. Any other result keeps imageData null and records 4003.
		if (nRet == 1) {
			imageData = byteArrayOutputStream.toByteArray();
		}else {
			PrinterErrors.setErrorCode(PrinterErrors.CODE_4003);
		}
		return imageData;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
