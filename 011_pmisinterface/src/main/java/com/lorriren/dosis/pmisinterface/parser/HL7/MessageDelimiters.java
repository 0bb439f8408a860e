package com.lorriren.dosis.pmisinterface.parser.HL7;

/*
 * This class is used by class Message to parse the initial HL7 message segments
 */
public class MessageDelimiters {
    private String message_delimiter = "\u000B"; //<VT> Chr(11)
    private String message_terminator = "\u001C"; // <FS> Chr(28)
    private String field_delimiter = "|";
    private String component_delimiter = "^";
    private String subcomponent_delimiter = "&";
    private String repetition_delimiter = "~";
    private String escape_character = "\\";

    private String addl_subcomponent_delimiter = null;
    private String frameworks_component_format_delimiter = "\\\\F\\\\";
    private boolean segment_delimiters_missing = false;
    private boolean missing_escape_character = false;

    private static final String segment_terminator = "\r"; //<CR>

    public String createDelimiters_hl7Style() {

        return field_delimiter + component_delimiter + repetition_delimiter +
                escape_character + subcomponent_delimiter;
    }

    public boolean getDelimitersFromMessage(String message) {
        int pos = message.indexOf("MSH");
        if (pos >= 0) {
            setField_delimiter(message.substring(pos + 3, pos + 4));        //MSH.1
            setComponent_delimiter(message.substring(pos + 4, pos + 5));    //MSH.2
            setRepetition_delimiter(message.substring(pos + 5, pos + 6));   //MSH.2

            if (!missing_escape_character)
                setEscape_character(message.substring(pos + 6, pos + 7)); //MSH.2
            int offset = missing_escape_character ? 0 : 1;
            setSubcomponent_delimiter(message.substring(pos + 6 + offset, pos + 7 + offset)); //MSH.2
        }
        return true;
    }

    public String getFrameworksComponentFormatDelimiter() {
        return frameworks_component_format_delimiter;
    }

    public void setFrameworksComponentFormatDelimiter(String frameworks_component_format_delimiter) {
        this.frameworks_component_format_delimiter = frameworks_component_format_delimiter;
    }

    public boolean isEscapeCharacterMissing() {
        return missing_escape_character;
    }

    public void setEscapeCharacterMissing(boolean missingEscapeCharacter) {
        this.missing_escape_character = missingEscapeCharacter;
    }

    public String getMessage_delimiter() {
        return message_delimiter;
    }

    public void setMessage_delimiter(String message_delimiter) {
        this.message_delimiter = message_delimiter;
    }

    public boolean isSegmentDelimitersMissing() {
        return segment_delimiters_missing;
    }

    public void setSegmentDelimitersMissing(boolean segment_delimiters_missing) {
        this.segment_delimiters_missing = segment_delimiters_missing;
    }

    public boolean hasAddlSubcomponentDelimiter() {
        boolean has_value = false;
        if ((addl_subcomponent_delimiter != null) && (!addl_subcomponent_delimiter.isEmpty()))
            has_value = true;

        return has_value;
    }

    public String getAddlSubcomponentDelimiter() {
        return addl_subcomponent_delimiter;
    }

    public void setAddlSubcomponentDelimiter(String addl_subcomponent_delimiter) {
        this.addl_subcomponent_delimiter = addl_subcomponent_delimiter;
    }

    public String getEscape_character() {
        return escape_character;
    }

    public void setEscape_character(String escape_character) {
        this.escape_character = escape_character;
    }

    public String getSegment_terminator() {
        return segment_terminator;
    }

    public String getComponent_delimiter() {
        return component_delimiter;
    }

    public void setComponent_delimiter(String component_delimiter) {
        this.component_delimiter = component_delimiter;
    }

    public String getField_delimiter() {
        return field_delimiter;
    }

    public void setField_delimiter(String field_delimiter) {
        this.field_delimiter = field_delimiter;
    }

    public String getRepetition_delimiter() {
        return repetition_delimiter;
    }

    public void setRepetition_delimiter(String repetition_delimiter) {
        this.repetition_delimiter = repetition_delimiter;
    }

    public String getSubcomponent_delimiter() {
        return subcomponent_delimiter;
    }

    public void setSubcomponent_delimiter(String subcomponent_delimiter) {
        this.subcomponent_delimiter = subcomponent_delimiter;
    }

    public String getMessage_terminator() {
        return message_terminator;
    }

    public void setMessage_terminator(String message_terminator) {
        this.message_terminator = message_terminator;
    }


}
