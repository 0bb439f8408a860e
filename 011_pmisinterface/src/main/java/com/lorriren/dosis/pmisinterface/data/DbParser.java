/*
 * Ties one named interface to its database configuration and records each incoming request and its
 * data through functions and tables in the pms, orders and printers schemas. The constructor looks
 * up the interface row by name, then loads its attributes, and every later call is keyed by the
 * interface_id found there. request_id is the shared per-request state: create sets it, and
 * insertRawMessage, addRequestAction, the update methods and completePmsRequestInfo do nothing, or
 * report success, while it is 0, so create must run before them. preprocess_raw_message must run
 * before create for the raw-changed action to be recorded, and getNextRequestToRelease sets the
 * release_pms_id that markRequestAsReleased later consumes.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.parser.Mapping;
import com.lorriren.dosis.pmisinterface.release.ReleaseRequestPackageData;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DosisSql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DbParser {

    /**
     * Used both for string queries read back through its next/get calls and as the source of the
     * JDBC connection for every prepared statement here.
     */
    private final DosisSql dbSql;
    /**
     * Chooses between release and parser identity in toString, getTypeId and so in
     * retrieveAttributePassword.
     */
    private final InterfaceTask task_type;
    private final boolean ack_host_required;
    private final DbInterfaceAttributes dbIA;

    private static final Logger log = Logger.getLogger(DbParser.class.getName());

    /**
     * Id of the current pms request; 0 means none, which turns the per-request writers into no-ops
     * until create assigns a new id.
     */
    private int request_id = 0;
    private int prev_request_id = 0;
    /**
     * Mapping key whose tag is FILL_INSTANCE, set by retrieveParserMappings; stays null until that
     * runs or if no such mapping exists.
     */
    private String fillInstanceMapping = null;

    // Interface
    private String interface_name = "";
    private String interface_type_tag = "";

    // Parser Info
    private String parser_type_tag = "";
    private String release_type_tag = "";
    private String request_rule_type_tag = "";

    // Functions
    private String translate_function_name = "";
    /**
     * Name returned by pms.get_process_function for this interface; here it only appears in debug
     * logs.
     */
    private String process_function_name = "";

    // System Info
    private boolean eof_run_print_to_queue = false;  // run printers.run_print_task_to_queue() on EOF

    // DB Interface Attributes
    private int interface_id = 0;
    private int interface_type_id = 0;
    private int parser_type_id = 0;
    private String software_parser_type = "";
    private int release_type_id = 0;
    private int request_rule_type_id = 0;
    private String software_release_type = "";

    /**
     * Overwritten from the interface row in retrieveInterfaceInfo; when false,
     * createWorkordersFromRequests only logs and skips the database call.
     */
    private boolean allow_wo_processing = true;
    /**
     * When true, trimData strips surrounding whitespace from every value before it is stored.
     */
    private boolean trim_data = false;
    /**
     * When false, commitDataMap leaves out values that are empty after trimData.
     */
    private boolean store_blank_data = false;

    // Request Rule
    private boolean req_rule_req_complete_eof = false;

    // Release Specific Info
    private int release_pms_id = 0;

    /**
     * The request-rule and release settings below come from interface attributes in
     * retrieveInterfaceInfo, each with its own default when the attribute is absent.
     */
    private boolean req_rule_batch_complete_eof;
    /**
     * The value "NONE" in any letter case disables batch completion on change, as checked in
     * isSetBatchCompleteOnChange.
     */
    private String req_rule_batch_complet_on_change;
    private int req_rule_batch_complete_timeout;
    private int req_rule_batch_failsafe_timeout;
    private int req_rule_batch_check_interval;
    private int req_rule_store_forward_timeout;
    private int release_check_interval;
    private int release_queued_check_interval;
    private String req_rule_ack_function;
    /**
     * NACK limit per Rx number: -1 allows any number, 0 makes the first NACK reach the limit, and
     * n > 0 allows n NACKs before isNackMax returns true.
     */
    private int max_nacks;
    private int max_consecutive_exceptions;

    // Current Rx number; the NACK count is reset whenever it changes
    private String rx_number = "UNDEFINED";
    private String old_rx_number = "UNDEFINED";
    /**
     * Incremented by isNackMax and reset to 0 by commitDataMap when a different Rx number arrives.
     */
    private int rx_nack_count;
    /**
     * Set by preprocess_raw_message when the database rewrote the message; create reads it to add
     * a raw-changed action and then clears it.
     */
    private boolean raw_changed;

    /**
     * Fails with DbParserSQLException when no interface row matches the name, because reading
     * columns from a result set with no current row raises SQLException.
     */
    public DbParser(final DbConn dbconn, final String interface_name, final InterfaceTask task_type) throws DbParserSQLException {
        this.dbSql = new DosisSql(dbconn);
        this.dbIA = new DbInterfaceAttributes(dbconn);
        this.interface_name = interface_name;
        this.task_type = task_type;
        // Must run before any attribute lookup, since those are keyed by interface_id, which stays
        // 0 until this call fills it in.
        retrieveInterfaceInfo();

        this.ack_host_required = retrieveAttributeBoolean("HOST_ACK_REQUIRED", false);
        this.rx_nack_count = 0;
    }

    @Override
    public String toString() {
        // Builds a label such as "A::R::" for interface "A" with release type "R"; any task other
        // than RELEASE uses the parser type tag instead.
        switch (task_type) {
            case RELEASE:
                return getInterface_name() + "::" + getRelease_type_tag() + "::";
            default:
                return getInterface_name() + "::" + getParser_type_tag() + "::";
        }
    }

    /**
     * After this call the per-request writers are no-ops until create runs again.
     */
    public void clearRequestId() {
        request_id = 0;
    }

    /**
     * Asks the database to translate pending requests for this interface; a non-"ok" ret_code is
     * logged with the request id and error text and raised as DbParserSQLException carrying that
     * text.
     */
    public boolean translate() throws DbParserSQLException {
        try {

            log.debug("Calling  pms.translate_interface_requests(" + interface_id + "), which will use:" + this.process_function_name + " and " + this.translate_function_name);
            dbSql.executeQuery("SELECT * FROM pms.translate_interface_requests(" + interface_id + ")");
            log.debug("Return from pms.translate_interface_requests");
            dbSql.next();
            // ret_code is read with "ok" as the default value, so only an explicit other code is
            // treated as a failure.
            String ret_code = dbSql.getTextField("ret_code", "ok");
            if (!ret_code.equals("ok")) {
                int req_id = dbSql.getIntField("req_id", 0);
                String ret_err_txt = dbSql.getTextField("ret_err_txt", "");
                log.error("pms.translate_interface_requests(" + interface_id + ") returned:" + ret_code + ", req_id:" + req_id + ", ret_err_txt:" + ret_err_txt);
                throw new DbParserSQLException(dbSql.getQuery(), new SQLException(ret_err_txt));
            }

            return dbSql.getIntField("req_id", 0) > 0;  // true if a request was translated

        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    public boolean isSetBatchCompleteEof() {
        return req_rule_batch_complete_eof;
    }

    public boolean isWorkorderProcessingAllowed() {
        return allow_wo_processing;
    }

    /**
     * True for any configured value except "NONE", compared without case, so "none" also disables
     * it.
     */
    public boolean isSetBatchCompleteOnChange() {
        return !req_rule_batch_complet_on_change.equalsIgnoreCase("NONE");
    }

    /**
     * A timeout of 0, the default when the attribute is missing, means the timeout rule is off.
     */
    public boolean isSetBatchCompleteTimeout() {
        return req_rule_batch_complete_timeout > 0;
    }

    public int getBatchCompleteTimeout() {
        return req_rule_batch_complete_timeout;
    }

    public int getBatchFailsafeTimeout() {
        return req_rule_batch_failsafe_timeout;
    }

    public int getBatchCheckInterval() {
        return req_rule_batch_check_interval;
    }

    public int getStoreForwardTimeout() {
        return req_rule_store_forward_timeout;
    }

    public int getReleaseCheckInterval() {
        return release_check_interval;
    }

    public int getMaxConsecutiveExceptions() {
        return max_consecutive_exceptions;
    }

    public int getReleaseQueuedCheckInterval() {
        return release_queued_check_interval;
    }

    public String getReqRuleAckFunction() {
        return req_rule_ack_function;
    }

    /**
     * Asks the database whether the batch is complete on change; an SQLException is logged and
     * reported as false instead of being raised.
     */
    public boolean isBatchCompleteOnChange() {
        try {
            dbSql.executeQuery("SELECT pms.is_batch_complete_on_change(" + interface_id + ")");
            dbSql.next();
            return dbSql.getBoolean("is_batch_complete_on_change");
        } catch (SQLException ex) {
            log.error(dbSql.getQuery(), ex);
        }
        return false;
    }

    public boolean isAck_host_required() {
        return ack_host_required;
    }

    /**
     * Type id used for password attribute lookups: release type id for RELEASE tasks, parser type
     * id for all others.
     */
    public int getTypeId() {
        switch (this.task_type) {
            case RELEASE:
                return getRelease_type_id();
            default:
                return getParser_type_id();
        }
    }

    public DosisSql getDbSql() {
        return dbSql;
    }

    public String getInterface_name() {
        return interface_name;
    }

    public int getParser_type_id() {
        return parser_type_id;
    }

    public String getParser_type_tag() {
        return parser_type_tag;
    }

    public int getRelease_type_id() {
        return this.release_type_id;
    }

    public String getRelease_type_tag() {
        return release_type_tag;
    }

    public int getRequest_id() {
        return request_id;
    }

    public int getInterface_id() {
        return interface_id;
    }

    public String getSoftware_parser_type() {
        return software_parser_type;
    }

    public String getSoftware_release_type() {
        return software_release_type;
    }

    public String getTranslate_function_name() {
        return translate_function_name;
    }

    /**
     * Creates a pms request row for this interface and makes its id the current request_id.
     */
    public void create() throws DbParserSQLException {
        try {
            // Keeps the outgoing id before request_id is replaced by the new one.
            this.prev_request_id = request_id;
            dbSql.executeQuery("SELECT pms.create_request (" + interface_id + ")");
            dbSql.next();
            request_id = dbSql.getInt("create_request");
            log.debug("pms.pms_requests.id = " + request_id);
            // Must come after request_id is assigned, because addRequestAction returns at once
            // while request_id is 0.
            addRequestAction(PmsRequestAction.REQUEST_SUCCESS_RECEIVED, "");
            if (raw_changed) {
                addRequestAction(PmsRequestAction.PREPROCESS_RAW_CHANGED_DATA, "");
                // Cleared so that a later request whose message was not changed is not flagged as
                // changed.
                this.raw_changed=false;
            }

        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    /**
     * Asks the database whether the batch timeout has passed for this interface; the result is
     * read with false as the default and query errors are raised.
     */
    public boolean isFinishedSending() throws DbParserSQLException {

        try {
            dbSql.executeQuery("SELECT pms.is_batch_complete_on_timeout (" + interface_id + ")");
            dbSql.next();
            return dbSql.getBooleanField("is_batch_complete_on_timeout", false);
        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    public String getFillInstanceMapping() {
        return fillInstanceMapping;
    }

    /**
     * Fills map_list keyed by mapping string and tag_list keyed by tag, both holding the same
     * Mapping objects, walking rows in map_id order.
     */
    public void retrieveParserMappings(final LinkedHashMap<String, Mapping> map_list, final LinkedHashMap<String, Mapping> tag_list) throws DbParserSQLException {
        int id = 0;

        try {
            dbSql.executeQuery("SELECT * FROM pms.view_interface_mapping_info WHERE parser_type_id = "
                    + parser_type_id + " ORDER BY map_id ASC");

            while (dbSql.next()) {
                String mapping = dbSql.getString("mapping");

                // The first row for a mapping string wins; a later row with the same mapping is
                // only logged.
                if (map_list.containsKey(mapping)) {
                    log.debug("Mapping Exists...skipping:" + mapping + " maps to:" + map_list.get(mapping).getTag());
                } else {
                    int map_id = dbSql.getInt("map_id");
                    int tag_id = dbSql.getInt("tag_id");
                    String tag = dbSql.getString("tag");
                    boolean required = dbSql.getBoolean("required");
                    map_list.put(mapping, new Mapping(tag_id, tag, map_id, mapping, required));
                    // Keyed by tag, so when mappings "A" then "B" both carry tag T, tag_list ends
                    // up holding the Mapping for "B".
                    tag_list.put(tag, map_list.get(mapping));

                    // UDM_FILL_INSTANCE is excluded; among the other FILL_INSTANCE mappings the
                    // last one in map_id order is kept.
                    if ("FILL_INSTANCE".equals(tag) && !"UDM_FILL_INSTANCE".equals(mapping)) {
                        this.fillInstanceMapping = mapping;
                    }
                }

            }
        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    /**
     * Runs "SELECT * FROM pms." followed by function_string, so function_string "f(1)" calls
     * pms.f(1), and returns the column named function_name from the first row. An SQLException and
     * an empty result both end in the same DbParserSQLException carrying the function name and the
     * last query.
     */
    public String executeFunction(final String function_name, final String function_string) throws DbParserSQLException {
        try {
            dbSql.executeQuery("SELECT * FROM pms." + function_string);
            if (dbSql.next()) {
                return dbSql.getString(function_name);
            }
        } catch (SQLException e) {
        }
        throw new DbParserSQLException(function_name, dbSql.getQuery());
    }

    /**
     * Reports true without touching the database when there is no current request; otherwise
     * returns false on any failure after logging it.
     */
    public boolean completePmsRequestInfo(final String rxNumber, final String fillInstance, final String batchId) {

        if (request_id == 0) {
            return true;
        }

        try {
            String fillInst = fillInstance;
            if ((fillInst == null) || fillInst.isEmpty()) {
                // A missing or empty fill instance is stored as 0.
                fillInst = "0";
            }
            // Parsed as a double and truncated, so "2.0" gives 2 and "3.7" gives 3; text that is
            // not a number throws and is caught below, giving false.
            int fillInstNum = (int) Double.parseDouble(fillInst);
            try (PreparedStatement pstmt = dbSql.getDbconn().getConn().prepareStatement(
                    "SELECT * FROM pms.complete_request_info(" + dbSql.getDbconn().getDafeId() + ",?,?,?,?,?)")) {
                pstmt.setInt(1, interface_id);
                pstmt.setInt(2, request_id);
                pstmt.setString(3, rxNumber);
                pstmt.setInt(4, fillInstNum);
                if ((batchId == null) || batchId.isEmpty()) {
                    // An empty batch id is sent as SQL NULL rather than as an empty string.
                    pstmt.setNull(5, Types.VARCHAR);
                } else {
                    pstmt.setString(5, batchId);
                }
                pstmt.executeQuery();
            }
            return true;
        } catch (SQLException ex) {
            log.error(dbSql.getQuery(), ex);
        } catch (Exception ex) {
            log.error("SELECT * FROM pms.complete_request_info(...)", ex);
        }
        return false;
    }

    /**
     * Returns false only when pms.post_request fails; a failure in the print-queue step is logged
     * and posting still goes ahead.
     */
    public boolean checkToPost(boolean isEOF) {

        if (isEOF && eof_run_print_to_queue) {
            try {
                dbSql.executeQuery("SELECT * FROM printers.run_print_task_to_queue()");
            } catch (SQLException ex) {
                log.error(dbSql.getQuery(), ex);
            }
        }

        // Unless REQ_RULE_REQ_COMPLETE_EOF is set, end of file is not passed on to
        // pms.post_request, which then always gets FALSE.
        if (!req_rule_req_complete_eof) {
            isEOF = false;
        }

        try {
            dbSql.executeQuery("SELECT * FROM pms.post_request(" + interface_id + ", " + (isEOF ? "TRUE)" : "FALSE)"));
            return true;
        } catch (SQLException ex) {
            log.error(dbSql.getQuery(), ex);
        }
        return false;
    }

    /**
     * Sets the request state by tag through a subquery; with no current request it returns true
     * and writes nothing.
     */
    public boolean updateRequestState(final String state_tag) {

        if (request_id == 0) {
            return true;
        }

        // A tag with no matching state row makes the scalar subquery yield NULL, which is written
        // unless the database rejects it, in which case false is returned.
        try (PreparedStatement pstmt = dbSql.getDbconn().getConn().prepareStatement(" UPDATE pms.pms_requests "
                    + "set request_state_id = (SELECT id from pms.pms_request_states where tag = ?) "
                    + "where id = ?")) {
            pstmt.setString(1, state_tag);
            pstmt.setInt(2, request_id);
            pstmt.executeUpdate();
            return true;
        } catch (SQLException ex) {
            log.error(dbSql.getQuery(), ex);
        }
        return false;
    }

    /**
     * Same pattern as updateRequestState, but against the request status table and column.
     */
    public boolean updateRequestStatus(final String status_tag) {
        if (request_id == 0) {
            return true;
        }

        try (PreparedStatement pstmt = dbSql.getDbconn().getConn().prepareStatement(" UPDATE pms.pms_requests "
                    + "set request_status_id = (SELECT id from pms.pms_request_status where tag = ?) "
                    + "where id = ?")) {
            pstmt.setString(1, status_tag);
            pstmt.setInt(2, request_id);
            pstmt.executeUpdate();
            return true;
        } catch (SQLException ex) {
            log.error("Unable to updateRequestStatus:", ex);
        }

        return false;
    }

    /**
     * Records an action for the current request, matching action_type.toString() against the
     * action type tags; failures are logged and not raised to the caller.
     */
    public void addRequestAction(final PmsRequestAction action_type, final String action_info) {

        if (request_id == 0) {
            return;
        }

        try (PreparedStatement pstmt = dbSql.getDbconn().getConn().prepareStatement("INSERT INTO pms.pms_request_action "
                    + "(request_id, request_action_type_id, action) "
                    + " VALUES (?"
                    + ",(SELECT id FROM pms.pms_request_action_types "
                    + " WHERE tag = ?),?)")) {
            pstmt.setInt(1, request_id);
            pstmt.setString(2, action_type.toString());
            pstmt.setString(3, action_info);
            pstmt.executeUpdate();
        } catch (SQLException ex) {
            log.error("Unable to addRequestAction:", ex);
        }
    }

    /**
     * Builds work orders from requests for this interface when allowed; a non-"ok" ret_code and
     * any SQLException are only logged.
     */
    public void createWorkordersFromRequests() {
        if (isWorkorderProcessingAllowed()) {
            try {
                log.info("calling orders.create_workorders( " + interface_id + " )");
                dbSql.executeQuery("SELECT * FROM orders.create_workorders( " + interface_id + " )");
                dbSql.next();
                String ret_code = dbSql.getString("ret_code");
                if (!ret_code.equals("ok")) {
                    log.error("orders.create_workorders( " + interface_id + ") ret_code:" + ret_code + ", ret_err_txt:" + dbSql.getString("ret_err_txt"));
                } else {
                    log.info("orders,create_workorders returned OK.");
                }
            } catch (SQLException ex) {
                log.error("Exception during call to orders.create_workorders:", ex);
            }
        } else {
            log.debug("Not creating workorders, pms.interfaces.allow_wo_processing is set to false");
        }
    }

    /**
     * The attribute lookups below are keyed by interface_id, so they return meaningful values only
     * after retrieveInterfaceInfo has run.
     */
    public boolean retrieveAttributeBoolean(final String attribute, final boolean default_value) {
        return dbIA.retrieveAttributeBoolean(interface_id, attribute, default_value);
    }

    public int retrieveAttributeInt(final String attribute, final int default_value) {
        return dbIA.retrieveAttributeInt(interface_id, attribute, default_value);
    }

    public String retrieveAttributeText(final String attribute, final String default_value) {
        return dbIA.retrieveAttributeText(interface_id, attribute, default_value);
    }

    /**
     * Unlike the other lookups, passwords are keyed by task type and getTypeId rather than by
     * interface id.
     */
    public String retrieveAttributePassword(final String attribute, final String default_value) {
        return dbIA.retrieveAttributePassword(this.task_type, getTypeId(), attribute, default_value);
    }

    /**
     * Declared final because the constructor calls it, so a subclass cannot override it and run
     * before its own fields are set.
     */
    public final void retrieveInterfaceInfo() throws DbParserSQLException {
        int id = 0;

        try {
            try (PreparedStatement pstmt = dbSql.getDbconn().getConn().prepareStatement(
                    "SELECT  id, interface_type, parser_type, release_type, interface_type_id, parser_type_id, "
                    + "software_parser_type, release_type_id, software_release_type, request_rule_function,"
                    + "request_rule_type, request_rule_type_id, allow_wo_processing "
                    + "FROM pms.view_interface_software_info WHERE interface = ?")) {
                pstmt.setString(1, interface_name);
                try (ResultSet rs = pstmt.executeQuery()) {
                    rs.next();

                    interface_id = rs.getInt("id");
                    interface_type_id = rs.getInt("interface_type_id");
                    interface_type_tag = rs.getString("interface_type");
                    parser_type_tag = rs.getString("parser_type");
                    release_type_tag = rs.getString("release_type");
                    request_rule_type_tag = rs.getString("request_rule_type");
                    parser_type_id = rs.getInt("parser_type_id");
                    software_parser_type = rs.getString("software_parser_type");
                    release_type_id = rs.getInt("release_type_id");
                    software_release_type = rs.getString("software_release_type");
                    allow_wo_processing = rs.getBoolean("allow_wo_processing");
                    request_rule_type_id = rs.getInt("request_rule_type_id");
                }
            }
            // Attribute lookups start here, after interface_id has been read from the row above.
            trim_data = retrieveAttributeBoolean("TRIM_DATA", false);
            store_blank_data = retrieveAttributeBoolean("STORE_BLANK_DATA", false);

            // DB Attributes
            req_rule_req_complete_eof = retrieveAttributeBoolean("REQ_RULE_REQ_COMPLETE_EOF", false);
            req_rule_batch_complete_eof = retrieveAttributeBoolean("REQ_RULE_BATCH_COMPLETE_EOF", false);
            req_rule_batch_complet_on_change = retrieveAttributeText("REQ_RULE_BATCH_COMPLET_ON_CHANGE", "NONE");
            req_rule_batch_complete_timeout = retrieveAttributeInt("REQ_RULE_BATCH_COMPLETE_TIMEOUT", 0);
            req_rule_batch_failsafe_timeout = retrieveAttributeInt("REQ_RULE_BATCH_FAILSAFE_TIMEOUT", 0);
            req_rule_batch_check_interval = retrieveAttributeInt("REQ_RULE_BATCH_CHECK_INTERVAL", 0);
            req_rule_store_forward_timeout = retrieveAttributeInt("REQ_RULE_STORE_FORWARD_TIMEOUT", 0);
            release_check_interval = retrieveAttributeInt("RELEASE_CHECK_INTERVAL", 0);
            max_consecutive_exceptions = retrieveAttributeInt("MAX_CONSECUTIVE_EXCEPTIONS", 0);
            release_queued_check_interval = retrieveAttributeInt("RELEASE_QUEUED_CHECK_INTERVAL", 0);
            req_rule_ack_function = retrieveAttributeText("REQ_RULE_ACK_FUNCTION", "NONE");
            max_nacks = retrieveAttributeInt("MAX_HOST_NACKS", -1);  // default is unlimited

            dbSql.executeQuery("SELECT * FROM pms.get_process_function(" + interface_id + ")");
            dbSql.next();

            process_function_name = dbSql.getString("get_process_function");

            // Reads the global EOF_RUN_PRINT_TO_QUEUE printing setting rather than a per-interface
            // attribute; COALESCE makes a missing setting count as false.
            dbSql.executeQuery("SELECT COALESCE ( ((SELECT value FROM printers.printing_settings WHERE setting_type_id = (SELECT id FROM printers.printing_setting_types WHERE tag = 'EOF_RUN_PRINT_TO_QUEUE'))::boolean), FALSE) AS eof_run_print_to_queue");
            dbSql.next();
            eof_run_print_to_queue = dbSql.getBoolean("eof_run_print_to_queue");

            translate_function_name = "";

            log.debug(interface_name);
            log.debug("\tinterface_id:" + interface_id);
            log.debug("\tinterface_type_id:" + interface_type_id);
            log.debug("\tinterface_type_tag:" + interface_type_tag);
            log.debug("\tparser_type_tag:" + parser_type_tag);
            log.debug("\trelease_type_tag:" + release_type_tag);
            log.debug("\trequest_rule_type_tag:" + request_rule_type_tag);
            log.debug("\tprocess_function_name:" + process_function_name);
            log.debug("\ttranslate_function_name:" + translate_function_name);
            log.debug("\tparser_type_id:" + parser_type_id);
            log.debug("\tsoftware_parser_type:" + software_parser_type);
            log.debug("\trelease_type_id:" + release_type_id);
            log.debug("\tsoftware_release_type:" + software_release_type);
            log.debug("\trequest_rule_type_id:" + request_rule_type_id);
            log.debug("\tallow_wo_processing:" + allow_wo_processing);
            log.debug("\tTRIM_DATA:" + trim_data);
            log.debug("\tSTORE_BLANK_DATA:" + store_blank_data);
            log.debug("\tREQ_RULE_REQ_COMPLETE_EOF:" + req_rule_req_complete_eof);
            log.debug("\tREQ_RULE_BATCH_COMPLETE_EOF:" + req_rule_batch_complete_eof);
            log.debug("\tREQ_RULE_BATCH_COMPLET_ON_CHANGE:" + req_rule_batch_complet_on_change);
            log.debug("\tREQ_RULE_BATCH_COMPLETE_TIMEOUT:" + req_rule_batch_complete_timeout);
            log.debug("\tREQ_RULE_BATCH_FAILSAFE_TIMEOUT:" + req_rule_batch_failsafe_timeout);
            log.debug("\tREQ_RULE_BATCH_CHECK_INTERVAL:" + req_rule_batch_check_interval);
            log.debug("\tREQ_RULE_STORE_FORWARD_TIMEOUT:" + req_rule_store_forward_timeout);
            log.debug("\tRELEASE_CHECK_INTERVAL:" + release_check_interval);
            log.debug("\tRELEASE_QUEUED_CHECK_INTERVAL:" + release_queued_check_interval);
            log.debug("\tMAX_HOST_NACKS:" + max_nacks);

        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    /**
     * Counts one more NACK for the current Rx and reports whether the limit is now exceeded. With
     * max_nacks 2 the calls return false, false, then true on the third NACK, because the count is
     * raised before the comparison.
     */
    public boolean isNackMax() {
        rx_nack_count++;

        switch (max_nacks) {
            case -1:
                return false;  // unlimited NACKs
            case 0:
                return true;
            default:
                return max_nacks < rx_nack_count;
        }
    }

    /**
     * Lets pms.preprocess_msg rewrite the raw message, returns the rewritten text, and records in
     * raw_changed whether it differs from the input for the next create.
     */
    public String preprocess_raw_message(String raw_message) throws DbParserSQLException {
        try {

            String insert = "SELECT pms.preprocess_msg(?,?)";
            String processed_msg;
            try (PreparedStatement pstmt = dbSql.getDbconn().getConn().prepareStatement(insert)) {
                pstmt.setInt(1, interface_id);
                pstmt.setString(2, raw_message);
                try (ResultSet rs = pstmt.executeQuery()) {
                    rs.next();
                    processed_msg = rs.getString("preprocess_msg");
                }
            }
            // A null result from the function also counts as a change, and null is then returned.
            if (!raw_message.equals(processed_msg)) {
                log.debug("pms.preprocess_msg( ) changed the message!:: " + CommHelper.convertFromNonPrintableChars(processed_msg));
                this.raw_changed = true;
                return processed_msg;
            }
            this.raw_changed = false;
            return raw_message;
        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    /**
     * Stores the raw message against the current request; with no current request it does nothing.
     */
    public void insertRawMessage(String raw_message) throws DbParserSQLException {
        if (request_id == 0) {
            return;
        }
        try {

            String insert = "SELECT pms.insert_request_raw(?,?)";
            PreparedStatement pstmt = dbSql.getDbconn().getConn().prepareStatement(insert);
            pstmt.setInt(1, request_id);
            pstmt.setString(2, raw_message);
            pstmt.executeQuery();
            pstmt.close();
            log.debug("The commit to pms.pms_request_raw worked.");

        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    /**
     * Two passes: the first makes sure every data key has a Mapping and finds which keys carry the
     * Rx number, fill instance and batch id tags; the second inserts one pms_request_data row per
     * stored value and then completes the request info.
     */
    public void commitDataMap(LinkedHashMap<String, Mapping> map_list, final LinkedHashMap<String, String> data_map) throws DbParserSQLException {
        // These start out as the tag names themselves, so if no key carries the tag, the value is
        // looked up under the tag name as a key.
        String fill_instance_tag = "FILL_INSTANCE";
        String rx_number_tag = "RX_NUMBER";
        String batch_id_tag = "BATCH_ID";

        // Create any required mappings
        for (String mapping : data_map.keySet()) {

            if (!map_list.containsKey(mapping)) {
                // A key the parser does not know gets new ids from the database, and its Mapping
                // uses the key string as its tag as well as its mapping.
                MappingTagIds mappingTagIds = createMapping(mapping);
                // We default this to not required
                map_list.put(mapping, new Mapping(mappingTagIds.data_tag_id, mapping, mappingTagIds.data_tag_map_id, mapping, false));
            }

            // If several keys carry the same tag, the last one in data_map order is used.
            switch (map_list.get(mapping).getTag()) {
                case "RX_NUMBER":
                    rx_number_tag = mapping;
                    break;
                case "FILL_INSTANCE":
                    fill_instance_tag = mapping;
                    break;
                case "BATCH_ID":
                    batch_id_tag = mapping;
                    break;
            }

        }

        // Now create the query
        String comma = "";
        try {
            String insert = "INSERT INTO  pms.pms_request_data "
                    + "(request_id, data_tag_map_id, data_tag_id, attr_value)"
                    + " VALUES(?,?,?,?)";
            int[] arrows;
            try (PreparedStatement pstmt = dbSql.getDbconn().getConn().prepareStatement(insert)) {
                // The request id is bound once and shared by every row added to the batch.
                pstmt.setInt(1, request_id);

                for (String mapping : data_map.keySet()) { // for each data point
                    String trimmed_data = trimData(data_map.get(mapping));

                    // trimData turns null into an empty string, so missing values, and
                    // whitespace-only values when trimming is on, count as blank here.
                    if (!store_blank_data && (trimmed_data == null || trimmed_data.isEmpty())) {
                        // DO NOT STORE BLANK DATA
                    } else {
                        pstmt.setInt(2, map_list.get(mapping).getMapId());
                        pstmt.setInt(3, map_list.get(mapping).getTagId());
                        pstmt.setString(4, trimmed_data);
                        pstmt.addBatch();
                    }
                }

                // The result array has one entry per batched row, so num_item is the number of
                // rows sent, and 0 when every value was blank.
                arrows = pstmt.executeBatch();
            }
            int num_item = arrows.length;

            // A missing Rx value becomes an empty string through trimData.
            rx_number = trimData(data_map.get(rx_number_tag));
            if (rx_number == null) {
                rx_number = "UNKNOWN";
            }
            // Rx "100" followed by "100" keeps the NACK count, while a switch to "101" resets it
            // to 0.
            if (!rx_number.equals(old_rx_number)) {
                old_rx_number = rx_number;
                rx_nack_count = 0;  // reset the nack count
            }
            log.debug("Successfully inserted " + num_item + " rows into the pms.pms_request_data table for Rx#" + rx_number);
            // The fill instance and batch id are passed as received, without trimData.
            completePmsRequestInfo(rx_number, data_map.get(fill_instance_tag),data_map.get(batch_id_tag));

            log.debug("Completed Request Info for Rx#" + rx_number);

        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);

        }
    }

    /**
     * Treats the two arrays as parallel names and values, printing each pair, then passes both as
     * text arrays to pms.update_or_insert_pms_drug_data for this interface.
     */
    public void commitDrugMap(final String[] map_list, final String[] data_map) throws DbParserSQLException {

        System.out.println("" + map_list.toString());
        System.out.println("" + data_map.toString());
        // Indexes data_map by map_list positions, so data_map must be at least as long as
        // map_list.
        for (int i = 0; i <= map_list.length - 1; i++) {
            System.out.println(map_list[i] + ": " + data_map[i]);
        }

        // Now create the query
        String comma = "";
        try {
            String insert = "SELECT pms.update_or_insert_pms_drug_data(?,?,?)";

            try (PreparedStatement pstmt = dbSql.getDbconn().getConn().prepareStatement(insert)) {
                pstmt.setInt(1, interface_id);
                pstmt.setArray(2, dbSql.getDbconn().getConn().createArrayOf("text", map_list));
                pstmt.setArray(3, dbSql.getDbconn().getConn().createArrayOf("text", data_map));
                pstmt.execute();
            }
            log.info("Successfully inserted new entry into the pms.pms_drug_data_lookup table.");
        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    /**
     * Calls the given database function to retrieve the next request to release.
     *
     * @param function
     * @return the message, or an empty string if there is none
     */
    public String getNextRequestToRelease(final String function) throws DbParserSQLException {

        try {
            // The function name is placed in the SQL text as given and called with this
            // interface's id.
            dbSql.executeQuery("SELECT * FROM " + function + "(" + interface_id + ")");

            if (!dbSql.next()) {
                return "";
            }
            // Remembered so that markRequestAsReleased can later mark this row; it is left
            // unchanged when no row is returned.
            release_pms_id = dbSql.getIntField("pms_id", 0);
            return dbSql.getTextField("message", "");

        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    /**
     * @return
     * <p>
     * The message to send as ack
     * @throws DbParserSQLException the exception
     */
    public String getAckMessage() throws DbParserSQLException {

        // Uses the current request_id; SQL errors and empty results come back as "ERROR:" or
        // "EXCEPTION:" text instead of being raised.
        try {
            dbSql.executeQuery("SELECT * FROM pms.get_ack_message" + "(" + interface_id + "," + request_id + ")");

            if (!dbSql.next()) {
                return "ERROR: No Return from pms.get_ack_message";
            }
            return dbSql.getTextField("get_ack_message", "");
        } catch (SQLException ex) {
            return "EXCEPTION: When calling pms.get_ack_message";
        }

    }

    /**
     * Marks the request fetched by getNextRequestToRelease as RELEASED; does nothing when none is
     * pending.
     */
    public void markRequestAsReleased() throws DbParserSQLException {
        if (release_pms_id > 0) {
            try {
                dbSql.executeQuery("SELECT * from pms.update_pms_request_state(" + release_pms_id + ",'RELEASED')");
                if (dbSql.next()) {
                    // ret_code is read with "notok" as the default, so a missing code is logged as
                    // an error.
                    String ret_code = dbSql.getTextField("ret_code", "notok");
                    if (!ret_code.equals("ok")) {
                        log.error("pms.update_pms_request_state returned code:" + ret_code + ", and ret_err_txt:" + dbSql.getTextField("ret_err_txt", ""));
                    }
                }
            } catch (SQLException ex) {
                // Cleared before raising, as on the normal path, so a failed row is not marked
                // again by a later call.
                release_pms_id = 0;
                throw new DbParserSQLException(dbSql.getQuery(), ex);
            }
            release_pms_id = 0;
        }
    }

    /**
     * Marks the current request as malformed.
     *
     * @throws DbParserSQLException the exception
     */
    public void markRequestAsMalformed() throws DbParserSQLException {
        // Only a current request can be flagged; with request_id 0 nothing is written.
        if (request_id > 0) {
            try {
                dbSql.executeUpdate("UPDATE pms.pms_requests"
                        + " set is_malformed = TRUE"
                        + " where id = " + request_id);

            } catch (SQLException ex) {
                throw new DbParserSQLException(dbSql.getQuery(), ex);
            }
        }
    }

    /**
     * Maps each active forwarding row id to a one-entry map from address to port; returns null
     * both when there are no rows and when the query fails.
     */
    public Map<Integer, Map<String, Integer>> getStoreAndForwardConnections() {
        Map<Integer, Map<String, Integer>> safs = null;
        try {
            dbSql.executeQuery("select * from pms.pms_store_and_forward_lookup where active = TRUE and interface_id = " + interface_id);

            while (dbSql.next()) {
                if (safs == null) {
                    safs = new HashMap<>();
                }

                Map<String, Integer> saf = new HashMap<>();
                saf.put(dbSql.getString("forward_address"), dbSql.getInt("forward_port"));
                safs.put(dbSql.getInt("id"), saf);
            }
            return safs;

        } catch (SQLException ex) {
            log.error("hasStoreAndForward::pms.pms_store_and_forward_lookup", ex);
            return null;
        }
    }

    /**
     * The parameter shadows the request_id field, so any order request id can be read, not just
     * the current request.
     */
    public ArrayList<ReleaseRequestPackageData> getReleasePackageData(int request_id) throws DbParserSQLException {
        ArrayList<ReleaseRequestPackageData> pkgs = new ArrayList<>();
        try {
            // fill_pattern[1] takes the first element of the fill pattern array as the pills per
            // dose, while the whole pattern is read as a string.
            dbSql.executeQuery(
                    "SELECT package_count, "
                    + "tag, "
                    + "fill_pattern, "
                    + "dosis_per_pkg,"
                    + "fill_pattern[1] AS pills_per_dose "
                    + "FROM orders.order_request_packages "
                    + "INNER JOIN orders.order_request_types ON order_request_packages.request_type_id  = orders.order_request_types.id "
                    + "WHERE req_id = " + request_id
                    + " ORDER BY package_count ASC");

            while (dbSql.next()) {
                ReleaseRequestPackageData pkg = new ReleaseRequestPackageData();
                pkg.package_count = dbSql.getInt("package_count");
                pkg.request_type = dbSql.getString("tag");
                pkg.fill_pattern = dbSql.getString("fill_pattern");
                pkg.dosis_per_pkg = dbSql.getInt("dosis_per_pkg");
                pkg.pills_per_dose = dbSql.getInt("pills_per_dose");
                pkgs.add(pkg);
            }
        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
        // Empty when the request has no package rows.
        return pkgs;
    }

    /**
     * Returns an empty string for null, so callers get a non-null result from it.
     */
    private String trimData(final String data) {
        if (data == null) {
            return "";
        } else {
            if (trim_data) {
                return data.trim();
            } else {
                return data;
            }
        }
    }

    /**
     * Adds the active acceptance rules for this interface to the given check in search_order, so
     * the check receives them in that order.
     */
    public void loadMessageAcceptanceLookup(MessageAcceptanceCheck messageAcceptanceCheck) throws DbParserSQLException {

        int id = 0;

        try {
            dbSql.executeQuery("SELECT  id, data_tag, test_value, acceptance, action FROM pms.view_pms_message_acceptance_lookup WHERE interface_id = " + interface_id + " AND active = TRUE ORDER BY search_order ASC;");

            while (dbSql.next()) {
                MessageAcceptanceLookup messageAcceptanceLookup = new MessageAcceptanceLookup();
                messageAcceptanceLookup.setId(dbSql.getInt("id"));
                messageAcceptanceLookup.setData_tag(dbSql.getString("data_tag"));
                messageAcceptanceLookup.setTest_value(dbSql.getString("test_value"));
                messageAcceptanceLookup.setAcceptance(dbSql.getBoolean("acceptance"));
                messageAcceptanceLookup.setAction(dbSql.getString("action"));
                messageAcceptanceCheck.add(messageAcceptanceLookup);
            }
        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    /**
     * Looks up the data tag map id and data tag id for a mapping string under this parser type.
     */
    private MappingTagIds createMapping(String mapping) throws DbParserSQLException {
        MappingTagIds mappingTagIds = new MappingTagIds();

        try (PreparedStatement pstmt = dbSql.getDbconn().getConn().prepareStatement("SELECT * FROM pms.get_data_tag_map_ids(?, ?)")) {
            pstmt.setInt(1, parser_type_id);
            pstmt.setString(2, mapping);
            try (ResultSet rs = pstmt.executeQuery()) {
                // If the function returns no row, reading the columns raises SQLException, which
                // is raised again as DbParserSQLException.
                rs.next();

                mappingTagIds.data_tag_map_id = rs.getInt("data_tag_map_id");
                mappingTagIds.data_tag_id = rs.getInt("data_tag_id");
            }

            return mappingTagIds;
        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    // This struct is for returning two ints
    class MappingTagIds {

        /**
         * Filled only by createMapping; both stay 0 until then.
         */
        int data_tag_map_id;
        int data_tag_id;
    }
}
