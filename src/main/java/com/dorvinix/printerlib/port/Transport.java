/*
 * Declares the byte I/O, timeout and connection operations each printer link implements, and
 * builds readBytes on read. readBytes fills a buffer of the requested size and returns a copy
 * trimmed to the count read, or null when read reports zero or less.
 */
package com.dorvinix.printerlib.port;

import com.dorvinix.printerlib.transport.ReadablePort;

import java.util.Arrays;

/** A link to a printer: Bluetooth, Wi-Fi or USB. */
public abstract class Transport implements ReadablePort {
	public abstract int read(byte[] data);

	public abstract int readWithTimeout(byte[] data, int expectedLength);

	public abstract int readMode(byte[] data, boolean nonBlocking);

	public abstract void setTimeout(int timeout);

	public abstract int getTimeout();

	public abstract boolean connect();

	public abstract boolean isConnected();

	public abstract boolean disconnect();

	public abstract int write(byte[] data);

	@Override
	public byte[] readBytes(int size) {
		byte[] data = new byte[size];
		int count = read(data);
		return count > 0 ? Arrays.copyOf(data, count) : null;
	}
}
