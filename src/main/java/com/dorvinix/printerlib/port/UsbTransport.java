/*
 * Talks to a USB printer through Android's UsbManager. connect picks the first attached device
 * whose vendor ID matches, requests permission if it is not already held, and then polls for it.
 * The first transfer opens the device and claims an interface, and that UsbDeviceConnection is
 * reused until disconnect closes it. setContext, setVendorId, setInterfaceIndex and
 * setPermissionWaitLoops must be called before connect. Transfers report failure as -2 for no
 * device, -3 when opening fails, -4 when claiming fails, -5 for no interface and -6 for no
 * suitable endpoint; any other value is the platform transfer result.
 */
package com.dorvinix.printerlib.port;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dorvinix.printerlib.PrinterListener;

import java.util.Iterator;

/**
 * 通过USB与打印机通信的连接管理器
 */
public class UsbTransport extends Transport {

	/**
	 * Action of the broadcast the system sends back carrying the user's answer to the permission
	 * request.
	 */
	protected static final String PERMISSION_ACTION = "com.dorvinix.android.USB_PERMISSION";

	private	Context context;
	private PrinterListener listener;

	private int vendorId;
	private int interfaceIndex;//接口索引
	private int packetIndex;
	/**
	 * Each loop sleeps 1 ms, so for example 3000 loops wait at least about 3 s for access to be
	 * granted.
	 */
	private int permissionWaitLoops;//连接usb时等待权限的循环次数
	
	
	private UsbDevice usbDevice;
	private UsbManager usbManager;
	private UsbDeviceConnection connection;
	

	/**
	 * Set only when permission already existed at request time; isConnected asks UsbManager
	 * directly instead of reading this.
	 */
	boolean permissionGranted = false;
	boolean permissionReady = false;

	public UsbTransport() {
	}

