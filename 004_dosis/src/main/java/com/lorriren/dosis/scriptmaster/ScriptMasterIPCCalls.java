/*
 * Declares the JNA binding for the native scriptMasterIPC library: queue setup and cleanup, debug
 * level, a blocking wait that returns an alert structure, and process and queue ID queries.
 */
package com.lorriren.dosis.scriptmaster;

import com.sun.jna.Library;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface ScriptMasterIPCCalls extends Library {
    
    class alertMessage_t extends Structure{
        public int mtype;
        public int msqid;
        public int alertNumber;
        public byte[] alertMessage = new byte[32];

        @Override
        protected List<String> getFieldOrder() {
            // The order must match the C struct layout: three ints followed by an inline 32-byte
            // array.
            return Arrays.asList("mtype", "msqid", "alertNumber", "alertMessage");
        }
    }
    
    public boolean setupScriptMasterIPC(boolean placeMessageOnQue);

    public boolean cleanupScriptMasterIPC();

    public void setScriptMasterIpcDebugLevel(int debugLevel);
    
    public alertMessage_t scriptMasterWaitMessage();
    
    public int getPID();
    
    public int getScriptMasterQueueID();
    
}
