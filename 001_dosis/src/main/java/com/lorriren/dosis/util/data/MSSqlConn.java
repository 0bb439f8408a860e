/*
 * Opens and holds a JDBC connection to a SQL Server database built from a database name,
 * credentials and an optional host and port. The constructor loads the driver, builds the URL and
 * connects, blocking until the server accepts; if the driver class is missing, conn stays null and
 * no connection is tried. isValid probes with a trivial query, disconnect closes, and reconnect or
 * connect replace the connection.
 */
package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.postgresql.PGConnection;

public class MSSqlConn {
	static Logger log;
	public Connection conn;
	
	public String connectURL = "";
	public String dbUserName ="";
	public String dbPassword ="";
	
	public MSSqlConn(String dbName, String dbUser, String dbPass) {
		this(dbName, dbUser, dbPass, null, null);
	}

	public MSSqlConn(String dbName, String dbUser, String dbPass, String host, String port) {
		log=Logger.getLogger(getClass().getName());

		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (ClassNotFoundException ex) {
        	log.error("MSSQL Driver not found.",ex);
        	conn = null;
        	return;
        }
		
		// With no host the URL targets localhost and the port argument is ignored; otherwise both
		// host and port go into the URL.
		if((host==null)||(host.isEmpty())){
			connectURL = "jdbc:sqlserver://localhost;databaseName="+dbName;
		} else {
			connectURL = "jdbc:sqlserver://"+host+":"+port+";databaseName="+dbName;
		}
		dbUserName = dbUser;
		dbPassword = dbPass;
		
		connect();
	}
	
	/**
	 * True only when the probe query returns a row; a failed query is logged and gives false.
	 */
	public boolean isValid() {
		String sqlCheckValid = "SELECT 1";
		
		try {
			PreparedStatement psCheckValid = conn.prepareStatement(sqlCheckValid);
			
			ResultSet res =  psCheckValid.executeQuery();
			
			return res.next();
		} catch (SQLException ex) {
			log.error("isValid() Failed due to:" + ex.getLocalizedMessage());
		}
		
		
		return false;
	}
	
	public void disconnect() {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException ex) {
			log.error("Exception during isClose() or close()",ex);
		}
	}
	
	public void reconnect() {
		connect();
	}
	
	/**
	 * Closes any open connection first so a reconnect does not leave the old one open.
	 */
	public boolean connect() {
		try {
			if(conn!=null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException ex) {
			log.error("Exception during isClose() or close()",ex);
		}
		
		boolean connected = false;
		
		// retry every 10 seconds until the database accepts the connection
		while(!connected) {
		    try {
		        conn = DriverManager.getConnection(connectURL,dbUserName,dbPassword);

		        log.info("Connection to database successful.");
		        
		        connected=true;
		        
		        return true;
		    } catch(SQLException ex) {
		    	// The two recognised SQL states are logged as info since they are expected while
		    	// the server is off or starting; any other failure is logged as an error with the
		    	// user and URL, and every case sleeps and retries.
		    	if(ex.getSQLState().equals("08001")) {
					log.info("Database service appears to be off! Will sleep 10 seconds and try again...");
			    } else if(ex.getSQLState().equals("57P03")) {
			    	log.info("Database System is Starting up! Will sleep 10 seconds and try again...");
			    } else {
			    	log.error("SQL Error occurred connecting to db." + 
		    		 "User:'" + dbUserName+ "' Connection String:'" + connectURL + "'", ex);
			    }
		        
		        try {
		        	Thread.sleep(10000);
		        } catch (InterruptedException ex1) {
		        	log.error("Db Connect sleep interrupted.",ex1);
		        }
		    }

		}
		return false;
	}
	
	public PGConnection getPgConn() {
		return (PGConnection) conn;
	}
}
