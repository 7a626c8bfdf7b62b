package com.dorvinix.printerlib.transport;

/** A port that can hand back what it read as an array of its own size. */
public interface ReadablePort {
	/** Reads at most size bytes; returns the bytes read, or null when nothing was read. */
	byte[] readBytes(int size);
}
