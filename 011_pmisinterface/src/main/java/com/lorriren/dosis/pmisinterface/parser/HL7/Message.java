package com.lorriren.dosis.pmisinterface.parser.HL7;

import com.lorriren.dosis.pmisinterface.HostParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * this class represents an HL7 message, consisting of one or more HL7 segments.
 * The raw, incoming message string is passed to method parse(), which then:
 * 
 * 1) reads the current delimiters from the MSH segment into the MessageDelimiters object
 * 2) inserts segment terminators when they are flagged as missing
 * 3) splits the incoming message by the segment terminator (\r or CHR(13))
 * 4) for each segment with a valid header, a new Segment is added to the list
 *    kept for that segment header, and the segment is parsed
 * Notes on Message terminator:
 * The Message Terminator is <FS> = CHR(28)
 */
public class Message {

    private static final Logger log = Logger.getLogger(HostParser.class.getName());

    private String raw_message;
    /**
     * Insertion order of headers is kept, so data and dump maps walk segment types in the order
     * each header first appeared; repeats of one header stay together in arrival order.
     */
    private LinkedHashMap<String, ArrayList<Segment>> segments = new LinkedHashMap<>();
    private MessageDelimiters messageDelimiters;

    public Message(MessageDelimiters messageDelimiters) {
        this.messageDelimiters = messageDelimiters;
    }

    public String getRawMessage() {
        return raw_message;
    }

    /**
     * Creates the list for a header on first use and returns the newly appended Segment so the
     * caller can parse straight into it.
     */
    public Segment addSegment(String header) {
        if (!segments.containsKey(header)) {
            segments.put(header, new ArrayList<Segment>());
        }
        ArrayList<Segment> segment_type = segments.get(header);
        segment_type.add(new Segment(header, messageDelimiters));
        return (segment_type.get(segment_type.size() - 1));
    }

    public void parse(String raw_message) {
        this.raw_message = raw_message;
        // Clearing lets one Message be reused; without it a second parse would append to the
        // previous message's segments.
        segments.clear();

        // Delimiters must be read from MSH before splitting, since every Splitter below takes them
        // from this shared object.
        messageDelimiters.getDelimitersFromMessage(raw_message);
        if (messageDelimiters.isSegmentDelimitersMissing()) {
            // The original string is kept in raw_message field; only the local copy gets the
            // inserted terminators.
            raw_message = insertSegmentDelimiters(raw_message);
        }
        Splitter splitter = new Splitter(messageDelimiters.getSegment_terminator(),
                messageDelimiters.getEscape_character());
        String[] message_segments = splitter.split(raw_message);
        for (String message_segment : message_segments) {
            String segmentHeader = getSegmentHeader(message_segment);
            // Null or empty headers (framing characters, short or malformed lines) are dropped
            // without creating a Segment.
            if (segmentHeader != null && !segmentHeader.isEmpty()) {
                addSegment(segmentHeader).parse(message_segment);
            }
        }
    }

    public String getSegmentHeader(String message_segment) {
        String segmentHeader = null;
        // skip segments that consist only of the message delimiter or the message terminator
        if (!message_segment.equals(messageDelimiters.getMessage_delimiter()) &&
                !message_segment.equals(messageDelimiters.getMessage_terminator())) {

            if (message_segment.length() < 3) {
                log.error("Message Segment Too Short!");
            } else {
                // Only the first three characters are tested, e.g. "PID|1" gives "PID" and "pid|1"
                // is rejected.
                if (message_segment.substring(0, 3).matches("(\\p{Upper}|\\p{Digit}){3}")) {
                    segmentHeader = message_segment.substring(0, 3);
                } else {
                    log.error("Message Segment Does Not Start With 3 Uppercase Letters or Digits!");
                }
            }
        }
        return segmentHeader;
    }

    public boolean hasSegment(String segment) {
        return segments.containsKey(segment);
    }

    public void createDataMap(HashMap<String, String> data_map) {
        Position position = new Position("");
        position.setCondensed(false);
        position.setShowIndexes(true);

        for (ArrayList<Segment> segment_type : segments.values()) {
            // Each segment type counts its own index from 1, e.g. a second OBX gets index 2
            // regardless of other types in between.
            int segment_index = 1; //Segment index always starts at 1
            for (Segment segment : segment_type) {
                position.setSegmentIndex(segment_index++);
                segment.createDataMap(position, data_map);
            }
        }
    }

    public void dumpMessage(Map<String, String> msg_map) {
        Position position = new Position("");
        position.setCondensed(true);
        for (ArrayList<Segment> segment_type : segments.values()) {
            // Index 0 marks a single occurrence so Position.toString leaves off the "-n" suffix in
            // condensed form.
            int segment_index = 1;
            //Segment Index is omitted when there is only 1 of the current segment
            if (segment_type.size() == 1)
                segment_index = 0;

            for (Segment segment : segment_type) {
                position.setSegmentIndex(segment_index++);
                segment.dumpSegment(position, msg_map);
            }
        }
    }

    public String insertSegmentDelimiters(String raw_message) {
// when the segment terminator characters are missing,
// they are added using a hard-coded list of known segment headers,
// inserting a segment terminator BEFORE the segment header
// all other segments depend on the initial carriage return
        String[] headers = {"PID", "ORC", "RXE", "ZMA"};
        for (String header : headers) {
            // Matching with field delimiters on both sides, e.g. "|PID|", avoids hitting the
            // header text inside a field value.
            int ndx = raw_message.indexOf(messageDelimiters.getField_delimiter() + header +
                    messageDelimiters.getField_delimiter());
            if (ndx >= 0) {
                StringBuffer sb = new StringBuffer(raw_message);
                while (ndx >= 0) {
                    // Offset +1 puts the terminator after the leading field delimiter, so the
                    // preceding segment keeps its trailing "|" and the next begins with the header.
                    sb.insert(ndx + 1, messageDelimiters.getSegment_terminator());
                    ndx = sb.indexOf(messageDelimiters.getField_delimiter() + header +
                            messageDelimiters.getField_delimiter(), ndx + 1);
                }
                raw_message = sb.toString();
            } else {
                log.debug("Segment Header:'" + header + "' Missing!");
            }
        }
        return raw_message;
    }

}
