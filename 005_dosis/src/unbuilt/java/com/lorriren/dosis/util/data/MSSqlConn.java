/*
 * Opens a JDBC connection to SQL Server through DriverManager and keeps the URL and credentials in
 * public fields, so reconnect can open a new connection with the same values. The first
 * constructor targets localhost and logs any failure, which can leave conn null. The second takes
 * an explicit host and port and throws SQLException to the caller.
 */
package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MSSqlConn {
    /**
     * Static logger shared by all instances; each constructor assigns it again.
     */
    static Logger log;
    public Connection conn;
    public String connectURL = "";
    public String dbUserName = "";
    public String dbPassword = "";

    public MSSqlConn(String dbName, String dbUser, String dbPass) {
        MSSqlConn.log = Logger.getLogger(getClass().getName());

        try {
            // Loading the driver class registers it with DriverManager; if it is missing, the
            // error is logged and the connection attempt that follows fails.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (ClassNotFoundException ex) {
            MSSqlConn.log.error("MSSQL Driver not found.", ex);
        }

        try {
            connectURL = "jdbc:sqlserver://localhost;databaseName=" + dbName;
            dbUserName = dbUser;
            dbPassword = dbPass;
            conn =  DriverManager.getConnection(connectURL, dbUserName, dbPassword);
            MSSqlConn.log.debug("Connection to database successful.");
        } catch (SQLException ex) {
            MSSqlConn.log.error("SQL Error occurred.", ex);
        }
    }

    public MSSqlConn(final String dbName, final String dbUser, final String dbPass, final String host, final String port) throws SQLException {
        MSSqlConn.log = Logger.getLogger(getClass().getName());

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (ClassNotFoundException ex) {
            MSSqlConn.log.error("MSSQL Driver not found.", ex);
        }

        connectURL = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + dbName;
        dbUserName = dbUser;
        dbPassword = dbPass;
        conn =  DriverManager.getConnection(connectURL, dbUserName, dbPassword);
        MSSqlConn.log.debug("Connection to database successful.");
    }

    /**
     * conn keeps its reference after closing, so a later disconnect or reconnect closes it again
     * before doing anything else.
     */
    public void disconnect() {
        if ( conn != null ) {
            try {
                conn.close();
            } catch (SQLException ex) {
                MSSqlConn.log.error("SQL error closing connection.", ex);
            }
        }
    }

    /**
     * Closes any current connection, then opens a new one from the stored URL and credentials; if
     * that fails, the error is logged and conn still refers to the closed connection.
     */
    public void reconnect() {
        if ( conn != null ) {
            try {
                conn.close();
            } catch (SQLException ex) {
                MSSqlConn.log.error("SQL error closing connection.", ex);
            }
        }

        try {
            conn =  DriverManager.getConnection(connectURL, dbUserName, dbPassword);
            MSSqlConn.log.debug("Connection to database successful.");
        } catch (SQLException ex) {
            MSSqlConn.log.error("SQL Error occurred.", ex);
        }
    }
}
