package com.lorriren.dosis.util.comm;

import com.lorriren.dosis.util.Globals;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.serial.SerialAddress;
import org.apache.mina.transport.serial.SerialConnector;

/**
 * Provides a class for reading and writing to serial ports.
 * 
 */
public class Serial extends Io implements Globals, SerialHandler.serialCallback {

	static Logger log;
	private String comPort;
	private int baudRate;
	private SerialAddress.DataBits dataBits;
	private SerialAddress.StopBits stopBits;
	private SerialAddress.Parity parity;
	private String terminator;
	private SerialConnector connector;
	private ConnectFuture serialCF;
	private final recMsgCallback msgcallback;

	/**
	 * Constructor for a Serial class that uses a line feed as the end of line element.
	 * 
	 * @param callback
	 *            The callback used for the recMsgCallback interface.
	 * @param port
	 *            The comm port name found in the OS.
	 * @param baud
	 *            The desired baud rate.
	 * @param dbits
	 *            The number of data bits in a byte.
	 * @param sbits
	 *            The number of stop bits following a byte.
	 * @param par
	 *            The parity setting. See SerialUtils.
	 */
	public Serial(recMsgCallback callback, String port, int baud, SerialAddress.DataBits dbits, SerialAddress.StopBits sbits, SerialAddress.Parity par) {
		super();
		msgcallback = callback;
		log = Logger.getLogger(this.getClass().getName());
		Serial.loadLinuxPortList();
		comPort = port;
		baudRate = baud;
		dataBits = dbits;
		stopBits = sbits;
		parity = par;
		terminator = "\n";
	}

	/**
	 * Constructor for a Serial class.
	 * 
	 * @param callback
	 *            The callback used for the recMsgCallback interface.
	 * @param port
	 *            The comm port name found in the OS.
	 * @param baud
	 *            The desired baud rate.
	 * @param dbits
	 *            The number of data bits in a byte.
	 * @param sbits
	 *            The number of stop bits following a byte.
	 * @param par
	 *            The parity setting. See SerialUtils.
	 * @param term
	 *            The end of line definition used to terminate a message. Sent out and received on port.
	 */
	public Serial(recMsgCallback callback, String port, int baud, SerialAddress.DataBits dbits, SerialAddress.StopBits sbits, SerialAddress.Parity par, String term) {
		super();
		msgcallback = callback;
		log = Logger.getLogger(this.getClass().getName());
		Serial.loadLinuxPortList();
		comPort = port;
		baudRate = baud;
		dataBits = dbits;
		stopBits = sbits;
		parity = par;
		terminator = term;
	}

	public boolean open() {

		try {
			connector = new SerialConnector();
			SerialAddress portAddress = new SerialAddress(comPort, baudRate, dataBits, stopBits, parity, SerialAddress.FlowControl.NONE);

			connector.setHandler(new SerialHandler(this, terminator));
			serialCF = connector.connect(portAddress);
			serialCF.await(2000);
			if (!serialCF.isConnected()) {
				log.error("Error opening serial port " + comPort + "!", serialCF.getException());
				return false;
			}
			log.info("Serial Port opened: " + comPort);
			return true;
		} catch (Throwable ex) {
			log.error("Error opening serial port!", ex);
			return false;
		}

	}

	/**
	 * Changes the baud rate of the already open port.
	 * 
	 * @param baud
	 *            The desired baud rate.
	 */
	public void changeBaudRate(int baud) {
		close();
		baudRate = baud;
		open();
	}

	public boolean close() {
		if (serialCF != null && serialCF.isConnected()) {

			IoSession session = serialCF.getSession();
			session.close(false);
		}
		return true;
	}

	public boolean isConnected() {
		return serialCF != null && serialCF.isConnected();
	}

	public boolean sendMsg(String msg) {

		if (serialCF == null) {
			log.error("Could not connect to Serial port to send message.");
			return false;
		}
		if (!serialCF.isConnected()) {
			try {
				serialCF.await(2000);
			} catch (InterruptedException ex) {
				log.error("Error sending to serial port.", ex);
				return false;
			}
		}
		if (serialCF.isConnected()) {
			IoSession sess = serialCF.getSession();
			write(sess, msg);
			log.debug("Serial Data Written: " + CommHelper.convertFromNonPrintableChars(msg));
			return true;
		} else {
			log.error("Could not connect to Serial port to send message.");
			return false;
		}
	}

	public void messageReceived(String msg, IoSession sess) {
		String retMsg = "";

		log.debug("Serial Data Received: " + CommHelper.convertFromNonPrintableChars(msg));
		retMsg = msgcallback.msgReceived(msg);
		if (retMsg.length() > 0) {
			write(sess, retMsg);
		}
	}

	/**
	 * Writes msg as text through the line codec, or as its bytes when the port has no terminator
	 * and so no codec.
	 */
	private void write(IoSession sess, String msg) {
		if (terminator.length() > 0) {
			sess.write(msg);
		} else {
			sess.write(IoBuffer.wrap(Charset.defaultCharset().encode(msg)));
		}
	}

	/**
	 * Log errors to our local log object.
	 * 
	 * @param message
	 *            -- A custom error message.
	 * @param t
	 *            -- The thrown error.
	 */
	public void logError(String message, Throwable t) {
		log.error(message, t);
	}

	/**
	 * Log messages to our local log object.
	 * 
	 * @param message
	 *            -- The message to log.
	 */
	public void logMessage(String message) {
		log.debug(message);
	}

	private static void loadLinuxPortList() {
		try {
			// If /dev/ttyS0 is found as a serial port we assume Linux and also register the
			// ttyM and ttyMUE ports with RXTX.
			if (CommPortIdentifier.getPortIdentifier("/dev/ttyS0").getPortType() == CommPortIdentifier.PORT_SERIAL) {

				String portList = "/dev/ttyS0";
				for (int i = 0; i < 8; i++) {
					portList += ":/dev/ttyM" + String.valueOf(i) + ":/dev/ttyMUE" + String.valueOf(i);
				}

				System.setProperty("gnu.io.rxtx.SerialPorts", portList);
			}
		} catch (NoSuchPortException noex) {
			// do nothing.. lets be lazy.
		}
	}

	public static ArrayList getPortList() {
		ArrayList<String> tmpPortList = new ArrayList<String>();

		Serial.loadLinuxPortList();

		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
		while (portEnum.hasMoreElements()) {
			CommPortIdentifier portIdentifier = (CommPortIdentifier) portEnum.nextElement();
			try {
				log.debug("Port Found: " + portIdentifier.getName());
			} catch (Exception ex) {
			}

			if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL || portIdentifier.getPortType() == CommPortIdentifier.PORT_RS485) {
				tmpPortList.add(portIdentifier.getName());

			}
		}
		return tmpPortList;
	}

}
