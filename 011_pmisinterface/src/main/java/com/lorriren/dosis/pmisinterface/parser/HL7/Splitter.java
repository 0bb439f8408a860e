package com.lorriren.dosis.pmisinterface.parser.HL7;

import com.lorriren.dosis.pmisinterface.HostParser;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The raw HL7 data message is handed in here for processing
 * the initial message parse and each delimiter is passed here
 * to return an array of strings
 */
public class Splitter {
    private static final Logger log = Logger.getLogger(HostParser.class.getName());
    private String delimiter;
    private String escape;
    private String split_regex; //used as regex for string split

    public Splitter(String delimiter, String escape) {
        this.delimiter = delimiter;
        this.escape = escape;
        // Without an escape character every delimiter splits; with one, a delimiter directly after
        // escape is not a split point.
        if ((escape == null) || (escape.length() == 0))
            split_regex = Pattern.quote(delimiter);
        else
            split_regex = "(?<!" + Pattern.quote(escape) + ")" +
                    Pattern.quote(delimiter);  //Split Regex if escape char exists
    }

    public String[] split(String str) {
        // Limit -1 keeps trailing empty strings, so empty trailing fields still count and field
        // numbers stay stable.
        return str.split(split_regex, -1); //keep trailing empty strings
    }
}
