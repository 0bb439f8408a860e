/*
 * Parses one component of a field value and turns it back into keyed values. parse splits the raw
 * text on the subcomponent delimiter, falling back to an additional delimiter. It stores either
 * the single raw string or one SubComponent per piece in subcomponent_list. getComponent reads a
 * value back by Position. createDataMap and dumpComponent write every value into a map keyed by
 * the Position's string form, setting the subcomponent number on the caller's shared Position
 * object before each write.
 */
package com.lorriren.dosis.pmisinterface.parser.HL7;

import com.lorriren.dosis.pmisinterface.HostParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Component
{

    private final static Logger log = Logger.getLogger(HostParser.class.getName());
    MessageDelimiters messageDelimiters;
    private String raw_data;
    /**
     * Holds either exactly one String, when the component had no subcomponent delimiter, or one
     * SubComponent per piece, and the readers below branch on that type.
     */
    private ArrayList<Object> subcomponent_list = new ArrayList<>();

    public Component(MessageDelimiters messageDelimiters)
    {
        this.messageDelimiters = messageDelimiters;
    }

    public void parse(String raw_component)
    {
        Splitter splitter = new Splitter(this.messageDelimiters.getSubcomponent_delimiter(), this.messageDelimiters.getEscape_character());
        String[] sub_components = splitter.split(raw_component);

        // The additional delimiter is tried only when the main delimiter found nothing to split,
        // so text containing both delimiters is split on the main one alone.
        if (sub_components.length == 1 && this.messageDelimiters.hasAddlSubcomponentDelimiter() == true)
        {
            splitter = new Splitter(this.messageDelimiters.getAddlSubcomponentDelimiter(), this.messageDelimiters.getEscape_character());
            sub_components = splitter.split(raw_component);
        }
        // An unsplit component stays a plain String rather than being wrapped in a SubComponent.
        if (sub_components.length == 1)
        {
            this.subcomponent_list.add(sub_components[0]);
            return;
        }

        for (String raw_sub_component : sub_components)
        {
            SubComponent sub_component = new SubComponent(this.messageDelimiters);
            sub_component.parse(raw_sub_component);
            this.subcomponent_list.add(sub_component);
        }

    }

    /**
     * Returns null when no component is requested, the index is out of range, or the stored
     * element is not of the type the branch expects.
     */
    public String getComponent(Position position)
    {
        if (position.componentRequested())
        {
            if (!position.subcomponentRequested())
            {
                if (this.subcomponent_list.get(0) instanceof String)
                {
                    return (String) this.subcomponent_list.get(0);
                }
            }
            else
            {
                // The requested subcomponent number is used directly as a list index, so 0 selects
                // the first stored element.
                if (this.subcomponent_list.size() > position.getSubcomponent())
                {
                    if (this.subcomponent_list.get(position.getSubcomponent()) instanceof SubComponent)
                    {
                        return ((SubComponent) this.subcomponent_list.get(position.getSubcomponent())).getSubcomponent();
                    }
                }
            }
        }
        return null;
    }

    public void createDataMap(Position position, HashMap<String, String> data_map)
    {
        int subcomponent_num = 1;
        if (this.subcomponent_list.size() > 1)
        {
        }
        for (Object component : this.subcomponent_list)
        {
            if (component instanceof String)
            {
                // A plain value is keyed with subcomponent 0, while SubComponent pieces are
                // numbered from 1, so three pieces get 1, 2 and 3.
                position.setSubcomponent(0);
                data_map.put(position.toString(), (String) component);
            }
            else if (component instanceof SubComponent)
            {
                position.setSubcomponent(subcomponent_num++);
                ((SubComponent) component).createDataMap(position, data_map);
            }
        }
    }

    public void dumpComponent(Position position, Map<String, String> msg_map)
    {
        // Uses the same numbering as createDataMap but delegates to dumpSubcomponent.
        int subcomponent_num = 1;
        for (Object component : this.subcomponent_list)
        {
            if (component instanceof String)
            {
                position.setSubcomponent(0);
                msg_map.put(position.toString(), (String)component);
            }
            else if (component instanceof SubComponent)
            {
                position.setSubcomponent(subcomponent_num++);
                ((SubComponent) component).dumpSubcomponent(position, msg_map);
            }

        }
    }
}
