package com.dorvinix.printerlib;

/** The flags of one printer status byte, as PrinterPackets.parseStatusByte decodes it. */
public class PrinterStatusInfo {
	public boolean isPaperDeplenish;
	public boolean isOverHeat;
	public boolean isCoverOpen;
	public boolean isKnifeError;
	public boolean isRecBufferError;
	public boolean isFinshTaskFlag;
	public boolean isHadPrinterError;
	public boolean isPrinting;
}
