/*
 * Holds one printer's connection, offset, darkness, speed and driver header and footer settings as
 * plain public fields, with no behavior of its own.
 */
package com.lorriren.dosis.util.data;

public class PrinterSettings {
	
	public int printerId;
	public String printerName;
	public String ipAddress;
	public int ipPort;
	public String printerType;
	public String cupsPrinterName;
	public String printerPurpose;
	public int xOffset;
	public int yOffset;
	public int darkness;
	public String printSpeed;
	public String printHeadType;
	public String printDriverHeader;
	public String printDriverFooter;

}
