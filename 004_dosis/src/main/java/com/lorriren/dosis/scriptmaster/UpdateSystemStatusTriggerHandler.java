/*
 * Handles a system-status-update notification by logging its name at debug level and then
 * interrupting the ScriptMaster's system-status thread.
 */
package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.util.data.DbConn;

import org.apache.log4j.Logger;

public class UpdateSystemStatusTriggerHandler implements ITriggerHandler {

    private static final Logger log = Logger.getLogger(UpdateSystemStatusTriggerHandler.class.getName());

    private int dafe_id;
    private String notification = null;
    
    

    public UpdateSystemStatusTriggerHandler(DbConn dbConnection, String notification) 
    {
        this.dafe_id = dbConnection.getDafeId();
        this.notification = notification;
    }

    @Override
    public void handleTrigger(String payload) {
        log.debug("'" + notification + "' notify received. SystemStatusThread will be interrupted.");
        
        // ScriptMaster must already hold a status thread at this point, because the result is used
        // without a null check.
        ScriptMaster.getScriptMaster().getSystemStatusThread().interrupt();
    }
    
    
}
