/*
 * Connects a MINA serial session to a callback that receives text and log output. The terminator
 * given to the constructor decides how input arrives. When it is non-empty, sessionCreated
 * installs a text-line codec, and messageReceived gets one decoded string per terminated line.
 * When it is empty, no codec is added, and each raw IoBuffer is decoded with the platform default
 * charset.
 */
package com.lorriren.dosis.util.comm;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;

public class SerialHandler extends IoHandlerAdapter 
{
    private final serialCallback comcallback;
    private String messageTerminator = "";
    private TextLineCodecFactory tlcf;
    private IoFilter codecFilter;
    
    public SerialHandler(serialCallback callback, String term) 
    {
        this.comcallback = callback;
        this.messageTerminator = term;
    }
    
    @Override
    public void sessionOpened(IoSession session) 
    {
        comcallback.logMessage("Session opened by client.");
    }
    @Override
    public void sessionClosed(IoSession session) {

        comcallback.logMessage("Session closed by client.");
    }

    @Override
    public void sessionCreated(IoSession session) 
    {
        // The same length test is made in messageReceived, so the two methods always agree on
        // whether a codec is present.
        if(messageTerminator.length() > 0)
        {
            // Use the line delimited codec only if one is specified
            tlcf = new TextLineCodecFactory(Charset.defaultCharset(),LineDelimiter.UNIX,new LineDelimiter(messageTerminator));
            // The factory writes outgoing lines ending in a UNIX newline and splits incoming text
            // at the given terminator.
            codecFilter = new ProtocolCodecFilter(tlcf);
            session.getFilterChain().addLast("codec",codecFilter);
            comcallback.logMessage("Session created. Remote Address:" + session.getRemoteAddress().toString());
        }
        else
            comcallback.logMessage("Terminator char not specified. No Serial session will be created.");
    }
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) 
    {
        comcallback.logError("Serial Port Exception",cause);
    }    
    
    @Override
    public void messageReceived(IoSession session, Object message)
    {
        if(messageTerminator.length() > 0)
        {
            // The codec has already decoded and split the input, so this message is a String
            // without its terminator.
            comcallback.messageReceived(message.toString(), session);
        }
        else
        {
            ByteBuffer myBuf = ((IoBuffer)message).buf();
            // Decoding reads the buffer's remaining bytes, so a message may end partway through a
            // multi-byte character.
            CharBuffer cbuf  = Charset.defaultCharset().decode(myBuf);
            comcallback.messageReceived(cbuf.toString(),session);
        }
    }
    
    
    public interface serialCallback
    {
        public void messageReceived(String msg, IoSession sess);
        public void logError(String message, Throwable t);
        public void logMessage(String message);
    }
}
