/*
 * Reads per-interface configuration values by calling pms.get_interface_attribute with an
 * interface id and attribute name, and returns them as int, text or boolean. A caller-given
 * default is used when the value is missing or the lookup fails. Stored text values and text
 * defaults pass through CommHelper.convertToNonPrintableChars. The overloads taking
 * InterfaceSettings just forward its id. A separate lookup reads parser or release attributes by
 * type id. All lookups share one DosisSql and the query field.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DosisSql;

import java.sql.SQLException;

public class DbInterfaceAttributes {

	private final DosisSql dosisSql;
	/**
	 * Holds the most recently built query text, which is reported in DbParserSQLException.
	 */
	private String query = null;
	
    public DbInterfaceAttributes(DbConn dbconn) {
        dosisSql = new DosisSql(dbconn);
    }

    int retrieveAttributeInt(InterfaceSettings interfaceSettings, String attribute, int default_value) {
        return retrieveAttributeInt(interfaceSettings.id, attribute, default_value);
    }

    String retrieveAttributeText(InterfaceSettings interfaceSettings, String attribute, String default_value) {
        return retrieveAttributeText(interfaceSettings.id, attribute, default_value);
    }

    boolean retrieveAttributeBoolean(InterfaceSettings interfaceSettings, String attribute, boolean default_value) {
        return retrieveAttributeBoolean(interfaceSettings.id, attribute, default_value);
    }

    /**
     * Either a null result or a wrapped SQL failure yields default_value.
     */
    public int retrieveAttributeInt(int interface_id, String attribute, int default_value) {
        try {
            Integer val = retrieveAttributeInt(interface_id, attribute);
            if (val == null) {
                return default_value;
            }
            return val;
        } catch (DbParserSQLException ex) {
            return default_value;
        }
    }

    /**
     * Assumes the function always returns one row. A NULL value comes back as null, so the
     * caller's default applies.
     */
    private Integer retrieveAttributeInt(int interface_id, String attribute) throws DbParserSQLException {
        Integer parser_attribute = null;
        int id = 0;
        try {
            query = createRetrieveAttributeQuery(interface_id, attribute);
            dosisSql.executeQuery(query);
            dosisSql.next();
            parser_attribute = dosisSql.getInt("get_interface_attribute");
            return parser_attribute;
        } catch (SQLException ex) {
            throw new DbParserSQLException(query,ex);
        }
    }

    /**
     * Returns the stored value when there is one. Otherwise the default goes through the same
     * conversion, so both arrive in one form.
     */
    String retrieveAttributeText(int interface_id, String attribute, String default_value) {
        try {
            String val = retrieveAttributeText(interface_id, attribute);
            if (val != null) {
                return val;
            }
            return CommHelper.convertToNonPrintableChars(default_value);
        } catch (DbParserSQLException ex) {
            return default_value;
        }
    }

    /**
     * Booleans are stored as text, converted, then parsed by DosisSql.stringToBoolean. A missing
     * value gives the default.
     */
    boolean retrieveAttributeBoolean(int interface_id, String attribute, boolean default_value) {
        try {
            String val = retrieveAttributeText(interface_id, attribute);
            if (val == null) {
                return default_value;
            }
            return DosisSql.stringToBoolean(val);
        } catch (DbParserSQLException ex) {
            return default_value;
        }
    }

    /**
     * SQL errors are swallowed and leave the value null. The public callers check for null after
     * conversion and fall back to their default.
     */
    private String retrieveAttributeText(int interface_id, String attribute) throws DbParserSQLException {
        String parser_attribute = null;
        try {
            query = createRetrieveAttributeQuery(interface_id, attribute);
            dosisSql.executeQuery(query);
            dosisSql.next();
            parser_attribute = dosisSql.getString("get_interface_attribute");
        } catch (SQLException ignored) {
        }
        return CommHelper.convertToNonPrintableChars(parser_attribute);
    }

    /**
     * For example, id 7 and "POLL_INTERVAL" give SELECT get_interface_attribute FROM
     * pms.get_interface_attribute( 7, 'POLL_INTERVAL').
     */
    private String createRetrieveAttributeQuery(int interface_id, String attribute) {
        return "SELECT get_interface_attribute FROM pms.get_interface_attribute( " + interface_id + ", '" + attribute + "')";
    }

    /**
     * Keeps default_value only when the query throws. Once a row is read, the column's value
     * replaces it, and no character conversion is applied.
     */
    String retrieveAttributePassword(InterfaceTask task_type, int type_id, String attribute, String default_value) {
        String parser_attribute = default_value;
        try {
            query = createRetrieveAttributePasswordQuery(task_type, type_id, attribute);
            dosisSql.executeQuery(query);
            dosisSql.next();
            parser_attribute = dosisSql.getString(getRetreiveAttributePasswordFunction(task_type));
        } catch (SQLException ignored) {
        }
	return parser_attribute;
    }

    private String createRetrieveAttributePasswordQuery(InterfaceTask task_type, int type_id, String attribute) {
        String which = getRetreiveAttributePasswordFunction(task_type);
        // The function name doubles as the result column name. For RELEASE this gives SELECT
        // get_release_attribute FROM pms.get_release_attribute( id, 'attr').
        return "SELECT " + which + " FROM pms." + which + "( " + type_id + ", '" + attribute + "')";
    }

    private String getRetreiveAttributePasswordFunction(InterfaceTask task_type) {
        switch (task_type) {
            case RELEASE:
        	return "get_release_attribute";
            default:
        	return "get_parser_attribute";
        }
    }

}
