/*
 * Pins the contracts of the byte helpers: copying in place or into a grown array, chunking,
 * slicing, joining, comparing and text encoding.
 */
package com.dorvinix.printerlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class ByteArrayUtilsTest {
	@Test
	public void arraycopyCopiesInPlaceGrowsAShortTargetAndIgnoresBadArguments() {
		byte[] dest = new byte[6];
		// Copying 2 bytes from offset 1 to offset 1 fills dest and returns the same array. A
		// target too short for 3 bytes at offset 1 comes back as a new array of 4. A source
		// shorter than the length leaves dest untouched and returns it.
		assertSame(dest, ByteArrayUtils.arraycopy(new byte[]{1, 2, 3}, 1, dest, 1, 2));
		assertArrayEquals(new byte[]{0, 2, 3, 0, 0, 0}, dest);
		assertArrayEquals(new byte[]{9, 1, 2, 3}, ByteArrayUtils.arraycopy(new byte[]{1, 2, 3}, 0, new byte[]{9, 9}, 1, 3));
		assertSame(dest, ByteArrayUtils.arraycopy(new byte[]{1}, 0, dest, 0, 2));
	}

	@Test
	public void fenSplitsIntoChunksWithAShorterLast() {
		// 10 bytes in chunks of 4 give 4, 4 and 2. An input no longer than one chunk is returned
		// itself, not copied.
		List chunks = ByteArrayUtils.fen(new byte[10], 4);
		assertEquals(3, chunks.size());
		assertEquals(2, ((byte[]) chunks.get(2)).length);
		byte[] small = new byte[3];
		assertSame(small, ByteArrayUtils.fen(small, 4).get(0));
	}

	@Test
	public void slicesJoinsComparesAndEncodes() {
		assertArrayEquals(new byte[]{2, 3, 4}, ByteArrayUtils.getByteArray(new byte[]{1, 2, 3, 4, 5}, 1, 3));
		// A slice starting past the end gives null.
		assertNull(ByteArrayUtils.getByteArray(new byte[]{1}, 1, 0));
		assertArrayEquals(new byte[]{1, 2, 3}, ByteArrayUtils.twoToOne(new byte[]{1, 2}, new byte[]{3}));
		assertArrayEquals(new byte[]{1, 2, 3}, ByteArrayUtils.twoToOne(new byte[]{1, 2}, (byte) 3));
		assertTrue(ByteArrayUtils.isSame(new byte[]{1, 2}, new byte[]{1, 2}));
		assertFalse(ByteArrayUtils.isSame(new byte[]{1, 2}, new byte[]{1, 3}));
		// One Chinese character becomes two bytes, so the encoding is not UTF-8, which would give
		// three.
		assertArrayEquals(new byte[]{(byte) 0xD6, (byte) 0xD0}, ByteArrayUtils.stringToByte("中"));
	}
}
