/*
 * Queries the database for the fill system's readiness, its overall status, and whether a
 * work-order task has left the FF_READY state, all through one DosisSql wrapper built from the
 * given connection. The constructor puts the connection's dafe id into the SQL text, so it must
 * run before any query method. Each query method runs its statement, moves to the first row and
 * reads named columns.
 */
package com.lorriren.dosis.dbio;

import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DosisSql;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbDafeStatus {

    private static final Logger log = Logger.getLogger(DbDafeStatus.class.getName());

    /**
     * These strings are static, so every instance shares them, and each constructor call rebuilds
     * them with its own connection's dafe id.
     */
    static String isDafeFillReadySqlStatement;
    static String dafeStatusSqlStatement;
    static String checkTaskStartedSqlStatement;

    DosisSql dosisSql;
    private static final int TASK_ID_INDEX = 1;
    
    public DbDafeStatus(DbConn dbConn) {
        // Generate the SqlStatement we will be using to check if FILLSYS is ready
        isDafeFillReadySqlStatement = "SELECT * FROM equipment.is_dafe_ready_for_next_fill(" + dbConn.getDafeId() + ")";
        dafeStatusSqlStatement = "SELECT * FROM equipment.get_dafe_status(" + dbConn.getDafeId() + ",null,'OVERALL' )";
        // The statement is left open at the end so that hasTaskStarted can append the task id as a
        // number.
        checkTaskStartedSqlStatement = "SELECT state FROM orders.view_workorder_fulfillment "
                +" where wo_task_id = ";

        dosisSql = new DosisSql(dbConn);
    }

    public String dafeOverallStatus() throws SQLException {
        dosisSql.executeQuery(dafeStatusSqlStatement);
        dosisSql.next();

        // Reads ret_value from the first row, and any SQLException goes to the caller, unlike the
        // two checks below.
        return dosisSql.getString("ret_value");
    }

    // Check if FILLSYS ready.
    // On ExecuteQuery() error, return false to be in the safe zone (i.e. can't do anything)
    public boolean isDafeFillsysReady() {
        try {
            dosisSql.executeQuery(isDafeFillReadySqlStatement);
            dosisSql.next();

            // The readiness flag is used only when ret_code is ok; any other code is logged with
            // its error text and falls through to return false.
            if (dosisSql.getString("ret_code").equals("ok"))
            {
                return dosisSql.getBoolean("ret_value");
            } else {
                log.error(isDafeFillReadySqlStatement + " returned:" + dosisSql.getString("ret_code")+
                     "with text:"+ dosisSql.getString("ret_err_txt"));
            }
        } catch (SQLException ex) {
            log.error("While during executeQuery():<" + isDafeFillReadySqlStatement + ">. Returning true.", ex);
        }
        return false;
    }

    public boolean hasTaskStarted(int task_id)  {
        // Starting at true means an SQL failure reports the task as started.
        boolean status = true;
        try {
            dosisSql.executeQuery(checkTaskStartedSqlStatement+task_id);
            dosisSql.next();
            // Any state other than FF_READY counts as started.
            if (!dosisSql.getString("state").equals("FF_READY"))
                status = true;
            else 
                status = false;

        } catch (SQLException ex) {
            log.error("While during executeQuery():<" + checkTaskStartedSqlStatement + ">. Returning true.", ex);
        }
        return status;
    }


}