	/**
	 * Returns at once if permission is held; otherwise the system prompt answers asynchronously,
	 * which is why connect polls afterwards.
	 */
	private void requestPermission() {
		if (usbDevice == null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(PERMISSION_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, new Intent(PERMISSION_ACTION), 0);
		if (usbManager.hasPermission(usbDevice)) {
			permissionGranted = true;
			permissionReady = true;
			return;
		} else {
			usbManager.requestPermission(usbDevice, pendingIntent);
		}
	}

	/**
	 * When no connection exists yet, this opens the device and claims the interface at
	 * interfaceIndex, as read and write do; an existing connection is reused as it is.
	 */
	public int controlTransfer(int requestType, int request, int value, int index, byte[] data, int length, int timeout) {
		int result;
		if (usbDevice == null) {
			result = -2;
		} else {
			if (connection == null) {
				connection = usbManager.openDevice(usbDevice);
				if (connection == null) {
					result = -3;
					return result;
				}
				if (!connection.claimInterface(usbDevice.getInterface(interfaceIndex), true)) {
					connection.close();
					connection = null;
					result = -4;
					return result;
				}
			}
			result = connection.controlTransfer(requestType, request, value, index, data,
					length, timeout);
		}
		return result;

	}

	/**
	 * Unlike read and write, this picks the endpoint by index rather than by direction, and
	 * returns -5 if the interface lookup gives null.
	 */
	protected int bulkTransferOnInterface(int interfaceIndex, int endpointIndex,
			byte[] data, int length, int timeout) {
		int result = -5;
		if (usbDevice == null) {
			result = -2;
		} else {
			if (connection == null) {
				connection = usbManager.openDevice(usbDevice);
				if (connection == null) {
					result = -3;
					return result;
				}
				if (!connection.claimInterface(
						usbDevice.getInterface(interfaceIndex), true)) {
					connection.close();
					connection = null;
					result = -4;
					return result;
				}
			}
			UsbInterface iface = usbDevice.getInterface(interfaceIndex);
			if (iface == null) {
				return result;
			}
			UsbEndpoint endpoint = iface.getEndpoint(endpointIndex);
			if (endpoint == null) {
				result = -6;
				return result;
			}

			result = connection.bulkTransfer(endpoint, data, length, timeout);
		}

		return result;
	}

	@Override
	public int read(byte[] data) {
		int i = -5;
		if (usbDevice == null) {
			i = -2;
		} else {
			if (connection == null) {
				connection = usbManager.openDevice(usbDevice);
				if (connection == null) {
					i = -3;
					return i;
				}
				if (!connection.claimInterface(
						usbDevice.getInterface(interfaceIndex), true)) {
					connection.close();
					connection = null;
					i = -4;
					return i;
				}
			}
			UsbInterface iface = usbDevice.getInterface(interfaceIndex);
			if (iface == null) {
				return i;
			}
			UsbEndpoint endpoint = null;

			// IN is the device-to-host direction; when several IN endpoints exist, the last
			// one wins.
			for (int j = 0; j < iface.getEndpointCount(); j++) {
				if (iface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
					endpoint = iface.getEndpoint(j);
				}
			}
			if (endpoint == null) {
				i = -6;
				return i;
			}
			// Waits up to 10 s and returns the number of bytes received, or a negative value on
			// failure.
			i = connection.bulkTransfer(endpoint, data, data.length, 10000);
		}

		return i;
	}

	@Override
	public int readWithTimeout(byte[] data, int expectedLength) {
		return 0;
	}

	@Override
	public int readMode(byte[] data, boolean blocking) {
		int i = -5;
		if (usbDevice == null) {
			i = -2;
		} else {
			if (connection == null) {
				connection = usbManager.openDevice(usbDevice);
				if (connection == null) {
					i = -3;
					return i;
				}
				if (!connection.claimInterface(
						usbDevice.getInterface(interfaceIndex), true)) {
					connection.close();
					connection = null;
					i = -4;
					return i;
				}
			}
			UsbInterface iface = usbDevice.getInterface(interfaceIndex);
			if (iface == null) {
				return i;
			}
			UsbEndpoint endpoint = null;

			for (int j = 0; j < iface.getEndpointCount(); j++) {
				if (iface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
					endpoint = iface.getEndpoint(j);
				}
			}
			if (endpoint == null) {
				i = -6;
				return i;
			}
			// With a timeout of 0, bulkTransfer waits without limit until data arrives or the
			// transfer fails.
			i = connection.bulkTransfer(endpoint, data, data.length, 0);
		}
		return i;
	}

	@Override
	public void setTimeout(int timeout) {
	}

	public void setContext(Context context){
		this.context = context;
	}
	
	@Override
	public boolean connect() {
		UsbDevice device = null;
		boolean result = false;
		// context must be set first, or this dereference throws.
		usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		// Only the first matching device is taken. If none matches, usbDevice keeps its earlier
		// value, which is null after disconnect, so connect returns false.
		for (Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator(); iterator
				.hasNext();) {
			device = iterator.next();
			if (device.getVendorId() == vendorId) {
				usbDevice = device;
				requestPermission();
				break;
			}
		}
		// connect decides from isConnected, which rechecks permission, rather than from the poll's
		// return value; on failure, disconnect clears the selection.
		waitForPermission(permissionWaitLoops);
		if (isConnected()) {
			result = true;
		} else {
			disconnect();
			result = false;
		}
		return result;
	}

	public void setVendorId(int vendorId) {
		this.vendorId = vendorId;
	}

	@Override
	public boolean isConnected() {
		// Connected here means a device was chosen and permission granted, not that a connection
		// is open, since that happens on the first transfer.
		if ((usbDevice != null) && (usbManager.hasPermission(usbDevice))) {
			return true;
		} else {
			return false;
		}

	}

	public void setPermissionWaitLoops(int permissionWaitLoops) {
		this.permissionWaitLoops = permissionWaitLoops;
	}
	
	@Override
	public boolean disconnect() {
		boolean result = false;
		// usbManager is cleared as well, so only a new connect fetches it again; until then the
		// null usbDevice makes every transfer return -2.
		usbManager = null;
		usbDevice = null;
		if (connection != null) {
			connection.close();
			connection = null;
			result = true;
		}
		return result;
	}

	@Override
	public int getTimeout() {
		return 0;
	}

	@Override
	public int write(byte[] data) {
		int flag = -5;
		if (usbDevice == null) {
			flag = -2;
		} else {
			if (connection == null) {
				connection = usbManager.openDevice(usbDevice);
				if (connection == null) {
					flag = -3;
					return flag;
				}
				if (!connection.claimInterface(
						usbDevice.getInterface(interfaceIndex), true)) {
					connection.close();
					connection = null;
					flag = -4;
					return flag;
				}
			}
			UsbInterface iface = usbDevice.getInterface(interfaceIndex);
			if (iface == null) {
				return flag;
			}
			UsbEndpoint endpoint = null;
			for (int i = 0; i < iface.getEndpointCount(); i++) {
				// OUT is the host-to-device direction; the last OUT endpoint found is used.
				if (iface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
					endpoint = iface.getEndpoint(i);
				}
			}
			if (endpoint == null) {
				flag = -6;
				return flag;
			}
			flag = connection.bulkTransfer(endpoint, data, data.length, 10000);

		}
		return flag;
	}

	public void setInterfaceIndex(int interfaceIndex) {
		this.interfaceIndex = interfaceIndex;
	}

	public byte[] queryStatus(int timeout) {
		if (isConnected()) {
			byte[] status = new byte[1];
			// Reads one status byte through a control transfer (request index 0), and returns null
			// when not connected or when the transfer moves nothing or fails.
			int i = controlTransfer(161, 1, 0, 0, status, 1, timeout);
			if (i <= 0) {
				status = null;
				return status;
			}else {
				return status;
			}
		}
		return null;

	}

	/**
	 * Returns true as soon as permission appears. It returns false after loops polls or when no
	 * device was selected, and a loops value of 0 or less never polls.
	 */
	protected boolean waitForPermission(int loops) {
		boolean result = false;
		if (usbDevice == null) {
			return result;
		}
		for (int i = 0; i < loops; i++) {
			if (usbManager.hasPermission(usbDevice)) {
				return true;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void setPacketIndex(int packetIndex){
		this.packetIndex = packetIndex;
	}

}
