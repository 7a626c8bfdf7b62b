/*
 * Holds the library's numeric error codes and one process-wide last error, kept as a code and a
 * message in static fields. Transports record a failure with setErrorCode, and callers read it
 * back with getErrorCode after a call returns a failure value. Code and message are set
 * separately, so changing one leaves the other as it was.
 */
package com.dorvinix.printerlib;

public final class PrinterErrors {
	/**
	 * Each CODE_ constant's value is its suffix read as hexadecimal, e.g. CODE_0404 = 0x0404 =
	 * 1028 and CODE_7041 = 0x7041 = 28737.
	 */
	public static final int CODE_0001 = 1;
	public static final int CODE_0002 = 2;
	public static final int CODE_0003 = 3;

	public static final int CODE_0404 = 1028;
	public static final int CODE_0405 = 1029;
	public static final int CODE_0406 = 1030;
	public static final int CODE_0407 = 1031;
	public static final int CODE_0408 = 1032;
	public static final int CODE_0409 = 1033;

	public static final int CODE_0501 = 1281;
	public static final int CODE_0502 = 1282;
	public static final int CODE_0503 = 1283;
	public static final int CODE_0504 = 1284;
	public static final int CODE_0505 = 1285;

	public static final int CODE_0701 = 1793;
	public static final int CODE_0702 = 1794;
	public static final int CODE_0703 = 1795;
	public static final int CODE_0704 = 1796;
	public static final int CODE_0705 = 1797;

	public static final int CODE_0801 = 2049;

	public static final int CODE_1001 = 4097;
	public static final int CODE_1002 = 4098;
	public static final int CODE_1003 = 4099;
	public static final int CODE_1004 = 4100;
	/**
	 * Follows CODE_1004 as 0x1005; BluetoothTransport sets it when a socket read or its cleanup
	 * throws.
	 */
	public static final int ERROR_READ_IO = 4101;

	/**
	 * These 0x2001–0x2005 codes are set by BluetoothTransport on connect, disconnect,
	 * not-connected, write and read failures.
	 */
	public static final int ERROR_CONNECT_FAIL = 8193;
	public static final int ERROR_DISCONNECT_FAIL = 8194;
	public static final int ERROR_NOT_CONNECTED = 8195;
	public static final int ERROR_WRITE_FAIL = 8196;
	public static final int ERROR_READ_FAIL = 8197;

	public static final int CODE_3001 = 12289;
	public static final int CODE_3002 = 12290;
	public static final int CODE_3003 = 12291;
	public static final int CODE_3004 = 12292;
	public static final int CODE_3005 = 12293;

	public static final int CODE_4001 = 16385;
	public static final int CODE_4002 = 16386;
	public static final int CODE_4003 = 16387;
	public static final int CODE_4041 = 16449;
	public static final int CODE_4051 = 16465;
	public static final int CODE_4052 = 16466;
	public static final int CODE_4053 = 16467;
	public static final int CODE_4054 = 16468;
	public static final int CODE_4071 = 16497;

	public static final int CODE_5021 = 20513;
	public static final int CODE_5022 = 20514;
	public static final int CODE_5023 = 20515;
	public static final int CODE_5031 = 20529;
	public static final int CODE_5041 = 20545;

	public static final int CODE_6001 = 24577;
	public static final int CODE_6002 = 24578;
	public static final int CODE_6003 = 24579;
	public static final int CODE_6004 = 24580;
	public static final int CODE_6005 = 24581;
	public static final int CODE_6006 = 24582;

	public static final int CODE_7041 = 28737;

	public static final int CODE_FFFE = 65534;
	public static final int ERROR_UNKNOWN = 65535;

	/**
	 * Starts as ERROR_UNKNOWN and is overwritten by every setErrorCode call, so the last writer
	 * wins. Nothing resets it between operations, and the field is not synchronized, so all
	 * threads and transports share one value.
	 */
	private static int errorCode = ERROR_UNKNOWN;

	/**
	 * Changes only through setErrorMessage; neither transport calls it, so the message does not
	 * follow the code they set.
	 */
	private static String errorMessage = "未知错误";

	public static String getErrorMessage() {
		return errorMessage;
	}

	public static int getErrorCode() {
		return errorCode;
	}

	public static void setErrorCode(int code) {
		errorCode = code;
	}

	public static void setErrorMessage(String message) {
		errorMessage = message;
	}

}
