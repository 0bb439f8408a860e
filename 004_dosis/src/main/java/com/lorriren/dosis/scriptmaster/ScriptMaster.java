package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.dbio.DbConnection;
import com.lorriren.dosis.dbio.DbFillRequestState;
import com.lorriren.dosis.dbio.DbFillRequestStatus;
import com.lorriren.dosis.dbio.DbFillRequestType;
import com.lorriren.dosis.dbio.DbOrderRequestStatus;
import com.lorriren.dosis.dbio.DbOrderRequestType;
import com.lorriren.dosis.dbio.DbPrinterLabelType;
import com.lorriren.dosis.dbio.DbPrinterQueueStatus;
import com.lorriren.dosis.dbio.DbTriggerListener;
import com.lorriren.dosis.ipc.AlertLogger;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.SetupLog4j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**************************************************************************************//**
 * Automatically started by the heartbeat process. Do not manually 
 * start a scriptmaster
 *
 */
public class ScriptMaster implements Globals{

    private static final Logger    log = Logger.getLogger( ScriptMaster.class.getName() );
    private static ScriptMaster    scriptMaster;
    
    // Datebase Connection Handlers
    private DbConnection dbConnection = null;
    private DbConnection dbConnection2 = null;
    
    public static GetConfig config = null;
    private AlertMonitorReceiver alertMonitorReceiver;

    private static int             defaultCDebugLevel = 4;
    private static String          defaultConfigurationDir = "../etc";
    private static Args            programArguments = new Args();
    
    private SharedMem sharedMem;
    private SystemStatusThread systemStatusThread;

    public static ScriptMaster getScriptMaster() {
        return scriptMaster;
    }

    public SystemStatusThread getSystemStatusThread() {
        return systemStatusThread;
    }
    
    /**************************************************************************//**
     * Start the entire thread system
     * @param args
     */
    public static void main( String[] args ){

        SetupLog4j.initalize("ScriptMaster");
        DOMConfigurator.configure("../etc/scriptMaster_log4j.xml");
        log.info("Logging's effective level = "+log.getEffectiveLevel()+"");
        
        programArguments.setCDebugLevel(defaultCDebugLevel);
        programArguments.setConfigDir(defaultConfigurationDir);
        
        // Runs after the defaults are set, so a flag given on the command line overrides them. Bad
        // or unknown arguments exit the process here.
        processCommandLine(args,programArguments);
        
        scriptMaster = new ScriptMaster();
        scriptMaster.start();
        
    }
    
    /***********************************************************************//**
     * Creates db connections for normal thread and system status updates that
     * refresh much more often. Loads the configuration, creates a hook to shutdown
     * the db connections when the system exits. Creates a trigger listener
     * handler.  
     */
    private void start(){
      
        log.info("ScriptMaster version "+this.getClass().getPackage().getImplementationVersion() + " Starting...");
        
        // Must run before dispatchTriggers, which reads config and dbConnection that initialize
        // sets.
        initialize();
        
        // Trigger Handler setup
        dispatchTriggers(config.getTriggers(this.dbConnection), config.getTriggerRefreshRate());
        
        log.info("returned from dispatchTriggers");
        
        // Create and send go code to the heartbeat
        sharedMem = new SharedMem( 4 ,true ) ;
        
        // Tells the heartbeat process that startup finished. The PID comes from -p; without -p it
        // is whatever Args holds by default.
        sharedMem.sendSystemRunningSignal(programArguments.getHeartbeatPID());
        
        // Load the System status thread handler
        systemStatusThread = new SystemStatusThread(dbConnection2,sharedMem,config.getUpdateStatusRate());
        systemStatusThread.start();
        
    }
    
