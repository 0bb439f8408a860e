/*
 * Talks to one network label printer over a ClientSocket. It sends label data as text or as byte
 * streams built by ImgPrinter, asks the printer for settings and status, and turns status replies
 * into the public state flags. Replies arrive through msgReceived, which stores the latest line in
 * printerResponse; the query methods clear that field, send a command and then poll it with
 * waitForResponse. Any send or reply failure closes the socket and sets a 60-second communication
 * timeout. While that timeout is set, connect and setPrinterStatus do not reopen the socket, and
 * setPrinterStatus reopens it itself on the first call after a timeout it started.
 */
package com.lorriren.dosis.labelprinter;

import com.lorriren.dosis.util.comm.ClientSocket;
import com.lorriren.dosis.util.comm.Io;
import com.lorriren.dosis.util.data.PrinterSettings;
import com.lorriren.dosis.util.labelformat.ImgPrinter;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.print.PrintService;

import org.apache.log4j.Logger;

public class NetPrinter implements Io.recMsgCallback {
    static Logger log;
    
    public PrinterSettings settings;

    private ClientSocket printSock;
    /**
     * Last line received from the printer, written by msgReceived and polled by waitForResponse.
     * Callers clear it to "" before sending a query so an older reply is not taken as the answer.
     */
    private String printerResponse = "";
    /**
     * Printer state flags, set from status replies by setPrinterStatus and, for label waiting,
     * also by msgReceived.
     */
    public boolean printerError = false;
    public boolean printerReady = false;
    public boolean labelWaiting = false;
    public boolean labelsOut = false;
    public boolean printHeadOpen = false;
    public boolean isConnected = false;
    public boolean gotLabel = false;

    /**
     * Used to determine how often we can attempt a socket
     * connect to a printer after a communication error.
     * This prevents us from flooding the network with socket
     * connection attempts if the printer is not connected.
     */
    private Timer commTimeoutTimer = new Timer();
    /**
     * True for 60 seconds after a communication failure; connect and setPrinterStatus skip socket
     * attempts while it is set.
     */
    private boolean commTimeout = false;
    /**
     * Set when setPrinterStatus gives up on the printer, so its next call after the timeout first
     * reopens the socket.
     */
    private boolean reconnectAfterTimeout = false;
    private ImgPrinter imgPrint;
    private PrintService ps;

    public NetPrinter(PrinterSettings prtset) {
        log = Logger.getLogger(getClass().getName());

        settings = prtset;

        // The socket reports incoming lines back through msgReceived on this object.
        printSock = new ClientSocket(this, settings.ipAddress,
                settings.ipPort, "\n", "\r\n");
        imgPrint = new ImgPrinter(prtset);
    }

    public void resetCommTimeout() {
        commTimeout = false;
    }

    public boolean isInCommTimeout() {
        return commTimeout;
    }

    /**
     * Each call schedules its own reset task on the shared timer, which clears the flag 60000 ms
     * later.
     */
    private void setCommTimeout() {
        commTimeout = true;
        commTimeoutTimer.schedule(new TimerTask() {
            public void run() {
                resetCommTimeout();
            }
        }, Integer.valueOf(60000));
    }

    public boolean connect() {
        boolean retval = false;
        try {
            
            // The existing socket is closed first, even when the timeout then prevents reopening
            // it, so a call during the timeout leaves the printer disconnected and returns false.
            if (printSock!=null) {
                printSock.close();
                log.debug("Closing an open socket for reconnect.");
            }
            
            if (!commTimeout) {
                if (printSock.open()) {
                    log.debug("port open succeeded.");
                    isConnected = true;
                    retval = true;
                } else {
                    isConnected = false;
                    // A failed open starts the timeout; an exception does not.
                    setCommTimeout();
                }
            }
        } catch (Exception ex) {
            log.error("Error connecting to printer "+settings.printerName, ex);
            isConnected = false;
        }
        return retval;
    }

    public void disconnect() {
        printSock.close();
        isConnected = false;
    }

    public boolean sendToPrinter(ByteArrayOutputStream buf) {
        boolean retval = false;
        try {
            // The result of open is not checked; success is decided by the send that follows.
            if (!printSock.isClientConnected()) {
                printSock.open();
            }
            // On failure the socket is closed and the 60-second timeout starts, so connect and
            // status polling wait before trying again; this method does not check the timeout
            // itself.
            if (!printSock.sendByteStream(buf)) {
                log.error("Could not talk to printer. Check printer.");
                disconnect();
                setCommTimeout();
                isConnected=false;
                retval = false;
            } else {
                log.info("Label sent to printer.");
                isConnected = true;
                retval = true;
            }
        } catch (Exception ex) {
            log.error("Error sending to printer. ",ex);
            disconnect();
            setCommTimeout();
            isConnected=false;
            retval = false;
        }

        return retval;
    }

