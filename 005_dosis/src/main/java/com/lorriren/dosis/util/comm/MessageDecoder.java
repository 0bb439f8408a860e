/*
 * Splits a byte stream into messages that open with a start marker and close with an end marker,
 * and passes each one on as a string. decode feeds every byte through a small state machine. Its
 * counters (partial start, end and delimiter matches, and whether a message is open) are kept in a
 * per-session Context, so a marker split across two reads still matches. Inside a message, each
 * run of the encode delimiter bytes is replaced by the decode delimiter bytes, and the text, both
 * markers included, is collected until the end marker completes. Bytes outside a message go to a
 * trash buffer and are only logged; finishDecode and startMessage log and clear leftover data, and
 * dispose drops the session's Context.
 */
package com.lorriren.dosis.util.comm;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.RecoverableProtocolDecoderException;
import org.apache.mina.filter.codec.textline.LineDelimiter;

public class MessageDecoder implements ProtocolDecoder {

    private static final Logger log = Logger.getLogger(MessageDecoder.class.getName());
    /**
     * Session attribute key under which each session's Context is stored; it is an instance field,
     * so the key belongs to this decoder object.
     */
    private final AttributeKey CONTEXT = new AttributeKey(this.getClass(), "context");
    private final Charset charset;
    private final LineDelimiter decodeDelimiter;
    private final LineDelimiter encodeDelimiter;
    private final LineDelimiter msgStart;
    private final LineDelimiter msgEnd;
    /**
     * Marker and delimiter strings are encoded once in the constructor with the chosen charset, so
     * decode can compare raw bytes by absolute index; each buffer's limit is the encoded byte
     * length.
     */
    private IoBuffer encodeDelimBuf;
    private IoBuffer decodeDelimBuf;
    private IoBuffer msgStartBuf;
    private IoBuffer msgEndBuf;
    /**
     * @see #setMaxLineLength(int)
     */
    private int maxLineLength = 4 * 1024;
    /**
     * Initial capacity of each session's message and trash buffers; both auto-expand, so this is
     * not a size limit. It is read only when a Context is created, so changing it affects only
     * sessions that have no Context yet.
     */
    private int bufferLength = 4 * 1024;

    public MessageDecoder(Charset charset, String msgStart, String msgEnd, String decodeDelimiter, String encodeDelimiter) {
        this(charset, new LineDelimiter(msgStart), new LineDelimiter(msgEnd), new LineDelimiter(decodeDelimiter), new LineDelimiter(encodeDelimiter));
    }

    /**
     * Only charset and decodeDelimiter are checked here; msgStart, msgEnd and encodeDelimiter are
     * dereferenced below, so they must be non-null too.
     */
    public MessageDecoder(Charset charset, LineDelimiter msgStart, LineDelimiter msgEnd, LineDelimiter decodeDelimiter, LineDelimiter encodeDelimiter) {
        if (charset == null) {
            throw new IllegalArgumentException("charset parameter shuld not be null");
        }
        if (decodeDelimiter == null) {
            throw new IllegalArgumentException("delimiter parameter should not be null");
        }

        this.charset = charset;
        this.decodeDelimiter = decodeDelimiter;
        this.encodeDelimiter = encodeDelimiter;
        this.msgStart = msgStart;
        this.msgEnd = msgEnd;

        if (encodeDelimBuf == null) {
            IoBuffer tmp = IoBuffer.allocate(2).setAutoExpand(true);
            try {
                tmp.putString(encodeDelimiter.getValue(), charset.newEncoder());
            } catch (CharacterCodingException cce) {
            }
            tmp.flip();
            encodeDelimBuf = tmp;
        }

        if (decodeDelimBuf == null) {
            IoBuffer tmp = IoBuffer.allocate(2).setAutoExpand(true);
            try {
                tmp.putString(decodeDelimiter.getValue(), charset.newEncoder());
            } catch (CharacterCodingException cce) {
            }
            tmp.flip();
            decodeDelimBuf = tmp;
        }

        if (msgStartBuf == null) {
            // Capacity is the character count plus one; with auto-expand on, encodings that use
            // several bytes per character still fit.
            IoBuffer tmp = IoBuffer.allocate(msgStart.getValue().length()+1).setAutoExpand(true);
            try {
                tmp.putString(msgStart.getValue(), charset.newEncoder());
            } catch (CharacterCodingException cce) {
            }
            tmp.flip();
            msgStartBuf = tmp;
        }
        
        if (msgEndBuf == null) {
            IoBuffer tmp = IoBuffer.allocate(msgEnd.getValue().length()+1).setAutoExpand(true);
            try {
                tmp.putString(msgEnd.getValue(), charset.newEncoder());
            } catch (CharacterCodingException cce) {
            }
            tmp.flip();
            msgEndBuf = tmp;
        }
    }

