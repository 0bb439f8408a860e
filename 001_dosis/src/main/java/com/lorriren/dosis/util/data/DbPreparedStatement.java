/*
 * Wraps a JDBC PreparedStatement bound to one connection. prepareStatement must be called first to
 * create the statement. After that, setString and setInt bind parameters, and the execute methods
 * and close delegate to it. The terminated flag is only stored and returned here; nothing in this
 * class reads it.
 */
package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbPreparedStatement {
    
    private static Logger log = Logger.getLogger(DbStatement.class.getClass().getName());    
    private boolean terminated = false;
    private PreparedStatement preparedStatement;
    private Connection connection;
    private String sql;

    public DbPreparedStatement(Connection connection) {
        this.connection = connection;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    /**
     * SQL errors are logged and rethrown to the caller,
     * and nothing retries despite the message.
     */
    public ResultSet executeQuery() throws SQLException {
        // If prepareStatement has not been called yet, the field is null and this throws
        // NullPointerException rather than SQLException.
        try {
            return preparedStatement.executeQuery();
        } catch (SQLException ex) {
            log.error("SQL Error occurred. Retrying...", ex);
            throw ex;
        } 
    }

    /**
     * Returns true when the first result is a ResultSet, as JDBC defines for execute.
     */
    public boolean execute() throws SQLException {
        try {
            return preparedStatement.execute();
        } catch (SQLException ex) {
            log.error("SQL Error occurred. Retrying...", ex);
            throw ex;
        }     
    }
    
    public int executeUpdate() throws SQLException {
        try { 
            return preparedStatement.executeUpdate();
        }catch (SQLException ex) {
               log.error("SQL Error occurred. Retrying...", ex);
            throw ex;
        }       
    }
    
    public void close() throws SQLException{
        preparedStatement.close();
    }
    
    /**
     * Parameter indexes start at 1, as in JDBC.
     */
    public void setString(int parameterIndex, String x) throws SQLException {
        preparedStatement.setString(parameterIndex, x);
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        preparedStatement.setInt(parameterIndex, x);
    }
    
    /**
     * Each call replaces the held statement and does not close the previous one, so a caller that
     * re-prepares should close first. The returned object is the same statement the wrapper uses
     * afterwards.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        this.sql = sql;
        preparedStatement = connection.prepareStatement(sql);
        return preparedStatement;
    }
}
