/*
 * Parses one JSON message per call and posts its flattened fields through DbParser. parse drops
 * the first and last characters, parses the remainder into a map and wraps it in a JSONmap, whose
 * dotted paths such as "order.id" act as mapping keys. Paths that have a configured mapping are
 * also copied into tagged_data_map under their tag, and ack passes that map to JSON_Ack.
 * commitParsed posts the full flattened map, so it needs a successful parse first. nack texts come
 * from interface attributes read once in the constructor.
 */
package com.lorriren.dosis.pmisinterface.parser.json;

import com.lorriren.dosis.pmisinterface.HostParser;
import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.data.InterfaceSettings;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.exception.ParsingException;
import com.lorriren.dosis.pmisinterface.exception.RetrieveException;
import com.lorriren.dosis.pmisinterface.exception.ValidationException;
import com.lorriren.dosis.pmisinterface.parser.Mapping;
import com.lorriren.dosis.pmisinterface.parser.PmisParser;
import com.lorriren.dosis.util.comm.CommHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSON_Parser implements PmisParser {

    private static final Logger log = Logger.getLogger(HostParser.class.getName());
    private static final String MAPPING_SEPARATOR = ".";

    /**
     * Static, yet each constructor replaces it, so every instance uses whichever parser was
     * created last.
     */
    private static JSONParser json_parser;
    private JSONmap jmap;

    private String raw_message = null;
    private DbParser dbParser;

    private String record_delimiter = "\n";

    private String host_ack = "";
    private String host_nack_badmessage = "";
    private String host_nack = "";

    private final LinkedHashMap<String, Mapping> map_list = new LinkedHashMap<>();  // mapping list (mapping.mapping to Mapping Object)
    private final LinkedHashMap<String, Mapping> tag_list = new LinkedHashMap<>();  // tag list (tag to Mapping Object)
    /**
     * Tag to value for the current message only; parse clears it before filling, so values from an
     * earlier message never carry over.
     */
    LinkedHashMap<String, String> tagged_data_map = new LinkedHashMap<>();

    private InterfaceSettings interface_settings = null;

    public JSON_Parser(DbParser dbParser, InterfaceSettings interface_settings) throws DbParserSQLException {
        this.dbParser = dbParser;
        this.interface_settings = interface_settings;

        record_delimiter = dbParser.retrieveAttributeText("RECORD_DELIMITER", record_delimiter);

        host_ack = dbParser.retrieveAttributeText("HOST_ACK_MESSAGE", host_ack);
        host_nack = dbParser.retrieveAttributeText("HOST_NACK", host_nack);
        host_nack_badmessage = dbParser.retrieveAttributeText("HOST_NACK_BAD_MESSAGE", host_nack_badmessage);

        dbParser.retrieveParserMappings(map_list, tag_list);

        json_parser = new JSONParser();

    }

    public void validate() throws ValidationException {
    }

    @Override
    public void commitRaw(String raw_message) throws DbParserSQLException {

        if (dbParser != null) {
            dbParser.create();
            String raw_encoded_message = CommHelper.convertFromNonPrintableChars(raw_message);
            dbParser.insertRawMessage(raw_encoded_message);

        } else {
            log.fatal("dbParser is NULL, Something has gone terribly ary!");
            throw new DbParserSQLException("", "dbParser is NULL");
        }
    }

    @Override
    public void commitParsed() throws DbParserSQLException {
        // jmap.getDataMap flattens lazily on the first call and returns the same map afterwards.
        // It holds every scalar path, including ones with no mapping.
        dbParser.commitDataMap(map_list, jmap.getDataMap());
    }

    private String getTagFromMapping(String mapping) {
        // Returns null for a path with no configured mapping; parse skips such paths.
        if (map_list.get(mapping) != null) {
            return map_list.get(mapping).getTag();
        }
        return null;
    }

    @Override
    public boolean applyRules() {
        return true;
    }

    @Override
    public String ack() {
        JSON_Ack jsonAck;
        // A new JSON_Ack is built on each call, so its timestamp reflects the time of
        // acknowledgement.
        jsonAck = new JSON_Ack(tagged_data_map, interface_settings, dbParser);
        return jsonAck.getAck();

    }

    @Override
    public boolean isAckString(String ackString) {
        return true;
    }

    @Override
    public String nack() {
        return host_nack;
    }

    @Override
    public String nackBadMsg() {
        return host_nack_badmessage;
    }

    @Override
    public boolean hasRequestMessage() {
        return true;
    }

    @Override
    public void retrieveData() throws RetrieveException {
    }

    @Override
    public String getValueFromTag(String tag) {
        log.error("Not supported yet.");
        return null;
    }

    @Override
    public void setValueFromTag(String tag, String value) {
        log.error("Not supported yet.");
    }

    @Override
    public boolean isRequestComplete() {
        return true;
    }

    @Override
    public void parse(String raw_message) throws ParsingException {
        tagged_data_map.clear();
        this.raw_message = raw_message;
        try {
            // strip the enclosing first and last characters
            raw_message = raw_message.substring(1);
            raw_message = raw_message.substring(0, raw_message.length() - 1);

            // The mapping separator "." becomes the joining string for nested keys; a top-level
            // value that is not an object fails this cast.
            this.jmap = new JSONmap((Map) json_parser.parse(raw_message), MAPPING_SEPARATOR);

            for (String mapping : jmap.getDataMap().keySet()) {
                if (getTagFromMapping(mapping) != null) {
                    tagged_data_map.put(getTagFromMapping(mapping), jmap.getDataMap().get(mapping));
                }
            }
        } catch (ParseException ex) {
            java.util.logging.Logger.getLogger(JSON_Parser.class.getName()).log(Level.SEVERE, null, ex);
            throw new ParsingException("Exception during HL7 parsing", ex);
        }
    }
}
