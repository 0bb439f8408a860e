/*
 * Holds one named notification's received flag and payload in public, mutable fields.
 */
package com.lorriren.dosis.util.data;

public class Notify {

    public String notifyName    = "";
    public boolean notified     = false;
    public String payload       = "";
    
    public Notify(String newName) { 
        notifyName = newName;
    }
}
