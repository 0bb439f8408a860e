/*
 * Declares a lookup keyed by parser type string, in which each entry is itself a MapInterface with
 * its own map id.
 */
package com.lorriren.dosis.pmisinterface.parser;

public interface MapInterface {

    public abstract boolean containsKey(String child_parser_type);

    public abstract void put(String child_parser_type, String field_delimeter);

    public abstract MapInterface get(String child_parser_type);

    public abstract String getMapId();

}
