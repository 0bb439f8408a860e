/*
 * Reads ScriptMaster's settings from a config directory and turns them into the objects the
 * program starts with: a DbConnection filled with PostgreSQL login details, a list of triggers
 * that each pair a notification name with its handler, and a few integer rates read from
 * scriptMaster.xml. The constructor must finish first, since every other method reads the
 * DosisConfig and Properties it builds. Two getters reload the global properties on each call
 * before answering.
 */
package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.dbio.DbConnection;
import com.lorriren.dosis.util.data.DosisConfig;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class GetConfig {
    private DosisConfig dosisConfig;
    private Properties properties;
    private String configDir = "";
    private static final String PROPS_FILE = "scriptMaster.xml";
    private static final Logger log =
        Logger.getLogger(ScriptMaster.class.getName());

    /** Creates a new instance of GetConfig */
    public GetConfig(String cfgDir) {

        // A null, empty or all-blank argument leaves configDir as "", so the properties path
        // becomes "/scriptMaster.xml"; a non-blank value is stored untrimmed.
        if (cfgDir != null && cfgDir.trim().length() > 0) {
            configDir = cfgDir;
        }

        dosisConfig = new DosisConfig(configDir + "/", "ScriptMaster");
        // Loaded through the DosisConfig built on the line above, so that object must exist before
        // this line runs.
        properties = dosisConfig.loadProperties(configDir + "/" + PROPS_FILE);
    }

    /**
     * Builds fresh handler instances on every call, each wrapping the given connection; new_rx and
     * cabinetrownotify get separate NewPrescriptionOrderTriggerHandler objects, as do handoff and
     * sealed with HandoffToLsuTriggerHandler.
     */
    public ArrayList<Trigger> getTriggers(DbConnection dbConnection) {
        ArrayList<Trigger> triggerList = new ArrayList<Trigger>();
        // Triggers that start the next fill request
        triggerList.add(new Trigger("new_rx",
                new NewPrescriptionOrderTriggerHandler(dbConnection)));

        triggerList.add(new Trigger("Web_Request",
                new WebInterfaceRequestTriggerHandler(dbConnection)));

        triggerList.add(new Trigger("cabinetrownotify",
                new NewPrescriptionOrderTriggerHandler(dbConnection)));
        // When a Handoff message is received by the Trigger,
        // queue the label
        triggerList.add(new Trigger("handoff",
                new HandoffToLsuTriggerHandler(dbConnection)));


        // The sealed message is handled the same way as handoff

        triggerList.add(new Trigger("sealed",
                new HandoffToLsuTriggerHandler(dbConnection)));


        // When a 'rx_complete' message is received by the Trigger, 
        // logScriptComplete for the specified FillRequestID
        triggerList.add(new Trigger("rx_complete",
                new LabeledSealedDeliveredTriggerHandler(dbConnection)));

        // The messages below, if received, will RESET ScriptMaster
        triggerList.add(new Trigger("Reset_ALL",
                new ResetProgramTriggerHandler()));
        triggerList.add(new Trigger("Reset_ScriptMaster",
                new ResetProgramTriggerHandler()));

        // The messages below, if received, will TERMINATE the DOSIS ScriptMaster
        triggerList.add(new Trigger("Exit_All", new ExitProgramTriggerHandler()));
        triggerList.add(new Trigger("Exit_ScriptMaster",
                new ExitProgramTriggerHandler()));
        return triggerList;
    }

    public DbConnection getDbConnectionInfo() {
        DbConnection dbConnectionInfo = new DbConnection();
        dbConnectionInfo.setDbDriverName(getDatabaseDriverName());
        dbConnectionInfo.setDbUrl(getDatabaseUrl());
        dbConnectionInfo.setDbUser(getDatabaseUsername());
        dbConnectionInfo.setDbPassword(getDatabasePassword());
        return dbConnectionInfo;
    }

    private String getDatabaseDriverName() {
        // use always postgres driver
        return "org.postgresql.Driver";
    }

    private String getDatabaseUrl() {
        return "jdbc:postgresql://" + dosisConfig.getDBServer() + ":" +
        dosisConfig.getDBPort() + "/" + dosisConfig.getDBName();
    }

    private String getDatabaseUsername() {
        return dosisConfig.getDBUsername();
    }

    private String getDatabasePassword() {
        return dosisConfig.getDBPassword();
    }

    public int getTriggerRefreshRate() {
        // Falls back to 500 only when the key is absent; a value that is present but not numeric
        // makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(properties.getProperty("Trigger Refresh Rate",
                "500"));
    }

    public int getUpdateStatusRate() {
        return Integer.parseInt(properties.getProperty("Update System Status Refresh Rate",
                "5000"));
    }
    
       /**
        * Same parsing rule as the rates above, with a default of 2.
        */
       public int getShutdownTime() {
        return Integer.parseInt(properties.getProperty("ShutdownTime", "2"));
    }

    public String getIfInventoryLow() {
        // Reloaded on every call, so the answer follows the global properties as they are at the
        // moment of the call.
        dosisConfig.reloadGlobalProperties();

        return dosisConfig.getIfInventoryLow();
    }

    public String getPrinterAndFAxisGone() {
        dosisConfig.reloadGlobalProperties();

        return dosisConfig.getPrinterAndFAxisGone();
    }

}
