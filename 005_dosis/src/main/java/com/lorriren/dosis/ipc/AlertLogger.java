/*
 * Wraps the native alert monitor library, loaded through JNA, behind static methods so any class
 * can raise warnings and fatal alerts and manage the fill, pack and subsystem ids.
 * setupAlertLogger has to succeed before any other method is called, because each one calls
 * through the alert field, which stays null until the library is loaded. All state is static and
 * shared across the process.
 */
package com.lorriren.dosis.ipc;

import com.sun.jna.Native;

import org.apache.log4j.Logger;

public class AlertLogger {
    private static AlertMonitorIPCCalls alert = null;
    private static int pid = 0;
    private static int subsystemID = 0;
    private static boolean connected = false;
    private static final Logger log = Logger.getLogger(AlertLogger.class.getName());


    /**
     * Setup runs only once: after the first success, later calls return true at once and ignore
     * the subsystemID argument, so switching subsystems needs setSubsystemID instead.
     */
    public static boolean setupAlertLogger(int subsystemID) {
        log.info("Enter...1234");
        if (!connected) {
            alert = Native.loadLibrary("alertMonitorIPC", AlertMonitorIPCCalls.class);

            // Passing false asks the library not to wait for the monitor process; if setup fails,
            // connected stays false, so a retry runs setup again.
            if (!alert.setupAlertMonitorIPC(false)) {
                log.fatal("AlertMonitor IPC does not Exist!");
                return false;
            }
            // The subsystem id is pushed to the library before connected is set, so alerts raised
            // afterwards carry it. The process id reported by the library is kept in pid.
            setSubsystemID(subsystemID);
            setPid(alert.getPID());
            connected = true;
        }
        return true;
    }

    public static void setCLibraryDebugLevel(int level) {
        alert.setAlertMonitorDebugLevel(level);
    }

    /**
     * Sends empty text, so only the error number identifies the alert.
     */
    public static void warn(int errorNum) {
        warn(errorNum, "");
    }

    public static void warn(int errorNum, String str) {
        alert.alertMonitorMessageWarn(errorNum, str);
    }

    public static void fatal(int errorNum) {
        fatal(errorNum, "");
    }

    public static void fatal(int errorNum, String str) {
        alert.alertMonitorMessageFatal(errorNum, str);
    }

    /**
     * The fill and pack ids travel with the alert monitor library; -1 means none is set.
     */
    public static long getAlertMonitorFillID() {
        return alert.getAlertMonitorFillId();
    }

    public static void setAlertMonitorFillID(long fillID) {
        alert.setAlertMonitorFillId(fillID);
    }

    public static void clearAlertMonitorFillID() {
        alert.clearAlertMonitorFillId();
    }

    public static long getAlertMonitorPackID() {
        return alert.getAlertMonitorPackId();
    }

    public static void setAlertMonitorPackID(long packID) {
        alert.setAlertMonitorPackId(packID);
    }

    public static void clearAlertMonitorPackID() {
        alert.clearAlertMonitorPackId();
    }

    public static int getSubsystemID() {
        return subsystemID;
    }

    /**
     * Keeps a Java copy for getSubsystemID and also sets the id in the library. Calling this
     * before setup throws NullPointerException because alert is still null.
     */
    public static void setSubsystemID(int aSubsystemID) {
        subsystemID = aSubsystemID;
        alert.setAlertMonitorSubSystemId(subsystemID);
    }

    private static int getPid() {
        return pid;
    }

    private static void setPid(int pid) {
        AlertLogger.pid = pid;
    }

    /**
     * The four send methods below all go out as warnings, not fatal alerts, and each pairs a code
     * from DosisErrorsConst with fixed text.
     */
    public static void sendStopAlert() {
        warn(DosisErrorsConst.COMMAND_HMI_FINISH_TASK, "HMI-Finish current tasks, and stop system");
    }

    public static void sendPauseAlert() {
        warn(DosisErrorsConst.COMMAND_HMI_FINISH_RX, "HMI-Finish RX, and pause system");
    }

    public static void sendNormalAlert() {
        warn(DosisErrorsConst.COMMAND_HMI_NORMAL_OPERATION, "HMI-Resume Processing");
    }

    public static void sendHardwareFreeAlert()
    {
        warn(DosisErrorsConst.WARNING_SCRIPTMASTER_HARDWARE_FREE_MODE, "Java code is running in Hardware-free Mode.");
    }

}
