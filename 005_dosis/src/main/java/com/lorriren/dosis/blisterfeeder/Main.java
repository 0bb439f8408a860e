/*
 * Starts the blister feeder subsystem: parses command-line flags, configures logging from the
 * chosen config directory, loads Config, registers a shutdown hook, opens two database connections
 * and, if the second one connects, starts a BSFWorker thread. The main thread then sleeps in a
 * loop forever, and the hook stops the worker when the process shuts down.
 */
package com.lorriren.dosis.blisterfeeder;

import com.lorriren.dosis.util.Env;
import com.lorriren.dosis.util.SetupLog4j;
import com.lorriren.dosis.util.data.DbConn;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class Main {
    static final Logger log = Logger.getRootLogger();
    public static Config cfg;
    public static DbConn db;
    public static DbConn db_status;
    private static BSFWorker bsf;
    
    public static boolean debugMode = false;
    public static int superMonPid = 0;
    

    public static void main(String[] args) {
                                
    	
    	String configDir = Env.getDosisInstallRoot()+"/etc/";

        SetupLog4j.initialize("BlisterFeeder");
        try {
        	// Each flag takes the following argument as its value. A flag given last with no value
        	// is ignored, and a non-numeric -p value throws NumberFormatException, which the
        	// generic catch logs before main returns.
        	if (args.length > 0) { 
        		for (int i=0; i < args.length; i++) {
        			if (args[i].equalsIgnoreCase("-p")) {
        				if (i+1 < args.length) {
        					superMonPid = Integer.valueOf(args[i+1]);
        				}
        			} else if (args[i].equalsIgnoreCase("-cfgdir")) {
        				if (i+1 < args.length) {
        					configDir = args[i+1];
        				}
        			} else if (args[i].equalsIgnoreCase("-i")) {
        				debugMode = true;
        				Thread.sleep(5000);
        			}
        		}
        	}
        	

            // The directory is joined without a separator, so a -cfgdir value needs a trailing
            // slash: "/opt/etc" would look for "/opt/etcblisterfeeder_log4j.xml".
            DOMConfigurator.configure(configDir+"blisterfeeder_log4j.xml");
        	        	            
            log.info("Starting Blister Feeder SubSystem.");
            
            cfg = new Config(configDir);
            
            Thread runtimeHookThread = new Thread() { public void run() { shutdownHook(); } };

            // Install the shutdown hook
            Runtime.getRuntime().addShutdownHook(runtimeHookThread);
            
        	// DbConn takes the app name from the shared DosisConfig, so the name is set just
        	// before each connection is built.
        	cfg.dosisSet.setDBAppname("BlisterFeeder-StatusUpdate");
            db_status = new DbConn(cfg.dosisSet);
            if (db_status.conn == null) {
            	log.error("Failed to connect to db for BlisterFeeder-StatusUpdate connection");
            }
            
        	cfg.dosisSet.setDBAppname("BlisterFeeder");          
            db = new DbConn(cfg.dosisSet);         
            if (db.conn != null) {
            	
            	bsf = new BSFWorker();
  	            bsf.start();
            	
            } else {
            	log.error("Failed to connect to db for BlisterFeeder connection");
            }
            
            
            // main never returns normally; it leaves only through an exception.
            while (true) {                
                Thread.sleep(2000);
            }
        } catch (InterruptedException ex) {
            log.error("Shutting down.", ex);
            
        } catch( Exception x ) {
            log.error("Unexpected error.",x );
            
        }
    }
    
    private static void shutdownHook() {
    	 log.info("Shutting down BlisterFeeder.");
    	 // The worker only exists if the database connection succeeded
    	 if (bsf != null) {
    	 	bsf.BSFShutdown();
    	 }
         log.info("BlisterFeeder Shutdown complete!");
    }

}
