/*
 * Handles a store-and-forward queue for one interface. getNextRequestToForward fetches the next
 * pending request from pms.get_next_request_to_forward as a map of strings, and
 * setRequestToForwarded marks a request as forwarded through pms.set_request_to_forwarded. Both
 * methods turn SQL errors into a logged null or false rather than throwing, so callers must check
 * the return value.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DosisSql;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DbStoreAndForward {

    private final DosisSql dbSql;
    private final int interface_id;
    private static final Logger log = Logger.getLogger(DbStoreAndForward.class.getName());

    public DbStoreAndForward(DbConn dbconn, int interface_id) throws DbParserSQLException {
        this.interface_id = interface_id;
        dbSql = new DosisSql(dbconn);
    }

    /**
     * The map holds pms_id, saf_id, raw and ret_code, all as strings, so callers parse the ids. It
     * returns null when the function gives no row, when ret_code is anything but "ok", or on an
     * SQL error.
     */
    public Map<String, String> getNextRequestToForward() {
        Map<String, String> forward_request = new HashMap<>();
        try {
            dbSql.executeQuery("select * from pms.get_next_request_to_forward(" + interface_id + ")");
                if (dbSql.next()) {
                    if (dbSql.getString("ret_code").equals("ok")) {
                            forward_request.put("pms_id", dbSql.getString("pms_id"));
                            forward_request.put("saf_id", dbSql.getString("saf_id"));
                            forward_request.put("raw", dbSql.getString("raw"));
                            forward_request.put("ret_code", dbSql.getString("ret_code"));
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
        } catch (SQLException ex) {
            log.error("nextRequestToForward::pms.get_next_request_to_forward", ex);
            return null;
        }
        return forward_request;
    }

    /**
     * Returns the function's boolean result. false covers a false result, no row and an SQL error
     * alike.
     */
    public boolean setRequestToForwarded(int pms_req_id) {
        try {
            dbSql.executeQuery("select pms.set_request_to_forwarded(" + pms_req_id + ")");
            if (dbSql.next()) {
                    return dbSql.getBoolean("set_request_to_forwarded");
            }
        } catch (SQLException ex) {
            log.error("nextRequestToForward::pms.get_next_request_to_forward", ex);
        }
        return false;
    }

}
