/*
 * Declares a JNA binding to a native alert-monitor IPC library. Each interface method maps to a
 * native function of the same name. The nested Structure subclasses mirror native message structs,
 * and JNA builds their memory layout from each getFieldOrder list. The process constants come in
 * through AlertMonitorIPCConst.
 */
package com.lorriren.dosis.ipc;

import com.sun.jna.Library;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface AlertMonitorIPCCalls extends Library, AlertMonitorIPCConst {
    public class Message extends Structure {
        public int mtype;
        public char[] mtext = new char[1];

        public Message() {
        }

        /**
         * JNA lays the fields out in exactly this order. Each name must match a public field and
         * follow the native struct, because reordering would shift every later field's offset.
         */
        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"mtype", "mtext"});
        }
    }

    public class alertMessage_t extends Structure {
        public int mtype;
        public int msqid;
        public int alertNum;
        /**
         * The array is laid out inline in the struct, so native code sees a fixed 32-byte buffer
         * rather than a pointer.
         */
        public byte[] message = new byte[32];

        public alertMessage_t() {
        }

        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"mtype", "msqid", "alertNum", "message"});
        }
    }

    public class alertMonitorErrorMessage extends Structure {
        public int mtype;
        public int subsystemID;
        public int errorNum;
        // 128
        public byte[] text = new byte[128];

        public alertMonitorErrorMessage() {
        }

        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"mtype", "subsystemID", "errorNum", "text"});
        }
    }

    public class alertMonitorRegisterMessage extends Structure {
        public int mtype;
        public int mqid;
        public int subsystemID;

        public alertMonitorRegisterMessage() {
        }

        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"mtype", "mqid", "subsystemID"});
        }
    }

    // -------------------------- C++ FUNCTIONS --------------------------
    boolean setupAlertMonitorIPC(boolean create);

    void setAlertMonitorSubSystemId(int subsystemId);

    boolean cleanupAlertMonitorIPC();

    void setAlertMonitorDebugLevel(int debugLevel);

    void setAlertMonitorFillId(long fillId);

    void setAlertMonitorPackId(long packId);

    long getAlertMonitorFillId();

    long getAlertMonitorPackId();

    void clearAlertMonitorFillId();

    void clearAlertMonitorPackId();

    /**
     * JNA converts each Java String argument into a native NUL-terminated string for the duration
     * of the call.
     */
    boolean alertMonitorMessageFatal(int alertNum, String alertText);

    boolean alertMonitorMessageWarn(int alertNum, String alertText);

    boolean alertMonitorMessageWarnX(int alertNum, String alertText, String fileName, int lineNum);

    /**
     * JNA passes the Structure to native code as a pointer to its memory, writing the Java fields
     * into that memory before the call.
     */
    boolean sendAlertMonitorError(alertMonitorErrorMessage message);

    int getPID();
    // -------------------------- C++ FUNCTIONS END --------------------------
}
