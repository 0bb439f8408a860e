/*
 * Connects to a TCP host and port as a client through an Apache MINA non-blocking connector. It
 * passes each decoded incoming message to a caller-supplied callback and sends strings or raw
 * bytes over the same session. Each constructor resolves the address and installs a
 * ClientSocketHandler chosen by framing: a text terminator, separate receive and send terminators,
 * or a fixed-length header. The handler calls back into messageReceived, logError and logMessage
 * on this object. The connect future from open is the shared state: sends, close, destroy and
 * isClientConnected all reach the session through it, so open must run before any send.
 */
package com.lorriren.dosis.util.comm;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * TCP/IP based communications comm that acts as a client.
 */
public class ClientSocket extends Io implements ClientSocketHandler.cliSocketCallback {
    // Logging
    static Logger log;

    // Socket Connection info
    private String ipAddress, terminator, encTerminator; 
    private int ipPort, headerLength=0;
    private NioSocketConnector connector;
    private InetSocketAddress cliPortAddress;
    /**
     * Null until open runs; each later open replaces it with the newest connect attempt.
     */
    private ConnectFuture clientCF;
    private final Io.recMsgCallback msgcallback;
    private Object ioContext;


    /**
     * Constructors without a context object, for callbacks of the msgReceived(String) form.
     */
    public ClientSocket(Io.recMsgCallback callback, String ipAddr, int port) {
        // The context handed back with each received message is null for these three constructors.
        this(null, callback, ipAddr, port);
    }

    public ClientSocket(Io.recMsgCallback callback, String ipAddr, int port, String termChr) {
        this(null, callback, ipAddr, port, termChr);
    }

    public ClientSocket(Io.recMsgCallback callback, String ipAddr, int port, String termChr, String encChr) {
        this(null, callback, ipAddr, port, termChr, encChr);
    }

    public ClientSocket(Object ioContext, Io.recMsgCallback callback, String ipAddr, int port) {
        this.ioContext = ioContext;
        this.msgcallback = callback;

        log=Logger.getLogger(this.getClass().getName());
        this.ipAddress = ipAddr;
        this.ipPort = port;
        // Without an explicit terminator, incoming text is split on newline, and the two-argument
        // handler constructor also uses newline when sending.
        this.terminator = "\n";
        
        connector = new NioSocketConnector();
        // The connector gives up after 10 seconds while open waits up to 15, so the connector's
        // own timeout normally ends that wait first.
        connector.setConnectTimeoutMillis(10000);
        // Idle time is set for both directions; the handler shown does not override the idle
        // event.
        connector.getSessionConfig().setIdleTime( IdleStatus.BOTH_IDLE, 5 );
        try {
            // The host is resolved once here. On an unknown host the error is logged, the address
            // stays null and the object is still built, so open fails unless resetAddress first
            // supplies a resolvable host.
            this.cliPortAddress = new InetSocketAddress(InetAddress.getByName(ipAddress),ipPort);
        } catch (UnknownHostException ex) {
            logError("Unknown Host: " + ipAddress,ex);
        }

        connector.setHandler(new ClientSocketHandler(this,this.terminator));
    }
    
    public ClientSocket(Object ioContext, Io.recMsgCallback callback, String ipAddr, int port, String termChr) {
        this.ioContext = ioContext;
        this.msgcallback = callback;

        log=Logger.getLogger(this.getClass().getName());
        this.ipAddress = ipAddr;
        this.ipPort = port;
        this.terminator = termChr;
        
        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(10000);
        connector.getSessionConfig().setIdleTime( IdleStatus.BOTH_IDLE, 5 );
        try {
            this.cliPortAddress = new InetSocketAddress(InetAddress.getByName(ipAddress),ipPort);
        } catch (UnknownHostException ex) {
            logError("Unknown Host: " + ipAddress,ex);
        }

        connector.setHandler(new ClientSocketHandler(this,this.terminator));
    }
    
