/*
 * Builds one MessageEncoder and one MessageDecoder when constructed and hands the same pair to
 * every session. The max-line-length setters therefore change them for all sessions that use this
 * factory.
 */
package com.lorriren.dosis.util.comm;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/** 
    Provides the message encoder and decoder for a session
 */
public class MessageCodecFactory implements ProtocolCodecFactory {

    private final MessageEncoder encoder;
    private final MessageDecoder decoder;
 
    /**
     * Both encoding and decoding use the platform default charset.
     */
    public MessageCodecFactory(String msgStart, String msgEnd, 
	    String decodeDelimiter, String encodeDelimiter) {
        encoder = new MessageEncoder(Charset.defaultCharset(), 
	      decodeDelimiter, encodeDelimiter);
        decoder = new MessageDecoder(Charset.defaultCharset(), 
		msgStart, msgEnd, decodeDelimiter,
		encodeDelimiter);
    }
    
    /**
     * Only decoding uses decodeCharset; encoding keeps the platform default and also receives
     * encodeEOM.
     */
    public MessageCodecFactory(String msgStart, String msgEnd,  
	    String decodeDelimiter, String encodeDelimiter, 
	    String encodeEOM, Charset decodeCharset) {
        encoder = new MessageEncoder(Charset.defaultCharset(), 
	      decodeDelimiter, encodeDelimiter, encodeEOM);
        decoder = new MessageDecoder(decodeCharset, 
		msgStart, msgEnd, decodeDelimiter,
		encodeDelimiter);
    }

    /**
     * The session argument is ignored.
     */
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }

    public int getEncoderMaxLineLength() {
        return encoder.getMaxLineLength();
    }
 
    public void setEncoderMaxLineLength(int maxLineLength) {
        encoder.setMaxLineLength(maxLineLength);
    }
 
    public int getDecoderMaxLineLength() {
       return decoder.getMaxLineLength();
    }
 
    public void setDecoderMaxLineLength(int maxLineLength) {
        decoder.setMaxLineLength(maxLineLength);
    }
}
