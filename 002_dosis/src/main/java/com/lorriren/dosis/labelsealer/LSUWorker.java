package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.extipc.BitResponse;
import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.data.DbMultiNotifyListener;
import com.lorriren.dosis.util.data.DbUtil;
import com.lorriren.dosis.util.data.Notify;
import com.lorriren.dosis.util.motor.Motor;
import com.lorriren.dosis.util.motor.MotorComm;
import com.lorriren.dosis.util.motor.MotorMoveException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class LSUWorker extends Thread implements Globals,
        MessageQue.MessageQueCallback {

    static Logger log;
    private static final int LSU_MOVE_TIMEOUT = 40;
    private static final int TROLLEY_PUMP_PAUSE = 700;
    private static final int TROLLEY_PUMP_RETRY_PAUSE = 1000;
    private static final int FLIPPER_PUMP_PAUSE = 1000;
    private static final int FLIPPER_PUMP_RETRY_PAUSE = 1500;
    private static final int SAFE_TRAVEL_TIMEOUT = 90000;
    private static final int LSU_HANDOFF_MESSAGE_TIMEOUT = 20000;
    private static final String NOTIFY_LABELED = "labeled"; //notification table field for labeled.
    private static final String NOTIFY_RESET_PRINTER = "resetprinter"; //notification table field for reset printer.
    private LSUProcessState lsuState;
    private LSUProcessState resumeState;
    public volatile int abortState;
    private boolean keepGoing = true;
    private boolean shuttingDown = false;
    private boolean doingHandoffProcess = false;
    private boolean finishEOATHandoff = false;
    private boolean doFinishSeal = false;
    private boolean deadBlister = false;
    private LabelSealerStatus procStatus;
    private LidCount lidCount;
    private MessageQue msgq;
    private SharedMem sharedMem;
    private SharedMem labelSharedMem;
    private BlockingQueue<BitResponse> bitMsgs = new LinkedBlockingQueue<>();
    private BlockingQueue<Integer> lsuMsgs = new LinkedBlockingQueue<>();
    private DbMultiNotifyListener listenDbLSU;
    private ArrayList<Notify> notifyList;


    public MotorComm motorComm;
    private LabelSealerPositions lsuPositions;

    private Motor trolleyFrontBack;
    private Motor trolleyLeftRight;
    private Motor trolleyUpDown;
    private Motor labelFlipper;
    private Motor blisterSealer;
    private Motor lidRoller;
    private Motor lidSlider;

    private FutureTask<Boolean> trolleyFBTask;
    private FutureTask<Boolean> trolleyLRTask;
    private FutureTask<Boolean> trolleyUDTask;
    private FutureTask<Boolean> labelFlipperTask;
    private FutureTask<Boolean> blisterSealerTask;
    private FutureTask<Boolean> lidRollerTask;
    private FutureTask<Boolean> lidSliderTask;
    private FutureTask<Boolean> sensorTask;
    private ExecutorService executor;

    private DbUtil dbFuncs = new DbUtil(Main.db.conn);
    private String dbErrorStatus = "Seal Error";
    private ThreadUtil concur;
    private String currentFillId = "";
    private String trolleyFBLidIndexStart = "";
    private boolean doTrolleyTest = false;
    private Timer pumpTimer; //Turns pump outputs off after a timeout.
    private Timer takeUpTimer; //Turns take up output off after a timeout.
    private Timer driveEnableTimer;
    private Timer outputBinTimer;
    private boolean doPumpTimeout = false;
    private boolean labelFoundOnStartup = false;
    private boolean goToTheNextScript = false;

    /**
     * This message type is not supported by the LSU. Any call throws.
     */
    public void BSFmoveDataMessageReceived(int command, float dataval) {
        throw new UnsupportedOperationException("Not supported.");
    }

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
    }

    /**
     * Constructor
     */
    public LSUWorker() {
        super();

        //initialize Log4j logging: NOTE: This is very important and have to be called in order to initialize logging.
        log = Logger.getLogger(this.getClass().getName());

        concur = new ThreadUtil();
        lsuPositions = new LabelSealerPositions();
        lsuPositions.init();

        abortState = 1;
        procStatus = new LabelSealerStatus();

        // Shared memory 3 is created only when the printer and flipper axis are present. Otherwise
        // labelSharedMem stays null.
        sharedMem = new SharedMem(2, true);
        //if the label sealer is connected, add the label sharedmem
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelSharedMem = new SharedMem(3, false);
        }
        //Message que
        log.debug("Starting LSU Message Que.");
        initMessageQue();
        lsuState = LSUProcessState.START;
        // Notify setup comes last. If it fails, listenDbLSU stays null and later notify calls will
        // throw.
        lidCount = new LidCount(Main.configDir);
        setupNotifys();
    }

    private void setupNotifys() {
        notifyList = new ArrayList<>();
        notifyList.add(new Notify(NOTIFY_LABELED));
        notifyList.add(new Notify(NOTIFY_RESET_PRINTER));
        try {
            listenDbLSU = new DbMultiNotifyListener(Main.db.conn, notifyList);
        } catch (SQLException ex) {
            log.error("A SQL Exception occurred setting up the lsu notify listeners", ex);
        }
    }

    private void enableMotorDrives() {
        trolleyFrontBack.driveEnable();
        trolleyLeftRight.driveEnable();
        trolleyUpDown.driveEnable();
        lidRoller.driveEnable();
        lidSlider.driveEnable();
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelFlipper.driveEnable();
        }
        blisterSealer.driveEnable();
        // The flipper hold current is set after the drive is enabled, which reverses any resting
        // hold current left by disableMotorDrives(false).
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelFlipper.sendMotorCommand("HC " + labelFlipper.getHoldCurrent());
        }
    }

    /**
     * When disableFlipper is false, the flipper can be held with a lower resting hold current
     * instead of being disabled. This happens only when mid-sensor homing and resting hold current
     * are both enabled.
     */
    private void disableMotorDrives(boolean disableFlipper) {
        log.debug("Executing disableMotorDrives.");
        trolleyFrontBack.driveDisable();
        trolleyLeftRight.driveDisable();
        trolleyUpDown.driveDisable();
        lidRoller.driveDisable();
        lidSlider.driveDisable();
        if (disableFlipper) {
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                labelFlipper.driveDisable();
            }
        } else {
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                if (Main.cfg.getLabelFlipperHomingUseMidSensor().equalsIgnoreCase("TRUE")) {
                    if (Main.cfg.getLabelFlipperUseRestingHoldCurrent().equalsIgnoreCase("TRUE")) {
                        labelFlipper.sendMotorCommand("HC " + Main.cfg.getLabelFlipperRestingHoldCurrent());
                    } else {
                        labelFlipper.driveDisable();
                    }
                } else {
                    labelFlipper.driveDisable();
                }
            }
        }

        blisterSealer.driveDisable();
    }

    /**
     * Maps the failed motor's name to a fatal alert code, using 40011 for an unknown name. No
     * alert is sent and the homed flag is left alone when the source motor or its name is null, or
     * when abortState is 7.
     */
    private void sendMotorFailAlert(MotorMoveException mex) {
        try {
            String failName = null;
            if (mex.getMotorSrc() != null) {
                failName = mex.getMotorSrc().getMotorName();
            }
            if (failName != null) {
                if (abortState != 7) {
                    if (failName.equalsIgnoreCase(Main.cfg.getTrolleyFBMotorName())) {
                        msgq.sendAlertMonitorFatalMessage(40002);
                    } else if (failName.equalsIgnoreCase(Main.cfg.getTrolleyLRMotorName())) {
                        msgq.sendAlertMonitorFatalMessage(40003);
                    } else if (failName.equalsIgnoreCase(Main.cfg.getTrolleyUDMotorName())) {
                        msgq.sendAlertMonitorFatalMessage(40004);
                    } else if (failName.equalsIgnoreCase(Main.cfg.getLidRollerMotorName())) {
                        msgq.sendAlertMonitorFatalMessage(40006);
                    } else if (failName.equalsIgnoreCase(Main.cfg.getLidSliderMotorName())) {
                        msgq.sendAlertMonitorFatalMessage(40008);
                    } else if (failName.equalsIgnoreCase(Main.cfg.getLabelFlipperMotorName())) {
                        msgq.sendAlertMonitorFatalMessage(40009);
                    } else if (failName.equalsIgnoreCase(Main.cfg.getSealerMotorName())) {
                        msgq.sendAlertMonitorFatalMessage(40010);
                    } else {
                        msgq.sendAlertMonitorFatalMessage(40011);
                    }
                    // Clearing the homed flag makes the motors count as unhomed after a motor
                    // failure.
                    procStatus.setMotorsHomed(false);
                }
            }
        } catch (Exception ex) {
            log.error("An exception occurred trying to send motor fail alert.", ex);
        }
    }

    /**
     * Set up the message queue.
     */
    private void initMessageQue() {
        //Setup MessageQue and listeners
        msgq = new MessageQue(this, 2);
        msgq.start();
    }

    private void shutdownTasks() {
        try {
            //cancel tasks
            log.info("Shutting down motor tasks.");
            if (trolleyFBTask != null) {
                trolleyFBTask.cancel(true);
            }
            if (trolleyLRTask != null) {
                trolleyLRTask.cancel(true);
            }
            if (trolleyUDTask != null) {
                trolleyUDTask.cancel(true);
            }
            if (labelFlipperTask != null) {
                labelFlipperTask.cancel(true);
            }
            if (blisterSealerTask != null) {
                blisterSealerTask.cancel(true);
            }
            if (lidRollerTask != null) {
                lidRollerTask.cancel(true);
            }
            if (lidSliderTask != null) {
                lidSliderTask.cancel(true);
            }
            if (sensorTask != null) {
                sensorTask.cancel(true);
            }
            // References are cleared after cancelling, so later null checks treat every task as
            // not running.
            trolleyFBTask = null;
            trolleyLRTask = null;
            trolleyUDTask = null;
            labelFlipperTask = null;
            blisterSealerTask = null;
            lidRollerTask = null;
            lidSliderTask = null;
            sensorTask = null;
            // The old executor only gets shutdown(), not shutdownNow(). Tasks already cancelled
            // above are interrupted, and the new pool of 8 threads replaces it, so later submits
            // never hit a terminated executor.
            executor.shutdown();
            executor = null; //we recreate the executor on shutdown, so we don't have to handle restart issues.
            executor = Executors.newFixedThreadPool(8);
        } catch (Exception ex) {
            log.error("An exception occurred while cancelling async tasks.", ex);
        }
    }

    /**
     * With killPumps the vacuum outputs (O4) go off right away. Without it they stay on for up to
     * 5 minutes through the pump timer. The sealer's O4 is always set to 0 here.
     */
    private void shutdownMotors(boolean killPumps) {
        try {
            log.info("Shutting down motors.");
            trolleyFrontBack.stopMotor();
            trolleyLeftRight.stopMotor();
            trolleyUpDown.stopMotor();
            lidRoller.stopMotor();
            lidSlider.stopMotor();
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                labelFlipper.stopMotor();
            }
            blisterSealer.stopMotor();

        } catch (Exception ex) {
            log.error("An exception occurred while stopping motors in shutdown.", ex);
        }
        try {
            //drive pump outputs to zero.
            if (killPumps) {
                trolleyUpDown.sendMotorCommand("O4 0");
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                    labelFlipper.sendMotorCommand("O4 0");
                }
            } else {
                startMotorPumpTimeouts();
            }
            blisterSealer.sendMotorCommand("O4 0");
        } catch (Exception ex) {
            log.error("An error occurred while shutting down and disconnecting comms.", ex);
        }

    }

    /**
     * Checks the sensor every second after a 1 s delay. Any earlier timer is cancelled first, so
     * only one poller ever runs.
     */
    private void startOutputBinTimer() {
        if (outputBinTimer != null) {
            outputBinTimer.cancel();
        }
        outputBinTimer = new Timer();
        outputBinTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pollOutputBinSensor();
            }
        }, 1000, 1000);
    }

    private void stopOutputBinTimer() {
        if (outputBinTimer != null) {
            outputBinTimer.cancel();
        }
    }

    /**
     * Clears the full flag only once sealer input I3 reads 0. A value that is not numeric is
     * logged, and the flag stays set.
     */
    private void pollOutputBinSensor() {
        try {
            if (sharedMem.getLSUOutputBinFull()) {
                if (Integer.valueOf(blisterSealer.getMotorVal("I3")) == 0) {
                    log.debug("Output bin is empty now.");
                    sharedMem.setLSUOutputBinFull(false);
                }
            }
        } catch (NumberFormatException ex) {
            log.error("An error occurred reading motor value", ex);
        }
    }

    /**
     * Disables all drives, including the flipper, 5 minutes after the last call. Each call cancels
     * the previous timer, so the countdown restarts.
     */
    private void startDriveEnableTimeout() {
        int numberOfMillisecondsInTheFuture = 300000; //5 minutes
        Date timeToRun = new Date(System.currentTimeMillis() + numberOfMillisecondsInTheFuture);
        if (driveEnableTimer != null) {
            driveEnableTimer.cancel();
        }
        driveEnableTimer = new Timer();
        log.debug("Startdriveenabletimeout: currentTime:" + String.valueOf(System.currentTimeMillis()) + " / timeout: " + String.valueOf(timeToRun));
        driveEnableTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                disableMotorDrives(true);
            }
        }, timeToRun);
    }

    /**
     * Unlike cancelDriveEnableTimeout, this also disables the drives at once.
     */
    private void stopDriveEnableTimeout() {
        cancelDriveEnableTimeout();
        disableMotorDrives(true);
    }

    private void cancelDriveEnableTimeout() {
        if (driveEnableTimer != null) {
            driveEnableTimer.cancel();
        }
    }

    /**
     * Each call restarts the 5-minute countdown. Timer callbacks run on the timer's own thread,
     * not on this worker thread.
     */
    private void startMotorPumpTimeouts() {
        int numberOfMillisecondsInTheFuture = 300000; //5 minutes
        Date timeToRun = new Date(System.currentTimeMillis() + numberOfMillisecondsInTheFuture);
        if (pumpTimer != null) {
            pumpTimer.cancel();
        }
        pumpTimer = new Timer();
        pumpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                trolleyUpDown.sendMotorCommand("O4 0");
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                    labelFlipper.sendMotorCommand("O4 0");
                }
                blisterSealer.sendMotorCommand("O4 0");
            }
        }, timeToRun);
    }

    /**
     * Cancels the pending timer and turns the pump outputs off at once.
     */
    private void stopMotorPumpTimeouts() {
        if (pumpTimer != null) {
            pumpTimer.cancel();
        }
        trolleyUpDown.sendMotorCommand("O4 0");
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelFlipper.sendMotorCommand("O4 0");
        }
        blisterSealer.sendMotorCommand("O4 0");
    }

    /**
     * The timeout comes from config in milliseconds. It falls back to 300000 (5 minutes) when the
     * value is null or not an integer.
     */
    private void startTakeUpTimeouts() {
        int numberOfMillisecondsInTheFuture = 300000; //5 minutes
        if (Main.cfg.getTakeUpArmTimeout() != null) {
            try {
                numberOfMillisecondsInTheFuture = Integer.valueOf(Main.cfg.getTakeUpArmTimeout());
            } catch (NumberFormatException ex) {
                numberOfMillisecondsInTheFuture = 300000;
            }
        }
        Date timeToRun = new Date(System.currentTimeMillis() + numberOfMillisecondsInTheFuture);
        if (takeUpTimer != null) {
            takeUpTimer.cancel();
        }
        takeUpTimer = new Timer();
        takeUpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                blisterSealer.sendMotorCommand("O4 0");
            }
        }, timeToRun);
    }

    /**
     * Cancels the pending take-up timer and turns the sealer output off at once.
     */
    private void stopTakeUpTimeouts() {
        if (takeUpTimer != null) {
            takeUpTimer.cancel();
        }
        blisterSealer.sendMotorCommand("O4 0");
    }

    private void resetMotorAndTask(FutureTask<Boolean> task, Motor mt) {
        try {
            log.debug("Resetting motor and task for " + mt.getMotorName());
            if (task != null) {
                // Waits up to 40 for the task to finish and cancels it only when the result is
                // false. The finally block re-enables the drive even when stopping fails, so a
                // reset never leaves a motor disabled.
                if (!concur.getTaskResult(task, 40L)) {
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
     * The label flipper is skipped when the printer and flipper axis are configured as absent,
     * because that motor is not used in that setup.
     */
    private void resetAllMotorsAndTasks() {
        log.debug("Running resetAllMotorsAndTasks.");
        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
        resetMotorAndTask(trolleyUDTask, trolleyUpDown);
        resetMotorAndTask(lidRollerTask, lidRoller);
        resetMotorAndTask(lidSliderTask, lidSlider);
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            resetMotorAndTask(labelFlipperTask, labelFlipper);
        }
        resetMotorAndTask(blisterSealerTask, blisterSealer);
    }

    private void startMotors() {
        trolleyFrontBack.startMotor();
        trolleyLeftRight.startMotor();
        trolleyUpDown.startMotor();
        lidRoller.startMotor();
        lidSlider.startMotor();
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelFlipper.startMotor();
        }
        blisterSealer.startMotor();
    }

    /**
     * Runs only once. A second call only logs. Shared memory is cleaned up even if stopping motors
     * or disconnecting fails.
     */
    public void LSUShutdown() {
        if (shuttingDown) {
            log.info("Shutdown already called. Finishing shutdown.");
        } else {
            shuttingDown = true;
            stopOutputBinTimer();
            try {
                shutdownTasks();
            } catch (Exception ex) {
                log.error("An exception occurred while cancelling async tasks.", ex);
            }
            try {
                shutdownMotors(true);
                motorComm.disconnect();
            } catch (Exception ex) {
                log.error("An exception occurred while shutting down motors.", ex);
            } finally {
                sharedMem.cleanupSharedMem();
            }
        }
    }

    /**
     * Reads and drops any pending labeled and reset notifies, so a stale one cannot satisfy the
     * next waitOnNotify.
     */
    private void clearNotify() {
        try {
            listenDbLSU.checkNotifies();
            listenDbLSU.readNotified(NOTIFY_LABELED);
            listenDbLSU.readNotified(NOTIFY_RESET_PRINTER);
        } catch (SQLException ex) {
            //we don't care.
        }
    }

    /**
     * Waits for the labeled notify, cycling printer power when a reset printer notify arrives.
     * Always true in debug mode.
     *
     * @param timeoutMills Timeout in milliseconds to wait for notify.
     * @return false on timeout or SQL error, true otherwise.
     */
    private boolean waitOnNotify(int timeoutMills) {
        // Starts true, so debug mode, or a reset notify without a power switch, returns true
        // without a labeled notify.
        boolean retval = true;
        boolean labeled = false;
        boolean resetPrinter = false;
        long timeout = System.currentTimeMillis() + timeoutMills;
        //in debug mode, don't wait.
        if (!Main.debugMode) {
            try {
                listenDbLSU.checkNotifies();
                labeled = listenDbLSU.readNotified(NOTIFY_LABELED);
                resetPrinter = listenDbLSU.readNotified(NOTIFY_RESET_PRINTER);
                // Polls every 250 ms until a labeled or reset-printer notify is read, or the
                // deadline passes. Both flags are read on each pass, so one check can report both
                // at once.
                while ((!labeled
                        && !resetPrinter)) {
                    //did waiting time out?
                    if (System.currentTimeMillis() > timeout) {
                        retval = false;
                        break;
                    }
                    concur.myPause(250);
                    listenDbLSU.checkNotifies();
                    labeled = listenDbLSU.readNotified(NOTIFY_LABELED);
                    resetPrinter = listenDbLSU.readNotified(NOTIFY_RESET_PRINTER);
                }
                // A reset-printer notify is acted on only if the config says a reset switch is
                // installed. Otherwise retval stays true even though no label was confirmed.
                if (resetPrinter) {
                    if (Main.cfg.getLSUHasPrinterResetSwitch().equalsIgnoreCase("True")) {
                        log.debug("Starting printer power cycle process to reset printer.");
                        // Output 3 on the label flipper motor switches printer power. It stays on
                        // for 10 s, then goes back to 0.
                        labelFlipper.sendMotorCommand("O3 1");
                        concur.myPause(10000);
                        labelFlipper.sendMotorCommand("O3 0");
                        log.debug("Printer Power has been cycled.");
                        long resettimeout = System.currentTimeMillis() + 53000;
                        // Gives the printer up to 53 s to come back, checking every 2 s. The loop
                        // also ends on timeout with the printer still disconnected, and the
                        // labeled wait below runs either way.
                        while (!this.isPrinterConnected()
                                && (System.currentTimeMillis() <= resettimeout)) {
                            concur.myPause(2000);
                        }
                        log.debug("Printer connected. Waiting for notify of labelled on reset.");
                        // After a power cycle the wait starts over with a fresh full timeout, so
                        // the total wait can reach roughly twice timeoutMills plus the 10 s off
                        // time and up to 53 s of reconnect polling.
                        timeout = System.currentTimeMillis() + timeoutMills;
                        listenDbLSU.checkNotifies();
                        log.debug("checking db notifies after printer reset in wait on notify");
                        labeled = listenDbLSU.readNotified(NOTIFY_LABELED);
                        if (labeled) {
                            log.debug("Labeled notification received in wait on notify");
                        }
                        resetPrinter = listenDbLSU.readNotified(NOTIFY_RESET_PRINTER);
                        if (resetPrinter) {
                            log.debug("Reset Printer notification received in wait on notify");
                        }
                        // Only a labeled notify ends this second wait. Further reset-printer
                        // notifies are read and logged but do not trigger another power cycle.
                        while (!labeled) {
                            //Did waiting time out?
                            if (System.currentTimeMillis() > timeout) {
                                retval = false;
                                break;
                            }
                            concur.myPause(250);
                            listenDbLSU.checkNotifies();
                            log.debug("checking db notifies after printer reset in wait on notify");
                            labeled = listenDbLSU.readNotified(NOTIFY_LABELED);
                            if (labeled) {
                                log.debug("Labeled notification received in wait on notify");
                            }
                            resetPrinter = listenDbLSU.readNotified(NOTIFY_RESET_PRINTER);
                            if (resetPrinter) {
                                log.debug("Reset Printer notification received in wait on notify");
                            }
                        }
                    } else {
                        log.debug("No Printer power switch installed. Cannot cycle power to internal printer.");
                    }
                }
            } catch (SQLException ex) {
                log.error("A SQL error occurred waiting on notify from fill_status.", ex);
                retval = false;
            }
        }
        return retval;
    }

    /**
     * Adds 1 to the stored cycle count and saves it. A count that is not numeric throws
     * NumberFormatException.
     */
    private void incrementCycleCount() {
        Main.cfg.setTrolleyCycleCount(String.valueOf(Integer.valueOf(Main.cfg.getTrolleyCycleCount()) + 1));
        Main.cfg.storeProperties();
    }

    /**
     * Repeats trolley cycles until shutdown or a failed cycle. A MotorMoveException is only logged
     * and the loop goes on, so a cycle that keeps failing this way repeats without end. Always
     * returns true.
     */
    private boolean cycleTestTrolley() {
        while ((!shuttingDown)
                && (doTrolleyTest)) {
            startMotors();
            log.info("Starting trolley cycle test number " + Main.cfg.getTrolleyCycleCount());
            try {
                if (doTrolleyCycle()) {
                    log.info("Trolley cycle completed");
                    incrementCycleCount();
                } else {
                    log.error("Could not complete trolley cycle. stopping test.");
                    doTrolleyTest = false;
                }
            } catch (MotorMoveException ex) {
                log.error("Motor failure during trolley cycle test.");
            }
        }
        return true;
    }

}