    /*****************************************************************************//**
     * Setup the database connection, load shutdown hooks. 
     */
    private void initialize(){

        // Exit code 6 marks a failure to get the alert logger, which sets it apart from the usage
        // exit code 1.
        if( !AlertLogger.setupAlertLogger(10) )
        {
          log.error("Failure to obtain AlertLogger! Exiting...");
          System.exit(6);
        }
        AlertLogger.setCLibraryDebugLevel(programArguments.getCDebugLevel());
        
        config = new GetConfig(programArguments.getConfigDir());
        
        // Each call builds its own DbConnection, so the two connections are separate objects.
        dbConnection = config.getDbConnectionInfo();
        dbConnection.connect();

        dbConnection2 = config.getDbConnectionInfo();
        dbConnection2.connect();
        
        loadDbLookups();
        
        // Must be NORMAL before any thread starts, because SystemStatusThread loops until the
        // state is SHUTDOWN.
        RunState.setCurrentState(RunStateValues.NORMAL);
        
        // The shutdown hook will close the connection to the database when the process ends
        ShutDownHook.addShutdownHook(dbConnection, config.getShutdownTime());
        alertMonitorReceiver = new AlertMonitorReceiver(dbConnection);
  
    }
    
    /**********************************************************************//**
     * Preload the database lookup values for better performance
     */
    private void loadDbLookups(){
        
        // Caches the lookup tables once at startup. Values added to the database later are not
        // seen until a restart.
        DbFillRequestStatus.loadValues(dbConnection);
        DbFillRequestState.loadValues(dbConnection);        
        DbFillRequestType.loadValues(dbConnection);
        DbOrderRequestStatus.loadValues(dbConnection);
        DbPrinterQueueStatus.loadValues(dbConnection);
        DbPrinterLabelType.loadValues(dbConnection);
        DbOrderRequestType.loadValues(dbConnection);
    }

    /************************************************************************//**
     * Create and run a trigger handler and loop through the configured trigger
     * handlers.
     * @param triggers
     * @param triggerRefreshRate
     */
    private void dispatchTriggers(ArrayList<Trigger> triggers, int triggerRefreshRate) {

        DbTriggerListener listener = new DbTriggerListener(dbConnection,triggerRefreshRate);
        
        for (Trigger trigger : triggers) {
                listener.addTrigger(trigger);
        }
        
        // Started only after every trigger has been added.
        listener.start();
    }
    
    /**************************************************************************//**
     * Process command line arguments from the scriptmaster start/call
     * @param args passed arguments from main
     * @param cmdLineArgs those we've pulled out
     */
    private static void processCommandLine(String[] args, Args cmdLineArgs)
    {
        List<String> alArgs = new ArrayList<String>(Arrays.asList(args));
        int index;
        boolean needHelp = false;

        // comm debug level
        index = alArgs.indexOf("-d");
        // A flag that is the last argument has no value, so it is left in the list and later
        // reported as unknown. Integer.parseInt throws on a value that is not a number.
        if (index >= 0 && index < alArgs.size() - 1)
        {
            cmdLineArgs.setCDebugLevel(Integer.parseInt(alArgs.get(index + 1)));
            // Removes the value before the flag, because removing the flag first would shift the
            // value down to the flag's index.
            alArgs.remove(index + 1);
            alArgs.remove(index);
        }
        
        // configuration directory
        index = alArgs.indexOf("-c");
        if (index >= 0 && index < alArgs.size() - 1)
        {
            cmdLineArgs.setConfigDir(alArgs.get(index + 1));
            alArgs.remove(index + 1);
            alArgs.remove(index);
        }
        
        // heartbeat process id
        index = alArgs.indexOf("-p");
        if (index >= 0 && index < alArgs.size() - 1)
        {
            cmdLineArgs.setHeartbeatPID(Integer.parseInt(alArgs.get(index + 1)));
            alArgs.remove(index + 1);
            alArgs.remove(index);
        }
        
        // help arguments
        index = alArgs.indexOf("-h");
        if (index >= 0)
        {
            needHelp = true;
            alArgs.remove(index);
        }
         
        // help arguments
        index = alArgs.indexOf("--help");
        if (index >= 0)
        {
            needHelp = true;
            alArgs.remove(index);
        }
                
        
        // Any argument still left is unknown. Usage is printed and the process exits with code 1,
        // even when only help was asked for.
        if (alArgs.size() > 0 || needHelp)
        {
            log.info("Unknown Arguments: " + alArgs + ".");
            log.info("Usage: scriptMaster [-d debugLevel] [-c configDir] [-h | --help]");
            System.exit(1);
        }
    }
}
