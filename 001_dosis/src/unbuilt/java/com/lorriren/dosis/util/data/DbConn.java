/*
 * Owns a PostgreSQL JDBC connection built from a database name, credentials and an optional host
 * and port. The constructor loads the driver, builds the URL and calls connect. connect closes any
 * open connection and retries every 10 seconds until DriverManager succeeds. isValid probes the
 * live connection with SELECT 1, and getConn and getPgConn hand out whichever connection connect
 * last made.
 */
package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.postgresql.PGConnection;

public class DbConn {
    
    static Logger log;
    
    public Connection conn  = null;
    private String connStr  = "";
    private String dbUser;
    private String dbPass;
    
    public Connection getConn(){
        return conn;
    }
    
    
    public DbConn(String dbName, String dbUser, String dbPass){
        this(dbName, dbUser, dbPass, null, null);
    }
    
    public DbConn(String dbName, String dbUser, String dbPass, String host, String port){
        log = Logger.getLogger(getClass().getName());
        try {
            // If the driver class is missing, construction stops here with conn null, and connect
            // never runs.
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException ex) {
            log.error("PostgreSQL Driver not found.", ex);
            conn = null;
            return;
        }
        if (host != null && !host.isEmpty()){
            connStr = "jdbc:postgresql://"+host+":"+port+"/"+dbName;
        }else {
            connStr = "jdbc:postgresql:"+dbName;
        }      
        this.dbUser = dbUser;
        this.dbPass = dbPass;
        connect();
    }
    
    
    public boolean isValid(){
        String sqlCheckValid = "SELECT 1";
        try (PreparedStatement psCheckValid = conn.prepareStatement(sqlCheckValid);
             ResultSet res = psCheckValid.executeQuery()) {
            return res.next();
        }catch (SQLException ex) {
            log.error("isValid() Failed due to:"+ex.getLocalizedMessage());
            return false;
        } 
    }


    public boolean connect(){
          
        try{
            if (conn!=null && !conn.isClosed()){
                conn.close();
            }
        }catch (SQLException ex){
            log.error("Exception during isClose() or close()", ex);
        }
        // The loop exits only on success, so this call blocks until the database accepts a
        // connection and never returns false.
        while (true) {
            try {
                conn = DriverManager.getConnection(connStr, dbUser, dbPass);
                log.info("Connection to database successful.");
                return true;
            } catch (SQLException ex) {
                // SQL states 08001 (unable to establish connection) and 57P03 (server starting up)
                // are logged at info and other failures at error, but every case sleeps and
                // retries.
                if (ex.getSQLState().equals("08001")){
                    log.info("Database service appears to be off! Will sleep 10 seconds and try again...");
                }else if (ex.getSQLState().equals("57P03")){
                    log.info("Database System is Starting up! Will sleep 10 seconds and try again...");     
                }else{
                    log.error("SQL Error occurred connecting to db.User:'"+dbUser+"' Connection String:'"+connStr+"'", ex);
                }
                try{
                    Thread.sleep(10000);
                }catch (InterruptedException ex1){
                    log.error("Db Connect sleep interrupted.", ex1);
                }
            }
        }
    }
    public PGConnection getPgConn(){
        return (PGConnection)conn;
    }
        
}
