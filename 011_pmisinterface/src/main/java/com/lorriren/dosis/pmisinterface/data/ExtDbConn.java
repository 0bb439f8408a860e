/*
 * Runs one configured external request per connection-type/request-type pair, choosing by
 * release_conn_type between an MSSQL statement and REST, HL7, FTP, JSON or file-drop handlers.
 * getInstance caches one instance per pair and refreshes only the query text and field list on
 * each call, so host, port, credentials and transport come from the first request data seen for
 * that pair. query() dispatches to the matching *Query method, which calls connect() lazily to
 * build its handler and returns results as a column-to-value map (empty for transports that return
 * no reply). The file-drop path also needs setResultData to be called first, because it writes the
 * file named in that data.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.pmisinterface.exception.ParsingException;
import com.lorriren.dosis.util.data.MSSqlConn;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

public class ExtDbConn {

    /**
     * Only the handler matching release_conn_type is ever created by connect(); the others stay
     * null for this instance.
     */
    private MSSqlConn mssqlConn = null;
    private RestRequest restRequest = null;
    private com.lorriren.dosis.pmisinterface.data.HL7Request hl7Request = null;
    private com.lorriren.dosis.pmisinterface.data.FtpRequest ftpRequest = null;
    private com.lorriren.dosis.pmisinterface.data.JSONRequest jsonRequest = null;
    private com.lorriren.dosis.pmisinterface.data.FileDrop fileDropRelease = null;
    /**
     * Transport selector read once at construction and never refreshed; the values handled are
     * MSSQL, REST, HL7, FTP, JSON, FILE and UNKNOWN.
     */
    private String release_conn_type;
    /**
     * The db_* settings are reused by the non-SQL handlers as positional constructor arguments,
     * e.g. host and port only for HL7 and JSON, and db_name only for FILE.
     */
    private String dbName;
    private String dbUser;
    private String dbPassword;
    private String dbIpAddress;
    private String dbPort;
    /**
     * Refreshed on every getInstance call; MSSQL runs it verbatim, while HL7 expects a
     * key=hl7_send_and_wait_for_ack(...) expression in it.
     */
    private String extdb_query;
    private String[] sqlFields;
    private ExtdbRequestData d2dbRequestResultData; // only needed for File Release

    /**
     * Must be called before fileDropQuery, which reads file_name and file_data from this map.
     */
    public void setResultData(ExtdbRequestData d2dbRequestResultData) {
        this.d2dbRequestResultData = d2dbRequestResultData;
    }

    public String getRelease_conn_type() {
        return release_conn_type;
    }

    public String getQuery() {
        return extdb_query;
    }

    /**
     * Keyed by getInstanceName; entries are never removed, so one instance and its handler serve
     * every later request with the same key.
     */
    private static HashMap<String, ExtDbConn> instances = new HashMap<>();

    private ExtDbConn(String extdb_query, String[] sqlFields, String release_conn_type, String dbName, String dbUser, String dbPassword, String dbIpAddress, String dbPort) {
        this.release_conn_type = release_conn_type;
        this.extdb_query = extdb_query;
        this.sqlFields = sqlFields;
        this.dbName = dbName;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.dbIpAddress = dbIpAddress;
        this.dbPort = dbPort;
    }

    /**
     * Reads the settings from the request columns extdb_sql, extdb_fields, release_conn_type and
     * db_*, with db_host becoming the address.
     */
    private ExtDbConn(ExtdbRequestData extdbRequestData) {
        this(
                extdbRequestData.get("extdb_sql"),
                pgArrayToStringArray(extdbRequestData.get("extdb_fields")),
                extdbRequestData.get("release_conn_type"),
                extdbRequestData.get("db_name"),
                extdbRequestData.get("db_user"),
                extdbRequestData.get("db_password"),
                extdbRequestData.get("db_host"),
                extdbRequestData.get("db_port"));
    }

    /**
     * Joins the two columns with a hyphen; a missing column puts the text null into the key
     * through string concatenation.
     */
    private static String getInstanceName(ExtdbRequestData extdbRequestData) {
        return extdbRequestData.get("connection_type") + "-" + extdbRequestData.get("request_type");
    }

    /**
     * The singleton pattern instantiator, one instance per connection type and
     * request type.
     */
    public static ExtDbConn getInstance(ExtdbRequestData extdbRequestData) {
        String instanceName = getInstanceName(extdbRequestData);
        // Only the first request for a key constructs the instance, so its connection settings
        // stay fixed from then on.
        if (!instances.containsKey(instanceName)) {
            instances.put(instanceName, new ExtDbConn(extdbRequestData));
            Config.log.debug("New release_conn_type instance:" + instanceName);
        }
        ExtDbConn instance = instances.get(instanceName);
        // refresh the sensitive fields
        instance.extdb_query = extdbRequestData.get("extdb_sql");
        instance.sqlFields = pgArrayToStringArray(extdbRequestData.get("extdb_fields"));
        return instance;
    }

    /**
     * @param pgArray in the format of {studr_id,cptcd,comment}
     * @return an array of strings
     */
    public static String[] pgArrayToStringArray(String pgArray) {
        // Drops the first and last characters and splits on commas, e.g. {a,b,c} gives [a, b, c];
        // {} gives a single empty string, and spaces inside the braces are kept.
        return pgArray.substring(1, pgArray.length() - 1).split(",");
    }

    /**
     * @return in the format of {studr_id,cptcd,comment}
     */
    public static String stringArrayToPgArray(String[] strArray) {
        // List.toString separates elements with a comma and a space, so [a, b] becomes {a, b}
        // rather than {a,b}, and null elements appear as null.
        return Arrays.asList(strArray).toString().replaceAll("^\\[", "{").replaceAll("]$", "}");
    }

    /**
     * Builds only the handler for release_conn_type; the MSSQL log line replaces every password
     * character with *. UNKNOWN and unrecognized types create nothing and only log an error.
     */
    private void connect() throws SQLException {
        switch (release_conn_type) {
            case "MSSQL":
                Config.log.info("New MSSQL Connection:: dbName:" + dbName + ", dbUser:" + dbUser + ", dbPassword" + dbPassword.replaceAll(".", "*") + ", dbIpAddress:" + dbIpAddress + ", dbPort:" + dbPort);
                mssqlConn = new MSSqlConn(dbName, dbUser, dbPassword, dbIpAddress, dbPort);
                Config.log.info("Connected!");
                break;
            case "REST":
                restRequest = new RestRequest(dbIpAddress, dbPort, dbName);
                Config.log.info("New Rest Connection");
                break;
            case "HL7":
                hl7Request = new HL7Request(dbIpAddress, dbPort);
                Config.log.info("New HL7 Release Connection");
                break;
            case "FTP":
                ftpRequest = new FtpRequest(dbIpAddress, dbPort, dbUser, dbPassword, dbName);
                Config.log.info("New FTP Release Connection" + ftpRequest);
                break;
            case "JSON":
                jsonRequest = new JSONRequest(dbIpAddress, dbPort);
                Config.log.info("New JSON Release Connection");
                break;
            case "FILE":
                fileDropRelease = new FileDrop(dbName);
                Config.log.info("New FileDrop Release Connection");
                break;
            case "UNKNOWN":
            default:
                Config.log.error("release_conn_type is not known:" + release_conn_type);
                break;
        }
    }

    /**
     * UNKNOWN returns null without connecting; ExtdbToD2db treats that null differently from an
     * empty map.
     */
    public ExtdbRequestData query() throws SQLException, IOException, ParsingException {
        switch (release_conn_type) {
            case "MSSQL":
                return mssqlQuery();
            case "REST":
                return restQuery();
            case "HL7":
                return hl7Query();
            case "FTP":
                return ftpQuery();
            case "JSON":
                return jsonQuery();
            case "FILE":
                return fileDropQuery();
            case "UNKNOWN":
                return null;
            default:
                Config.log.error("release_conn_type is not known:" + release_conn_type);
                return null;
        }
    }

    public ExtdbRequestData hl7Query() throws SQLException, IOException, ParsingException {
        if (hl7Request == null) {
            connect();
        }
        ExtdbRequestData retval = new ExtdbRequestData();

        // Acts only when the query contains hl7_send_and_wait_for_ack, else an empty map is
        // returned. For hl7_ack=hl7_send_and_wait_for_ack(MSG) the first regex sends MSG (greedy
        // up to the last closing parenthesis) and the second yields the key hl7_ack, mapped to the
        // reply or to null if none arrived.
        if (extdb_query.contains("hl7_send_and_wait_for_ack")) {
            hl7Request.query(extdb_query.replaceFirst("hl7_ack=hl7_send_and_wait_for_ack\\((.*)\\).*", "$1"));
            retval.put(extdb_query.replaceFirst("(.*)=hl7_send_and_wait_for_ack.*", "$1"), hl7Request.get_response());
        }
        return retval;
    }

    /**
     * Sends the whole query text and returns the reply under release_ack_msg, connecting first on
     * the first call.
     */
    public ExtdbRequestData jsonQuery() throws SQLException, IOException, ParsingException {
        if (jsonRequest == null) {
            connect();
        }
        ExtdbRequestData retval = new ExtdbRequestData();
        jsonRequest.query(extdb_query);
        retval.put("release_ack_msg", jsonRequest.get_response());
        return retval;
    }

    /**
     * Returns an empty map, so ExtdbToD2db skips the D2DB step for this row.
     */
    public ExtdbRequestData restQuery() throws SQLException, IOException, ParsingException {
        if (restRequest == null) {
            connect();
        }
        ExtdbRequestData retval = new ExtdbRequestData();
        restRequest.query(extdb_query);
        return retval;
    }

    /**
     * Returns an empty map, so ExtdbToD2db skips the D2DB step for this row.
     */
    public ExtdbRequestData ftpQuery() throws SQLException, IOException, ParsingException {
        if (ftpRequest == null) {
            connect();
        }
        ExtdbRequestData retval = new ExtdbRequestData();
        ftpRequest.query(extdb_query);
        return retval;
    }

    /**
     * Writes the release file and returns an empty response, as there is no
     * response file.
     */
    public ExtdbRequestData fileDropQuery() throws SQLException, IOException, ParsingException {
        if (fileDropRelease == null) {
            connect();
        }
        ExtdbRequestData retval = new ExtdbRequestData();
        // The file name and contents come from the map given to setResultData, not from the query
        // text.
        fileDropRelease.save(d2dbRequestResultData.get("file_name"), d2dbRequestResultData.get("file_data"));

        return retval;
    }

    /**
     * Reads only the first row of a SELECT, mapping each column name to its string value; UPDATE
     * statements leave the map empty.
     */
    public ExtdbRequestData mssqlQuery() throws SQLException {
        ResultSet res;
        ResultSetMetaData rsmd = null;
        ExtdbRequestData retval = new ExtdbRequestData();
        // The loop repeats only after an SQLException on a connection that is closed or fails
        // isValid, reconnecting after a one-second pause each time; any other failure ends the
        // loop with whatever retval already holds.
        boolean retry = true;
        while (retry) {
            retry = false;
            Statement mssql = null;
            try {
                if (mssqlConn == null) {
                    connect();
                }
                mssqlConn.conn.setAutoCommit(true);
                mssql = mssqlConn.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                int cutoff_index = (extdb_query.indexOf("\n") < 0) ? extdb_query.length() : extdb_query.indexOf("\n");
                // The logged text stops before <<END_OF_LOGGING>> when that marker appears after
                // the first character, otherwise before the first newline, otherwise it is the
                // whole query; e.g. SELECT a<<END_OF_LOGGING>>x logs SELECT a.
                cutoff_index = extdb_query.indexOf("<<END_OF_LOGGING>>");
                if (cutoff_index <= 0) {
                    cutoff_index = extdb_query.indexOf("\n");
                    if (cutoff_index <= 0) {
                        cutoff_index = extdb_query.length();
                    }
                }
                Config.log.debug("About to execute mssql_query:\"" + extdb_query.substring(0, cutoff_index) + "\"");
                // Statements starting with UPDATE in any letter case go through executeUpdate with
                // up to three attempts; SQL Server error 1205 (deadlock victim) waits one second
                // before the next attempt, and any other error goes to the outer handler.
                if (extdb_query.toUpperCase().startsWith("UPDATE")) {
                    // retry if deadlock occurs..
                    for (int i = 1; i < 4; i++) {
                        try {
                            int ret_code = mssql.executeUpdate(extdb_query);
                            mssqlConn.conn.commit();
                            Config.log.debug("mssql.executeUpdate(...) returned: " + ret_code);
                            break;
                        } catch (SQLException ex) {
                            if (ex.getErrorCode() == 1205) {
                                Config.log.error("MSSQL Exception: Attempt# " + i + ". Deadlocked, will re-attempt in 1 sec");
                                try {
                                    Thread.sleep(1000);
                                } catch (java.lang.InterruptedException e) {
                                }
                            } else {
                                throw ex;
                            }
                        }
                    }
                } else {
                    res = mssql.executeQuery(extdb_query);
                    mssqlConn.conn.commit();
                    // next() moves to the first row; later rows are ignored, and an empty result
                    // leaves retval empty.
                    if (res != null && res.next()) {
                        rsmd = res.getMetaData();
                        if (rsmd != null) {
                            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                                try {
                                    // A failure reading one column is logged and the remaining
                                    // columns are still read.
                                    retval.put(rsmd.getColumnName(i), res.getString(rsmd.getColumnName(i)));
                                } catch (Exception ex) {
                                    Config.log.error("Exception during MSSQL res.getString", ex);
                                }
                            }
                        }

                    }
                    res.close();
                }
            } catch (SQLException ex) {
                Config.log.error("SQL error occurred.", ex);
                if (mssqlConn != null && mssqlConn.conn != null) {
                    boolean connValid = false;
                    try {
                        // A timeout of 0 means the check does not time out; a connection that is
                        // still valid shows the error came from the statement itself.
                        connValid = mssqlConn.conn.isValid(0);
                    } catch (SQLException ex1) {
                        Config.log.error("Error checking mssql connection.", ex1);
                    }
                    if (connValid) {
                        // the connection is still usable, so the error is not a connection problem
                        throw ex;
                    }
                    try {
                        mssqlConn.conn.close();
                    } catch (SQLException ex1) {
                        Config.log.error("Error closing mssql connection.", ex1);
                    }
                }
                // Clearing the connection forces connect() on the next pass of the loop.
                mssqlConn = null;
                retry = true;
                try {
                    Config.log.error("Sleeping 1 second before trying to reconnect...");
                    Thread.sleep(1000);
                } catch (InterruptedException iex) {
                    Config.log.debug("Thread Sleep Interrupted.");
                }
            } catch (NullPointerException nex) {
                // A NullPointerException is not retried; the connection is cleared so the next
                // call reconnects, and retval is returned as it stands.
                Config.log.error("NullPointerException occurred.", nex);
                mssqlConn = null;
            } catch (Exception e) {
                Config.log.error("Unhandled Exception occurred.", e);
                mssqlConn = null;
            } finally {
                // Runs on every pass, including passes that go on to retry.
                if (mssql != null) {
                    try {
                        mssql.close();
                    } catch (SQLException ex2) {
                        Config.log.error("Error closing mssql statement.", ex2);
                    }
                }
            }
        }
        return retval;
    }

}
