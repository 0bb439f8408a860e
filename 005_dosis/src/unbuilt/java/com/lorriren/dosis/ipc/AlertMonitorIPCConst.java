/*
 * Numeric ids for each process of the system, with 0 reserved for unknown.
 */
package com.lorriren.dosis.ipc;

public interface AlertMonitorIPCConst {
    int UNKNOWN = 0;
    int SUPER_MONITOR_PROCESS = 1;
    int BIT_MONITOR_PROCESS = 2;
    int PILL_IMAGER_PROCESS = 3;
    int MOTOR_CONTROL_PROCESS = 4;
    int ALERT_MONITOR_PROCESS = 5;
    int FILL_COORDINATOR_PROCESS = 6;
    int BLISTER_FEEDER_PROCESS = 7;
    int LABEL_SEALER_PROCESS = 8;
    int TOUCH_SCREEN_PROCESS = 9;
    int SCRIPT_MASTER_PROCESS = 10;
    int LABEL_PRINTER_PROCESS = 11;
    int SEND_ALERT_APPLICATION = 12;
    /**
     * Equals the highest id, 12, so valid process ids run from 1 to 12.
     */
    int MAX_DOSIS_PROCESSES = 12;
}
