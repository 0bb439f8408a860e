package com.lorriren.dosis.blisterfeeder;

import com.lorriren.dosis.extipc.BitResponse;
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
 * This class performs dispensing operations for the blister feeder subsystem.
 */
public class BSFWorker extends Thread implements Globals, MessageQue.MessageQueCallback {
    //<editor-fold defaultstate="collapsed" desc="Class Tunables">

    static Logger log;
    /**
     * This is the number of times the card feeder will try to retrieve a card
     * if it fails.
     */
    private final static int BSF_RETRIES = 50;
    /**
     * This is how long the card feeder will wait for a motor task to finish
     * before timing out.
     */
    private final static int BSF_MOVE_TIMEOUT = 20;
    /**
     * This is how long the card feeder will wait between bit check requests in
     * milliseconds.
     */
    private final static int BIT_CHECK_INTERVAL = 500;
    /**
     * This is how long the card feeder will wait to receive a bit check
     * response before timing out.
     */
    private final static int BIT_QUEUE_TIMEOUT = 2000;
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Class Variables">
    /**
     * This holds the last alert state received by the card feeder. A value of
     * 1 is the normal running state.
     */
    public volatile int abortState;
    /**
     * The current state of the card feeder. See BSFProcessState.
     */
    private BSFProcessState bsfState;
    /**
     * This boolean indicates main processing is allowed to go on.
     */
    private boolean keepGoing = true;
    /**
     * This is true if a shutdown request has been received.
     */
    public boolean shuttingDown = false;
    /**
     * This boolean indicates if the card feeder is currently waiting on an
     * interrupt signal.
     */
    private boolean isWaiting = false;
    /**
     * This boolean indicates if the motors need to be homed before cards can
     * be serviced.
     */
    private boolean homeMotors = true;
    /**
     * This boolean indicates if the card feeder has been successfully connected
     * to over the comm port.
     */
    private boolean commsConnected = false;
    /**
     * This boolean indicates if the card feeder has to send a door ready
     * notice.
     */
    private boolean sendDoorReady = false;
    /**
     * This boolean indicates if the card feeder has to send an estop ready
     * notice.
     */
    private boolean sendEStopReady = false;
    /**
     * This boolean indicates processing should resume once the card feeder
     * door is closed again.
     */
    private boolean continueAfterDoorClose = false;
    /**
     * This boolean indicates if the card feeder has been sent a request that
     * was then cancelled while waiting on an ack to perform other operations.
     */
    private boolean requestCancelled = false;
    private boolean bumpUpBeforeExtend = true;
    /**
     * This is the message que instance.
     */
    private MessageQue msgq;
    /**
     * This is the shared memory instance.
     */
    private SharedMem sharedMem;
    /**
     * This is where bit check responses from the bit monitor are stored.
     */
    private BlockingQueue<BitResponse> bitMsgs = new LinkedBlockingQueue<>();
    /**
     * This is where blister feeder message notices from the message que are
     * stored.
     */
    private BlockingQueue<Integer> bsfMsgs = new LinkedBlockingQueue<>();
    /**
     * This is the instance of the Motor Comm port the card feeder uses to
     * connect to the motor.
     */
    public MotorComm motorComm;
    /**
     * Motor objects for moving the Vertical axis.
     */
    private Motor bsfVertical;
    /**
     * This is where we load in BSF positions from the config file.
     */
    private BlisterFeederPositions bsfPositions;
    /**
     * Current asynchronous tasks being run.
     */
    private FutureTask<Boolean> bsfVerticalTask;
    private FutureTask<Boolean> iTask;
    private FutureTask<Boolean> sensorTask;
    /**
     * This is the task executor.
     */
    private ExecutorService executor;
    /**
     * Helper class for concurrent task handling.
     */
    private ThreadUtil concur;
    /**
     * This is the calculated stack depth the card feeder will move to before
     * attempting to retrieve a card. It is also incremented for each card
     * delivered to the fill coordinator as well as retries to get a card.
     */
    private double stackDepth = 0;
    /**
     * Position the stack push distance calculation will begin at.
     */
    private String bsfStackPushStart = "";
    /**
     * This is true if an alert was already sent to the alert monitor queue from
     * an exception handler so a duplicate alert isn't re-sent during pauses and
     * stops.
     */
    private boolean alreadySentAlert = false;
    /**
     * This is true if a pre-stage request was issued and should be executed
     * before other pending dispense requests.
     */
    private boolean preStageBlister = false;
    /**
     * Timer instance for pump timeout.
     */
    private Timer pumpTimer;
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="BSF Process State Enumeration">

    /**
     * <p>
     * This type is used to define the states the logical processing of the card
     * feeder can currently be in.</p>
     */
    public enum BSFProcessState {

        /**
         * Indicates the card feeder is just starting up and hasn't done much
         * processing yet.
         */
        START,
        /**
         * Indicates the hardware is powering up.
         */
        POWERING_UP,
        /**
         * Indicates the hardware is currently performing system and door
         * closure checks during the startup cycle.
         */
        CHECKING_SYSTEM,
        /**
         * Indicates the hardware is ready and waiting for a blister request.
         */
        READY_TO_SERVE,
        /**
         * Indicates the hardware is in the process of retrieving a card from
         * the stack.
         */
        GETTING_BLISTER,
        /**
         * Indicates the hardware is in the process of returning to the handoff
         * position with the blister.
         */
        RETURNING_WITH_BLISTER,
        /**
         * Indicates the blister feeder has a blister for the fill coordinator
         * and we are waiting on a clear request to continue.
         */
        READY_TO_DROP_OFF,
        /**
         * Indicates the hardware is in the process of handing the blister off
         * to the fill coordinator.
         */
        DROPPING_OFF_BLISTER,
        /**
         * Indicates the blister was dropped off and we are waiting for the fill
         * coordinator to disengage.
         */
        WAITING_FOR_DISENGAGE,
        /**
         * Indicates the hardware is in manual mode. Maintenance commands are
         * processed in this state.
         */
        MAINTENANCE
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Main Process Flow">

    /**
     * <p>
     * This class handles the interaction between the blisterfeeder and the
     * motors</p>
     *
     * <p>
     * During normal operation, it waits on commands from the fill coordinator
     * and responds with intended actions. It also sends bit commands to the
     * bit monitor to interact with the rest of the subsystems.</p>
     */
    public BSFWorker() {
        log = Logger.getLogger(this.getClass().getName());
        concur = new ThreadUtil();
        if (Main.cfg.getBumpUpBeforeExtend().equalsIgnoreCase("True")) {
            bumpUpBeforeExtend = true;
        } else {
            bumpUpBeforeExtend = false;
        }
        bsfPositions = new BlisterFeederPositions();
        bsfPositions.init();
        initMessageQue();
        sharedMem = new SharedMem(1, true);
        bsfState = BSFProcessState.START;
        abortState = 1;
    }

    /**
     * This method will initialize this classes connection to the core message
     * queing system.
     */
    private void initMessageQue() {
        msgq = new MessageQue(this, 1);
        msgq.start();
    }

    /**
     * This method applies the configuration settings to the blister feeder
     * motor.
     */
    private void initBlisterFeederMotorParameters() {
        bsfVertical.motorSerial = motorComm;
        bsfVertical.setMotorName(Main.cfg.getBlisterFeederMotorName());
        bsfVertical.setTravelDirection(Main.cfg.getBlisterFeederPositiveTravel());
        bsfVertical.setMaxVelocity(Main.cfg.getBlisterFeederMaxVelocity());
        bsfVertical.setEncoderDeadband(Main.cfg.getBlisterFeederEncoderDeadband());
        bsfVertical.setInchConversion(Main.cfg.getBlisterFeederInchConversion());
        bsfVertical.setInitialVelocity(Main.cfg.getBlisterFeederInitialVelocity());
        bsfVertical.setMinSafeTravel(Main.cfg.getBlisterFeederMinSafeTravelPosition());
        bsfVertical.setMaxSafeTravel(Main.cfg.getBlisterFeederMaxSafeTravelPosition());
        bsfVertical.setAcceleration(Main.cfg.getBlisterFeederAcceleration());
        bsfVertical.setDeceleration(Main.cfg.getBlisterFeederDeceleration());
        bsfVertical.setRunCurrent(Main.cfg.getBlisterFeederRunCurrent());
        bsfVertical.setHoldCurrent(Main.cfg.getBlisterFeederHoldCurrent());
        bsfVertical.setStallFactor(Main.cfg.getBlisterFeederStallFactor());
        bsfVertical.setRotorStall(Main.cfg.getBlisterFeederRotorStall());
        bsfVertical.setInput1(Main.cfg.getBlisterFeederIO1());
        bsfVertical.setInput2(Main.cfg.getBlisterFeederIO2());
        bsfVertical.setInput3(Main.cfg.getBlisterFeederIO3());
        bsfVertical.setInput4(Main.cfg.getBlisterFeederIO4());
    }

    /**
     * This method will stop the motors effectively immediately.
     */
    private void shutdownMotors() {
        try {
            bsfVertical.stopMotor();
        } catch (Exception ex) {
            log.error("An exception occurred while shutting down motor.", ex);
        }
    }

    /**
     * This method will cancel the running motor tasks and replace the task
     * executor.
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
        try {
            iTask = null;
            sensorTask = null;
            bsfVerticalTask = null;
            // The executor is replaced because cancelled tasks can leave it unusable; all task
            // handles are cleared first.
            executor.shutdown();
            executor = null;
            executor = Executors.newFixedThreadPool(3);
        } catch (Exception ex) {
            log.error("An exception occurred while shutting down executor.", ex);
        }
    }

    /**
     * This method will cancel and clear the blister dropoff process if the
     * pumps are active for more than 5 minutes.
     */
    private void cancelBlisterDropoff() {
        log.debug("Pumps timed out waiting for dropoff request. Dropping card.");
        // The timeout turns the vacuum off and interrupts a waiting main thread so the drop-off
        // wait ends.
        bsfVertical.sendMotorCommand("O4 0");
        if (isWaiting) {
            interrupt();
        }
    }

