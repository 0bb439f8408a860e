package com.lorriren.dosis.scriptmaster;

/**
 * One handler is attached to each named trigger message.
 */
public interface ITriggerHandler {
    
    /** This method is called when a trigger is received. 
     *  Any desired actions to be performed on the notification that a trigger 
     *  has fired can be added here. 
     */
    public void handleTrigger();
    
}
