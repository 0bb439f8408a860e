/*
 * Holds a name and a flag, initially false, recording whether it was notified.
 */
package com.lorriren.dosis.util.data;

public class Notify {
	public String notifyName = "";
	public boolean notified=false;
	
	public Notify(String newName) {
		notifyName = newName;
	}
}
