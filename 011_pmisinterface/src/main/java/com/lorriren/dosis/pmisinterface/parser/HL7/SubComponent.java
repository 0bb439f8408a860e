/*
 * Stores one subcomponent's raw text and writes it into a caller's map under the key produced by
 * Position.toString, so the key format follows the Position flags set by Message.
 */
package com.lorriren.dosis.pmisinterface.parser.HL7;

import com.lorriren.dosis.pmisinterface.HostParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SubComponent {
    private static final Logger log = Logger.getLogger(HostParser.class.getName());
    MessageDelimiters messageDelimiters;
    private String value = null;
    private String[] sub_components = null;

    public SubComponent(MessageDelimiters messageDelimiters) {
        this.messageDelimiters = messageDelimiters;
    }

    public void parse(String raw_subcomponent) {
        value = raw_subcomponent;
    }

    public int size() {
        // sub_components is never assigned in this class, so a subcomponent reports no further parts.
        return sub_components == null ? 0 : sub_components.length;
    }

    public String getSubcomponent() {
        return (value);
    }

    public void createDataMap(Position position, HashMap<String, String> data_map) {

        // A later put with the same key replaces the value, and before parse the value is null, so
        // null is stored.
        data_map.put(position.toString(), value);
    }

    public void dumpSubcomponent(Position position, Map<String, String> msg_map) {
        msg_map.put(position.toString(), value);
    }


}