    public ClientSocket(Object ioContext, Io.recMsgCallback callback, String ipAddr, int port, String termChr, String encChr) {
        this.ioContext = ioContext;
        this.msgcallback = callback;

        log=Logger.getLogger(this.getClass().getName());
        this.ipAddress = ipAddr;
        this.ipPort = port;
        this.terminator = termChr;
        this.encTerminator = encChr;
        
        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(10000);
        connector.getSessionConfig().setIdleTime( IdleStatus.BOTH_IDLE, 5 );
        try {
            this.cliPortAddress = new InetSocketAddress(InetAddress.getByName(ipAddress),ipPort);
        } catch (UnknownHostException ex) {
            logError("Unknown Host: " + ipAddress,ex);
        }

        // Only this constructor passes the send terminator separately; a null encChr makes the
        // handler send with NUL delimiters.
        connector.setHandler(new ClientSocketHandler(this,this.terminator, this.encTerminator));
    }
    
    public ClientSocket(Object ioContext, Io.recMsgCallback callback, String ipAddr, int port, int headerLen) {
        this.ioContext = ioContext;
        this.msgcallback = callback;

        log=Logger.getLogger(this.getClass().getName());
        this.ipAddress = ipAddr;
        this.ipPort = port;
        // An empty terminator with a positive headerLen selects header-prefixed framing in the
        // handler; with headerLen of zero or less the handler uses NUL-delimited text instead.
        this.terminator = "";
        this.headerLength = headerLen;
        
        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(10000);
        connector.getSessionConfig().setIdleTime( IdleStatus.BOTH_IDLE, 10 );
        try {
            this.cliPortAddress = new InetSocketAddress(InetAddress.getByName(ipAddress),ipPort);
        } catch (UnknownHostException ex) {
            logError("Unknown Host: " + ipAddress,ex);
        }

        connector.setHandler(new ClientSocketHandler(this,headerLen));
    }
    
    /**
     * Replaces only the address used by the next open; ipAddress and ipPort keep their constructor
     * values, so the getters and open's log lines still report the old host. On an unresolvable
     * host it returns false and keeps the previous address.
     */
    public boolean resetAddress(String ipAddr, int port){
        boolean retval = false;
        
        try {
            this.cliPortAddress = new InetSocketAddress(InetAddress.getByName(ipAddr),port);
            retval = true;
        } catch (UnknownHostException ex) {
            logError("Unknown Host: " + ipAddr,ex);
        }
        
        return retval;
    }

    /**
     * Returns the TCP/IP address that this comm connects to.
     */
    public String getIpAddress() {
        return ipAddress;
    }
    
    /**
     * Returns the TCP/IP port that this comm connects to.
     */
    public int getIpPort() {
        return ipPort;
    }
    
    @Override
    public boolean open() {
        try {
            // Each call starts a new connect on the shared connector and replaces clientCF, so
            // close and send no longer see the earlier future.
            clientCF = connector.connect(this.cliPortAddress);
            // Blocks the caller for at most 15 seconds; interrupts do not end the wait.
            clientCF.awaitUninterruptibly(15000);
            if (clientCF.isConnected()) {
                log.info("Client TCP/IP Port opened. IP Addr:" + this.ipAddress + " /IP Port:" + String.valueOf(this.ipPort));
                return true;
            } else {
                log.error("Client TCP/IP Port failed to open. IP Addr:" + this.ipAddress + " /IP Port:" + String.valueOf(this.ipPort));
                return false;
            }
        } catch (Throwable ex) {
            // Any throwable from connecting is logged and reported as false rather than thrown.
            logError("Error opening TCP/IP port:",ex);
            return false;
        }
    }

    /**
     * True only while the latest connect attempt holds a connected session; false before open.
     */
    public boolean isClientConnected() {
        if (clientCF != null) {
            return clientCF.isConnected();
        } else {
            return false;
        }
    }

    @Override
    public boolean close() {
        if (clientCF != null) {
            if (clientCF.isConnected()) {
                logMessage("Disconnecting from connected port.");
                IoSession session = clientCF.getSession();
                // close(false) lets queued writes flush first; the wait is capped at 2 seconds,
                // and a session still open then yields false.
                CloseFuture cfSession = session.close(false);
                cfSession.awaitUninterruptibly(2000);
                if (!cfSession.isClosed()) {
                    // Something is wrong.
                    return false;
                }
            } else {
                logMessage("Closing a non-connected port.");
                // A pending attempt is cancelled so it cannot connect later; this path and a
                // never-opened socket both return true.
                clientCF.cancel();
            }
        }
        return true;
    }

