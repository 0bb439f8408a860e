package com.lorriren.dosis.scriptmaster;

/**
 * One handler is attached to each named trigger message.
 */
public interface ITriggerHandler {
    
    /** This method is called when a trigger is received. 
     *  Any desired actions to be performed on the notification that a trigger 
     *  has fired can be added here. 
     */
    public default void handleTrigger() {
        handleTrigger(null);
    }

    /** The same, with the notification's payload; a handler overrides one of the two forms. */
    public default void handleTrigger(String payload) {
        handleTrigger();
    }

}
