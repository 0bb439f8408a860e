/*
 * Passes Apache MINA server-side session events on to one application callback object: each open,
 * close, create, idle event and received message goes to it along with its session. Received data
 * arrives in one of two forms. In plain mode it is a String the filter chain already decoded. In
 * raw mode it is an IoBuffer, decoded here with the platform default charset. A connection reset
 * by the peer is only logged, while any other exception is logged and the session is closed.
 */
package com.lorriren.dosis.util.comm;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;

public class ServerSocketHandler extends IoHandlerAdapter {
    /**
     * Set once at construction; false expects String messages and true expects IoBuffer messages.
     */
    private boolean rawHandler = false;
    // Interface for callback into client application to send received data from this class
    public static interface svrSocketCallback {
        void messageReceived(String buf, IoSession session);
        void logError(String errorMsg, Throwable e);
        void logMessage(String msg);
        void readerIdle(IoSession session);
        void writerIdle(IoSession session);
        void sessionCreated(IoSession session);
        void sessionOpened(IoSession session);
        void sessionClosed(IoSession session);
    }

    private final svrSocketCallback svrcallback;

    // svrcallback is the object that implemented interface svrSocketCallback
    // in order to receive data from this class by callback.
    public ServerSocketHandler(svrSocketCallback callback) {
        this.svrcallback = callback;
        this.rawHandler = false;
    }
    
    public ServerSocketHandler(svrSocketCallback callback, boolean rawHandler) {
        this.svrcallback = callback;
        this.rawHandler = rawHandler;
    }
    
    @Override
    public void sessionOpened(IoSession session) {
        svrcallback.logMessage("Session opened by client.");
        svrcallback.sessionOpened(session);
    }

    @Override
    public void sessionClosed(IoSession session) {
        svrcallback.logMessage("Session closed by client.");
        svrcallback.sessionClosed(session);
    }
    
    /**
     * Sets a 4096-byte receive buffer before the callback sees the session; the cast needs a
     * socket transport, since any other session config type throws ClassCastException.
     */
    @Override
    public void sessionCreated(IoSession session) {
        ((SocketSessionConfig) session.getConfig()).setReceiveBufferSize(4096);
        svrcallback.logMessage("Session created. Remote Address:" +  session.getRemoteAddress().toString());
        svrcallback.sessionCreated(session);
    }
    
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        // A null exception message counts as a real error; only text containing "Connection reset
        // by peer" is treated as a normal client disconnect, and that branch does not close the
        // session.
        if (cause.getMessage() == null || !cause.getMessage().contains("Connection reset by peer")) {
            svrcallback.logError("Socket Exception", cause);
            // close(false) lets queued writes flush before the session closes.
            session.close(false);
        } else {
            svrcallback.logMessage("Client closed the connection.");
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        if (!rawHandler) {
            // Plain mode needs a text codec earlier in the filter chain, because a message of any
            // other type fails this cast.
            svrcallback.messageReceived((String) message, session);
        } else {
            handleRawData(session, message);
        }
    }
    
    private void handleRawData(IoSession session, Object message) {
        String msg = null;
        // A new decoder each call carries no decode state from one message to the next; it uses
        // the JVM's default charset, so the sender must encode with the same one.
        CharsetDecoder decoder =  Charset.defaultCharset().newDecoder();
        IoBuffer buf = (IoBuffer)message;
        try {
            msg = buf.getString(decoder);
        } catch (CharacterCodingException ex) {
            svrcallback.logError("An error occurred decoding the incoming data stream.", ex);
        }
        // If decoding failed, msg is still null here and the callback receives null.
        svrcallback.messageReceived(msg, session);
    }
    
    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // Matches on IdleStatus text as MINA renders its three statuses; a both-idle event calls
        // the reader callback before the writer one, and any other text does nothing.
        switch (status.toString()) {
            case "reader idle":
                svrcallback.readerIdle(session);
                break;
            case "writer idle":
                svrcallback.writerIdle(session);
                break;
            case "both idle":
                svrcallback.readerIdle(session);
                svrcallback.writerIdle(session);
                break;
        }
    }
}
