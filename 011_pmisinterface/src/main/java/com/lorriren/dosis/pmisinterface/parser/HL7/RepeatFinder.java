package com.lorriren.dosis.pmisinterface.parser.HL7;

import java.util.ArrayList;

/**
 * This class is used to parse an HL7 field containing a possible list of repititions
 * members of the array returned contain the parts of the string value, split
 * by the repetition delimiter.
 */
public class RepeatFinder {
    private MessageDelimiters messageDelimiters;
    private String raw_data;
    private ArrayList<String> values = null;

    public RepeatFinder(MessageDelimiters messageDelimiters) {
        this.messageDelimiters = messageDelimiters;
    }

    /**
     * Repetitions escaped by the escape character are not split; empty trailing repeats are kept
     * as empty strings.
     */
    public String[] parse(String raw_data) {
        Splitter splitter = new Splitter(messageDelimiters.getRepetition_delimiter(),
                messageDelimiters.getEscape_character());
        return splitter.split(raw_data);
    }
}
