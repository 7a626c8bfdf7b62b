package com.dorvinix.printerlib;

public class VAR {
	/** How PrinterCommand reaches the printer: Bluetooth SPP, or Wi-Fi with an "ip:port" address. */
	public enum TransType {
		TRANS_BT, TRANS_WIFI
	}
}
