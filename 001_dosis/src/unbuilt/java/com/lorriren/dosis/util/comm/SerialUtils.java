package com.lorriren.dosis.util.comm;

import org.apache.mina.transport.serial.SerialAddress;

public class SerialUtils {

	/**
	 * Only 5 to 8 map directly; any other count, such as 0 or 9, yields DATABITS_8.
	 */
	public static SerialAddress.DataBits xlateIntToDataBits(int val) {
		switch (val) {
			case 5:
				return SerialAddress.DataBits.DATABITS_5;
			case 6:
				return SerialAddress.DataBits.DATABITS_6;
			case 7:
				return SerialAddress.DataBits.DATABITS_7;
			case 8:
				return SerialAddress.DataBits.DATABITS_8;
		}
		// default to 8 data bits as most serial comm is still 8 databits. Anything out of the supported range gets 8 databits.
		return SerialAddress.DataBits.DATABITS_8;
	}

	/**
	 * Accepts 1 or 2; any other value, including 0, falls back to BITS_1.
	 */
	public static SerialAddress.StopBits xlateIntToStopBits(int val) {
		switch (val) {
			case 1:
				return SerialAddress.StopBits.BITS_1;
			case 2:
				return SerialAddress.StopBits.BITS_2;
		}
		// default to 1 stop bit; 1.5 stop bits are not supported here.
		return SerialAddress.StopBits.BITS_1;
	}

	/**
	 * Matching ignores case, so "e", "Even" and "EVEN" all give EVEN. A null argument throws
	 * inside equalsIgnoreCase and is caught, so null and unknown text both yield NONE.
	 */
	public static SerialAddress.Parity xlateStringToParity(String val) {
		try {
			if (val.equalsIgnoreCase("E") || val.equalsIgnoreCase("EVEN")) {
				return SerialAddress.Parity.EVEN;
			} else if (val.equalsIgnoreCase("O") || val.equalsIgnoreCase("ODD")) {
				return SerialAddress.Parity.ODD;
			} else if (val.equalsIgnoreCase("N") || val.equalsIgnoreCase("NONE")) {
				return SerialAddress.Parity.NONE;
			}
			// if none of the constants are used for parity... Just return NONE...
			return SerialAddress.Parity.NONE;
		} catch (NullPointerException ex) {
			// No parity given; Parity.NONE is the most likely setting, so lets just try and talk.
			return SerialAddress.Parity.NONE;
		}

	}

	/**
	 * Never returns null: null, "NONE" and any other text all give NONE.
	 */
	public static SerialAddress.FlowControl xlateStringToFlowControl(String val) {
		try {
			// Only NONE is supported, so NONE is returned in every case.
			if (val.equalsIgnoreCase("NONE")) {
				return SerialAddress.FlowControl.NONE;
			}
			// if none of the constants are used for flow control... Just return NONE...
			return SerialAddress.FlowControl.NONE;
		} catch (NullPointerException ex) {
			// No flow control given; fall back to NONE.
			return SerialAddress.FlowControl.NONE;
		}

	}
}
