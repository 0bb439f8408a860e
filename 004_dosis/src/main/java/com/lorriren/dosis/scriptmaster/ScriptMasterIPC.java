/*
 * Runs a thread that blocks on a native message queue, loaded through JNA, and passes each
 * received alert to a callback as an AlertMonitorAlertMessage. The constructor loads the library,
 * sets up the queue and records its ID before the thread is started. run then loops until the
 * native wait returns null or throws, and in either case the callback gets one final null.
 */
package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.ipc.AlertMonitorAlertMessage;
import com.sun.jna.Native;

import org.apache.log4j.Logger;

public class ScriptMasterIPC extends Thread{

        /**
         * Implemented by the alert receiver. A null argument means no further messages will
         * arrive.
         */
        public interface MessageQueCallback {
            void AlertMonitorMessageReceived(AlertMonitorAlertMessage message);
        }

        private final MessageQueCallback quecallback;
        private ScriptMasterIPCCalls messageQueue;
        private int queueID;
        private static final Logger log    = Logger.getLogger(ScriptMasterIPC.class.getName());

        public int getQueueID(){
            return queueID;
        }
        
        public ScriptMasterIPC(MessageQueCallback callback){
            this.quecallback = callback;
            
            // Must come before the setup call, because messageQueue stays null until the library
            // is bound.
            loadNativeLib();
            
            this.messageQueue.setupScriptMasterIPC(false);
            // Could check for errors here, ignore them for now
            this.queueID = messageQueue.getScriptMasterQueueID();

        }

        @Override
        public void run(){

            // Any exception ends the thread; it is logged and the callback is still given the null message.
            try {
                waitMessages();
            } catch (Exception e) {
                log.error("waitMessages() ended with an exception", e);
                quecallback.AlertMonitorMessageReceived(null);
            }
            
        }

        private void loadNativeLib(){
            // JNA maps each interface method to the native function of the same name in the
            // library scriptMasterIPC. If the library cannot be found, construction fails.
            this.messageQueue = Native.loadLibrary("scriptMasterIPC", ScriptMasterIPCCalls.class);
        }
        
        private void waitMessages(){

            ScriptMasterIPCCalls.alertMessage_t message = new ScriptMasterIPCCalls.alertMessage_t();

            // Blocks inside native code until a message arrives. A null return skips the loop
            // entirely.
            message = messageQueue.scriptMasterWaitMessage();

            while (message != null){

                // Copies the native memory into the Java fields; without it, mtype, msqid,
                // alertNumber and alertMessage would not reflect the received message.
                message.read();

                AlertMonitorAlertMessage alertMonitorAlertMessage = new AlertMonitorAlertMessage(message.mtype,message.msqid,message.alertNumber,message.alertMessage);
                log.debug("waitMessages() recieved a message:"+message);
                quecallback.AlertMonitorMessageReceived(alertMonitorAlertMessage);

                message = messageQueue.scriptMasterWaitMessage();

            }
            
            // Reached when the native wait returns null, telling the callback that the loop ended
            // normally.
            quecallback.AlertMonitorMessageReceived(null);
            
            
        }
        
        
    }