    public boolean sendToPrinter(String message) {
        boolean retval = false;
        try {
            if (!printSock.isClientConnected()) {
                printSock.open();
            }
            if (!printSock.sendMsg(message)) {
                log.error("Could not talk to printer. Check printer.");
                disconnect();
                setCommTimeout();
                isConnected=false;
                retval = false;
            } else {
                log.info("Label sent to printer.");
                log.debug("Label Contents: "+message);
                isConnected = true;
                retval = true;
            }
        } catch (Exception ex) {
            log.error("Error sending to printer. ",ex);
            disconnect();
            setCommTimeout();
            isConnected=false;
            retval = false;
        }

        return retval;
    }

    /**
     * Same steps as sendToPrinter(ByteArrayOutputStream) apart from logging success at debug
     * level; printImage uses this one.
     */
    public boolean sendByteArrayToPrinter(ByteArrayOutputStream buf) {
        boolean retval = false;
        try {
            if (!printSock.isClientConnected()) {
                printSock.open();
            }
            if (!printSock.sendByteStream(buf)) {
                log.error("Could not talk to printer. Check printer.");
                disconnect();
                setCommTimeout();
                isConnected=false;
                retval = false;
            } else {
                log.debug("Label sent to printer.");
                isConnected = true;
                retval = true;
            }
        } catch (Exception ex) {
            log.error("Error sending to printer. ",ex);
            disconnect();
            setCommTimeout();
            isConnected=false;
            retval = false;
        }

        return retval;
    }

    public boolean printImage(String data, boolean haltCmd, boolean invertLabel) {
        boolean retval = false;
        // ImgPrinter builds the bytes from the printer settings; a null buffer returns false
        // without contacting the printer.
        ByteArrayOutputStream bao = imgPrint.getLabelImageBuffer(data, haltCmd, invertLabel);
        
        if (bao!=null) {
            if (sendByteArrayToPrinter(bao)) {
                retval = true;
            }
        }

        return retval;
    }

    public String getPrinterShiftLeft() {
        String retVal = "";
        // Clearing printerResponse before the query makes waitForResponse wait for the new reply.
        printerResponse="";

        try {
            if (!printSock.isClientConnected()) {
                printSock.open();
            }
            if (!printSock.sendMsg("! 0 0 0 0\r\nVARIABLE SHIFT LEFT ?\r\nEND")) {
                log.error("Could not get Printer Shift Left. Reconnecting socket...");
                disconnect();
                setCommTimeout();
                isConnected=false;
            } else {
                String response = waitForResponse(3000);
                if (response.length()>0) {
                    log.debug("Received ShiftLeft response:"+response);
                    // The value follows the prefix, so a reply of "SHIFT LEFT = 12" gives "12".
                    // Any other reply, or none within about three seconds, yields an empty string.
                    if (response.trim().startsWith("SHIFT LEFT = ")) {
                        retVal = response.substring(12).trim();
                    }
                }
            }

        } catch (Exception ex) {
            log.error("Error getting Printer Shift Left.",ex);
            disconnect();
            setCommTimeout();
            isConnected=false;
        }
        
        return retVal;
    }

