/*
 * Starts the LabelSealer subsystem. It parses command-line switches, configures log4j and Config
 * from the config directory, and registers a shutdown hook that stops the worker. It then opens
 * the database with Config's credentials. On success it starts the LSUWorker and parks the main
 * thread in an endless sleep loop. Otherwise it logs the failure and main returns.
 */
package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.util.SetupLog4j;
import com.lorriren.dosis.util.data.DbConn;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Main driver class for LabelSealer SubSystem Application.
 * 
 */
public class Main {
    static final Logger log = Logger.getRootLogger();
    public static Config cfg;
    private static LSUWorker lsu;
    public static DbConn db;
    public static boolean debugMode = false;

    public static int superMonPid = 0;

    public static String configDir;
    
    public static void main(String[] args) {
    	configDir = "../etc/";

        try {
            //fetch params
            if (args.length > 0) {
                // Switches match case-insensitively, and a switch given last with no value is
                // ignored. The value is not skipped, so it is also tested as a switch.
                for (int i = 0; i < args.length; i++) {
                    if (args[i].equalsIgnoreCase("-p")) {
                        if ((i + 1) < args.length) {
                            // A non-numeric value throws NumberFormatException, which the generic
                            // handler below logs before main ends.
                            superMonPid = Integer.valueOf(args[i + 1]);
                        }
                    } else if (args[i].equalsIgnoreCase("-cfgdir")) {
                    	if ((i + 1) < args.length) {
                    		// The directory is joined to file names by plain concatenation, so it
                    		// must end with a separator.
                    		configDir = args[i + 1];
                    	}
                    }
                    // the -i switch turns on debug mode;
                    // hold for 5 seconds.
                    else if (args[i].equalsIgnoreCase("-i")) {
                        debugMode = true;
                        // This pause happens while arguments are still being parsed, before
                        // logging is configured.
                        Thread.sleep(5000L);
                    }
                }
            }

            // commence
            SetupLog4j.initalize("LabelSealer");
            DOMConfigurator.configure(configDir + "labelsealer_log4j.xml");
            log.info("Starting Label Sealer SubSystem.");

            cfg = new Config(configDir);

            //install runtime hook
            Thread runtimeHookThread = new Thread() {
                public void run() {
                    shutdownHook();
                }
            };
            // The hook is registered before the database connection, so it also runs when the
            // worker never started. In that case shutdownHook skips the null worker.
            Runtime.getRuntime().addShutdownHook(runtimeHookThread);
            
            db = new DbConn(cfg.dosisSet.getDBName(), cfg.dosisSet.getDBUsername(), cfg.dosisSet.getDBPassword());
            if (db.conn != null) {
                lsu = new LSUWorker();
                lsu.start();

                // Keeps the main thread alive. An interrupt leaves through the
                // InterruptedException handler.
                while (true) {
                	Thread.sleep(2000L);
                }
            } 
            else
            {
                log.error("Unable to connect to database. DatabaseName:=" + cfg.dosisSet.getDBName() + " / User:=" + cfg.dosisSet.getDBUsername());
            }
        } catch (InterruptedException ex) {
            log.error("Shutting down.", ex);
        } catch(Exception x) {
            log.error("Unexpected error.", x);
        }
    }

    private static void shutdownHook() {
        log.info("Shutting Down LabelSealer from external shutdown hook.");
        if (lsu != null) {
            lsu.LSUShutdown();
        }
        log.info("LabelSealer Shutdown complete!");
    }
}
