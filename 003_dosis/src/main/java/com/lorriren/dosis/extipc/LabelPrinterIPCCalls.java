/*
 * Binds through JNA to a native label printer library built around one shared-memory block. Setup
 * attaches to or creates that block, and cleanup releases it. The whole labelPrinterData_t
 * snapshot can be written or read in one call, while the getter and setter pairs read or update
 * single values. Boolean results arrive from native ints, with nonzero mapped to true.
 */
package com.lorriren.dosis.extipc;

import com.sun.jna.Library;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

public interface LabelPrinterIPCCalls extends Library
{
	/**
	 * The order in getFieldOrder fixes the native layout. Each of the four status flags maps to a
	 * native 4-byte int, and the three int counters follow the byte arrays.
	 */
	class labelPrinterData_t extends Structure
	{
		public boolean printerOK;
		public boolean hasLabels;
		public boolean labelPeelerClear;
		public boolean printHeadClosed;
		public byte firmwarePN[];
		public byte firmwareRev[];
		public byte firmwareDate[];
		public byte firmwareTime[];
		public int labelsPrinted;
		public int labelsLeft;
		public int timestamp;

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("printerOK");
			list.add("hasLabels");
			list.add("labelPeelerClear");
			list.add("printHeadClosed");
			list.add("firmwarePN");
			list.add("firmwareRev");
			list.add("firmwareDate");
			list.add("firmwareTime");
			list.add("labelsPrinted");
			list.add("labelsLeft");
			list.add("timestamp");
			return list;
		}
	}

	// -----------------------------------------------------------------------------
	// -----     Interprocess Communications Prototypes
	// -----------------------------------------------------------------------------
	public boolean setupLabelPrinterSharedMemory(boolean bForce); //if TRUE create or recreate, else attach, create if necessary
	public boolean cleanupLabelPrinterSharedMemory();

	public boolean setSharedLabelPrinterData(labelPrinterData_t data);
	/**
	 * The structure is passed as an argument, so JNA hands native code a pointer to its memory.
	 * JNA writes the Java fields out before the call and reads the native contents back into them
	 * afterwards.
	 */
	public boolean getSharedLabelPrinterData(labelPrinterData_t data);

	public boolean setLabelPrinterOKStatus(boolean bVal);
	public boolean getLabelPrinterOKStatus();
	public boolean setLabelPrinterConnectedStatus(boolean bVal);
	public boolean getLabelPrinterConnectedStatus();
	public boolean setLabelPrinterHasLabels(boolean bVal);
	public boolean getLabelPrinterHasLabels();
	public boolean setLabelPrinterPeelerClear(boolean bVal);
	public boolean getLabelPrinterPeelerClear();
	public boolean setLabelPrinterPrintHeadClosed(boolean bVal);
	public boolean getLabelPrinterPrintHeadClosed();
	/**
	 * Each String setter and getter crosses as a native char string, which JNA converts on every
	 * call in the platform default encoding.
	 */
	public boolean setLabelPrinterFirmwarePartNumber(String val);
	public String getLabelPrinterFirmwarePartNumber();
	public boolean setLabelPrinterFirmwareRevision(String val);
	public String getLabelPrinterFirmwareRevision();
	public boolean setLabelPrinterFirmwareDate(String val);
	public String getLabelPrinterFirmwareDate();
	public boolean setLabelPrinterFirmwareTime(String val);
	public String getLabelPrinterFirmwareTime();
	public boolean setLabelPrinterLabelsPrinted(int val);
	public int getLabelPrinterLabelsPrinted();
	public boolean setLabelPrinterLabelsLeft(int val);
	public int getLabelPrinterLabelsLeft();

}
