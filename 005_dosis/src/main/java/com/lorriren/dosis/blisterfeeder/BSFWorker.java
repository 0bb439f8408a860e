/*
 * Drives a blister feeder that lifts blister cards off a stack and hands them to an end-of-arm
 * tool (EOAT). It has one vertical motor with a gripping solenoid switched by "O4", plus an
 * optional horizontal axis switched through bit-monitor command bits. run connects the motor,
 * homes it and measures the stack, then blocks on bsfMsgs for a pickup (0) or prestage (30)
 * request. getBlister then waits on the same queue for clear (1) and disengage (2), either of
 * which a cancel (16) can replace. Message-queue callbacks fill bsfMsgs and bitMsgs, set
 * abortState and keepGoing, and interrupt the worker while it is blocked. In MAINTENANCE the
 * command callback runs jog, teach and calibration actions directly or on a three-thread executor,
 * and shared memory carries safe-travel, door, stock and signal flags to the rest of the system.
 */
package com.lorriren.dosis.blisterfeeder;

import com.lorriren.dosis.extipc.BitResponse;
import com.lorriren.dosis.ipc.AlertLogger;
import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.motor.AsyncMotorMoveRelativeTask;
import com.lorriren.dosis.util.motor.AsyncMotorMoveTask;
import com.lorriren.dosis.util.motor.Motor;
import com.lorriren.dosis.util.motor.MotorComm;
import com.lorriren.dosis.util.motor.MotorHelperFuncs;
import com.lorriren.dosis.util.motor.MotorMoveException;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Blister Feeder worker thread for the BSF motor.
 */
public class BSFWorker extends Thread implements Globals, MessageQue.MessageQueCallback {

    /**
     * Static, but assigned by each constructor call, so it holds the logger from the most recently
     * built worker and is null before the first one exists.
     */
    static Logger log;
    /**
     * Upper bound on pick attempts in retrieveBlister; it also sets how fast each depth step grows
     * there, since the step multiplier is BSF_RETRIES minus the remaining count.
     */
    private static final int BSF_RETRIES = 50;
    /**
     * Timeout value handed to ThreadUtil.getTaskResult when resetMotorAndTask waits for a previous
     * maintenance task before deciding whether to cancel it.
     */
    private static final int BSF_MOVE_TIMEOUT = 20;
    /**
     * Default pause in milliseconds between bit-monitor reads in checkUntilBitEquals.
     */
    private static final int BIT_CHECK_INTERVAL = 500;
    /**
     * checkBitMonBit polls once and then retries three times, so a read with no reply blocks for
     * up to four polls, about 8000 ms.
     */
    private static final int BIT_QUEUE_TIMEOUT = 2000;// milliseconds
    /**
     * Last alert number from AlertMessageReceived; volatile so the worker loop sees values written
     * by the callback. Value 7 (stop request) blocks state changes in changeStateTo and ends
     * retries in retrieveBlister; 6 and 7 choose the pause or stop signal when the worker enters
     * maintenance.
     */
    public volatile int abortState;// user input tracking
    /**
     * Read by the message callbacks: in MAINTENANCE they act on commands directly, in any other
     * state they only queue requests for the worker thread.
     */
    private BSFProcessState bsfState;// current state of BSF worker thread
    /**
     * Controls the inner serving loop of run. Alerts, door events and failures clear it, which
     * drops the worker into the maintenance branch. A resume alert sets it again, and so does a
     * door closing while continueAfterDoorClose is set.
     */
    private boolean keepGoing = true;
    /**
     * Set once by BSFShutdown; it turns repeat shutdown calls into no-ops and ends the outer loop
     * of run.
     */
    public boolean shuttingDown = false;
    /**
     * True only while the worker is blocked in bsfMsgs.take(). The door monitor, the pump timer
     * and the pause, stop and door alerts interrupt the thread only while it is set, so they do
     * not break into a motor move.
     */
    private boolean isWaiting = false;
    /**
     * When true and 48 V is present, the serving loop runs the full startup with homing. It is
     * cleared after a successful startup and set again after failures, or when the door is opened
     * while door-safe is set.
     */
    private boolean homeMotors = true;
    private boolean commsConnected = false;
    /**
     * Set by a door-open alert outside maintenance. The maintenance branch of run then sends the
     * door-ready messages once, and isSafeToMove gives up waiting while it is set.
     */
    private boolean sendDoorReady = false;
    /**
     * Set by an e-stop alert outside maintenance. run sends the e-stop-ready message once the
     * worker reaches maintenance, or at the start of run, and then clears it.
     */
    private boolean sendEStopReady = false;
    /**
     * Set when the door opens while door-safe is false; the maintenance branch resumes serving
     * once the door reads closed again.
     */
    private boolean continueAfterDoorClose = false;
    /**
     * Set by the two-value waitBSFQueue when the cancel value arrives instead of the awaited one.
     * getBlister reads it to tell a cancel from an interrupt, and clears it when it does.
     */
    private boolean requestCancelled = false;
    /**
     * Copied from the config in the constructor; later reloads of bsfConfig do not change this
     * field.
     */
    private boolean bumpUpBeforeExtend = true;
    private MessageQue msgq;
    private SharedMem sharedMem;
    /**
     * Bit-monitor replies, added by BitMonitorResponseReceived and taken by checkBitMonBit in
     * arrival order.
     */
    private BlockingQueue<BitResponse> bitMsgs = new LinkedBlockingQueue<>();
    /**
     * Request codes for the worker: 0 pickup, 30 prestage, 1 clear, 2 disengage, 16 cancel.
     * BSFcommandMessageReceived adds them, the wait methods and isBlisterRequestPending take them,
     * and the maintenance and door paths clear the queue.
     */
    private BlockingQueue<Integer> bsfMsgs = new LinkedBlockingQueue<>();
    public MotorComm motorComm;
    private Motor bsfVertical;
    private DbConfig bsfConfig;
    private DbConfig bsfStatusUpdate;
    /**
     * Maintenance motion task on the vertical axis; resetMotorAndTask waits on it or cancels it
     * before a new task replaces it.
     */
    private FutureTask<Boolean> bsfVerticalTask;
    /**
     * Horizontal-axis extend or retract task started by maintenance commands 5 and 6.
     */
    private FutureTask<Boolean> iTask;
    /**
     * Door monitor task running checkBSFDoorClosed; didDoorOpen reads its result and restarts it.
     */
    private FutureTask<Boolean> sensorTask;
    /**
     * Created in run with three threads and replaced by shutdownTasks after each shutdown of the
     * old pool.
     */
    private ExecutorService executor;
    private ThreadUtil concur;
    /**
     * Vertical travel in inches to the top card; a larger value means travel further toward the
     * stack. Zero or below means unknown and forces a re-measure. Each delivered card adds one
     * card thickness, and the value is clamped at max safe travel.
     */
    private double stackDepth = 0;
    /**
     * Raw motor position text captured by maintenance command 24 and compared with the current
     * position by command 25.
     */
    private String bsfStackPushStart = "";
    /**
     * Set when a specific fatal alert was raised during a pick, so callers of getBlister skip the
     * generic 50005 alert; it is reset after each use.
     */
    private boolean alreadySentAlert = false;
    /**
     * True while serving a prestage request (30). The card is picked without waiting for EOAT safe
     * travel and then held at handoff until a pickup request (0) arrives.
     */
    private boolean preStageBlister = false;
    /**
     * Timer that drops a held card after five minutes without a clear request; it is replaced on
     * each start and cancelled after the wait ends.
     */
    private Timer pumpTimer;

    /**
     * Indicate the state of the BSF processing within the main worker thread
     */
    public enum BSFProcessState {

        /**
         * Initial state, set by the constructor.
         */
        START,
        POWERING_UP,
        /**
         * Set while run performs the homing startup.
         */
        CHECKING_SYSTEM,
        /**
         * Idle state in which the worker waits on bsfMsgs; door alerts interrupt that wait only in
         * this state.
         */
        READY_TO_SERVE,
        GETTING_BLISTER,
        RETURNING_WITH_BLISTER,
        /**
         * Card held at handoff. A stop alert does not interrupt the thread in this state or in
         * DROPPING_OFF_BLISTER.
         */
        READY_TO_DROP_OFF,
        DROPPING_OFF_BLISTER,
        WAITING_FOR_DISENGAGE,
        /**
         * Entered by run when keepGoing drops. Only in this state do the callbacks run jog, teach
         * and calibration commands.
         */
        MAINTENANCE;
    }

    /** Creates a new instance of BSF Worker */
    public BSFWorker() {
        log = Logger.getLogger(this.getClass().getName());
        // Two config objects share the same tag. bsfConfig holds motion settings and positions;
        // bsfStatusUpdate, on the status database, receives the LOW_BLISTERS and HAS_BLISTERS
        // flags.
        bsfConfig = new DbConfig(Main.db, Main.cfg.dosisSet.getDafeTag());// BSF Config init
        bsfStatusUpdate = new DbConfig(Main.db_status, Main.cfg.dosisSet.getDafeTag());// BSF Status init
        concur = new ThreadUtil();// Generic util for threading

        if (bsfConfig.isBumpUpBeforeExtend()) {
            bumpUpBeforeExtend = true;
        } else {
            bumpUpBeforeExtend = false;
        }
        // Starts the queue with this object as its callback, so command, data, bit and alert
        // messages can arrive from here on.
        initMessageQue();// IPC
        // Shared memory carries the door, safe-travel, blister-stock and supervisor-signal flags
        // used throughout the worker.
        sharedMem = new SharedMem(1, false);// Shared Memory block for persistant data and states
        // Initialize the processor state to be the beginning
        bsfState = BSFProcessState.START;

        // 1 is the resume alert value, so changeStateTo and the stop checks start out in the
        // running condition.
        abortState = 1;
        // Start Alert Logging
        if (!AlertLogger.setupAlertLogger(7)) {
            log.error("Failure to obtain AlertLogger!");
        }
    }

    /*
     * =======================================================================
     * Initialization methods and system communication.
     * =======================================================================
     */
    /**
     * Initialize the IPC message system
     */
    private void initMessageQue() {
        // Starts the queue so that it begins delivering messages to this object's callback
        // methods.
        msgq = new MessageQue(this, 1);
        msgq.start();
    }

    /**
     * Copy any config file changes to the motor controller
     */
    private void initBlisterFeederMotorParameters() {
        // Fills the Motor object from the current bsfConfig. The reload paths call
        // setMotorParameters right after it, so the drive is stopped, rewritten and restarted with
        // the refreshed values.
        bsfVertical.motorSerial = motorComm;
        bsfVertical.setMotorName(bsfConfig.getBsfAxisSettings().getMotorName());
        // The travel direction is passed to the motor as the text True or False.
        String posTravel = "False";
        if (bsfConfig.getBsfAxisSettings().isPositiveTravel()) {
            posTravel = "True";
        }
        bsfVertical.setTravelDirection(posTravel);
        bsfVertical.setMaxVelocity(bsfConfig.getBsfAxisSettings().getMaxVelocity());
        bsfVertical.setEncoderDeadband(bsfConfig.getBsfAxisSettings().getEncoderDeadband());
        bsfVertical.setInchConversion(bsfConfig.getBsfAxisSettings().getInchConversion());
        bsfVertical.setInitialVelocity(bsfConfig.getBsfAxisSettings().getInitialVelocity());
        // Min and max safe travel are set in inches; getMaxSafeTravel is later compared with
        // stackDepth, which is also in inches.
        bsfVertical.setMinSafeTravel(bsfConfig.getBsfMinSafeTravelInch());
        bsfVertical.setMaxSafeTravel(bsfConfig.getBsfMaxSafeTravelInch());
        bsfVertical.setAcceleration(bsfConfig.getBsfAxisSettings().getAcceleration());
        bsfVertical.setDeceleration(bsfConfig.getBsfAxisSettings().getDeceleration());
        bsfVertical.setRunCurrent(bsfConfig.getBsfAxisSettings().getRunCurrent());
        bsfVertical.setHoldCurrent(bsfConfig.getBsfAxisSettings().getHoldCurrent());
        bsfVertical.setStallFactor(bsfConfig.getBsfAxisSettings().getStallFactor());
        bsfVertical.setRotorStall(bsfConfig.getBsfAxisSettings().getRotorStall());
        bsfVertical.setInput1(bsfConfig.getBsfAxisSettings().getIO1());
        bsfVertical.setInput2(bsfConfig.getBsfAxisSettings().getIO2());
        bsfVertical.setInput3(bsfConfig.getBsfAxisSettings().getIO3());
        bsfVertical.setInput4(bsfConfig.getBsfAxisSettings().getIO4());
    }

