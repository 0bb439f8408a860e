/*
 * Listens on one TCP port with MINA and passes each incoming message to an Io.recMsgCallback,
 * writing any non-empty reply back to the same connection. The constructor chosen fixes the
 * framing mode, and open() turns it into a filter chain: a length-prefix codec, a start/end
 * message codec, a text-line codec, or no codec for raw data. In raw mode messageReceived gathers
 * chunks per session under the DATA_BUFFER attribute, and checkMessageComplete decides when a
 * fixed length, an end string or an idle reader ends a message; readerIdle delivers what is left.
 * Settings such as ip_read_idle must be in place before open, which builds and binds the acceptor
 * that close unbinds.
 */
package com.lorriren.dosis.util.comm;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class ServerSocket extends Io implements ServerSocketHandler.svrSocketCallback
{ 
    static Logger log;
    private int    ipPort;
    /**
     * Chooses the framing in open: null gives MINA's default text-line codec, any value containing
     * NONE gives raw mode, and anything else is the input line delimiter. Every constructor
     * overwrites this default.
     */
    private String decode_line_delimiter = "\r";
    /**
     * Passed to the text-line and message codecs as the delimiter for outgoing data.
     */
    private String encode_line_delimiter = "\r";
    /**
     * With both strings non-empty and a real delimiter, open selects MessageCodecFactory; in raw
     * mode checkMessageComplete uses them to cut messages out of the stream.
     */
    private String bufferStart;
    private String bufferEnd;    
    private TextLineCodecFactory tlcf;
    private PDXCodecFactory      prefixcf;
    private MessageCodecFactory  msgcf;
    private IoFilter         codecFilter;
    private NioSocketAcceptor    acceptor;
    private boolean isServerListening = false;
    private final Io.recMsgCallback msgcallback;
    /**
     * Set by open only when no codec is installed; it tells ServerSocketHandler and
     * messageReceived to treat input as raw chunks.
     */
    private boolean rawHandler = false;
    /**
     * Session attribute key for the raw data gathered so far, so each connection buffers
     * separately from the others.
     */
    private static final String DATA_BUFFER = "dataBuffer";
    /**
     * When above zero, raw data counts as one message once this many characters are buffered.
     */
    private int     messageLength = 0;
    private boolean prefixedString = false;
    /**
     * Prefix length given to both sides of PDXCodecFactory; it stays 4 unless the prefixed
     * constructor sets it.
     */
    private int     headerLength = 4;
    private Object  ioContext;
    /**
     * Reader-idle time handed to MINA by open. 0 turns idle events off, and it also makes every
     * raw chunk a complete message when neither a length nor an end string is set.
     */
    private int     ip_read_idle;
    /**
     * Only passed on to MessageCodecFactory.
     */
    private String  serverEOM = "";
    /**
     * Charset name for the text codecs; null or empty means the platform default.
     */
    private String  charEncoding = "";

    public int getIp_read_idle()
    {
        return ip_read_idle;
    }

    /**
     * Takes effect on the session config only at the next open, but checkMessageComplete reads it
     * for every raw chunk.
     */
    public void setIp_read_idle(int ip_read_idle)
    {
        this.ip_read_idle = ip_read_idle;
    }
    
    public ServerSocket(Object ioContext, 
                        Io.recMsgCallback callback, 
                        int port)
    {
        this.ioContext = ioContext;
        msgcallback = callback;
        ipPort  = port;
        log = Logger.getLogger(this.getClass().getName());
        
        // Reads lines ending in a line feed, while replies keep the carriage-return default of
        // encode_line_delimiter.
        decode_line_delimiter  = "\n";
        bufferStart = null;
        bufferEnd   = null;        
    }
    
    public ServerSocket(Object ioContext, 
                        Io.recMsgCallback callback, 
                        int port, 
                        String decode_line_delimiter)
    {
        this.ioContext = ioContext;
        msgcallback  = callback;
        ipPort       = port;
        log          = Logger.getLogger(this.getClass().getName());

        this.decode_line_delimiter = decode_line_delimiter;
        bufferStart = null;
        bufferEnd   = null;        
    }
    
    public ServerSocket(Object ioContext, 
                        Io.recMsgCallback callback, 
                        int port, 
                        boolean prefixed,
                        int headerlen)
    {
        this.ioContext = ioContext;
        msgcallback  = callback;
        ipPort = port;
        log = Logger.getLogger(this.getClass().getName());

        // NONE would select raw mode, but open checks prefixedString first, so this constructor
        // gets the prefix codec when prefixed is true and plain raw mode when it is false.
        decode_line_delimiter = "NONE";
        bufferStart = "";
        bufferEnd   = "";
        
        prefixedString = prefixed;
        headerLength = headerlen;
    }    
    
    public ServerSocket(Object ioContext, 
                        Io.recMsgCallback callback, 
                        int port, 
                        String decode_line_delimiter, 
                        String encode_line_delimiter,
                        String msgStart,
                        String msgEnd,
                        String serverEOM,
                        String charEncoding)
    {
        this.ioContext = ioContext;
        msgcallback  = callback;
        ipPort  = port;
        log = Logger.getLogger(this.getClass().getName());
        
        this.decode_line_delimiter  = decode_line_delimiter;
        this.encode_line_delimiter  = encode_line_delimiter;
        this.bufferStart = msgStart;
        this.bufferEnd   = msgEnd;    
        this.serverEOM = serverEOM;
        this.charEncoding = charEncoding;
    }
    
    public ServerSocket(Object ioContext, 
                        Io.recMsgCallback callback, 
                        int port, 
                        int msgLength)
    {
        this.ioContext = ioContext;
        msgcallback = callback;
        ipPort = port;
        log = Logger.getLogger(this.getClass().getName());

        // Raw mode with no end string: checkMessageComplete ends a message once msgLength
        // characters have gathered.
        this.messageLength = msgLength;
        decode_line_delimiter = "NONE";
        bufferStart = "";
        bufferEnd   = "";
    }
    
    /**
     * Constructors without a context object, for callbacks of the msgReceived(String) form. Text
     * lines are read up to the terminator and replies end with a UNIX line feed.
     */
    public ServerSocket(Io.recMsgCallback callback, int port, boolean prefixed, int headerlen)
    {
        this(null, callback, port, prefixed, headerlen);
    }

    public ServerSocket(Io.recMsgCallback callback, int port, int msgLength)
    {
        this(null, callback, port, msgLength);
    }

    public ServerSocket(Io.recMsgCallback callback, int port, String term, String encoding)
    {
        // Replies end with a line feed, and no start or end strings are set, so open uses the
        // text-line codec in the given charset.
        this(null, callback, port, term, "\n", null, null, "", encoding);
    }

    /**
     * The start and end strings cut raw data (term "NONE") into messages; text lines ignore them.
     */
    public ServerSocket(Io.recMsgCallback callback, int port, String term, String msgStart, String msgEnd)
    {
        // With a text delimiter the start and end strings become empty, so open stays on the
        // text-line codec; for example, term "\r" with "<" and ">" still reads plain lines ending
        // in "\r".
        this(null, callback, port, term, "\n",
             isRaw(term) ? msgStart : "", isRaw(term) ? msgEnd : "", "", "");
    }

    /**
     * Applies the same test as open: NONE anywhere in the string, as in "NONE" or "NONE:x", means
     * raw, and null does not.
     */
    private static boolean isRaw(String term)
    {
        return term != null && term.contains("NONE");
    }
    
    public boolean open()
    {
        try
        {
            // One I/O processor serves every connection, and the address binds all local
            // interfaces on ipPort.
            acceptor = new NioSocketAcceptor(1);
            acceptor.setDefaultLocalAddress(new InetSocketAddress(ipPort));
            
            // Reset on each open; only the raw branch below sets it again.
            rawHandler = false;
            
            if(prefixedString)
            {
                prefixcf = new PDXCodecFactory();
                // a prefix that declares more than 1 MiB closes the session instead of being buffered
                prefixcf.setDecoderMaxDataLength(1024 * 1024);
                // Outgoing replies have no size cap; only the decoder is limited.
                prefixcf.setEncoderMaxDataLength(Integer.MAX_VALUE);
                prefixcf.setEncoderPrefixLength(headerLength);
                prefixcf.setDecoderPrefixLength(headerLength);
                codecFilter = new ProtocolCodecFilter(prefixcf);
                acceptor.getFilterChain().addLast("codec",codecFilter);
            }
            else
            {

                Charset encCharset = Charset.defaultCharset();

                // charEncoding must name a charset the JVM supports, because Charset.forName
                // throws an unchecked exception otherwise and open catches only IOException types.
                if(charEncoding != null && charEncoding.length() > 0)
                    encCharset = Charset.forName(charEncoding);

                if(decode_line_delimiter != null)
                {
                    if(!(decode_line_delimiter.contains("NONE")))
                    {
                        // Both strings must be non-empty. Constructors that pass null or empty
                        // ones get the text-line codec instead.
                        if(bufferStart != null && bufferEnd != null && bufferStart.length() > 0 && bufferEnd.length() > 0)
                        {
                            msgcf = new MessageCodecFactory(bufferStart,bufferEnd, decode_line_delimiter,encode_line_delimiter,serverEOM,encCharset);
                            codecFilter = new ProtocolCodecFilter(msgcf);
                            acceptor.getFilterChain().addLast("codec",codecFilter);                        
                        }
                        else
                        {
                           log.info("encode_line_delimiter:" + CommHelper.convertFromNonPrintableChars(encode_line_delimiter));
                           log.info("decode_line_delimiter:" + CommHelper.convertFromNonPrintableChars(decode_line_delimiter));
                           tlcf = new TextLineCodecFactory(encCharset,new LineDelimiter(encode_line_delimiter),new LineDelimiter(decode_line_delimiter));
                           // 4096 is the codec's line limit for both decoding and encoding.
                           tlcf.setDecoderMaxLineLength(4096);
                           tlcf.setEncoderMaxLineLength(4096);                        
                           codecFilter = new ProtocolCodecFilter(tlcf);
                           acceptor.getFilterChain().addLast("codec",codecFilter);
                        }
                    }
                    else
                    { // no line delimiter, so assume any incoming stream is raw data and not a string message.
                        rawHandler = true;
                    }
                }
                else
                {
                    // A null delimiter falls back to MINA's default text-line codec, with the same
                    // 4096 limits.
                    tlcf = new TextLineCodecFactory();
                    tlcf.setDecoderMaxLineLength(4096);
                    tlcf.setEncoderMaxLineLength(4096);
                    codecFilter = new ProtocolCodecFilter(tlcf);
                    acceptor.getFilterChain().addLast("codec",codecFilter);                
                }     
                
            }
            
            // rawHandler must be settled before this line, because the handler receives it when it
            // is built.
            acceptor.setHandler(new ServerSocketHandler(this,rawHandler));
            
            // The time is in seconds, and 0 turns reader-idle events off, so readerIdle never
            // fires.
            acceptor.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, ip_read_idle);

            // Binding comes last, so no connection arrives before the chain and handler are in
            // place.
            acceptor.bind();
            
            log.info("Server TCP/IP Port Listening: " + String.valueOf(ipPort));
            // Set only after a successful bind, so a failed open leaves it false.
            isServerListening = true;
            return true;
        }
        catch(BindException ex)
        {
            // BindException is caught before its parent IOException, so a port that is already in
            // use gets a warning instead of an error.
            log.warn("BindException:" + ex.getMessage() + ". For port:" + ipPort);
            return false;
        }
        catch(IOException ex)
        {
            log.error("Error occurred attempting to open server socket port:" + ipPort,ex);
            return false;
        }
    }
    
    public boolean close()
    {
        // Needs a prior open, since open creates the acceptor.
        acceptor.unbind();
        isServerListening = false;
        return true;
    }

    
    public boolean sendMsg(String msg)
    {
        // Always throws; replies are written only from messageReceived and readerIdle.
        throw new UnsupportedOperationException("Not supported. Server Sockets do not send unsolicited messages.");
    }

    private void sendRawData(IoSession sess, String message)
    {
        CharsetEncoder encoder = Charset.defaultCharset().newEncoder();
        
        // Raw replies use the platform default charset and get no terminator. The buffer starts at
        // one byte per character and grows for wider encodings.
        IoBuffer buf = IoBuffer.allocate(message.length()).setAutoExpand(true);
        
        try
        {
            buf.putString(message,encoder);
            buf.flip();
            sess.write(buf);
        }
        catch(CharacterCodingException ex)
        {
            // If encoding fails, the reply is logged and dropped.
            logError("An error occurred encoding the outgoing data stream.",ex);
        }
        
    }
    
    public boolean isServerConnected()
    {
        return isServerListening;
    }
    
    public void messageReceived(String msg, IoSession sess)
    {
        String retMsg = "";
        try
        {

            // Prefixed and text modes pass each decoded msg straight to the callback; only raw
            // mode gathers chunks first.
            if(prefixedString)
            {
                log.debug("Prefixed Data Stream received from Server Connection[" + ipPort + "]: " + CommHelper.convertFromNonPrintableChars(msg));
                retMsg = msgcallback.msgReceived(ioContext,msg);
                
                if(retMsg != null && retMsg.length() > 0)
                {
                    sess.write(retMsg);
                    log.debug("Prefixed Data Written to Server Connection[" + ipPort + "]: " + CommHelper.convertFromNonPrintableChars(retMsg));
                }
            }
            else
            {
                if(rawHandler)
                {
                    log.debug("Raw Data Received from Server Connection[" + ipPort + "]: " + CommHelper.convertFromNonPrintableChars(msg));
                    if(checkMessageComplete(msg,sess))
                    { // if message is complete, fire off to application layer
                        String sendMsg = (String) sess.getAttribute(DATA_BUFFER, "");
                        sess.setAttribute(DATA_BUFFER, ""); // clear buffer before sending to application.
                        retMsg = msgcallback.msgReceived(ioContext,sendMsg);
                        if(retMsg != null && retMsg.length() > 0)
                        {
                            // Raw sessions have no codec, so the reply is encoded to bytes here
                            // instead of being written as a String.
                            sendRawData(sess,retMsg);
                            log.debug("Data Written to Server Connection[" + ipPort + "]: " + CommHelper.convertFromNonPrintableChars(retMsg));
                        }
                        // Cleared a second time after the reply has been sent.
                        sess.setAttribute(DATA_BUFFER, "");
                    }
                }
                else
                {
                    log.debug("Data Received from Server Connection[" + ipPort + "]: " + CommHelper.convertFromNonPrintableChars(msg));
                    retMsg = msgcallback.msgReceived(ioContext,msg);
                    if(retMsg != null && retMsg.length() > 0)
                    {
                        sess.write(retMsg);
                        log.debug("Data Written to Server Connection[" + ipPort + "]: " + CommHelper.convertFromNonPrintableChars(retMsg));
                    }
                }                
            }
        }
        catch(Exception ex)
        {
            log.error("Exception thrown in message received: ",ex);
            // Any failure, for example from the callback, empties the raw buffer so the next chunk
            // starts a new message.
            sess.setAttribute(DATA_BUFFER, "");
        }
    }
    
    public void logError(String message, Throwable t)
    {
        log.error(message,t);
    }
    
    public void logMessage(String message)
    {
        log.debug(message);
    }

    /**
     * No work is needed when a session is created, opened or closed, or goes write-idle.
     */
    @Override
    public void sessionCreated(IoSession session) 
    {
    }

    @Override
    public void sessionOpened(IoSession session) 
    {
    }

    @Override
    public void sessionClosed(IoSession session) 
    {
    }

    @Override
    public void writerIdle(IoSession sess) 
    {
    }    
    
    /**
     * Covers raw mode with no length or end string and a non-zero ip_read_idle, where chunks wait
     * in the buffer. Unlike messageReceived, the buffer is cleared after the callback returns.
     */
    @Override
    public void readerIdle(IoSession sess) 
    {
        // flush any partially buffered raw data to the application once the reader goes idle
        String buffered = (String) sess.getAttribute(DATA_BUFFER, "");
        if(buffered.length() > 0)
        {
            String retMsg = msgcallback.msgReceived(ioContext,buffered);
            sess.setAttribute(DATA_BUFFER, "");
            if(retMsg.length() > 0)
            {
                // The reply is written as a String, through whatever codec the session has.
                sess.write(retMsg);
                log.debug("Data Written to Server Connection[" + ipPort + "]: " + CommHelper.convertFromNonPrintableChars(retMsg));
            }
        }
    }
    
    /**
     * Appends the usable part of msg to the session's DATA_BUFFER and returns true once the buffer
     * holds a whole message; messageReceived then takes the buffer and clears it. A message ends
     * at a fixed length, at an end string, or, when neither is set, right away if there is no idle
     * timeout.
     */
    private boolean checkMessageComplete(String msg, IoSession sess)
    {
        boolean endFound = false;
        String tmpMsg = null;
        String buffered = (String) sess.getAttribute(DATA_BUFFER, "");
        log.debug("Incoming msg len:" + msg.length() + ", buffered len:" + buffered.length()+ ", Fixed Message Length:" + messageLength);

        if(messageLength > 0)
        {
            // we are receiving a fixed message size, so check to see if the message received
            // matching message length
            tmpMsg = msg;
            // The whole chunk is kept even past the length. With length 10 and 4 characters
            // buffered, a 6-character msg reaches 10 and all 10 go out; an 8-character msg sends
            // all 12.
            if((msg.length() + buffered.length()) >= messageLength)
            { // if buffered plus received data reach the message length, consider end of message
                endFound = true;
            }
        }

        // For example, start "<" with msg "xx<AB" keeps "<AB"; the start string itself is
        // included.
        if(bufferStart != null && bufferStart.length() > 0 && msg.contains(bufferStart))
        { // data before the start string is dropped
            tmpMsg = msg.substring(msg.indexOf(bufferStart));
        }
        else if(tmpMsg == null && buffered.length() > 0)
        { // a later chunk of a message already started
            tmpMsg = msg;
        }

        if(bufferEnd != null && bufferEnd.length() > 0)
        { // search for an ending string only if one is specified for the port.
            if(msg.contains(bufferEnd))
            {
                endFound = true;
                tmpMsg = (tmpMsg != null ? tmpMsg : msg);
                // Text from the end string onward is dropped. After "<AB" is buffered, msg "CD>yy"
                // stores "CD", so the message is "<ABCD" without its end string.
                tmpMsg = tmpMsg.substring(0, tmpMsg.indexOf(bufferEnd));
            }                    
        }

        // With neither a length nor an end string, the whole chunk is kept and any start-string
        // trim is undone. It ends the message at once when ip_read_idle is 0; otherwise chunks
        // usually gather until readerIdle delivers them.
        if(messageLength == 0 && (bufferEnd == null || bufferEnd.length() == 0))
        {
            if(ip_read_idle == 0 || sess.isIdle(IdleStatus.READER_IDLE))
                endFound = true;
            tmpMsg = msg;
        }

        // tmpMsg stays null, and the chunk is not stored, when an end string is set, the chunk
        // holds neither it nor the start string, and nothing is buffered yet.
        if(tmpMsg != null)
           sess.setAttribute(DATA_BUFFER, buffered + tmpMsg);

        return endFound;
    }
    
}
