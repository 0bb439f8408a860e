/*
 * Turns one delimited text record at a time into database postings through DbParser. The
 * constructor loads delimiters, header settings, framing strings and field mappings from interface
 * attributes. parse trims the framing, splits the record and decides whether it is a header. Field
 * names from a header record stay in headers and are reused for each later data record until
 * another header arrives, so records must be parsed in order. validate, commitRaw and commitParsed
 * all read the is_start flag set by the latest parse, and the parser type tag chooses between the
 * drug path, the generic data-map path and the Prodigy acknowledgement format.
 */
package com.lorriren.dosis.pmisinterface.parser.csv;

import com.lorriren.dosis.pmisinterface.HostParser;
import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.exception.RetrieveException;
import com.lorriren.dosis.pmisinterface.exception.RulesException;
import com.lorriren.dosis.pmisinterface.parser.HL7.Splitter;
import com.lorriren.dosis.pmisinterface.parser.Mapping;
import com.lorriren.dosis.pmisinterface.parser.PmisParser;
import com.lorriren.dosis.util.comm.CommHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class CSV_Parser implements PmisParser {

    private static final Logger log = Logger.getLogger(HostParser.class.getName());
    private String raw_message = null;
    private final DbParser dbParser;

    private boolean message_has_header = false;         // does parser use header?

    /**
     * Set by parse and read by validate, insertParsedMessages and commitRaw, which each treat a
     * header record as done without posting data.
     */
    private boolean is_start = false;                   // is this a header
    private String header_start = "";                   // header start

    private String record_delimiter = "\n";
    private String field_delimiter = "|";               // field delimiter
    private String escape_character = "\\";             // escape character. will escape fields containing field delimiter

    /**
     * Framing strings; parse cuts incoming text down to what lies between them, and
     * buildProdigyAckMessage wraps replies in them. Null or empty disables the trimming.
     */
    private String buffer_start = null;
    private String buffer_end = null;

    private String[] mappings;                          // fields of the current record

    private final LinkedHashMap<String, Mapping> map_list = new LinkedHashMap<>();  // mapping list (mapping.mapping to Mapping Object)
    private final LinkedHashMap<String, Mapping> tag_list = new LinkedHashMap<>();  // tag list (tag to Mapping Object)

    /**
     * Field names from the most recent header record. They persist across parse calls so later
     * data records are keyed by name; null until a header has been seen.
     */
    private String[] headers;

    /**
     * Each attribute lookup passes the field's current value as its default, so an unset attribute
     * keeps the initial value shown above.
     */
    public CSV_Parser(DbParser dbParser) throws DbParserSQLException {
        this.dbParser = dbParser;

        field_delimiter = dbParser.retrieveAttributeText("CSV_FIELD_DELIMITER", field_delimiter);
        record_delimiter = dbParser.retrieveAttributeText("CSV_RECORD_DELIMITER", record_delimiter);
        escape_character = dbParser.retrieveAttributeText("CSV_ESCAPE_CHARACTER", escape_character);
        message_has_header = dbParser.retrieveAttributeBoolean("CSV_HAS_HEADER_RECORD", message_has_header);
        header_start = dbParser.retrieveAttributeText("CSV_START_OF_HEADER", header_start);

        buffer_start = dbParser.retrieveAttributeText("START_RECORD_DELIMITER", buffer_start);
        buffer_end = dbParser.retrieveAttributeText("END_RECORD_DELIMITER", buffer_end);

        dbParser.retrieveParserMappings(map_list, tag_list);
    }

    @Override
    public void parse(String raw_message) {

        // Cuts everything up to and including buffer_start, then everything from buffer_end on,
        // searching the already trimmed text. Example: with "<" and ">", "xx<A|B>yy" becomes
        // "A|B". A marker that is not found leaves the text unchanged.
        if ((buffer_start != null) && !buffer_start.isEmpty()) {
            int start_index = raw_message.indexOf(buffer_start);
            if (start_index >= 0) {
                raw_message = raw_message.substring(start_index + buffer_start.length());
            }
        }
        if ((buffer_end != null) && !buffer_end.isEmpty()) {
            int end_index = raw_message.indexOf(buffer_end);
            if (end_index >= 0) {
                raw_message = raw_message.substring(0, end_index);
            }
        }
        this.raw_message = raw_message;

        Splitter splitter = new Splitter(field_delimiter, escape_character);

        // A record counts as a header only when headers are enabled, a non-empty start prefix is
        // configured and the record begins with it. A header record is split into both headers and
        // mappings.
        if (message_has_header && !header_start.isEmpty() && raw_message.startsWith(header_start)) {
            is_start = true;
            headers = splitter.split(raw_message);

        } else {
            is_start = false;
        }
        mappings = splitter.split(raw_message);
    }

    public boolean validate() {
        if (is_start) {
            return true;
        }

        // A record with zero or one field is rejected. When headers are used, a data record may
        // have fewer fields than the header, since createDataMap fills the gaps with null, but not
        // more.
        if (mappings.length <= 1) {
            return false;
        }

        if (message_has_header) {
            if (headers.length < mappings.length) {
                log.error("Data Record has more fields than the Header does.");
                return false;
            }
        }

        return true;
    }

    @Override
    public void commitParsed() throws DbParserSQLException {

        // PHARMASERV_DRUG records go to the drug table path; every other type posts a data map.
        switch (dbParser.getParser_type_tag()) {
            case "PHARMASERV_DRUG":
                insertParsedDrugData();
                break;
            default:
                insertParsedMessages();
                break;
        }
    }

    @Override
    public boolean applyRules() throws RulesException {
        return true;
    }

    @Override
    public String ack() {
        // Only the PRODIGY type builds a framed reply, using the record's first field as the
        // message id; other types acknowledge with an empty string.
        switch (dbParser.getParser_type_tag()) {
            case "PRODIGY":
                return this.buildProdigyAckMessage(mappings[0], true, null);
            default:
                return "";
        }
    }

    @Override
    public boolean isAckString(String ackString) {
        return true;
    }

    @Override
    public boolean hasRequestMessage() {
        return true;
    }

    @Override
    public String nack() {
        // switch based on parser type
        switch (dbParser.getParser_type_tag()) {
            case "PRODIGY":
                return this.buildProdigyAckMessage(mappings[0], false, "Error while posting to orders");
            default:
                return "NACK";
        }
    }

    @Override
    public String nackBadMsg() {
        // switch based on parser type
        switch (dbParser.getParser_type_tag()) {
            case "PRODIGY":
                return this.buildProdigyAckMessage(mappings[0], false, "Was Unable to parse message.");
            default:
                return "NACK_BAD_MSG";
        }
    }

    public void insertParsedMessages() throws DbParserSQLException {
        // A header record posts nothing but clears the request id, so the next data record does
        // not attach to an earlier request.
        if (is_start) {
            // do not create raw messages for batch header
            dbParser.clearRequestId();
            return;
        }

        LinkedHashMap<String, String> data_map = createDataMap(mappings);
        dbParser.commitDataMap(map_list, data_map); // do not carry over requestId for every posting
    }

    public void insertParsedDrugData() throws DbParserSQLException {
        // Collects mapping tags in map_list iteration order, which LinkedHashMap keeps as
        // insertion order. The local list shadows the field of the same name, and headers play no
        // part in this path.
        ArrayList<String> tag_list = new ArrayList<>();
        for (Mapping m : map_list.values()) {
            tag_list.add(m.getTag());
        }
        String[] strarry = new String[tag_list.size()];
        dbParser.commitDrugMap(tag_list.toArray(strarry), mappings);
    }

    public LinkedHashMap<String, String> createDataMap(String[] record) {
        LinkedHashMap<String, String> data_map = new LinkedHashMap<>();
        // Runs to the longer of headers and record. Example: headers [id,name,dose] and record
        // [7,A] give {id=7, name=A, dose=null}; headers [id] and record [7,A] give {id=7, 1=A}. A
        // repeated header name keeps only the later field's value.
        for (int field_ndx = 0; field_ndx < Math.max((headers == null) ? 0 : headers.length, record.length);
                field_ndx++) {
            data_map.put(getHeader(field_ndx), (field_ndx < record.length) ? record[field_ndx] : null);
        }
        return data_map;
    }

    /**
     * @param headers the headers to set
     */
    private void setHeaders(String[] headers) {
        this.headers = headers;
    }

    /**
     * @param map_index
     * @return the header for the given index (of the data record) if any exists
     * or the index as a string.
     */
    private String getHeader(int map_index) {
        if ((headers != null) && (headers.length > map_index)) {
            return headers[map_index];
        }
        return String.valueOf(map_index);
    }

    @Override
    public void commitRaw(String raw_message) throws DbParserSQLException {

        // Header records and PHARMASERV_DRUG records store no raw message. Otherwise create runs
        // first, and the text is passed through convertFromNonPrintableChars before it is stored.
        if (is_start) {
            return;
        }

        if (dbParser.getParser_type_tag().equals("PHARMASERV_DRUG")) {
            return;
        }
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

    /**
     * Example: buffer_start "<", delimiter "|", id "42", accepted: "<42\|A\|" followed by
     * buffer_end. A rejection puts "R", the delimiter and the reason after the id. The delimiter
     * gets a backslash in front of it.
     */
    private String buildProdigyAckMessage(String msgId, boolean isAck, String rejectMsg) {
        String retval = buffer_start;
        String ack_field_delimiter = "\\" + field_delimiter;
        if (msgId != null) {
            retval += msgId;
        }
        retval += ack_field_delimiter;
        if (isAck) {
            retval += "A" + ack_field_delimiter;
        } else {
            retval += ("R" + ack_field_delimiter + rejectMsg);
        }

        retval += buffer_end;
        return retval;
    }
}
