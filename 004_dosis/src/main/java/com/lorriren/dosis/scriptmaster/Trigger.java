package com.lorriren.dosis.scriptmaster;

/*********************************************************************************//**
 * Trigger.java<br>
 * ScriptMaster<br>
 * Contains a Trigger name and instance of an ITriggerHandler implementer.
 *
 */
public class Trigger {

	private String triggerName;
	private ITriggerHandler triggerHandler;
	
	/********************************************************************************//**
	 * Create a Trigger object with a name and trigger handler set.
	 * @param triggerName
	 * @param triggerHandler
	 */
	public Trigger(String triggerName, ITriggerHandler triggerHandler) {
		this.setTriggerName(triggerName);
		this.setTriggerHandler(triggerHandler);
	}

	/********************************************************************************//**
	 * Gets the trigger name
	 * @return value of triggerName
	 */
	public String getTriggerName() {
		return triggerName;
	}

	/********************************************************************************//**
	 * Sets the trigger name,lowercase
	 * @param triggerName - the trigger name
	 */
	public void setTriggerName(String triggerName) {
		// Stored in lowercase, so "MyTrigger" and "mytrigger" give the same name. A null name
		// throws NullPointerException.
		this.triggerName = triggerName.toLowerCase();
	}

	/********************************************************************************//**
	 * Gets the trigger handler
	 * @return value of triggerHandler
	 */
	public ITriggerHandler getTriggerHandler() {
		return triggerHandler;
	}

	/********************************************************************************//**
	 * Sets the trigger handler
	 * @param triggerHandler - the trigger handler to execute when this one is 
	 * called
	 */
	public void setTriggerHandler(ITriggerHandler triggerHandler) {
		this.triggerHandler = triggerHandler;
	}

	
	
}
