/*
 * Entry point and process-wide state for RxTranslator. startup parses the command line, sets up
 * log4j and loads Config. start then waits for the main database, builds the Worker that opens the
 * message channels, and parks the calling thread. The static fields are shared handles that Worker
 * reads and replaces through resetDbConn and resetSecDbConn, and the shutdown hook registered by
 * main or init runs shutdown on exit.
 */
package com.lorriren.dosis.rxtranslator;

import com.lorriren.dosis.util.SetupLog4j;
import com.lorriren.dosis.util.data.DbConn;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class Main {
    final static Logger log = Logger.getRootLogger();
    public static Config cfg;
    public static DbConn db;
    public static DbConn testMsgConn;
    public static DbConn secDb = null;

    public static boolean standalone = false;

    public static String debugParser = "";
    public static boolean testMode = false;
    /**
     * Process id given with -p; Worker sends its initialized signal to it when not standalone.
     */
    public static int superMonPid = 0;

    public static Worker wrkjob;

    public static File lockFile;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        startup(args);

        Thread runtimeHookThread = new Thread() { @Override
        public void run() {
            Main.shutdown();
        } };
        Runtime.getRuntime().addShutdownHook(runtimeHookThread);

        try {
            start();
        } catch (Exception ex) {
            log.error("Unexpected Error.", ex);
        }

    }

    public static void startup(String[] args) {
        String configDir = "../etc/";

        try {
            if (args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    // -p is tested apart from the chain below; a non-numeric pid throws, and the
                    // outer catch then skips the rest of startup, leaving cfg null.
                    if (args[i].equalsIgnoreCase("-p") && (i + 1 < args.length)) {
                        superMonPid = Integer.valueOf(args[i + 1]);
                    }
                    // A flag's value argument is itself scanned as a flag on the next pass, so it
                    // is not skipped.
                    if (args[i].equalsIgnoreCase("-s")) {
                        standalone = true;
                    } else if (args[i].equalsIgnoreCase("-cfgdir")) {
                        if (i + 1 < args.length) {
                            configDir = args[i + 1];
                        }
                    } else if (args[i].equalsIgnoreCase("-d") && (i + 1 < args.length)) {
                        debugParser = args[i + 1];
                    }
                }
            }

            // Standalone runs skip the supervisor log setup, but the log4j XML from the config
            // directory is applied in both modes.
            if (!standalone) {
                SetupLog4j.initalize("RxTranslator");
            }

            DOMConfigurator.configure(configDir + "rxtranslator_log4j.xml");

            log.info("Starting RxTranslator.");

            cfg = new Config(configDir);

            // A missing Testing Mode key makes this throw; the catch logs it and testMode stays
            // false.
            if (cfg.getTestingMode().equalsIgnoreCase("True")) {
                testMode = true;
            }
        } catch (Exception ex) {
            log.error("Unexpected error in rxtranslator main.", ex);
        }
    }

    public static void init(String[] args) throws Exception {
        // Same setup as main without entering start, so start can be called separately afterwards.
        startup(args);

        Thread runtimeHookThread = new Thread() { @Override
        public void run() {
            Main.shutdown();
        } };
        Runtime.getRuntime().addShutdownHook(runtimeHookThread);
    }

    public static void start() throws Exception {
        try {
            db = new DbConn(cfg.dosisSet.getDBName(), cfg.dosisSet.getDBUsername(), cfg.dosisSet.getDBPassword());

            // We sleep here to give the database a chance to become active before the listeners are set up.
            while (db.conn == null) {
                log.debug("Database not live yet. Sleeping for 30 seconds and trying again...");
                // Retries every 10 seconds with no limit, so nothing past this loop runs without a
                // live main connection.
                Thread.sleep(10000);
                log.debug("Retrying database connection.");
                db = new DbConn(cfg.dosisSet.getDBName(), cfg.dosisSet.getDBUsername(), cfg.dosisSet.getDBPassword());
            }

            if (db.conn != null) {
                // Worker's constructor opens each configured channel and starts its polling timer
                // before returning.
                wrkjob = new Worker();

                // Just loop here until stopped, doesn't do anything.
                while (true) {
                    Thread.sleep(2000);
                }
            } else {
                log.error("Unable to connect to database. DatabaseName:=" + cfg.dosisSet.getDBName() + " / User:=" + cfg.dosisSet.getDBUsername());
            }
        } catch (InterruptedException ex) {
            // Interruption is the only way this method returns once the Worker is built, and it
            // does not call shutdown itself.
            log.error("Shutting down.");
        }

    }

    public static void stop() throws Exception {
        shutdown();
    }

    public static void destroy() {
        db = null;
        cfg = null;
        wrkjob = null;
    }

    public static void shutdown() {
        log.info("Shutting down RxTranslator.");
        // Cleanup and terminate
        try {
            // The three steps share one try, so an exception in any of them, such as wrkjob still
            // null, skips the steps after it.
            wrkjob.closeComm();
            db.conn.close();
            clearTempParserClasses();
        } catch (SQLException ex) {
            log.error("SQL Error shutting down.", ex);
        } catch (Exception uex) {
            log.error("Unexpected exception while shutting down.", uex);
        }

        log.info("Shutdown complete!");
    }

    private static void clearTempParserClasses() {
        File srcDir = new File(cfg.getParserSourceDir());
        String subdir = "";
        try {
            // Flattens the canonical source path into a single directory name, e.g. /opt/parsers
            // becomes _opt_parsers; if canonicalizing fails the name stays empty.
            subdir = srcDir.getCanonicalFile().getAbsolutePath().replace(':', '_').replace('/', '_').replace('\\', '_');
        } catch (IOException ioex) { }

        File binDir = new File(System.getProperty("java.io.tmpdir"), "dynacode/" + subdir + "/siteparsers");
        // listFiles gives null when the directory is absent, which ends the cleanup; only direct
        // entries are deleted, and a non-empty subdirectory is left in place.
        File[] tmpClasses = binDir.listFiles();
        if (tmpClasses == null) {
            return;
        }
        for (int i = 0; i < tmpClasses.length; i++) {
            tmpClasses[i].delete();
        }

    }

    public static void resetDbConn() {
        try {
            // The replacement below is not checked here; a failed connect shows up as a null conn,
            // the same test start uses.
            if (db.conn != null) {
                db.conn.close();
            }
        } catch (SQLException ex) {
            log.error("Error closing database connection for reconnect.", ex);
        }

        db = new DbConn(cfg.dosisSet.getDBName(), cfg.dosisSet.getDBUsername(), cfg.dosisSet.getDBPassword());
    }

    public static void resetSecDbConn() {
        try {
            // secDb is only created by Worker when the secondary address does not contain NONE.
            secDb.conn.close();
        } catch (SQLException ex) {
            log.error("Error closing secondary database connection for reconnect.", ex);
        }

        secDb = new DbConn(cfg.dosisSet.getDBName(), cfg.dosisSet.getDBUsername(), cfg.dosisSet.getDBPassword(), cfg.getSecondaryDBAddress(), cfg.getSecondaryDBPort());
    }
}