    /**
     * Closes the session at once without flushing, waits with no time limit, cancels the future
     * and disposes the connector. When no session is connected it does nothing, and the connector
     * is not disposed.
     */
    public void destroy() {
        if (clientCF != null && clientCF.isConnected()) {
                logMessage("Destroying client connection.");
                IoSession session = clientCF.getSession();
                session.close(true).awaitUninterruptibly();
                clientCF.cancel();
                connector.dispose();
        }
    }
    
    /**
     * Called by the handler with one decoded message; the context given at construction is passed
     * back with it.
     */
    @Override
    public void messageReceived(String msg){
        // Incoming message from the TCP/IP connection.
        log.trace("Data Received from Client Connection: " + CommHelper.convertFromNonPrintableChars(msg));
        this.msgcallback.msgReceived(this.ioContext, msg);
    }

    @Override
    public boolean sendMsg(String msg) {
        // Null or empty input counts as success without touching the connection.
        if (msg == null || msg.isEmpty()) {
           return true; 
        }
        
        try {
            // Before open, clientCF is null; the NullPointerException is caught below and reported
            // as false.
            if (!clientCF.isConnected()){
                try {
                    // Waits up to 5 seconds for a connect that may still be in progress; await
                    // returns once the future completes, connected or not.
                    clientCF.await(5000);
                }
                catch (InterruptedException ex)
                {
                    logError("Error sending to TCP/IP port.",ex);
                    return false;
                }
            }
            if (clientCF.isConnected()){
                IoSession sess = clientCF.getSession();
                if (sess.isConnected()) {
                    // The string passes through the codec filter the handler installed on this
                    // session before reaching the socket.
                    WriteFuture wfSess = sess.write(msg);
                    // A write still pending after 3 seconds falls through to the error log and
                    // false.
                    wfSess.await(3000);
                    if (wfSess.isWritten()) {
                        // Success!
                        return true;
                    }
                }
            }
            log.error("Unable to send data to client connection: " + CommHelper.convertFromNonPrintableChars(msg));
        } catch (Exception ex){
            logError("Unexpected error.",ex);
        }
        return false;
    }

    public boolean sendByteStream(ByteArrayOutputStream buf) {
        try {
            if (!clientCF.isConnected()){
                try {
                    clientCF.await(5000);
                }
                catch (InterruptedException ex)
                {
                    logError("Error sending to TCP/IP port.",ex);
                    return false;
                }
            }
            if (clientCF.isConnected()){
                IoSession sess = clientCF.getSession();
                // The buffer is sized to the stream's current content. flip sets the limit to the
                // bytes just put and the position to zero, so exactly those bytes are written: a
                // 12-byte stream gives position 0 and limit 12.
                IoBuffer buffer = IoBuffer.allocate(buf.size(), false);
                buffer.setAutoExpand(true);
                buffer.put(buf.toByteArray());
                buffer.flip();
                WriteFuture wfSess = sess.write(buffer);
                // Raw writes get a longer 8-second wait than sendMsg's 3 seconds.
                wfSess.await(8000);
                if (!wfSess.isWritten()) {
                    log.error("Unable to write byte buffer to client connection. Size: " + buf.size());
                    return false;
                } else {
                    log.trace("Byte Buffer Written to Client Connection. Size: " + buf.size());
                    return true;
                }

            }
            // Reached when the connect future is still not connected after the wait.
            log.error("Unable to send byte buffer to client connection. Size: " + buf.size());
        } catch (Exception ex){
            logError("Unexpected error.",ex);
        }
        return false;
    }

    /**
     * The handler also logs through these two methods, so its session notices appear at debug
     * level under this class's logger.
     */
    @Override
    public void logError(String message, Throwable t) {
        log.error(message,t);
    }

    @Override
    public void logMessage(String message) {
        log.debug(message);
    }

}
