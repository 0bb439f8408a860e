/*
 * Runs as a thread that issues LISTEN for each registered trigger name, then loops until RunState
 * reports SHUTDOWN. Each pass polls the connection and hands each notification's payload to the
 * trigger registered under that channel name. Triggers must be added with addTrigger before start,
 * since LISTEN is issued only once, at the beginning of run. After more than 50 polls with no
 * notification it sends itself new_rx. On shutdown it ends the whole JVM with System.exit(0).
 */
package com.lorriren.dosis.dbio;

import com.lorriren.dosis.scriptmaster.RunState;
import com.lorriren.dosis.scriptmaster.RunStateValues;
import com.lorriren.dosis.scriptmaster.Trigger;
import com.lorriren.dosis.scriptmaster.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

public class DbTriggerListener extends Thread {

    private static final Logger log = Logger.getLogger(DbTriggerListener.class.getName());
    private Connection conn;
    private DbConnection dbConn;
    private PGConnection pgconn;
    private HashMap<String, Trigger> triggers = new HashMap<String, Trigger>();
    private int refreshRate;
    /**
     * Counts polls since the last dispatched notification; only dispatching a notification resets
     * it to 0.
     */
    private int failsafeCount = 0;

    public DbTriggerListener(DbConnection dbConnection, int refreshRate) {
        this.dbConn = dbConnection;
        this.conn = dbConnection.getConn();
        // The cast requires the connection from DbConnection to implement PGConnection; otherwise
        // a ClassCastException is thrown here.
        this.pgconn = (PGConnection) this.conn;
        this.refreshRate = refreshRate;
    }

    @Override
    public void run() {
        try {
            addTriggersToDatabase();
            log.info("ScriptMaster Waiting for notifications...");
            while (RunState.getCurrentState() != RunStateValues.SHUTDOWN) {
                refreshTriggerNotifications();
                dispatchReceivedNotifications();
                failsafeCount++;

                // Once above 50, the count stays there until a notification is dispatched, so a
                // self notification is sent on every poll until one arrives.
                if (failsafeCount > 50) {
                    // No notification for a while: send ourselves a new_rx notification
                    log.debug("Failsafe timeout. Sending self new_rx notification");
                    DbSendNotify.notifySelfToGetNextFillRequest(dbConn);
                }
                Util.sleep(refreshRate);
            }

            System.exit(0);

        } catch (SQLException ex) {
            // An SQLException from polling or dispatch ends the loop and the thread after logging,
            // without reaching System.exit.
            log.error(null, ex);
        }
    }

    /**
     * An SQLException on one LISTEN leaves the loop, so names not yet reached are not listened on;
     * the error is logged.
     */
    private void addTriggersToDatabase() {
        try {
            Statement stmt = conn.createStatement();

            Iterator triggerKeys = triggers.keySet().iterator();

            while (triggerKeys.hasNext()) {
                stmt.execute("LISTEN " + triggerKeys.next().toString());
            }

            stmt.close();
        } catch (SQLException ex) {
            log.error(null, ex);
        }

    }

    private void dispatchReceivedNotifications() throws SQLException {
        PGNotification[] notifications = pgconn.getNotifications();
        // A null array is treated as no notifications pending.
        if (notifications != null) {
            for (int i = 0; i < notifications.length; i++) {
                failsafeCount = 0;
                log.debug("ScriptMaster Got notification: "
                        + notifications[i].getName() + " - Dispatching...");
                // The notification name is the channel, used as the key into triggers, and its
                // parameter is the NOTIFY payload passed to the handler.
                triggers.get(notifications[i].getName()).getTriggerHandler().handleTrigger(notifications[i].getParameter());
            }
        }
    }

    /**
     * The PostgreSQL JDBC driver collects pending notifications only while talking to the server,
     * so this trivial query lets the following getNotifications see new ones.
     */
    private void refreshTriggerNotifications() throws SQLException {
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT 1");
        rs.close();
        stmt.close();
    }

    /**
     * A second trigger with the same name replaces the first.
     */
    public void addTrigger(Trigger trigger) {
        triggers.put(trigger.getTriggerName(), trigger);
    }
}
