/*
 * Cuts a fixed-width message into fields by 1-based, inclusive character ranges loaded from the
 * database mappings, and hands the raw text and the field map to the DbParser. The constructor
 * reads the delimiter and reply settings and fills map_list and tag_list. parse then walks
 * map_list in its insertion order and puts into data_map one entry for each mapping that fits
 * inside the message. commitRaw stores the raw text, and commitParsed sends map_list together with
 * whatever the latest parse left in data_map, so parse must run before commitParsed. For HBS_FILE
 * parsers the SIG_TEXT field is also split by a regular expression, and its parts are shared with
 * the SIG_TEXT_n tags.
 */
package com.lorriren.dosis.pmisinterface.parser.positional;

import com.lorriren.dosis.pmisinterface.HostParser;
import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.exception.RetrieveException;
import com.lorriren.dosis.pmisinterface.exception.ValidationException;
import com.lorriren.dosis.pmisinterface.parser.Mapping;
import com.lorriren.dosis.pmisinterface.parser.PmisParser;
import com.lorriren.dosis.util.comm.CommHelper;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class Positional_Parser implements PmisParser {

    private final static Logger log = Logger.getLogger(HostParser.class.getName());
    
    
    //attributes to identify the Parser
    private DbParser dbParser;

    private String raw_message = null;
    private String record_delimiter = "\n";     //default byte delimiter
    private String host_ack = "";
    private String host_nack_badmessage = "";
    private String host_nack = "";
    
    /**
     * Both maps are filled by retrieveParserMappings in the constructor and are only read after
     * that; map_list drives parsing and is passed back when committing.
     */
    private LinkedHashMap<String, Mapping> map_list = new LinkedHashMap<>();
    private LinkedHashMap<String,String> data_map = new LinkedHashMap<>();
    private LinkedHashMap<String,Mapping> tag_list = new LinkedHashMap<>();
        
    /**
     * Holds the parts of the last split SIG_TEXT field so that later mappings in the same parse
     * can read them; it is null when no split happened.
     */
    private String[] split_sig_text; 
    private String split_sig_regexp = "";
    
    // a positional parser takes the DbParser
    public Positional_Parser(DbParser dbParser) throws DbParserSQLException {
        
        this.dbParser = dbParser;
        
        // Each setting is read only once, here, so a changed database attribute takes effect only
        // for a newly built parser.
        this.record_delimiter = dbParser.retrieveAttributeText("RECORD_DELIMITER", this.record_delimiter);
        this.split_sig_regexp = dbParser.retrieveAttributeText("SIG_TEXT_DELIMITER", this.split_sig_regexp );
        
        this.host_ack = dbParser.retrieveAttributeText("HOST_ACK_MESSAGE", this.host_ack);
        this.host_nack = dbParser.retrieveAttributeText("HOST_NACK", this.host_nack);
        this.host_nack_badmessage = dbParser.retrieveAttributeText("HOST_NACK_BAD_MESSAGE",this.host_nack_badmessage);
        
        dbParser.retrieveParserMappings(this.map_list,this.tag_list);
    }

    @Override
    public void parse(String raw_message) {
        
        //clear the data_map ready for the next request
        data_map.clear();
        // Reset so that SIG_TEXT_n tags cannot pick up parts split from a previous message.
        this.split_sig_text = null;
     
        this.raw_message = raw_message;
        
        // Starting at 0 means a first mapping that begins at position 1 logs neither a gap nor an
        // overlap.
        int last_end = 0;
        String field_data = "";
        //the map_list is expected to be in POSITION order
        for(Mapping mapping: map_list.values()){

            //error checking
            if(mapping.getStart() > mapping.getEnd()){
                log.error("Bad Mapping, Start-position is AFTER End-position!!!! Map:<"+mapping.getMapping()+">");
                continue;
            }
            // Positions are inclusive, so a mapping 1-10 followed by 10-15 shares position 10 and
            // is reported here; 1-10 followed by 13-15 reports the gap 11-12 below.
            if(last_end >= mapping.getStart()) { 
                log.debug("There is OVERLAP in the mapping!!!! Map:<"+mapping.getMapping()+"> and the previous map");
            }
            if(last_end + 1 < mapping.getStart()) { 
                log.debug("There is a gap in the map. No Mapping for:<"+(last_end+1)+"-"+(mapping.getStart()-1)+">");
            }
            // Updated even when the message is too short for this mapping, so the next checks
            // compare against the previous mapping that was not skipped.
            last_end = mapping.getEnd();
            
            //DO THE PARSING of the mapping FROM raw_message TO THE DATA_MAP
            if(raw_message.length() >= mapping.getEnd()){
                
                // A mapping 3-7 needs a message of at least 7 characters and takes substring(2,
                // 7), the five characters at positions 3 to 7.
                field_data = raw_message.substring(mapping.getStart()-1, mapping.getEnd());
                
                // for HBS files the SIG_TEXT field is split into parts,
                // the first part is kept here, the others go to the SIG_TEXT_i tags
                if(    dbParser.getParser_type_tag().equals("HBS_FILE")
                    && mapping.getTag().equals("SIG_TEXT")
                    && split_sig_regexp.length() > 0){
                    // The delimiter is a regular expression, and String.split drops trailing empty
                    // parts, so a field that ends in delimiters yields fewer parts.
                    this.split_sig_text = field_data.split(this.split_sig_regexp);
                    field_data = getSplitSigText(0);
                }
                
                // The key is the mapping's position string; commitParsed later sends this map
                // together with map_list.
                this.data_map.put(mapping.toPositionString(), field_data);
            }else{
                
                // This branch runs only when the message ends before this mapping's end position,
                // so a SIG_TEXT_n tag takes a split part only in that case.
                if( dbParser.getParser_type_tag().equals("HBS_FILE")
                    && mapping.getTag().contains("SIG_TEXT_")
                    && split_sig_regexp.length() > 0){
                    // Tags like SIG_TEXT_2 take part 2 of the split SIG_TEXT; this relies on
                    // SIG_TEXT having been parsed earlier in this loop, otherwise the part is
                    // null. A suffix that is not a number throws
                    // NumberFormatException.
                    int instance = Integer.parseInt(mapping.getTag().replace("SIG_TEXT_", ""));
                    data_map.put(mapping.toPositionString(), getSplitSigText(instance));
                }
                
                // A required field missing from a short message is only logged: parsing goes on,
                // and the field stays out of data_map unless the split above filled it.
                if(mapping.isRequired()){
                    log.error("Message too short");
                }
            }
        }
    }
    
    /**
     * Returns null when no SIG_TEXT was split in this parse or the index is past the last part;
     * for example, three parts give the valid indices 0 to 2.
     */
    private String getSplitSigText(int instance){
        if(split_sig_text == null || instance >= split_sig_text.length)
            return null;
        return split_sig_text[instance];
    }
    
    public void validate() throws ValidationException {
    }

    @Override
    public void commitRaw( String raw_message ) throws DbParserSQLException {
        if(this.dbParser != null){
            this.dbParser.create();
            // The raw text is inserted after create() on the same DbParser, in the form returned
            // by CommHelper.convertFromNonPrintableChars rather than as received.
            String raw_encoded_message = CommHelper.convertFromNonPrintableChars(raw_message);
            this.dbParser.insertRawMessage(raw_encoded_message);
        }else{
            log.fatal("dbParser is NULL, Something has gone terribly ary!");
            throw new DbParserSQLException("","dbParser is NULL");
        }
    }
    
    @Override
    public void commitParsed() throws DbParserSQLException {
        // Sends what the latest parse put into data_map; before any parse, data_map is empty.
        this.dbParser.commitDataMap(map_list, data_map);
    }

    @Override
    public boolean applyRules() {
        return true;
    }

    @Override
    public String ack() {
        return this.host_ack;
    }
    @Override
    public boolean isAckString(String ackString) {
        return true;
    }
    
    @Override
    public String nack() {
        return this.host_nack;
    }

    @Override
    public String nackBadMsg() {
       return this.host_nack_badmessage;
    }

    @Override
    public boolean hasRequestMessage() {
       return true;
    }
    
    @Override
    public void retrieveData() throws RetrieveException {
    }
    
    // tag lookup is not supported by this parser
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
}
