/*
 * Holds one HL7 segment as a list of Field objects. Message creates it with a header and parses
 * the raw segment text once. Afterwards, createDataMap or dumpSegment stamps the shared Position
 * with the header and each field's list index before passing it to that Field.
 */
package com.lorriren.dosis.pmisinterface.parser.HL7;

import com.lorriren.dosis.pmisinterface.HostParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Segment {
    private static final Logger log = Logger.getLogger(HostParser.class.getName());
    private String segment_header;
    private String raw_data;
    private MessageDelimiters messageDelimiters;
    private ArrayList<Field> field_list = new ArrayList<>();

    public Segment(String segment_header, MessageDelimiters messageDelimiters) {
        this.messageDelimiters = messageDelimiters;
        this.segment_header = segment_header;
    }

    public void parse(String raw_segment) {
        Splitter splitter = new Splitter(messageDelimiters.getField_delimiter(),
                messageDelimiters.getEscape_character());
        // Splitting skips delimiters preceded by the escape character and keeps empty trailing
        // fields, so fields[0] is the header; parse appends to field_list without clearing it.
        String[] fields = splitter.split(raw_segment);
        int cntr = 0;
        for (String raw_field : fields) {
            Field field = new Field(messageDelimiters);
            // The delimiter after MSH leaves no split part of its own, so it is added as a field
            // before the encoding characters, keeping list positions equal to HL7 field numbers:
            // MSH|^~\&|A gives MSH, |, ^~\&, A, and both go in through add_field instead of parse.
            if (fields[0].equals("MSH") && (cntr++ == 1)) { //Header segment field[1] is the field delimiter itself
                field.add_field(messageDelimiters.getField_delimiter());
                field_list.add(field);

                field = new Field(messageDelimiters);
                field.add_field(raw_field);
                field_list.add(field);
            } else {
                field.parse(raw_field);
                field_list.add(field);
            }
        }
    }

    public String getSegment_header() {
        return segment_header;
    }

    public void createDataMap(Position position, HashMap<String, String> data_map) {
        position.setSegment(segment_header);
        position.setField(0);
        int field_num = 0;
        for (Field field : field_list) {
            // With the header at index 0, field_num equals the HL7 field number of each entry.
            position.setField(field_num++);
            position.setSegment(getSegment_header());
            field.createDataMap(position, data_map);
        }
    }

    public void dumpSegment(Position position, Map<String, String> msg_map) {
        int field_num = 0;
        for (Field field : field_list) {
            position.setField(field_num++);
            position.setSegment(getSegment_header());
            field.dumpField(position, msg_map);
        }
    }
}
