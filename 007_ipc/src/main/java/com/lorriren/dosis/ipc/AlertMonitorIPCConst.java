/*
 * Numeric identifiers for the processes and applications in the alert-monitor IPC, shared with the
 * JNA binding through interface inheritance.
 */
package com.lorriren.dosis.ipc;

public interface AlertMonitorIPCConst {

    int UNKNOWN = 0;
    // --These numbers start at 1
    int SUPER_MONITOR_PROCESS = 1;
    int BIT_MONITOR_PROCESS = 2;
    int PILL_IMAGER_PROCESS = 3;
    int MOTOR_CONTROL_PROCESS = 4;
    int ALERT_MONITOR_PROCESS = 5;
    int FILL_COORDINATOR_PROCESS = 6;
    int BLISTER_FEEDER_PROCESS = 7;
    int LABEL_SEALER_PROCESS = 8;
    int TOUCH_SCREEN_PROCESS = 9;  //HMI
    int SCRIPT_MASTER_PROCESS = 10;
    int LABEL_PRINTER_PROCESS = 11;
    int SEND_ALERT_APPLICATION = 12;
    int PMIS_APPLICATION = 13;
    /**
     * Equals the highest identifier, 13, so it counts the IDs from 1 upward and leaves out
     * UNKNOWN.
     */
    int MAX_DOSIS_PROCESSES = 13;
}
