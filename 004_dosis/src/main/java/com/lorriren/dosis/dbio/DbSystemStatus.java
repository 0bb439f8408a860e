/*
 * Writes a full machine status snapshot into public.dafe_status and reads back its upgrade flag,
 * through two statements prepared in the constructor. The update has no WHERE clause, so it writes
 * the same values to every row of the table. The updated column is reset to its DEFAULT on each
 * write. The overall state is stored as the id found by looking up a tag in
 * public.dafe_status_types. Errors are logged, not thrown: callers get false from the read and no
 * signal at all from the write.
 */
package com.lorriren.dosis.dbio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbSystemStatus {

    private static final Logger log = Logger.getLogger(DbSystemStatus.class.getName());
    /**
     * Parameter positions in sqlUpdateStatusStatement, counted left to right over its
     * placeholders. Position 1 is the tag inside the subselect, and 2 through 20 follow the column
     * list from isstartup to issysrunning; updated takes DEFAULT and has no placeholder. For
     * example, position 10 is rx_queued, the tenth ? in the text.
     */
    private static final int UPDATE_STATUS_OVERALL_INDEX = 1;
    private static final int UPDATE_STATUS_STARTUP_INDEX = 2;
    private static final int UPDATE_STATUS_POWERUP_INDEX = 3;
    private static final int UPDATE_STATUS_ESTOP_INDEX = 4;
    private static final int UPDATE_STATUS_GOOD48V_INDEX = 5;
    private static final int UPDATE_STATUS_SYSSHUTDOWN_INDEX = 6;
    private static final int UPDATE_STATUS_SYSSTOP_INDEX = 7;
    private static final int UPDATE_STATUS_SYSPAUSE_INDEX = 8;
    private static final int UPDATE_STATUS_SYSINITIALIZING_INDEX = 9;
    private static final int UPDATE_STATUS_RX_QUEUED_INDEX = 10;
    private static final int UPDATE_STATUS_RX_RUNNABLE_INDEX = 11;
    private static final int UPDATE_STATUS_PREPACK_QUEUED_INDEX = 12;
    private static final int UPDATE_STATUS_PREPACK_RUNNABLE_INDEX = 13;
    private static final int UPDATE_STATUS_HAS_BLISTERS_INDEX = 14;
    private static final int UPDATE_STATUS_LOW_BLISTERS_INDEX = 15;
    private static final int UPDATE_STATUS_HAS_LIDS_INDEX = 16;
    private static final int UPDATE_STATUS_LOW_LIDS_INDEX = 17;
    private static final int UPDATE_STATUS_HAS_LABELS_INDEX = 18;
    private static final int UPDATE_STATUS_OUPUT_BIN_FULL_INDEX = 19;
    private static final int UPDATE_STATUS_SYSRUNNING_INDEX = 20;
    /**
     * Result column 1 of the upgrade select, issysupgrade.
     */
    private static final int GET_UPGRADE_STATUS_ID = 1;
    private Connection conn;
    private PreparedStatement psUpdateSystemStatus;
    private PreparedStatement psGetUpgradeStatement;
    /**
     * If no dafe_status_types row has the tag, the subselect yields NULL and overall is set to
     * NULL. If more than one row has it, the update fails with an SQLException.
     */
    private String sqlUpdateStatusStatement = "UPDATE public.dafe_status SET (updated, overall, isstartup, ispowerup, isestop, isgood48v, issysshutdown, issysstop, issyspause, issysinitializing, rx_queued, rx_runnable, prepack_queued, prepack_runnable, hasblisters, lowblisters, haslids, lowlids, haslabels, outputbin_full,issysrunning)"
            + " =(DEFAULT, (select id from public.dafe_status_types where tag = ?),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * No WHERE or ORDER BY, so the flag is read from whichever row the database returns first.
     */
    private String sqlGetUpgradeStatement = "SELECT issysupgrade FROM dafe_status";

    /**
     * Each statement is prepared in its own try, so a failure preparing one still lets the other
     * be prepared.
     */
    public DbSystemStatus(Connection conn) {
        this.conn = conn;
        try {
            psUpdateSystemStatus = conn.prepareStatement(sqlUpdateStatusStatement);
        } catch (SQLException ex) {
            log.error("While trying to prepareStatement(s):<" + sqlUpdateStatusStatement + ">", ex);
        }
        try {
            psGetUpgradeStatement = conn.prepareStatement(sqlGetUpgradeStatement);
        } catch (SQLException ex) {
            log.error("While trying to prepareStatement(s):<" + sqlGetUpgradeStatement + ">", ex);
        }
    }

    /**
     * Returns issysupgrade from the first row. Returns false when the table is empty, the value is
     * SQL NULL, or the query throws.
     */
    public boolean getSysUpgradeStatus() {
        Object result = null;
        ResultSet rs;
        boolean bresult = false;
        
        try {
            rs = psGetUpgradeStatement.executeQuery();
            if (rs.next()) {
                result = rs.getObject(GET_UPGRADE_STATUS_ID);
                // wasNull reports on the getObject call just made, so a NULL column leaves bresult
                // false.
                if (!rs.wasNull()) {
                    bresult = rs.getBoolean(GET_UPGRADE_STATUS_ID);
                }
            }
        } catch (SQLException ex) {
            log.error("error during execution of:" + psGetUpgradeStatement.toString(), ex);
        }
        return bresult;
    }

    /**
     * Binds every parameter from data, then executes. The row count from executeUpdate is not
     * checked, so a write that changes no rows is not reported.
     */
    public void updateSystemStatusStatus(SystemStatusData data) {
        try {
            // Overall is bound as the tag string, not an id; the subselect turns it into the type
            // id.
            psUpdateSystemStatus.setString(UPDATE_STATUS_OVERALL_INDEX, data.getOverall());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_STARTUP_INDEX, data.isStartup());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_POWERUP_INDEX, data.isPowerup());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_ESTOP_INDEX, data.isEstop());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_GOOD48V_INDEX, data.isGood48v());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_SYSSHUTDOWN_INDEX, data.isSysshutdown());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_SYSSTOP_INDEX, data.isSysstop());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_SYSPAUSE_INDEX, data.isSyspause());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_SYSINITIALIZING_INDEX, data.isSysinitializing());
            psUpdateSystemStatus.setInt(UPDATE_STATUS_RX_QUEUED_INDEX, data.getRxQueued());
            psUpdateSystemStatus.setInt(UPDATE_STATUS_RX_RUNNABLE_INDEX, data.getRxRunnable());
            psUpdateSystemStatus.setInt(UPDATE_STATUS_PREPACK_QUEUED_INDEX, data.getPrepackQueued());
            psUpdateSystemStatus.setInt(UPDATE_STATUS_PREPACK_RUNNABLE_INDEX, data.getPrepackRunnable());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_HAS_BLISTERS_INDEX, data.hasBlisters());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_LOW_BLISTERS_INDEX, data.isLowBlisters());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_HAS_LIDS_INDEX, data.hasLids());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_LOW_LIDS_INDEX, data.isLowLids());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_HAS_LABELS_INDEX, data.hasLabels());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_OUPUT_BIN_FULL_INDEX, data.isOutputBinFull());
            psUpdateSystemStatus.setBoolean(UPDATE_STATUS_SYSRUNNING_INDEX, data.isSysrunning());
            psUpdateSystemStatus.executeUpdate();
        } catch (SQLException ex) {
            log.error("While trying to setValue or executeUpdate:<" + sqlUpdateStatusStatement + ">", ex);
        }
    }
}
