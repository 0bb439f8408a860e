/*
 * Reads four card counts, queued and runnable, for prescriptions and for batches (the prepack
 * getters), each through its own statement prepared once in the constructor. Queued counts come
 * from the queued_card_count column of a plain select. Runnable counts come from the first column
 * of a function call. Every getter reads only the first row and returns 0 when there is no row, a
 * null result set, or an exception, which is logged.
 */
package com.lorriren.dosis.dbio;

import com.lorriren.dosis.util.data.DbPreparedStatement;
import com.lorriren.dosis.util.data.DbStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class DbQueueCounts {

    private static final int TAG_INDEX = 1;
    private Connection connection;
    /**
     * Static but assigned in every constructor, so all instances share one logger named after the
     * runtime class.
     */
    private static Logger log;
    private String sqlQueuedCardCountRx = "SELECT queued_card_count FROM current_prescription_card_count_to_fill";
    private String sqlCurrentCardCountRx = "SELECT * FROM current_prescription_card_count_can_be_filled()";
    private String sqlQueuedCardCountBatch = "SELECT queued_card_count FROM current_batch_card_count_to_fill";
    private String sqlCurrentCardCountBatch = "SELECT * FROM current_batch_card_count_can_be_filled()";
    private DbPreparedStatement psQueuedCardCountRx;
    private DbPreparedStatement psQueuedCardCountBatch;
    private DbPreparedStatement psCurrentCardCountRx;
    private DbPreparedStatement psCurrentCardCountBatch;

    public DbQueueCounts(Connection connection) {
        this.connection = connection;
        psCurrentCardCountBatch = new DbPreparedStatement(connection);
        psQueuedCardCountRx = new DbPreparedStatement(connection);
        psQueuedCardCountBatch = new DbPreparedStatement(connection);
        psCurrentCardCountRx = new DbPreparedStatement(connection);

        log = Logger.getLogger(this.getClass().getName());

        // Preparation failures are logged through java.util.logging, not the log4j logger. After
        // the first failure, the remaining statements are not prepared.
        try {
            psQueuedCardCountRx.prepareStatement(sqlQueuedCardCountRx);
            psCurrentCardCountRx.prepareStatement(sqlCurrentCardCountRx);
            psQueuedCardCountBatch.prepareStatement(sqlQueuedCardCountBatch);
            psCurrentCardCountBatch.prepareStatement(sqlCurrentCardCountBatch);
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(DbQueueCounts.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns queued_card_count from the first row, or 0 when there is no row or the query fails.
     */
    public int getPrescriptionQueueCount() {
        int retval = 0;
        try {
            try {
                ResultSet res = psQueuedCardCountRx.executeQuery();
                if (res != null) {
                    if (res.next()) {
                        // Read by name, so the select must expose a column called
                        // queued_card_count.
                        retval = res.getInt("queued_card_count");
                    }
                }
            } catch (SQLException ex) {
                log.error("SQL error occurred.", ex);
            } catch (Exception e) {
                log.error("Unhandled Exception occurred.", e);
            }
        } finally {
            // Because it returns from finally, the method always returns normally, with 0 unless a
            // row was read.
            return retval;
        }
    }

    /**
     * Returns column 1 of the first row of the prescription function call, or 0 when there is no
     * row or the call fails.
     */
    public int getPrescriptionRunnableCount() {
        int retval = 0;

        try {
            try {
                ResultSet res = psCurrentCardCountRx.executeQuery();
                if (res != null) {
                    if (res.next()) {
                        // Read by position because the function result is selected with *; only
                        // its first column is used.
                        retval = res.getInt(1);
                    }
                }
            } catch (SQLException ex) {
                log.error("SQL error occurred.", ex);
            } catch (Exception e) {
                log.error("Unhandled Exception occurred.", e);
            }
        } finally {
            return retval;
        }
    }

    /**
     * Batch counterpart of getPrescriptionQueueCount, using the same first-row, 0-on-failure rule.
     */
    public int getPrepackQueueCount() {
        DbStatement dbConn = new DbStatement(connection);
        int retval = 0;
        try {
            try {
                ResultSet res = psQueuedCardCountBatch.executeQuery();
                if (res != null) {
                    if (res.next()) {
                        retval = res.getInt("queued_card_count");
                    }
                }
            } catch (SQLException ex) {
                log.error("SQL error occurred.", ex);
            } catch (Exception e) {
                log.error("Unhandled Exception occurred.", e);
            }
        } finally {
            return retval;
        }
    }

    /**
     * Batch counterpart of getPrescriptionRunnableCount, returning column 1 of the first row or 0.
     */
    public int getPrepackRunnableCount() {
        DbStatement dbConn = new DbStatement(connection);
        int retval = 0;
        try {
            try {
                ResultSet res = psCurrentCardCountBatch.executeQuery();
                if (res != null) {
                    if (res.next()) {
                        retval = res.getInt(1);
                    }
                }
            } catch (SQLException ex) {
                log.error("SQL error occurred.", ex);
            } catch (Exception e) {
                log.error("Unhandled Exception occurred.", e);
            }
        } finally {
            return retval;
        }
    }
}
