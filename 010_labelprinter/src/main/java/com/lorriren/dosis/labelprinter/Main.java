/*
 * Starts the label printer process. It parses command-line options, sets up logging, loads Config
 * and LabelCount from the config directory, opens the database connection and then creates a
 * Processor. The loaded objects are held in public static fields. After that the main thread only
 * sleeps, and shutdown work runs from a JVM shutdown hook that tells the Processor to stop.
 */
package com.lorriren.dosis.labelprinter;

import com.lorriren.dosis.util.SetupLog4j;
import com.lorriren.dosis.util.data.DbConn;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class Main {
    static final Logger log = Logger.getRootLogger();
    public static Config cfg;
    public static LabelCount lblCnt;
    public static DbConn db;

    private static Processor proc;
    public static boolean standalone = false;

    /**
     * Set from the -p option; stays 0 when that option is not given.
     */
    public static int superMonPid = 0;

    
    public static void main(String[] args) {
        // Default config directory, relative to the working directory, used unless -cfgdir is
        // given.
        String configDir = "../etc/";

        try {

            if (args.length>0) {
                for (int i=0;i<args.length;i++) {

                    // -p and -cfgdir take the next argument as their value, and -s stands alone;
                    // "-s -cfgdir /opt/etc/" sets standalone and configDir "/opt/etc/". A
                    // non-numeric -p value makes Integer.valueOf throw, which ends main through
                    // the generic catch below.
                    if (args[i].equalsIgnoreCase("-p") &&
                            i+1<args.length) {
                        superMonPid = Integer.valueOf(args[i+1]);
                    }

                    if (args[i].equalsIgnoreCase("-s")) {
                        standalone = true;
                    } else if (args[i].equalsIgnoreCase("-cfgdir") &&
                            i+1<args.length) {
                        configDir = args[i+1];
                    }
                }
            }

            // Standalone mode skips SetupLog4j, but logging is still configured from the config
            // directory below.
            if (!standalone) {
                SetupLog4j.initalize("LabelPrinter");
            }
            
            // Registered before anything else is created, so the hook may run while proc is still
            // null; shutdownHook checks for that.
            Thread runtimeHookThread = new Thread() {
                public void run() {
                    shutdownHook();
                }
            };
            Runtime.getRuntime().addShutdownHook(runtimeHookThread);

            DOMConfigurator.configure(configDir + "labeller_log4j.xml");
            
            log.info("Starting Labeller.");

            cfg = new Config(configDir);
            lblCnt = new LabelCount(configDir);
            
            db = new DbConn(cfg.dosisSet.getDBName(),
                    cfg.dosisSet.getDBUsername(),
                    cfg.dosisSet.getDBPassword());

            // A null conn is treated as a failed connection: the error is logged and main returns
            // without creating a Processor.
            if (db.conn!=null) {

                proc = new Processor();

                // Keeps main alive; only an interrupt ends the loop, landing in the
                // InterruptedException catch.
                while (true) {
                    Thread.sleep(2000);
                }
            } else {
                log.error("Unable to connect to database. DatabaseName:="+cfg.dosisSet.getDBName()+" / User:="+cfg.dosisSet.getDBUsername());
            }
        
        } catch (InterruptedException ex) {
            log.info("Shutting down.");
        } catch (Exception x) {
            log.error("Unexpected error.",x);
        }
        
    }

    private static void shutdownHook() {
        log.info("Shutting Down LabelPrinter.");

        // proc is null if the process stops before the database connection succeeded.
        if (proc!=null) {
            proc.LabelPrinterShutdown();
        }

        log.info("LabelPrinter Shutdown complete!");
    }

}
