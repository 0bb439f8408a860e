package com.lorriren.dosis.blisterfeeder;

import com.lorriren.dosis.util.SetupLog4j;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * The main class for this application.
 */
public class Main
{
  static final Logger log = Logger.getRootLogger();

  /**
   * Handler for the configuration file.
   */
  public static Config cfg;
  private static BSFWorker bsf;
  public static boolean debugMode = false;
  
  /**
   * Super Monitor process id, set from the -p command-line argument.
   */
  public static int superMonPid = 0;

  /**
   * Main method.
   * @param args the command line arguments
   */
  public static void main(String args[])
  {
    String configDir = "../etc/";    //default location for config file
    
    
    // Do Log4J setup (global)
    SetupLog4j.initalize("BlisterFeeder");
    
////////////////////////////////////////////////
// Get the "Configuration Directory" via command-line (if it exists)
////////////////////////////////////////////////

    try
    {      
      if (args.length >0)
      {
        for (int i=0; i < args.length;i++)
        {
          if (args[i].equalsIgnoreCase("-p"))
          {
            // A flag given as the last argument with no value after it is ignored.
            if (i+1 < args.length)
            {
              // A non-numeric value after -p throws NumberFormatException, which is caught below
              // as an unexpected error, so startup ends before Config is built.
              superMonPid = Integer.valueOf(args[i+1]);
            }
          }
          else if (args[i].equalsIgnoreCase("-cfgdir"))
          {
            if (i+1 < args.length)
            {
              // The directory is used as a prefix with no separator added, so it needs a trailing
              // slash. For example, "../etc/" becomes "../etc/blisterfeeder_log4j.xml".
              configDir = args[i+1];
            }
          }
          else if (args[i].equalsIgnoreCase("-i"))
          {
            debugMode = true;
            // In debug mode, startup waits 5 seconds before continuing.
            Thread.sleep(5000);
          }
        }
      }
      
      // Log4j is configured again here after the global setup, so that the per-directory file is
      // used.
      DOMConfigurator.configure(configDir+"blisterfeeder_log4j.xml");
      log.info("Starting Blister Feeder SubSystem.");

      // cfg is created before BSFWorker starts, because worker code reads Main.cfg.
      cfg = new Config(configDir);
      Thread runtimeHookThread = new Thread()
      {
        @Override
        public void run()
        {
          shutdownHook();
        }
      };

      // The hook is registered before bsf is assigned. A shutdown in that gap would make
      // bsf.BSFShutdown() fail with a NullPointerException.
      Runtime.getRuntime().addShutdownHook(runtimeHookThread);
      bsf = new BSFWorker();
      bsf.start();

      // This loop keeps the main thread alive. Only an interrupt or an exception ends it.
      while (true)
      {
        // Do nothing but sleep. The real work is done in the worker thread.
        Thread.sleep(2000);
      }
    }
    catch (InterruptedException ex)
    {
      Main.log.error("Shutting down.", ex);
    }
    catch (Exception x)
    {
      Main.log.error("Unexpected error.", x);
    }
  }

  /**
   * Called on shutdown.
   */
  private static void shutdownHook()
  {
    Main.log.info("Shutting down BlisterFeeder.");

    bsf.BSFShutdown();

    Main.log.info("BlisterFeeder Shutdown complete!");
  }
}
