package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.motor.MotorMoveException;

import org.apache.log4j.Logger;

/**
 * Worker thread for the LSU; it also receives the LSU data messages and the
 * alert messages and reacts to them according to the current process state.
 */
public class LSUWorker extends Thread implements Globals, MessageQue.MessageQueCallback {

    private boolean keepGoing = true; // Set to true if processing is to keep going.

    public enum LSUProcessState { START, POWERING_UP, HOMING_MOTORS, ESTOP_RESTART, CHECKING_STATUS, READY_TO_SERVE, GETTING_BLISTER_FROM_EOAT,
            WAITING_FOR_EOAT_DISENGAGE, WAITING_FOR_EOAT_CLEAR_REQUEST, DROPPING_BLISTER_AT_SEALER,
            GETTING_LID, PEELING_LID, STICKING_LID, SEALING, PRINTING_LABEL, STICKING_LABEL, GETTING_BLISTER_FROM_SEALER,
            DROPPING_BLISTER_AT_OUTPUT, MAINTENANCE }; // The process state for
                                                        // the LSU worker.
    private LSUProcessState lsuState;

    static Logger log;
    private LabelSealerStatus procStatus;
    
    public volatile int abortState;

    private MessageQue msgq;
    private SharedMem sharedMem;
    private ThreadUtil concur;
    private boolean doPumpTimeout = false;
    

    @Override
    public void LSUdataMessageReceived(int command, int targetAxis, float dataval) {
        log.info("LSU data message received: " + String.valueOf(command));
        // Axis commands are only honoured while in maintenance mode.
        if (lsuState == LSUProcessState.MAINTENANCE) {
                try {
                    switch (command) {
                        case 0:
                            reZeroMaintenanceAxis(targetAxis);
                            break;
                        case 1:
                            goToHomeMaintenanceAxis(targetAxis);
                            break;
                        case 2:
                            stopMaintenanceAxis(targetAxis);
                            break;
                        case 3:
                            movePositiveMaintenanceAxis(targetAxis, dataval);
                            break;
                        case 4:
                            moveNegativeMaintenanceAxis(targetAxis, dataval);
                            break;
                        case 5:
                            moveMinMaintenanceAxis(targetAxis);
                            break;
                        case 6:
                            moveMaxMaintenanceAxis(targetAxis);
                            break;
                        case 7:
                            setMinMaintenanceAxis(targetAxis);
                            break;
                        case 8:
                            setMaxMaintenanceAxis(targetAxis);
                            break;
                        default:
                            log.debug("Unhandled LSU Data Command Received while in maintenance mode: " + command);
                            break;
                    }
                }
                catch (MotorMoveException ex) {
                    log.error("Motor Move error during maintenance commands.", ex);
                }
        }

    }

    @Override
    public void BSFdataMessageReceived(int command, int dataval) {
        // BSF data messages are never handled by this worker; any delivery throws, so the queue
        // must not route them here.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void AlertMessageReceived(int alertNum, String msg) {
        log.debug("AlertMon Message Received: AlertNum=" + String.valueOf(alertNum));
        // Every alert number is stored as the abort state before dispatch, including numbers with
        // no case below, which are then ignored apart from this record.
        abortState = alertNum;
        log.info("AbortState is " + String.valueOf(abortState));
        switch (abortState) {
            case 5:
                log.info("Shutdown Alert Received!");
                // Wind all processes down.
                LSUShutdown();
                // The interrupt follows the shutdown so any blocking wait in the run loop is woken
                // once the processes are told to wind down.
                interrupt();
              break;
            case 4:
                log.info("Stopnow Alert Received!");
                shutdownMotors(true);
                interrupt();
                break;
            case 1:
                // Resume processing: set the keepgoing flag.
                if (lsuState == LSUProcessState.MAINTENANCE) {
                  sharedMem.sendInitializedSignal(Main.superMonPid);
                  log.debug("Sent Initialized Signal");
                }
                
                // The running signal goes out only if the worker was waiting or still going; the
                // flag is set afterwards, so this test sees its value from before the resume.
                if (concur.isWaiting()||keepGoing) {
                  sharedMem.sendSystemRunningSignal(Main.superMonPid);
                  log.debug("System Running Signal was sent.");
                }
                
                keepGoing = true;
                break;
            case 6:
                log.info("Received Pause Alert.");
                // A pause interrupts the thread only if it is blocked waiting; a thread in the
                // middle of a step just sees the cleared flag.
                if (concur.isWaiting())
                    interrupt();
                keepGoing = false;
                if (lsuState == LSUProcessState.MAINTENANCE) {
                  sharedMem.sendSystemPauseSignal(Main.superMonPid);
                  log.debug("Sent System Pause Signal.");
                }
                break;
            case 7:
                log.info("Received Stop Alert.");
                keepGoing = false;
                // A stop during power-up restarts the motors after shutting them down, so the unit
                // is left powered rather than half started.
                if (lsuState == LSUProcessState.POWERING_UP) {
                  shutdownTasks();
                  shutdownMotors(true);
                  startMotors();
                }
                
                // While a blister is being handed over by the EOAT, a stop must not interrupt the
                // wait, so the handover finishes before the stop takes hold.
                if ((lsuState != LSUProcessState.GETTING_BLISTER_FROM_EOAT) &&
                        (lsuState != LSUProcessState.WAITING_FOR_EOAT_DISENGAGE) &&
                        (lsuState != LSUProcessState.WAITING_FOR_EOAT_CLEAR_REQUEST)) {
                    if (concur.isWaiting()) {
                        interrupt();
                  }
                }
                if (lsuState == LSUProcessState.MAINTENANCE) {
                  sharedMem.sendSystemStopSignal(Main.superMonPid);
                  log.debug("Sent System Stop Signal");
                }
                break;
            case 8:
                keepGoing = false;
                log.info("E-Stop Alert Received!");
                // The pump-timeout flag inverts the argument, so an E-stop during a pump timeout
                // passes false to the motor shutdown.
                shutdownMotors(!doPumpTimeout);
                shutdownTasks();

                if (concur.isWaiting())
                    interrupt();

                // In maintenance the E-stop ready message is sent to the bit monitor at once;
                // otherwise only a status flag is set and the report is left to whatever reads
                // that status.
                if (lsuState == LSUProcessState.MAINTENANCE) {
                    log.info("Sending ESTOP LSF Ready to bitmon.");
                    msgq.sendBitMonitorEStopCommandMessage(1); // send ESTOP RDY TO LSF.
                    sharedMem.sendSystemStopSignal(Main.superMonPid);
                    log.debug("Sent System Stop Signal");
                } else {
                    // Turn on the ESTOP ready flag.
                    procStatus.setSendEStopReady(true);                        
                }
                // After an E-stop the lid stack, drop-off and lid wiper are all marked not good,
                // so each must be confirmed again before processing resumes.
                procStatus.setLidStackGood(false);
                procStatus.setDropOffClear(false);
                procStatus.setLidWiperGood(false);
                break;
            case 9:
                keepGoing = false;
                log.info("LSF Door Open Request Alert Received!");
                try {
                    // Set the Door ready flag.
                    procStatus.setSendDoorReady(true);
                    // Opening the door resets the lid count and reports lids present, on the basis
                    // that the operator may restock lids while the door is open.
                    resetLidCount();
                    sharedMem.setLSUHasLids(true);
                    if (concur.isWaiting())
                        interrupt();
                }
                catch (Exception ex) {
                    log.error("An unexpected error occurred trying to ready for LSU door open request.", ex);
                }
                break;                
        }
    }

}
