/*
 * Sends a PostgreSQL NOTIFY through a Statement created on the connection held by the given
 * DbConnection.
 */
package com.lorriren.dosis.dbio;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DbSendNotify {

    private static final Logger log = Logger.getLogger(DbSendNotify.class.getName());
    private static String sqlStatement = "Notify ";
    private Connection conn;

    public DbSendNotify(DbConnection dbConnection) {
        conn = dbConnection.getConn();
    }

    /**
     * Builds the text "Notify " + notifyMsg + ";", so sendNotify("new_rx") runs "Notify new_rx;".
     * Returns true when execute succeeds, and false after logging an SQLException.
     */
    public boolean sendNotify(String notifyMsg) {
        boolean status = false;
        String fullStatement = sqlStatement + notifyMsg + ";";
        try {
            Statement stmtNotify = conn.createStatement();
            log.debug("<" + fullStatement + ">...");
            stmtNotify.execute(fullStatement);
            status = true;
        } catch (SQLException ex) {
            log.error("During execute():<" + fullStatement + ">", ex);
        }
        return status;
    }

    /**
     * Sends NOTIFY on the new_rx channel; DbTriggerListener calls it when its poll count runs past
     * its limit.
     */
    public static void notifySelfToGetNextFillRequest(DbConnection dbConnection) {
        new DbSendNotify(dbConnection).sendNotify("new_rx");
    }
}
