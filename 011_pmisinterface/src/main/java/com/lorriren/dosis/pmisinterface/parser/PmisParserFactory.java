/*
 * Picks the PmisParser implementation named by a DbParser's software parser type. A null DbParser
 * yields null, and an unrecognised type throws ParsingException naming the interface. The parser
 * constructors may themselves throw DbParserSQLException or ParsingException.
 */
package com.lorriren.dosis.pmisinterface.parser;

import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.data.InterfaceSettings;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.exception.ParsingException;
import com.lorriren.dosis.pmisinterface.parser.HL7.HL7_Parser;
import com.lorriren.dosis.pmisinterface.parser.csv.CSV_Parser;
import com.lorriren.dosis.pmisinterface.parser.function.Function_Parser;
import com.lorriren.dosis.pmisinterface.parser.json.JSON_Parser;
import com.lorriren.dosis.pmisinterface.parser.positional.Positional_Parser;
import com.lorriren.dosis.pmisinterface.parser.xml.XML_Parser;

public class PmisParserFactory {

    public static PmisParser createParser(DbParser dbParser, InterfaceSettings interface_settings) throws DbParserSQLException, ParsingException {
        if (dbParser != null) {
            // The string switch matches exact, case-sensitive names, and a null type throws
            // NullPointerException.
            switch (dbParser.getSoftware_parser_type()) {
                case "HL7":
                    // Only the HL7 and JSON_PARSER parsers also receive the interface settings.
                    return new HL7_Parser(dbParser, interface_settings);
                case "XML":
                    return new XML_Parser(dbParser);
                case "CSV":
                    return new CSV_Parser(dbParser);
                case "POSITIONAL":
                    return new Positional_Parser(dbParser);
                case "FUNCTION":
                    return new Function_Parser(dbParser);
                case "JSON":
                    // "JSON" yields null, the same result as a null DbParser, so callers must
                    // check for null.
                    return null;
                case "JSON_PARSER":
                    return new JSON_Parser(dbParser, interface_settings);
                default:
                    throw new ParsingException("Undefined Software Parser Type:" + dbParser.getSoftware_parser_type() + " for Interface:" + dbParser.getInterface_name());
            }

        }
        return null;
    }
}
