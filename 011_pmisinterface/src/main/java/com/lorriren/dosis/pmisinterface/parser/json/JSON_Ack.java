/*
 * Builds acknowledgement context for JSON messages. The constructor fills a map with fixed
 * HL7-style header defaults, a timestamp and the framing settings, then overlays the caller's
 * tagged values. getAck takes its text from DbParser and does not read the map; the two nack
 * getters return fixed placeholder strings.
 */
package com.lorriren.dosis.pmisinterface.parser.json;

import com.lorriren.dosis.pmisinterface.HostParser;
import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.data.InterfaceSettings;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class JSON_Ack {

    private static final Logger log = Logger.getLogger(HostParser.class.getName());
    private final DbParser dbParser;

    private HashMap<String, String> map = new HashMap<>();
    private InterfaceSettings interface_settings = null;

    /**
     * interface_settings is assigned before initMap runs because initMap reads the comm settings
     * from it. putAll runs last, so caller values override the defaults and the timestamp.
     */
    public JSON_Ack(HashMap<String, String> map, InterfaceSettings interface_settings, DbParser dbParser) {
        this.interface_settings = interface_settings;
        this.dbParser = dbParser;
        initMap();
        this.map.putAll(map);
    }

    private void initMap() {
        // Pattern gives a 14-digit local time stamp, from year down to seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sdf.format(new Date());

        // Replaces the map created by the field initializer, so the map starts out empty here.
        map = new HashMap<>();
        genDefaultValues();
        map.put("DateTimeStamp", date);

        map.put("I_MESSAGE_START", interface_settings.getParserCommsettings().bufferStart);
        map.put("I_ENCODE_LINE_DELIMITER", interface_settings.getParserCommsettings().encodeLineDelimiter);
        map.put("I_MESSAGE_END", interface_settings.getParserCommsettings().bufferEnd);
    }

    private void genDefaultValues() {
        map.put("FIELD_SEPARATOR", "|");
        map.put("ENCODING_CHARACTERS", "^~\\&");
        map.put("SENDING_APPLICATION", "DOSIS");

        map.put("SENDING_FACILITY", "ACME");
        map.put("PHARMACY_ID", "HOST APP");
        map.put("RECEIVING_FACILITY", "HOST SYS");
        map.put("RECEIVING_APPLICATION", "HOST APP");
        map.put("MESSAGE_CONTROL_ID", "");
        map.put("MESSAGE_SEQUENCE_NUMBER", ""); // initialize with empty string for determining if filled or not
        map.put("RX_NUMBER", "");

    }

    public String getNack() {
        return "getNack UNDEFINED!!";
    }

    public String getNackBadMsg() {
        return "getNackBadMsg UNDEFINED!!";
    }

    public String getAck() {
        try {
            // A database error is logged and turned into an empty acknowledgement instead of
            // propagating.
            return dbParser.getAckMessage();
        } catch (DbParserSQLException ex) {
            log.error("dbParser.getAckMessage threw:", ex);
            return "";
        }
    }

}
