/*
 * Records the process name and PID in static fields and in the log4j MDC under the keys
 * processName and processID, so layouts can print them on each log line. initialize looks up the
 * PID by spawning a bash shell and reading its $PPID, which is the id of the JVM that started the
 * shell.
 */
package com.lorriren.dosis.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class SetupLog4j {

    private static String processName;

    private static String processID;

    private static final Logger log = Logger.getLogger(SetupLog4j.class.getName());

    private SetupLog4j() {
    }

    public static void initialize(String processName) {
        setProcessID(getPid());
        setProcessName(processName);
    }

    /**
     * The older spelling of initialize, kept for the programs that call it.
     */
    public static void initalize(String processName) {
        initialize(processName);
    }

    public static String getProcessName() {
        return processName;
    }

    public static void setProcessName(String processName) {
        SetupLog4j.processName = processName;
        MDC.put("processName", processName);
    }

    public static String getProcessID() {
        return processID;
    }

    public static void setProcessID(String processID) {
        SetupLog4j.processID = processID;
        MDC.put("processID", processID);
    }

    public static String getPid() {
        try {
            Vector<String> commands = new Vector<String>();
            commands.add("/bin/bash");
            commands.add("-c");
            // In a bash -c shell $PPID is the parent's process id, that is, this JVM.
            commands.add("echo $PPID");
            ProcessBuilder pb = new ProcessBuilder(commands);
            Process pr = pb.start();
            // Waits for bash to exit before checking its status; the output is one short line, so
            // it cannot fill the pipe and stall the wait.
            pr.waitFor();
            if (pr.exitValue() == 0) {
                BufferedReader outReader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                return outReader.readLine().trim();
            } else {
                log.warn("Error while getting PID");
                // Failure paths return "0" instead of throwing, and that value is what initialize
                // then stores in the MDC.
                return "0";
            }
        } catch (InterruptedException ex) {
            log.warn("InterruptedException while getting PID");
            return "0";
        } catch (IOException ex) {
            log.warn("IOException while getting PID");
            return "0";
        }
    }
}
