/*
 * Holds one tag-to-mapping rule: the tag, its mapping text, the map and tag ids, and a required
 * flag. For positional mappings the text has the form "start-end". getStart and getEnd split that
 * text the first time either is called and cache both ends.
 */
package com.lorriren.dosis.pmisinterface.parser;

public class Mapping {

    private boolean required;
    private String tag;
    private String mapping;
    private int map_id;
    private int tag_id;
    private static final String position_delimiter = "-";
    /**
     * -1 marks an end that has not yet been parsed from mapping.
     */
    private int start = -1;
    private int end = -1;

    public Mapping(String tag) 
    {
        this.tag = tag;
    }

    public Mapping(int tag_id, String tag, int map_id, String mapping, boolean required) 
    {
        this(tag, map_id, mapping, required);   
        this.tag_id = tag_id;
    }
    
    public Mapping(String tag, int map_id, String mapping, boolean required) 
    {
        this.required = required;
        this.tag = tag;
        this.mapping = mapping;
        this.map_id = map_id;
    }

    private void setPositional()
    {
        // Expects two integers joined by "-", so "5-12" gives start 5 and end 12; text without a
        // "-", or with non-numeric parts, throws.
        String[] start_end = mapping.split(position_delimiter);
        setStart( Integer.parseInt(start_end[0]));
        setEnd(Integer.parseInt(start_end[1]));
    }

    public int getEnd() 
    {
        if(end == -1) setPositional();
        return end;
    }

    public int getTagId() 
    {
        return tag_id;
    }

    private void setEnd(int end) {
        this.end = end;
    }

    public int getStart()
    {
        if(start==-1) setPositional();
        return start;
    }

    private void setStart(int start) {
        this.start = start;
    }

    public int getMapId() 
    {
        return map_id;
    }

    public void setMapId(int id) 
    {
        map_id = id;
    }

    public String getMapping() 
    {
        return mapping;
    }

    /**
     * Changing mapping after getStart or getEnd has run does not refresh the cached ends.
     */
    public void setMapping(String mapping) 
    {
        this.mapping = mapping;
    }

    public String getTag() 
    {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isRequired() 
    {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }


    /**
     * Rebuilds the text from the cached ends, so "5-12" returns "5-12", and a non-positional
     * mapping throws.
     */
    public String toPositionString() 
    {
        return getStart()+position_delimiter+getEnd();
    }
}
