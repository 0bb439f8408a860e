/*
 * Starts the PMIS interface process. parseArgs fills the static option fields, log4j is configured
 * from the chosen config directory, Config is loaded, and a JVM shutdown hook is registered before
 * any database work. A separate thread then opens the DbConn and, only if it has a connection,
 * builds the Worker that opens every interface, while the main thread sleeps forever in start().
 * The static cfg, db and wrkjob fields are shared with Worker, which reads Main.db and Main.cfg.
 * They are also shared with the shutdown hook, which closes the worker's comms and then the
 * connection.
 */
package com.lorriren.dosis.pmisinterface;

import com.lorriren.dosis.pmisinterface.data.Config;
import com.lorriren.dosis.util.Env;
import com.lorriren.dosis.util.SetupLog4j;
import com.lorriren.dosis.util.data.DbConn;

import java.sql.SQLException;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class Main
{
  /**
   * Root logger, so this class logs through whatever pmisinterface_log4j.xml sets for the root.
   */
  final static Logger log = Logger.getRootLogger();
  public static Config cfg;
  public static DbConn db;
  /**
   * Set by -s; when true, init skips SetupLog4j.initialize and relies on the XML configuration
   * alone.
   */
  public static boolean standalone = false;
  /**
   * Value that follows -d; stays empty when the option is absent.
   */
  public static String debugParser = "";
  public static boolean testMode = false;
  /**
   * Value that follows -p, parsed with Integer.valueOf.
   */
  public static int superMonPid = 0;
  /**
   * Stays null until the connection thread in init has a working connection, which is why
   * shutdownHook checks it.
   */
  public static Worker wrkjob;

  /**
   * Parse the command line arguments
   * @param configDir
   * @param args
   * @return the configuration directory to use
   */
  private static String parseArgs(String configDir, String[] args)
  {
    // Options match case-insensitively, and a value is read from the next argument only if one
    // exists; e.g. {"-cfgdir", "/opt/etc/", "-s"} returns "/opt/etc/" and sets standalone. The
    // value is not skipped, so on the next pass it is itself compared with the option names. A
    // non-numeric -p value throws inside the try, which ends the loop, so later options are
    // ignored and configDir keeps what was set before.
    try
    {
      if (args.length > 0)
      {
        for (int i = 0; i < args.length; ++i)
        {
          if (args[i].equalsIgnoreCase("-p") && i + 1 < args.length)
          {
            superMonPid = Integer.valueOf(args[i+1]);
          }
          if (args[i].equalsIgnoreCase("-s"))
          {
            standalone = true;
          } else if (args[i].equalsIgnoreCase("-cfgdir"))
          {
            if ((i+1) < args.length)
            {
              // File names are appended straight to this path, so it must end with a separator,
              // like the default "/etc/".
              configDir = args[i+1];
            }
          } else if (args[i].equalsIgnoreCase("-d"))
          {
            if ((i+1) < args.length)
            {
              debugParser = args[i+1];
            }
          }
        }
      }       
    } catch (Exception ex)
    {
      log.error("Failed to load dosisConfig.xml files", ex);
    }
    return configDir;
  }

  /**
   * Java main program entry
   * 
   * @param args
   */
  public static void main(String args[])
  {
    try
    {
      // Initialize the program start-up
      init(args);

      // Keep the program running
      start();
      
    } catch (Exception ex)
    {
      java.util.logging.Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  private static void shutdownHook()
  {
    log.info("Shutdown hook active.");
    DbConn.setExitFlag(true);
    log.info("Shutting Down...");
    try
    {
      // Comms are closed before the connection because closeComm writes the CLOSED state through
      // the DbInterface built on Main.db.
      if (wrkjob != null)
        wrkjob.closeComm();

      if (db != null && db.conn != null)
      {
        db.conn.close();
      }

    } catch (SQLException ex)
    {
      log.error("SQL Error shutting down.", ex);
    } catch (Exception uex)
    {
      log.error("Unexpected exception while shutting down.", uex);
    }
    log.info("Shutdown complete!");
  }

  /**
   * Closes the current connection, logging any error, and replaces db with a new DbConn under the
   * reconnect application name; needs init to have set both cfg and db.
   */
  public static void resetDbConn()
  {
    try
    {
      if (db.conn != null)
      {
        db.conn.close();
      }
    } catch (SQLException ex)
    {
      log.error("Error closing database connection for reconnect.", ex);
    }
    cfg.dosisSet.setDBAppname("pmisInterface:reconnect");
    db = new DbConn(cfg.dosisSet);
  }
  
  /**
   * Initialize the program start-up
   * @param args
   * @throws Exception
   */
  public static void init(String[] args) throws Exception
  {
    String configDir = Env.getDosisInstallRoot()+"/etc/";

    configDir = parseArgs(configDir, args);
        
    try
    {

      if (!standalone) SetupLog4j.initialize("PmisInterface");
      // Configure the logger
      DOMConfigurator.configure(configDir+"pmisinterface_log4j.xml");

      log.info("*************************** S t a r t i n g    P m i s I n t e r f a c e *******************************");

      try
      {
        // On failure cfg stays null, so the cfg.dosisSet call below throws and the outer catch
        // logs it; the shutdown hook is already registered, but no connection thread starts.
        cfg = new Config(configDir);
      } catch (Exception ex)
      {
        log.error("Failed to load dosisConfig.xml files", ex);
      }

      // Define a shutdown hook to handle shutdown of the application
      Thread runtimeHookThread = new Thread()
      {
        @Override
        public void run()
        {
          shutdownHook();
        }
      };

      Runtime.getRuntime().addShutdownHook(runtimeHookThread);

      cfg.dosisSet.setDBAppname("pmisInterface");

      // Connecting and building the Worker run off the main thread so init returns and main
      // reaches start(); the Worker constructor can take minutes, since a busy server port is
      // retried with 60-second pauses.
      Thread newConnThread = new Thread()
      {
        @Override
        public void run()
        {

          // Assigned on this thread and read later by Worker and the shutdown hook through the
          // static field.
          db = new DbConn(cfg.dosisSet);
          if (db.conn != null)
          {
            wrkjob = new Worker();          
          }
          else
          {
            log.error("Unable to connect to database. DatabaseName:="+cfg.dosisSet.getDBName()+ " / User:="+cfg.dosisSet.getDBUsername());            
          }
          
        }
      };
      
      newConnThread.start();
    

      } catch (Exception x)
      {
        log.error("Unexpected error.", x);
      }

  }

  /**
   * Keeps the main thread alive while the worker runs
   * @throws Exception
   */
  public static void start() throws Exception
  {
    // Never returns; the process ends only when the JVM is stopped, which runs the shutdown hook.
    while(true)
    {
      try
      {
        Thread.sleep(2000);
      } catch (InterruptedException ex)
      {
        // ignore the exception.
      }

    }
  }
  
  /**
   * Stops PmisInterface
   * @throws Exception
   */
  public static void stop() throws Exception
  {
    // Closes only the database connection; the worker's comms are not touched on this path.
    Main.shutdown();
  }

  public static void destroy()
  {
    // Clears the static references without closing the connection.
    db = null;
    cfg = null;
  }

  public static void shutdown()
  {
    log.info("Shutting down PmisInterface.");
    if (db != null && db.conn != null)
    {
      try
      {
        db.conn.close();
      } catch (Exception ex)
      {
        log.debug("Error closing db connection",ex);
      }
    }

    log.info("Shutdown complete!");
  }
  
}
