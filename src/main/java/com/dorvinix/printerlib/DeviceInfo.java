/*
 * Holds the address, MAC and model type of one found printer and formats them for logs.
 */
package com.dorvinix.printerlib;

/** A printer found by WifiPrinterIPUtil. */
public class DeviceInfo {
	public String ip;
	public String mac;
	public String type;

	@Override
	public String toString() {
		return "DeviceInfo{ip=" + ip + ", mac=" + mac + ", type=" + type + "}";
	}
}
