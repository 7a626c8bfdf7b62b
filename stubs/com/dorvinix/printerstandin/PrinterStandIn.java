/*
 * Stand-in for the printer, a device: it plays the printer's side of the library's protocol over
 * any stream pair (a loopback TCP socket, Robolectric's Bluetooth socket pipes) and answers the
 * Wi-Fi discovery query over UDP on loopback. Every answer is computed from what it receives.
 */
package com.dorvinix.printerstandin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public class PrinterStandIn implements Closeable {
	/** The port WifiPrinterIPUtil sends its discovery query to. */
	public static final int DISCOVERY_PORT = 3040;
	private static final byte[] CHALLENGE_HEAD = {0x1B, 0x1D, 0x1E, 0x04, 0x0F, 0x04};

	/** Printer state a test can change; it shows in every status the printer reports. */
	public volatile boolean coverOpen;
	public volatile boolean paperOut;
	public volatile boolean printError;

	private final byte[] mac;
	private final String type;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final List<Closeable> links = new CopyOnWriteArrayList<>();

	public PrinterStandIn(byte[] mac, String type) {
		this.mac = mac;
		this.type = type;
	}

	/** Every print byte received so far, over every link. */
	public synchronized byte[] printed() {
		return printed.toByteArray();
	}

	private synchronized void print(byte[] data, int offset, int length) {
		printed.write(data, offset, length);
	}

	/** Accepts TCP links on a free loopback port, each served as serve() does; returns the port. */
	public int listen() throws IOException {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		links.add(server);
		background(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket link = server.accept();
						links.add(link);
						serve(link.getInputStream(), link.getOutputStream());
					}
				} catch (IOException closed) {
					// the stand-in was closed
				}
			}
		});
		return server.getLocalPort();
	}

	/** Plays the printer on one link, in a thread of its own, until the link ends. */
	public void serve(final InputStream in, final OutputStream out) {
		background(new Runnable() {
			@Override
			public void run() {
				try {
					talk(new DataInputStream(new BufferedInputStream(in)), out);
				} catch (IOException ended) {
					// the link ended
				}
			}
		});
	}

	private static void background(Runnable work) {
		Thread thread = new Thread(work, "printer-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A link starts in plain mode, where bytes are print data and a status challenge is answered
	 * raw; a switch frame (1A 15) turns it to guarded mode, where every frame is answered.
	 */
	private void talk(DataInputStream in, OutputStream out) throws IOException {
		boolean guarded = false;
		byte[] last = new byte[13];
		while (true) {
			int b = in.read();
			if (b < 0) {
				return;
			}
			if (b == 0x1A && (guarded || peek(in) == 0x15)) {
				guarded |= frame(in, out);
				continue;
			}
			if (guarded) {
				continue;
			}
			print(new byte[]{(byte) b}, 0, 1);
			System.arraycopy(last, 1, last, 0, 12);
			last[12] = (byte) b;
			if (startsWith(last, CHALLENGE_HEAD) && last[10] == 0x1B && last[11] == 0x1D && last[12] == 0x1F) {
				out.write(challengeAnswer(last, 6, 4));
				out.flush();
			}
		}
	}

	private static int peek(DataInputStream in) throws IOException {
		in.mark(1);
		int next = in.read();
		in.reset();
		return next;
	}

	private static boolean startsWith(byte[] data, byte[] head) {
		for (int i = 0; i < head.length; i++) {
			if (data[i] != head[i]) {
				return false;
			}
		}
		return true;
	}

	/** Reads one frame after its 1A and answers it; returns true for the switch to guarded mode. */
	private boolean frame(DataInputStream in, OutputStream out) throws IOException {
		byte[] frame = new byte[5];
		frame[0] = 0x1A;
		in.readFully(frame, 1, 4);
		int length = (frame[3] & 0xFF) | (frame[4] & 0xFF) << 8;
		byte[] whole = new byte[5 + length];
		System.arraycopy(frame, 0, whole, 0, 5);
		in.readFully(whole, 5, length);
		int payload = length - 4;
		int seq = frame[2] & 0xFF;
		if (payload < 0 || crc(whole, 0, 5 + payload) != littleEndian(whole, 5 + payload)) {
			answer(out, seq, 2, new byte[0]);
			return false;
		}
		switch (frame[1]) {
			case 0x15:
				answer(out, seq, 0, new byte[0]);
				return true;
			case 0x14:
				answer(out, seq, 0, new byte[]{0});
				break;
			case 0x17:
				print(whole, 5, payload);
				answer(out, seq, 0, new byte[0]);
				break;
			case 0x13:
				answer(out, seq, 0, new byte[]{statusByte()});
				break;
			case 0x16:
				answer(out, seq, 0, challengeAnswer(whole, 0, 9));
				break;
			default:
				answer(out, seq, 1, new byte[0]);
		}
		return false;
	}

	/** Status as a status request reports it: bit 0 paper out, bit 2 cover open, bit 6 print error. */
	private byte statusByte() {
		return (byte) ((paperOut ? 0x01 : 0) | (coverOpen ? 0x04 : 0) | (printError ? 0x40 : 0));
	}

	/**
	 * status, 4, then the CRC32 of length bytes at offset, low byte first: the 4 challenge bytes of
	 * a plain challenge, the first 9 bytes of a framed one.
	 */
	private byte[] challengeAnswer(byte[] data, int offset, int length) {
		long crc = crc(data, offset, length);
		return new byte[]{statusByte(), 4, (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >> 24)};
	}

	/** 1A 18 seq lenLo lenHi result status [content] crc32LE, with status bit 0 online. */
	private void answer(OutputStream out, int seq, int result, byte[] content) throws IOException {
		int length = 2 + content.length + 4;
		byte[] frame = new byte[5 + length];
		frame[0] = 0x1A;
		frame[1] = 0x18;
		frame[2] = (byte) seq;
		frame[3] = (byte) length;
		frame[4] = (byte) (length >> 8);
		frame[5] = (byte) result;
		frame[6] = (byte) (0x01 | (coverOpen ? 0x04 : 0) | (paperOut ? 0x08 : 0));
		System.arraycopy(content, 0, frame, 7, content.length);
		long crc = crc(frame, 0, frame.length - 4);
		for (int i = 0; i < 4; i++) {
			frame[frame.length - 4 + i] = (byte) (crc >> (8 * i));
		}
		out.write(frame);
		out.flush();
	}

	private static long crc(byte[] data, int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, length);
		return crc.getValue();
	}

	private static long littleEndian(byte[] data, int offset) {
		return (data[offset] & 0xFFL) | (data[offset + 1] & 0xFFL) << 8 | (data[offset + 2] & 0xFFL) << 16
				| (data[offset + 3] & 0xFFL) << 24;
	}

	/**
	 * Answers discovery queries on loopback: the id of bytes 2-3 echoed, the MAC in 14-19, the
	 * address in 20-23 and the type from 32, zero-ended, sent back to the sender.
	 */
	public void answerDiscovery() throws IOException {
		final DatagramSocket socket = new DatagramSocket(DISCOVERY_PORT, InetAddress.getLoopbackAddress());
		links.add(socket);
		background(new Runnable() {
			@Override
			public void run() {
				byte[] query = new byte[64];
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(query, query.length);
						socket.receive(packet);
						if (packet.getLength() < 4) {
							continue;
						}
						byte[] reply = new byte[64];
						reply[2] = query[2];
						reply[3] = query[3];
						System.arraycopy(mac, 0, reply, 14, 6);
						System.arraycopy(socket.getLocalAddress().getAddress(), 0, reply, 20, 4);
						byte[] name = type.getBytes("US-ASCII");
						System.arraycopy(name, 0, reply, 32, Math.min(name.length, 31));
						socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				} catch (IOException closed) {
					// the stand-in was closed
				}
			}
		});
	}

	@Override
	public void close() throws IOException {
		for (Closeable link : links) {
			link.close();
		}
	}
}
