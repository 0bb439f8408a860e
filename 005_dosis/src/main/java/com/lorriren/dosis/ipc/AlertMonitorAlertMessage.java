/*
 * Holds one alert message as plain Java values: message type, queue id, alert number and text. The
 * text is decoded from raw bytes when the object is built or set, and toString gives a one-line
 * form for logging.
 */
package com.lorriren.dosis.ipc;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class AlertMonitorAlertMessage {

    private int mtype;
    private long msqid;
    private int alertNumber;
    private String alertMessage;

    public AlertMonitorAlertMessage(int mtype, long msqid, int alertNumber, byte[] alertMessage) {
        this.mtype = mtype;
        this.msqid = msqid;
        this.alertNumber = alertNumber;
        this.alertMessage = byteMessageToString(alertMessage);
    }

    @Override
    public String toString() {
        return "AlertMonitorAlertMessage: mtype:" + getMtype() +
                ", msqid:" + getMsqid() +
                ", alertNumber:" + getAlertNumber() +
                ", alertMessage:" + getAlertMessage() + ".";
    }

    /**
     * Decodes every byte of the array as UTF-8 without trimming, so a 32-byte buffer holding "OK"
     * plus zero padding yields "OK" followed by 30 NUL characters. A null array throws
     * NullPointerException, and a failed decode logs an error and returns null.
     */
    public String byteMessageToString(byte[] message) {
        String retStr = null;
        try {
            retStr = new String(message, 0, message.length, "UTF8");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(AlertMonitorAlertMessage.class.getName()).error("Can't Convert AlertMonitor Message", ex);
        }
        return retStr;
    }


    public int getMtype() {
        return mtype;
    }

    public long getMsqid() {
        return msqid;
    }

    public int getAlertNumber() {
        return alertNumber;
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    public void setMtype(int mtype) {
        this.mtype = mtype;
    }

    /**
     * Takes an int, which is widened to the long field.
     */
    public void setMsqid(int msqid) {
        this.msqid = msqid;
    }

    public void setAlertNumber(int alertNumber) {
        this.alertNumber = alertNumber;
    }

    public void setAlertMessage(byte[] byteMessage) {
        this.alertMessage = byteMessageToString(byteMessage);
    }

    /**
     * Stores the text as given, with no decoding.
     */
    public void setAlertMessage(String message) {
        this.alertMessage = message;
    }
}
