/*
 * Trigger handler that is given a database connection; handleTrigger only logs an info line each
 * time the listener fires it.
 */
package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.dbio.DbConnection;

import org.apache.log4j.Logger;

public class WebInterfaceRequestTriggerHandler implements ITriggerHandler {

    private static final Logger log    = Logger.getLogger( WebInterfaceRequestTriggerHandler.class.getName() );
    private DbConnection dbConnection = null;
    
    public WebInterfaceRequestTriggerHandler(DbConnection dbConnection){
        this.dbConnection = dbConnection;
    }
    
    @Override
    public void handleTrigger() {
          log.info("WebInterfaceTriggerHandler has received a Trigger");
    }

}