    public String getPrinterTOF() {
        String retVal = "";
        printerResponse="";

        try {
            if (!printSock.isClientConnected()) {
                printSock.open();
            }
            if (!printSock.sendMsg("! 0 0 0 0\r\nVARIABLE TOF ?\r\nEND")) {
                log.error("Could not get Printer TOF. Reconnecting socket...");
                disconnect();
                setCommTimeout();
                isConnected=false;
            } else {
                String response = waitForResponse(3000);
                if (response.length()>0) {
                    log.debug("Received TOF response:"+response);
                    // A reply of "TOF = 30" gives "30"; any other reply, or none, gives an empty
                    // string.
                    if (response.trim().startsWith("TOF = ")) {
                        retVal = response.substring(5).trim();
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Error getting Printer TOF.",ex);
            disconnect();
            setCommTimeout();
            isConnected=false;
        }

        return retVal;
    }

    public String getPrinterFirmwareRevision() {
        String retVal = "";
        printerResponse="";

        try {
            if (!printSock.isClientConnected()) {
                printSock.open();
            }
            if (!printSock.sendMsg("!QR")) {
                log.error("Could not get Printer Firmware Revision. Reconnecting socket...");
                disconnect();
                setCommTimeout();
                isConnected=false;
            } else {
                // The raw reply is returned as is, or an empty string if none arrives in time.
                retVal = waitForResponse(3000);
            }
        } catch (Exception ex) {
            log.error("Error getting Printer Firmware Rev. ",ex);
            disconnect();
            setCommTimeout();
            isConnected=false;
        }
        return retVal;
    }

    /**
     * This method relies on the msgReceived callback of the socket
     * to set the response used to update the printer state.
     * If the response from the printer times out, the socket is
     * disconnected and a reconnect is attempted after the timeout.
     */
    public void setPrinterStatus() {
        String resp = "";
        printerResponse="";

        try {
            // The socket is reopened here only after an earlier call gave up on the printer and
            // the 60-second timeout has since cleared.
            if (!isInCommTimeout() && reconnectAfterTimeout) {
                log.debug("Attempting to reconnect after timeout.");
                printSock.open();
                reconnectAfterTimeout = false;
            }
            
            if (!isInCommTimeout()) {
                // After a failed send the code still waits below; the timeout is already set by
                // then, so the no-reply branch does not disconnect a second time.
                if (!printSock.sendMsg("!QS")) {
                    log.error("Could not set printer Status. Disconnecting socket...");
                    disconnect();
                    setCommTimeout();
                    isConnected=false;
                    reconnectAfterTimeout = true;
                }

                resp = waitForResponse(3000);

                
                // Up to three waits of 3000, 2000 and 2000 ms, so a silent printer holds this call
                // for about seven seconds before it gives up.
                if (resp.length()<=0) {
                    resp = waitForResponse(2000);
                    if (resp.length()<=0) {
                        resp = waitForResponse(2000);
                    }
                }

                if ( resp.length()>0) {
                    isConnected = true;
                    
                    // Only the first character of the trimmed reply selects the state: R is ready,
                    // W is label waiting, O is out of labels, U is print head open and P is
                    // processing. Processing leaves labelWaiting as it was, and nothing here
                    // clears gotLabel.
                    if (resp.trim().substring(0,1).equals("R")) {
                        log.trace("Printer Ready received.");
                        printerReady = true;
                        printHeadOpen = false;
                        labelWaiting = false;
                        labelsOut = false;
                    } else if (resp.trim().substring(0,1).equals("W")) {
                        log.trace("Label Waiting received.");
                        printerReady = true;
                        printHeadOpen = false;
                        labelWaiting = true;
                        labelsOut = false;
                        gotLabel = true;
                    } else if (resp.trim().substring(0,1).equals("O")) {
                        log.trace("Out of labels received.");
                        printerReady = false;
                        printHeadOpen = false;
                        labelWaiting = false;
                        labelsOut = true;
                    } else if (resp.trim().substring(0,1).equals("U")) {
                        log.trace("Printhead Up Received.");
                        printerReady = false;
                        printHeadOpen = true;
                        labelWaiting = false;
                        labelsOut = false;
                    } else if (resp.trim().substring(0,1).equals("P")) {
                        log.trace("Printer Currently Processing received.");
                        printerReady = false;
                        labelsOut = false;
                        printHeadOpen = false;
                    } else {
                        log.trace("Unexpected response received. Got a " + resp);
                        printerReady = false;
                        labelWaiting = false;
                        labelsOut = false;
                        printHeadOpen = false;
                    }
                } else {
                    // No reply after all three waits: the socket is closed, the timeout starts,
                    // and the first call after it clears reopens the socket.
                    log.debug("Timeout waiting for response from printer.");
                    if (!isInCommTimeout()) {
                        disconnect();
                        setCommTimeout();
                        isConnected = false;
                        reconnectAfterTimeout = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions are only logged, and the flags keep their last values.
            log.error("Error setting Printer Status. ",ex);
        }
    }

    /**
     * Polls until a printer response arrives or the timeout elapses.
     */
    private String waitForResponse(long timeout) {
        try {
            // Polls every 400 ms, so it can overrun the timeout by up to one sleep: for 3000 ms it
            // checks at 0, 400 and so on up to 2800, and stops at the 3200 ms check. An interrupt
            // ends the wait early. It returns printerResponse as it stands, which is empty on
            // timeout only because callers cleared it first.
            long now = new Date().getTime();
            long endwait = now + timeout;
            while ((printerResponse.equals("")) && (now < endwait)) {
                Thread.sleep(400);
                now = new Date().getTime();
            }
        } catch (InterruptedException ex) {
        }

        return printerResponse;
    }

    public String msgReceived(String message) {
        log.trace("Data Received: " + message);
        // Storing the line here is what ends a pending waitForResponse.
        printerResponse = message;

        if (printerResponse.trim().substring(0, 1).equals("R")) {
            log.trace("Printer Ready received.");

        } else if (printerResponse.trim().substring(0, 1).equals("W")) {
            // Only a label-waiting reply updates the flags directly, so an unsolicited W is
            // noticed between status polls; the other letters are only logged and left to
            // setPrinterStatus.
            log.debug("Label Waiting received.");
            printerReady = true;
            printHeadOpen = false;
            labelWaiting = true;
            labelsOut = false;
            gotLabel = true;
        } else if (printerResponse.trim().substring(0, 1).equals("O")) {
            log.debug("Out of labels received.");
        } else if (printerResponse.trim().substring(0, 1).equals("U")) {
            log.debug("Printhead Up Received.");
        } else if (printerResponse.trim().substring(0, 1).equals("P")) {
            log.debug("Printer Currently Processing received.");
        } else if (printerResponse.contains("ERROR")) {
            // printerError is set only for replies whose first character is none of the state
            // letters, and nothing in this class clears it.
            log.error("Printer Error Message Received: " + message);
            printerError = true;
        } else {
            log.debug("Unexpected response received. Got a " + printerResponse);
        }
        return "";
    }

    public void queMsgReceived(long msgtype) {
        // Queued message notifications are not handled, and any call throws.
        throw new UnsupportedOperationException("Not supported.");
    }
}
