/*
 * Sends and receives printer data over a Bluetooth RFCOMM socket using the standard serial-port
 * service UUID. The device address, the open socket and the last connected socket are static, so
 * every instance shares one link, and constructing a new instance retargets it. connect must
 * succeed before any read or write. Streams are wrapped on first use and all are dropped by
 * disconnect. Failures show up both in return values and in PrinterErrors' shared error code.
 */
package com.dorvinix.printerlib.port;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dorvinix.printerlib.PrinterErrors;
import com.dorvinix.printerlib.util.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 通过蓝牙与打印机通信的连接管理器
 */
public class BluetoothTransport extends Transport {
	static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	static String address = "";
	static BluetoothSocket socket = null;
	static BluetoothSocket connectedSocket = null;

	/**
	 * readWithTimeout uses this as its first-data wait, checked in 100 ms steps up to timeout/100
	 * + 1 times.
	 */
	public int timeout = 6000;// 默认6秒

	private DataOutputStream outputStream;

	int pendingCount = 0;
	private DataInputStream inputStream;
	/**
	 * Running total of bytes written on the current outputStream. write subtracts it from the
	 * stream's size() to get the count for one call, so it must be reset whenever outputStream is
	 * replaced.
	 */
	private int bytesSent = 0;

	private byte[] buffer = new byte[1024];

	public BluetoothTransport(String address) {
		BluetoothTransport.address = address;
	}

