/*
 * Fixed integer codes for the system alert states, from normal operation through the door
 * requests, plus two standalone values: a response text length and a response message constant.
 */
package com.lorriren.dosis.ipc;

public interface DosisAlertsConst {
    /**
     * Matches the 32-byte message array in alertMessage_t, so response text longer than this
     * cannot fit the native struct.
     */
    static final int MAX_ALERT_RESPONSE_MESSAGE_LENGTH = 32;
    static final int DOSIS_ALERT_NORMAL = 1;
    static final int DOSIS_ALERT_FINISHTASK = 2;
    static final int DOSIS_ALERT_FINISHRX = 3;
    static final int DOSIS_ALERT_STOPNOW = 4;
    static final int DOSIS_ALERT_SHUTDOWN = 5;
    static final int DOSIS_ALERT_SYSTEM_PAUSE = 6;
    static final int DOSIS_ALERT_SYSTEM_STOP = 7;
    static final int DOSIS_ALERT_E_STOP = 8;
    static final int DOSIS_ALERT_LSF_DOOR_REQUEST = 9;
    static final int DOSIS_ALERT_BSF_DOOR_REQUEST = 10;
    /**
     * The e-prefixed names repeat the same values 1 to 10, so either set compares equal against
     * the same code.
     */
    static final int eDOSIS_ALERT_NORMAL = 1;
    static final int eDOSIS_ALERT_FINISHTASK = 2;
    static final int eDOSIS_ALERT_FINISHRX = 3;
    static final int eDOSIS_ALERT_STOPNOW = 4;
    static final int eDOSIS_ALERT_SHUTDOWN = 5;
    static final int eDOSIS_ALERT_SYSTEM_PAUSE = 6;
    static final int eDOSIS_ALERT_SYSTEM_STOP = 7;
    static final int eDOSIS_ALERT_E_STOP = 8;
    static final int eDOSIS_ALERT_LSF_DOOR_REQUEST = 9;
    static final int eDOSIS_ALERT_BSF_DOOR_REQUEST = 10;

    static final int ALERT_MONITOR_RESPONSE_MESSAGE = 123123;
}
