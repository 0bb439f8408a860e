/*
 * Handles a dafe-state-update notification only by logging its name at error level; it does not
 * read the payload and takes no other action.
 */
package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.util.data.DbConn;

import org.apache.log4j.Logger;

public class UpdateDafeStateTriggerHandler implements ITriggerHandler {

    private static final Logger log = Logger.getLogger(UpdateDafeStateTriggerHandler.class.getName());

    private int dafe_id;
    private String notification = null;
    
    

    public UpdateDafeStateTriggerHandler(DbConn dbConnection, String notification) 
    {
        this.dafe_id = dbConnection.getDafeId();
        // The notification name is kept solely for the log message in handleTrigger.
        this.notification = notification;
    }

    @Override
    public void handleTrigger(String payload) {
        log.error("'"+notification + "' notify received");
    }
    
    
}
