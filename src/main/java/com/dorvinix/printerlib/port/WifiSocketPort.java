/*
 * Exchanges printer bytes over a TCP connection to the host and port given at construction.
 * connect first drops any existing link, then opens a socket with a 5-second connect timeout and
 * read timeout. write, read and readMode each wrap the socket's streams lazily and report problems
 * through PrinterErrors codes. An I/O failure while reading or writing closes the socket.
 * disconnect flushes pending output, closes the socket and resets the stream and counter fields.
 * The socket field is static, so every instance shares one connection, and connecting through one
 * instance closes the link another opened.
 */
package com.dorvinix.printerlib.port;

import com.dorvinix.printerlib.PrinterErrors;
import com.dorvinix.printerlib.util.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class WifiSocketPort extends Transport {
	/**
	 * Shared by all instances. Null means no connection is open.
	 */
	private static Socket socket = null; 
	private String host = "192.168.43.250";
	private int port = 9100;
	private DataOutputStream outputStream = null;
	private DataInputStream inputStream = null;
	/**
	 * Running total of bytes that write has already reported, compared against
	 * DataOutputStream.size(). disconnect resets it to 0 and drops the stream, so both start again
	 * together.
	 */
	private int bytesSent = 0;
	public WifiSocketPort(String Ip, int Port) {
		host = Ip;
		port = Port;
	}

	@Override
	public int read(byte[] bRecvBuffer) {
		int ret = 0;
		if (socket == null) {
			PrinterErrors.setErrorCode(PrinterErrors.CODE_1003);
			return ret;
		} 
		if (inputStream == null) {
			try {
				inputStream = new DataInputStream(socket.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
				return ret;
			}
		}
		try {
			ret = inputStream.read(bRecvBuffer);
			// The wrapper is dropped after every read, so the next call wraps the socket's input
			// stream again.
			inputStream = null;
		} catch (SocketTimeoutException e1) {
			// The read timeout set in connect only means nothing arrived; the link stays open.
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
			return ret;
		} catch (IOException e1) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
			e1.printStackTrace();
			if (socket != null) {
				try {
					socket.shutdownInput();
					inputStream.close();
					socket.close();
					inputStream = null;
				} catch (IOException e) {
					PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
					e.printStackTrace();
				}
			}
			return ret;
		}
		if(ret<=0){
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
		}
		return ret;
	}
	@Override
	public int readWithTimeout(byte[] bRecvBuffer, int nTimeoutMs) {
		int ret = 0;
		return ret;
	}

	@Override
	public int readMode(byte[] bRecvBuffer, boolean isCheck) {
		int ret = -3;
		if (socket == null) {
			ret = -2;
			PrinterErrors.setErrorCode(PrinterErrors.CODE_1003);
			return ret;
		} 
		if (inputStream == null) {
			try {
				inputStream = new DataInputStream(socket.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
				ret = -1;
				return ret;
			}
		}
		try {
			if (isCheck) {
				if (inputStream.available() > 0) {
					ret = inputStream.read(bRecvBuffer);
				}else {
					ret = 0;
				}
			}else {
				ret = inputStream.read(bRecvBuffer);
			}
			if (ret>=0) {
				return ret;
			}
		} catch (SocketTimeoutException e) {
			// Nothing arrived within the read timeout; the link stays open.
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
			return 0;
		} catch (IOException e) {
			PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
			e.printStackTrace();
			if (socket != null) {
				try {
					socket.shutdownInput();
					inputStream.close();
					socket.close();
					inputStream = null;
				} catch (IOException e1) {
					PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
					e1.printStackTrace();
				}
			}
			return ret;
		}
		PrinterErrors.setErrorCode(PrinterErrors.ERROR_READ_IO);
		return ret;
	
	}

	@Override
	public void setTimeout(int ms) {
	}

	@Override
	public boolean connect() {
		boolean bRet = false;

		// Closing any previous link first means the shared static socket is replaced, not leaked.
		disconnect();
		try {
			socket = new Socket();
			socket.setTcpNoDelay(true);
			//心跳信息和TCP超时
			socket.setSoTimeout(5000);
			socket.setKeepAlive(true);
			
			socket.connect(new InetSocketAddress(this.host, this.port), 5000);
			bRet = socket.isConnected();
		} catch (UnknownHostException e) {
			PrinterErrors.setErrorCode(PrinterErrors.CODE_1001);
			e.printStackTrace();
		} catch (Exception e) {
			PrinterErrors.setErrorCode(PrinterErrors.CODE_1001);
			e.printStackTrace();
		}
		return bRet;
	}

	@Override
	public boolean isConnected() {
		boolean bRet = false;
		if (socket != null) {
			try{
				socket.sendUrgentData(0xff);
				bRet = true;
			}catch(Exception ex){
				LogUtil.warn("WiFi---isConnected","无连接");
				bRet = false;
			}

		}else{
			LogUtil.warn("WiFi---isConnected","wifiSocket is null");
			bRet = false;
		}
		return bRet;
	}

	public void release() {
		
	}
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	@Override
	public synchronized boolean disconnect() {

		if (socket != null) {
				try {
					if (outputStream != null) {
						outputStream.flush();
						Thread.sleep(200);
					}
					socket.close();
					Thread.sleep(500);
				} catch (IOException e) {
					PrinterErrors.setErrorCode(PrinterErrors.CODE_1002);
					e.printStackTrace();
					return false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				bytesSent = 0;
				inputStream = null;
				outputStream = null;
				socket = null;
		}
		return true;

	}

	@Override
	public int getTimeout() {
		// Matches the 5000 ms connect and read timeouts set in connect.
		return 5000;
	}

	@Override
	public int write(byte[] bSendBuffer) {
		int ret = -1;
		int size = 0;
		if (socket == null) {
			PrinterErrors.setErrorCode(PrinterErrors.CODE_1003);
			return ret;
		} 
		
		if (outputStream == null) {
			try {
				outputStream = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}
		}
		
		try {
			outputStream.write(bSendBuffer);
			outputStream.flush();
			// size() is the running total written through this stream, so subtracting bytesSent
			// gives this call's bytes; e.g. 100 then 40 gives size 140 and ret 40.
			size = outputStream.size();
			ret = size - bytesSent;
			bytesSent += ret;
			if (ret > 0) {
				return ret;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			try {
				socket.shutdownOutput();
				outputStream.close();
				socket.close();
				outputStream = null;
			} catch (IOException e) {
				PrinterErrors.setErrorCode(PrinterErrors.CODE_1004);
				e.printStackTrace();
				return -3;
			}
			PrinterErrors.setErrorCode(PrinterErrors.CODE_1004);
			return -4;
		}
		PrinterErrors.setErrorCode(PrinterErrors.CODE_1004);
		return  ret;
	}
}
