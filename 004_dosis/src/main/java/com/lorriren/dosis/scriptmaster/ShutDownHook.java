/*
 * Registers a JVM shutdown hook that sets the run state to SHUTDOWN and closes the database
 * connection passed to addShutdownHook. The connection is kept in a static field, so a later call
 * replaces it for every hook already registered, and each call adds another hook.
 */
package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.dbio.DbConnection;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**************************************************************************************//**
 * Shut down the Scriptmaster gracefully.<br> 
 * ShutDownHook.java
 *
 */
public class ShutDownHook {
	
	
	private static final Logger log = Logger.getLogger( ScriptMaster.class.getName() );
	private static int shutdownTime = 0;
	private static DbConnection dbConnection;
	
	private static void shutdownHook(){
		
		
		// Set before closing the connection so that threads polling RunState, such as the status
		// loop, stop.
		RunState.setCurrentState(RunStateValues.SHUTDOWN);
		log.info("Shutting down scriptMaster.");	
		try {
			// cleanly close out the database connection
			dbConnection.getConn().close();
		} catch (SQLException ex) {
			log.error("SQL Error shutting down.", ex);
		}
		log.info("Scriptmaster Shutdown complete!");

	}
	
	public static void addShutdownHook(DbConnection dbConnection,int shutdownTime){

		ShutDownHook.shutdownTime   = shutdownTime;
		ShutDownHook.dbConnection = dbConnection;
		// Create the thread to contain the shutdown call
		Thread runtimeHookThread = new Thread() {
		        @Override
		        public void run() {
		        	ShutDownHook.shutdownHook();
		         }
		     };
		 // The JVM runs this thread on normal exit or System.exit, including the status thread's
		 // exit.
		 Runtime.getRuntime().addShutdownHook(runtimeHookThread);
	}

}
