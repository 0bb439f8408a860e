/*
 * Wraps one database connection plus at most one open statement and result set, and retries each
 * SQL call until it succeeds or the static DbConn exit flag is set. Each of execute, executeQuery
 * and executeUpdate first closes the statement and result set left by the previous call, then
 * creates a new scroll-insensitive, read-only statement. On a deadlock error it sleeps and
 * retries. Any other SQL error is rethrown, wrapped with the query, when the connection is still
 * valid; when it is not, the code reconnects and retries. The row accessors read the result set
 * kept by the last executeQuery, so they must come after it and before the next execute call.
 */
package com.lorriren.dosis.util.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DosisSql implements AutoCloseable {

    private final static Logger log = Logger.getLogger(DosisSql.class.getName());
    /**
     * SQLSTATE compared with each failure's getSQLState(); a match makes the loop reissue the
     * statement instead of throwing.
     */
    private static final String DEADLOCK_DETECTED = "40P01";
    
    /**
     * Last query passed to an execute method; next() and the accessors use it as the message of
     * the exceptions they rethrow.
     */
    private String          query = null;
    private DbConn          dbconn = null;
    /**
     * Statement and result set from the most recent execute call; close() releases both and nulls
     * them.
     */
    private Statement       sql = null;
    private ResultSet       res = null;
    /**
     * Set when a retry loop had to reconnect; of the three execute methods only executeUpdate
     * clears it, after a later successful retry, and callers can reset it with setHasReconnect.
     */
    private boolean         has_reconnect = false;

    public DosisSql(DbConn dbconn) {
        this.dbconn = dbconn;
    }

    public DosisSql(DosisConfig dosisConfig) {
        dbconn = new DbConn(dosisConfig);
    }

    public DbConn getDbconn() {
        return dbconn;
    }

    public boolean hasReconnect() {
        return has_reconnect;
    }

    public void setHasReconnect(boolean has_reconnect) {
        this.has_reconnect = has_reconnect;
    }

    public void setDbconn(DbConn dbconn) {
        this.dbconn = dbconn;
    }

    public String getQuery() {
        return query;
    }

    public int getDafeId() {
        return dbconn.getDafeId();
    }

    @Override
    public void close() throws Exception {
        if ( sql != null ) {
            sql.close();
            sql = null;
        }
        if ( res != null ) {
            res.close();
            res = null;
        }
    }

    /**
     * Returns what Statement.execute returns: true when the query produced a result set, false for
     * an update count. False also comes back when the exit flag ends the loop before a success.
     */
    public boolean execute(String query) throws SQLException {
        boolean had_failure = false;
        boolean ret;

        while(!DbConn.isExitFlag() ) {
            try {
                this.query = query;

                // This is to prevent resource leaks.
                // Close a previous statement if it was left open.
                // It should be closed in the caller of this routine,
                // but this is sort of a catch-all to prevent resource leaks.
                close();

                // A new statement on each attempt means a retry after reconnect uses the fresh
                // dbconn.conn instead of the statement from the dropped connection.
                sql = dbconn.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ret = sql.execute(query);
                
                if ( had_failure ) log.info("Success (after failure). query:" + query);
                return ret;
            } catch (SQLException ex) {
                had_failure = true;
                // Deadlock: wait 100 ms and loop to reissue the same query; an interrupt during
                // the wait is swallowed and the retry still happens.
                if ( DEADLOCK_DETECTED.equals(ex.getSQLState()) ) {
                    log.error("DEADLOCK_DETECTED!! Will Reissue...");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                
                } else {
                    // A valid connection means the query itself failed, so the loop ends by
                    // rethrowing with the query text as message; otherwise reconnect and try
                    // again.
                    if ( dbconn.isValid() ) {
                        throw new SQLException(query, ex);
                    } else {
                        log.error("RECONNECTING!! Exception:" + ex);
                        dbconn.connect();
                        has_reconnect = true;
                    }
                }
            } catch (Exception ex) {
                // Non-SQL exceptions, such as one thrown by close(), are logged and the loop makes
                // another attempt.
                log.error("close(): exception during closing of resources", ex);
            }
        }
        return false;
    }

    /**
     * The returned result set is also kept in res, so it stays open only until the next execute
     * call or close(). Null is returned for a null or empty query and when the exit flag ends the
     * loop.
     */
    public ResultSet executeQuery(String query) throws SQLException {
        boolean had_failure = false;

        if (query == null || query.isEmpty()) {
            return null;
        }
        
        while(!DbConn.isExitFlag() ) {
            try {
                this.query = query;

                // This is to prevent resource leaks.
                // Close a previous statement if it was left open.
                // It should be closed in the caller of this routine,
                // but this is sort of a catch-all to prevent resource leaks.
                close();

                sql = dbconn.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                res = sql.executeQuery(query);
                
                if ( had_failure ) log.info("Success (after failure). query:" + query);
                return res;
            } catch (SQLException ex) {
                had_failure = true;
                if ( DEADLOCK_DETECTED.equals(ex.getSQLState()) ) {
                    log.error("DEADLOCK_DETECTED!! Will Reissue...");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                
                } else {
                    if ( dbconn.isValid() ) {
                        throw new SQLException(query, ex);
                    } else {
                        log.error("RECONNECTING!! Exception:" + ex);
                        dbconn.connect();
                        has_reconnect = true;
                    }
                }
            } catch (Exception ex) {
                log.error("close(): exception during closing of resources", ex);
            }
        }
        return null;
    }

    /**
     * Returns the affected-row count; 0 is also returned when the exit flag stops the loop before
     * a success.
     */
    public int executeUpdate(String query) throws SQLException {
        boolean had_failure = false;
        int ret;

        while(!DbConn.isExitFlag() ) {
            try {
                this.query = query;

                // This is to prevent resource leaks.
                // Close a previous statement if it was left open.
                // It should be closed in the caller of this routine,
                // but this is sort of a catch-all to prevent resource leaks.
                close();

                sql = dbconn.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ret = sql.executeUpdate(query);
                
                if ( had_failure ) {
                    log.info("Success (after failure). query:" + query);
                    // Unlike execute and executeQuery, a success after a failure clears
                    // has_reconnect here.
                    has_reconnect = false;
                }
                return ret;
            } catch (SQLException ex) {
                had_failure = true;
                if ( DEADLOCK_DETECTED.equals(ex.getSQLState()) ) {
                    log.error("DEADLOCK_DETECTED!! Will Reissue...");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                
                } else {
                    if ( dbconn.isValid() ) {
                        throw new SQLException(query, ex);
                    } else {
                        log.error("RECONNECTING!! Exception:" + ex);
                        dbconn.connect();
                        has_reconnect = true;
                    }
                }
            } catch (Exception ex) {
                log.error("close(): exception during closing of resources", ex);
            }
        }
        return 0;
    }
    
    /**
     * Advances the result set from the last executeQuery; res must be non-null, and a SQL error is
     * rewrapped with the query text.
     */
    public boolean next() throws SQLException {
        try {
            return res.next();

        } catch (SQLException ex) {
            throw new SQLException(query, ex);
        }
    }

    /**
     * SQL NULL gives default_value; for example, a NULL count column read with default 0 returns 0
     * instead of null.
     */
    public Integer getIntField(String col, int default_value) throws SQLException {
        Integer val = getInt(col);
        
        return (val == null) ? default_value : val;
    }

    public String getTextField(String col, String default_value) throws SQLException {
        String val = getString(col);
        
        return (val == null) ? default_value : val;
    }

    public Boolean getBooleanField(String col, Boolean default_value) throws SQLException {
        Boolean val = getBoolean(col);
        
        return (val == null) ? default_value : val;
    }
    
    /**
     * getInt reads 0 for SQL NULL, so wasNull() is needed to return null instead. With no result
     * set, the thrown exception carries the column as its message and the query as its SQLState
     * string.
     */
    public Integer getInt(String col) throws SQLException {
        try {
            if ( res != null ) {
                int result = res.getInt(col);
                if ( res.wasNull() ) {
                    return null;
                }
                return result;
            }
        } catch (SQLException ex) {
            throw new SQLException(query, ex);
        }
        throw new SQLException(col, query);
    }
    
    public String getString(String col) throws SQLException {
        String val = null;
        
        if ( res != null ) {
            try {
                String result = res.getString(col);
                if ( res.wasNull() ) {
                    return null;
                }
                return result;
                
            } catch (SQLException ex) {
                throw new SQLException(query, ex);
            }
        } else {
            throw new SQLException(col, query);
        }
    }
    
    /**
     * No wasNull check is made, so a SQL NULL reads as false and the result is never null.
     */
    public Boolean getBoolean(String col) throws SQLException {
        String val = null;
        
        if (res != null) {
            try {
                return res.getBoolean(col);
            } catch (SQLException ex) {
                throw new SQLException("Column:"+col+", query:"+query, ex);
            }
        } else {
            throw new SQLException("res is null");
        }
    }
    
    /**
     * Case-insensitive test of the first character only: "t", "True" and "TRUE" give true, while
     * "f", "yes" and null give false.
     */
    public static boolean stringToBoolean(String val) {
        if (val != null) {
            return val.regionMatches(true, 0, "t", 0, 1);
        }
        return false;
    }
}
