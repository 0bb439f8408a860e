/*
 * Opens and owns one PostgreSQL JDBC connection. It is built either from a DosisConfig or from an
 * explicit database name, credentials, host, port and application name. connect() blocks and
 * retries every ten seconds while the server is starting or unreachable; it stops when it
 * succeeds, when any other SQL error occurs, or when the shared exit flag is set. The DosisConfig
 * constructor also looks up the numeric id of the configured dafe tag once, and
 * makeNotificationString appends that id to names. Both the exit flag and the id are static, so
 * every instance shares them.
 */
package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.postgresql.PGConnection;

// Class to handle connection to database.
public class DbConn {
    /**
     * Static, so setting it from any thread stops the retry loops of every instance; each
     * constructor resets it to false, which cancels an earlier request to stop.
     */
    private static boolean exitFlag = false;
    static Logger log;
    /**
     * Public and replaced by connect(); it stays null when the driver is missing or connecting
     * failed.
     */
    public Connection conn = null;
    /**
     * -1 means not yet found; the first successful lookup by any instance fixes the id for all of
     * them.
     */
    private static int dafeId = -1;
    private static final int DAFE_TAG_STRING_INDEX = 1;
    private String connStr = "";
    private String dbUser;
    private String dbPass;
    private DosisConfig dosisConfig;
    private String app_name;
    
    public DbConn(DosisConfig dosisConfig) {
        // initDafeId runs after connect() and needs conn set; it is skipped if the connection
        // failed.
        this(dosisConfig.getDBName(), dosisConfig.getDBUsername(), dosisConfig.getDBPassword(), dosisConfig.getDBServer(), dosisConfig.getDBPort(), dosisConfig.getDBAppname());
        this.dosisConfig = dosisConfig;   
        if (conn != null) {
            this.initDafeId(dosisConfig.getDafeTag());
        }
    }
    
    public DbConn(String dbName, String dbUser, String dbPass) {
        this(dbName, dbUser, dbPass, null, null, null);
    }
    
    public DbConn(String dbName, String dbUser, String dbPass, String host, String port) {
        this(dbName, dbUser, dbPass, host, port, null);
    }
    
    public DbConn(String dbName, String dbUser, String dbPass, String host, String port, String app_name)
    {
        exitFlag = false;
        log = Logger.getLogger( getClass().getName() );
        
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException ex) {
            log.error("PostgreSQL Driver not found.", ex);
            conn = null;
            return;
        }

        if (app_name == null || app_name.isEmpty()) {
            app_name = "Dosis-2 Application";
        }
        
        if (host == null || host.isEmpty()) {
            this.connStr = "jdbc:postgresql:" + dbName + "?ApplicationName=" + app_name;
        } else {
            this.connStr = "jdbc:postgresql://" + host + ":" + port + "/" + dbName + "?ApplicationName=" + app_name;
        }

        this.dbUser = dbUser;
        this.dbPass = dbPass;
        this.app_name = app_name;

        // The constructor blocks here until connect() returns, which lasts as long as the server
        // keeps reporting start-up or unavailability and the exit flag stays clear.
        connect();
    }

    public static boolean isExitFlag() {
        return exitFlag;
    }

    public static void setExitFlag(boolean _exitFlag) {
        exitFlag = _exitFlag;
    }
    
    public DosisConfig getDosisConfig() {
        return this.dosisConfig;
    }
    
    /**
     * Runs a SELECT 1 round trip and returns true if a row comes back, false on any SQLException.
     */
    public boolean isValid() {
        String sqlCheckValid = "SELECT 1";
        try (PreparedStatement psCheckValid = conn.prepareStatement(sqlCheckValid);
             ResultSet res = psCheckValid.executeQuery()) {
            return res.next();
        } catch (SQLException ex) {
            log.error("isValid() Failed due to:" + ex.getLocalizedMessage());
            return false;
        }
    }
    
    public boolean connect() {
        // Cleanup old connection if it exists
        try {
            // A failure while closing the old connection is only logged, and a new connection is
            // still attempted.
            if (conn != null) {
                if (!conn.isClosed()) {
                    conn.close();
                }
            }
        } catch (SQLException ex) {
            log.error("Exception during isClose() or close()", ex);
        }
        
        // Create a new connection
        while (!isExitFlag()) {
            try {
                conn = DriverManager.getConnection(connStr, dbUser, dbPass);
                log.info("Connection to database successful app_name: " + this.app_name);
                return true;
            } catch (SQLException ex) {
                switch(ex.getSQLState()){
                    // Database starting
                    case "57P03":
                        log.info("Database System is Starting up! Will sleep 10 seconds and try again...");
                        break;
                    // Database not available
                    case "08001":
                        log.info("Database service appears to be off! Will sleep 10 seconds and try again...");
                        break;
                    default:
                        log.error("SQL Error occurred connecting to db.User:'" + dbUser + "' Connection String:'" + connStr + "'", ex);
                        return false;
                }
                try {
                    // An interrupt is only logged, and the loop goes on retrying.
                    Thread.sleep(10000);
                } catch (InterruptedException ex1) {
                    java.util.logging.Logger.getLogger(DbConn.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
        }
        // Reached only when the exit flag was already set or was set during a retry.
        return false;
    }

    public Connection getConn() {
        return conn;
    }
    
    public PGConnection getPgConn() {
        // Needs conn to be the PostgreSQL driver's own connection object, otherwise the cast
        // throws ClassCastException.
        return (PGConnection)conn;
    }

    public int getDafeId() {
        return dafeId;
    }
       
    public String makeNotificationString(String notification) {
        
        // Example: "axis_changed" with dafe id 7 gives "axis_changed_7"; before a successful
        // lookup it gives "axis_changed_-1".
        return notification + "_" + dafeId;
    }
    
    private void initDafeId(String dafeTag) {
        // Skipped once any instance has found the id. No matching row or an SQLException leaves it
        // at -1, so a later instance tries again.
        if (dafeId == -1) {
            String sqlGetDafeIdStr = "SELECT id FROM equipment.dafe WHERE tag = ?";
            PreparedStatement psGetDafeId;
            try {
                psGetDafeId = conn.prepareStatement(sqlGetDafeIdStr);
                psGetDafeId.setString(DAFE_TAG_STRING_INDEX, dafeTag);
                ResultSet res = psGetDafeId.executeQuery();
                if (res.next()) {
                    dafeId = res.getInt("id");
                }
            } catch (SQLException ex) {
                log.error("initDafeId Failed", ex);
            }
        }
    }
}
