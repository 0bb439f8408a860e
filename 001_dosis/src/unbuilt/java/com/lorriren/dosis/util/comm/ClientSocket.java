/*
 * Connects to a TCP host through a MINA NIO connector and passes each decoded inbound message to
 * the recMsgCallback given at construction. The constructor you pick sets the framing: a line
 * terminator (newline by default), a separate outgoing terminator, or a fixed header length. That
 * choice is handed to a ClientSocketHandler, which decodes the data and calls back
 * messageReceived, logError and logMessage. Call open before sendMsg or sendByteStream, because
 * both read the ConnectFuture that open stores. close ends the session gracefully, while destroy
 * closes it at once and disposes the connector.
 */
package com.lorriren.dosis.util.comm;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ClientSocket extends Io implements ClientSocketHandler.cliSocketCallback {

    /**
     * Static, so every constructor call reassigns the one logger field shared by all instances.
     */
    static Logger log;
    private String ipAddress;
    private int ipPort;
    private String terminator = "";
    /**
     * Outgoing line delimiter; only the five-argument constructor passes it to the handler, and
     * the other constructors let the handler pick its own.
     */
    private String encTerminator = "";
    private int headerLength = 0;
    private NioSocketConnector connector;
    private InetSocketAddress cliPortAddress;
    /**
     * Null until open runs; sendMsg, sendByteStream, close, destroy and isClientConnected all read
     * it.
     */
    private ConnectFuture clientCF;
    private final recMsgCallback msgcallback;

    public ClientSocket(recMsgCallback callback, String ipAddr, int port) {
        msgcallback = callback;

        //Initialize the Logger
        log = Logger.getLogger(this.getClass().getName());
        ipAddress = ipAddr;
        ipPort = port;
        terminator = "\n";

        connector = new NioSocketConnector();
        // A connection attempt gives up after 10 seconds, and a session counts as idle after 5
        // seconds with no reads or writes; every constructor repeats these settings.
        connector.setConnectTimeoutMillis(10000);
        connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 5);

        try {
            // If the host cannot be resolved, the error is logged and cliPortAddress stays null,
            // so the constructor does not throw and the later open returns false instead.
            cliPortAddress = new InetSocketAddress(InetAddress.getByName(ipAddress), ipPort);
        } catch (UnknownHostException ex) {
            logError("Unknown Host: " + ipAddress, ex);
        }

        // With this handler, incoming data is split on the terminator and outgoing lines end with
        // a newline.
        connector.setHandler(new ClientSocketHandler(this, terminator));
    }

    public ClientSocket(recMsgCallback callback, String ipAddr, int port, String termChr) {
        msgcallback = callback;

        //Initialize the Logger
        log = Logger.getLogger(this.getClass().getName());
        ipAddress = ipAddr;
        ipPort = port;
        terminator = termChr;

        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(10000);
        connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 5);

        try {
            cliPortAddress = new InetSocketAddress(InetAddress.getByName(ipAddress), ipPort);
        } catch (UnknownHostException ex) {
            logError("Unknown Host: " + ipAddress, ex);
        }

        connector.setHandler(new ClientSocketHandler(this, terminator));
    }

    public ClientSocket(recMsgCallback callback, String ipAddr, int port, String termChr, String encChr) {
        msgcallback = callback;

        //Initialize the Logger
        log = Logger.getLogger(this.getClass().getName());
        ipAddress = ipAddr;
        ipPort = port;
        terminator = termChr;
        encTerminator = encChr;

        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(10000);
        connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 5);

        try {
            cliPortAddress = new InetSocketAddress(InetAddress.getByName(ipAddress), ipPort);
        } catch (UnknownHostException ex) {
            logError("Unknown Host: " + ipAddress, ex);
        }

        // Both delimiters are passed, so incoming data is split on termChr while outgoing messages
        // end with encChr.
        connector.setHandler(new ClientSocketHandler(this, terminator, encTerminator));
    }

    public ClientSocket(recMsgCallback callback, String ipAddr, int port, int headerLen) {
        msgcallback = callback;

        //Initialize the Logger
        log = Logger.getLogger(this.getClass().getName());

        ipAddress = ipAddr;
        ipPort = port;
        terminator = "";
        headerLength = headerLen;

        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(10000);
        connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 5);

        try {
            cliPortAddress = new InetSocketAddress(InetAddress.getByName(ipAddress), ipPort);
        } catch (UnknownHostException ex) {
            logError("Unknown Host: " + ipAddress, ex);
        }

        // A positive headerLen makes the handler frame messages with a length prefix of that size
        // instead of a delimiter.
        connector.setHandler(new ClientSocketHandler(this, headerLen));
    }

    /**
     * Replaces the target address for the next open without touching an existing session; on an
     * unknown host it returns false and keeps the previous address.
     */
    public boolean resetAddress(String ipAddr, int port) {
        boolean retval = false;

        try {
            cliPortAddress = new InetSocketAddress(InetAddress.getByName(ipAddr), port);
            retval = true;
        } catch (UnknownHostException ex) {
            logError("Unknown Host: " + ipAddress, ex);
        }

        return retval;
    }

    @Override
    public boolean open() {
        try {

            clientCF = connector.connect(cliPortAddress);
            // connect returns at once; this blocks up to 10 seconds, matching the connector
            // timeout, so isConnected reports the outcome rather than a pending attempt.
            clientCF.awaitUninterruptibly(10000);

            if (clientCF.isConnected()) {
                log.info("Client TCP/IP Port opened. IP Addr:" + ipAddress + " /IP Port:" + String.valueOf(ipPort));
                return true;
            } else {
                log.error("Client TCP/IP Port failed to open. IP Addr:" + ipAddress + " /IP Port:" + String.valueOf(ipPort));
                return false;
            }

        } catch (Throwable ex) {
            // Any Throwable, including a null address left by a failed lookup, is logged and
            // reported as false.
            logError("Error opening TCP/IP port:", ex);
            return false;
        }

    }

    /**
     * False before open has run, and false when the attempt failed.
     */
    public boolean isClientConnected() {
        if (clientCF != null) {
            return clientCF.isConnected();
        }

        return false;
    }

    @Override
    public boolean close() {
        if (clientCF != null) {
            if (clientCF.isConnected()) {
                logMessage("Disconnecting from connected port.");
                IoSession session = clientCF.getSession();
                // close(false) lets queued writes flush before the session closes; an attempt that
                // is still pending is cancelled instead.
                session.close(false);
            } else {
                logMessage("Closing a non-connected port.");
                clientCF.cancel();
            }
        }

        return true;
    }

    public void destroy() {
        if (clientCF != null) {
            if (clientCF.isConnected()) {
                logMessage("Destroying client connection.");
                IoSession session = clientCF.getSession();
                // close(true) drops pending writes, and waiting for it to finish means cancel and
                // dispose run only after the session is closed. Nothing here runs unless a
                // connection is live.
                session.close(true).awaitUninterruptibly();
                clientCF.cancel();
                connector.dispose();
            }
        }
    }

    @Override
    public void messageReceived(String msg) {
        // Called by the handler for each decoded message; the trace shows control characters as
        // <0xNN>, and whatever msgReceived returns is discarded.
        log.trace("Data Received from Client Connection: " + CommHelper.convertFromNonPrintableChars(msg));

        msgcallback.msgReceived(msg);
    }

    @Override
    public boolean sendMsg(String msg) {

        IoSession sess;

        try {

            // If open was never called, clientCF is null and the NullPointerException is turned
            // into false by the outer catch; if an attempt is pending, this waits up to 5 more
            // seconds.
            if (!clientCF.isConnected()) {
                try {
                    clientCF.await(5000);
                } catch (InterruptedException ex) {
                    logError("Error sending to TCP/IP port.", ex);
                    return false;
                }
            }

            if (clientCF.isConnected()) {
                sess = clientCF.getSession();

                // The write is queued asynchronously, so true means the message was handed to the
                // session and its codec filter, not that the peer received it.
                sess.write((Object) msg);

                log.trace("Data Written to Client Connection: " + CommHelper.convertFromNonPrintableChars(msg));
                return true;
            } else {
                log.error("Unable to send data to client connection: " + CommHelper.convertFromNonPrintableChars(msg));
                return false;
            }

        } catch (Exception ex) {
            logError("Unexpected error.", ex);
            return false;
        }

    }

    public boolean sendByteStream(ByteArrayOutputStream buf) {

        IoSession sess;

        try {

            if (!clientCF.isConnected()) {
                try {
                    clientCF.await(5000);
                } catch (InterruptedException ex) {
                    logError("Error sending to TCP/IP port.", ex);
                    return false;
                }
            }

            if (clientCF.isConnected()) {
                sess = clientCF.getSession();

                IoBuffer buffer = IoBuffer.allocate(buf.size(), false);
                buffer.setAutoExpand(true);
                buffer.put(buf.toByteArray());
                // The buffer is sized to the stream's contents; flip sets position to 0 and limit
                // to the bytes put, so the session writes exactly the copied data.
                buffer.flip();

                sess.write((Object) buffer);

                log.trace("Byte Buffer Written to Client Connection. Size: " + buf.size());
                return true;
            } else {
                log.error("Unable to send byte buffer to client connection. Size: " + buf.size());
                return false;
            }

        } catch (Exception ex) {
            logError("Unexpected error.", ex);
            return false;
        }

    }

    @Override
    public void logError(String message, Throwable t) {
        log.error(message, t);
    }

    @Override
    public void logMessage(String message) {
        // Status text from the handler goes out at debug level, while errors above go out at error
        // level.
        log.debug(message);
    }
}
