/*
 * Talks to a barcode scanner over a serial port. The constructor parses the port settings and
 * opens a Serial link that calls back msgReceived, which strips CR and NUL characters and queues
 * each non-empty message. Callers send with sendData and poll the queue with getNextResponse.
 */
package com.lorriren.dosis.util.comm;

import com.lorriren.dosis.util.Globals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.apache.mina.transport.serial.SerialAddress;

public class ScannerComm implements Io.recMsgCallback, Globals {
	static Logger log;
	private Serial commPort;
        private String mPort;
        private String mBaud;
        private String mDbits;
        private String mSbits;
        private String mParity;

	/**
	 * Shared between msgReceived and the callers that poll it; unbounded, and its size is kept in
	 * check by msgReceived.
	 */
	public BlockingQueue<String> receivedMsgs = new LinkedBlockingQueue<String> ();

	public ScannerComm(String port,String commSettings)
	{
                this(port, commSettings, "\r");
        }

	public ScannerComm(String port, String commSettings, String term)
	{
		log = Logger.getLogger(getClass().getName());

                mPort=port; 
                mBaud="9600";
                mDbits="8";
                mSbits="1";
                mParity="N";

                // commSettings is read as baud,databits,parity,stopbits, so "19200,7,E,1" gives
                // 19200 baud, 7 data bits, parity E and 1 stop bit; with fewer than four fields
                // every default (9600, 8, N, 1) is kept.
                if (commSettings != null)
                {
                    String[] setArr = commSettings.split(",");
                    if ((setArr != null) && (setArr.length>=4))
                    {
                        if (setArr[0] != null) {mBaud = setArr[0];}
                        if (setArr[1] != null) {mDbits = setArr[1];}
                        if (setArr[2] != null) {mParity = setArr[2];}
                        if (setArr[3] != null) {mSbits = setArr[3];} 
                    }
                }

		log.debug("Attempting to open serial port:"+mPort +"|"+ mBaud +"|"+ mDbits +"|"+ mSbits +"|"+ mParity);
		// A numeric field that is not an integer makes Integer.valueOf throw NumberFormatException
		// here.
		commPort = new Serial(this, mPort, Integer.valueOf(mBaud),
                        SerialUtils.xlateIntToDataBits(Integer.valueOf(mDbits)),
                        SerialUtils.xlateIntToStopBits(Integer.valueOf(mSbits)),
                        SerialUtils.xlateStringToParity(mParity), term, SerialAddress.FlowControl.RTSCTS_IN );
	}

	public boolean connect()
	{
		// Connect to port
		if (commPort.open())
		{
		    return true;
		}
                return false;
	}

	public void disconnect()
	{
		commPort.close();
	}

	public boolean isConnected()
	{
		return commPort.isConnected();
	}

	private void myPause(int mills)
	{
		try {
			Thread.sleep(mills);
                } catch (InterruptedException ex) {
			ex.printStackTrace();
                }
	}
	
	/**
	 * Data is silently dropped when the port is not connected; each send is followed by a 5 ms
	 * pause.
	 */
	public void sendData(String data)
	{
		if (commPort.isConnected())
		{
			commPort.sendMsg(data);
			myPause(5);
		}
	}

	public void clearBuffer()
	{
		receivedMsgs.clear();
	}

	/**
	 * Does not block: returns null when the queue is empty or when take is interrupted.
	 */
	public String getNextResponse()
	{
		String retval=null;
		if (receivedMsgs.peek()!=null)
		try {
			retval = receivedMsgs.take();
		} catch (InterruptedException e) {
		}
		return retval;
	}

	
	// Queues each non-empty received message; the queue is cleared once it holds 50 entries.
	@Override
	public String msgReceived(Object ioContext, String message) {
		try {
			message = message.replace("\r","").replace("\0","");
                        log.debug("Scanner Data Received: " + CommHelper.convertFromNonPrintableChars(message));
			if (message.length()>0)
			{
				if (receivedMsgs.size()>=50)
					receivedMsgs.clear();
				log.debug("Read "+message+" from barcode Scanner.");
				receivedMsgs.add(message);
			}
		} catch (Exception ex) {
			log.error("Error occurred putting received data on scanner queue.",ex);
		}
		return "";
		
	}

}