	@Override
	public int read(byte[] data) {
		int result = -1;
		if (socket == null) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_NOT_CONNECTED);
			return 0;
		}
		if (inputStream == null)
			try {
				inputStream = new DataInputStream(socket.getInputStream());
			} catch (IOException e) {
				LogUtil.error("Exception", ":::::"
						+ e.getMessage());
				return result;
			}
		int count;
		try {
			count = -1;
			// Never blocks: when nothing is available, count stays -1 and ERROR_READ_FAIL is set.
			// Without a socket the method returns 0 instead.
			if (0 < inputStream.available()) {
				count = inputStream.read(data);
			}
			// The wrapper is dropped after every read, so the next call wraps the socket stream
			// again.
			inputStream = null;
		} catch (IOException e) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
			e.printStackTrace();
			if (socket != null)
				try {
					inputStream.close();
					socket.close();
					inputStream = null;
					return result;
				} catch (IOException closeException) {
					PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
					closeException.printStackTrace();
					return result;
				}
			return result;
		}
		if (count < 0) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_FAIL);
		}
		return count;
	}

	@Override
	public int readWithTimeout(byte[] data, int expectedLength) {
		int result = 0;
		if (socket == null) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_NOT_CONNECTED);
			return result;
		}
		int available = 0;
		try {
			DataInputStream stream = new DataInputStream(
					socket.getInputStream());
			// For example, timeout 6000 allows 61 checks, about 6.1 s, before the wait gives up
			// with nothing available.
			int waited = 0;
			// 等待首批数据，最长约timeout毫秒
			while (waited <= this.timeout / 100) {
				available = stream.available();
				if (available > 0)
					break;
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
				waited++;
			}
			// 数据仍在增加且不足期望长度时继续等待
			while (true) {
				// Trace: with expectedLength 20 and 10 bytes waiting, the first pass sees 10 ≠ 0,
				// sleeps 500 ms and records 10. If the next pass still sees 10, the count is
				// stable and the loop ends. It also ends as soon as available reaches
				// expectedLength.
				if (available > 0) {
					available = stream.available();
					if ((available != result) && (expectedLength > available)) {
						try {
							Thread.sleep(500L);
						} catch (Exception e) {
						}
						result = available;
						continue;
					}
				}
				result = available;
				break;
			}
			if (result > 0) {
				// A single read may return fewer bytes than are available when data is shorter,
				// and the method returns that read count.
				result = stream.read(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_FAIL);
			result = available;
		}
		if (result <= 0) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_FAIL);
		}
		return result;
	}

	@Override
	public int readMode(byte[] data, boolean nonBlocking) {
		int i = -3;
		if (socket == null) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_NOT_CONNECTED);
			return -1;
		}
		if (inputStream == null) {
			try {
				inputStream = new DataInputStream(socket.getInputStream());
			} catch (IOException e) {
				LogUtil.error("Exception", ":::::"
						+ e.getMessage());
				return -2;
			}
		}
		try {
			// Non-blocking mode returns 0 when nothing is waiting; blocking mode waits inside
			// read. The method returns -1 with no socket, -2 if the stream cannot be opened, and
			// -3 after an I/O error, which also closes the socket.
			if (nonBlocking) {
				if (0 < inputStream.available()) {
					i = inputStream.read(data);
				} else {
					i = 0;
				}
			} else {
				i = inputStream.read(data);
			}
			if (i >= 0) {
				return i;
			}
		} catch (IOException e) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
			e.printStackTrace();
			if (socket != null) {
				try {
					inputStream.close();
					socket.close();
					inputStream = null;
					return -3;
				} catch (IOException closeException) {
					PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
					closeException.printStackTrace();
					return -3;
				}
			}
			return -3;
		}
		
		// Reached only when read returned a negative end-of-stream value, which is passed on to
		// the caller.
		PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_FAIL);
		return i;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public boolean connect() {
		boolean result = false;
		// Any previous link is torn down first, including the static connectedSocket, so only one
		// socket is held at a time.
		disconnect();
		if (connectedSocket != null) {
			try {
				connectedSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		UUID uuid = UUID.fromString(SPP_UUID);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		try {
			socket = device.createRfcommSocketToServiceRecord(uuid);
			// A 500 ms pause comes before the blocking connect.
			Thread.sleep(500L);
			if (socket != null)
				socket.connect();
		} catch (IOException | InterruptedException e) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_CONNECT_FAIL);
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}
			socket = null;
			e.printStackTrace();

			return result;
			
		}
		if (socket != null) {
			connectedSocket = socket;
			result = true;
		} else {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_CONNECT_FAIL);
		}
		return result;
	}

	@Override
	public boolean isConnected() {
		if ((socket != null) && (socket.isConnected())) {
			LogUtil.debug("isConnected", "----------连接");
			return true;
		}
		LogUtil.debug("isConnected", "----------断开连接");
		return false;
	}

	@Override
	protected void finalize() throws Throwable {
		releaseBuffer();
		super.finalize();
	}

	/**
	 * Flushes pending output and pauses 200 ms before closing. The finally block clears every
	 * stream, the counter and both socket references even if closing fails, so a later connect
	 * starts from nothing.
	 */
	@Override
	public synchronized boolean disconnect() {
		boolean result = false;
		try {
			if (socket != null) {
				if (outputStream != null) {
					outputStream.flush();
					Thread.sleep(200L);
				}
				socket.close();
				result = true;
			}
		} catch (IOException e) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_DISCONNECT_FAIL);
			try {
				socket.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			bytesSent = 0;
			inputStream = null;
			outputStream = null;
			connectedSocket = null;

			socket = null;
		}
		return result;
	}

	@Override
	public int getTimeout() {
		return this.timeout;
	}

	@Override
	public int write(byte[] data) {
		int result = -1;
		if (socket == null) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_NOT_CONNECTED);
			return -1;
		}
		if (outputStream == null) {
			try {
				outputStream = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}
		}
		int sent;
		try {
			outputStream.write(data);
			outputStream.flush();
			// 本次写入的字节数
			sent = outputStream.size() - this.bytesSent;
			// size() counts every byte this stream has written. For example, a first 10-byte write
			// gives 10 - 0 = 10, and a following 5-byte write gives 15 - 10 = 5.
			this.bytesSent += sent;
			result = sent;
			// An empty array gives 0, which falls through to set ERROR_WRITE_FAIL and return 0.
			if (sent > 0) {
				return sent;
			}
		} catch (IOException e) {
			// On failure the stream and socket are closed, and the method returns -4, or -3 if
			// closing itself fails. The static socket reference stays set, so isConnected then
			// depends on socket.isConnected().
			try {
				outputStream.close();
				socket.close();
				outputStream = null;
			} catch (IOException closeException) {
				PrinterErrors.setErrorCode(PrinterErrors.ERROR_WRITE_FAIL);
				closeException.printStackTrace();
				return -3;
			}
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_WRITE_FAIL);
			e.printStackTrace();
			return -4;
		}
		PrinterErrors.setErrorCode(PrinterErrors.ERROR_WRITE_FAIL);
		return result;
	}

	public void releaseBuffer() {
		this.buffer = null;
	}
}
