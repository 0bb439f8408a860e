/*
 * Supplies a map of default HL7 header values, stamped once at construction with the current time
 * to second precision. getMap returns the live map, so changes made by callers persist in it.
 */
package com.lorriren.dosis.pmisinterface.parser.HL7;

import com.lorriren.dosis.pmisinterface.HostParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class HL7MessageDefaults
{
    private final static Logger log = Logger.getLogger(HostParser.class.getName());
    
    private  HashMap<String, String> map ;

    public HL7MessageDefaults()
    {
        this.initMap();
    }

    public HashMap<String, String> getMap()
    {
        return map;
    }

    private void initMap()
    {
        this.map = new HashMap<>();
        this.genDefaultValues();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sdf.format(new Date());

        this.map.put("DateTimeStamp", date);
    }

    private void genDefaultValues()
    {
        map.put("FIELD_SEPARATOR", "|");
        map.put("ENCODING_CHARACTERS", "^~\\&");
        map.put("SENDING_APPLICATION", "QS1PHARMACY");
        // Facility fields default to empty strings here. UNIQUE_IDENTIFIER is present in these
        // defaults, though not in HL7Ack's.
        map.put("SENDING_FACILITY", "");
        map.put("PHARMACY_ID", "HOST APP");
        map.put("RECEIVING_FACILITY", "");
        map.put("RECEIVING_APPLICATION", "DOSIS"); 
        map.put("MESSAGE_CONTROL_ID", "");
        map.put("MESSAGE_SEQUENCE_NUMBER", "");
        map.put("UNIQUE_IDENTIFIER", "");
        map.put("RX_NUMBER", "");
    }

}
