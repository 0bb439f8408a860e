/*
 * Loads every active row of pms.interfaces into InterfaceSettings objects when constructed, then
 * resolves each row's parser and release types from pms.view_interface_types and fills their
 * CommSettings by connection type. Per-interface tuning values come through DbInterfaceAttributes,
 * each with a default. The loaded list drives setAllInterfaceState. The other methods write
 * interface states, action rows and system alerts by building SQL text on one shared DosisSql.
 * Type resolution for all rows runs only after every interface row has been read, so its queries
 * on the same dbSql never start while that result set is still being walked.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.comm.SerialUtils;
import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DosisSql;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DbInterface implements Globals {

    /**
     * Static, but assigned in the constructor, so logging only works once a DbInterface has been
     * built.
     */
    private static Logger log;
    /**
     * Filled once by the constructor. setAllInterfaceState walks it, and getInterfaceSettings
     * hands out this same list.
     */
    private ArrayList<InterfaceSettings> interfaceSettings;
    private DosisSql dbSql;
    /**
     * Reads attributes with its own DosisSql over the same DbConn, so its lookups run on a
     * separate DosisSql from dbSql.
     */
    private DbInterfaceAttributes dbIA;

    /**
     * dbSql and dbIA must be created before retrieveInterfaceSettings, which uses both. A
     * DbParserSQLException or ParseException thrown during loading escapes, and no object is
     * built.
     */
    public DbInterface(DbConn dbconn) throws DbParserSQLException, ParseException {
        log = Logger.getLogger(this.getClass().getName());
        dbSql = new DosisSql(dbconn);
        dbIA = new DbInterfaceAttributes(dbconn);
        interfaceSettings = retrieveInterfaceSettings();
    }

    /**
     * Returns a new list and does not replace the interfaceSettings field. Rows come ordered by id
     * and only where active is true. With no active rows the result is an empty list and no type
     * lookups run.
     */
    public final ArrayList<InterfaceSettings> retrieveInterfaceSettings() throws DbParserSQLException, ParseException {
        ArrayList<InterfaceSettings> map_list = new ArrayList<>();
        InterfaceSettings pms_interface;
        try {
            dbSql.executeQuery("SELECT "
                    + "id, "
                    + "tag, "
                    + "description, "
                    + "display_name, "
                    + " interface_type_id, "
                    + "parser_conn_str, "
                    + " parser_conn_port,"
                    + "release_conn_str, "
                    + "release_conn_port "
                    + "FROM pms.interfaces where active = true ORDER BY id");
            while (dbSql.next()) {
                pms_interface = new InterfaceSettings();
                pms_interface.id = dbSql.getInt("id");
                pms_interface.interface_name = dbSql.getString("tag");
                pms_interface.description = dbSql.getString("description");
                pms_interface.display_name = dbSql.getString("display_name");
                pms_interface.interface_type_id = dbSql.getInt("interface_type_id");
                // The raw connection string and port are stored on both CommSettings here.
                // setupCommInfo later splits them according to conn_type.
                pms_interface.getParserCommsettings().conn_str = dbSql.getString("parser_conn_str");
                pms_interface.getParserCommsettings().conn_port = dbSql.getInt("parser_conn_port");
                pms_interface.getReleaseCommsettings().conn_str = dbSql.getString("release_conn_str");
                pms_interface.getReleaseCommsettings().conn_port = dbSql.getInt("release_conn_port");
                map_list.add(pms_interface);
            }
        } catch (SQLException ex) {
            // Carries the failing query text. A ParseException raised while resolving types in the
            // loop below is passed through unchanged.
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
        // Type lookup happens in this second pass, after the row loop above has ended.
        for (InterfaceSettings commSettings : map_list) {
            log.debug("--------- pms.interfaces entry ------------");
            log.debug("id = '" + commSettings.id + "'");
            log.debug("interface_name = '" + commSettings.interface_name + "'");
            log.debug("description = '" + commSettings.description + "'");
            log.debug("display_name = '" + commSettings.display_name + "'");
            log.debug("interface_type_id = '" + commSettings.interface_type_id + "'");
            getCommParserAttributes(commSettings);
        }
        return map_list;
    }

    /**
     * For each loaded interface, writes the state first and then the action row. Both callees log
     * SQL errors instead of throwing them, so one failed interface does not stop the rest.
     */
    public void setAllInterfaceState(InterfaceState interface_state, InterfaceAction interfaceAction, String action) throws DbParserSQLException {
        for (InterfaceSettings interfaceSetting : interfaceSettings) {
            setInterfaceState(interfaceSetting.id, interface_state);
            addInterfaceAction(interfaceSetting.id, interfaceAction, action);
        }
    }

    /**
     * The state id comes from a subquery on the enum's toString() tag. If no tag matches, the
     * subquery yields NULL and that is what gets stored. Errors are only logged.
     */
    synchronized public void setInterfaceState(int interfaces_id, InterfaceState interface_state) {
        try {
            dbSql.executeUpdate("UPDATE pms.interfaces set interface_state_id = (SELECT id from pms.interface_states where tag = '" + interface_state.toString() + "') where id = " + interfaces_id);
        } catch (SQLException ex) {
            log.error(dbSql.getQuery(), ex);
        }
    }

    /**
     * Has no WHERE clause, so every row is set to CLOSED, inactive ones too. setAllInterfaceState,
     * by contrast, only touches the loaded active interfaces.
     */
    public void setAllInterfacesClosed() {
        try {
            dbSql.executeUpdate("UPDATE pms.interfaces set interface_state_id = (SELECT id from pms.interface_states where tag = 'CLOSED')");
        } catch (SQLException ex) {
            log.error(dbSql.getQuery(), ex);
        }
    }

    /**
     * The action type is resolved by tag just like the state. The free text goes through
     * escapeSql, so "can't connect" is stored from the literal 'can''t connect', and a null
     * action_info is stored as the text "null".
     */
    synchronized public void addInterfaceAction(int interface_id, InterfaceAction action_type, String action_info) {
        try {
            dbSql.executeUpdate("INSERT INTO pms.interface_action (interface_id, interface_action_type_id, action) "
                    + " VALUES (" + interface_id + ",(SELECT id FROM pms.interface_action_types "
                    + " WHERE tag = '" + action_type.toString() + "'),'" + escapeSql(action_info) + "')");
        } catch (SQLException ex) {
            log.error(dbSql.getQuery(), ex);
        }
    }

    /**
     * Calls equipment.insert_alert with the SYSTEM dafe, the L60 dafe type and the error code
     * looked up by alert_tag. The message is built in SQL as the interface's tag, then ": ", then
     * the info: an interface tagged X with info "timeout" gives "X: timeout". Failures are only
     * logged.
     */
    synchronized public void insertAlert(int interface_id, String alert_tag, String alert_info) {
        try {
            dbSql.execute("SELECT equipment.insert_alert("
                    + "(SELECT id FROM equipment.dafe WHERE tag = 'SYSTEM'),"
                    + "(SELECT id FROM equipment.dafe_types WHERE tag = 'L60'), "
                    + "(SELECT id FROM equipment.error_codes WHERE tag = '" + escapeSql(alert_tag) + "'),"
                    + "FALSE,"
                    + "CONCAT("
                    + "(SELECT tag FROM pms.interfaces WHERE id = " + interface_id + "),': ','" + escapeSql(alert_info) + "'),"
                    + "FALSE)");
        } catch (SQLException ex) {
            log.error(dbSql.getQuery(), ex);
        }
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private static String escapeSql(String value) {
        // String.valueOf turns null into "null", so this never throws. For example, "it's" becomes
        // "it''s".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns the field itself, so changes a caller makes are seen by setAllInterfaceState.
     */
    public ArrayList<InterfaceSettings> getInterfaceSettings() {
        return interfaceSettings;
    }

    /**
     * Only the first matching view row is used. If no row matches interface_type_id, the settings
     * stay as loaded and setupCommInfo is not called for either side.
     */
    public void getCommParserAttributes(InterfaceSettings pms_interface) throws DbParserSQLException, ParseException {
        try {
            dbSql.executeQuery("SELECT interface_type,"
                    + " parser_type,"
                    + " release_type,"
                    + " parser_type_id,"
                    + " release_type_id,"
                    + " parser_conn_type,"
                    + " release_conn_type "
                    + " FROM pms.view_interface_types "
                    + "WHERE interface_type_id = " + pms_interface.interface_type_id);
            if (dbSql.next()) {
                CommSettings parser = pms_interface.getParserCommsettings();
                CommSettings release = pms_interface.getReleaseCommsettings();
                pms_interface.interface_type = dbSql.getString("interface_type");
                parser.parse_release_type = dbSql.getString("parser_type");
                parser.parse_release_type_id = dbSql.getInt("parser_type_id");
                parser.conn_type = dbSql.getString("parser_conn_type");
                release.parse_release_type = dbSql.getString("release_type");
                release.parse_release_type_id = dbSql.getInt("release_type_id");
                release.conn_type = dbSql.getString("release_conn_type");
                log.debug("interface_type = '" + pms_interface.interface_type + "'");
                log.debug("   Parser");
                log.debug("\tparser_type = '" + parser.parse_release_type + "'");
                log.debug("\tparser_conn_type = '" + parser.conn_type + "'");
                log.debug("\tparser_conn_str = '" + parser.conn_str + "'");
                log.debug("\tparser_conn_port = '" + parser.conn_port + "'");
                // Parser settings are completed before release settings, and a ParseException from
                // the parser side stops the release side from being set up.
                setupCommInfo(pms_interface, parser);
                log.debug("   Release");
                log.debug("\trelease_type = '" + release.parse_release_type + "'");
                log.debug("\trelease_conn_type = '" + release.conn_type + "'");
                log.debug("\trelease_conn_str = '" + release.conn_str + "'");
                log.debug("\trelease_conn_port = '" + release.conn_port + "'");
                setupCommInfo(pms_interface, release);
                // logConnectActions is set only on the parser CommSettings, never on the release
                // one.
                parser.logConnectActions = dbIA.retrieveAttributeBoolean(pms_interface, "LOG_INTERFACE_CONNECTIONS", false);
            }
        } catch (SQLException ex) {
            throw new DbParserSQLException(dbSql.getQuery(), ex);
        }
    }

    public void setupCommInfo(InterfaceSettings interfaceSettings, CommSettings commSettings) throws ParseException {
        // A side whose type is "UNKNOWN" gets no connection fields at all. ipAddress, directory or
        // serialPort stay unset, and only an info line is logged.
        if (commSettings.parse_release_type.equals("UNKNOWN")) {
            log.info("Interface:" + interfaceSettings.interface_name + ", has an 'UNKNOWN' " + commSettings.interface_task + " type.");
            return;
        }
        // Selects the parsing and attribute set by the connection type text read from the view.
        switch (commSettings.conn_type) {
            case "NETWORK":
                parse_network_connection(commSettings);
                // These three keys are prefixed with interface_task, so parser and release sides
                // can differ. A task value of T reads T_CLIENT_SERVER, T_CHECK_INTERVAL and
                // T_LISTEN_4_NOTIFY. The other keys are shared by both sides of the interface.
                commSettings.client_server = dbIA.retrieveAttributeText(interfaceSettings, commSettings.interface_task + "_CLIENT_SERVER", "SERVER");
                commSettings.client_timeout_event_interval = dbIA.retrieveAttributeInt(interfaceSettings, commSettings.interface_task + "_CHECK_INTERVAL", 3);
                commSettings.listen4notify = dbIA.retrieveAttributeBoolean(interfaceSettings, commSettings.interface_task + "_LISTEN_4_NOTIFY", false);
                // Network record delimiters default to "", while the file branch defaults the same
                // keys to null. Code reading bufferStart or bufferEnd sees a different empty value
                // depending on connection type.
                commSettings.bufferStart = dbIA.retrieveAttributeText(interfaceSettings, "START_RECORD_DELIMITER", "");
                commSettings.bufferEnd = dbIA.retrieveAttributeText(interfaceSettings, "END_RECORD_DELIMITER", "");
                // MESSAGE_LENGTH and HEADER_LENGTH default to 0 when not configured.
                commSettings.messageLength = dbIA.retrieveAttributeInt(interfaceSettings, "MESSAGE_LENGTH", 0);
                commSettings.headerLength = dbIA.retrieveAttributeInt(interfaceSettings, "HEADER_LENGTH", 0);
                commSettings.encodeLineDelimiter = dbIA.retrieveAttributeText(interfaceSettings, "ENCODE_LINE_DELIMITER", null);
                commSettings.decodeLineDelimiter = dbIA.retrieveAttributeText(interfaceSettings, "DECODE_LINE_DELIMITER", null);
                // Text defaults such as these EOM strings go through the same CommHelper
                // conversion in DbInterfaceAttributes as stored values do.
                commSettings.clientEOM = dbIA.retrieveAttributeText(interfaceSettings, "CLIENT_SEND_EOM", "<0x0D>");
                commSettings.serverEOM = dbIA.retrieveAttributeText(interfaceSettings, "SERVER_SEND_EOM", "<0x0D>");
                commSettings.charEncoding = dbIA.retrieveAttributeText(interfaceSettings, "CHARSET_ENCODING", null);
                commSettings.ip_read_idle = dbIA.retrieveAttributeInt(interfaceSettings, "IP_READ_IDLE", 0);
                log.debug("\tNETWORK::ipaddress = '" + commSettings.ipAddress + "'");
                log.debug("\tNETWORK::port = '" + commSettings.ipPort + "'");
                log.debug("\tNETWORK::bufferStart = '" + CommHelper.convertFromNonPrintableChars(commSettings.bufferStart) + "'");
                log.debug("\tNETWORK::bufferEnd:  '" + CommHelper.convertFromNonPrintableChars(commSettings.bufferEnd) + "'");
                log.debug("\tNETWORK::encodeLineDelimiter = '" + CommHelper.convertFromNonPrintableChars(commSettings.encodeLineDelimiter) + "'");
                log.debug("\tNETWORK::decodeLineDelimiter:  '" + CommHelper.convertFromNonPrintableChars(commSettings.decodeLineDelimiter) + "'");
                log.debug("\tNETWORK::clientEOM = '" + CommHelper.convertFromNonPrintableChars(commSettings.clientEOM) + "'");
                log.debug("\tNETWORK::serverEOM:  '" + CommHelper.convertFromNonPrintableChars(commSettings.serverEOM) + "'");
                log.debug("\tNETWORK::charEncoding: '" + CommHelper.convertFromNonPrintableChars(commSettings.charEncoding) + "'");
                log.debug("\tNETWORK::messageLength = '" + commSettings.messageLength + "'");
                log.debug("\tNETWORK::headerLength = '" + commSettings.headerLength + "'");
                log.debug("\tNETWORK::messageTerminator = '" + commSettings.decodeLineDelimiter + "'");
                break;
            // Local and remote files share one parsing path and one attribute set.
            case "LOCAL_FILE":
            case "REMOTE_FILE":
                parse_file_connection(commSettings);
                // POLL_INTERVAL falls back to 1000 when the attribute is absent or its lookup
                // fails.
                commSettings.pollInterval = dbIA.retrieveAttributeInt(interfaceSettings, "POLL_INTERVAL", 1000);
                commSettings.xmlEncoding = dbIA.retrieveAttributeText(interfaceSettings, "XML_ENCODING", "");
                commSettings.autofsMount = dbIA.retrieveAttributeBoolean(interfaceSettings, "AUTO_FS_MOUNT", false);
                commSettings.sendEOFMarker = dbIA.retrieveAttributeBoolean(interfaceSettings, "SEND_EOF_MARKER", false);
                commSettings.bufferStart = dbIA.retrieveAttributeText(interfaceSettings, "START_RECORD_DELIMITER", null);
                commSettings.bufferEnd = dbIA.retrieveAttributeText(interfaceSettings, "END_RECORD_DELIMITER", null);
                commSettings.decodeLineDelimiter = dbIA.retrieveAttributeText(interfaceSettings, "DECODE_LINE_DELIMITER", null);
                commSettings.charEncoding = dbIA.retrieveAttributeText(interfaceSettings, "CHARSET_ENCODING", null);
                commSettings.startOfHeader = dbIA.retrieveAttributeText(interfaceSettings, "CSV_START_OF_HEADER", null);
                log.debug("\tFILE::directory = '" + commSettings.directory + "'");
                log.debug("\tFILE::fileExtension = '" + commSettings.fileExtension + "'");
                log.debug("\tFILE::pollInterval = '" + commSettings.pollInterval + "'");
                log.debug("\tFILE::xmlEncoding = '" + commSettings.xmlEncoding + "'");
                log.debug("\tFILE::autofsMount = '" + commSettings.autofsMount + "'");
                log.debug("\tFILE::sendEOFMarker = '" + commSettings.sendEOFMarker + "'");
                log.debug("\tFILE::bufferStart = '" + CommHelper.convertFromNonPrintableChars(commSettings.bufferStart) + "'");
                log.debug("\tFILE::bufferEnd:  '" + CommHelper.convertFromNonPrintableChars(commSettings.bufferEnd) + "'");
                log.debug("\tFILE::encodeLineDelimiter = '" + CommHelper.convertFromNonPrintableChars(commSettings.encodeLineDelimiter) + "'");
                log.debug("\tFILE::decodeLineDelimiter:  '" + CommHelper.convertFromNonPrintableChars(commSettings.decodeLineDelimiter) + "'");
                log.debug("\tFILE::charEncoding: '" + CommHelper.convertFromNonPrintableChars(commSettings.charEncoding) + "'");
                break;
            // A malformed serial string throws a ParseException here. It escapes
            // getCommParserAttributes and the constructor.
            case "SERIAL_TTY":
                parse_serial_connection(commSettings);
                commSettings.decodeLineDelimiter = dbIA.retrieveAttributeText(interfaceSettings, "DECODE_LINE_DELIMITER", null);
                // FLOW_CONTROL is read as text, defaulting to "false", and turned into a value by
                // SerialUtils.
                commSettings.flowControl = SerialUtils.xlateStringToFlowControl(dbIA.retrieveAttributeText(interfaceSettings, "FLOW_CONTROL", "false"));
                log.debug("\tSERIAL_TTY::serialPort = '" + commSettings.serialPort + "'");
                log.debug("\tSERIAL_TTY::baudRate = '" + commSettings.baudRate + "'");
                log.debug("\tSERIAL_TTY::dataBits = '" + commSettings.dataBits + "'");
                log.debug("\tSERIAL_TTY::parity = '" + commSettings.parity + "'");
                log.debug("\tSERIAL_TTY::stopBits = '" + commSettings.stopBits + "'");
                log.debug("\tSERIAL_TTY::messageTerminator = '" + commSettings.decodeLineDelimiter + "'");
                log.debug("\tSERIAL_TTY::flowControl = '" + commSettings.flowControl + "'");
                break;
            // Any other connection type uses conn_str and conn_port directly as address and port.
            // It reads PARSE_CHECK_INTERVAL with a fixed prefix rather than one built from
            // interface_task.
            default:
                parse_default_connection(commSettings);
                commSettings.client_timeout_event_interval = dbIA.retrieveAttributeInt(interfaceSettings, "PARSE_CHECK_INTERVAL", 3);
                break;
        }

    }

    /**
     * Network settings are split exactly like the default case.
     */
    public void parse_network_connection(CommSettings commSettings) {
        parse_default_connection(commSettings);
    }

    public void parse_default_connection(CommSettings commSettings) {
        commSettings.ipAddress = commSettings.conn_str;
        commSettings.ipPort = commSettings.conn_port;
    }

    public void parse_file_connection(CommSettings commSettings) {
        // Expects "directory:extension". For example, "/data/in:xml" gives directory "/data/in"
        // and extension "xml". Any other number of parts, such as a path that itself contains a
        // colon, only logs an error and leaves both fields unset without throwing.
        String[] file_parts = commSettings.conn_str.split(":");
        if (file_parts.length == 2) {
            commSettings.directory = file_parts[0];
            commSettings.fileExtension = file_parts[1];
        } else {
            log.error("BAD File specification (pms.interfaces.parser_conn_str): '" + commSettings.conn_str + "'");
        }
    }

    // Expects "port:baud:dataBits:parity:stopBits"
    public void parse_serial_connection(CommSettings commSettings) throws ParseException {
        // For example, "/dev/ttyS0:9600:8:N:1" gives serialPort "/dev/ttyS0" and baudRate 9600,
        // and SerialUtils translates 8, "N" and 1. A non-numeric number part makes
        // Integer.parseInt throw NumberFormatException, which is not caught here.
        String[] file_parts = commSettings.conn_str.split(":");
        if (file_parts.length == 5) {
            commSettings.serialPort = file_parts[0];
            commSettings.baudRate = Integer.parseInt(file_parts[1]);
            commSettings.dataBits = SerialUtils.xlateIntToDataBits(Integer.parseInt(file_parts[2]));
            commSettings.parity = SerialUtils.xlateStringToParity(file_parts[3]);
            commSettings.stopBits = SerialUtils.xlateIntToStopBits(Integer.parseInt(file_parts[4]));
        } else {
            log.error("Serial TTY specification (pms.interfaces.parser_conn_str): '" + commSettings.conn_str + "' is INVALID..."
                    + "split into " + file_parts.length + " parts instead of 5");
            // The ParseException error offset is set to the number of parts found.
            throw new ParseException("Serial_TTY 'parser_conn_str' invalid. Setting:" + commSettings.conn_str + "' split into " + file_parts.length + " parts instead of 5", file_parts.length);
        }
    }

}