    /**
     * This method will schedule a cancellation event in 5 minutes due to card
     * feeder pumps being left on.
     */
    private void startMotorPumpTimeout() {
        // 300000 ms is 5 minutes; a previous timer is cancelled first so only one timeout is
        // pending.
        int numberOfMillisecondsInTheFuture = 300000; //5 minutes from now
        Date timeToRun = new Date(System.currentTimeMillis() + numberOfMillisecondsInTheFuture);
        if (pumpTimer != null) {
            pumpTimer.cancel();
        }
        pumpTimer = new Timer();
        pumpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelBlisterDropoff();
            }
        }, timeToRun);
    }

    /**
     * This method will unschedule any cancellation events regarding the card
     * drop off operation.
     */
    private void stopMotorPumpTimeout() {
        if (pumpTimer != null) {
            pumpTimer.cancel();
        }
    }

    /**
     * This method will cancel the given asynchronous task if it does not finish
     * in time, stop the motor and then enable the drive again.
     *
     * @param task This is the running asynchronous task running motion commands
     * for the card feeder.
     * @param mt This is the card feeder motor.
     */
    private void resetMotorAndTask(FutureTask<Boolean> task, Motor mt) {
        try {
            log.debug("Resetting motor and task for " + mt.getMotorName());
            if (task != null) {
                log.debug("in reset, task was not null.");
                // A running task gets up to 20 of ThreadUtil's wait units to finish before it is
                // cancelled; the drive is re-enabled in every case.
                if (!concur.getTaskResult(task, 20)) {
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
     * This method will close any open devices and gracefully shutdown the
     * process. This is usually called when the system is exiting.
     */
    public void BSFShutdown() {
        log.info("BSFShutdown was called.");
        // Guarded so a second call, from the alert handler or run's finally block, does not repeat
        // the shutdown.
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
                bsfVertical.sendMotorCommand("O4 0");
                motorComm.disconnect();
            } catch (Exception ex) {
                log.error("An error occurred while shutting down and disconnecting comms.", ex);
            } finally {
                sharedMem.cleanupSharedMem();
            }
        }
    }

    private boolean retrieveBlisterForTrain() throws MotorMoveException {
        boolean retval = false;

        resetStackDepth(true);
        // The train pick starts 1 inch up after a fresh stack measurement and uses the pick path
        // that ignores EOAT safe travel.
        bsfVertical.moveToRelativePosition(bsfVertical.getNegativeTravel(), "1", false);
        if (gettingBlister(true)) {
            if (returningBlister()) {
                retval = true;
            }
        }

        return retval;
    }

    private boolean extendBlisterForTrain() throws MotorMoveException {
        boolean retval = false;

        if (bumpUpBeforeExtend) {
            bsfVertical.moveToRelativePosition(bsfVertical.getNegativeTravel(), "0.1", false);
        }

        if (!Main.cfg.getUseIAxis().equalsIgnoreCase("False")) {
            if (isHorizMotorOut()) {
                retval = true;
            }
        } else {
            retval = true;
        }

        return retval;
    }

    /**
     * This method will reset the state of the motors, retrieve a card from the
     * stack and hand it off to the fill coordinator.
     *
     * @return True if the request was handled or stopped by the user. False if
     * the card feeder failed to retrieve or deliver a card.
     */
    private boolean getBlister() {
        boolean retval = false;
        boolean ignoreSafeTravel = false;

        bsfState = BSFProcessState.GETTING_BLISTER;
        bsfVertical.clearError();
        bsfVertical.resetStall();
        try {
            if (preStageBlister) {
                ignoreSafeTravel = true;
            }
            if (retrieveBlister(ignoreSafeTravel)) {
                if (preStageBlister) {
                    // A pre-staged blister is held at the handoff position until the dispense
                    // request (0) arrives; an interrupt puts the card back on the stack.
                    if (!waitBSFQueue(0)) { //interrupted while waiting for the dispense request
                        log.info("Stopping due to user request. Putting card back on stack.");
                        goToStackDepth(false); //move to top of stack
                        bsfVertical.sendMotorCommand("O4 0"); //stop pumps
                        bsfVertical.moveToAbsolutePosition(bsfPositions.getBlisterFeederHome());
                        retval = true;
                        return retval;
                    } else { //dispense request received after the pre-stage
                        preStageBlister = false;
                    }
                }
                if (!changeStateTo(BSFProcessState.READY_TO_DROP_OFF)) { //stopnow received during blister retrieval
                    log.info("Stopping due to user request. Putting card back on stack.");
                    goToStackDepth(false); //move to top of stack
                    bsfVertical.sendMotorCommand("O4 0"); //stop pumps
                    bsfVertical.moveToAbsolutePosition(bsfPositions.getBlisterFeederHome());
                    //send fill coordinator back a nack for the blister pick up
                    log.debug("Sending FC_BLISTER_READY_NACK to Fill Coordinator.");
                    msgq.sendFillCoordinatorMessage(9);
                    retval = true;
                } else { //blister was retrieved
                    //send fill coordinator a message to indicate a blister was retrieved
                    log.info("Bister retrieved. sending ready ack to EOAT");
                    msgq.sendFillCoordinatorMessage(8);
                    log.info("Waiting for BSF Clear Request or Cancel.");
                    startMotorPumpTimeout();
                    // 1 is the clear request and 16 the cancel; the pump timeout runs while the
                    // blister is held.
                    if (waitBSFQueue(1, 16)) { //clear request received
                        log.info("Clear request received. Dropping off blister.");
                        bsfState = BSFProcessState.DROPPING_OFF_BLISTER;
                        if (dropoffBlister()) {
                            bsfState = BSFProcessState.WAITING_FOR_DISENGAGE;
                            log.info("Waiting for disengage request ack or cancel from EOAT");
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
                        requestCancelled = false;
                        log.info("Blister request cancelled due to stop. No alert should be sent.");
                        retval = true;
                    } else {
                        if (abortState == 7) {
                            log.info("Stopping due to user request. No alert should be sent.");
                            retval = true;
                        } else {
                            log.error("Failed to retrieve blister.");
                        }
                        //blister was not delivered
                        log.debug("Sending FC_BLISTER_CLEAR_NACK to Fill Coordinator.");
                        msgq.sendFillCoordinatorMessage(13);
                    }
                    stopMotorPumpTimeout();
                }
            } else {
                if (abortState == 7) {
                    log.info("Stopping due to user request. No alert should be sent.");
                    retval = true;
                } else {
                    log.error("Failed to retrieve blister.");
                }
                //blister was not retrieved
                log.debug("Sending FC_BLISTER_READY_NACK to Fill Coordinator.");
                msgq.sendFillCoordinatorMessage(9);
            }
        } catch (MotorMoveException ex) {
            log.error("Failure during motor move.", ex);
            // A motor failure is answered with the NACK that fits the current stage: ready NACK
            // before drop-off, clear NACK during it.
            if (bsfState == BSFProcessState.GETTING_BLISTER
                    || bsfState == BSFProcessState.RETURNING_WITH_BLISTER
                    || bsfState == BSFProcessState.READY_TO_DROP_OFF) {
                log.debug("Sending FC_BLISTER_READY_NACK to Fill Coordinator.");
                msgq.sendFillCoordinatorMessage(9);
            }
            if (bsfState == BSFProcessState.DROPPING_OFF_BLISTER) {
                log.debug("Sending FC_BLISTER_CLEAR_NACK to Fill Coordinator.");
                msgq.sendFillCoordinatorMessage(13);
            }
            msgq.sendAlertMonitorFatalMessage(50003);
            alreadySentAlert = true;
        }

        return retval;
    }

    /**
     * This method will query a given bit with the bit monitor and return the
     * response. Will return true for state if the bit is set to on.
     *
     * @param bitToCheck This is the int value of the bitmonitor bit to query.
     * @return Returns the response from bitmon for the given bit.
     */
    private BitResponse checkBitMonBit(int bitToCheck) {
        BitResponse retval;
        int retries = 3;

        log.debug("Trying to read bit: " + bitToCheck + " from bitmon.");
        // The response is matched only by arrival order in bitMsgs, not by bit number, so a late
        // reply to an earlier request is taken as the answer to this one.
        msgq.readBitMonitorBit(bitToCheck);
        log.debug("Sent " + bitToCheck + " to bitmon");
        try {
            retval = bitMsgs.poll(BIT_QUEUE_TIMEOUT, TimeUnit.MILLISECONDS);
            // One initial poll plus up to 3 retries: with BIT_QUEUE_TIMEOUT of 2000 ms a silent
            // bit monitor costs up to 8 seconds before null is returned.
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

    /**
     * This method will query the given bit with the bit monitor until the
     * desired value is returned.
     *
     * @param bit This is the int bit to query for the desired value.
     * @param val This is the value the bit is supposed to become.
     * @return True if the desired value was returned before timeout. False if
     * the bit failed to be read or never became the desired value.
     */
    private boolean checkUntilBitEquals(int bit, boolean val) {
        return checkUntilBitEquals(bit, val, -1, BIT_CHECK_INTERVAL);
    }

    private boolean checkUntilBitEquals(int bit, boolean val, long timeoutMills) {
        return checkUntilBitEquals(bit, val, timeoutMills, BIT_CHECK_INTERVAL);
    }

    /**
     * This method will query the given bit with the bit monitor until the
     * desired value is returned.
     *
     * @param bit This is the int bit to query for the desired value.
     * @param val This is the value the bit is supposed to become.
     * @param timeoutMills This is the number of milliseconds to wait before
     * timing out. Use a -1 for no timeout and must rely on an interrupt or user
     * stop to exit.
     * @return True if the desired value was returned before timeout. False if
     * the bit failed to be read or never became the desired value.
     */
    private boolean checkUntilBitEquals(int bit, boolean val, long timeoutMills, int intervalMills) {
        boolean retval = false;
        BitResponse checkBit = null;
        long timeout = 0;
        boolean testval;

        // testval starts as the opposite of val so that a failed first read (null response) still
        // enters the wait loop instead of reporting success.
        if (val) {
            testval = false;
        } else {
            testval = true;
        }
        // timeout stays 0 for non-positive timeoutMills; the loop then exits only when the bit
        // matches or keepGoing is cleared.
        if (timeoutMills > 0) {
            timeout = System.currentTimeMillis() + timeoutMills;
        }
        try {
            checkBit = checkBitMonBit(bit);
            if (checkBit != null) {
                testval = checkBit.isState();
            }
            log.debug("Waiting for bit " + String.valueOf(bit) + " to equal " + String.valueOf(val));
            // A null response keeps the previous testval, so a bit monitor that stops answering
            // keeps the loop polling until timeout or stop.
            while (testval != val) {
                if (timeout > 0) {
                    if (System.currentTimeMillis() > timeout) {
                        log.debug("Timeout waiting for bit " + String.valueOf(bit) + " to equal " + String.valueOf(val));
                        break;
                    }
                } else {
                    // The keepGoing check only applies without a timeout; with a timeout the loop
                    // runs until it expires even after a stop.
                    if (!keepGoing) {
                        log.debug("User stopped process. Exiting bitmon check.");
                        retval = false;
                        return retval; //exit here in case we were interrupted.
                    }
                }
                concur.myPause(intervalMills);
                checkBit = checkBitMonBit(bit);
                if (checkBit != null) {
                    testval = checkBit.isState();
                }
            }
            if (testval == val) {
                retval = true;
            }
        } catch (Exception e) {
            log.error("An unexpected error occurred checking for bit.", e);
            return retval;
        }

        return retval;
    }

    /**
     * This method will retract the I axis (if enabled) through the bit monitor
     * and verify the switch states.
     *
     * @return True if the I axis is retracted or disabled. False if it could
     * not be retracted or read.
     */
    private boolean isHorizMotorIn() {
        boolean retval = false;

        if (!Main.cfg.getUseIAxis().equalsIgnoreCase("False")) {
            log.debug("Turning off BSF MOTOR OUT");
            msgq.setBitMonitorBit(1, false);
            log.debug("Turning on BSF MOTOR IN");
            msgq.setBitMonitorBit(0, true);
            log.debug("Checking if SWITCH_EXT_INPUT is true");
            if (checkUntilBitEquals(1, true, 10000L)) {
                log.debug("Checking if SWITCH_HOME_INPUT is false");
                // Extended means the extended switch reads true and the home switch false; the
                // home switch is read twice, 50 ms apart, so a bouncing input cannot pass on a
                // single read.
                if (checkUntilBitEquals(0, false, 10000L)) {
                    //Let the IO debouncing catch up here before we do our next check
                    concur.myPause(50);
                    log.debug("Checking if SWITCH_HOME_INPUT is false - Debouncing");
                    if (checkUntilBitEquals(0, false, 10000L)) {
                        retval = true;
                        log.debug("I Axis is in. Setting safe travel to true.");
                        sharedMem.setBSFSafeTravel(true);
                    }
                }
            }
            // On any failed step both I-axis outputs are switched off so the axis is not left
            // driving against a switch that never arrived.
            if (!retval) {
                //all I signals failed, so turn them off
                log.debug("Turning off BSF MOTOR OUT");
                msgq.setBitMonitorBit(1, false);
                log.debug("Turning off BSF MOTOR IN");
                msgq.setBitMonitorBit(0, false);
            }
        } else {
            retval = true;
            log.debug("I Axis disabled. Setting safe travel to true.");
            sharedMem.setBSFSafeTravel(true);
        }

        return retval;
    }

    /**
     * This method will extend the I axis (if enabled) through the bit monitor
     * and verify the switch states.
     *
     * @return True if the I axis is extended or disabled. False if it could
     * not be extended or read.
     */
    private boolean isHorizMotorOut() {
        boolean retval = false;

        if (!Main.cfg.getUseIAxis().equalsIgnoreCase("False")) {
            log.debug("Turning off BSF MOTOR IN");
            msgq.setBitMonitorBit(0, false);
            log.debug("Turning on BSF MOTOR OUT");
            msgq.setBitMonitorBit(1, true);
            log.debug("Checking if SWITCH_HOME_INPUT is true");
            if (checkUntilBitEquals(0, true, 10000L)) {
                log.debug("Checking if SWITCH_EXT_INPUT is false");
                // Mirror of isHorizMotorIn: home switch true and extended switch false, with a
                // second debounce read of the extended switch.
                if (checkUntilBitEquals(1, false, 10000L)) {
                    //Let the IO debouncing catch up here before we do our next check
                    concur.myPause(50);
                    log.debug("Checking if SWITCH_EXT_INPUT is false - Debouncing");
                    if (checkUntilBitEquals(1, false, 10000L)) {
                        retval = true;
                        log.debug("I Axis is out. Setting safe travel to false.");
                        sharedMem.setBSFSafeTravel(false);
                    }
                }
            }
            // If the extend fails, the axis is first driven back in; outputs are cut only if that
            // retraction also fails.
            if (!retval) {
                if (!Main.cfg.getUseIAxis().equalsIgnoreCase("False")) {
                    if (!isHorizMotorIn()) {
                        //all I signals failed, so turn them off
                        log.debug("Turning off BSF MOTOR OUT");
                        msgq.setBitMonitorBit(1, false);
                        log.debug("Turning off BSF MOTOR IN");
                        msgq.setBitMonitorBit(0, false);
                    }
                }
            }
        } else {
            retval = true;
            log.debug("I Axis disabled. Setting safe travel to true.");
            sharedMem.setBSFSafeTravel(true);
        }

        return retval;
    }

    /**
     * This method will check if there is any pending dispense request at the
     * head of the message queue. If a request is found, it will dequeue the
     * request and exit.
     *
     * @return True if there is a pending dispense request. False if there are
     * no dispense requests.
     */
    private boolean isBlisterRequestPending() {
        boolean retval = false;
        int checkQue;

        try {
            // The head is peeked first so a non-request message (for example 1 or 2) is left in
            // the queue for a later wait instead of being consumed here.
            if (bsfMsgs.peek() != null) {
                checkQue = bsfMsgs.peek();
                // 0 is a dispense request and 30 a pre-stage request; only a 0 clears the
                // pre-stage flag.
                if (checkQue == 0 || checkQue == 30) {
                    if (checkQue == 0) {
                        preStageBlister = false;
                    }
                    checkQue = bsfMsgs.remove();
                    retval = true;
                }
            }
        } catch (NullPointerException ex) {
            log.debug("Caught NullPointerException checking for pending blister request.");
        }

        return retval;
    }

    /**
     * This method will wait for the given value to come in from the message
     * queue.
     *
     * @param msgVal This is the value to look for in the message queue.
     * @return Returns true if the value was received before an interrupt
     * exception. False if an interrupt occured.
     */
    private boolean waitBSFQueue(int msgVal) {
        boolean retval = false;
        int req = -1;

        // In debug mode the wait is skipped and false is returned, which callers treat the same as
        // an interrupted wait.
        if (!Main.debugMode) {
            try {
                log.debug("Waiting for " + String.valueOf(msgVal) + " on message queue.");
                // Messages other than msgVal are taken and discarded while waiting; isWaiting
                // tells the alert and door handlers that interrupting this thread will end the
                // wait.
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
     * This method will wait for either of the given values to come in from the
     * message queue.
     *
     * @param msgVal This is the value to look for in the message queue.
     * @param nackVal This is the value that cancels the wait.
     * @return Returns true if msgVal was received. False if nackVal was
     * received or an interrupt occured.
     */
    private boolean waitBSFQueue(int msgVal, int nackVal) {
        boolean retval = false;
        int req = -1;

        if (!Main.debugMode) {
            try {
                log.debug("Waiting for " + String.valueOf(msgVal) + " or " + String.valueOf(nackVal) + "on message queue.");
                while (req != msgVal && req != nackVal) {
                    isWaiting = true;
                    req = bsfMsgs.take();
                    isWaiting = false;
                }
                // Receiving nackVal sets requestCancelled so getBlister can tell a cancel apart
                // from an interrupt.
                if (req == msgVal) {
                    retval = true;
                } else {
                    retval = false;
                    requestCancelled = true;
                }
            } catch (InterruptedException ex) {
                log.debug("Blister Wait interrupted", ex);
                retval = false;
            }
        }

        return retval;
    }

    /**
     * This method will wait for a dispense request or a pre-stage request from
     * the message queue.
     *
     * @param msgVal This is the dispense value to look for in the message
     * queue.
     * @param prestageVal This is the pre-stage value to look for in the message
     * queue.
     * @return Returns true if either value was received before an interrupt
     * exception. False if an interrupt occured.
     */
    private boolean waitBSFQueueStartMsg(int msgVal, int prestageVal) {
        boolean retval = false;
        int req = -1;

        if (!Main.debugMode) {
            try {
                log.debug("Waiting for " + String.valueOf(msgVal) + " or " + String.valueOf(prestageVal) + "on message queue.");
                while (req != msgVal && req != prestageVal) {
                    isWaiting = true;
                    req = bsfMsgs.take();
                    isWaiting = false;
                }
                if (req == msgVal || req == prestageVal) {
                    retval = true;
                } else {
                    retval = false;
                }
                // A prestage value sets preStageBlister so getBlister picks without waiting for
                // safe travel and then waits for the real dispense request.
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
     * This method will move the card feeder to the stack depth contained within
     * the stack depth variable.
     *
     * @param ignoreSafeTravel When true, it will ignore checks to see if it is
     * safe to move if the EOAT is present.
     * @return True if the card feeder is at the stack depth. False if an error
     * occurred.
     * @throws MotorMoveException
     */
    private boolean goToStackDepth(boolean ignoreSafeTravel) throws MotorMoveException {
        boolean retval = true;

        log.debug("Going down to stackDepth: " + String.valueOf(stackDepth));
        log.debug("Trying to see if it is safe to move.");
        if (isSafeToMove(ignoreSafeTravel)) {
            log.debug("Safe Travel from EOAT read. Moving on...");
            try {
                bsfVertical.resetStall();
                //send a move down request with the stack depth inches converted to ticks
                bsfVertical.moveToAbsolutePosition(MotorHelperFuncs.convertInchesToTicks(String.valueOf(stackDepth), Main.cfg.getBlisterFeederInchConversion()));
            } catch (MotorMoveException ex) {
                log.error("Motion failure moving to stack depth. " + "Resetting stack depth calculation.", ex);
                // A failed move leaves the stored depth unreliable; resetting it to 0 makes the
                // next request re-measure the stack.
                stackDepth = 0; //reset stack depth calculation
                retval = false;
            }
        } else {
            log.error("Unable to read if is safe to move.");
            retval = false;
        }

        return retval;
    }

    /**
     * This method will enable the vacuum pumps and move the card feeder down to
     * the previously calculated stack depth. Finally, it will read a sensor
     * value to check if the card feeder successfully picked up a card or not.
     *
     * @return True if the card feeder was able to pick up a card. False if it
     * was unable to pick up the card.
     */
    private boolean gettingBlister(boolean ignoreSafeTravel) throws MotorMoveException {
        boolean retval = false;

        // A depth of 0 or less means the stack has not been measured or was found empty; no pick
        // is attempted then.
        if (stackDepth <= 0) {
            log.error("Stack depth failed to reset. Returning false from getting blister.");
            retval = false;
        } else {
            // The vacuum is turned on before descending so the card is held as soon as the head
            // reaches the stack.
            bsfVertical.sendMotorCommand("O4 1");
            if (goToStackDepth(ignoreSafeTravel)) {
                try {
                    //query input 2 for a card on the vacuum
                    if (Integer.valueOf(bsfVertical.getMotorVal("I2")) == 1) {
                        //blister is on the vacuum
                        if (bsfVertical.getMotorVal("ST").equals("1")) {
                            //stalled in the wrong place. reset the stack height
                            log.debug("Stalled getting blister card. RESET stack depth.");
                            // A stall with a card on the vacuum means the head stopped short of
                            // the expected depth, so the depth is cleared to force a re-measure.
                            stackDepth = 0;
                            retval = false;
                        } else {
                            log.info("Blister retrieved from stack.");
                            retval = true;
                        }
                    } else {
                        //no blister on vacuum
                        log.error("Could not find any blisters. Might be out. Might need to reset stack depth.");
                        // No card on the vacuum also clears the depth, so retrieveBlister
                        // re-measures the stack before its next try.
                        stackDepth = 0;
                    }
                } catch (NumberFormatException ex) {
                    log.error("An error occurred reading motor input value.", ex);
                    retval = false;
                }
            } else {
                log.error("Failed to make it to stack depth.");
            }
        }

        return retval;
    }

    /**
     * This method will move the card feeder back to the handoff position and
     * verify that it has the blister card.
     *
     * @return True if the card feeder reaches the handoff position and has a
     * blister on the vacuum. False if no blister was present.
     */
    private boolean returningBlister() throws MotorMoveException {
        boolean retval = false;

        log.info("Attempting to return to top with blister.");
        // Input 2 is read again at the handoff position; the card can be dropped on the way up
        // even though it was held at the stack.
        if (bsfVertical.moveToAbsolutePosition(bsfPositions.getBlisterFeederHandoff())) {
            log.info("Got to top. Checking blister.");
            //query input 2 for a card on the vacuum
            if (Integer.valueOf(bsfVertical.getMotorVal("I2")) == 1) {
                //blister is on the vacuum
                retval = true;
            } else {
                //something horrible happened
                log.error("Card was lost. open door and check.");
            }
        }

        return retval;
    }

    /**
     * This method will move down the axis attempting to retrieve a blister from
     * the stack.
     *
     * @return True if the blister was able to be retrieved, false if retries
     * were exceeded.
     */
    private boolean retrieveBlister(boolean ignoreSafeTravel) throws MotorMoveException {
        boolean retval = false;
        boolean gotBlister = false;
        int retries = BSF_RETRIES;
        boolean stackWasReset = false;

        // Each pass counts one retry; up to BSF_RETRIES picks are attempted, fewer when a stop, a
        // clamp or an empty stack sets retries to 0 or 1.
        while (!gotBlister && retries > 0) {
            retries--;
            if (gettingBlister(ignoreSafeTravel)) {
                if (!changeStateTo(BSFProcessState.RETURNING_WITH_BLISTER)) {
                    retval = false;
                    gotBlister = false;
                    retries = 0;
                } else if (returningBlister()) {
                    log.info("Blister Retrieved. Ready to go up and deliver it.");
                    retval = true;
                    gotBlister = true;
                } else {
                    if (abortState == 7) {
                        log.info("Stopping due to user request. No alert should be sent.");
                        retries = 0;
                        retval = false;
                        gotBlister = false;
                    } else {
                        //only reset the stack once during dispensing
                        log.error("returning blister failed. RESET stack depth");
                        // The stack is re-measured at most once per call, so a stack that keeps
                        // reading badly costs one measurement and then only incremental steps.
                        if (!stackWasReset) {
                            resetStackDepth(false);
                            stackWasReset = true;
                        }
                        // A re-measure that finds nothing leaves stackDepth at 0; retries ends
                        // here so the loop never drives to a zero depth.
                        if (stackDepth <= 0) { //no stack height detected
                            retries = 0;
                            retval = false;
                            gotBlister = false;
                            log.error("No cards in stack after reset stack depth.");
                        } else { //go a growing step further into the stack
                            // The step grows with each failed try: BSF_RETRIES - retries is 1 on
                            // the first miss, 2 on the second and so on, so depths go +0.1, +0.2,
                            // +0.3 inches (0.6 inches further after three misses).
                            int incrMultiplier = BSF_RETRIES - retries;
                            stackDepth += 0.1 * incrMultiplier;
                            // Clamping to max safe travel leaves at most one more try; a further
                            // increment would only hit the same clamp.
                            if (stackDepth > Double.valueOf(bsfVertical.getMaxSafeTravel())) {
                                stackDepth = Double.valueOf(bsfVertical.getMaxSafeTravel());
                                if (retries >= 1) {
                                    retries = 1;
                                }
                            }
                        }
                    }
                }
            } else {
                if (abortState == 7) {
                    log.info("Stopping due to user request. No alert should be sent.");
                    retries = 0;
                    retval = false;
                    gotBlister = false;
                } else {
                    //only reset the stack once during dispensing
                    if (!stackWasReset) {
                        resetStackDepth(false);
                        stackWasReset = true;
                    }
                    if (stackDepth <= 0) { //no stack height detected
                        retries = 0;
                        retval = false;
                        gotBlister = false;
                        log.error("No cards in stack after reset stack depth.");
                    } else { //go a growing step further into the stack
                        // Same growing step as the return-failure branch: the n-th failed pick
                        // adds 0.1 * n inches, so after three misses the stack depth is 0.6 inches
                        // deeper than the measured value.
                        int incrMultiplier = BSF_RETRIES - retries;
                        stackDepth += 0.1 * incrMultiplier;
                        // Past max safe travel the depth is pinned there and retries drops to 1,
                        // so exactly one more attempt is made at the limit before giving up.
                        if (stackDepth > Double.valueOf(bsfVertical.getMaxSafeTravel())) {
                            stackDepth = Double.valueOf(bsfVertical.getMaxSafeTravel());
                            if (retries >= 1) {
                                retries = 1;
                            }
                        }
                    }
                }
            }
            // Checked after every attempt so a stop alert (7) that arrives mid-retry ends the loop
            // even when the branch above did not see it.
            if (abortState == 7) {
                log.info("Stopping due to user request. No alert should be sent.");
                retries = 0;
                retval = false;
                gotBlister = false;
            }
        }
        // On any failure the vacuum is turned off and the axis returns home; the has-blisters flag
        // is cleared and the empty alert sent only on the transition, so repeated failures do not
        // repeat alert 50005.
        if (!gotBlister) {
            bsfVertical.sendMotorCommand("O4 0");
            if (stackDepth <= 0) {
                if (sharedMem.getBSFHasBlisters()) {
                    sharedMem.setBSFHasBlisters(false);
                    log.debug("Setting BSF Has Blisters to false");
                    msgq.sendAlertMonitorFatalMessage(50005);
                }
            }
            bsfVertical.moveToAbsolutePosition(bsfPositions.getBlisterFeederHome());
            retval = false;
        } else {
            sharedMem.setBSFHasBlisters(true);
            log.debug("Setting BSF Has Blisters to true");
        }

        return retval;
    }

    private boolean dropoffBlister() throws MotorMoveException {
        boolean retval = false;

        //bump up slightly before extending the I axis
        if (bumpUpBeforeExtend) {
            bsfVertical.moveToRelativePosition(bsfVertical.getNegativeTravel(), "0.1", false);
        }
        if (isHorizMotorOut()) {
            //turn off vacuum
            bsfVertical.sendMotorCommand("O4 0");
            //Delay for a bit to ensure handoff before moving card feeder
            concur.myPause(500);
            if (!bsfVertical.moveToAbsolutePosition(bsfPositions.getBlisterFeederHome())) {
                log.error("Could not move up to home.");
                //send message to Fill Coordinator--clear assy is N.A.K.
                log.debug("Sending FC_BLISTER_CLEAR_NACK to Fill Coordinator.");
                msgq.sendFillCoordinatorMessage(13);
                retval = false;
            } else { //is the I axis retracted?
                if (isHorizMotorIn()) {
                    log.debug("Sending FC_BLISTER_CLEAR_ACK to Fill Coordinator.");
                    msgq.sendFillCoordinatorMessage(12);
                    //move the stack depth a card height away from the current stack
                    stackDepth += Double.valueOf(Main.cfg.getBlisterCardThickness());
                    if (stackDepth > Double.valueOf(bsfVertical.getMaxSafeTravel())) {
                        stackDepth = Double.valueOf(bsfVertical.getMaxSafeTravel());
                    }
                    checkLowStack(stackDepth);
                    log.info("Blister delivered.");
                    retval = true;
                } else { //I axis did not retract!!!
                    log.error("Could not retract I axis on dropoff.");
                    //send message to Fill Coordinator--clear assy is N.A.K.
                    log.debug("Sending FC_BLISTER_CLEAR_NACK to Fill Coordinator.");
                    msgq.sendFillCoordinatorMessage(13);
                    msgq.sendAlertMonitorFatalMessage(50004);
                    alreadySentAlert = true;
                }
            }
        } else { //I axis did not extend!!!
            log.error("Could not extend I axis on dropoff.");
            //send message to Fill Coordinator--clear assy is N.A.K.
            log.debug("Sending FC_BLISTER_CLEAR_NACK to Fill Coordinator.");
            msgq.sendFillCoordinatorMessage(13);
            msgq.sendAlertMonitorFatalMessage(50004);
            alreadySentAlert = true;
        }

        return retval;
    }

    private void checkLowStack(double stackVal) {
        // Depth grows as cards are used, so a depth below the low-blister position means the stack
        // is low.
        if (stackVal > Double.valueOf(Main.cfg.getBlisterFeederLowBlisterPosition())) {
            sharedMem.setBSFLowBlisters(true);
            log.info("Low Stack. Need to replenish blisters.");
        } else {
            if (sharedMem.getBSFLowBlisters()) {
                sharedMem.setBSFLowBlisters(false);
            }
        }
    }

    private boolean isSafeToMove(boolean ignore) {
        boolean retval = false;

        if (ignore) {
            return true;
        }
        log.info("Trying to see if it is safe to move.");
        // Blocks, polling once a second, until the EOAT reports safe, keepGoing is cleared or a
        // door request is pending; ignore skips the wait entirely.
        while (!sharedMem.getEOATMoveSafe()) {
            concur.myPause(1000);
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

    private boolean tryResetStackDepth() {
        resetStackDepth(true);

        return true;
    }

    /**
     * This method will find the current stack height of the blister cards. The
     * card feeder is retracted, moved to home and then driven down to the
     * stack to measure it.
     */
    private void resetStackDepth(boolean ignoreSafeTravel) {
        // When ignoreSafeTravel is true the stack is re-measured without waiting for the EOAT;
        // otherwise the EOAT must report safe travel first.
        if (isSafeToMove(ignoreSafeTravel)) {
            //turn off the vacuum pump
            bsfVertical.sendMotorCommand("O4 0");
            try {
                if (isHorizMotorIn()) {
                    //move up to home
                    bsfVertical.moveToAbsolutePosition(bsfPositions.getBlisterFeederHome());
                    stackDepth = findStackDepth(true); //attempt to find stack height
                }
            } catch (MotorMoveException ex) {
                log.error("Motor failure during stack depth reset.", ex);
            }
        } else {
            log.error("Could not read if was safe to move. Unable to reset stack depth");
        }
    }

    /**
     * This method will perform power on checks and if requested, an axis homing.
     *
     * @param restart This will restart the startup process without resetting
     * the shared memory flags or handling pending requests.
     * @param homeTheMotors If this is true, it will send the motor to home.
     * @return True if startup successfully completed. False if something did
     * not check out properly.
     */
    private boolean doStartup(boolean restart, boolean homeTheMotors) {
        boolean retval = false;

        bsfVertical.sendMotorCommand("O4 0");
        if (!Main.cfg.getUseIAxis().equalsIgnoreCase("False")) {
            log.debug("Turning off BSF MOTOR OUT");
            msgq.setBitMonitorBit(1, false);
            log.debug("Turning off BSF MOTOR IN");
            msgq.setBitMonitorBit(0, false);
        }
        if (!restart) {
            sharedMem.setBSFDoorSafe(false);
            sharedMem.setBSFSafeTravel(false);
            sharedMem.setBSFLowBlisters(true);
            sharedMem.setBSFHasBlisters(false);
            log.debug("Setting BSF Has Blisters to false");
        }
        if (isSafeToMove(false)) {
            try {
                if (!isHorizMotorIn()) {
                    log.error("I Axis could not be set correctly.");
                    msgq.sendAlertMonitorFatalMessage(50004);
                } else {
                    //move the Card Feeder to home
                    if (homeTheMotors) {
                        if (!findMotorHome()) {
                            log.error("Could not find home for BSF.");
                            retval = false;
                            return retval;
                        }
                    }
                    stackDepth = findStackDepth(true); //attempt to find stack height
                    if (stackDepth > 0) {
                        checkLowStack(stackDepth);
                        sharedMem.setBSFHasBlisters(true);
                        log.debug("Setting BSF Has Blisters to true");
                        if (!restart) {
                            if (isBlisterRequestPending()) { //blister request received during startup.
                                bsfVertical.moveToRelativePosition(bsfVertical.getNegativeTravel(), "1", false);
                                // A request that arrived during startup is served immediately,
                                // starting 1 inch above the measured stack.
                                if (getBlister()) {
                                    retval = true;
                                } else {
                                    log.error("An error occurred getting a blister. Going into maintenance mode.");
                                    if (!alreadySentAlert) {
                                        if (sharedMem.getBSFHasBlisters()) {
                                            msgq.sendAlertMonitorFatalMessage(50005);
                                        }
                                    }
                                    sharedMem.sendSystemPauseSignal(Main.superMonPid);
                                    log.debug("System Pause Signal sent.");
                                    keepGoing = false;
                                    alreadySentAlert = false;
                                    retval = true;
                                }
                            } else {
                                bsfVertical.moveToAbsolutePosition(bsfPositions.getBlisterFeederHome());
                                retval = true;
                            }
                        } else {
                            bsfVertical.moveToAbsolutePosition(bsfPositions.getBlisterFeederHome());
                            retval = true;
                        }
                        if (!restart) {
                            monitorDoorSwitch();
                        }
                    } else {
                        // No stack found: blisters are flagged as absent, alert 50007 is raised
                        // and processing stops, but true is returned so startup is not also
                        // reported as failed.
                        sharedMem.setBSFHasBlisters(false);
                        log.debug("Setting BSF Has Blisters to false");
                        log.error("Could not find stackdepth.");
                        msgq.sendAlertMonitorFatalMessage(50007);
                        keepGoing = false;
                        bsfVertical.moveToAbsolutePosition(bsfPositions.getBlisterFeederHome());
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
     * This method drives down until the limit switch trips and measures the
     * stack height in inches.
     *
     * @param addStackHeight If true, the configured stack push distance is
     * added to the measured height.
     * @return The stack depth in inches, or 0 if no stack was found.
     */
    private double findStackDepth(boolean addStackHeight) throws MotorMoveException {
        double retval = 0;
        String motorResp = "0";

        try {
            //set the limit switch value to homeing mode
            bsfVertical.resetStall();
            // The limit input is switched to homing mode so the downward move stops at the stack
            // instead of faulting; the expected MotorMoveException from that stop is ignored
            // below.
            bsfVertical.sendMotorCommand("S2=2,0,0");
            try {
                bsfVertical.moveToAbsolutePosition(bsfPositions.getBlisterFeederMaxTravel());
            } catch (MotorMoveException ex) {
                log.debug("Limit switch tripped.");
            }
            log.debug("Blister Stack height may have been found. Checking.");
            // The stopping position in ticks is converted to inches and, when requested, the push
            // distance is added; the result is then clamped to max safe travel.
            retval = Double.valueOf(MotorHelperFuncs.convertTicksToInches(bsfVertical.getMotorVal("P"), bsfVertical.getInchConversion()));
            if (addStackHeight) {
                //need to add a little to our stack height calculation
                retval += Double.valueOf(Main.cfg.getBlisterFeederStackPushDistance());
            }
            if (retval > Double.valueOf(bsfVertical.getMaxSafeTravel())) {
                retval = Double.valueOf(bsfVertical.getMaxSafeTravel());
            }
            bsfVertical.sendMotorCommand("S2=" + Main.cfg.getBlisterFeederIO2());
            motorResp = bsfVertical.getMotorVal("I2");
            // A valid stack also needs a card on the vacuum input; otherwise 0 is returned to mean
            // no stack.
            if (Integer.valueOf(motorResp) == 1) {
                log.debug("Stack distance found and is valid. Value is " + String.valueOf(retval));
                bsfVertical.moveToAbsolutePosition(MotorHelperFuncs.convertInchesToTicks(String.valueOf(retval), Main.cfg.getBlisterFeederInchConversion()));
            } else {
                log.error("Cannot find stack height.");
                //reset the stack depth to 0.
                retval = 0;
            }
        } catch (NumberFormatException ex) {
            log.error("An error occurred trying to read motor values.", ex);
            retval = 0;
            return retval;
        } catch (MotorMoveException mex) {
            log.error("Motor move exception trying to find stack height.", mex);
            retval = 0;
            return retval;
        } finally {
            // The limit input is always restored from config, even after an exception, so it is
            // never left in homing mode.
            bsfVertical.sendMotorCommand("S2=" + Main.cfg.getBlisterFeederIO2());
        }

        return retval;
    }

    /**
     * This method will move the H axis of the card feeder to home and verify it
     * has actually reached home.
     *
     * @return True if the axis has reached home. False if an error occurred or
     * the axis has not reached home.
     */
    private boolean findMotorHome() throws MotorMoveException {
        boolean retval = false;

        if (bsfVertical.findHomeSwitch(Main.cfg.getBlisterFeederHomingMaxVelocity(),
                Main.cfg.getBlisterFeederHomingCreepVelocity(),
                Main.cfg.getBlisterFeederHomingBumpDistance(), "HM 1")) {
            //zero the counters
            bsfVertical.zeroCounters();
            // After the home switch is found and the counters are zeroed, the axis backs off by
            // the bump distance, then input 1 is read again to confirm home.
            bsfVertical.moveToRelativePosition(bsfVertical.getNegativeTravel(),
                    Main.cfg.getBlisterFeederHomingBumpDistance(), true);
            //verify we are at home...again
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
     * This method applies all settings to the motor.
     */
    private void setMotorParameters() {
        bsfVertical.stopMotor();
        bsfVertical.setGlobalMotorSettings();
        bsfVertical.setCurrentProfileInMotor();
        bsfVertical.clearError();
        bsfVertical.startMotor();
    }

    /**
     * This method will wait until the card feeder door is opened and then
     * handle the door opening.
     *
     * @return Always true once the door has opened and been handled.
     */
    private boolean checkBSFDoorClosed() {
        // Runs on the executor, polling every 500 ms until the door opens.
        while (sharedMem.getBSFDoorClosed()) {
            concur.myPause(500);
        }
        log.info("Caught BSF Door open.");
        // The door opened while not marked safe: all processing stops and resumes once the door is
        // closed.
        if (!sharedMem.getBSFDoorSafe()) { //door was opened while we were told to stay out.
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
            // Bit 17 is the door-closed check used throughout; once it is closed, a blocked queue
            // wait is interrupted so the main loop can reset the stack.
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
     * This method will watch over the card feeder door to see if it's been
     * opened or closed.
     */
    private void monitorDoorSwitch() {
        if (sensorTask != null) {
            log.debug("Sensortask was not null. Cancelling existing checkBSFDoorClosed task.");
            sensorTask.cancel(true);
        }
        log.debug("Watching the BSF door switch...");
        sensorTask = new FutureTask<>(new Callable<Boolean>() {
            public Boolean call() {
                return checkBSFDoorClosed();
            }
        });
        concur.executeTask(sensorTask, executor);
    }

    private boolean didDoorOpen() throws ExecutionException {
        boolean retval = false;

        if (sensorTask != null) {
            if (sensorTask.isDone()) {
                // A finished door task means the door opened; the watcher is restarted so the next
                // opening is also caught.
                retval = concur.getTaskResult(sensorTask, 1);
                monitorDoorSwitch();
            } else {
                log.debug("Door monitor task is still running. Door did not open yet.");
            }
        } else {
            log.debug("Door monitor task was not null. Task is currently running.");
        }

        return retval;
    }

    /**
     * This method will change the state of the main process logic if processing
     * is flagged as allowed to continue.
     *
     * @param targetState This is the state to change to.
     * @return True if the state had changed. False if processing is set not be
     * allowed to continue to the next state.
     */
    private boolean changeStateTo(BSFProcessState targetState) {
        boolean retval = false;

        // Alert state 7 is a stop, so state changes are refused and callers treat false as a stop
        // request.
        if (abortState != 7) {
            bsfState = targetState;
            retval = true;
        }

        return retval;
    }

    /**
     * This method will check if a given value has already been put into the
     * message queue.
     *
     * @param msgToCheck The value to search for in the queue.
     * @return True if the value had been found. Otherwise False.
     */
    private boolean checkMsgQueue(int msgToCheck) {
        boolean retval = false;

        if (bsfMsgs.contains(msgToCheck)) {
            retval = true;
        }

        return retval;
    }

    /**
     * This method will dynamically assign the card feeder motor parameters to
     * the MotorComm port and establish connectivity in a systematic fashion.
     */
    private boolean initMotorComm(String motorCommPort) {
        boolean retval = false;

        try {
            log.debug("Opening comm port " + motorCommPort);
            if (motorComm != null) {
                motorComm.disconnect();
                // The 3-second pause gives the serial port time to close before the same port is
                // opened again.
                concur.myPause(3000);
            }
            // A new Motor is built each time and receives its configuration before connecting.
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

    /**
     * Main processing loop of the blister feeder. It connects to the motor,
     * performs the startup routine and then serves blister requests until
     * stopped, switching to maintenance mode when processing is halted.
     */
    @Override
    public void run() {
        keepGoing = true;
        homeMotors = true;

        try {
            executor = Executors.newFixedThreadPool(3);
            //check if estop was pushed during shutdown
            if (sendEStopReady) {
                //notify the bitmonitor
                log.info("Sending ESTOP_BSF_READY message to bitmonitor.");
                msgq.sendBitMonitorEStopCommandMessage(3);
                sendEStopReady = false;
                abortState = 7;
            }
            if (!changeStateTo(BSFProcessState.POWERING_UP)) {
                //stopnow received before initialization
                log.debug("Stop request received before power up was started.");
                // Startup waits until an alert clears the stop.
                while (!keepGoing) {
                    concur.myPause(1000);
                }
            }
            sharedMem.sendInitializedSignal(Main.superMonPid);
            log.debug("System Initialized Signal sent.");
            while (!shuttingDown) {
                //Attempt to connect to motor if not
                if (!commsConnected) {
                    //open and initialize the motor comm port.
                    if (!initMotorComm(Main.cfg.getBSFCommPort())) {
                        log.error("Could not connect to motor. BSF Exiting.");
                        msgq.sendAlertMonitorFatalMessage(50001);
                        sharedMem.sendSystemStopSignal(Main.superMonPid);
                        log.debug("System Stop Signal sent.");
                        keepGoing = false;
                        commsConnected = false;
                    } else {
                        log.info("BSF H axis Motor Connected.");
                        //set settings and prepare to go to home
                        setMotorParameters();
                        bsfVertical.driveEnable();
                        commsConnected = true;
                    }
                }

                //main startup and processing loop
                while (keepGoing) {
                    // The startup routine runs only with 48 V present and while homing is still
                    // pending.
                    if (homeMotors && sharedMem.getSystem48VStatus()) { //startup health check.
                        bsfState = BSFProcessState.CHECKING_SYSTEM;
                        bsfVertical.driveEnable();
                        if (!sharedMem.getBSFDoorClosed()) { //door is open
                            //send a warning saying door is open and set system paused.
                            log.error("Door open during startup. Sending system pause message.");
                            msgq.sendAlertMonitorWarnMessage(50008);
                            sharedMem.sendSystemPauseSignal(Main.superMonPid);
                            log.debug("System Pause Signal sent.");
                            // Pending pickup messages get a pause reply (41) so the fill
                            // coordinator knows the request is held while the door is open.
                            if (checkMsgQueue(0)
                                    || checkMsgQueue(1)
                                    || checkMsgQueue(2)
                                    || checkMsgQueue(30)) {
                                //bsf pickup request received, send pause back to fc.
                                log.info("BSF Pickup Request received while in startup. Sending pause back to fc.");
                                msgq.sendFillCoordinatorMessage(41);
                            }
                        }
                        if (checkUntilBitEquals(17, true)) {
                            log.info("Performing startup routine.");
                            if (!doStartup(false, true)) {
                                homeMotors = true;
                                keepGoing = false;
                                log.error("Startup Failed. See log for details.");
                                msgq.sendAlertMonitorFatalMessage(50002);
                                log.debug("System Stop signal sent.");
                                sharedMem.sendSystemStopSignal(Main.superMonPid);
                                sharedMem.setBSFDoorSafe(true);
                            } else { //if door is closed, ready to serve...
                                log.debug("BSF Motors homed successfully.");
                                homeMotors = false;
                                sharedMem.sendSystemRunningSignal(Main.superMonPid);
                                log.debug("System Running Signal sent.");
                            }
                        } else {
                            log.error("Door not closed when timeout or interrupt occurred. Cannot finish startup.");
                            homeMotors = true;
                            keepGoing = false;
                            msgq.sendAlertMonitorFatalMessage(50002);
                            sharedMem.sendSystemStopSignal(Main.superMonPid);
                            sharedMem.setBSFDoorSafe(true);
                        }
                    }
                    if (keepGoing && sharedMem.getSystem48VStatus() && !homeMotors) { //logic for dispensing blisters.
                        bsfVertical.startMotor();
                        if (isHorizMotorIn()) {
                            log.info("Startup complete. Ready to serve blisters.");
                            sharedMem.setBSFDoorSafe(true);
                            bsfState = BSFProcessState.READY_TO_SERVE;
                            sharedMem.setBSFInMaintenance(false);
                            bsfVertical.driveDisable();
                            if (!Main.cfg.getUseIAxis().equalsIgnoreCase("False")) {
                                msgq.setBitMonitorBit(1, false);
                                msgq.setBitMonitorBit(0, false);
                            }
                            if (keepGoing) { //check that we didnt get stopnow'd in process.
                                //wait for a blister feeder request message
                                if (waitBSFQueueStartMsg(0, 30)) {
                                    log.info("Blister request received. Checking if door is open.");
                                    //reload settings before dispensing
                                    Main.cfg.reloadProperties();
                                    initBlisterFeederMotorParameters();
                                    if (bsfPositions.init()) {
                                        setMotorParameters();
                                        bsfVertical.driveEnable();
                                        if (!sharedMem.getBSFDoorClosed()) { //door is open
                                            //set system paused until the door is closed.
                                            log.info("Door open during startup. Sending system pause message.");
                                            sharedMem.sendSystemPauseSignal(Main.superMonPid);
                                            log.debug("System Pause Signal sent.");
                                        }
                                        if (checkUntilBitEquals(17, true)) {
                                            log.info("Door latch closed. Getting blister.");
                                            sharedMem.sendSystemRunningSignal(Main.superMonPid);
                                            log.debug("System Running Signal sent.");

                                            // Door-safe stays false while motion is possible and
                                            // is set back to true after the dispense.
                                            sharedMem.setBSFDoorSafe(false);
                                            //check the door after every dispense request
                                            if (didDoorOpen() || stackDepth <= 0) {
                                                log.info("Door opened or stackdepth was bad. Resetting stack depth.");
                                                if (doStartup(true, false)) {
                                                    homeMotors = false;
                                                }
                                            }
                                            // Cleared before getBlister so only alerts raised
                                            // during this request suppress the generic 50005
                                            // below.
                                            alreadySentAlert = false; //dont allow getBlister to spam alerts.
                                            if (!getBlister()) {
                                                log.error("An error occurred getting a blister. Going into maintenance mode.");
                                                if (!alreadySentAlert) {
                                                    if (sharedMem.getBSFHasBlisters()) {
                                                        msgq.sendAlertMonitorFatalMessage(50005);
                                                    }
                                                }
                                                preStageBlister = false;
                                                alreadySentAlert = false;
                                                keepGoing = false;
                                            }
                                            sharedMem.setBSFDoorSafe(true);
                                        } else {
                                            log.error("Could not read door sensor.");
                                            keepGoing = false;
                                        }
                                    } else {
                                        //this condition is a last resort, something has gone wrong and we should not keep going.
                                        log.error("Unable to load BSF Position settings. Bad value in config file.");
                                        keepGoing = false;
                                        msgq.sendAlertMonitorFatalMessage(50002);
                                    }
                                } else if (keepGoing && (didDoorOpen() || stackDepth <= 0) && sharedMem.getBSFDoorClosed()) {
                                    log.info("Door opened or stackdepth was bad. Resetting stack depth.");
                                    sharedMem.setBSFDoorSafe(false);
                                    bsfVertical.driveEnable();
                                    if (doStartup(true, false)) {
                                        homeMotors = false;
                                    }
                                    sharedMem.setBSFDoorSafe(true);
                                }
                            }
                        } else {
                            log.error("Unable to retract I axis to start processing.");
                            msgq.sendAlertMonitorFatalMessage(50004);
                            keepGoing = false;
                        }
                    }
                    if (keepGoing) {  //we no longer have power
                        if (!sharedMem.getSystem48VStatus()) {
                            log.debug("Power is out. Stopping due to user request.");
                            keepGoing = false;
                        }
                    }
                }
                //processing stopped, go into maintenance mode.
                if (!keepGoing) {
                    // Entering maintenance happens once per stop: pending pickup requests get a
                    // pause reply, the queue is cleared, the vacuum is turned off and outputs are
                    // cut.
                    if (bsfState != BSFProcessState.MAINTENANCE) {
                        alreadySentAlert = false; //allow alert to be sent from exception catches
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
                        //check if a pickup request was received for this subsystem and respond to it.
                        if (checkMsgQueue(0)
                                || checkMsgQueue(1)
                                || checkMsgQueue(2)
                                || checkMsgQueue(30)) {
                            //bsf pickup request received, send pause back to fc.
                            log.info("BSF Pickup Request received while in maintenance. Sending pause back to fc.");
                            msgq.sendFillCoordinatorMessage(41);
                        }
                        // Clearing after the check above makes sure the replied-to requests are
                        // not processed later.
                        bsfMsgs.clear();
                        //turn off vacuum
                        bsfVertical.sendMotorCommand("O4 0");
                        bsfState = BSFProcessState.MAINTENANCE;
                        bsfVertical.driveDisable();
                        if (!Main.cfg.getUseIAxis().equalsIgnoreCase("False")) {
                            msgq.setBitMonitorBit(1, false);
                            msgq.setBitMonitorBit(0, false);
                        }
                    }
                    // Resumes only after a door opening that forced a stop and once the door is
                    // closed again; stale tasks from the stopped run are cancelled.
                    if (continueAfterDoorClose && sharedMem.getBSFDoorClosed()) {
                        continueAfterDoorClose = false;
                        keepGoing = true;
                        //cancel tasks that are present because we stopped in processing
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
                    if (sendEStopReady) {
                        //notify the bitmonitor
                        log.info("Sending ESTOP_BSF_READY message to bitmonitor.");
                        msgq.sendBitMonitorEStopCommandMessage(3);
                        sendEStopReady = false;
                        sharedMem.sendSystemStopSignal(Main.superMonPid);
                        log.debug("System Stop Signal sent.");
                    }
                    if (sendDoorReady) {
                        //first we need to check if pickup requests were received and send a pause back.
                        if (checkMsgQueue(0)
                                || checkMsgQueue(1)
                                || checkMsgQueue(2)
                                || checkMsgQueue(30)) {
                            //bsf pickup request received, send pause back to fc.
                            log.info("BSF Pickup Request received while in maintenance. Sending pause back to fc.");
                            msgq.sendFillCoordinatorMessage(41);
                        }
                        bsfMsgs.clear();
                        //tell bitmon we're ready to do the door
                        log.info("Sending LSFD_BSF_READY message to bitmonitor.");
                        msgq.sendBitMonitorLsfDoorCommandMessage(4);
                        sendDoorReady = false;
                    }
                    concur.myPause(1000);
                } else {
                    if (!sharedMem.getSystem48VStatus()) {
                        log.debug("48V power is down. Waiting for it to come back up...");
                        concur.myPause(1000);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("An unexpected error occurred!", ex);
            msgq.sendAlertMonitorFatalMessage(50006);
            sharedMem.sendSystemStopSignal(Main.superMonPid);
            log.debug("System Stop Signal sent.");
        } finally {
            BSFShutdown();
            // The process always exits after run ends, including after an unexpected exception.
            System.exit(0);
        }
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Message Notice Handlers">

    /**
     * This notice is received from the message queing system with a blister
     * feeder command. In Maintenance mode this method will dispatch the
     * command to the appropriate subroutine; otherwise requests from the fill
     * coordinator are queued.
     *
     * @param command This is the int command received from the message queing
     * system.
     */
    public void BSFcommandMessageReceived(int command) {
        String currentBSFPos = "";

        log.debug("BSF Command message received: " + String.valueOf(command));
        if (bsfState == BSFProcessState.MAINTENANCE) {
            try {
                switch (command) {
                    case 0:
                    case 30:   //blister request
                        // In maintenance, requests are queued only while processing may continue;
                        // otherwise the matching NACK or pause is returned at once.
                        if (!keepGoing) {
                            log.info("BSF Blister Request received while in maintenance. Sending ready NACK back to fc.");
                            msgq.sendFillCoordinatorMessage(9);
                        } else {
                            bsfMsgs.add(command);
                        }
                        break;
                    case 1:
                        if (!keepGoing) {
                            log.info("BSF Blister Request received while in maintenance. Sending clear nack back to fc.");
                            msgq.sendFillCoordinatorMessage(13);
                        } else {
                            bsfMsgs.add(command);
                        }
                        break;
                    case 2:
                        if (!keepGoing) {
                            log.info("BSF Blister Request received while in maintenance. Sending pause back to fc.");
                            msgq.sendFillCoordinatorMessage(41);
                        } else {
                            bsfMsgs.add(command);
                        }
                        break;
                    case 3:
                        //Home the axis
                        bsfVertical.driveEnable();
                        findMotorHome();
                        break;
                    case 4:
                        //Move to home position
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical, bsfPositions.getBlisterFeederHome()));
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 5:
                        //Extend I axis
                        iTask = new FutureTask<>(new Callable<Boolean>() {
                            public Boolean call() {
                                return isHorizMotorOut();
                            }
                        });
                        concur.executeTask(iTask, executor);
                        break;
                    case 6:
                        //Retract I axis
                        iTask = new FutureTask<>(new Callable<Boolean>() {
                            public Boolean call() {
                                return isHorizMotorIn();
                            }
                        });
                        concur.executeTask(iTask, executor);
                        break;
                    case 7:
                        //Pump On
                        bsfVertical.sendMotorCommand("O4 1");
                        break;
                    case 8:
                        //Pump Off
                        bsfVertical.sendMotorCommand("O4 0");
                        break;
                    case 11:
                        //Move V to min travel position
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical, bsfPositions.getBlisterFeederMinTravel()));
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 12:
                        //Move V to handoff position
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical, bsfPositions.getBlisterFeederHandoff()));
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 13:
                        //Move V to max travel position
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical, bsfPositions.getBlisterFeederMaxTravel()));
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 14:
                        //abort move
                        bsfVertical.stopMotor();
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        break;
                    case 15:
                        //reload all properties from file before running.
                        Main.cfg.reloadProperties();
                        initBlisterFeederMotorParameters();
                        bsfPositions.init();
                        setMotorParameters();
                        break;
                    case 17:
                        //reset the stack depth value
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new Callable<Boolean>() {
                            public Boolean call() throws MotorMoveException {
                                return tryResetStackDepth();
                            }
                        });
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 18:
                        //get blister for train
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new Callable<Boolean>() {
                            public Boolean call() throws MotorMoveException {
                                return retrieveBlisterForTrain();
                            }
                        });
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 19:
                        //get the current blister handoff position
                        String currentPosition = bsfVertical.getMotorVal("P");
                        if (currentPosition.length() > 0) {
                            bsfPositions.setBlisterFeederHandoff(currentPosition);
                            Main.cfg.setBlisterFeederHandoffPosition(MotorHelperFuncs.convertTicksToInches(currentPosition, Main.cfg.getBlisterFeederInchConversion()));
                            log.debug("Handoff position update to " + currentPosition);
                            Main.cfg.storeProperties();
                            Main.cfg.reloadProperties();
                            initBlisterFeederMotorParameters();
                            bsfPositions.init();
                            setMotorParameters();
                            log.debug("Blister Feeder handoff position stored to file.");
                        }
                        break;
                    case 20:
                        //save settings
                        Main.cfg.storeProperties();
                        log.debug("Settings saved to file.");
                        break;
                    case 21:
                        //extend blister for train
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        bsfVerticalTask = new FutureTask<>(new Callable<Boolean>() {
                            public Boolean call() throws MotorMoveException {
                                return extendBlisterForTrain();
                            }
                        });
                        concur.executeTask(bsfVerticalTask, executor);
                        break;
                    case 22:
                        if (stackDepth <= 0) {
                            tryResetStackDepth();
                        }
                        if (stackDepth > 0) {
                            //Move V to the stack depth less the stack push distance
                            resetMotorAndTask(bsfVerticalTask, bsfVertical);
                            // Target is the stack depth minus the push distance, which is the
                            // measured stack position before the push was added.
                            bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical, MotorHelperFuncs.convertInchesToTicks(String.valueOf(stackDepth - Double.valueOf(Main.cfg.getBlisterFeederStackPushDistance())), Main.cfg.getBlisterFeederInchConversion())));
                            concur.executeTask(bsfVerticalTask, executor);
                        }
                        break;
                    case 23:
                        //Move V to the current stack depth
                        if (stackDepth <= 0) {
                            tryResetStackDepth();
                        }
                        if (stackDepth > 0) {
                            resetMotorAndTask(bsfVerticalTask, bsfVertical);
                            bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveTask(bsfVertical, MotorHelperFuncs.convertInchesToTicks(String.valueOf(stackDepth), Main.cfg.getBlisterFeederInchConversion())));
                            concur.executeTask(bsfVerticalTask, executor);
                        }
                        break;
                    case 24:
                        //find the stack and get the stack push start position.
                        resetMotorAndTask(bsfVerticalTask, bsfVertical);
                        findStackDepth(false);
                        // The position at the stack is kept as a tick string for command 25 to
                        // measure the push distance against.
                        bsfStackPushStart = bsfVertical.getMotorVal("P");
                        break;
                    case 25:
                        //get the difference between current height and stack push start and set in inches
                        currentBSFPos = bsfVertical.getMotorVal("P");
                        if (currentBSFPos.length() > 0) {
                            // The push distance is the absolute tick difference between the
                            // current position and the saved start, e.g. 5200 and 5000 give 200
                            // ticks, stored in inches.
                            Main.cfg.setBlisterFeederStackPushDistance(MotorHelperFuncs.convertTicksToInches(String.valueOf(Math.abs(Math.abs(Integer.valueOf(currentBSFPos)) - Math.abs(Integer.valueOf(bsfStackPushStart)))), Main.cfg.getBlisterFeederInchConversion()));
                        }
                        Main.cfg.storeProperties();
                        Main.cfg.reloadProperties();
                        initBlisterFeederMotorParameters();
                        bsfPositions.init();
                        setMotorParameters();
                        log.debug("Blister Feeder push distance stored to file.");
                        break;
                    case 26:
                        //save the current position as min safe travel
                        currentBSFPos = bsfVertical.getMotorVal("P");
                        if (currentBSFPos.length() > 0) {
                            Main.cfg.setBlisterFeederMinSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(currentBSFPos, Main.cfg.getBlisterFeederInchConversion()));
                        }
                        Main.cfg.storeProperties();
                        Main.cfg.reloadProperties();
                        initBlisterFeederMotorParameters();
                        bsfPositions.init();
                        setMotorParameters();
                        log.debug("Blister Feeder push distance stored to file.");
                        break;
                    case 27:
                        //save the current position as max safe travel
                        currentBSFPos = bsfVertical.getMotorVal("P");
                        if (currentBSFPos.length() > 0) {
                            Main.cfg.setBlisterFeederMaxSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(currentBSFPos, Main.cfg.getBlisterFeederInchConversion()));
                        }
                        Main.cfg.storeProperties();
                        Main.cfg.reloadProperties();
                        initBlisterFeederMotorParameters();
                        bsfPositions.init();
                        setMotorParameters();
                        log.debug("Blister Feeder push distance stored to file.");
                        break;
                    case 28:
                        //save the current blister home position
                        currentBSFPos = bsfVertical.getMotorVal("P");
                        if (currentBSFPos.length() > 0) {
                            Main.cfg.setBlisterFeederHomePosition(MotorHelperFuncs.convertTicksToInches(currentBSFPos, Main.cfg.getBlisterFeederInchConversion()));
                        }
                        Main.cfg.storeProperties();
                        Main.cfg.reloadProperties();
                        initBlisterFeederMotorParameters();
                        bsfPositions.init();
                        setMotorParameters();
                        log.debug("Blister Feeder push distance stored to file.");
                        break;
                    case 29:
                        //save the current position for low blisters
                        currentBSFPos = bsfVertical.getMotorVal("P");
                        if (currentBSFPos.length() > 0) {
                            Main.cfg.setBlisterFeederLowBlisterPosition(MotorHelperFuncs.convertTicksToInches(currentBSFPos, Main.cfg.getBlisterFeederInchConversion()));
                        }
                        Main.cfg.storeProperties();
                        Main.cfg.reloadProperties();
                        initBlisterFeederMotorParameters();
                        bsfPositions.init();
                        setMotorParameters();
                        log.debug("Blister Feeder low blister mark stored to file.");
                        break;
                    default:
                        log.debug("Unhandled BSF Command Received while in maintenance mode: " + command);
                        break;
                }
            } catch (MotorMoveException ex) {
                log.error("Failure to move motor during maintenance.", ex);
            }
        } else {
            //not in maintenance mode.
            //queue the fill coordinator requests used during normal logic processing; anything else is ignored.
            switch (command) {
                case 0:
                case 1:
                case 2:
                case 16:
                case 30:
                    bsfMsgs.add(command);
                    break;
                default:
                    log.debug("Unhandled BSF Command Received while not in maintenance mode: " + command);
                    break;
            }
        }
    }

    /**
     * This notice is received from the message queing system when the blister
     * feeder is running in Maintenance mode. This method will dispatch the
     * command to the appropriate subroutine.
     *
     * @param command This is the int command received from the message queing
     * system.
     */
    public void BSFdataMessageReceived(int command, int dataval) {
        log.debug("BSF Data message received: " + String.valueOf(command));
        if (bsfState == BSFProcessState.MAINTENANCE) {
            switch (command) {
                case 0:
                    //Move relative by the given amount
                    bsfVertical.driveEnable();
                    // The raw value is sent straight to the motor as a relative move in its own
                    // units.
                    bsfVertical.sendMotorCommand("MR  " + String.valueOf(dataval));
                    break;
                default:
                    log.debug("Unhandled BSF Data Command received while in maintenance mode: " + command);
                    break;
            }
        }
    }

    public void BSFmoveDataMessageReceived(int command, float dataval) {
        log.debug("BSF Move Data message received: " + String.valueOf(command));
        if (bsfState == BSFProcessState.MAINTENANCE) {
            switch (command) {
                case 0:
                    //Move V Up
                    resetMotorAndTask(bsfVerticalTask, bsfVertical);
                    bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveRelativeTask(bsfVertical, bsfVertical.getPositiveTravel(), String.valueOf(dataval), true));
                    concur.executeTask(bsfVerticalTask, executor);
                    break;
                case 1:
                    //Move V Down
                    resetMotorAndTask(bsfVerticalTask, bsfVertical);
                    bsfVerticalTask = new FutureTask<>(new AsyncMotorMoveRelativeTask(bsfVertical, bsfVertical.getNegativeTravel(), String.valueOf(dataval), true));
                    concur.executeTask(bsfVerticalTask, executor);
                    break;
                default:
                    log.debug("Unhandled BSF Move Data Command received while in maintenance mode: " + command);
                    break;
            }
        }
    }

    /**
     * This method receives responses from the bit monitor and adds them to a
     * blocking queue thread.
     *
     * @param command The index of the bit the reponse is for.
     * @param state The state of the bit.
     */
    public void BitMonitorResponseReceived(int command, boolean state) {
        log.debug("Bitmon Response received: Cmd=" + String.valueOf(command) + " / Data=" + String.valueOf(state));
        bitMsgs.add(new BitResponse(command, state));
    }

    /**
     * This method will be called from the message queing system when a shutdown
     * request was received or the queing system has crashed.
     */
    public void QueueShutdown() {
        BSFShutdown();
        System.exit(0);
    }

    public void LSUcommandMessageReceived(int command) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public void LSUdataMessageReceived(int command, int axis, float dataval) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * This notice is received from the message queing system when an alert is
     * received. This notice would be received from the alert monitor.
     *
     * @param alertNum The alert constant received.
     * @param msg the message received with the alert.
     */
    public void AlertMessageReceived(int alertNum, String msg) {
        log.debug("AlertMon Message Received: AlertNum=" + String.valueOf(alertNum));
        // Every alert is stored in abortState first; the checks for 7 across the class read this
        // value.
        abortState = alertNum;
        switch (abortState) {
            case 1:
                if (bsfState == BSFProcessState.MAINTENANCE) {
                    sharedMem.sendInitializedSignal(Main.superMonPid);
                    log.debug("System Initialized Signal sent.");
                    keepGoing = true;
                    //cancel any existing background tasks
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
            case 7:
                keepGoing = false;
                // A stop during drop-off does not interrupt the wait, so the blister already being
                // handed over is completed.
                if (bsfState == BSFProcessState.READY_TO_DROP_OFF
                        || bsfState == BSFProcessState.DROPPING_OFF_BLISTER) {
                    log.info("In process of dropping off blister. Ignore stop request.");
                } else {
                    if (isWaiting) {
                        interrupt();
                    }
                }
                if (bsfState == BSFProcessState.MAINTENANCE) {
                    sharedMem.sendSystemStopSignal(Main.superMonPid);
                    log.debug("System Stop Signal sent.");
                }
                break;
            case 8:
                keepGoing = false;
                stackDepth = 0;
                log.info("E-Stop Alert Received!");
                shutdownMotors();
                shutdownTasks();
                // An E-stop interrupts unconditionally; the bit monitor is told at once in
                // maintenance and otherwise from the main loop through sendEStopReady.
                interrupt();
                if (bsfState == BSFProcessState.MAINTENANCE) {
                    //notify the bitmonitor
                    msgq.sendBitMonitorEStopCommandMessage(3);
                    sharedMem.sendSystemStopSignal(Main.superMonPid);
                    log.debug("System Stop Signal sent.");
                } else {
                    sendEStopReady = true;
                }
                break;
            case 6:
                keepGoing = false;
                if (isWaiting) {
                    interrupt();
                }
                if (bsfState == BSFProcessState.MAINTENANCE) {
                    sharedMem.sendSystemPauseSignal(Main.superMonPid);
                    log.debug("System Pause Signal sent.");
                }
                break;
            case 4:
                log.info("Stopnow Alert Received!");
                bsfVertical.stopMotor();
                interrupt();
                break;
            case 5:
                log.info("Shutdown Alert Received!");
                bsfVertical.stopMotor();
                interrupt();
                break;
            case 9:
                keepGoing = false;
                log.info("LSF Door Open Request Alert Received!");
                if (bsfState == BSFProcessState.MAINTENANCE) {
                    //check for any pick up commands
                    if (checkMsgQueue(0)
                            || checkMsgQueue(1)
                            || checkMsgQueue(2)
                            || checkMsgQueue(30)) {
                        //tell fill coordinator that we're paused because a pick up request was cancelled.
                        log.info("BSF Pickup Request received while in maintenance. Sending pause back to fc.");
                        msgq.sendFillCoordinatorMessage(41);
                    }
                    //clear any pending requests
                    bsfMsgs.clear();
                    //tell bitmon we're ready to do the door
                    log.info("Sending LSFD_BSF_READY to bitmon.");
                    msgq.sendBitMonitorLsfDoorCommandMessage(4);
                } else {
                    // Outside maintenance the door request is deferred to the main loop, and only
                    // a wait in READY_TO_SERVE is interrupted so an active dispense is not cut
                    // short.
                    sendDoorReady = true;
                }
                if (isWaiting) {
                    if (bsfState == BSFProcessState.READY_TO_SERVE) {
                        interrupt();
                    }
                }
                break;
            default:
                break;
        }
    }
    //</editor-fold>

}
