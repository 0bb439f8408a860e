/*
 * Parses HL7 text into mapping-keyed and tag-keyed value maps and answers it with ack or nack
 * replies. The constructor reads delimiter options and the mapping tables from the DbParser. parse
 * then normalizes the raw text, builds a Message tree and calls createDataMap. createDataMap fills
 * mapped_data_map, copies tagged values into tagged_data_map, and derives the fill instance and
 * message type. Tag reads, commitParsed, ack and nack all use those two maps, so they reflect the
 * last parse. commitRaw stores the raw text independently of parsing.
 */
package com.lorriren.dosis.pmisinterface.parser.HL7;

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

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class HL7_Parser implements PmisParser
{

    private final static String HL7_MESSAGE_HEADER = "MSH";

    private final static Logger log = Logger.getLogger(HostParser.class.getName());
    private String parseError;
    /**
     * Shared with the whole Message tree, so the settings applied in the constructor affect every
     * later parse.
     */
    private MessageDelimiters messageDelimiters = new MessageDelimiters();
    private ArrayList<String> required_segments = null;
    private Message message;
    private String missing_segment = "";
    private DbParser dbParser;
    private boolean msh_segment_missing;
    private boolean msh_delimiters_missing;
    private String imprint_parse_rule;
    /**
     * Keyed by the mapping names produced by the message tree plus the derived UDM_ entries, in
     * insertion order.
     */
    LinkedHashMap<String, String> mapped_data_map = new LinkedHashMap<>();
    LinkedHashMap<String, String> tagged_data_map = new LinkedHashMap<>();
    /**
     * map_list is keyed by mapping name and tag_list by tag; both are filled by
     * retrieveParserMappings.
     */
    private LinkedHashMap<String, Mapping> map_list = new LinkedHashMap<>();
    private LinkedHashMap<String, Mapping> tag_list = new LinkedHashMap<>();

    private InterfaceSettings interface_settings = null;

    public HL7_Parser(DbParser dbParser, InterfaceSettings interface_settings) throws DbParserSQLException
    {

        this.dbParser = dbParser;
        this.interface_settings = interface_settings;
        //  Attribute Settings
        this.messageDelimiters.setAddlSubcomponentDelimiter(dbParser.retrieveAttributeText("HL7_2ND_SUBCOMPONENT_DELIMITER", this.messageDelimiters.getAddlSubcomponentDelimiter()));
        this.messageDelimiters.setSegmentDelimitersMissing(dbParser.retrieveAttributeBoolean("HL7_SEGMENT_DELIMITERS_MISSING", this.messageDelimiters.isSegmentDelimitersMissing()));
        this.messageDelimiters.setEscapeCharacterMissing(dbParser.retrieveAttributeBoolean("HL7_ESCAPE_CHARACTER_MISSING", this.messageDelimiters.isEscapeCharacterMissing()));
        this.messageDelimiters.setFrameworksComponentFormatDelimiter(dbParser.retrieveAttributeText("HL7_FW_FORMAT_DELIMITER", this.messageDelimiters.getFrameworksComponentFormatDelimiter()));
        this.msh_delimiters_missing = dbParser.retrieveAttributeBoolean("HL7_MSH_DELIMITERS_MISSING", this.msh_delimiters_missing);
        this.msh_segment_missing = dbParser.retrieveAttributeBoolean("HL7_MSH_SEGMENT_MISSING", this.msh_segment_missing);

        //  Mapping definitions
        dbParser.retrieveParserMappings(this.map_list, this.tag_list);

    }

    @Override
    public void parse(String raw_message) throws ParsingException
    {

        try
        {
            this.parseError = null;
            // A new Message per call, so nothing from the previous parse remains in the tree.
            this.message = new Message(this.messageDelimiters);
            if (this.msh_segment_missing)
            {
                // For input without a header, a synthetic MSH with its delimiter definition and a
                // field delimiter is prepended, so the text then parses as if it had one.
                raw_message = HL7_Parser.HL7_MESSAGE_HEADER + this.messageDelimiters.createDelimiters_hl7Style() + this.messageDelimiters.getField_delimiter() + raw_message;
            }

            int header_index = raw_message.indexOf(HL7_Parser.HL7_MESSAGE_HEADER);
            // A missing header only records an error here and parsing continues. That error is
            // thrown after the try block unless a parsing exception is thrown first.
            if (header_index < 0)
            {
                this.parseError = "HL7_MESSAGE_HEADER:" + HL7_Parser.HL7_MESSAGE_HEADER + " not found!";
            }
            // With two framing bytes before "MSH", the index is 2 and those bytes are dropped
            // without a warning; longer leading data is logged before being cut.
            if (header_index > 0)
            {
                //there is data before the Header, this data is dropped.
                //log the data for reference
                if (header_index > 2)
                {
                    log.warn("PMIS Message Data Skipped. Trash after Start and before the Header:" + CommHelper.convertFromNonPrintableChars(raw_message.substring(0, header_index - 1)));
                }
                raw_message = raw_message.substring(header_index);
            }

            if (this.msh_delimiters_missing)
            {
                // Inserts the delimiter definition directly after "MSH". This runs after leading
                // data is stripped, so the header starts at index 0.
                raw_message = raw_message.substring(0, HL7_Parser.HL7_MESSAGE_HEADER.length()) + this.messageDelimiters.createDelimiters_hl7Style() + raw_message.substring(HL7_Parser.HL7_MESSAGE_HEADER.length());
            }

            this.message.parse(raw_message);
            this.createDataMap();

        } catch (Exception ex)
        {
            log.error("Exception during HL7 parsing:" + ex.toString());
            // Any failure, including one from Message.parse or createDataMap, is wrapped so that
            // callers see only ParsingException.
            throw new ParsingException("Exception during HL7 parsing", ex);
        }

        if (this.parseError != null)
        {
            log.error(this.parseError);
            throw new ParsingException(this.parseError);
        }

    }

    /**
     * Throws naming the first required segment that is absent from the message.
     */
    private void validate() throws ValidationException
    {
        if (this.check_required_seqments() == true)
        {
            log.debug("All Required Segments found");
        }
        else
        {
            throw new ValidationException("Missing Required Segment:" + this.missing_segment);
        }
    }

    @Override
    public String getValueFromTag(String tag)
    {
        // FILL_INSTANCE and MESSAGE_TYPE come from derived values rather than one mapped field;
        // any other tag returns null when it is not present.
        switch (tag)
        {
            case "FILL_INSTANCE":
                return getFillInstance();
            case "MESSAGE_TYPE":
                return this.mapped_data_map.get("UDM_MESSAGE_TYPE");
            default:
                return this.tagged_data_map.get(tag);
        }
    }

    public String getRxNumber()
    {
        return this.tagged_data_map.get("RX_NUMBER");
    }

    public String getFillInstance()
    {
        String instance = this.tagged_data_map.get("FILL_INSTANCE");
        // A tagged value wins, even a non-numeric one; the calculated UDM_FILL_INSTANCE is used
        // only when that value is null or empty.
        if (instance == null || instance.isEmpty())
            instance = this.mapped_data_map.get("UDM_FILL_INSTANCE");
        return instance;
    }

    private String getTagFromMapping(String mapping)
    {
        if (this.map_list.get(mapping) != null)
        {
            return this.map_list.get(mapping).getTag();
        }
        else
        {
            return null;
        }
    }

    @Override
    public void setValueFromTag(String tag, String value)
    {
        // The tag must be in tag_list. Otherwise the second put throws NullPointerException after
        // the first put has already updated tagged_data_map.
        this.tagged_data_map.put(tag, value);
        this.mapped_data_map.put(this.tag_list.get(tag).getMapping(), value);

    }

    private boolean check_required_seqments()
    {
        // With no required list every message passes. Otherwise the first absent segment is saved
        // in missing_segment for the error text.
        if (this.required_segments == null)
        {

        }
        else
        {
            for (String required_segment : this.required_segments)
            {
                if (!this.message.hasSegment(required_segment))
                {
                    this.missing_segment = required_segment;
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void commitRaw(String raw_message) throws DbParserSQLException
    {
        if (this.dbParser != null)
        {
            // The DbParser record is created before the raw text is inserted, with non-printable
            // characters converted to a printable form.
            this.dbParser.create();
            String raw_encoded_message = CommHelper.convertFromNonPrintableChars(raw_message);
            this.dbParser.insertRawMessage(raw_encoded_message);
            return;
        }
        log.fatal("dbParser is NULL, Something has gone terribly ary!");
        throw new DbParserSQLException("", "dbParser is NULL");

    }

    @Override
    public void retrieveData() throws RetrieveException {}

    @Override
    public void commitParsed() throws DbParserSQLException
    {
        // Persists the values from the last parse, so parse must have run first.
        this.dbParser.commitDataMap(this.map_list, this.mapped_data_map);
    }

    @Override
    public String ack()
    {
        // Tag names that match template keys, such as MESSAGE_CONTROL_ID or RX_NUMBER, override
        // HL7Ack's defaults.
        HL7Ack hl7Ack = new HL7Ack(this.tagged_data_map, this.interface_settings, this.dbParser);
        return hl7Ack.getAck();
    }

    @Override
    public String nack()
    {
        HL7Ack hl7Ack = new HL7Ack(this.tagged_data_map, this.interface_settings, this.dbParser);
        return hl7Ack.getNack();
    }

    @Override
    public boolean isAckString(String ackString)
    {
        // Matches the literal '|' field delimiter rather than the configured one, and accepts only
        // the AA code.
        if (ackString.contains("MSA|AA|"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public String nackBadMsg()
    {
        // No message values are passed, so the reply carries the default empty control ID and Rx
        // number.
        HL7Ack hl7Ack = new HL7Ack(this.interface_settings, this.dbParser);
        return hl7Ack.getNackBadMsg();
    }

    @Override
    public boolean hasRequestMessage()
    {
        return true;
    }

    public void createDataMap()
    {
        // Both maps are cleared first so that no values from a previous message survive.
        this.mapped_data_map.clear();
        this.tagged_data_map.clear();
        this.message.createDataMap(this.mapped_data_map);
        // Each mapping with a tag in map_list is copied to tagged_data_map. If two mappings share
        // a tag, the later one in insertion order wins.
        for (String mapping : this.mapped_data_map.keySet())
        {
            if (this.getTagFromMapping(mapping) != null)
            {
                this.tagged_data_map.put(this.getTagFromMapping(mapping), this.mapped_data_map.get(mapping));
            }
        }
        // Must follow the tag copy, because both derived steps read tagged_data_map.
        this.fillInstanceOrRefillsTotalCalc();

        this.buildMessageType();

    }

    @Override
    public boolean isRequestComplete()
    {
        return true;
    }

    private void fillInstanceOrRefillsTotalCalc()
    {
        int fill_instance = -1;
        int refills_total = 0;
        int refills_left = 0;

        String data = this.tagged_data_map.get("FILL_INSTANCE");
        if (data != null && !data.isEmpty())
        {
            try
            {
                // The value is parsed as a double and truncated, so "2.0" or "2.7" gives 2.
                fill_instance = (int) Double.parseDouble(data);

            } catch (Exception ex)
            {
                // An unparsable value has its configured fill instance mapping removed from
                // mapped_data_map.
                this.mapped_data_map.remove(this.dbParser.getFillInstanceMapping());
                log.debug("No or bad FILL_INSTANCE:'" + data + "', will calculate as REFILLS_TOTAL - REFILLS_LEFT");
            }
        }
        // Reached when FILL_INSTANCE is missing, unparsable or negative; for example,
        // REFILLS_TOTAL 5 and REFILLS_LEFT 3 give 2.
        if (fill_instance < 0)
        {
            try
            {
                refills_total = (int) Double.parseDouble(this.tagged_data_map.get("REFILLS_TOTAL"));
                refills_left = (int) Double.parseDouble(this.tagged_data_map.get("REFILLS_LEFT"));            
                fill_instance = refills_total - refills_left;
            } catch (Exception ex)
            {            
                // A missing refill tag makes parseDouble throw on null, which is also handled
                // here.
                log.warn("Unable to calculate FILL_INSTANCE from REFILLS_TOTAL - REFILLS_LEFT, will be set to zero");
                fill_instance = 0;
            }
            // The result is clamped to the range 0 to 99, so 120 total and 0 left stores 99.
            if (fill_instance < 0)
                fill_instance = 0;
            if (fill_instance > 99)
                fill_instance = 99;

            // Only the calculated path writes UDM_FILL_INSTANCE; a valid tagged fill instance
            // leaves the mapped value as it was.
            this.mapped_data_map.put("UDM_FILL_INSTANCE", Integer.toString(fill_instance));
        }
    }

    /**
     * For example, message type "RDE" and event "O11" with '^' as component delimiter give
     * "RDE^O11"; a missing tag appears as the text "null".
     */
    private void buildMessageType()
    {
        //build the MESSAGE_TYPE from its components, joined by the component delimiter.
        this.mapped_data_map.put("UDM_MESSAGE_TYPE",
                this.tagged_data_map.get("MESSAGE_TYPE_COMPONENT")
                + this.messageDelimiters.getComponent_delimiter()
                + this.tagged_data_map.get("EVENT_TYPE_COMPONENT"));
    }

    @Override
    public boolean applyRules()
    {
        return true;
    }
 
}