    /*
     * =======================================================================
     * Shutdown methods.
     * =======================================================================
     */
    /**
     * Command the motor to stop all motion.
     */
    private void shutdownMotors() {
        // Errors are logged and swallowed so that the e-stop handling calling this still goes on
        // to cancel tasks and interrupt the thread.
        try {
            bsfVertical.stopMotor();
        } catch (Exception ex) {
            log.error("An exception occurred while shutting down motor.", ex);
        }
    }

    /**
     * Cancels the three async tasks with interruption so a running move or door watch is asked to
     * stop; failures in cancelling are logged and do not prevent the executor swap below.
     */
    private void shutdownTasks() {
        try {
            if (iTask != null) {
                iTask.cancel(true);
            }
            if (sensorTask != null) {
                sensorTask.cancel(true);
            }
            if (bsfVerticalTask != null) {
                bsfVerticalTask.cancel(true);
            }
        } catch (Exception ex) {
            log.error("An exception occurred while cancelling async tasks.", ex);
        }
        // shutdown() refuses new work but lets running tasks finish, so a fresh three-thread pool
        // is created; later maintenance commands and the door monitor would otherwise have no
        // executor to run on.
        try {
            iTask = null;
            sensorTask = null;
            bsfVerticalTask = null;
            // shutdown any currently running threads before replacing the executor
            executor.shutdown();
            executor = null;
            executor = Executors.newFixedThreadPool(3);// creates a pool of 3 threads
        } catch (Exception ex) {
            log.error("An exception occurred while shutting down executor.", ex);
        }
    }

    /**
     * Runs on the pump timer thread. It releases the card and, if the worker is blocked waiting
     * for the clear request, interrupts it. That wait then returns false without requestCancelled
     * set, so getBlister sends the clear NACK (13).
     */
    private void cancelBlisterDropoff() {
        log.debug("Pumps timed out waiting for dropoff request. Dropping card.");
        bsfVertical.sendMotorCommand("O4 0");// de-energize solenoid
        if (isWaiting) {
            interrupt();
        }
    }

