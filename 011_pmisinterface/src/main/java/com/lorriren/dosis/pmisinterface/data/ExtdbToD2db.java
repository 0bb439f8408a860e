/*
 * Copies data from an external system into D2DB for one request type: each configured request row
 * runs through its cached ExtDbConn, formatDbSql substitutes the result into the row's d2db_sql,
 * and the resulting SQL is executed through DbD2ExtDb. A row whose formatted SQL begins with
 * FUNCTION_PARSER instead hands its raw external result back to the caller and ends processing.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.exception.ParsingException;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ExtdbToD2db {

    private final static Logger log = Logger.getRootLogger();
    private final String request_type;
    private final DbD2ExtDb dbD2ExtDb;

    public ExtdbToD2db(String request_type, DbD2ExtDb dbD2ExtDb) {
        this.dbD2ExtDb = dbD2ExtDb;
        this.request_type = request_type;
    }

    public boolean hasRequestsDefined() throws DbParserSQLException {
        // Looks up requests with id 0 rather than a specific request.
        return !dbD2ExtDb.getExtdbRequests(request_type, 0).isEmpty();
    }

    public ExtdbRequestData retrieveAndCommit(int pms_request_id) throws DbParserSQLException, IOException, ParsingException {
        final ExtdbRequestDataList extdbRequestDataList = dbD2ExtDb.getExtdbRequests(request_type, pms_request_id);
        for (ExtdbRequestData extdbRequestData : extdbRequestDataList) {
            final ExtDbConn extDbMSSqlConn = ExtDbConn.getInstance(extdbRequestData);
            try {
                final ExtdbRequestData extdbRequestResultData = extDbMSSqlConn.query();
                // Null or empty results skip the row, except a null from an UNKNOWN connection:
                // formatDbSql then receives null and returns d2db_sql unchanged, which is executed
                // as is.
                if ((extdbRequestResultData == null || extdbRequestResultData.isEmpty()) && !(extdbRequestResultData == null && extDbMSSqlConn.getRelease_conn_type().equals("UNKNOWN")) // extdb_conn_type=unknown 
                        ) {
                    // Only the first line of the query is logged.
                    int cutoff_index = (extDbMSSqlConn.getQuery().indexOf("\n") < 0) ? extDbMSSqlConn.getQuery().length() : extDbMSSqlConn.getQuery().indexOf("\n");
                    log.debug("ExtdbToD2db query returned nothing!:\"" + extDbMSSqlConn.getQuery().substring(0, cutoff_index) + "\"");
                    continue;
                }
                final String sqlString = extdbRequestData.formatDbSql(extdbRequestResultData, "extdb_fields", "d2db_fields", "d2db_sql");
                if (!sqlString.startsWith("FUNCTION_PARSER")) {
                    dbD2ExtDb.executeQuery(sqlString);
                } else {
                    // Rows after the first FUNCTION_PARSER row are not processed.
                    return extdbRequestResultData;
                }
            } catch (SQLException ex) {
                // An SQLException in any row stops the remaining rows and returns null.
                log.error("Error during connect/query to external db", ex);
                return null;
            }
        }
        return null;
    }
}
