/*
 * Opens and keeps one JDBC connection to a SQL Server database, built from a database name and
 * either localhost or a given host and port. Each constructor loads the driver class, then stores
 * the URL and credentials in public fields. reconnect() reuses those fields to open a new
 * connection after closing the old one. The three-argument constructor logs a connect failure and
 * leaves conn null, while the host-and-port one lets the SQLException reach the caller.
 */
package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MSSqlConn {

    /**
     * Static and reassigned by every constructor, so all instances share whichever logger was set
     * last.
     */
    static Logger log;
    public Connection conn;
    public String connectURL = "";
    public String dbUserName = "";
    public String dbPassword = "";

    public MSSqlConn(String dbName, String dbUser, String dbPass) {
        log = Logger.getLogger(this.getClass().getName());
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (ClassNotFoundException ex) {
            log.error("MSSQL Driver not found.", ex);
        }
        try {
            this.connectURL = "jdbc:sqlserver://localhost;databaseName=" + dbName + ";loginTimeout=8;socketTimeout=30000;multiSubnetFailover=true";
            this.dbUserName = dbUser;
            this.dbPassword = dbPass;
            conn = DriverManager.getConnection(connectURL, this.dbUserName, this.dbPassword);
            log.debug("Connection to database successful.");
        } catch (SQLException ex) {
            log.error("SQL Error occurred.", ex);
        }
    }

    public MSSqlConn(String dbName, String dbUser, String dbPass, String host, String port) throws SQLException {
        log = Logger.getLogger(this.getClass().getName());
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (ClassNotFoundException ex) {
            log.error("MSSQL Driver not found.", ex);
        }

        this.connectURL = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + dbName + ";loginTimeout=8;socketTimeout=30000;multiSubnetFailover=true";
        this.dbUserName = dbUser;
        this.dbPassword = dbPass;
        conn = DriverManager.getConnection(connectURL, this.dbUserName, this.dbPassword);
        log.debug("Connection to database successful.");
    }

    public void disconnect() {
        // The null check covers a three-argument constructor whose connect failed; conn is not
        // cleared after closing.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ex) {
                log.error("SQL error closing connection.", ex);
            }
        }
    }

    /**
     * A close error is only logged and the reopen still runs; if the reopen fails, conn keeps the
     * closed connection object.
     */
    public void reconnect() {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ex) {
                log.error("SQL error closing connection.", ex);
            }
        }

        try {
            conn = DriverManager.getConnection(connectURL, this.dbUserName, this.dbPassword);
            log.debug("Connection to database successful.");
        } catch (SQLException ex) {
            log.error("SQL Error occurred.", ex);
        }
    }
}