    public int getMaxLineLength() {
        return maxLineLength;
    }

    /**
     * Caps the bytes kept for one message and the size at which trash is logged and cleared; it is
     * read on every append, so it applies to existing sessions at once.
     */
    public void setMaxLineLength(int maxLineLength) {
        if (maxLineLength <= 0) {
            throw new IllegalArgumentException(
                    "maxLineLength (" + maxLineLength + ") should be a positive value");
        }
        this.maxLineLength = maxLineLength;
    }

    public void setBufferLength(int bufferLength) {
        if (bufferLength <= 0) {
            throw new IllegalArgumentException(
                    "bufferLength (" + bufferLength + ") should be a positive value");
        }
        this.bufferLength = bufferLength;
    }

    public int getBufferLength() {
        return bufferLength;
    }

    /**
     * Creates the session's Context lazily on the first decode or finishDecode, sized from the
     * current bufferLength.
     */
    private Context getContext(IoSession session) {
        Context ctx;
        ctx = (Context) session.getAttribute(CONTEXT);
        if (ctx == null) {
            ctx = new Context(bufferLength);
            session.setAttribute(CONTEXT, ctx);
        }
        return ctx;
    }

    /**
     * Logs and clears any bytes seen outside a message and any unfinished message; nothing is
     * written to out, so a message whose end marker never arrived is lost.
     */
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
        Context ctx = getContext(session);
        ctx.dumpTrash();
        ctx.dumpBuf();

    }

    public void dispose(IoSession session) throws Exception {
        Context ctx = (Context) session.getAttribute(CONTEXT);
        if (ctx != null) {
            session.removeAttribute(CONTEXT);
        }
    }

    /**
     * Consumes all of in. Example with start "<", end ">", encode delimiter "\r" and decode
     * delimiter "\n": input x<a\rb> puts x in trash, opens a message at <, stores a, turns \r into
     * \n, stores b and >, and on > completes the end marker and writes "<a\nb>".
     */
    public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        Context ctx = getContext(session);
        // The match state is copied into locals for the loop and stored back into the Context
        // after it.
        int delimiterMatchCount = ctx.getDelimiterMatchCount();
        int msgStartMatchCount = ctx.getMsgStartMatchCount();
        int msgEndMatchCount = ctx.getMsgEndMatchCount();
        boolean inMessage = ctx.isInMessage();
        int oldPos = in.position();
        int oldLimit = in.limit();
        byte b;

        while (in.hasRemaining()) {
            b = in.get();
            // This byte breaks a partial start match. Inside a message the bytes matched so far
            // were data and are appended; outside one they are dropped. The count resets so the
            // same byte can begin a new start match just below.
            if (msgStartMatchCount > 0 && msgStartBuf.get(msgStartMatchCount) != b) {
                if (inMessage) {
                    ctx.append(msgStartBuf.getSlice(0, msgStartMatchCount));
                }
                msgStartMatchCount = 0;
            }
            //Wait for the start characters to begin gathering data
            if (msgStartBuf.get(msgStartMatchCount) == b) {
                msgStartMatchCount++;
                // A full start marker opens a new message even when one is already open;
                // startMessage logs the unfinished one and seeds the buffer with the start marker
                // bytes.
                if (msgStartMatchCount == msgStartBuf.limit()) {
                    inMessage = true;
                    msgStartMatchCount = 0;
                    ctx.startMessage(msgStartBuf.duplicate());
                }
            } else if (inMessage) {

                // Incoming encode delimiter bytes are matched one by one and, once complete,
                // replaced by the decode delimiter bytes; matched bytes are held back until the
                // match completes or fails.
                if (encodeDelimBuf.get(delimiterMatchCount) == b) {
                    delimiterMatchCount++;
                    if (delimiterMatchCount == encodeDelimBuf.limit()) {
                        //write out the new delimiter
                        delimiterMatchCount = 0;
                        ctx.append(decodeDelimBuf.duplicate());
                    }
                } else {
                    //write out the old stuff
                    if (delimiterMatchCount > 0) {
                        // On a failed match the held-back bytes are written unchanged, then the
                        // current byte; the current byte is not tested as the start of a new
                        // delimiter match.
                        ctx.append(encodeDelimBuf.getSlice(0, delimiterMatchCount));
                        delimiterMatchCount = 0;
                    }
                    ctx.append(b);
                }
                // The end marker is matched on every raw byte in a message, independently of
                // delimiter replacement, and its bytes have already been appended, so the emitted
                // text ends with the end marker.
                if (msgEndBuf.get(msgEndMatchCount) == b) {
                    msgEndMatchCount++;
                    if (msgEndMatchCount == msgEndBuf.limit()) {
                        msgEndMatchCount = 0;
                        inMessage = false;
                        // overflowPosition is non-zero once the message grew past maxLineLength;
                        // in that case the buffer does not hold a complete message.
                        boolean readFinishedLine = ctx.getOverflowPosition() == 0;
                        if (readFinishedLine) {
                            IoBuffer buf = ctx.getBuffer();
                            buf.flip();
                            try {
                                // The session's CharsetDecoder turns the buffered bytes into the
                                // string; the buffer is cleared even if decoding or writeText
                                // throws.
                                writeText(session, buf.getString(ctx.getDecoder()),
                                        out);
                            } finally {
                                buf.clear();
                            }
                        } else {
                            int overflowPosition = ctx.getOverflowPosition();
                            // On overflow, the match counters and the decoder are reset and the
                            // oversized message is reported as a recoverable error carrying the
                            // overflow position; the throw leaves the loop before the state below
                            // is stored.
                            ctx.reset();
                            throw new RecoverableProtocolDecoderException(
                                    "Line is too long: " + overflowPosition);
                        }
                    }
                } else {
                    // On a mismatch the end match restarts at 1 if this byte is the marker's first
                    // byte, else at 0; a longer partial overlap is not tracked.
                    msgEndMatchCount = msgEndBuf.get(0) == b ? 1 : 0;
                }

            } else {
                //Throw the Trash out
                ctx.getTrashBuffer().put(b);
                // Trash is logged and cleared whenever it reaches maxLineLength bytes, so the
                // bytes between messages never grow it past that size.
                if (ctx.getTrashBuffer().position() >= maxLineLength) {
                    ctx.dumpTrash();
                }
            }
        }
        // delimiterMatchCount is stored back, so a delimiter split across two reads resumes
        // its match with the next call.
        ctx.setDelimiterMatchCount(delimiterMatchCount);
        ctx.setMsgStartMatchCount(msgStartMatchCount);
        ctx.setMsgEndMatchCount(msgEndMatchCount);
        ctx.setInMessage(inMessage);
    }

    /**
     * Hook for delivering each completed message; a subclass can override it to change or filter
     * what reaches out.
     */
    protected void writeText(IoSession session, String text, ProtocolDecoderOutput out) {
        out.write(text);
    }

    /**
     * Per-session decoding state: the message buffer, the trash buffer, a CharsetDecoder and the
     * match counters that decode stores between calls.
     */
    private class Context {

        private final CharsetDecoder decoder;
        private final IoBuffer buf;
        private final IoBuffer trashBuf;
        private int delimiterMatchCount = 0;
        private int msgStartMatchCount = 0;
        private int msgEndMatchCount = 0;
        /**
         * Zero while the message fits. Otherwise it holds the byte count at the point of overflow,
         * increased by each discarded chunk, so zero also means no overflow.
         */
        private int overflowPosition = 0;
        private boolean inMessage = false;

        private Context(int bufferLength) {
            decoder = charset.newDecoder();
            buf = IoBuffer.allocate(bufferLength).setAutoExpand(true);
            trashBuf = IoBuffer.allocate(bufferLength).setAutoExpand(true);
        }

        public boolean isInMessage() {
            return inMessage;
        }

        public void setInMessage(boolean inMessage) {
            this.inMessage = inMessage;
        }

        public CharsetDecoder getDecoder() {
            return decoder;
        }

        public IoBuffer getTrashBuffer() {
            return trashBuf;
        }

        public IoBuffer getBuffer() {
            return buf;
        }

        public int getOverflowPosition() {
            return overflowPosition;
        }

        public int getDelimiterMatchCount() {
            return delimiterMatchCount;
        }

        public void setDelimiterMatchCount(int matchCount) {
            this.delimiterMatchCount = matchCount;
        }

        /**
         * @return the msgStartMatchCount
         */
        public int getMsgStartMatchCount() {
            return msgStartMatchCount;
        }

        /**
         * @param msgStartMatchCount the msgStartMatchCount to set
         */
        public void setMsgStartMatchCount(int msgStartMatchCount) {
            this.msgStartMatchCount = msgStartMatchCount;
        }

        /**
         * @return the msgEndMatchCount
         */
        public int getMsgEndMatchCount() {
            return msgEndMatchCount;
        }

        /**
         * @param msgEndMatchCount the msgEndMatchCount to set
         */
        public void setMsgEndMatchCount(int msgEndMatchCount) {
            this.msgEndMatchCount = msgEndMatchCount;
        }

        public void dumpTrash() {
            // Logs only when the trash holds more bytes than the stored start-match count.
            if (trashBuf.position() > msgStartMatchCount) {
                trashBuf.flip();
                try {
                    log.debug("PMIS Message Data Skipped. Data found between End and Start:" 
                            + CommHelper.convertFromNonPrintableChars(trashBuf.getString(getDecoder())));
                } catch (CharacterCodingException ex) {
                    log.error("Failed to convert Trash data to printable chars");
                }
            }
            trashBuf.clear();
        }

        public void dumpBuf() {
            // Data left here belongs to an opened message whose end marker never arrived.
            if (buf.position() > 0) {
                buf.flip();
                try {
                    log.debug("PMIS Message Data Skipped. End Missing, Data found between 2 Starts:"
                            + CommHelper.convertFromNonPrintableChars(buf.getString(getDecoder())));
                } catch (CharacterCodingException ex) {
                    log.error("Failed to convert Skipped data to printable chars");
                }
            }
            buf.clear();
        }

        /**
         * Runs when a full start marker is seen. Earlier trash and any unfinished message are
         * logged and dropped, all counters and the decoder are reset, and the start marker bytes
         * become the first bytes of the new message.
         */
        public void startMessage(IoBuffer msgStart) {
            dumpTrash();
            dumpBuf();
            overflowPosition = 0;
            delimiterMatchCount = 0;
            msgStartMatchCount = 0;
            msgEndMatchCount = 0;
            this.decoder.reset();
            buf.put(msgStart);
        }

        /**
         * Clears the counters and overflow state but leaves buf alone; the overflow paths in both
         * append methods already cleared it.
         */
        public void reset() {
            overflowPosition = 0;
            delimiterMatchCount = 0;
            msgStartMatchCount = 0;
            msgEndMatchCount = 0;
            this.decoder.reset();
        }

        public void append(byte b) {
            if (overflowPosition == 0) {
                // Overflow begins when a byte arrives while the buffer already holds maxLineLength
                // bytes. For example, with 4096 the byte arriving at position 4096 sets
                // overflowPosition to 4096, clears the buffer and is dropped, as is every byte
                // after it.
                if (buf.position() > (maxLineLength - 1)) {
                    overflowPosition = buf.position();
                    buf.clear();
                } else {
                    buf.put(b);
                }
            }
        }

        public void append(IoBuffer in) {
            if (overflowPosition != 0) {
                discard(in);
            } else if (buf.position() > maxLineLength - in.remaining()) {
                overflowPosition = buf.position();
                buf.clear();
                discard(in);
            } else {
                buf.put(in);
            }
        }

        private void discard(IoBuffer in) {
            // Adds the discarded byte count to overflowPosition, saturating at Integer.MAX_VALUE
            // instead of wrapping; the chunk is consumed by moving its position to its limit.
            if (Integer.MAX_VALUE - in.remaining() < overflowPosition) {
                overflowPosition = Integer.MAX_VALUE;
            } else {
                overflowPosition += in.remaining();
            }
            in.position(in.limit());
        }
    }
}