    private void startMotorPumpTimeout() {
        // 1000 * 60 * 5 = 300000 ms.
        int numberOfMillisecondsInTheFuture = 1000 * 60 * 5;// five minutes
        Date timeToRun = new Date(System.currentTimeMillis() + numberOfMillisecondsInTheFuture);
        // Only one timeout is pending at a time; an older timer is cancelled before the new one is
        // made.
        if (pumpTimer != null) {
            pumpTimer.cancel();
        }
        pumpTimer = new Timer();
        // Exceptions are caught inside the task because an uncaught one would end the Timer's
        // thread.
        pumpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    cancelBlisterDropoff();
                } catch (Exception ex) {
                    log.error("cancelBlisterDropoff() call failed...", ex);
                }
            }
        }, timeToRun);
    }

    private void stopMotorPumpTimeout() {
        // Cancelling also ends the timer's thread; the null check covers a stop before any start.
        if (pumpTimer != null) {
            pumpTimer.cancel();
        }
    }

    /**
     * Called before each new maintenance move. An earlier task gets BSF_MOVE_TIMEOUT to finish and
     * is cancelled unless it reports success; then the motor is stopped. driveEnable sits in
     * finally, so the drive is enabled even when stopping throws.
     */
    private void resetMotorAndTask(FutureTask<Boolean> task, Motor mt) {
        try {
            log.debug("Resetting motor and task for " + mt.getMotorName());
            if (task != null) {
                log.debug("in reset, task was not null.");
                if (!concur.getTaskResult(task, BSF_MOVE_TIMEOUT)) {
                    log.debug("in reset, getTaskResult was false. Cancelling task");
                    task.cancel(true);
                }
            }
            mt.stopMotor();
        } catch (Exception ex) {
            log.error("An exception happened trying to reset motor and task.", ex);
        } finally {
            mt.driveEnable();
        }
    }

    /**
     * Tasks are cancelled first so none keeps commanding the motor, then the motor stops, the
     * solenoid releases and the serial link closes. Shared memory is cleaned up in finally, even
     * when the serial steps throw. run's finally block and QueueShutdown both call this;
     * shuttingDown makes a second call only log.
     */
    public void BSFShutdown() {
        log.info("BSFShutdown was called.");
        if (shuttingDown) {
            log.info("Shutdown already called. Currently shutting down.");
        } else {
            shuttingDown = true;
            shutdownTasks();

            try {
                bsfVertical.stopMotor();
            } catch (Exception ex) {
                log.error("An exception occurred while stopping motors in shutdown.", ex);
            }

            try {
                bsfVertical.sendMotorCommand("O4 0");// de-energize solenoid

                motorComm.disconnect();
            } catch (Exception ex) {
                log.error("An error occurred while shutting down and disconnecting comms.", ex);
            } finally {
                sharedMem.cleanupSharedMem();
            }
        }
    }

    /*
     * =======================================================================
     * Functional methods.
     * =======================================================================
     */
    private boolean retrieveBlisterForTrain() throws MotorMoveException {
        // Training sequence for maintenance command 18. It re-measures the stack without waiting
        // for safe travel and makes a relative move of 1 in the negative travel direction. It then
        // grips at stackDepth and carries the card to handoff. It returns true only if both the
        // pick and the return succeed, and the card stays gripped at handoff.
        boolean retval = false;

        resetStackDepth(true);
        // move up to have a safe grab point
        bsfVertical.moveToRelativePosition(bsfVertical.getNegativeTravel(), "1", false);
        if (gettingBlister(true) && returningBlister()) {
            retval = true;
        }
        return retval;
    }

    /**
     * Training step for command 21: after the optional small lift it extends the horizontal axis.
     * With that axis disabled in config it reports success without moving anything.
     */
    private boolean extendBlisterForTrain() throws MotorMoveException {
        boolean retval = false;
        if (bumpUpBeforeExtend) {
            // bump up a little before extending
            bsfVertical.moveToRelativePosition(bsfVertical.getNegativeTravel(), "0.1", false);
        }

        if (bsfConfig.isUseIAxis()) {
            if (isHorizMotorOut()) {// make sure it is physically extended
                retval = true;
            }
        } else {
            retval = true;// axis disabled
        }
        return retval;
    }

    /**
     * Main method called when getting a blister
     *
     * @return
     */
    private boolean getBlister() {
        // Runs one pick-and-hand-off cycle for the serving loop. Manual stops and a cancel before
        // the clear request return true, so callers do not treat them as faults. Coordinator codes
        // used: 8 ready ACK, 9 ready NACK, 13 clear NACK; dropoffBlister sends 12 (clear ACK).
        boolean retval = false;
        boolean ignoreSafeTravel = false;
        bsfState = BSFProcessState.GETTING_BLISTER;
        // Clears earlier drive error and stall state, so the stall reading checked in
        // gettingBlister reflects only this pick.
        bsfVertical.clearError();// reset any previous error
        bsfVertical.resetStall();

        try {
            // A prestage pick does not wait for EOAT safe travel before moving to the stack.
            if (preStageBlister) {// prestage signal
                ignoreSafeTravel = true;// set to ignore safe travel during retrieval
            }

            if (retrieveBlister(ignoreSafeTravel)) {// got a card
                if (preStageBlister) {// got a card during a blister prestage request
                    // The card is at handoff; the prestage path now blocks for the pickup request
                    // (0). If that wait is interrupted, or returns false at once in debug mode,
                    // the card goes back onto the stack and the arm homes, with no message to the
                    // coordinator.
                    if (!waitBSFQueue(0)) {// blister pickup request
                        log.info("Stopping due to user request. Putting card back on stack.");
                        goToStackDepth(false);
                        bsfVertical.sendMotorCommand("O4 0");// de-energize solenoid
                        bsfVertical.moveToAbsolutePosition(String.valueOf(bsfConfig.getBsfHome()));
                        retval = true;
                        return retval;
                    }
                    preStageBlister = false;// request received, reset flag to normal
                }
                // A stop request (abortState 7) blocks this state change. The card then goes back
                // onto the stack, the solenoid releases and the arm homes before the ready NACK
                // (9) is sent.
                if (!changeStateTo(BSFProcessState.READY_TO_DROP_OFF)) {
                    log.info("Stopping due to user request. Putting card back on stack.");
                    goToStackDepth(false);
                    bsfVertical.sendMotorCommand("O4 0");// de-energize solenoid
                    bsfVertical.moveToAbsolutePosition(String.valueOf(bsfConfig.getBsfHome()));
                    log.debug("Sending FC_BLISTER_READY_NACK to Fill Coordinator.");
                    msgq.sendFillCoordinatorMessage(9);
                    retval = true;// not really an error, just a manual stop request
                } else {
                    log.info("Bister retrieved. sending ready ack to EOAT");
                    // The ready ACK tells the coordinator the card is at handoff. From here the
                    // five-minute pump timeout guards the wait for the clear request (1) or a
                    // cancel (16).
                    msgq.sendFillCoordinatorMessage(8);
                    // Wait for clear request from EOAT
                    log.info("Waiting for BSF Clear Request or Cancel.");
                    startMotorPumpTimeout();
                    if (waitBSFQueue(1, 16)) {
                        log.info("Clear request received. Dropping off blister.");
                        bsfState = BSFProcessState.DROPPING_OFF_BLISTER;
                        if (dropoffBlister()) {
                            bsfState = BSFProcessState.WAITING_FOR_DISENGAGE;
                            log.info("Waiting for disengage request ack or cancel from EOAT");
                            // After the drop the worker waits for disengage (2); a cancel or an
                            // interrupt here makes the cycle return false.
                            if (waitBSFQueue(2, 16)) {
                                log.info("EOAT disengaged. ready to serve.");
                                retval = true;
                            } else {
                                log.error("EOAT disengage failed.");
                            }
                        } else {
                            log.error("Failed to drop off blister.");
                        }
                    } else if (requestCancelled) {
                        requestCancelled = false;// reset the flag
                        log.info("Blister request cancelled due to stop. No alert should be sent.");
                        retval = true;// not really an error, just a manual stop request
                    } else {
                        // abortState 7 means a user stop, which is not treated as a failure, but
                        // the coordinator still gets the clear NACK (13).
                        if (abortState == 7) {
                            log.info("Stopping due to user request. No alert should be sent.");
                            retval = true;// not really an error, just a manual stop request
                        } else {
                            log.error("Failed to retrieve blister.");
                        }
                        log.debug("Sending FC_BLISTER_CLEAR_NACK to Fill Coordinator.");
                        msgq.sendFillCoordinatorMessage(13);
                    }
                    // Reached on each path after the wait that does not throw, so the timeout
                    // cannot fire into a later cycle.
                    stopMotorPumpTimeout();
                }
            } else {// did not get a card
                // No card was retrieved. A user stop counts as success and anything else as
                // failure; either way the coordinator gets the ready NACK (9).
                if (abortState == 7) {
                    log.info("Stopping due to user request. No alert should be sent.");
                    retval = true;// not really an error, just a manual stop request
                } else {
                    log.error("Failed to retrieve blister.");
                }
                log.debug("Sending FC_BLISTER_READY_NACK to Fill Coordinator.");
                msgq.sendFillCoordinatorMessage(9);
            }
        } catch (MotorMoveException ex) {
            log.error("Failure during motor move.", ex);
            // The NACK depends on how far the cycle got. Up to READY_TO_DROP_OFF it is the ready
            // NACK (9), during the drop the clear NACK (13), and in WAITING_FOR_DISENGAGE neither
            // is sent. Fatal alert 50003 is always raised here, and alreadySentAlert is set so
            // callers do not add 50005.
            if (bsfState == BSFProcessState.GETTING_BLISTER
                    || bsfState == BSFProcessState.RETURNING_WITH_BLISTER || bsfState == BSFProcessState.READY_TO_DROP_OFF) {
                log.debug("Sending FC_BLISTER_READY_NACK to Fill Coordinator.");
                msgq.sendFillCoordinatorMessage(9);
            }
            if (bsfState == BSFProcessState.DROPPING_OFF_BLISTER) {
                log.debug("Sending FC_BLISTER_CLEAR_NACK to Fill Coordinator.");
                msgq.sendFillCoordinatorMessage(13);
            }
            AlertLogger.fatal(50003, "Motor Move Failure during getBlister()");
            alreadySentAlert = true;
        }
        return retval;
    }

    /**
     * Sends a read request for the bit and waits for the next reply on bitMsgs, polling up to four
     * times at BIT_QUEUE_TIMEOUT each. It returns null when nothing arrives or the wait is
     * interrupted.
     */
    private BitResponse checkBitMonBit(int bitToCheck) {
        int retries = 3;
        BitResponse retval;

        log.debug("Trying to read bit: " + bitToCheck + " from bitmon.");
        msgq.readBitMonitorBit(bitToCheck);// send the message to check the bit
        log.debug("Sent " + bitToCheck + " to bitmon");
        try {
            // block on the queue and wait for the bitmon to respond
            retval = bitMsgs.poll(BIT_QUEUE_TIMEOUT, TimeUnit.MILLISECONDS);
            while (retval == null && retries > 0) {
                retries--;
                retval = bitMsgs.poll(BIT_QUEUE_TIMEOUT, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException iex) {
            log.debug("CheckBitMonBit was interrupted.", iex);
            retval = null;
        }
        if (retval != null) {
            log.debug("Got " + String.valueOf(retval.isState()) + " from bitmon for bit " + bitToCheck);
        }
        return retval;
    }

    private boolean checkUntilBitEquals(int bit, boolean val) {
        return checkUntilBitEquals(bit, val, -1, BIT_CHECK_INTERVAL);
    }

    private boolean checkUntilBitEquals(int bit, boolean val, long timeoutMills) {
        return checkUntilBitEquals(bit, val, timeoutMills, BIT_CHECK_INTERVAL);
    }

    /**
     * testval starts as the opposite of val, so a first read with no reply leads into the loop
     * instead of reporting a match. With a positive timeout only the deadline ends the loop;
     * without one only keepGoing turning false does. Example: 10000 ms with prompt replies gives
     * about 20 reads 500 ms apart. A read with no reply can add up to 8000 ms before the deadline
     * is checked again.
     */
    private boolean checkUntilBitEquals(int bit, boolean val, long timeoutMills, int intervalMills) {
        boolean retval = false;
        BitResponse checkBit = null;
        long timeout = 0;
        boolean testval;
        if (val) {// if val is true
            testval = false;// set test value to false
        } else {// if val is false
            testval = true;// set test val to true
        }
        // Zero or a negative value means wait with no deadline.
        if (timeoutMills > 0) {// no timeout when not positive
            timeout = System.currentTimeMillis() + timeoutMills;
        }

        try {
            checkBit = checkBitMonBit(bit);
            if (checkBit != null) {// someone answered, presumably bitmon
                testval = checkBit.isState();
            }

            log.debug("Waiting for bit " + String.valueOf(bit) + " to equal " + String.valueOf(val));
            // keep polling until equal or timeout
            while (testval != val) {
                if (timeout > 0) {// timeout enabled?
                    if (System.currentTimeMillis() > timeout) {
                        log.debug("Timeout waiting for bit " + String.valueOf(bit) + " to equal " + String.valueOf(val));
                        break;// exit loop
                    }
                } else {// no timeout. check for user stop
                    if (!keepGoing) {
                        log.debug("User stopped process. Exiting bitmon check.");
                        retval = false;
                        return retval;
                    }
                }
                ThreadUtil.myPause(intervalMills);// wait to see if it changes
                checkBit = checkBitMonBit(bit);
                if (checkBit != null) {
                    testval = checkBit.isState();
                }
            }
            // True only if the last reading matched; a timeout break leaves it false, and a caught
            // exception also yields false.
            if (testval == val) {
                retval = true;
            }
        } catch (Exception e) {
            log.error("An unexpected error occurred checking for bit.", e);
        }
        return retval;
    }

    /**
     * Retracts the horizontal axis. It turns command bit 1 (motor out) off, pauses 500 ms for the
     * bit monitor to write it, then turns command bit 0 (motor in) on. Success needs
     * SWITCH_EXT_INPUT (bit 1) true, then SWITCH_HOME_INPUT (bit 0) false twice 50 ms apart, each
     * within 10 s. On success it publishes safe travel true.
     */
    private boolean isHorizMotorIn() {
        boolean retval = false;

        if (bsfConfig.isUseIAxis()) {
            log.debug("Turning off BSF MOTOR OUT");
            msgq.setBitMonitorBit(1, false);// false = cmd off
            log.debug("Pause for bitmonitor to write command for turning motor out off.");
            ThreadUtil.myPause(500);
            log.debug("Turning on BSF MOTOR IN");
            msgq.setBitMonitorBit(0, true);// true = cmd on

            log.debug("Checking if SWITCH_EXT_INPUT is true");
            if (checkUntilBitEquals(1, true, 10000L)) {
                log.debug("Checking if SWITCH_HOME_INPUT is false");
                if (checkUntilBitEquals(0, false, 10000L)) {
                    // short pause for debouncing the sensor reading
                    ThreadUtil.myPause(50);
                    log.debug("Checking if SWITCH_HOME_INPUT is false - Debouncing");
                    if (checkUntilBitEquals(0, false, 10000L)) {
                        retval = true;
                        log.debug("I Axis is in. Setting safe travel to true.");
                        sharedMem.setBSFSafeTravel(true);
                    }
                }
            }
            // On failure both command bits are turned off, again 500 ms apart, so neither
            // direction stays commanded.
            if (!retval) {// retract was not successful, turn both commands off
                log.debug("Turning off BSF MOTOR OUT");
                msgq.setBitMonitorBit(1, false);// false = cmd off
                log.debug("Pause for bitmonitor to write command for turning motor out off.");
                ThreadUtil.myPause(500);
                log.debug("Turning off BSF MOTOR IN");
                msgq.setBitMonitorBit(0, false);// false = cmd off
            }
        } else {
            // With the axis disabled the result is success, and safe travel is still published as
            // true.
            retval = true;// axis disabled
            log.debug("I Axis disabled. Setting safe travel to true.");
            sharedMem.setBSFSafeTravel(true);
        }
        return retval;
    }

    /**
     * Mirror of isHorizMotorIn. Command bit 0 goes off, then after a pause command bit 1 goes on.
     * Success needs SWITCH_HOME_INPUT true, then SWITCH_EXT_INPUT false twice 50 ms apart, and it
     * publishes safe travel false.
     */
    private boolean isHorizMotorOut() {
        boolean retval = false;

        if (bsfConfig.isUseIAxis()) {
            log.debug("Turning off BSF MOTOR IN");
            msgq.setBitMonitorBit(0, false);// false = cmd off
            log.debug("Pause for bitmonitor to turn off bsf motor in command.");
            ThreadUtil.myPause(500);
            log.debug("Turning on BSF MOTOR OUT");
            msgq.setBitMonitorBit(1, true);// true = cmd on

            log.debug("Checking if SWITCH_HOME_INPUT is true");
            if (checkUntilBitEquals(0, true, 10000L)) {
                log.debug("Checking if SWITCH_EXT_INPUT is false");
                if (checkUntilBitEquals(1, false, 10000L)) {
                    // short pause for debouncing the sensor reading
                    ThreadUtil.myPause(50);
                    log.debug("Checking if SWITCH_EXT_INPUT is false - Debouncing");
                    if (checkUntilBitEquals(1, false, 10000L)) {
                        retval = true;
                        log.debug("I Axis is out. Setting safe travel to false.");
                        sharedMem.setBSFSafeTravel(false);
                    }
                }
            }
            // After a failed extend it tries to retract, which on success publishes safe travel
            // true again. Only if that also fails are both commands turned off; either way the
            // method returns false.
            if (!retval) {// extend failed
                if (bsfConfig.isUseIAxis()) {
                    if (!isHorizMotorIn()) { // try to retract; if that fails too, turn both commands off
                        log.debug("Turning off BSF MOTOR OUT");
                        msgq.setBitMonitorBit(1, false);// false = cmd off
                        log.debug("Pause for bitmonitor to write command for turning motor out off.");
                        ThreadUtil.myPause(500);
                        log.debug("Turning off BSF MOTOR IN");
                        msgq.setBitMonitorBit(0, false);// false = cmd off
                    }
                }
            }
        } else {
            // A disabled axis counts as extended, and safe travel is published as true as in
            // isHorizMotorIn.
            retval = true;// axis disabled
            log.debug("I Axis disabled. Setting safe travel to true.");
            sharedMem.setBSFSafeTravel(true);
        }
        return retval;
    }

    /**
     * Non-blocking check used by doStartup for a request that arrived during startup. Only the
     * head of bsfMsgs is examined, and it is removed only if it is pickup (0) or prestage (30). A
     * pickup clears preStageBlister; a prestage head is consumed without changing it. Any other
     * head stays and the result is false.
     */
    private boolean isBlisterRequestPending() {
        boolean retval = false;

        try {
            if (bsfMsgs.peek() != null) {
                int checkQue = bsfMsgs.peek();// get queue item

                if (checkQue == 0 || checkQue == 30) {// pickup or prestage request
                    if (checkQue == 0) {
                        preStageBlister = false;// set flag back to single dispense
                    }
                    // remove the request from the queue
                    checkQue = bsfMsgs.remove();
                    retval = true;
                }
            }
        } catch (NullPointerException ex) {
            // The queue can be cleared by the alert handler between the two peek calls; unboxing
            // the resulting null throws, and that case is treated as no pending request.
            log.debug("Caught NullPointerException checking for pending blister request.");
        }
        return retval;
    }

    /**
     * Blocking method to wait for a response on the bsf control que
     *
     * @param msgVal value to wait for
     */
    private boolean waitBSFQueue(int msgVal) {
        // Blocks on bsfMsgs until msgVal arrives, discarding every other value taken on the way.
        // Example: waiting for 0 with 1 then 0 queued drops the 1 and returns true. isWaiting is
        // set only across each take. An interrupt returns false, and debug mode returns false at
        // once without reading.
        boolean retval = false;
        int req = -1;

        if (!Main.debugMode) {
            try {
                // blocks until the message arrives or the thread is interrupted
                log.debug("Waiting for " + String.valueOf(msgVal) + " on message queue.");
                while (req != msgVal) {
                    isWaiting = true;
                    req = bsfMsgs.take();
                    isWaiting = false;
                }
                retval = true;
            } catch (InterruptedException ex) {
                log.debug("Blister Wait interrupted", ex);
                retval = false;
            }
        }
        return retval;
    }

    /**
     * Like the single-value wait, but it also stops on nackVal. Example: waiting for 1 with cancel
     * 16, a queue of 2 then 16 discards the 2, sets requestCancelled and returns false.
     */
    private boolean waitBSFQueue(int msgVal, int nackVal) {
        boolean retval = false;
        int req = -1;

        if (!Main.debugMode) {
            try {
                // blocks until the message or the cancel arrives or the thread is interrupted
                log.debug("Waiting for " + String.valueOf(msgVal) + " or "
                        + String.valueOf(nackVal) + "on message queue.");
                while (req != msgVal && req != nackVal) {
                    isWaiting = true;
                    req = bsfMsgs.take();
                    isWaiting = false;
                }
                if (req == msgVal) {
                    retval = true;
                } else {
                    retval = false;
                    requestCancelled = true;// hit a cancel
                }
            } catch (InterruptedException ex) {
                log.debug("Blister Wait interrupted", ex);
                retval = false;
            }
        }
        return retval;
    }

    /**
     * Waits for a pickup or prestage value, discarding others, and records in preStageBlister
     * which one arrived. It returns true once either arrives, and false on interrupt or in debug
     * mode; preStageBlister changes only when a value was taken.
     */
    private boolean waitBSFQueueStartMsg(int msgVal, int prestageVal) {
        boolean retval = false;
        int req = -1;

        if (!Main.debugMode) {
            try {
                // blocks until a pickup or prestage request arrives or the thread is interrupted
                log.debug("Waiting for " + String.valueOf(msgVal) + " or "
                        + String.valueOf(prestageVal) + "on message queue.");
                while (req != msgVal && req != prestageVal) {
                    isWaiting = true;
                    req = bsfMsgs.take();
                    isWaiting = false;
                }
                if (req != msgVal && req != prestageVal) {
                    retval = false;
                } else {
                    retval = true;
                }
                if (req == prestageVal) {
                    preStageBlister = true;
                } else {
                    preStageBlister = false;
                }
            } catch (InterruptedException ex) {
                log.debug("Blister Wait interrupted", ex);
                retval = false;
            }
        }
        return retval;
    }

    /**
     * Waits for EOAT safe travel unless told to ignore it, then moves to stackDepth converted from
     * inches to ticks. A failed move zeroes stackDepth so the next pick re-measures, and the
     * method returns false instead of throwing. isSafeToMove also returns false while a door
     * request is pending.
     */
    private boolean goToStackDepth(boolean ignoreSafeTravel) throws MotorMoveException {
        boolean retval = true;
        log.debug("Going down to stackDepth: " + String.valueOf(stackDepth));

        log.debug("Trying to see if it is safe to move.");
        if (isSafeToMove(ignoreSafeTravel)) {
            log.debug("Safe Travel from EOAT read. Moving on...");

            try {
                bsfVertical.resetStall();

                bsfVertical.moveToAbsolutePosition(MotorHelperFuncs.convertInchesToTicks(String.valueOf(stackDepth), bsfConfig.getBsfAxisSettings().getInchConversion()));
            } catch (MotorMoveException ex) {
                log.error("Motion failure moving to stack depth. Resetting stack depth calculation.", ex);
                stackDepth = 0;
                retval = false;
            }

        } else {
            log.error("Unable to read if is safe to move.");
            retval = false;
        }
        return retval;
    }

    /**
     * Refuses when stackDepth is unknown. Otherwise it energizes the solenoid before descending,
     * so the card is gripped on contact, then checks input I2 (blister present) and the ST stall
     * flag. A present card with no stall is success; a stall or no card zeroes stackDepth for a
     * re-measure. Once the descent starts the solenoid is left on; retrieveBlister releases it on
     * final failure.
     */
    private boolean gettingBlister(boolean ignoreSafeTravel) throws MotorMoveException {
        boolean retval = false;
        if (stackDepth <= 0) {
            log.error("Stack depth failed to reset. Returning false from getting blister.");
            retval = false;
            return retval;
        }
        bsfVertical.sendMotorCommand("O4 1");// energize solenoid to grip blister

        if (goToStackDepth(ignoreSafeTravel)) {
            try {
                if (Integer.valueOf(bsfVertical.getMotorVal("I2")) == 1) {
                    if (bsfVertical.getMotorVal("ST").equals("1")) {// stalled
                        log.debug("Stalled getting blister card. RESET stack depth.");
                        stackDepth = 0;
                        retval = false;
                    } else {
                        log.info("Blister retrieved from stack.");
                        retval = true;
                    }
                } else {// sensor reports no blister
                    log.error("Could not find any blisters. Might be out. Might need to reset stack depth.");
                    stackDepth = 0;
                }
            } catch (NumberFormatException ex) {
                // A non-numeric input reply counts as failure and leaves stackDepth unchanged.
                log.error("An error occurred reading motor input value.", ex);
                retval = false;
            }

        } else {
            log.error("Failed to make it to stack depth.");
        }
        return retval;
    }

    /**
     * Carries the card to the handoff position and rechecks I2, so a card dropped on the way is
     * reported as failure. A false move result also fails, and a non-numeric I2 reply propagates
     * as NumberFormatException.
     */
    private boolean returningBlister() throws MotorMoveException {
        boolean retval = false;

        log.info("Attempting to return to top with blister.");
        if (bsfVertical.moveToAbsolutePosition(String.valueOf(bsfConfig.getBsfBlisterHandoff()))) {
            log.info("Got to top. Checking blister.");

            if (Integer.valueOf(bsfVertical.getMotorVal("I2")) == 1) {
                retval = true;
            } else {// sensor reports no blister
                log.error("Card was lost. open door and check.");
            }
        }
        return retval;
    }

    /**
     * Retry loop around gettingBlister and returningBlister. The first failure re-measures the
     * stack once; every failure then pushes stackDepth deeper. Example from a re-measured depth of
     * 2.0: after the first failure it is 2.1, after the second 2.3, after the third 2.6. The loop
     * ends on success, a stop, a missing stack or no retries left.
     */
    private boolean retrieveBlister(boolean ignoreSafeTravel) throws MotorMoveException {
        boolean retval = false;
        boolean gotBlister = false;
        int retries = BSF_RETRIES;
        boolean stackWasReset = false;

        while (!gotBlister && retries > 0) {
            retries--;
            if (gettingBlister(ignoreSafeTravel)) {
                // A stop between grip and lift ends the loop with the card still gripped at the
                // stack; the final failure block then releases it and homes.
                if (!changeStateTo(BSFProcessState.RETURNING_WITH_BLISTER)) {
                    retval = false;
                    gotBlister = false;
                    retries = 0;// force loop exit
                } else if (returningBlister()) {// got blister
                    log.info("Blister Retrieved. Ready to go up and deliver it.");
                    retval = true;
                    gotBlister = true;
                } else {// did not make it coming back up
                    // A user stop ends the loop without being treated as a missing stack.
                    if (abortState == 7) {
                        log.info("Stopping due to user request. No alert should be sent.");
                        retries = 0;// force loop exit
                        retval = false;
                        gotBlister = false;
                    } else {
                        log.error("returning blister failed. RESET stack depth");
                        // The stack is re-measured at most once per call. resetStackDepth waits
                        // for EOAT safe travel, retracts the horizontal axis and homes before
                        // searching.
                        if (!stackWasReset) {// only reset once
                            resetStackDepth(false);
                            stackWasReset = true;
                        }
                        if (stackDepth <= 0) {// could not find stack
                            retries = 0;
                            retval = false;
                            gotBlister = false;
                            log.error("No cards in stack after reset stack depth.");
                        } else {
                            // incrMultiplier counts the attempts made so far: with 50 retries,
                            // after one attempt it is 1 and the step is 0.1; after four it is 4.
                            // The total offset therefore grows 0.1, 0.3, 0.6, 1.0.
                            int incrMultiplier = BSF_RETRIES - retries;
                            stackDepth = stackDepth + (0.1 * incrMultiplier);// increase the step with each attempt
                            // clamp at max safe travel and allow only one more try
                            if (stackDepth > Double.valueOf(bsfVertical.getMaxSafeTravel())) {
                                // Reaching max safe travel clamps the depth and cuts the remaining
                                // attempts to one, so at most one more pick is tried at the clamp.
                                stackDepth = Double.valueOf(bsfVertical.getMaxSafeTravel());
                                if (retries >= 1) {
                                    retries = 1;
                                }
                            }
                        }
                    }
                }
            } else {// could not get a blister at stack depth
                if (abortState == 7) {
                    log.info("Stopping due to user request. No alert should be sent.");
                    retries = 0;// force loop exit
                    retval = false;
                    gotBlister = false;
                } else {
                    if (!stackWasReset) {// only reset once
                        resetStackDepth(false);
                        stackWasReset = true;
                    }
                    if (stackDepth <= 0) {
                        retries = 0;
                        retval = false;
                        gotBlister = false;
                        log.error("No cards in stack after reset stack depth.");
                    } else {
                        int incrMultiplier = BSF_RETRIES - retries;
                        stackDepth = stackDepth + (0.1 * incrMultiplier);// increase the step with each attempt
                        // clamp at max safe travel and allow only one more try
                        if (stackDepth > Double.valueOf(bsfVertical.getMaxSafeTravel())) {
                            stackDepth = Double.valueOf(bsfVertical.getMaxSafeTravel());
                            // As in the branch above, at most one more attempt is allowed at max
                            // safe travel, and a count that has already reached 0 is not raised
                            // back to 1.
                            if (retries >= 1) {
                                retries = 1;
                            }
                        }
                    }
                }
            }
            // Checked after every attempt, so a stop alert that arrives during a move ends the
            // loop. Even a successful attempt is then discarded: the card is released and the arm
            // homes.
            if (abortState == 7) {
                log.info("Stopping due to user request. No alert should be sent.");
                retries = 0;// force loop exit
                retval = false;
                gotBlister = false;
            }
        }

        // Final failure: release the card and home. Alert 50005 is raised only when no stack was
        // found while shared memory still claimed blisters; clearing that flag keeps the alert
        // from repeating until blisters are found again.
        if (!gotBlister) {
            bsfVertical.sendMotorCommand("O4 0");// de-energize solenoid
            if (stackDepth <= 0 && sharedMem.getBSFHasBlisters()) {
                setBSFHasBlisters(false);
                log.debug("Setting BSF Has Blisters to false");
                AlertLogger.fatal(50005, "Blister Retrieval Failed, No blisters sensed in BSF");
            }

            bsfVertical.moveToAbsolutePosition(String.valueOf(bsfConfig.getBsfHome()));
            retval = false;
        } else {
            // Success marks blisters available in both shared memory and the status database.
            setBSFHasBlisters(true);
            log.debug("Setting BSF Has Blisters to true");
        }
        return retval;
    }

    /**
     * Hands the card over: optional small lift, extend the horizontal axis, release the solenoid,
     * wait 500 ms, home, then retract. Only full success sends the clear ACK (12); each failure
     * sends the clear NACK (13), and axis failures also raise fatal 50004. On success stackDepth
     * grows by one card thickness, for example 2.00 + 0.05 = 2.05, clamped at max safe travel.
     */
    private boolean dropoffBlister() throws MotorMoveException {
        boolean retval = false;

        // bump up a little before extending if the user setting is set
        if (bumpUpBeforeExtend) {
            bsfVertical.moveToRelativePosition(bsfVertical.getNegativeTravel(), "0.1", false);
        }

        if (isHorizMotorOut()) {
            bsfVertical.sendMotorCommand("O4 0");// de-energize solenoid
            ThreadUtil.myPause(500);// allow the solenoid to turn off and the card to fall
            // A failed home move sends the NACK without an alert and leaves the horizontal axis
            // extended.
            if (!bsfVertical.moveToAbsolutePosition(String.valueOf(bsfConfig.getBsfHome()))) {
                log.error("Could not move up to home.");
                log.debug("Sending FC_BLISTER_CLEAR_NACK to Fill Coordinator.");
                msgq.sendFillCoordinatorMessage(13);
                retval = false;
            } else if (isHorizMotorIn()) {
                log.debug("Sending FC_BLISTER_CLEAR_ACK to Fill Coordinator.");
                msgq.sendFillCoordinatorMessage(12);
                log.debug("Current Stack Depth after card delivery: " + String.valueOf(stackDepth));
                // one card less on the stack
                stackDepth = stackDepth + Double.valueOf(bsfConfig.getBlisterCardThickness());
                if (stackDepth > Double.valueOf(bsfVertical.getMaxSafeTravel())) {
                    stackDepth = Double.valueOf(bsfVertical.getMaxSafeTravel());
                }
                log.debug("New Stack Depth after card thickness " + bsfConfig.getBlisterCardThickness() + ": " + String.valueOf(stackDepth));
                checkLowStack(stackDepth);
                log.info("Blister delivered.");
                retval = true;
            } else {
                log.error("Could not retract I axis on dropoff.");
                log.debug("Sending FC_BLISTER_CLEAR_NACK to Fill Coordinator.");
                msgq.sendFillCoordinatorMessage(13);
                AlertLogger.fatal(50004, "Could not retract I axis on dropoff");
                alreadySentAlert = true;
            }
        } else {
            log.error("Could not extend I axis on dropoff.");
            log.debug("Sending FC_BLISTER_CLEAR_NACK to Fill Coordinator.");
            msgq.sendFillCoordinatorMessage(13);
            AlertLogger.fatal(50004, "Could not extend I axis on dropoff.");
            alreadySentAlert = true;
        }
        return retval;

    }

    /**
     * Depth grows as cards are used, so a depth beyond the configured low mark flags a low stack.
     * Example with a low mark of 3.5: a depth of 3.6 sets the flag, and 3.4 clears it. The clear
     * is written only when the shared flag is currently set.
     */
    private void checkLowStack(double stackVal) {
        if (stackVal > Double.valueOf(bsfConfig.getBsfBlisterLowInch())) {
            setBSFLowBlisters(true);
            log.info("Low Stack. Need to replenish blisters.");
        } else {
            if (sharedMem.getBSFLowBlisters()) {
                setBSFLowBlisters(false);
            }
        }
    }

    /**
     * Wait until the EOAT reports it is safe to move, unless ignored.
     *
     * @return false if stopped or a door request came in while waiting
     */
    private boolean isSafeToMove(boolean ignore) {
        // Returns true at once when ignore is set or EOAT already reports safe. Otherwise it polls
        // shared memory once a second and returns false when keepGoing drops or a door request is
        // pending, so pause, stop and door alerts end the wait.
        boolean retval = false;

        if (ignore) {
            return true;
        }
        log.info("Trying to see if it is safe to move.");
        while (!sharedMem.getEOATMoveSafe()) {
            ThreadUtil.myPause(1000);// wait for a while then check again
            if (!keepGoing) {
                retval = false;
                return retval;
            }
            if (sendDoorReady) {
                retval = false;
                return retval;
            }
        }
        retval = true;
        log.info("Safe Travel from EOAT read. Moving on...");
        return retval;
    }

    /**
     * Wrapper for running the stack depth reset as a task
     *
     * @return
     */
    private boolean tryResetStackDepth() {
        // Always returns true, so a task running it reports success even when no stack was found;
        // maintenance commands 22 and 23 check stackDepth instead.
        resetStackDepth(true);
        return true;
    }

    /**
     * Retract the I axis, move home and search for the current stack depth of
     * the blister cards.
     */
    private void resetStackDepth(boolean ignoreSafeTravel) {
        // When ignoreSafeTravel is true the stack is re-measured without waiting for the EOAT;
        // otherwise the EOAT must report safe travel first.
        if (isSafeToMove(ignoreSafeTravel)) {
            // The solenoid is released before any axis motion, so a card gripped by an earlier
            // step is let go before homing. stackDepth changes only when the retract succeeds. A
            // failed retract, a refused safe-travel wait or an exception from the homing move
            // leaves the previous value.
            bsfVertical.sendMotorCommand("O4 0");// de-energize solenoid
            try {
                if (isHorizMotorIn()) {
                    bsfVertical.moveToAbsolutePosition(String.valueOf(bsfConfig.getBsfHome()));
                    stackDepth = findStackDepth(true);
                }
            } catch (MotorMoveException ex) {
                log.error("Motor failure during stack depth reset.", ex);
            }
        } else {
            log.error("Could not read if was safe to move. Unable to reset stack depth");
        }
    }

    /**
     * Main method for handling system startup
     *
     * @return
     */
    private boolean doStartup(boolean restart, boolean homeTheMotors) {
        // Startup and stack re-measure. A first start (restart false) clears the door, travel and
        // stock flags, may serve a request that arrived meanwhile, starts the door monitor and
        // sends the running signal unless homing failed. A restart skips those steps. It returns
        // false when travel is not safe, when homing or the retract fails, or when a move throws.
        // A missing stack or a failed early pick returns true but clears keepGoing.
        boolean retval = false;

        // Release the card and switch off both horizontal commands before any motion.
        bsfVertical.sendMotorCommand("O4 0");// de-energize solenoid
        if (bsfConfig.isUseIAxis()) {
            log.debug("Turning off BSF MOTOR OUT");
            msgq.setBitMonitorBit(1, false);// false = cmd off
            log.debug("Turning off BSF MOTOR IN");
            msgq.setBitMonitorBit(0, false);// false = cmd off
        }
        if (!restart) {
            sharedMem.setBSFDoorSafe(false);
            sharedMem.setBSFSafeTravel(false);
            // Until a stack is found, the stack reads as low and as having no blisters.
            setBSFLowBlisters(true);// reset stack info
            setBSFHasBlisters(false);
            log.debug("Setting BSF Has Blisters to false");
        }
        if (isSafeToMove(false)) {

            try {
                if (!isHorizMotorIn()) {
                    log.error("I Axis could not be set correctly.");
                    AlertLogger.fatal(50004, "I Axis could not be set correctly.");
                } else {
                    if (homeTheMotors) {
                        if (!findMotorHome()) {
                            log.error("Could not find home for BSF.");
                            retval = false;
                            return retval;
                        }
                    }
                    // addStackHeight true adds the configured push distance to the sensed stack
                    // position.
                    stackDepth = findStackDepth(true);
                    if (stackDepth > 0) {// found blisters
                        checkLowStack(stackDepth);
                        setBSFHasBlisters(true);
                        log.debug("Setting BSF Has Blisters to true");
                        if (!restart) {
                            // A pickup or prestage request queued during startup is served here,
                            // after a lift off the stack, rather than by the serving loop.
                            if (isBlisterRequestPending()) {// a blister request came in during startup
                                bsfVertical.moveToRelativePosition(bsfVertical.getNegativeTravel(), "1", false);
                                if (getBlister()) {
                                    retval = true;
                                } else {
                                    log.error("An error occurred getting a blister. Going into maintenance mode.");
                                    // The generic 50005 alert is skipped when getBlister already
                                    // raised one, or when shared memory no longer claims blisters.
                                    if (!alreadySentAlert && sharedMem.getBSFHasBlisters()) {
                                        AlertLogger.fatal(50005, "Blister Retrieval Failed, System thinks there are blisters available.");
                                    }
                                    sharedMem.sendSystemPauseSignal(Main.superMonPid);
                                    log.debug("System Pause Signal sent.");
                                    keepGoing = false;
                                    alreadySentAlert = false;
                                    retval = true;
                                }
                            } else {
                                bsfVertical.moveToAbsolutePosition(String.valueOf(bsfConfig.getBsfHome()));
                                retval = true;
                            }
                        } else {
                            bsfVertical.moveToAbsolutePosition(String.valueOf(bsfConfig.getBsfHome()));
                            retval = true;
                        }

                        // The door monitor starts only on a first start; restarts rely on the one
                        // didDoorOpen re-arms after it fires.
                        if (!restart) {
                            monitorDoorSwitch();// start checking door switch
                        }

                    } else {// could not find stackdepth
                        setBSFHasBlisters(false);
                        log.debug("Setting BSF Has Blisters to false");
                        log.error("Could not find stackdepth.");
                        AlertLogger.fatal(50007, "Could not find stackdepth.");
                        keepGoing = false;
                        bsfVertical.moveToAbsolutePosition(String.valueOf(bsfConfig.getBsfHome()));
                        retval = true;
                    }
                }
            } catch (MotorMoveException ex) {
                log.error("Motor failure during startup.", ex);
            }

        } else {
            log.error("Could not read if was safe to move.");
            retval = false;
        }

        if (!restart) {
            sharedMem.sendSystemRunningSignal(Main.superMonPid);
            log.debug("System Running Signal sent.");
        }

        return retval;
    }

    /**
     * Move toward max safe travel until the stack sensor trips and return the
     * stack depth in inches, or 0 if no stack was found.
     */
    private double findStackDepth(boolean addStackHeight) throws MotorMoveException {
        // Searches for the stack top. Input I2 is switched with S2=2,0,0, and the motor drives
        // toward max safe travel; a MotorMoveException from that move is expected when the input
        // stops it. The stop position is converted from ticks to inches, optionally increased by
        // the push distance and clamped at max safe travel. The value is kept, and the arm moved
        // there, only if I2 then reads 1; otherwise, or on a bad reply, the result is 0. Example:
        // 2.40 + 0.25 push = 2.65, under a 3.0 limit.
        double retval = 0;
        String motorResp = "0";

        try {
            bsfVertical.resetStall();
            bsfVertical.sendMotorCommand("S2=2,0,0");

            try {
                bsfVertical.moveToAbsolutePosition(String.valueOf(bsfConfig.getBsfMaxSafeTravel()));
            } catch (MotorMoveException ex) {
                log.debug("Limit switch tripped.");
            }
            log.debug("Blister Stack height may have been found. Checking.");
            retval = Double.valueOf(MotorHelperFuncs.convertTicksToInches(bsfVertical.getMotorVal("P"), bsfVertical.getInchConversion()));
            if (addStackHeight) {
                retval = retval + Double.valueOf(bsfConfig.getBsfStackPushDistanceInch());
            }

            if (retval > Double.valueOf(bsfVertical.getMaxSafeTravel())) {
                retval = Double.valueOf(bsfVertical.getMaxSafeTravel());
            }
            // restore the input setting
            bsfVertical.sendMotorCommand("S2=" + bsfConfig.getBsfAxisSettings().getIO2());
            // I2 is read after the configured input setting is restored, and the finally block
            // restores it again on every exit path.
            motorResp = bsfVertical.getMotorVal("I2");
            if (Integer.valueOf(motorResp) == 1) {
                log.debug("Stack distance found and is valid. Value is " + String.valueOf(retval));
                bsfVertical.moveToAbsolutePosition(MotorHelperFuncs.convertInchesToTicks(String.valueOf(retval), bsfConfig.getBsfAxisSettings().getInchConversion()));
            } else {
                log.error("Cannot find stack height.");
                retval = 0;
            }
        } catch (NumberFormatException ex) {
            log.error("An error occurred trying to read motor values.", ex);
            retval = 0;
        } catch (MotorMoveException mex) {
            log.error("Motor move exception trying to find stack height.", mex);
            retval = 0;
        } finally {// restore the input setting no matter what
            bsfVertical.sendMotorCommand("S2=" + bsfConfig.getBsfAxisSettings().getIO2());
        }
        return retval;
    }

    /**
     * Run the homing routine, zero the counters and bump back off the home
     * switch.
     */
    private boolean findMotorHome() throws MotorMoveException {
        // Runs the motor's home search using the configured max velocity, creep velocity and bump
        // distance. It zeroes the counters at the switch and moves back by the bump distance, then
        // requires input I1 to be nonzero. A non-numeric I1 reply propagates as
        // NumberFormatException.
        boolean retval = false;

        if (bsfVertical.findHomeSwitch(String.valueOf(bsfConfig.getBsfAxisSettings().getHomingMaxVelocity()),
                String.valueOf(bsfConfig.getBsfAxisSettings().getHomingCreepVelocity()),
                String.valueOf(bsfConfig.getBsfAxisSettings().getHomingBumpDistance()),
                "HM 1")) {
            bsfVertical.zeroCounters();
            bsfVertical.moveToRelativePosition(bsfVertical.getNegativeTravel(), String.valueOf(bsfConfig.getBsfAxisSettings().getHomingBumpDistance()), true);
            String motorResp = bsfVertical.getMotorVal("I1");
            if (Integer.valueOf(motorResp) == 0) {
                log.error("Failed to find home on H axis.");
                retval = false;
            } else {
                retval = true;
            }
        } else {
            log.error("Could not find home on H axis.");
        }

        return retval;

    }

    /**
     * Write the configured settings to the motor.
     */
    private void setMotorParameters() {
        // Stops the motor, writes the global settings and current profile, clears errors and
        // restarts it. Callers run initBlisterFeederMotorParameters first so the written values
        // are current.
        bsfVertical.stopMotor();
        bsfVertical.setGlobalMotorSettings();
        bsfVertical.setCurrentProfileInMotor();
        bsfVertical.clearError();
        bsfVertical.startMotor();
    }

    /**
     * Wait for the BSF door to open, then stop or wait for it to close again.
     */
    private boolean checkBSFDoorClosed() {
        // Runs on the executor as the door monitor, polling every 500 ms until the door reads
        // open. If door-safe was not set, the worker is stopped hard: keepGoing false, depth
        // discarded, motor stopped and tasks reset. continueAfterDoorClose is then set so run
        // resumes after the door closes. Otherwise it waits for latch bit 17 and interrupts a
        // blocked worker so the serving loop re-measures. It always returns true, which
        // didDoorOpen reads as the door having opened.
        while (sharedMem.getBSFDoorClosed()) {
            ThreadUtil.myPause(500);
        }
        log.info("Caught BSF Door open.");
        if (!sharedMem.getBSFDoorSafe()) {
            keepGoing = false;
            stackDepth = 0;
            log.debug("BSF Door was open while doorsafe bit was not set. Stopping all BSF tasks.");
            bsfVertical.stopMotor();
            shutdownTasks();
            continueAfterDoorClose = true;
        } else {
            stackDepth = 0;
            homeMotors = true;
            log.info("Waiting for BSF door to close.");
            // With no timeout this wait ends only when the latch closes or keepGoing drops; the
            // latter is the maintenance case logged below.
            if (checkUntilBitEquals(17, true)) {
                log.info("BSF Door closed. Go ahead and reset stack.");
                if (isWaiting) {
                    interrupt();
                }
            } else {
                log.info("Was in maintenance. No need to wait for the BSF door.");
            }
        }
        return true;
    }

    /**
     * Replaces any running door monitor with a new checkBSFDoorClosed task on the shared executor.
     */
    private void monitorDoorSwitch() {
        if (sensorTask != null) {
            log.debug("Sensortask was not null. Cancelling existing checkBSFDoorClosed task.");
            sensorTask.cancel(true);
        }
        log.debug("Watching the BSF door switch...");
        sensorTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return checkBSFDoorClosed();
            }
        });
        concur.executeTask(sensorTask, executor);
    }

    /**
     * Returns true only when the monitor task has finished with a true result, and in that case
     * re-arms the monitor. While the task is still running, or if it was never started, the door
     * counts as not opened.
     */
    private boolean didDoorOpen() throws ExecutionException {
        boolean retval = false;
        if (sensorTask != null) {
            if (sensorTask.isDone()) {
                retval = concur.getTaskResult(sensorTask, 1L);
                monitorDoorSwitch();// restart the door monitor
            } else {
                log.debug("Door monitor task is still running. Door did not open yet.");
            }
        } else {
            log.debug("Door monitor task was not null. Task is currently running.");
        }
        return retval;
    }

    /**
     * A stop request (abortState 7) freezes bsfState; callers treat false as a user stop.
     */
    private boolean changeStateTo(BSFProcessState targetState) {
        boolean retval = false;
        if (abortState != 7) {// no state change after a stop request
            bsfState = targetState;
            retval = true;
        }
        return retval;
    }

    /**
     * Scans the whole queue without removing anything; used to decide whether the coordinator
     * needs the pause reply (41).
     */
    private boolean checkMsgQueue(int msgToCheck) {
        boolean retval = false;
        if (bsfMsgs.contains(msgToCheck)) {
            retval = true;
        }
        return retval;
    }

    /**
     * Opens the serial link at 115200 baud, 8 data bits, 1 stop bit, no parity, replacing any
     * earlier link after a 3 s pause. A new Motor is created each time and filled from config
     * before connecting. The port and the motor must both connect; any exception also yields
     * false.
     */
    private boolean initMotorComm(String motorCommPort) {
        boolean retval = false;
        try {
            log.debug("Opening comm port " + motorCommPort);
            if (motorComm != null) {
                motorComm.disconnect();
                ThreadUtil.myPause(3000);
            }
            motorComm = new MotorComm(motorCommPort, "115200", "8", "1", "N");
            bsfVertical = new Motor();
            initBlisterFeederMotorParameters();
            log.debug("Trying to connect motor...");
            if (motorComm.connect()) {
                if (bsfVertical.connectMotor()) {
                    retval = true;
                } else {
                    log.error("Could not connect to motor " + bsfVertical.getMotorName());
                    retval = false;
                }
            } else {
                log.error("Could not connect to motor serial port " + motorCommPort);
                retval = false;
            }
        } catch (Exception ex) {
            log.error("An exception occurred initiating motor communications.", ex);
            retval = false;
        }
        return retval;
    }

    /*
     * =======================================================================
     * Main thread run() method
     * =======================================================================
     */
    @Override
    public void run() {
        // Each run starts with serving enabled and a homing startup pending.
        keepGoing = true;
        homeMotors = true;
        try {
            // Initialize the FutureTask executor service
            executor = Executors.newFixedThreadPool(3);// creates a pool of 3 threads
            // Answers an e-stop alert that arrived before the loop started, and forces abortState
            // to the stop value so the POWERING_UP change below is refused.
            if (sendEStopReady) {
                log.info("Sending ESTOP_BSF_READY message to bitmonitor.");
                msgq.sendBitMonitorEStopCommandMessage(3);
                sendEStopReady = false;
                abortState = 7;
            }

            if (!changeStateTo(BSFProcessState.POWERING_UP)) {// set powering up state
                log.debug("Stop request received before power up was started.");
                // Blocks, checking once a second, until keepGoing turns true again.
                while (!keepGoing) {
                    ThreadUtil.myPause(1000);
                }
            }

            // The supervisor is told the worker is initialized before the motor is connected.
            sharedMem.sendInitializedSignal(Main.superMonPid);
            log.debug("System Initialized Signal sent.");
            // Outer loop: connect if needed, run the serving loop while keepGoing holds, otherwise
            // stay in the maintenance branch, polling once a second. It ends when shuttingDown is
            // set or an exception escapes; the finally block then shuts down and exits the JVM.
            while (!shuttingDown) {// main loop of application
                // A failed connect sends the stop signal and drops to maintenance with
                // commsConnected still false. The connect is then retried on each pass of the
                // outer loop, about once a second.
                if (!commsConnected) {
                    if (!initMotorComm(Main.cfg.getBSFCommPort())) {
                        log.error("Could not connect to motor. BSF Exiting.");
                        AlertLogger.fatal(50001, "Could not connect to motor. BSF Exiting.");
                        sharedMem.sendSystemStopSignal(Main.superMonPid);
                        log.debug("System Stop Signal sent.");
                        keepGoing = false;
                        commsConnected = false;// allow for retry
                    } else {
                        log.info("BSF H axis Motor Connected.");
                        // Writes the configured settings and enables the drive before any motion.
                        setMotorParameters();// set any motor values depending on config files
                        bsfVertical.driveEnable();// set motor enabled
                        commsConnected = true;
                    }
                }
                while (keepGoing) { // === KEEPGOING LOOP BEGIN ==============================

                    // The homing startup runs only with 48 V present; without it, the power check
                    // at the end of the loop drops the worker to maintenance.
                    if (homeMotors && sharedMem.getSystem48VStatus()) {
                        bsfState = BSFProcessState.CHECKING_SYSTEM;// set checking state
                        bsfVertical.driveEnable();// enable motor so all checks can happen
                        // An open door pauses the system; queued coordinator requests get the
                        // pause reply (41) but stay in the queue.
                        if (!sharedMem.getBSFDoorClosed()) {
                            log.error("Door open during startup. Sending system pause message.");
                            AlertLogger.warn(50008, "Door open during startup. Sending system pause message.");
                            sharedMem.sendSystemPauseSignal(Main.superMonPid);
                            log.debug("System Pause Signal sent.");
                            if (checkMsgQueue(0) || checkMsgQueue(1) || checkMsgQueue(2) || checkMsgQueue(30)) {
                                log.info("BSF Pickup Request received while in startup. Sending pause back to fc.");
                                msgq.sendFillCoordinatorMessage(41);
                            }
                        }
                        // Blocks with no deadline until latch bit 17 reads closed; if keepGoing
                        // drops first, the failure branch is taken.
                        if (checkUntilBitEquals(17, true)) {// no timeout, wait for the door to close
                            log.info("Performing startup routine.");
                            // Failure sends the stop signal, sets door-safe and leaves homeMotors
                            // set, so the next resume repeats the full startup.
                            if (!doStartup(false, true)) {
                                homeMotors = true;
                                keepGoing = false;
                                log.error("Startup Failed. See log for details.");
                                AlertLogger.fatal(50002, "BSF Startup Routine Failed. See log for details.");
                                log.debug("System Stop signal sent.");
                                sharedMem.sendSystemStopSignal(Main.superMonPid);
                                sharedMem.setBSFDoorSafe(true);
                            } else {
                                log.debug("BSF Motors homed successfully.");
                                homeMotors = false;
                                sharedMem.sendSystemRunningSignal(Main.superMonPid);
                                log.debug("System Running Signal sent.");
                            }
                        } else {
                            log.error("Door not closed when timeout or interrupt occurred. Cannot finish startup.");
                            homeMotors = true;
                            keepGoing = false;
                            AlertLogger.fatal(50002, "Door not closed when timeout or interrupt occurred. Cannot finish startup.");
                            sharedMem.sendSystemStopSignal(Main.superMonPid);
                            sharedMem.setBSFDoorSafe(true);
                        }
                    }

                    // Serving pass, reached only after homing succeeded. It retracts the
                    // horizontal axis, publishes door-safe and the ready state, disables the drive
                    // while idle, then blocks for a request.
                    if (keepGoing && sharedMem.getSystem48VStatus() && homeMotors == false) {
                        bsfVertical.startMotor();

                        if (isHorizMotorIn()) {
                            log.info("Startup complete. Ready to serve blisters.");
                            sharedMem.setBSFDoorSafe(true);// allow for motion to begin
                            bsfState = BSFProcessState.READY_TO_SERVE;// set ready to serve state
                            sharedMem.setBSFInMaintenance(false);
                            // The drive stays disabled while idle and is enabled again after a
                            // request arrives.
                            bsfVertical.driveDisable();// disable motor while idle

                            if (bsfConfig.isUseIAxis()) {
                                msgq.setBitMonitorBit(1, false);// false = cmd off
                                msgq.setBitMonitorBit(0, false);// false = cmd off
                            }

                            if (keepGoing) {
                                // Blocks until a pickup (0) or prestage (30) arrives; alerts and
                                // the door monitor interrupt this wait so the loop re-checks its
                                // flags.
                                if (waitBSFQueueStartMsg(0, 30)) {
                                    log.info("Blister request received. Checking if door is open.");

                                    // grab any updated properties
                                    bsfConfig.reloadProperties();
                                    initBlisterFeederMotorParameters();
                                    if (bsfConfig.isPropsLoaded()) {
                                        setMotorParameters();
                                        bsfVertical.driveEnable();
                                        if (!sharedMem.getBSFDoorClosed()) {
                                            log.info("Door open during startup. Sending system pause message.");
                                            sharedMem.sendSystemPauseSignal(Main.superMonPid);
                                            log.debug("System Pause Signal sent.");
                                        }
                                        if (checkUntilBitEquals(17, true)) {// wait for door latch
                                            log.info("Door latch closed. Getting blister.");
                                            sharedMem.sendSystemRunningSignal(Main.superMonPid);
                                            log.debug("System Running Signal sent.");
                                            // Door-safe is cleared once the latch is confirmed, so
                                            // a door opening during the pick makes the door
                                            // monitor stop the worker hard.
                                            sharedMem.setBSFDoorSafe(false);
                                            // A finished door monitor or an unknown depth forces a
                                            // restart startup without homing, which re-measures
                                            // the stack before the pick.
                                            if (didDoorOpen() || stackDepth <= 0) {// invalid stack
                                                log.info("Door opened or stackdepth was bad. Resetting stack depth.");
                                                if (doStartup(true, false)) {// restart without homing the motors
                                                    homeMotors = false;
                                                }
                                            }
                                            // Cleared before each pick so that only alerts raised
                                            // during this pick suppress the generic one.
                                            alreadySentAlert = false;
                                            if (!getBlister()) {
                                                log.error("An error occurred getting a blister. Going into maintenance mode.");
                                                if (!alreadySentAlert && sharedMem.getBSFHasBlisters()) {
                                                    AlertLogger.fatal(50005, "An error occurred getting a blister. System thinks there are blisters available");
                                                }
                                                preStageBlister = false;
                                                alreadySentAlert = false;
                                                keepGoing = false;
                                            }

                                            // Door-safe is set again whether the pick succeeded or
                                            // not.
                                            sharedMem.setBSFDoorSafe(true);
                                        } else {
                                            log.error("Could not read door sensor.");
                                            keepGoing = false;
                                        }
                                    } else {
                                        log.error("Unable to load BSF Position settings. Bad value in config file.");
                                        keepGoing = false;
                                        AlertLogger.fatal(50002, "Unable to load BSF Position settings. Bad value in config file.");
                                    }
                                } else if (keepGoing && (didDoorOpen() || stackDepth <= 0) && sharedMem.getBSFDoorClosed()) {
                                    // woken up while waiting, the door may have been opened
                                    log.info("Door opened or stackdepth was bad. Resetting stack depth.");
                                    // Reached when the request wait returned false, mostly after
                                    // an interrupt, with the door closed and either a door event
                                    // or no valid depth. Door-safe is cleared during the
                                    // re-measure and set again afterwards.
                                    sharedMem.setBSFDoorSafe(false);
                                    bsfVertical.driveEnable();

                                    if (doStartup(true, false)) {// restart without homing the motors
                                        homeMotors = false;
                                    }
                                    sharedMem.setBSFDoorSafe(true);// allow for motion to begin
                                }
                            }
                        } else {// cannot retract I axis
                            log.error("Unable to retract I axis to start processing.");
                            AlertLogger.fatal(50004, "Unable to retract I axis to start processing.");
                            keepGoing = false;
                        }
                    }

                    // Loss of 48 V during the loop drops the worker to maintenance.
                    if (keepGoing && !sharedMem.getSystem48VStatus()) {
                        log.debug("Power is out. Stopping due to user request.");
                        keepGoing = false;
                    }
                }// === KEEPGOING LOOP END ==============================

                // Entry work runs once per drop, because bsfState is set to MAINTENANCE at its
                // end. A pause (6) or stop (7) alert selects the signal sent. Queued coordinator
                // requests get the pause reply (41) and the queue is cleared. The card is then
                // released, the drive disabled and both horizontal commands turned off.
                if (!keepGoing) {
                    if (bsfState != BSFProcessState.MAINTENANCE) {
                        alreadySentAlert = false;
                        log.info("BlisterFeeder going into Maintenance mode.");
                        if (abortState == 6) {
                            sharedMem.sendSystemPauseSignal(Main.superMonPid);
                            log.debug("System Pause Signal sent.");
                        } else if (abortState == 7) {
                            sharedMem.sendSystemStopSignal(Main.superMonPid);
                            log.debug("System Stop Signal sent.");
                        }
                        sharedMem.setBSFInMaintenance(true);
                        sharedMem.setBSFDoorSafe(true);
                        if (checkMsgQueue(0) || checkMsgQueue(1) || checkMsgQueue(2) || checkMsgQueue(30)) {
                            log.info("BSF Pickup Request received while in maintenance. Sending pause back to fc.");
                            msgq.sendFillCoordinatorMessage(41);
                        }
                        bsfMsgs.clear();// clear out anything that might have gotten queued
                        bsfVertical.sendMotorCommand("O4 0");// de-energize solenoid
                        bsfState = BSFProcessState.MAINTENANCE;// set state
                        bsfVertical.driveDisable();

                        if (bsfConfig.isUseIAxis()) {
                            msgq.setBitMonitorBit(1, false);// false = cmd off
                            msgq.setBitMonitorBit(0, false);// false = cmd off
                        }
                    }

                    // After a hard door stop the worker resumes on its own once the door reads
                    // closed; leftover async tasks are cancelled first.
                    if (continueAfterDoorClose && sharedMem.getBSFDoorClosed()) {
                        continueAfterDoorClose = false;// reset flag
                        keepGoing = true;// set true to continue processing

                        if (iTask != null) {
                            iTask.cancel(true);
                        }
                        if (bsfVerticalTask != null) {
                            bsfVerticalTask.cancel(true);
                        }
                        if (sensorTask != null) {
                            sensorTask.cancel(true);
                        }
                    }

                    // Deferred e-stop acknowledgement, sent once the worker has reached
                    // maintenance.
                    if (sendEStopReady) {
                        log.info("Sending ESTOP_BSF_READY message to bitmonitor.");
                        msgq.sendBitMonitorEStopCommandMessage(3);
                        sendEStopReady = false;
                        sharedMem.sendSystemStopSignal(Main.superMonPid);
                        log.debug("System Stop Signal sent.");
                    }

                    // Deferred door-open acknowledgement. Queued requests get the pause reply
                    // (41), the queue is cleared, and both door-ready messages are sent with value
                    // 4.
                    if (sendDoorReady) {
                        if (checkMsgQueue(0) || checkMsgQueue(1) || checkMsgQueue(2) || checkMsgQueue(30)) {
                            log.info("BSF Pickup Request received while in maintenance. Sending pause back to fc.");
                            msgq.sendFillCoordinatorMessage(41);
                        }
                        bsfMsgs.clear();// clear out anything that might have gotten queued for a pickup blister
                        log.info("Sending LSFD_BSF_READY message to bitmonitor.");
                        msgq.sendBitMonitorLsfDoorCommandMessage(4);
                        msgq.sendBitMonitorBsfDoorCommandMessage(4);
                        sendDoorReady = false;
                    }
                    // continue skips the 48 V check below; the outer loop returns to the serving
                    // loop once keepGoing is true again.
                    ThreadUtil.myPause(1000);
                    continue;
                }

                if (!sharedMem.getSystem48VStatus()) {
                    log.debug("48V power is down. Waiting for it to come back up...");
                    ThreadUtil.myPause(1000);
                }
            }// end of shuttingDown loop
        } catch (Exception ex) {
            // An exception escaping the loop raises fatal 50006 and the stop signal; the finally
            // block shuts down the hardware and exits the process.
            log.error("An unexpected error occurred!", ex);
            AlertLogger.fatal(50006, "Exception:" + ex.toString());
            sharedMem.sendSystemStopSignal(Main.superMonPid);
            log.debug("System Stop Signal sent.");
        } finally {
            BSFShutdown();
            System.exit(0);
        }
    }

    /**
     * Executed when a command message is received from the queue
     */
    public void BSFcommandMessageReceived(int command) {
        // Entry point for command messages. Outside maintenance only request codes 0, 1, 2, 16 and
        // 30 are queued; all other codes are logged. In maintenance, request codes get a NACK or
        // pause reply when stopped and are queued otherwise. The remaining codes run jog, teach
        // and calibration actions, either directly or as executor tasks.
        String currentBSFPos = "";
        log.debug("BSF Command message received: " + String.valueOf(command));
        if (bsfState == BSFProcessState.MAINTENANCE) {
            try {
                switch (command) {
                    // In maintenance with keepGoing true, for example just after a resume and
                    // before run leaves maintenance, requests are still queued for the worker.
                    case 0:// blister pickup
                    case 30:// prestage blister
                        if (!keepGoing) {
                            log.info("BSF Blister Request received while in maintenance. Sending ready NACK back to fc.");
                            msgq.sendFillCoordinatorMessage(9);
                        } else {
                            bsfMsgs.add(command);
                        }
                        break;
                    case 1:// clear blister
                        if (!keepGoing) {
                            log.info("BSF Blister Request received while in maintenance. Sending clear nack back to fc.");
                            msgq.sendFillCoordinatorMessage(13);
                        } else {
                            bsfMsgs.add(command);
                        }
                        break;
                    case 2:// EOAT disengage
                        if (!keepGoing) {
                            log.info("BSF Blister Request received while in maintenance. Sending pause back to fc.");
                            msgq.sendFillCoordinatorMessage(41);
                        } else {
                            bsfMsgs.add(command);
                        }
                        break;
                    // Homing runs inline rather than as a task, so this callback blocks until the
                    // home search ends.
                    case 3:// find home
                        bsfVertical.driveEnable();
                        findMotorHome();
                        break;
                    case 4:// move to home
                        // Each move command first settles the previous task through
                        // resetMotorAndTask, then queues a new move to a position taken from the
                        // config.
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical, String.valueOf(bsfConfig.getBsfHome())));
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 5:// I axis out
                        // Horizontal-axis tasks are not reset first; the new task simply replaces
                        // the reference to any earlier one.
                        iTask = new FutureTask<>(new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                return isHorizMotorOut();
                            }
                        });
                        concur.executeTask(iTask, executor);
                        break;
                    case 6:// I axis in
                        iTask = new FutureTask<>(new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                return isHorizMotorIn();
                            }
                        });
                        concur.executeTask(iTask, executor);
                        break;
                    case 7:// solenoid on
                        // Solenoid on and off go straight to the motor, outside any task.
                        bsfVertical.sendMotorCommand("O4 1");
                        break;
                    case 8:// solenoid off
                        bsfVertical.sendMotorCommand("O4 0");
                        break;
                    case 11:// move to min safe travel
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical, String.valueOf(bsfConfig.getBsfMinSafeTravel())));
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 12:// move to blister handoff
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical, String.valueOf(bsfConfig.getBsfBlisterHandoff())));
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 13:// move to max safe travel
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical, String.valueOf(bsfConfig.getBsfMaxSafeTravel())));
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 14:// stop
                        bsfVertical.stopMotor();
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        break;
                    // Applies reloaded config values to the Motor object, then rewrites them into
                    // the drive.
                    case 15:// reload settings
                        bsfConfig.reloadProperties();
                        initBlisterFeederMotorParameters();
                        setMotorParameters();
                        break;
                    case 17:// reset stack depth
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        // The stack re-measure runs as a task and does not wait for EOAT safe
                        // travel.
                        bsfVerticalTask = new FutureTask<>(new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws MotorMoveException {
                                return tryResetStackDepth();
                            }
                        });
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 18:// retrieve a blister for training
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws MotorMoveException {
                                return retrieveBlisterForTrain();
                            }
                        });
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 19:// store current position as blister handoff
                        // Stores the current position as the handoff point, in ticks and in
                        // inches. A non-numeric position logs an error, but the inch value and the
                        // file store still go ahead; an empty reply changes nothing.
                        currentBSFPos = bsfVertical.getMotorVal("P");
                        if (currentBSFPos.length() > 0) {
                            try {
                                bsfConfig.setBsfBlisterHandoff(Integer.valueOf(currentBSFPos));
                            } catch (NumberFormatException ex) {
                                log.error("Error updating bsf handoff position value", ex);
                            }
                            bsfConfig.setBsfBlisterHandoffInch(MotorHelperFuncs.convertTicksToInches(currentBSFPos, bsfConfig.getBsfAxisSettings().getInchConversion()));
                            log.debug("Handoff position update to " + currentBSFPos);
                            bsfConfig.storeProperties();
                            initBlisterFeederMotorParameters();
                            setMotorParameters();
                            log.debug("Blister Feeder handoff position stored to file.");
                        }
                        break;
                    case 20:// store settings
                        bsfConfig.storeProperties();
                        log.debug("Settings saved to file.");
                        break;
                    case 21:// extend blister for training
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws MotorMoveException {
                                return extendBlisterForTrain();
                            }
                        });
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 22:// move to stack depth minus push distance
                        // Re-measures inline when the depth is unknown, and moves only if a stack
                        // was found. Example: a depth of 2.65 with a push of 0.25 targets 2.40,
                        // the sensed position before the push offset.
                        if (stackDepth <= 0) {
                            tryResetStackDepth();
                        }
                        if (stackDepth > 0) {
                            resetMotorAndTask(bsfVerticalTask, bsfVertical);
                            bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical,
                                    MotorHelperFuncs.convertInchesToTicks(String.valueOf(stackDepth - Double.valueOf(bsfConfig.getBsfStackPushDistanceInch())), bsfConfig.getBsfAxisSettings().getInchConversion())));
                            concur.executeTask(bsfVerticalTask, executor);
                        }
                        break;
                    case 23:// move to stack depth
                        if (stackDepth <= 0) {
                            tryResetStackDepth();
                        }
                        if (stackDepth > 0) {
                            resetMotorAndTask(bsfVerticalTask, bsfVertical);
                            bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical,
                                    MotorHelperFuncs.convertInchesToTicks(String.valueOf(stackDepth), bsfConfig.getBsfAxisSettings().getInchConversion())));
                            concur.executeTask(bsfVerticalTask, executor);
                        }
                        break;
                    case 24:// start measuring the stack push distance
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        // Measures the stack without the push offset and records that position as
                        // the start point for command 25.
                        findStackDepth(false);
                        bsfStackPushStart = bsfVertical.getMotorVal("P");
                        break;
                    case 25:// store the stack push distance
                        // The push distance is the difference of absolute positions. Example:
                        // start -1200 and current -1500 give |1500 - 1200| = 300 ticks, stored
                        // also in inches. The file is written even when the position read was
                        // empty.
                        currentBSFPos = bsfVertical.getMotorVal("P");
                        if (currentBSFPos.length() > 0) {
                            bsfConfig.setBsfStackPushDistanceInch(MotorHelperFuncs.convertTicksToInches(String.valueOf(
                                    Math.abs(Math.abs(Integer.valueOf(currentBSFPos)) - Math.abs(Integer.valueOf(bsfStackPushStart)))),
                                    bsfConfig.getBsfAxisSettings().getInchConversion()));
                            try {
                                bsfConfig.setBsfStackPushDistance(Math.abs(Math.abs(Integer.valueOf(currentBSFPos)) - Math.abs(Integer.valueOf(bsfStackPushStart))));
                            } catch (Exception ex) {
                                log.error("Error saving bsf stack push distance", ex);
                            }
                        }
                        bsfConfig.storeProperties();
                        initBlisterFeederMotorParameters();
                        setMotorParameters();
                        log.debug("Blister Feeder push distance stored to file.");
                        break;
                    case 26:
                        log.debug("BSF_SET_H_MINIMUM no longer supported.");
                        break;
                    case 27:
                        log.debug("BSF_SET_H_MAXIMUM no longer supported.");
                        break;
                    case 28:// store current position as home
                        currentBSFPos = bsfVertical.getMotorVal("P");
                        if (currentBSFPos.length() > 0) {
                            // Home is stored in inches and in ticks; a non-numeric tick value is
                            // only logged, and the file is still written.
                            bsfConfig.setBsfHomeInch(MotorHelperFuncs.convertTicksToInches(currentBSFPos, bsfConfig.getBsfAxisSettings().getInchConversion()));
                            try {
                                bsfConfig.setBsfHome(Integer.valueOf(currentBSFPos));
                            } catch (NumberFormatException ex) {
                                log.error("Error saving bsf home position.", ex);
                            }
                        }
                        bsfConfig.storeProperties();
                        initBlisterFeederMotorParameters();
                        setMotorParameters();
                        log.debug("Blister Feeder push distance stored to file.");
                        break;
                    case 29:// store current position as low blister mark
                        currentBSFPos = bsfVertical.getMotorVal("P");
                        if (currentBSFPos.length() > 0) {
                            // Only the inch value is stored; checkLowStack compares stackDepth
                            // against it.
                            bsfConfig.setBsfBlisterLowInch(MotorHelperFuncs.convertTicksToInches(currentBSFPos, bsfConfig.getBsfAxisSettings().getInchConversion()));
                        }
                        bsfConfig.storeProperties();
                        initBlisterFeederMotorParameters();
                        setMotorParameters();
                        log.debug("Blister Feeder low blister mark stored to file.");
                        break;
                    case 31:// share current H position
                        // Publishes the current vertical position, in ticks, to shared memory.
                        currentBSFPos = bsfVertical.getMotorVal("P");
                        if (currentBSFPos.length() > 0) {
                            try {
                                sharedMem.setBSFHPosition(Integer.valueOf(currentBSFPos));
                            } catch (NumberFormatException ex) {
                                log.error("Unable to share H axis Position", ex);
                            }
                        } else {
                            log.debug("Unable to set H position value in shared mem. Did not return valid value from motor.");
                        }
                        break;
                    default:
                        log.debug("Unhandled BSF Command Received while in maintenance mode: " + command);
                        break;
                }

            } catch (MotorMoveException ex) {
                log.error("Failure to move motor during maintenance.", ex);
            }
        } else {// not in maintenance mode
            // Outside maintenance nothing moves here; the worker thread takes the queued requests
            // in order.
            switch (command) {
                case 0:
                case 1:
                case 2:
                case 16:
                case 30:
                    bsfMsgs.add(command);// synchronized queue method
                    break;
                default:
                    log.debug("Unhandled BSF Command Received while not in maintenance mode: " + command);
                    break;
            }
        }
    }

    /**
     * Process received data messages
     */
    public void BSFdataMessageReceived(int command, int dataval) {
        log.debug("BSF Data message received: " + String.valueOf(command));
        if (bsfState == BSFProcessState.MAINTENANCE) {
            switch (command) {
                case 0:// relative move
                    // Enables the drive and sends the value unchanged in a relative-move command,
                    // outside resetMotorAndTask, so a running move task is not settled first.
                    bsfVertical.driveEnable();
                    bsfVertical.sendMotorCommand("MR  " + String.valueOf(dataval));
                    break;
                default:
                    log.debug("Unhandled BSF Data Command received while in maintenance mode: " + command);
                    break;
            }
        }
    }

    /**
     * Process received move data messages
     */
    public void BSFmoveDataMessageReceived(int command, float dataval) {
        log.debug("BSF Move Data message received: " + String.valueOf(command));
        if (bsfState == BSFProcessState.MAINTENANCE) {
            switch (command) {
                case 0:// jog in positive travel direction
                    // Jog commands pass dataval as text to a relative move in the chosen travel
                    // direction, after settling any earlier task.
                    resetMotorAndTask(bsfVerticalTask, bsfVertical);
                    bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveRelativeTask(bsfVertical, bsfVertical.getPositiveTravel(), String.valueOf(dataval), true));
                    concur.executeTask(bsfVerticalTask, executor);
                    break;
                case 1:// jog in negative travel direction
                    resetMotorAndTask(bsfVerticalTask, bsfVertical);

                    bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveRelativeTask(bsfVertical, bsfVertical.getNegativeTravel(),
                            String.valueOf(dataval), true));
                    concur.executeTask(bsfVerticalTask, executor);
                    break;
                default:
                    log.debug("Unhandled BSF Move Data Command received while in maintenance mode: " + command);
                    break;
            }
        }
    }

    /**
     *
     * @param command
     * @param state
     */
    public void BitMonitorResponseReceived(int command, boolean state) {
        // Every reply is queued without filtering; checkBitMonBit on the worker takes it from
        // there.
        log.debug("Bitmon Response received: Cmd=" + String.valueOf(command) + " / Data=" + String.valueOf(state));

        // enter the reply into the queue
        bitMsgs.add(new BitResponse(command, state));
    }

    /**
     * Shutdown requested by the queue itself: the hardware is released and the process exits.
     */
    public void QueueShutdown() {
        BSFShutdown();
        System.exit(0);
    }

    /*
     * =======================================================================
     * The following methods are not implemented for the BSF Worker
     * =======================================================================
     */
    /**
     *
     * @param command
     */
    public void LSUcommandMessageReceived(int command) {
        // The LSU callbacks belong to the shared callback interface and throw if called on this
        // worker.
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     *
     * @param command
     * @param axis
     * @param dataval
     */
    public void LSUdataMessageReceived(int command, int axis, double dataval) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /*
     * =======================================================================
     * Alert event callback methods called from AlertMon
     * =======================================================================
     */
    /**
     * Alert Handler used to tell the BSF Worker Thread to change it's state at
     * various levels of urgency
     *
     * @param alertNum
     * @param msg
     */
    public void AlertMessageReceived(int alertNum, String msg) {
        // abortState is overwritten before dispatch, so every alert number, even an unhandled one,
        // changes what the worker sees. Stop-now and shutdown stop the motor and interrupt the
        // worker outright. Pause, stop and door requests clear keepGoing and interrupt only a
        // blocked worker. E-stop stops everything.
        log.debug("AlertMon Message Received: AlertNum=" + String.valueOf(alertNum));

        abortState = alertNum;

        switch (abortState) {
            case 1:// resume
                // Resume acts only in maintenance. keepGoing returns, leftover tasks are cancelled
                // and the initialized and running signals are sent; run then goes back to serving.
                if (bsfState == BSFProcessState.MAINTENANCE) {
                    sharedMem.sendInitializedSignal(Main.superMonPid);
                    log.debug("System Initialized Signal sent.");
                    keepGoing = true;

                    if (iTask != null) {
                        iTask.cancel(true);
                    }
                    if (bsfVerticalTask != null) {
                        bsfVerticalTask.cancel(true);
                    }
                    if (sensorTask != null) {
                        sensorTask.cancel(true);
                    }
                    sharedMem.sendSystemRunningSignal(Main.superMonPid);
                    log.debug("System Running Signal sent.");
                }
                break;
            case 4:// stop now
                log.info("Stopnow Alert Received!");
                bsfVertical.stopMotor();
                interrupt();
                break;
            case 5:// shutdown
                log.info("Shutdown Alert Received!");
                bsfVertical.stopMotor();
                interrupt();
                break;
            case 6:// soft pause
                keepGoing = false;
                if (isWaiting) {// already blocked in bsf queue
                    interrupt();
                }
                if (bsfState == BSFProcessState.MAINTENANCE) {
                    sharedMem.sendSystemPauseSignal(Main.superMonPid);
                    log.debug("System Pause Signal sent.");
                }
                break;
            case 7:// stop request
                keepGoing = false;
                // While a card is at handoff or being dropped, the thread is not interrupted, so
                // the drop can finish; keepGoing is still cleared, so the worker stops afterwards.
                if (bsfState == BSFProcessState.READY_TO_DROP_OFF || bsfState == BSFProcessState.DROPPING_OFF_BLISTER) {
                    log.info("In process of dropping off blister. Ignore stop request.");
                } else if (isWaiting) {// blocked in queue, not in motion
                    interrupt();
                }
                if (bsfState == BSFProcessState.MAINTENANCE) {
                    sharedMem.sendSystemStopSignal(Main.superMonPid);
                    log.debug("System Stop Signal sent.");
                }
                break;
            case 8:// e-stop
                // E-stop discards stackDepth so the next serve re-measures; outside maintenance,
                // run sends the acknowledgement later through sendEStopReady.
                keepGoing = false;
                stackDepth = 0;
                log.info("E-Stop Alert Received!");
                shutdownMotors();
                shutdownTasks();
                interrupt();
                if (bsfState == BSFProcessState.MAINTENANCE) {
                    msgq.sendBitMonitorEStopCommandMessage(3);
                    sharedMem.sendSystemStopSignal(Main.superMonPid);
                    log.debug("System Stop Signal sent.");
                } else {
                    sendEStopReady = true;
                }
                break;
            case 9:
            case 10:// door requests
                // Door requests are acknowledged at once in maintenance; otherwise run
                // acknowledges them on reaching maintenance. The worker is interrupted only while
                // idle and waiting for a request.
                keepGoing = false;
                log.info("LSF/BSF Door Open Request Alert Received!");
                if (bsfState == BSFProcessState.MAINTENANCE) {
                    if (checkMsgQueue(0) || checkMsgQueue(1) || checkMsgQueue(2) || checkMsgQueue(30)) {
                        log.info("BSF Pickup Request received while in maintenance. Sending pause back to fc.");
                        msgq.sendFillCoordinatorMessage(41);
                    }
                    bsfMsgs.clear();// clear out anything that might have gotten queued for a pickup blister
                    log.info("Sending LSFD_BSF_READY to bitmon.");
                    msgq.sendBitMonitorLsfDoorCommandMessage(4);
                    msgq.sendBitMonitorBsfDoorCommandMessage(4);
                } else {
                    sendDoorReady = true;// handled by the main loop once in maintenance
                }

                if (isWaiting && bsfState == BSFProcessState.READY_TO_SERVE) {
                    interrupt();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Keeps the shared-memory flag and the status database entry in step.
     */
    private void setBSFLowBlisters(boolean bLow) {
        sharedMem.setBSFLowBlisters(bLow);
        bsfStatusUpdate.updateDafeBooleanStatus("LOW_BLISTERS", bLow);
    }

    /**
     * Keeps the shared-memory flag and the status database entry in step, as setBSFLowBlisters
     * does for the low-stock flag.
     */
    private void setBSFHasBlisters(boolean bHas) {
        sharedMem.setBSFHasBlisters(bHas);
        bsfStatusUpdate.updateDafeBooleanStatus("HAS_BLISTERS", bHas);
    }
}
