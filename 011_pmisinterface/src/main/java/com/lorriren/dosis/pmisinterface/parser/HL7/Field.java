/*
 * Parses one field value into its repetitions and components and flattens it into keyed values.
 * parse uses RepeatFinder to split the repetitions, then splits each repetition on the component
 * delimiter. A lone piece is stored as a String, and several pieces become a list of parsed
 * Component objects in repeat_list. createDataMap and dumpField walk repeat_list, setting the
 * field index and component number on a shared Position before delegating to Component or writing
 * the value under the Position's string form.
 */
package com.lorriren.dosis.pmisinterface.parser.HL7;

import com.lorriren.dosis.pmisinterface.HostParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Field
{

    private final static Logger log = Logger.getLogger(HostParser.class.getName());
    private String raw_data;
    private MessageDelimiters messageDelimiters;
    /**
     * Each entry is either a String or an ArrayList of Component, one entry per repetition;
     * add_field appends a raw String without any splitting.
     */
    private ArrayList<Object> repeat_list = new ArrayList<>();

    public Field(MessageDelimiters messageDelimiters)
    {
        this.messageDelimiters = messageDelimiters;
    }

    public void add_field(String fieldStr)
    {
        repeat_list.add(fieldStr);
    }

    public void parse(String raw_field)
    {
        Splitter splitter = new Splitter(this.messageDelimiters.getComponent_delimiter(), this.messageDelimiters.getEscape_character());

        RepeatFinder repeatFinder = new RepeatFinder(this.messageDelimiters);
        String field_repeats[] = repeatFinder.parse(raw_field);
        for (String raw_repeat_field : field_repeats)
        {
            String fields[] = splitter.split(raw_repeat_field);
            // If the splitter returns no pieces, the repetition adds nothing to repeat_list.
            if (fields.length == 1)
            {
                this.repeat_list.add(fields[0]);
            }
            else if (fields.length > 1)
            {
                ArrayList<Component> component_list = new ArrayList<>();
                for (String raw_component : fields)
                {
                    Component component = new Component(this.messageDelimiters);
                    component.parse(raw_component);
                    component_list.add(component);
                }
                this.repeat_list.add(component_list);
            }
        }

    }

    public void createDataMap(Position position, HashMap<String, String> data_map)
    {
        // Three repetitions are keyed 1, 2 and 3, while a single repetition is keyed with index 0.
        int fieldIndex = 1; //by default at this level start the field index at 1
        if (this.repeat_list.size() == 1)
            fieldIndex = 0; //adjust if only 1
        
        for (Object field : this.repeat_list)
        {
            int component_num = 1;
            position.setFieldIndex(fieldIndex++);
            if (field instanceof String)
            {
                String strField = (String)field;
                // Component, subcomponent and formatted index are reset so numbers left by an
                // earlier repetition do not end up in this key.
                position.setComponent(0);
                position.setSubcomponent(0);
                position.setFormattedIndex(0);
                //let's process FW Format delimiters
                if (!this.messageDelimiters.getFrameworksComponentFormatDelimiter().isEmpty())
                {
                    // String.split treats the delimiter as a regular expression and drops trailing
                    // empty parts. If the delimiter were ';', "A;B" would be stored as formatted
                    // index 1 "A" and 2 "B", and the whole string would not be stored at all.
                    String[] fmtparts = strField.split(this.messageDelimiters.getFrameworksComponentFormatDelimiter());
                    if (fmtparts.length > 1)
                    {
                        for (String part : fmtparts)
                        {
                            position.setFormattedIndex(position.getFormattedIndex() + 1);
                            data_map.put(position.toString(), part);
                        }
                        continue;
                    }
                }
                // Reached when no format delimiter is configured or when it does not occur in the
                // value.
                data_map.put(position.toString(), strField);
            }
            else if (field instanceof ArrayList)
            {
                ArrayList<Component> comp_list = (ArrayList<Component>) field;
                // Only the formatted index is reset here, because each Component sets the
                // subcomponent number itself.
                position.setFormattedIndex(0);
                for (Component component : comp_list)
                {
                    position.setComponent(component_num++);
                    component.createDataMap(position, data_map);
                }

            }
        }
    }

    
    
    //this is used to create the message map for a message dump
    public void dumpField(Position position, Map<String, String> msg_map)
    {
        // Uses the same repetition numbering as createDataMap, but does no format-delimiter
        // splitting and does not reset the formatted index left on the Position.
        int fieldIndex = 1; //by default at this level start the field index at 1
        if (this.repeat_list.size() == 1)
            fieldIndex = 0; //adjust if only 1
        
        for (Object field : this.repeat_list)
        {
            int component_num = 1;
            position.setFieldIndex(fieldIndex++);
            if (field instanceof String)
            {
                position.setComponent(0);
                position.setSubcomponent(0);
                msg_map.put(position.toString(), (String) field);
            }
            else if (field instanceof ArrayList)
            {
                ArrayList<Component> comp_list = (ArrayList<Component>) field;
                // Components are numbered from 1, and each one writes its own keys under that
                // number.
                for (Component component : comp_list)
                {
                    position.setComponent(component_num++);
                    component.dumpComponent(position, msg_map);
                }

            }
        }
    }

 
 
}
