package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.extipc.BitResponse;
import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.data.DbUtil;
import com.lorriren.dosis.util.motor.Motor;
import com.lorriren.dosis.util.motor.MotorMoveException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class LSUWorker extends Thread implements Globals, MessageQue.MessageQueCallback {
    public enum LSUProcessState {

        START,
        POWERING_UP,
        HOMING_MOTORS,
        ESTOP_RESTART,
        CHECKING_STATUS,
        READY_TO_SERVE,
        GETTING_BLISTER_FROM_EOAT,
        WAITING_FOR_EOAT_DISENGAGE,
        WAITING_FOR_EOAT_CLEAR_REQUEST,
        DROPPING_BLISTER_AT_SEALER,
        GETTING_LID,
        PEELING_LID,
        STICKING_LID,
        SEALING,
        PRINTING_LABEL,
        STICKING_LABEL,
        GETTING_BLISTER_FROM_SEALER,
        DROPPING_BLISTER_AT_OUTPUT,
        MAINTENANCE
    };
    static Logger log;
    private LSUProcessState lsuState;
    private LSUProcessState resumeState; // used for resuming from abort

    public volatile int abortState;

    private boolean keepGoing = true;
    private boolean shuttingDown = false;

    private boolean finishEOATHandoff = false;
    private boolean doFinishSeal = false;

    private LabelSealerStatus procStatus;
    private MessageQue msgq;
    private SharedMem sharedMem;
    private BlockingQueue<BitResponse> bitMsgs = new LinkedBlockingQueue<>();
    private BlockingQueue<Integer> lsuMsgs = new LinkedBlockingQueue<>();
    private LabelSealerPositions lsuPositions;
    private Motor labelFlipper;
    private ExecutorService executor;
    private DbUtil dbFuncs = new DbUtil(Main.db.conn);
    private String dbErrorStatus = "Seal Error";
    private ThreadUtil concur;

    private String currentFillId = "";

    private boolean doPumpTimeout = false;

    private boolean labelFoundOnStartup = false;

    private boolean goToTheNextScript = false;

    /**
     * main run()
     */
    @Override
    public void run() {
        keepGoing = true; // start the RUN loop

        try {

            // The main loop's work is run through this pool of eight threads, so up to eight tasks
            // can run at once.
            executor = Executors.newFixedThreadPool(8);

            // An EStop can arrive during boot. It is acknowledged to bitmon before powering up,
            // and abortState is set to 7 so the later checks send no fatal alerts.
            if (procStatus.isSendEStopReady()) //IT happens on occasion that an EStop message will be sent concurrently with a system boot up.
            {

                log.info("Sending ESTOP LSF Ready to bitmon.");
                msgq.sendBitMonitorEStopCommandMessage(1);
                procStatus.setSendEStopReady(false);
                abortState = 7; // estop abort

            }

            // If the change to POWERING_UP is refused, this thread blocks here until keepGoing
            // turns true again. Nothing else in this method sets it, so another thread must set
            // it.
            if (!changeStateTo(LSUProcessState.POWERING_UP)) // wait here 
            {
                while (!keepGoing) {
                    concur.myPause(1000);
                }
            }

            // The initialized signal goes out only after power-up is accepted, so the supervisor
            // never sees an LSU that is not powered up.
            sharedMem.sendInitializedSignal(Main.superMonPid);  // tell the fill coord that the LSU is initialized.
            log.debug("Sent Initialized Signal.");

            // Clear any fills that might be in a bad state like canxloc, labeling or Sealing.
            log.debug("Starting up. Clearing any fill requests that were left in handoff, labeled or sealing when system went down.");
            // Any fill left half done by an earlier run is closed with the error status before any
            // new work is taken.
            dbFuncs.completeFillRequest(dbErrorStatus);
            currentFillId = "";

            // Outer loop: it alternates between the running loop (keepGoing true) and the
            // maintenance block below until shuttingDown is set.
            while (!shuttingDown) {

                if (!procStatus.areCommsConnected()) {
                    // If the motors cannot be reached, the system is stopped and this pass skips
                    // the running loop. Comms are retried on every outer pass, because the
                    // connected flag stays false.
                    if (!initMotorComm(Main.cfg.getLSUCommPort())) {
                        log.error("Could not talk to one or more motors.");
                        msgq.sendAlertMonitorFatalMessage(40001);
                        sharedMem.sendSystemStopSignal(Main.superMonPid);
                        keepGoing = false;
                        procStatus.setCommsConnected(false);
                    } else {
                        setMotorParameters();
                        enableMotorDrives();
                        procStatus.setCommsConnected(true);
                        keepGoing = true;
                    }
                }

                while (keepGoing) {

                    // Each running pass starts from a clean slate: notifications, pump, take-up
                    // and drive-enable timeouts are cleared, and the DB error status is reset.
                    clearNotify();

                    dbErrorStatus = "Seal Error";
                    stopMotorPumpTimeouts();
                    stopTakeUpTimeouts();
                    stopDriveEnableTimeout();

                    startMotors(); // This should occur automatically from a terminate and enter maintenance mode.

                    // Homing needs 48V. Without 48V it is skipped, and the later 48V check keeps
                    // the loop waiting.
                    if (!procStatus.areMotorsHomed() && sharedMem.getSystem48VStatus()) {
                        if (changeStateTo(LSUProcessState.HOMING_MOTORS)) {
                            enableMotorDrives();
                            sharedMem.setLSUDoorSafe(false); // moving motors.
                            log.debug("DoorSafe was set to false.");
                            if (!doStartup()) {
                                procStatus.setMotorsHomed(false);
                                keepGoing = false; // return to not running Main.loop.
                            } else {
                                procStatus.setMotorsHomed(true);
                                // After homing, a label still on the flipper stops the run. The
                                // alert is held back when this LSU is the EStop sender (abortState
                                // 7). The same 7 check guards every fatal alert below.
                                if (!isLabelReallyGone()) { // label still on flipper or not seen by sensors. Close gate or else.
                                    keepGoing = false; // return to not running Main.loop.
                                    getOutOfTheWay(false); // false not to move sealer plate.
                                    if (abortState != 7) // if not estop sender.
                                    {
                                        msgq.sendAlertMonitorFatalMessage(40014);
                                    }

                                }
                            }
                        } else {
                            log.info("Stopping due to user request.");
                            procStatus.setMotorsHomed(false);
                            keepGoing = false; // return to not running Main Loop.
                        }
                    }

                    startOutputBinTimer(); // In the case that the system was shutdown abnormally, the timer will spin itself up.

                    // finishEOATHandoff is only ever re-checked here. It stays true only while one
                    // message arrives from the queue (count 1, 5000 and 500 as passed). Otherwise
                    // the handoff counts as over.
                    if (finishEOATHandoff) // checking with lsuEOAT handoff returns only one message.
                    {

                        if (checkMsgQueue(1, 5000, 500)) {
                            finishEOATHandoff = true; // Still handing off blister to lsu after restart.
                        } else {
                            finishEOATHandoff = false; // no longer handing off to lsu.
                        }
                    }

                    // The full health check runs only on a fresh start. When resumeState is set,
                    // it is skipped and the interrupted cycle goes on.
                    if (resumeState == null) { // if the system is starting up after maintenance mode
                        if (changeStateTo(LSUProcessState.CHECKING_STATUS)) {

                            // The drop-off check is skipped while a handoff is being finished, so
                            // the drop-off is not homed twice. It also needs 48V and homed motors.
                            if (!finishEOATHandoff && !procStatus.isDropOffClear() && keepGoing && sharedMem.getSystem48VStatus() && procStatus.areMotorsHomed()) { // flag that will keep from homing drop off twice in the case of finishing handoff.
                                enableMotorDrives();
                                log.debug("Checking to see if Drop Off location is clear.");
                                try {
                                    if (isDropOffClear()) { // Safe to drop blister here.
                                        procStatus.setDropOffClear(true);
                                    } else // dropoff position has blister
                                    {
                                        keepGoing = false; // return to not running main Loop.
                                        if (abortState != 7) {
                                            log.error("Drop off error. Please fix");
                                            // When the blister is stuck, the sealer plate is moved
                                            // out of the way only if the roller is near its finish
                                            // position.
                                            if (isSealerRollerNearFinishPosition()) {
                                                getOutOfTheWay(true);
                                            } else {
                                                getOutOfTheWay(false);
                                            }
                                            msgq.sendAlertMonitorFatalMessage(40017);
                                        }

                                        // Clearing the receive queue stops pickup requests to the
                                        // EOAT until the fault is cleared.
                                        clearLsuRecieveQueue(); // Stop signaling eoat until cleared.
                                    }
                                } catch (MotorMoveException ex) {
                                    keepGoing = false;
                                    log.error("Could not move trolley to blister handoff.", ex);
                                    sendMotorFailAlert(ex);
                                }
                            }

                            if (!procStatus.isLidWiperGood() && keepGoing && sharedMem.getSystem48VStatus() && procStatus.areMotorsHomed()) {
                                enableMotorDrives();
                                if (isLidWiperEngaged()) { // Engaged
                                    procStatus.setLidWiperGood(true);
                                } else { // Disengaged!!!
                                    keepGoing = false; // return to not running main Loop.
                                    if (abortState != 7) {
                                        log.error("Lid wiper not engaged. Not able to continue.");
                                        msgq.sendAlertMonitorFatalMessage(40039);
                                    }

                                    clearLsuRecieveQueue(); // stop signaling eoat until fixed.
                                }
                            }
                        } else {
                            log.info("Stopping due to user request.");
                            keepGoing = false; // return to not running Main Loop.
                            procStatus.setDropOffClear(false);
                            procStatus.setLidStackGood(false);
                            procStatus.setLidWiperGood(false);
                        }

                        // orphan label reset block
                        if (!isLabelGone()) { // check label flipper, printer exit path and sealers. Seen by sensor.
                            keepGoing = false; // return to not running main Loop.
                            if (abortState != 7) {
                                log.error("Label still on printer. Please remove before continuing.");
                                msgq.sendAlertMonitorFatalMessage(40015);
                            }

                        }

                        if (!isSealerPlateEmpty()) { // check sealer heaterplate
                            keepGoing = false; // return to not running main Loop.
                            if (abortState != 7) {
                                log.error("Blister on sealer plate. Please remove before continuing.");
                                if (procStatus.areMotorsHomed() && sharedMem.getSystem48VStatus()) {
                                    enableMotorDrives();
                                    if (isSealerRollerNearFinishPosition()) {
                                        getOutOfTheWay(true);
                                    } else {
                                        getOutOfTheWay(false);
                                    }
                                    disableMotorDrives(false); // keeps O3 on
                                }
                                msgq.sendAlertMonitorFatalMessage(40016);
                            }

                        } else if (labelFoundOnStartup && Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                            labelFlipper.sendMotorCommand("O4 1");
                            concur.myPause(1000);
                            if (Integer.valueOf(labelFlipper.getMotorVal("I2")) == 1) {
                                log.error("User did not remove label from flipper after found on startup. Please remove.");
                                labelFoundOnStartup = true;
                                keepGoing = false; // return to not running main Loop and try again.
                                getOutOfTheWay(false);
                                if (abortState != 7) {
                                    msgq.sendAlertMonitorFatalMessage(40014);
                                }

                            } else {

                                log.debug("OK. Label found at startup is gone now.");
                                labelFoundOnStartup = false;
                                labelFlipper.sendMotorCommand("O4 0");

                            }

                        }

                        // Out of lids counts only when the lid stack was judged good. A stack
                        // marked not good is left for the maintenance path to reset.
                        if (!sharedMem.getLSUHasLids() && procStatus.isLidStackGood()) { // is lid stack here?
                            keepGoing = false; // return to not running Main Loop.
                            if (abortState != 7) {
                                log.error("Out of Lids. Please add more lids to continue.");
                                msgq.sendAlertMonitorFatalMessage(40018);
                            }

                        }
                    }

                    if (keepGoing && sharedMem.getSystem48VStatus()) {
                        // A resumed cycle enters the running section even if the change to
                        // READY_TO_SERVE is refused.
                        if (changeStateTo(LSUProcessState.READY_TO_SERVE) || resumeState != null) { // enter running Main Loop.
                            sharedMem.setLSUInMaintenance(false); // resume normal running.
                            sharedMem.setLSUDoorSafe(true); // can always open the lsu door to get in.
                            if (resumeState == null) {
                                currentFillId = "";
                            }
                            goToTheNextScript = false;
                            log.debug("DoorSafe was set to true.");
                            log.info("Starting label sealer processing.");
                            dbFuncs.cleanInternalLabelQueue();

                            // On a fresh start, any open fill is closed with the error status. A
                            // resumed fill is kept.
                            if (resumeState == null) {

                                dbFuncs.completeFillRequest(dbErrorStatus);
                            }

                            disableMotorDrives(false);
                            checkOutputBinFull(); // Check to see if the blister is at output at startup.
                            // A failed trolley homing is ignored here. The next motor move reports
                            // its own failure.
                            try {
                                trolleyGoHome(); // go home because trolley drive went off maintence.
                            } catch (MotorMoveException ex) {
                            };

                            sharedMem.sendSystemRunningSignal(Main.superMonPid);
                            log.debug("System Running Signal was sent.");

                            // Pending door or EStop requests win over new work. Dropping keepGoing
                            // hands control to the maintenance block, which sends the ready reply.
                            if (procStatus.isSendDoorReady() || procStatus.isSendEStopReady()) {
                                if (procStatus.isSendDoorReady()) {
                                    log.debug("Need to prepare to open the LSU door due to user request.");
                                    keepGoing = false; // return to noy running Main Loop.
                                    continue;
                                } else {
                                    log.debug("Need to prepare for EStop due to user request.");
                                    keepGoing = false; // return to noy running Main Loop.
                                    continue;
                                }
                            } else {
                                // Work starts when a handoff is being finished, when a cycle is
                                // resumed, or when a pickup request arrives (wait argument 0).
                                if (finishEOATHandoff || resumeState != null || concur.waitMsgQueue(lsuMsgs, 0)) { // got message pull blister from eoat request.
                                    log.info("Pickup request message received from fill coordinator.");

                                    if (!reloadXmlValues()) {
                                        log.error("Unable to load config settings. Bad setting in config file.");
                                        dbFuncs.completeFillRequest(dbErrorStatus);
                                        keepGoing = false;
                                        continue;
                                    }

                                    sharedMem.setLSUDoorSafe(false);
                                    log.debug("DoorSafe was set to false.");
                                    if (sealAndLabelBlister()) { // Sealing successful. Onward!!!
                                        log.info("Blister labelled and sealed. Onward!!!");
                                    } else { // not successfully sealed.
                                        // When the card is gone, the fill is dropped and the loop
                                        // goes straight on to the next script without entering
                                        // maintenance.
                                        if (goToTheNextScript) { // card was dep gone. Go to next script immediately.
                                            log.info("Current fill is invalidated because the card disappeared. Moving on.");
                                            currentFillId = "";
                                            dbFuncs.cleanInternalLabelQueue();
                                            dbFuncs.completeFillRequest(dbErrorStatus);
                                            goToTheNextScript = false;
                                            keepGoing = true;
                                            continue;
                                        }
                                        keepGoing = false; // stop processing and attempt to fix.
                                        shutdownTasks();
                                        // The heater plate is also shut down unless doPumpTimeout
                                        // was set by the failed cycle. The flag is then cleared
                                        // for the next cycle.
                                        shutdownMotors(!doPumpTimeout); // shut down ALL motors except for heater plate if no label on plate.
                                        doPumpTimeout = false;
                                        startMotors();
                                        enableMotorDrives();
                                        try {
                                            trolleyGoHome();
                                            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {

                                                labelFlipper.moveToAbsolutePosition(lsuPositions.getLabelFlipperHome());
                                            }
                                        } catch (MotorMoveException ex) {
                                        };
                                        disableMotorDrives(true);
                                        if (resumeState == null) {
                                            dbFuncs.cleanInternalLabelQueue();
                                            currentFillId = "";
                                            // A failure before handoff reports the error to the
                                            // fill coordinator. A failure after handoff completes
                                            // the fill as "Normal".
                                            if (!procStatus.isOrderReqComplete()) { // PRE hand off error.
                                                dbFuncs.completeFillRequest(dbErrorStatus); // pass along the error to fill coord.
                                            } else { // post handoff error, Put on script queue for completion. Fill coord should skip loading ther next blister for the patient.
                                                dbFuncs.completeFillRequest("Normal");
                                            }
                                        }
                                    }
                                } else {
                                    // got empty or error msg from queue.
                                    log.debug("Waiting for blister dropoff request interrupted. Setting current script to seal error.");
                                    // An empty or failed wait still closes the current fill as an
                                    // error, so the coordinator does not wait on it.
                                    dbFuncs.completeFillRequest(dbErrorStatus);
                                }
                            }
                        } else { // NOT going to Main Run Loop. Changed state was false!
                            continue; // jump back to top of while loop, not processing, might shutdown.
                        }
                    } else {  // not keep going or 48V is not on.
                        if (!sharedMem.getSystem48VStatus()) {
                            log.debug("Power for 48V is down. Waiting for it to come back.");
                            concur.myPause(1000);
                        }
                        continue; // back to top of loop, some sysItem is bad.
                    }
                } // end of run loop for MAIN Loop.

                if (!keepGoing) {
                    // not running main Loop way enter maintenance mode or handle user requests.
                    if (lsuState != LSUProcessState.MAINTENANCE) {
                        log.debug("LabelSealer in Maintenance mode.");
                        sharedMem.sendSystemStopSignal(Main.superMonPid);
                        log.debug("Sent System Stop Signal");
                        startMotors(); // You have to be able to move an E-Stopped trolley drive.
                        enableMotorDrives();

                        // abortState 6 pauses the system. 7 is an EStop and 8 clears the lid,
                        // drop-off and wiper flags. Every other value sends only the stop signal
                        // above.
                        if (abortState == 6) { // pause.
                            sharedMem.sendSystemPauseSignal(Main.superMonPid);
                            log.debug("Sent System Pause Signal.");
                        } else {
                            if (abortState == 7) {

                                sharedMem.sendSystemStopSignal(Main.superMonPid);
                                log.debug("Sent System Stop Signal");

                            } else if (abortState == 8) {

                                procStatus.setLidStackGood(false);
                                procStatus.setDropOffClear(false);
                                procStatus.setLidWiperGood(false);
                                sharedMem.sendSystemStopSignal(Main.superMonPid); // need because 48V Monitor is not running.
                                log.debug("Sent System Stop Signal");
                            }

                        }

                        sharedMem.setLSUInMaintenance(true);

                        sharedMem.setLSUDoorSafe(true); // secure the tobg. It might have been moving the gate meanwhile.
                        log.debug("DoorSafe was set to true.");

                        doFinishSeal = false;
                        // An abort during sealing, printing or sticking of the label must finish
                        // the seal when the door is prepared, since those steps cannot be undone.
                        if (lsuState == LSUProcessState.SEALING || lsuState == LSUProcessState.PRINTING_LABEL || lsuState == LSUProcessState.STICKING_LABEL) {
                            doFinishSeal = true; // no step before the sticking can be aborted
                        }

                        clearLsuRecieveQueue(); // Stop signaling eoat until fixed.
                        lsuState = LSUProcessState.MAINTENANCE;
                        disableMotorDrives(true);
                    }

                    concur.myPause(1000); // slow reacting time of loop turning on and off.

                    // The door-ready reply is sent only after the motors are parked and the door
                    // is marked safe. The lid state is reset on the assumption that the operator
                    // will change the lids.
                    if (procStatus.isSendDoorReady()) {
                        if (procStatus.areMotorsHomed()) { // pull back from door.
                            // move socket and seal plate to open event here based on abortState.
                            sharedMem.setLSUDoorSafe(false); // moving motors.
                            log.debug("DoorSafe was set to false.");
                            enableMotorDrives();

                            getOutOfTheWay(doFinishSeal); // moves motors.
                            doFinishSeal = false;
                            sharedMem.setLSUDoorSafe(true);
                            log.debug("DoorSafe was set to true.");
                            disableMotorDrives(false); // keep O3 on
                        }
                        procStatus.setLidStackGood(false); // Assuming the lids stack has been removed.  All error status are cleared.
                        procStatus.setDropOffClear(false); //Incase the lid stack was removed and something fell in it.
                        procStatus.setLidWiperGood(false); // change status to false to reflect removed lid stack. 
                        resetLidCount(); // reset lid count to zeor. Assuming the lids have been changed out.
                        sharedMem.setLSUHasLids(true);

                        clearLsuRecieveQueue(); // Stop signaling eoat until in maintenance mode.

                        log.info("Sending LSFD_LSF_READY message to bitmonitor.");
                        // Argument 3 is the LSFD_LSF_READY reply to bitmon, as the log line above
                        // names it.
                        msgq.sendBitMonitorLsfDoorCommandMessage(3);
                        procStatus.setSendDoorReady(false); // assuming door is open. 
                    }

                    if (procStatus.isSendEStopReady()) {
                        log.info("Sending ESTOP LSF Ready to bitmon.");
                        msgq.sendBitMonitorEStopCommandMessage(1);
                        procStatus.setSendEStopReady(false);
                    }
                }
            } // while wait for it be ready to shut down.

        } catch (Exception ex) {
            log.error("An unhandled exception occurred.", ex);
            msgq.sendAlertMonitorFatalMessage(40033);
            sharedMem.sendSystemStopSignal(Main.superMonPid);
            log.debug("Sent System Stop signal.");
        } finally {

            log.info("LabelSealer is Shutting Down in Finally Clause. Should not see this.");
            LSUShutdown();
            // The finally block always shuts the LSU down and exits the process, so there is no
            // path back after run() ends.
            System.exit(0); // makes sure the process exits.
        }
    }

    public void BSFcommandMessageReceived(int diagCmd) {
        throw new UnsupportedOperationException("Not supported.");

    }

    @Override
    public void BitMonitorResponseReceived(int command, boolean data) {

        log.debug("Bitmon Response received: Cmd=" + String.valueOf(command) + " / Data=" + String.valueOf(data));
        bitMsgs.add(new BitResponse(command, data));
    }

    @Override
    public void QueueShutdown() {
        log.info("LabelSealer Shut down due to QueueShutdown being called. Message Queue went away.");
        LSUShutdown();
        System.exit(0); // makes sure the process exits.
    }

}
