/*
 * Sends one HL7 message per call over a ClientSocket and waits for the reply delivered through the
 * msgReceived callback. query reopens the socket, clears the previous reply, sends the message
 * after CommHelper conversion and polls once a second until the callback sets gotResponse or the
 * wait limit runs out; get_response then returns the reply, or null if none came.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.util.comm.ClientSocket;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.comm.Io;

import java.util.logging.Level;

import org.apache.log4j.Logger;

public class HL7Request implements Io.recMsgCallback {

    private final static Logger log = Logger.getLogger(HL7Request.class.getName());
    /**
     * Counts one-second sleeps, so a reply is awaited for about 20 seconds.
     */
    private final static int MAX_SECONDS_FOR_REPLEN_ACK = 20;
    private String address;
    private String port;
    private String hl7_response;
    private ClientSocket csock;
    private boolean gotResponse;
    private String return_msg;

    public HL7Request(String address, String port) {
        this.address = address;
        this.port = port;
        csock = new ClientSocket(this, this, address, Integer.parseInt(port), "\u001C", "\r");
    }

    public void query(String hl7String) {
        // Closing and then opening gives each message a fresh connection.
        csock.close();
        csock.open();
        gotResponse = false;
        // Cleared before sending so a reply to an earlier message is not returned for this one.
        return_msg = null;
        csock.sendMsg(CommHelper.convertToNonPrintableChars(hl7String));
        int counter = 0;
        while (!gotResponse && counter++ < MAX_SECONDS_FOR_REPLEN_ACK) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(HL7Request.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public String get_response() {
        return return_msg;
    }

    /**
     * Each received message overwrites return_msg, and setting gotResponse ends the polling loop
     * in query.
     */
    @Override
    public String msgReceived(Object iocontext, String msg) { // for Io.recMsgCallback -- must be public
        return_msg = msg;
        if (msg.isEmpty()) {
            log.info("0-Empty Message Received: ");
        }
        log.info("0-Message Received:");
        gotResponse = true;
        return msg;
    }

}
