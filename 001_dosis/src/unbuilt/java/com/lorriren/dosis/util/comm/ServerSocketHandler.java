/*
 * Receives events for accepted TCP sessions from MINA and passes them to a svrSocketCallback,
 * which handles the messages and does all the logging. With a codec filter in the chain, each
 * message arrives as a String and is forwarded as is. In raw mode, each message is an IoBuffer
 * that is decoded with the platform default charset first. Exceptions close the session, except
 * peer resets, which are only logged.
 */
package com.lorriren.dosis.util.comm;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;

public class ServerSocketHandler extends IoHandlerAdapter {
	/**
	 * Must match whether the acceptor's chain has a codec: if it is false while raw buffers
	 * arrive, the String cast in messageReceived fails.
	 */
	private boolean rawHandler = false;
	private final svrSocketCallback svrcallback;

	public ServerSocketHandler(svrSocketCallback callback) {
		svrcallback = callback;
		rawHandler = false;
	}

	public ServerSocketHandler(svrSocketCallback callback, boolean raw) {
		svrcallback = callback;
		rawHandler = raw;
	}

	@Override
	public void sessionOpened(IoSession session) {
		svrcallback.logMessage("Session opened by client.");
	}

	@Override
	public void sessionClosed(IoSession session) {
		svrcallback.logMessage("Session closed by client.");
	}

	/**
	 * Limits each session's socket receive buffer to 4096 bytes; the cast assumes a socket
	 * transport.
	 */
	@Override
	public void sessionCreated(IoSession session) {
		((SocketSessionConfig) session.getConfig()).setReceiveBufferSize(4096);

		svrcallback.logMessage("Session created. Remote Address:" + session.getRemoteAddress().toString());
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		// A null exception message counts as a real error, so the session is closed.
		if (cause.getMessage() == null || !cause.getMessage().contains("Connection reset by peer")) { // Client disconnects without terminating connection (or something happened to the client session).
			svrcallback.logError("Socket Exception", cause);
			session.close(false);
		} else {
			svrcallback.logMessage("Client closed the connection.");
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		if (!rawHandler) {
			svrcallback.messageReceived((String) message, session);
		} else {
			handleRawData(session, message);
		}

	}

	private void handleRawData(IoSession session, Object message) {
		String msg = null;
		// A new decoder per call, because CharsetDecoder instances hold state and sessions may run
		// concurrently.
		CharsetDecoder decoder = Charset.defaultCharset().newDecoder();
		IoBuffer buf = (IoBuffer) message;
		try {
			msg = buf.getString(decoder);
		} catch (CharacterCodingException ex) {
			svrcallback.logError("An error occurred decoding the incoming data stream.", ex);
		}
		// Pass the decoded message on to the callback.
		svrcallback.messageReceived(msg, session);
	}

	/**
	 * Implemented by ServerSocket, which buffers raw chunks per session and replies on the same
	 * session.
	 */
	public interface svrSocketCallback {

		void messageReceived(String msg, IoSession sess);

		void logError(String message, Throwable t);

		void logMessage(String message);

	}

}
