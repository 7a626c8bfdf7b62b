/*
 * Checks packet framing and parsing without a device. answer builds replies with the library's own
 * buildPacketWithType, so each parse test is a round trip through it and parseReceivePacket,
 * covering result codes, status flags, content, CRC and sequence checks.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class PrinterPacketsTest {
	/** A printer's answer: 1A 18 seq len result status content crc. */
	static byte[] answer(int seq, int result, int status, byte... content) {
		// The body holds the result byte, then the status byte, then any content.
		byte[] body = new byte[2 + content.length];
		body[0] = (byte) result;
		body[1] = (byte) status;
		System.arraycopy(content, 0, body, 2, content.length);
		return PrinterPackets.buildPacketWithType(body, seq, 0x18);
	}

	@Test
	public void buildPacketFramesContentWithLengthAndLittleEndianCrc() {
		// The CRC-32 covers the first 8 bytes, header and content, and is stored low byte first in
		// bytes 8 to 11.
		byte[] packet = PrinterPackets.buildPacket(new byte[]{1, 2, 3}, 5);
		assertArrayEquals(new byte[]{26, 23, 5, 7, 0, 1, 2, 3}, Arrays.copyOf(packet, 8));
		CRC32 crc = new CRC32();
		crc.update(packet, 0, 8);
		// & 0xFFL stops each signed byte from sign-extending before the shift, so the sum lies in
		// CRC32.getValue's unsigned range.
		long stored = (packet[8] & 0xFFL) | (packet[9] & 0xFFL) << 8 | (packet[10] & 0xFFL) << 16 | (packet[11] & 0xFFL) << 24;
		assertEquals(crc.getValue(), stored);
	}

	@Test
	public void parseMapsResultCodesStatusFlagsAndContent() {
		// Status 0x09 sets bits 0 and 3, which the test expects to read as connected and paper
		// out. Status 0x64 sets bits 2, 5 and 6 and gives cover open, knife error and other error,
		// with connected clear. One content byte makes the type 32; none makes it 25.
		ReceivePackageInfo withContent = PrinterPackets.parseReceivePacket(answer(7, 0, 0x09, (byte) 0x42), 7);
		assertEquals(32, withContent.packageType);
		assertEquals(17, withContent.result);
		assertArrayEquals(new byte[]{0x42}, withContent.contentData);
		assertTrue(withContent.isConnect && withContent.isPaperDeplenish);
		assertFalse(withContent.isCoverOpen || withContent.isMoneyBoxOpen || withContent.isKnifeError);

		ReceivePackageInfo plain = PrinterPackets.parseReceivePacket(answer(7, 0, 0x64), 7);
		assertEquals(25, plain.packageType);
		assertNull(plain.contentData);
		assertFalse(plain.isConnect);
		assertTrue(plain.isCoverOpen && plain.isKnifeError && plain.isOtherError);
		// Result bytes 1 to 5 map to 18 to 22, and byte 0 maps to 17, so each is 17 plus the byte.
		for (int result = 1; result <= 5; result++) {
			assertEquals(17 + result, PrinterPackets.parseReceivePacket(answer(7, result, 1), 7).result);
		}
	}

	@Test
	public void parseRejectsBadCrcAndForeignSequenceButSequenceFFMatchesAny() {
		byte[] damaged = answer(7, 0, 1);
		// Flipping the low bit of the last CRC byte must make the parse return null, as must
		// sequence 8 when 7 is expected; sequence 0xFF passes against 7.
		damaged[damaged.length - 1] ^= 1;
		assertNull(PrinterPackets.parseReceivePacket(damaged, 7));
		assertNull(PrinterPackets.parseReceivePacket(answer(8, 0, 1), 7));
		assertNotNull(PrinterPackets.parseReceivePacket(answer(0xFF, 0, 1), 7));
	}

	@Test
	public void parseStatusByteReadsEachBit() {
		// The asserts agree with bit n setting the nth field of PrinterStatusInfo in declared
		// order: 0x85 sets bits 0, 2 and 7, and 0x4A sets bits 1, 3 and 6.
		PrinterStatusInfo status = PrinterPackets.parseStatusByte((byte) 0x85);
		assertTrue(status.isPaperDeplenish && status.isCoverOpen && status.isPrinting);
		assertFalse(status.isOverHeat || status.isKnifeError || status.isHadPrinterError);
		status = PrinterPackets.parseStatusByte((byte) 0x4A);
		assertTrue(status.isOverHeat && status.isKnifeError && status.isHadPrinterError);
		assertFalse(status.isPaperDeplenish || status.isPrinting);
	}
}
