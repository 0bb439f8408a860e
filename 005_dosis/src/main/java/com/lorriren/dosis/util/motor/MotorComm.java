package com.lorriren.dosis.util.motor;

import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.comm.Io;
import com.lorriren.dosis.util.comm.Serial;
import com.lorriren.dosis.util.comm.SerialUtils;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class is used to communicate with motor drivers over a serial port.
 *
 */
public class MotorComm implements Io.recMsgCallback, Globals, MotorConst {
    /**
     * Static but reassigned by every constructor, so all instances share the last logger set.
     */
    static Logger log;
    private Serial commPort;
    private String mPort;
    private String mBaud;
    private String mDbits;
    private String mSbits;
    private String mParity;
    /**
     * Motor that incoming replies are routed to; set only inside sendDataWaitResponse, so
     * msgReceived before the first send throws NullPointerException, which the catch there logs.
     */
    private Motor currentMotor;



    public MotorComm(String port, String baud, String dbits, String sbits, String par) {

        log = Logger.getLogger(this.getClass().getName()); 

        this.mPort = port;
        this.mBaud = baud;
        this.mDbits = dbits;
        this.mSbits = sbits;
        this.mParity = par;

        log.debug("Attempting to open serial port:" + port + "|" + baud + "|" + dbits + "|" + sbits + "|" + par);

        // Numeric strings are parsed here; a non-numeric baud, data or stop bits value throws
        // NumberFormatException from the constructor.
        commPort = new Serial(this, mPort, Integer.valueOf(mBaud), SerialUtils.xlateIntToDataBits(Integer.valueOf(mDbits)),
                SerialUtils.xlateIntToStopBits(Integer.valueOf(mSbits)), SerialUtils.xlateStringToParity(mParity));
    }

    public MotorComm(String port, String baud, String dbits, String sbits, String par, String term) {

        log = Logger.getLogger(this.getClass().getName()); 

        this.mPort = port;
        this.mBaud = baud;
        this.mDbits = dbits;
        this.mSbits = sbits;
        this.mParity = par;

        log.debug("Attempting to open serial port:" + port + "|" + baud + "|" + dbits + "|" + sbits + "|" + par);

        commPort = new Serial(this, mPort, Integer.valueOf(mBaud), SerialUtils.xlateIntToDataBits(Integer.valueOf(mDbits)),
                SerialUtils.xlateIntToStopBits(Integer.valueOf(mSbits)), SerialUtils.xlateStringToParity(mParity), term);
    }


    /**
     * Open serial connection to motor driver.
     *
     */
    public boolean connect() {
        if (commPort.open()) {
            return true;
        }

        return false;
    }

    /**
     * Disconnect the serial connection to motor driver.
     *
     */
    public void disconnect() {
        commPort.close();
    }

    public boolean isConnected() {
        return commPort.isConnected();
    }

    /**
     * This method will just sleep for set amount of time.
     * @param mills
     */
    private void myPause(int mills) {
        try {
            Thread.sleep(mills);
        }
        catch (InterruptedException ex) {
            // The interrupt is swallowed and the interrupt flag is not restored.
            ex.printStackTrace();
        }
    }

    /**
     * Sending data.
     * @param data
     */
    public void sendData(String data) {
        // Data is silently dropped when the port is closed.
        if (commPort.isConnected()) {
            commPort.sendMsg(data);
            // Short gap after each write so back-to-back commands are not sent faster than the
            // driver can take them.
            myPause(5);
        }
    }

    /**
     * Send motor some data and wait for a response.
     * @param data Register data you want to read
     * @param timeoutMills Milliseconds before command times out
     * @param mt Motor you are storing response for
     * @return Value returned from motor
     */
    public String sendDataWaitResponse(String data, long timeoutMills, Motor mt) {
        String retval = "";

        // Discard any stale responses for this motor
        mt.receivedMsgs.clear();

        // Attempt to send motor data and wait for a response
        synchronized( this ) {
            currentMotor = mt;
            sendData(data);

            try {
                // Returns the first reply only; an interrupt or timeout yields "" rather than
                // null.
                retval = mt.receivedMsgs.poll(timeoutMills, TimeUnit.MILLISECONDS);
            }
            catch(InterruptedException e){}

            if (retval == null) {
                retval = "";
            }
        }

        return retval;
    }

    /**
     * Get response from this motor.
     * @param mt motor we need response from
     * @return next queued response, or null if none is waiting
     */
    public String getNextResponse(Motor mt) {
        String retval = null;

        // Non-blocking: take runs only when an element is present, so this never waits.
        if (mt.receivedMsgs.peek() != null) {
            try {
                retval = mt.receivedMsgs.take();
            }
            catch(InterruptedException e){}
        }

        return retval;
    }

    /**
     * Reply from motor.
     *
     * @param ioContext
     * @param message
     * @return an empty string
     */
    @Override
    public String msgReceived(Object ioContext, String message) {

        try {
            // Strip carriage returns and null characters
            message = message.replace("\r","").replace("\0","");

            if (message.length() > 0) {
                currentMotor.receivedMsgs.add(message);
            }
        }
        catch (Exception ex) {
            log.error("Error occurred putting received data on queue.", ex);
        }

        return("");
    }

}
