/*
 * Starts the RxSplitter process by parsing the -d and -cfgdir flags, setting up logging from the
 * config directory and, with -d, handing off to a daemonized process. It then loads configuration
 * and opens a database connection, both kept in public static fields. On a successful connection a
 * Processor is created and the main thread sleeps in a loop so the process stays alive. A shutdown
 * hook closes the connection when the process exits.
 */
package com.lorriren.dosis.rxsplitter;

import com.lorriren.dosis.util.JDaemon;
import com.lorriren.dosis.util.SetupLog4j;
import com.lorriren.dosis.util.data.DbConn;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Main Dosis rxsplitter routines.
 */
public class Main
{
    static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getRootLogger();
    public static Config cfg;
    public static DbConn db;
    private static Processor proc;

    /**
     * Main entry point.
     * @param args command line arguments ("-d" to daemonize, "-cfgdir <dir>" for the config directory)
     */
    public static void main(String[] args)
    {
        boolean runDaemon = false;
        // The directory is joined directly to file names, so a -cfgdir value needs a trailing
        // separator.
        String configDir = "../etc/";

        try
        {
            // Used to daemonize the process
            JDaemon dmn = new JDaemon();

            if(args.length > 0)
            {
                // The last -cfgdir wins, and a -cfgdir with no following value is ignored.
                for(int i=0; i < args.length; i++)
                {
                    if(args[i].equalsIgnoreCase("-d")) {
                        runDaemon = true;
                    }
                    else if(args[i].equalsIgnoreCase("-cfgdir")
                        && ((i+1) < args.length) ) {
                        configDir = args[i+1];
                    }
                }
            }

            SetupLog4j.initalize("RxSplitter");
            // Logging is configured before daemonizing so errors from that step can be logged.
            org.apache.log4j.xml.DOMConfigurator.configure(configDir + "rxsplitter_log4j.xml");

            try
            {
                // A process that is already daemonized only initializes; otherwise -d spawns the
                // daemon and this process exits with status 0.
                if(dmn.isDaemonized())
                {
                    dmn.init("rxsplitter");
                }
                else if(runDaemon)
                {
                    // Start the daemonized process and let this one exit
                    dmn.daemonize();
                    System.exit(0);
                }
            }
            catch(IOException ioex) {
                // Daemon setup failures are only logged, and startup continues in the current
                // process.
                log.error("An IO error occurred trying to daemonize rxsplitter.", ioex);
            }
            catch(Exception ex) {
                log.error("An unexpected error occurred trying to init rxsplitter.", ex);
            }

            log.info("Starting RxSplitter");

            /*
             * Create a runtime shutdown hook so the database connection is
             *   closed when this process shuts down.
             */
            Thread runtimeHookThread = new Thread()
            {
                public void run()
                {
                    shutdownHook();
                }
            };

            // The hook is registered before the connection exists, so shutdownHook must tolerate a
            // null db.
            Runtime.getRuntime().addShutdownHook(runtimeHookThread);

            cfg = new Config(configDir);
            db = new DbConn(cfg.dosisSet.getDBName(), cfg.dosisSet.getDBUsername(), cfg.dosisSet.getDBPassword());

            if(db.conn != null)
            {
                proc = new Processor();
                // Only an interrupt ends this loop, through the InterruptedException handler
                // below.
                while(true) {
                    // Keep the main thread alive while the Processor does the work
                    Thread.sleep(2000L); 
                }
            }
            else
            {
                log.error("Unable to connect to database. DatabaseName:=" + cfg.dosisSet.getDBName()
                    + " / User:=" + cfg.dosisSet.getDBUsername());
            }
        }
        catch(InterruptedException ex)
        {
            log.info("Shutting down.");
        }
        catch(Exception ex) {
            log.error("Unexpected error in rxsplitter main.", ex);
        }
    }


    /**
     * Handle shutdown via runtime Shutdown Hook.
     */
    private static void shutdownHook()
    {
        log.info("Shutdown hook active.");

        log.info("Shutting Down...");

        // db is null if shutdown happens before it is assigned, and conn is null after a failed
        // connection.
        if(db != null && db.conn != null) {

            try
            {
                db.conn.close();
            }
            catch(SQLException ex) {
                log.error("SQL Error occurred shutting down database connection.", ex);
            }
        }

        log.info("Shutdown complete!");

    }

}
