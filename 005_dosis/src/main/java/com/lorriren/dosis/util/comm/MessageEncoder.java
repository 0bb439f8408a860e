package com.lorriren.dosis.util.comm;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.textline.LineDelimiter;

/**
 * Turns each message into text, replaces decode_delimiter with encode_delimiter, and appends
 * encode_eom.
 */
public class MessageEncoder extends ProtocolEncoderAdapter {
    /**
     * The encoder is cached per session under an instance-specific key, so a CharsetEncoder is
     * never shared across sessions.
     */
    private final AttributeKey ENCODER = new AttributeKey(this.getClass(), "encoder");

    private final Charset charset;
    private final LineDelimiter decode_delimiter;
    private final LineDelimiter encode_delimiter;
    private final LineDelimiter encode_eom;


    private int maxLineLength = Integer.MAX_VALUE;

    /**
     * Creates a new instance with the current default {@link Charset},
     * UNIX delimiters and a NUL end-of-message marker.
     *
     */
    public MessageEncoder() {
        this(Charset.defaultCharset(), LineDelimiter.UNIX, LineDelimiter.UNIX, LineDelimiter.NUL);
    }

    public MessageEncoder(String decode_delimiter, String encode_delimiter) {
        this(new LineDelimiter(decode_delimiter), new LineDelimiter(encode_delimiter));
    }

    public MessageEncoder(LineDelimiter decode_delimiter, LineDelimiter encode_delimiter) {
        this(Charset.defaultCharset(), decode_delimiter, encode_delimiter, LineDelimiter.NUL);
    }

    public MessageEncoder(Charset charset) {
        this(charset, LineDelimiter.UNIX, LineDelimiter.UNIX, LineDelimiter.NUL);
    }

    public MessageEncoder(Charset charset, String decode_delimiter, String encode_delimiter) {
        this(charset, new LineDelimiter(decode_delimiter), new LineDelimiter(encode_delimiter), LineDelimiter.NUL);
    }
    
    public MessageEncoder(Charset charset, String decode_delimiter, String encode_delimiter, String encode_eom) {
        this(charset, new LineDelimiter(decode_delimiter), new LineDelimiter(encode_delimiter), new LineDelimiter(encode_eom));
    }

    /**
     * Creates a new instance.
     *
     * @param charset The {@link Charset} which will be used to encode
     *        a {@link String} into a byte buffer
     * @param decode_delimiter The delimiter to be replaced in outgoing text
     * @param encode_delimiter The delimiter written in its place
     * @param encode_eom The end-of-message marker appended to each message
     */
    public MessageEncoder(Charset charset, LineDelimiter decode_delimiter, LineDelimiter encode_delimiter, LineDelimiter encode_eom) {
        // decode_delimiter and encode_eom are not checked, so a null either one fails only when
        // encode runs.
        if (charset == null) {
            throw new IllegalArgumentException("charset");
        }

        if (encode_delimiter == null) {
            throw new IllegalArgumentException("encode_delimiter");
        }

        if (LineDelimiter.AUTO.equals(encode_delimiter)) {
            throw new IllegalArgumentException(
                    "AUTO encode_delimiter is not allowed for encoder.");
        }

        this.charset = charset;
        this.encode_delimiter = encode_delimiter;
        this.decode_delimiter = decode_delimiter;
        this.encode_eom = encode_eom;
    }

    /**
     * Returns the allowed maximum size of the encoded line.
     * If the size of the encoded line exceeds this value, the encoder
     * will throw a {@link IllegalArgumentException}.  The default value is
     * {@link Integer#MAX_VALUE}.
     */
    public int getMaxLineLength() {
        return maxLineLength;
    }

    /**
     * Sets the allowed maximum size of the encoded line.
     * If the size of the encoded line exceeds this value, the encoder
     * will throw a {@link IllegalArgumentException}.  The default value is
     * {@link Integer#MAX_VALUE}.
     */
    public void setMaxLineLength(int maxLineLength) {
        if (maxLineLength <= 0) {
            throw new IllegalArgumentException("maxLineLength: " + maxLineLength);
        }
        this.maxLineLength = maxLineLength;
    }

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
            throws Exception {
        CharsetEncoder encoder = (CharsetEncoder) session.getAttribute(ENCODER);
        if (encoder == null) {
            encoder = charset.newEncoder();
            session.setAttribute(ENCODER, encoder);
        }

        String value = message == null ? "" : message.toString();
        // decode_delimiter is replaced as plain text; an empty (AUTO) one replaces nothing.
        String decoded_value = decode_delimiter.getValue().isEmpty() ? value
                : value.replace(decode_delimiter.getValue(), encode_delimiter.getValue());
        IoBuffer buf = IoBuffer.allocate(decoded_value.length()).setAutoExpand(true);
        buf.putString(decoded_value, encoder);

        // The limit applies to the encoded body only, in bytes. The end-of-message marker is not
        // counted.
        if (buf.position() > maxLineLength) {
            throw new IllegalArgumentException("Line length: " + buf.position());
        }

        // Every message, including an empty or null one, ends with encode_eom.
        buf.putString(encode_eom.getValue(), encoder);
        buf.flip();

        out.write(buf);
    }

    public void dispose() throws Exception {
    }
}
