package com.lorriren.dosis.scriptmaster;

import org.apache.log4j.Logger;

/**
 * A reset simply ends the JVM with status 0; any restart has to be done outside this process.
 */
public class ResetProgramTriggerHandler implements ITriggerHandler {
    private static final Logger log =
        Logger.getLogger(ResetProgramTriggerHandler.class.getName());

    /** Creates a new instance of ResetProgramTriggerHandler */
    public ResetProgramTriggerHandler() {
    }

    /**
     * Terminates the program so that it can be restarted.
     */
    @Override
    public void handleTrigger() {
        log.info("ResetProgramTriggerHandler has received a Trigger");
        System.exit(0);

    }

}
