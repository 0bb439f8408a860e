package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.dbio.DbConnection;
import com.lorriren.dosis.dbio.DbSendNotify;
import com.lorriren.dosis.ipc.AlertLogger;
import com.lorriren.dosis.ipc.AlertMonitorAlertMessage;
import com.lorriren.dosis.ipc.DosisAlertsConst;

import org.apache.log4j.Logger;

/**
 * Receives alert messages from the IPC queue and maps each alert number onto a RunState value.
 */
public class AlertMonitorReceiver implements ScriptMasterIPC.MessageQueCallback, DosisAlertsConst {
    private ScriptMasterIPC messagequeue;
    private static final Logger log = Logger.getLogger(ScriptMasterIPC.class.getName());
    private DbConnection dbConnection;

    public int getQueueID() {
        return messagequeue.getQueueID();
    }


    /**
     * The queue is created and started inside the constructor, so messages can arrive before the
     * constructor returns.
     */
    public AlertMonitorReceiver(DbConnection dbConnection) {
        this.dbConnection = dbConnection;
        initMessageQue();
    }

    private void initMessageQue() {
        messagequeue = new ScriptMasterIPC(this);
        messagequeue.start();
    }

    /**
     * State 1 is treated as shutting down: once it is set, every later message is dropped,
     * including a null one.
     */
    @Override
    public void AlertMonitorMessageReceived(AlertMonitorAlertMessage message) {
        // Whenever an Alert Message has arrived, at whatever time, we interpret
        // That as a change in state for the Unit. So...
        // Check If RunState is Shutting Down (1) in which case, ignore ALL
        // new MessageQue stuff.
        if (RunState.getCurrentState() != RunStateValues.SHUTDOWN) {


            //-----
            //  This shouldn't happen, but, just in case,
            //  if the message is null shut down right away.
            //-----
            if (message == null) {
                log.error("Problem with IPC Message Queue, (null message " +
                    "returned), Shutting down...");

                AlertLogger.fatal(60001);

                // State 1 is set before exiting so that any message still being delivered is
                // ignored.
                RunState.setCurrentState(RunStateValues.SHUTDOWN);

                System.exit(111);
            }

            //-----
            //  Depending on the Alert Number, set the Unit runstate.
            //-----
            log.debug("Alert Message received AlertNumber=" +
                message.getAlertNumber() + "");

            // -1 marks "no state change"; unknown alert numbers keep it and leave RunState
            // untouched.
            int state = -1;

            switch (message.getAlertNumber()) {

            // Alert 1 maps to state 0 and also wakes this process so it fetches the next fill
            // request right away.
            case 1:
                state = RunStateValues.NORMAL;
                DbSendNotify.notifySelfToGetNextFillRequest(dbConnection);
                break;

            case 4:
                state = RunStateValues.STOPNOW;
                break;

            case 5:
                state = RunStateValues.SHUTDOWN;
                break;

            case 6:
                state = RunStateValues.FINISHRX;
                break;

            case 7:
                state = RunStateValues.FINISHTASK;
                break;
            default:
                log.error("UNKNOWN DosisAlert... " + message + ";");
                break;
            }

            // If the AlertHandler has returned a valid State, then set it.
            if (state != -1) {
                RunState.setCurrentState(state);
                log.info("DosisAlert! Setting RunState to:" + RunState.getCurrentStateString() + "");
            }
        }
    }
}
