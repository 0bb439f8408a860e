/*
 * Handles a cabinet-row-unlock notification by interrupting the ScriptMaster's system-status
 * thread so that it reacts without waiting.
 */
package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.util.data.DbConn;

import org.apache.log4j.Logger;

public class CabinetRowUnlockTriggerHandler implements ITriggerHandler {

    private static final Logger log = Logger.getLogger(CabinetRowUnlockTriggerHandler.class.getName());

    private int dafe_id;
    private String notification = null;
    
    

    public CabinetRowUnlockTriggerHandler(DbConn dbConnection, String notification) 
    {
        this.dafe_id = dbConnection.getDafeId();
        this.notification = notification;
    }

    @Override
    public void handleTrigger(String payload) {
        log.info("'" + notification + "' notify received. SystemStatusThread will be interrupted.");
        // The payload is not read, and the stored notification name appears only in the log line
        // above.
        ScriptMaster.getScriptMaster().getSystemStatusThread().interrupt();
    }
    
    
}
