package com.lorriren.dosis.util.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class ServerSocket extends Io implements ServerSocketHandler.svrSocketCallback {

	static Logger log;
	private int ipPort;
	private String terminator;
	private String bufferStart;
	private String bufferEnd;
	private TextLineCodecFactory tlcf;
	private PDXCodecFactory prefixcf;
	private IoFilter codecFilter;
	private NioSocketAcceptor acceptor;
	private boolean isServerListening = false;
	private final recMsgCallback msgcallback;
	private boolean rawHandler = false;
	private String dataBuffer = "";
	private int messageLength = 0;
	private boolean prefixedString = false;
	private int headerLength = 4;
	private String charEncoding = "";

	/**
	 * Constructor for a ServerSocket class using a line feed as the end of message terminator.
	 * 
	 * @param callback
	 *            The callback used for the recMsgCallback interface.
	 * @param port
	 *            The tcp/ip port to listen on.
	 */
	public ServerSocket(recMsgCallback callback, int port) {
		super();
		msgcallback = callback;
		ipPort = port;
		log = Logger.getLogger(this.getClass().getName());
		terminator = "\n";
		bufferStart = null;
		bufferEnd = null;
	}

	/**
	 * Constructor for a ServerSocket class for message protocols where the end of message terminator is known. (Very Common).
	 * 
	 * @param callback
	 *            The callback used for the recMsgCallback interface.
	 * @param port
	 *            The tcp/ip port to listen on.
	 * @param term
	 *            The end of message string to use to terminate strings.
	 */
	public ServerSocket(recMsgCallback callback, int port, String term) {
		super();
		msgcallback = callback;
		ipPort = port;
		log = Logger.getLogger(this.getClass().getName());
		terminator = term;
		bufferStart = null;
		bufferEnd = null;
	}

	/**
	 * Constructor for a ServerSocket class for message protocols where the end of message terminator is known. (Very Common).
	 * 
	 * @param callback
	 *            The callback used for the recMsgCallback interface.
	 * @param port
	 *            The tcp/ip port to listen on.
	 * @param term
	 *            The end of message string to use to terminate strings.
	 * @param encoding
	 *            The character encoding to utilize for the data stream.
	 */
	public ServerSocket(recMsgCallback callback, int port, String term, String encoding) {
		super();
		msgcallback = callback;
		ipPort = port;
		log = Logger.getLogger(this.getClass().getName());
		terminator = term;
		bufferStart = null;
		bufferEnd = null;
		charEncoding = encoding;
	}

	/**
	 * Constructor for a ServerSocket class for message protocols where each message is prefixed with its length.
	 * 
	 * @param callback
	 *            The callback used for the recMsgCallback interface.
	 * @param port
	 *            The tcp/ip port to listen on.
	 * @param prefixed
	 *            Set to true to utilize prefix to determine lengths of messages being received and sent.
	 * @param headerlen
	 *            The length of the header field if using prefixed strings.
	 */
	public ServerSocket(recMsgCallback callback, int port, boolean prefixed, int headerlen) {
		super();
		msgcallback = callback;
		ipPort = port;
		log = Logger.getLogger(this.getClass().getName());
		terminator = "NONE";
		bufferStart = "";
		bufferEnd = "";
		prefixedString = prefixed;
		headerLength = headerlen;
	}

	/**
	 * Constructor for a ServerSocket class.
	 * 
	 * @param callback
	 *            The callback used for the recMsgCallback interface.
	 * @param port
	 *            The tcp/ip port to listen on.
	 * @param term
	 *            The end of message string to use to terminate strings.
	 * @param msgStart
	 *            The start of message string to use to initiate our buffer collection string.
	 * @param msgEnd
	 *            The end of message string to use to finalize our buffer collection string.
	 */
	public ServerSocket(recMsgCallback callback, int port, String term, String msgStart, String msgEnd) {
		super();
		msgcallback = callback;
		ipPort = port;
		log = Logger.getLogger(this.getClass().getName());
		terminator = term;
		bufferStart = msgStart;
		bufferEnd = msgEnd;
	}

	/**
	 * Constructor for a ServerSocket class that generically buffers data by a defined message length.
	 * 
	 * @param callback
	 *            The callback used for the recMsgCallback interface.
	 * @param port
	 *            The tcp/ip port to listen on.
	 * @param msgLength
	 *            The number of characters this protocol expects to find in each message.
	 */
	public ServerSocket(recMsgCallback callback, int port, int msgLength) {
		super();
		msgcallback = callback;
		ipPort = port;
		log = Logger.getLogger(this.getClass().getName());
		messageLength = msgLength;
		terminator = "NONE";
		bufferStart = "";
		bufferEnd = "";
	}

	public boolean open() {

		try {
			acceptor = new NioSocketAcceptor();
			acceptor.setDefaultLocalAddress(new InetSocketAddress(ipPort));
			rawHandler = false;
			if (prefixedString) { // Support for prefixed string

				prefixcf = new PDXCodecFactory();
				// a prefix that declares more than 1 MiB closes the session instead of being buffered
				prefixcf.setDecoderMaxDataLength(1024 * 1024);
				prefixcf.setEncoderMaxDataLength(Integer.MAX_VALUE);
				prefixcf.setEncoderPrefixLength(headerLength);
				prefixcf.setDecoderPrefixLength(headerLength);

				codecFilter = new ProtocolCodecFilter(prefixcf);
				acceptor.getFilterChain().addLast("codec", codecFilter);

			} // If our termination string is "NONE", the raw handler is used and the data is buffered
				// by checkMessageComplete... otherwise, we use the Text codec which uses the terminator string
				// and delimits input based on this.
			else if (terminator != null) {
				if (!terminator.contains("NONE")) {

					Charset encCharset = Charset.defaultCharset();
					if (charEncoding.length() > 0) {
						encCharset = Charset.forName(charEncoding);
					}

					tlcf = new TextLineCodecFactory(encCharset, LineDelimiter.UNIX, new LineDelimiter(terminator));
					tlcf.setDecoderMaxLineLength(Integer.MAX_VALUE);
					tlcf.setEncoderMaxLineLength(Integer.MAX_VALUE);
					codecFilter = new ProtocolCodecFilter(tlcf);
					acceptor.getFilterChain().addLast("codec", codecFilter);
				} else {
					rawHandler = true;
				}
			} else { // No terminator string given, so we use the default text line codec.

				tlcf = new TextLineCodecFactory();
				tlcf.setDecoderMaxLineLength(Integer.MAX_VALUE);
				tlcf.setEncoderMaxLineLength(Integer.MAX_VALUE);
				codecFilter = new ProtocolCodecFilter(tlcf);
				acceptor.getFilterChain().addLast("codec", codecFilter);
			}
			acceptor.setHandler(new ServerSocketHandler(this, rawHandler));
			acceptor.bind();
			log.info("Server TCP/IP Port Listening: " + String.valueOf(ipPort));
			isServerListening = true;
			return true;
		} catch (IOException ex) {
			log.error("Error occurred attempting to open server socket.", ex);
			return false;
		}
	}

	public boolean close() {
		acceptor.unbind();
		isServerListening = false;
		return true;
	}

	public boolean sendMsg(String msg) {
		throw new UnsupportedOperationException("Not supported. Server Sockets do not send unsolicited messages.");

	}

	private void sendRawData(IoSession sess, String message) {
		CharsetEncoder encoder = Charset.defaultCharset().newEncoder();
		IoBuffer buf = IoBuffer.allocate(message.length());
		buf.setAutoExpand(true);

		try {
			buf.putString(message, encoder);
			buf.flip();
			sess.write(buf);

		} catch (CharacterCodingException ex) {
			logError("An error occurred encoding the outgoing data stream.", ex);
		}
	}

	public boolean isServerConnected() {
		return isServerListening;
	}

	public void messageReceived(String msg, IoSession sess) {

		String retMsg = "";
		try {
			if (prefixedString) {
				log.debug("Prefixed Data Stream received from Server Connection: " + CommHelper.convertFromNonPrintableChars(msg));
				retMsg = msgcallback.msgReceived(msg);
				//send back any data that has been returned:
				if (retMsg.length() > 0) {
					sess.write(retMsg);
					log.debug("Prefixed Data Written to Server Connection: " + CommHelper.convertFromNonPrintableChars(retMsg));
				}
			} else if (rawHandler) {
				log.debug("Raw Data Received from Server Connection: " + CommHelper.convertFromNonPrintableChars(msg));
				String sendMsg = null;
				synchronized (this) {
					this.dataBuffer = (String) sess.getAttribute("dataBuffer", "");
					if (checkMessageComplete(msg)) {
						sendMsg = this.dataBuffer;
						this.dataBuffer = "";
					}
					sess.setAttribute("dataBuffer", this.dataBuffer);
				}
				if (sendMsg != null) {
					retMsg = msgcallback.msgReceived(sendMsg); //pass message received to callback for processing
					//send back any data that has been returned:
					if (retMsg.length() > 0) {
						sendRawData(sess, retMsg);
						log.debug("Data Written to Server Connection: " + CommHelper.convertFromNonPrintableChars(retMsg));
					}
				}

			} else {
				log.debug("Data Received from Server Connection: " + CommHelper.convertFromNonPrintableChars(msg) + CommHelper.convertFromNonPrintableChars(terminator));
				retMsg = msgcallback.msgReceived(msg); //pass message received to callback for processing
													 //send back any data that has been returned:
				if (retMsg.length() > 0) {
					sess.write(retMsg);
					log.debug("Data Written to Server Connection: " + CommHelper.convertFromNonPrintableChars(retMsg));
				}
			}
		} catch (Exception ex) {
			log.error("Exception thrown in message received: ", ex);
			sess.setAttribute("dataBuffer", "");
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

	private boolean checkMessageComplete(String msg) {

		boolean endFound = false;
		String tmpMsg = null;

		// lets check for the message length first, and if we have our data,
		// we're still good.
		if (messageLength > 0) {

			tmpMsg = msg;

			if (msg.length() + this.dataBuffer.length() >= messageLength) {
				// We received the data we were looking for. The string is not
				// truncated as it may hold part of the next message.
				endFound = true;
			}
		}

		// If the message buffer start string is defined, lets locate that
		// position in the buffer.
		if ((bufferStart.length() > 0) && (msg.contains(bufferStart))) {
			tmpMsg = msg.substring(msg.indexOf(bufferStart));
		} else if ((tmpMsg == null) && (this.dataBuffer.length() > 0)) {
			tmpMsg = msg;
		}

		// If the end of message string is defined and we truly do have it..
		// Lets get it tagged... If we have a length defined as well we will
		// prefer the end of buffer string.
		if ((bufferEnd.length() > 0) && (msg.contains(bufferEnd))) {
			endFound = true;
			if (tmpMsg != null) {
				tmpMsg = tmpMsg.substring(0, tmpMsg.indexOf(bufferEnd));
			} else {
				tmpMsg = msg.substring(0, msg.indexOf(bufferEnd));
			}

		}

		// finally, lets add the data to our buffer.
		if (tmpMsg != null) {
			this.dataBuffer += tmpMsg;
		}
		return endFound;
	}
}
