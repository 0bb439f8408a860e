/*
 * Receives Apache MINA session events for one client connection, installs a codec filter on each
 * new session, and relays decoded messages and log text to a callback, which ClientSocket
 * implements. The codec is fixed at construction. A header length above zero selects
 * header-prefixed framing. Otherwise a non-null message terminator selects delimited text, and if
 * neither applies the default text-line codec is used.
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

/**
 * Handles events for a TCP/IP client connection.
 */
public class ClientSocketHandler extends IoHandlerAdapter {
    
    private String messageTerminator = "";
    private String encodingTerminator = "";
    private int headerLength = 0;
    private TextLineCodecFactory tlcf;
    private PDXCodecFactory prefixcf;
    /**
     * Rebuilt on every sessionCreated, so each session gets its own filter instance.
     */
    private IoFilter codecFilter;
    private final cliSocketCallback clicallback;

    /**
     * Implemented by the connection owner; messageReceived gets each decoded frame as a string.
     */
    public interface cliSocketCallback {

        public void messageReceived(String msg);
        
        public void logError(String message, Throwable t);

        public void logMessage(String message);

    }
    
    /**
     * The send terminator defaults to newline with this constructor.
     */
    public ClientSocketHandler(ClientSocketHandler.cliSocketCallback callback, String term){
        this.clicallback = callback;
        this.messageTerminator = term;
        this.encodingTerminator = "\n";
    }
  
    public ClientSocketHandler(ClientSocketHandler.cliSocketCallback callback, String term, String enc){
        this.clicallback = callback;
        this.messageTerminator = term;
        this.encodingTerminator = enc;
    }
    
    public ClientSocketHandler(ClientSocketHandler.cliSocketCallback callback, int headerLen){
        this.clicallback = callback;
        this.messageTerminator = "";
        this.encodingTerminator = "";
        this.headerLength = headerLen;
    }
    
    @Override
    public void sessionOpened(IoSession session) {                
        this.clicallback.logMessage("TCP/IP Session opened by client.");
    }
 
    @Override
    public void sessionClosed(IoSession session) {
        this.clicallback.logMessage("TCP/IP Session closed by client.");
    }
    
    @Override
    public void sessionCreated(final IoSession session){    
        // Header framing takes precedence whenever headerLength is positive, with both data-length
        // limits raised to Integer.MAX_VALUE.
        if (this.headerLength > 0) {
            prefixcf = new PDXCodecFactory();
            prefixcf.setDecoderMaxDataLength(Integer.MAX_VALUE);
            prefixcf.setEncoderMaxDataLength(Integer.MAX_VALUE);
            prefixcf.setEncoderPrefixLength(this.headerLength);
            prefixcf.setDecoderPrefixLength(this.headerLength);
            codecFilter = new ProtocolCodecFilter(prefixcf);
        }
        else if (this.messageTerminator != null) {
            // TextLineCodecFactory takes the encoding delimiter before the decoding delimiter, so
            // encTerm ends outgoing text and msgTerm splits incoming text. Null or empty strings
            // leave NUL as the delimiter. For example, term "\r" with the two-argument constructor
            // splits input on carriage return and ends each sent line with newline.
            LineDelimiter encTerm = LineDelimiter.NUL;
            LineDelimiter msgTerm = LineDelimiter.NUL;
            if (this.encodingTerminator != null && !this.encodingTerminator.isEmpty()) {
                encTerm = new LineDelimiter(this.encodingTerminator); 
            }
            if (this.messageTerminator != null && !this.messageTerminator.isEmpty()) {
                msgTerm = new LineDelimiter(this.messageTerminator);
            }
            // Text is encoded and decoded with the platform default charset.
            this.tlcf = new TextLineCodecFactory(Charset.defaultCharset(),encTerm,msgTerm);     
            codecFilter = new ProtocolCodecFilter(this.tlcf);
        } else {
            // Reached only when the message terminator is null.
            this.tlcf = new TextLineCodecFactory();
            codecFilter = new ProtocolCodecFilter(this.tlcf);
        }
          
        ((SocketSessionConfig)session.getConfig()).setReceiveBufferSize(2048);
        // Added when the session is created, before sessionOpened, so every message passes through
        // the codec.
        session.getFilterChain().addLast( "codec", codecFilter );
        this.clicallback.logMessage("Session created. Remote Address:" + session.getRemoteAddress().toString());
    }
    
    @Override
    public void exceptionCaught( IoSession session, Throwable cause ){
        this.clicallback.logError("Client Socket Exception",cause);
        // close(false) lets pending writes flush before the session ends.
        session.close(false);
    }
    
    @Override
    public void messageReceived(IoSession session, Object message) {
        // The text-line codec delivers a String; any other decoded object is passed on in its
        // toString form.
        this.clicallback.messageReceived(message.toString());
    }    
}
