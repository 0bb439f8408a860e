/*
 * Declares the functions of the native alert monitor library that JNA binds by name when
 * AlertLogger loads it, along with Structure classes that copy C structs field by field. Method
 * names must match the exported symbols exactly, and the parameter types decide how JNA converts
 * values, with Java Strings passed as C strings. Inheriting AlertMonitorIPCConst puts the process
 * ids in scope.
 */
package com.lorriren.dosis.ipc;

import com.sun.jna.Library;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface AlertMonitorIPCCalls extends Library, AlertMonitorIPCConst {
    boolean setupAlertMonitorIPC(final boolean waitForMonitor);

    void setAlertMonitorSubSystemId(final int subsystemId);

    boolean cleanupAlertMonitorIPC();

    void setAlertMonitorDebugLevel(final int level);

    void setAlertMonitorFillId(final int fillId);

    void setAlertMonitorPackId(final int packId);

    int getAlertMonitorFillId();

    int getAlertMonitorPackId();

    void clearAlertMonitorFillId();

    void clearAlertMonitorPackId();

    boolean alertMonitorMessageFatal(final int errorNum, final String message);

    boolean alertMonitorMessageWarn(final int errorNum, final String message);

    boolean alertMonitorMessageWarnX(final int errorNum, final String message, final String locationTag, final int value);

    boolean sendAlertMonitorError(final alertMonitorErrorMessage errorMessage);
    int getPID();
    static class Message extends Structure {
        public int mtype;
        public char[] mtext = new char[1];

        /**
         * JNA lays out fields in the order this list gives, so it must match the C declaration. A
         * missing or misspelled name makes JNA throw when the structure is built.
         */
        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"mtype", "mtext"});
        }
    }

    static class alertMonitorErrorMessage extends Structure {
        public int mtype;
        public int subsystemID;
        public int errorNum;
        /**
         * Fixed at 128 bytes so the struct size stays constant; text longer than this does not
         * fit.
         */
        public byte[] text = new byte[128];

        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"mtype", "subsystemID", "errorNum", "text"});
        }
    }

    static class alertMonitorRegisterMessage extends Structure {
        public int mtype;
        public int mqid;
        public int subsystemID;

        protected List getFieldOrder() {
            return Arrays.asList("mtype", "mqid", "subsystemID");
        }
    }

    static class alertMessage_t extends Structure {
        public int mtype;
        public int msqid;
        public int alertNum;
        /**
         * 32 bytes, the same as DosisAlertsConst.MAX_ALERT_RESPONSE_MESSAGE_LENGTH.
         */
        public byte[] message = new byte[32];

        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"mtype", "msqid", "alertNum", "message"});
        }
    }
}
