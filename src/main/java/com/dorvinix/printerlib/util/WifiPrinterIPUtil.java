/*
 * Finds printers on the local network by UDP broadcast. start2 binds a socket to local port 5040,
 * schedules a timer that calls stop after the timeout, and starts two threads. The sender
 * broadcasts a 4-byte probe carrying a random 2-byte search id to port 3040 every 3 seconds. The
 * receiver parses replies that echo the id and passes each as a DeviceInfo to the handler. Both
 * loops run while running is true; stop clears it, cancels the timer and closes the shared socket,
 * which also makes a blocked receive throw.
 */
package com.dorvinix.printerlib.util;

import com.dorvinix.printerlib.DeviceInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WifiPrinterIPUtil  {

	/**
	 * Volatile because stop may run on the caller's thread or the timer thread while both loops
	 * read it.
	 */
	volatile boolean running = true;
	/**
	 * Defaults to 120 s and is replaced only when start2 gets a positive timeoutSeconds.
	 */
	private int timeoutMillis = 120 * 1000;
	/**
	 * Stops start2 from launching a second search while one runs; closeSocket clears it again.
	 */
	private boolean started = false;
	private static WifiPrinterIPUtil instance = null;
	DatagramSocket socket = null;
	byte[] searchId = null;
	private static final String logTag = "UDPBroadcast";
	private static final int broadcastPort = 3040;
	private static final int localPort = 5040;
	private Timer timer = null;
	/**
	 * Probe destination, read once from a system property, otherwise the default given here.
	 */
	private static final String broadcastAddress = System.getProperty("printerlib.broadcastAddress", "255.255.255.255");

	private WifiPrinterIPUtil() {

	}

	
	private void startReceiver(final RefleshHandler handler) {
		new Thread() {
			@Override
			public void run() {

				byte[] fetchIdBuffer = new byte[256];
				DatagramPacket packet = new DatagramPacket(fetchIdBuffer,
						fetchIdBuffer.length);
				while (running) {
					// Zeroing bytes 2-3 before each receive means a packet shorter than 4 bytes
					// cannot match on the previous packet's id.
					fetchIdBuffer[2] = (byte) 0x00;
					fetchIdBuffer[3] = (byte) 0x00;
					try {
						socket.receive(packet);
						// a reply echoes the search id in bytes 2-3
						if (fetchIdBuffer[2] == searchId[0]
								&& fetchIdBuffer[3] == searchId[1]) {
							// Forcing the last byte to 0 keeps the type-string scan starting at
							// byte 32 inside the 256-byte buffer.
							fetchIdBuffer[255] = 0;

							StringBuffer macStringBuffer = new StringBuffer();
							// Bytes 14-19 form the MAC, each written as hex without zero padding,
							// so 0x0a appears as "a".
							for (int i = 14; i < 20; i++) {
								macStringBuffer.append(Integer
										.toHexString(fetchIdBuffer[i] & 0xff));
								if (i != 19) {
									macStringBuffer.append(":");
								}
							}
							StringBuffer stringBuffer = new StringBuffer();
							// Bytes 20-23 form the IPv4 address, written as unsigned decimals
							// joined by dots.
							for (int i = 20; i < 24; i++) {
								stringBuffer.append(fetchIdBuffer[i] & 0xff);
								if (23 != i) {
									stringBuffer.append(".");
								}
							}
							// The type text starts at byte 32 and runs up to the first zero byte.
							// It is decoded with the platform's default charset.
							int flagLength = 0;
							while (true) {
								if (fetchIdBuffer[flagLength + 32] != 0) {
									flagLength++;
								} else {
									break;
								}
							}
							DeviceInfo deviceInfo = new DeviceInfo();
							deviceInfo.ip = stringBuffer.toString();
							deviceInfo.type = new String(fetchIdBuffer, 32,
									flagLength);
							deviceInfo.mac = macStringBuffer.toString();

							LogUtil.info(logTag, "接收广播mac:" + deviceInfo.mac);
							LogUtil.info(logTag, "接收广播数据 ip:" + deviceInfo.ip);
							LogUtil.info(logTag, "类型：" + deviceInfo.type);
							handler.deviceFound(deviceInfo);
						}
					} catch (Exception e) {
						// A closed socket or a malformed packet ends up here, and the loop exits
						// once running is false.
						e.printStackTrace();
					}
				}

			}
		}.start();
	}

	private void startSender() {
		new Thread() {
			@Override
			public void run() {
				searchId = new byte[2];
				byte[] sendByte = new byte[] { 0, 0, 0, 0 };
				// Each id byte is a random number times the current time, taken mod 256.
				searchId[0] = (byte) (((Math.abs(new Random().nextInt(255))) * System
						.currentTimeMillis()) % 256);
				sendByte[2] = searchId[0];
				searchId[1] = (byte) (((Math.abs(new Random().nextInt(255))) * System
						.currentTimeMillis()) % 256);
				sendByte[3] = searchId[1];
				DatagramPacket datagramPacket = null;
				try {
					datagramPacket = new DatagramPacket(sendByte,
							sendByte.length,
							InetAddress.getByName(broadcastAddress),
							broadcastPort);
				} catch (Exception e1) {
					LogUtil.error(logTag, e1.toString());
				}
				// Sends the same probe every 3 seconds until running is cleared.
				while (running) {
					try {
						socket.send(datagramPacket);
						LogUtil.info(logTag, "广播数据:" + datagramPacket.toString());
						Thread.sleep(3000);
					} catch (Exception e) {
						LogUtil.error(logTag, e.toString());
					}
				}
			}
		}.start();
	}

	final void closeSocket() {
		// Clearing started lets a later start2 begin a fresh search.
		started = false;

		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.info(logTag, "关闭出错");
			}
			socket = null;
		}

	}

	public static WifiPrinterIPUtil getInstance() {
		// Creates the single instance on the first call.
		return (instance == null) ? instance = new WifiPrinterIPUtil()
				: instance;
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
		}
		running = false;
		closeSocket();
	}

	public void start2(int timeoutSeconds, RefleshHandler handler) {
		// A call while a search is active returns at once; its timeout and handler are ignored.
		if (started)
			return;
		running = true;
		if (timeoutSeconds > 0) {
			timeoutMillis = timeoutSeconds * 1000;
		}

		try {
			socket = new DatagramSocket(localPort);
		} catch (SocketException e) {
			// The local port is taken: nothing is started, so a later call can try again.
			e.printStackTrace();
			return;
		}
		timer = new Timer();
		// After the timeout the search ends as stop() ends it: running is cleared and the socket
		// closes.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				stop();
			}
		}, timeoutMillis);
		started = true;
		startReceiver(handler);
		startSender();

	}
	
	/**
	 * Called on the receiver thread once per matching reply, so a device that answers several
	 * probes is reported each time.
	 */
	public interface RefleshHandler {

		public void deviceFound(DeviceInfo device);

	}

}
