/*
 * Wraps a plain JDBC Statement for one connection. One of the createStatement overloads must run
 * first. After that, executeQuery, execute and executeUpdate run SQL strings on it, and close
 * releases it. The result set type and concurrency chosen at creation are kept in package-visible
 * fields, and the terminated flag is only stored and returned.
 */
package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DbStatement {
    
    private static Logger log = Logger.getLogger(DbStatement.class.getClass().getName());    
    private boolean terminated = false;
    private Statement statement;
    private Connection connection;
    int resultSetType;
    int resultSetConcurrency;
    

    public DbStatement(Connection connection) {
        this.connection = connection;
    }

    /**
     * SQL errors are logged as warnings and rethrown to the caller, as in the prepared wrapper.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        // Before any createStatement call the statement field is null, so this throws
        // NullPointerException rather than SQLException.
        try {
            return statement.executeQuery(sql);
        } catch (SQLException ex) {            
            log.warn("SQL Error occurred. Retrying...", ex);
            throw ex;
        } 
    }

    public boolean execute(String sql) throws SQLException {
        try {
            return statement.execute(sql);
        } catch (SQLException ex) {
            log.warn("SQL Error occurred. Retrying...", ex);
            throw ex;
        }     
    }
    
    public int executeUpdate(String sql) throws SQLException {
        try { 
            return statement.executeUpdate(sql);
        }catch (SQLException ex) {
               log.warn("SQL Error occurred. Retrying...", ex);
            throw ex;
        }       
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    public void close() throws SQLException{
        statement.close();
    }
  
    public Statement createStatement() throws SQLException {
       // The no-argument form records the JDBC defaults, forward-only and read-only, which are
       // what Connection.createStatement() produces.
       resultSetType = ResultSet.TYPE_FORWARD_ONLY;
       resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
       statement = connection.createStatement();
       return statement;
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        // Like the no-argument form, this replaces any earlier statement without closing it.
        statement = connection.createStatement(resultSetType, resultSetConcurrency);
        return statement;
    }
}
