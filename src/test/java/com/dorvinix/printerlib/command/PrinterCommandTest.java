/*
 * Runs PrinterCommand over Wi-Fi against a PrinterStandIn on loopback. It covers plain mode, where
 * bytes go out as given, and guarded mode, where status checks can refuse a send and set an error
 * code. Each test gets a new printer and command, and the printer is closed afterwards. The
 * printer's paperOut, coverOpen and printError fields set what it reports.
 */
package com.dorvinix.printerlib.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvinix.printerlib.PrinterErrors;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerstandin.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class PrinterCommandTest {
	private PrinterStandIn printer;
	private PrinterCommand command;

	@Before
	public void connect() throws Exception {
		printer = new PrinterStandIn(new byte[6], "POS-80");
		command = new PrinterCommand(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + printer.listen());
	}

	@After
	public void close() throws Exception {
		printer.close();
	}

	/**
	 * Seeding Random with the length gives the same bytes on every run, and random content is
	 * unlikely to match the printed bytes unless the job arrived in order.
	 */
	private static byte[] job(int length) {
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		return data;
	}

	/**
	 * Polls up to 50 times at 20 ms, about a second, because the printer side receives
	 * asynchronously. ISO-8859-1 maps each byte to one char, so contains looks for the bytes as
	 * one unbroken run.
	 */
	private boolean printed(byte[] data) throws InterruptedException {
		String wanted = new String(data, StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 50 && !new String(printer.printed(), StandardCharsets.ISO_8859_1).contains(wanted); i++) {
			Thread.sleep(20);
		}
		return new String(printer.printed(), StandardCharsets.ISO_8859_1).contains(wanted);
	}

	@Test
	public void plainModeSendsRawBytesAndRefusesMoreThan10K() throws Exception {
		assertTrue(command.openConnection(false));
		assertTrue(command.isConnected());
		assertTrue(command.isTransportConnected());
		// 10241 bytes are refused with code 3 and 10240 are accepted, so 10240 is the largest
		// plain send.
		assertEquals(-1, command.sendData(new byte[10241], 0, 0));
		assertEquals(3, PrinterErrors.getErrorCode());
		byte[] receipt = job(10240);
		assertEquals(10240, command.sendData(receipt, 0, 0));
		assertEquals(3, command.sendRaw(new byte[]{0x1B, 0x40, 0x0A}));
		// The 11-byte packet returns 0 and sends nothing, since below the raw bytes are followed
		// directly by the frame for {7, 8}. That frame wraps the 2 bytes in 3 leading, 4 header
		// and 3 trailing bytes, so 12 is the frame length.
		assertEquals(0, command.sendSmallPacket(new byte[11]));
		assertEquals(12, command.sendSmallPacket(new byte[]{7, 8}));
		assertTrue(printed(receipt));
		assertTrue(printed(new byte[]{0x1B, 0x40, 0x0A, 0x1B, 0x1D, 0x1E, 4, 24, 0, 2, 7, 8, 0x1B, 0x1D, 0x1F}));
	}

	@Test
	public void plainModeChallengeAnswersTheStatusWithTheChallengesCrc() {
		assertTrue(command.openConnection(false));
		printer.paperOut = true;
		assertEquals(1, command.handshake());
		printer.paperOut = false;
		printer.coverOpen = true;
		// With the cover open, the reply is 4, 4, then the CRC-32 of the four challenge bytes, low
		// byte first. readWithRetry later gets the same 6-byte shape for a second challenge.
		command.sendRaw(new byte[]{0x1B, 0x1D, 0x1E, 4, 15, 4, 1, 2, 3, 4, 0x1B, 0x1D, 0x1F});
		CRC32 crc = new CRC32();
		crc.update(new byte[]{1, 2, 3, 4});
		long value = crc.getValue();
		assertArrayEquals(new byte[]{4, 4, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)},
				command.readResponse(64));
		command.sendRaw(new byte[]{0x1B, 0x1D, 0x1E, 4, 15, 4, 9, 9, 9, 9, 0x1B, 0x1D, 0x1F});
		byte[] answer = new byte[16];
		assertEquals(6, command.readWithRetry(answer));
		assertEquals(4, answer[0]);
	}

	@Test
	public void guardedJobReachesThePrinterWhole() throws Exception {
		// This is the guarded order the test expects to succeed: status request, cache clear,
		// status byte, prepareSend, 1000 bytes in packets of 128, then waitPrintFinish.
		assertTrue(command.openConnection(true));
		assertArrayEquals(new byte[]{0}, command.requestStatusData());
		assertTrue(command.clearCache());
		assertEquals(0, command.queryStatusByte());
		assertTrue(command.prepareSend());
		byte[] receipt = job(1000);
		assertEquals(1000, command.sendData(receipt, 128, 0));
		assertTrue(command.waitPrintFinish());
		assertTrue(printed(receipt));
	}

	@Test
	public void guardedModeRefusesACoverOpenOrPaperOutWithItsCode() {
		assertTrue(command.openConnection(true));
		printer.coverOpen = true;
		assertFalse(command.prepareSend());
		assertEquals(24579, PrinterErrors.getErrorCode());
		printer.coverOpen = false;
		printer.paperOut = true;
		assertFalse(command.prepareSend());
		assertEquals(24580, PrinterErrors.getErrorCode());
	}

	@Test
	public void guardedCallsRefuseWith65534InPlainMode() {
		assertTrue(command.openConnection(false));
		// Codes are cleared between calls, so each call must set 65534 itself.
		assertFalse(command.prepareSend());
		assertEquals(65534, PrinterErrors.getErrorCode());
		PrinterErrors.setErrorCode(0);
		assertNull(command.requestStatusData());
		assertEquals(65534, PrinterErrors.getErrorCode());
		PrinterErrors.setErrorCode(0);
		assertFalse(command.sendWithGuard());
		assertEquals(65534, PrinterErrors.getErrorCode());
	}

	@Test
	public void sendWithGuardResumesAfterThePrinterRefused() throws Exception {
		assertTrue(command.openConnection(true));
		printer.coverOpen = true;
		assertFalse(command.sendWithGuard());
		assertEquals(24579, PrinterErrors.getErrorCode());
		printer.coverOpen = false;
		assertTrue(command.sendWithGuard());

		byte[] receipt = job(300);
		printer.paperOut = true;
		// With paper out, sendData returns 0 and sets 24580. The test still expects all 300 bytes
		// to be printed by the end, after sendWithGuard succeeds once paper is back. A print error
		// then gives 2049.
		assertEquals(0, command.sendData(receipt, 100, 0));
		assertEquals(24580, PrinterErrors.getErrorCode());
		printer.paperOut = false;
		assertTrue(command.sendWithGuard());
		printer.printError = true;
		assertFalse(command.sendWithGuard());
		assertEquals(2049, PrinterErrors.getErrorCode());
		assertTrue(printed(receipt));
	}
}
