/*
 * Handles MINA session events for ClientSocket and installs a codec filter on each session as it
 * is created, chosen by the framing given at construction. After that it forwards every decoded
 * message, exception and status line to the cliSocketCallback. A positive header length selects
 * PDXCodecFactory with prefixes of that size. Otherwise a text-line codec splits input on the
 * message terminator and ends output with the encoding terminator.
 */
package com.lorriren.dosis.util.comm;

import java.nio.charset.Charset;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.SocketSessionConfig;

public class ClientSocketHandler extends IoHandlerAdapter {

    private String messageTerminator = "";
    private String encodingTerminator = "";
    private int headerLength = 0;
    private TextLineCodecFactory tlcf;
    private PDXCodecFactory prefixcf;
    private IoFilter codecFilter;

    private final cliSocketCallback clicallback;

    /**
     * Implemented by ClientSocket; the handler reports only through these three calls.
     */
    public interface cliSocketCallback {

        public void messageReceived(String msg);

        public void logError(String message, Throwable t);

        public void logMessage(String message);
    }

    public ClientSocketHandler(cliSocketCallback callback, String term) {
        super();

        clicallback = callback;
        messageTerminator = term;
        // Outgoing lines end in a newline by default, whatever the incoming terminator is.
        encodingTerminator = "\n";
    }

    public ClientSocketHandler(cliSocketCallback callback, String term, String enc) {
        super();

        clicallback = callback;
        messageTerminator = term;
        encodingTerminator = enc;
    }

    public ClientSocketHandler(cliSocketCallback callback, int headerLen) {
        super();

        clicallback = callback;
        messageTerminator = "";
        encodingTerminator = "";
        headerLength = headerLen;
    }

    @Override
    public void sessionOpened(IoSession session) {

        clicallback.logMessage("TCP/IP Session opened by client.");

    }

    @Override
    public void sessionClosed(IoSession session) {
        clicallback.logMessage("TCP/IP Session closed by client.");
    }

    @Override
    public void sessionCreated(IoSession session) {

        // Runs before the session opens, so the codec is in place for the first bytes; the codec
        // fields are rebuilt for every new session.
        if (headerLength > 0) {
            prefixcf = new PDXCodecFactory();
            prefixcf.setDecoderMaxDataLength(Integer.MAX_VALUE);
            prefixcf.setEncoderMaxDataLength(Integer.MAX_VALUE);

            prefixcf.setEncoderPrefixLength(headerLength);
            prefixcf.setDecoderPrefixLength(headerLength);

            codecFilter = new ProtocolCodecFilter(prefixcf);
        } else if (messageTerminator != null) {

            // The encoder delimiter comes first and the decoder delimiter second; e.g. term "\r"
            // with the default encoding splits input on carriage returns and ends output with a
            // newline.
            tlcf = new TextLineCodecFactory(Charset.defaultCharset(), new LineDelimiter(encodingTerminator), new LineDelimiter(messageTerminator));
            codecFilter = new ProtocolCodecFilter(tlcf);
        } else {
            // Reached only when the terminator is null; MINA's default text-line settings apply.
            tlcf = new TextLineCodecFactory();
            codecFilter = new ProtocolCodecFilter(tlcf);
        }

        ((SocketSessionConfig) session.getConfig()).setReceiveBufferSize(2048);

        // Added last in the chain, after any filters already present on the session.
        session.getFilterChain().addLast("codec", codecFilter);

        clicallback.logMessage("Session created. Remote Address:" + session.getRemoteAddress().toString());

    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {

        clicallback.logError("Client Socket Exception", cause);

        // Logs the exception, then closes gracefully so queued writes can still flush.
        session.close(false);
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        // toString gives the text handed on; for the text-line codec it is the decoded line
        // without its delimiter.
        clicallback.messageReceived(message.toString());
    }

}
