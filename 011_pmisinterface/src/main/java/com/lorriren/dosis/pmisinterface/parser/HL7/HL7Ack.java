/*
 * Builds an HL7 acknowledgement reply from a FreeMarker template and a map of values. The
 * constructors fill the map with fixed defaults, a timestamp and the message framing strings from
 * the interface settings, then let caller values override them. getAck, getNack and getNackBadMsg
 * set the MSA acknowledgement code and call build. build uses a database-defined ack when one is
 * configured and the template otherwise. Any failure yields an empty string rather than an
 * exception.
 */
package com.lorriren.dosis.pmisinterface.parser.HL7;

import com.lorriren.dosis.pmisinterface.HostParser;
import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.data.InterfaceSettings;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HL7Ack
{

    private final static Logger log = Logger.getLogger(HostParser.class.getName());
    private DbParser dbParser;
    
    /**
     * The MSH sending fields take the RECEIVING_* values and vice versa, so the reply is addressed
     * back to the sender. MSA carries the ack code, the echoed control ID and the Rx number.
     */
    private String ackString = "${I_MESSAGE_START}"
            + "MSH|${ENCODING_CHARACTERS}|${RECEIVING_APPLICATION}|${RECEIVING_FACILITY}|${SENDING_APPLICATION}|${SENDING_FACILITY}|${DateTimeStamp}||ACK|${MESSAGE_CONTROL_ID}|P|2.3.1|${MESSAGE_SEQUENCE_NUMBER}||||US|ASCII|EN^ENGLISH||\rMSA|${AckNack}|${MESSAGE_CONTROL_ID}||${RX_NUMBER}|"
            + "${I_ENCODE_LINE_DELIMITER}"
            + "${I_MESSAGE_END}";
    private HashMap<String, String> map = new HashMap<>();

    private InterfaceSettings interface_settings = null;

    public HL7Ack(HashMap<String, String> map, InterfaceSettings interface_settings, DbParser dbParser)
    {
        this.interface_settings = interface_settings;
        this.dbParser = dbParser;
        this.initMap();
        // Applied after initMap so that caller values, such as the control ID of the message being
        // answered, replace the defaults.
        this.map.putAll(map);
    }

    public HL7Ack(InterfaceSettings interface_settings, DbParser dbParser)
    {
        this.interface_settings = interface_settings;
        this.dbParser = dbParser;
        this.initMap();

    }

    private void initMap()
    {
        // Formats the current local time to second precision.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sdf.format(new Date());

        // initMap replaces the map field, so it must run before any caller values are added.
        this.map = new HashMap<>();
        this.genDefaultValues();
        this.map.put("DateTimeStamp", date);
        // getParserCommsettings must return a non-null object here, since its fields are read
        // directly.
        this.map.put("I_MESSAGE_START", this.interface_settings.getParserCommsettings().bufferStart);
        this.map.put("I_ENCODE_LINE_DELIMITER", this.interface_settings.getParserCommsettings().encodeLineDelimiter);
        this.map.put("I_MESSAGE_END", this.interface_settings.getParserCommsettings().bufferEnd);

    }

    private void genDefaultValues()
    {
        map.put("FIELD_SEPARATOR", "|");
        map.put("ENCODING_CHARACTERS", "^~\\&");
        map.put("SENDING_APPLICATION", "DOSIS");
        map.put("SENDING_FACILITY", "EXAMPLECO");
        map.put("PHARMACY_ID", "HOST APP");
        map.put("RECEIVING_FACILITY", "HOST SYS");
        map.put("RECEIVING_APPLICATION", "HOST APP");
        map.put("MESSAGE_CONTROL_ID", "");
        map.put("MESSAGE_SEQUENCE_NUMBER", "");
        map.put("RX_NUMBER", "");
    }



    public String getAck()
    {
        // AA, AR and AE are the HL7 accept, reject and error codes. Each call overwrites the
        // previous code, so the same object can build any of the three replies.
        map.put("AckNack", "AA");
        return this.build();
    }

    public String getNack()
    {
        map.put("AckNack", "AR");
        return this.build();
    }
    
    public String getNackBadMsg()
    {
        map.put("AckNack", "AE");
        return this.build();
    }

    private String build()
    {
        // When the database supplies an ack function other than the NONE marker, its result is
        // returned as is. The map, including AckNack, is not passed to that call.
        if (this.dbParser!= null && 
                !this.dbParser.getReqRuleAckFunction().isEmpty() &&
                !this.dbParser.getReqRuleAckFunction().equals("NONE"))
        {
            try
            {
                return this.dbParser.getAckMessage();
            } catch (DbParserSQLException ex)
            {
                log.error("dbParser.getAckMessage threw:",ex);
                return "";
            }
        }
        try
        {
            // FreeMarker throws on a placeholder with a missing or null value. The defaults set
            // every key the template uses, but a null from the settings or the caller makes the
            // build return an empty string.
            return freemarkerDo(map, this.ackString);
        }
        catch (Exception ex)
        {
            log.error("ack/nack freemarker build Failed"+ex);
            return "";
        }
    }

    static String freemarkerDo(Map datamodel, String templateStr) throws Exception
    {
        // A new Configuration and Template are created on every call; the name "ack" only labels
        // the template.
        Template tpl = new freemarker.template.Template("ack", new StringReader(templateStr), new Configuration());
        Writer out = new StringWriter();

        tpl.process(datamodel, out);
        return out.toString();
    }

    public static void main(String[] args)
    {
        // With a null DbParser, build always takes the template path.
        HL7Ack hl7Ack = new HL7Ack(new InterfaceSettings(),null);
        System.out.println("Ack:"+hl7Ack.getAck());
        
        System.out.println("Nack:"+hl7Ack.getNack());
    }

}
