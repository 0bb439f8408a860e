/*
 * Changes an order request's status and finds an order request in the labeling status. It uses
 * statements prepared once in the constructor on the given connection and rebinds them on each
 * call. Status names are turned into numeric ids by DbOrderRequestStatus before binding. Database
 * errors are logged and reported as false or 0 rather than thrown.
 */
package com.lorriren.dosis.dbio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbPrescriptionRequestUtil {

    private static final Logger log = Logger.getLogger(DbPrescriptionRequestUtil.class.getName());
    /**
     * Parameter positions in the status update: the status id binds to the first placeholder and
     * the order request id (rxId) to the second.
     */
    private static final int UPDATE_STATUS_ID_VALUE_INDEX = 1;
    private static final int UPDATE_RELEASE_TIMESTAMP_VALUE_INDEX = 1;
    private static final int UPDATE_STATUS_RX_ID_INDEX = 2;
    /**
     * Only placeholder of the select, which takes the status id to match.
     */
    private static final int SELECT_STATUS_ID_INDEX = 1;
    /**
     * Result column 1 of the select, the order_request id.
     */
    private static final int GET_PRESCRIPTION_REQUEST_ID = 1;
    private String sqlUpdateReleaseTimeStampStatement = "update prescription_request set (released_timestamp) = (?) where order_request_id = ?";
    private String sqlUpdateStatusStatement = "update order_request set (status_id) = (?) where id = ?";
    private String sqlSelectRxBasedOnStatus = "select id from order_request where status_id = ?";
    private PreparedStatement psUpdateRxStatus;
    private PreparedStatement psUpdateRxReleaseTimestamp;
    private PreparedStatement psSelectRxOnStatus;
    private Connection conn;

    /**
     * Prepares all three statements up front. If one prepareStatement throws, the error is logged,
     * and statement fields after the failing one are not assigned.
     */
    public DbPrescriptionRequestUtil(Connection conn) {
        try {
            this.conn = conn;
            psUpdateRxStatus = conn.prepareStatement(sqlUpdateStatusStatement);
            psUpdateRxReleaseTimestamp = conn.prepareStatement(sqlUpdateReleaseTimeStampStatement);
            psSelectRxOnStatus = conn.prepareStatement(sqlSelectRxBasedOnStatus);
        } catch (SQLException ex) {
            log.error("While trying to prepareStatement(s):<" + sqlUpdateStatusStatement + ">", ex);
        }
        
    }

    /**
     * The status name goes through DbOrderRequestStatus, so it must match a loaded row ignoring
     * case; an unknown name fails in unboxing rather than with SQLException. Returns false when the
     * update fails with a database error.
     */
    public boolean updatePrescriptionStatus(int rxId, String status) {
        try {
            psUpdateRxStatus.setInt(UPDATE_STATUS_ID_VALUE_INDEX, DbOrderRequestStatus.getValue(status));
            psUpdateRxStatus.setInt(UPDATE_STATUS_RX_ID_INDEX, rxId);
            log.debug("<" + sqlUpdateStatusStatement + ">...(RxId:" + rxId + ", Status:" + status + "<" + DbOrderRequestStatus.getValue(status) + ">)");
            // executeUpdate returns the number of rows changed. When no order_request has this id
            // it returns 0, and the method still returns true.
            int result = psUpdateRxStatus.executeUpdate();
            log.debug("...Returned result  <" + result + "");
        } catch (SQLException ex) {
            log.error("While trying to setValue or executeUpdate:<" + sqlUpdateStatusStatement + ">", ex);
            return false;
        }
        return true;
    }

    /**
     * Returns the id from the first row of order_request rows whose status is Labeling; with no
     * ORDER BY, the database picks which row comes first. Gives 0 both when no row matches and
     * when a database error occurs, so callers cannot tell those cases apart.
     */
    public int getPrescriptionLabeled() {
        ResultSet result;
        try {
            log.info("<" + sqlSelectRxBasedOnStatus + ">...");
            psSelectRxOnStatus.setInt(SELECT_STATUS_ID_INDEX, DbOrderRequestStatus.getValue("Labeling"));
            result = psSelectRxOnStatus.executeQuery();
            if (result.next()) {
                return result.getInt(GET_PRESCRIPTION_REQUEST_ID);
            }
            return 0;
        } catch (SQLException ex) {
            log.error("While trying to setValue or executeQuery:<" + sqlSelectRxBasedOnStatus + ">", ex);
        }
        return 0;
    }
}
