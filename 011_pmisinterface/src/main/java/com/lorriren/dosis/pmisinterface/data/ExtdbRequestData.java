package com.lorriren.dosis.pmisinterface.data;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Instances of this class hold all the information for a single D2DB request.
 *
 */
public class ExtdbRequestData extends HashMap<String, String> {

    private static Logger log = Logger.getLogger(ExtdbRequestData.class);
    private final static String[] fields = {"id", "interface_id", "tag", "request_type", "connection_type", "release_conn_type", "db_name", "db_host", "db_port", "db_user", "db_password", "d2db_fields", "extdb_fields", "d2db_sql", "extdb_sql"};
    private static boolean use_quote_literal = false;

    /**
     * Once true, it stays true; later false calls are ignored.
     */
    public static void setUse_quote_literal(boolean aUse_quote_literal) {
        if (use_quote_literal) {
            return;
        }
        use_quote_literal = aUse_quote_literal;
    }

    /**
     * Returns the shared static array, so changes by a caller affect every instance.
     */
    public String[] getFieldList() {
        return fields;
    }

    /**
     * @param extdbRequestResultData this must be the exact output from the
     * execution of extdb_sql
     * @param from_fields_key the table field that holds the list of values from
     * the external DB
     * @param to_fields_key the table field that holds the list of values for D2DB
     * @param sql_key the table field that holds the SQL string
     * @return the properly formatted SQL string (the one at {@code sql_key})
     */
    public String formatDbSql(ExtdbRequestData extdbRequestResultData, String from_fields_key, String to_fields_key, String sql_key) {
        int i = 0;
        String sqlString = this.get(sql_key);
        final String[] toFields = ExtDbConn.pgArrayToStringArray(this.get(to_fields_key));
        if (extdbRequestResultData == null || extdbRequestResultData.isEmpty() || toFields == null || toFields.length == 0) {
            return sqlString; // Something went wrong. Abort!
        }
        final String[] fromFields = ExtDbConn.pgArrayToStringArray(this.get(from_fields_key));
        // Slots for missing keys stay null and print as "null" in $extdb_values.
        String[] extdb_values = new String[Math.max(extdbRequestResultData.size(), fromFields.length)];
        for (String key : fromFields) {
            if (!extdbRequestResultData.containsKey(key)) {
                log.error("ExtdbRequestData:: Missing:" + key + " from extdbRequestResultData");
                i++;
                continue;
            }
            extdb_values[i] = extdbRequestResultData.get(key);
            sqlString = sqlString.replace("$" + toFields[i], (extdb_values[i] == null) ? "NULL" : quote_literal(extdb_values[i]));
            i++;
        }
        sqlString = sqlString
                .replace("$d2db_fields", "'" + this.get(to_fields_key) + "'")
                .replace("$extdb_values", "'" + ExtDbConn.stringArrayToPgArray(extdb_values) + "'");
        return sqlString;
    }

    private String quote_literal(String txt) {
        if (use_quote_literal) {
            // "O'Hare" becomes "O''Hare", and a backslash is doubled.
            return txt.replace("\\", "\\\\").replace("'", "''");
        }
        return txt;
    }
}
