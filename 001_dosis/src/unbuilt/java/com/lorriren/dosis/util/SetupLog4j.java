/*
 * Stores a process name and the JVM's process ID in static fields and also in the log4j MDC under
 * the keys processName and processID, so log layouts can print them. initalize is the entry point:
 * it looks up the PID by running a shell, then sets the name. The getters return only what the
 * setters last stored, so both return null until a setter has run.
 */
package com.lorriren.dosis.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

public class SetupLog4j {
    private static String processName;
    private static String processID;
    
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(SetupLog4j.class.getName());
    
    private SetupLog4j() {
    }
    
    public static void initalize(String processName) {

        // The PID is stored before the name, and a failed lookup stores "0" rather than null, so
        // the processID key is always present after initalize.
        setProcessID(getPid());
        SetupLog4j.setProcessName(processName);
    }
    
    public static String getProcessName() {
        return processName;
    }

    public static void setProcessName(String processName) {
        SetupLog4j.processName = processName;  
        // The MDC holds values per thread, so the key is visible to log calls on this thread and
        // threads it starts afterwards.
        org.apache.log4j.MDC.put("processName", processName);
        
    }

    public static String getProcessID() {
        return SetupLog4j.processID;
    }

    public static void setProcessID(String processID) {
        SetupLog4j.processID = processID;
        org.apache.log4j.MDC.put("processID", processID);
    }
    
    public static String getPid( ) {
        try {                            
            Vector<String> commands = new Vector<>();

            // the parent of the spawned shell is this JVM
            commands.add("/bin/bash");
            commands.add("-c");
            commands.add("echo $PPID");

            ProcessBuilder pb = new ProcessBuilder(commands);
            Process pr = pb.start();
            // Waiting for exit before reading is enough here because the shell prints only one
            // short line.
            pr.waitFor();
            
            if (pr.exitValue() == 0) {            
                BufferedReader outReader = new BufferedReader(new InputStreamReader(pr.getInputStream()));   
                // readLine already removes the line end; trim drops any stray spaces around the
                // number.
                return outReader.readLine().trim();              
            } else {
                log.warn("Error while getting PID");
                // "0" is the result on every failure path, so callers can detect a failed lookup
                // only by this value.
                return "0";
            }
        } catch ( InterruptedException ex ) {
            log.warn("InterruptedException while getting PID");            
            return "0";
        } catch ( java.io.IOException ex ) {
            log.warn("IOException while getting PID");            
            return "0";
        }
    }
    
    
}
