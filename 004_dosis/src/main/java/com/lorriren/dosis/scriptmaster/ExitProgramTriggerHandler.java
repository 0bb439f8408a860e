/*
 * Ends the JVM with exit status 0 whenever its trigger fires; GetConfig binds it to the Exit_All
 * and Exit_ScriptMaster notifications.
 */
package com.lorriren.dosis.scriptmaster;

import org.apache.log4j.Logger;

public class ExitProgramTriggerHandler implements ITriggerHandler {
    
    private static final Logger log = Logger.getLogger(ExitProgramTriggerHandler.class.getName());
    /** Creates a new instance of ExitProgramTriggerHandler */
    public ExitProgramTriggerHandler() {
    }

    /**
     * Terminates the program.
     */
    @Override
    public void handleTrigger() {
        log.info("ExitProgramTriggerHandler has received a Trigger");
        // Nothing after this call runs.
        System.exit(0);
    
    }
    
}
