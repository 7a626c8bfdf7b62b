package com.dorvinix.printerlib;

/** One answer frame from the printer, as PrinterPackets.parseReceivePacket decodes it. */
public class ReceivePackageInfo {
	/** 25 for a plain answer, 32 for one that carries content. */
	public int packageType;
	/** The result byte mapped to 17–22. */
	public int result;
	public boolean isConnect;
	public boolean isMoneyBoxOpen;
	public boolean isCoverOpen;
	public boolean isPaperDeplenish;
	public boolean isPaperDeplenishLater;
	public boolean isKnifeError;
	public boolean isOtherError;
	public byte[] contentData;
	public byte[] CRC;
}
