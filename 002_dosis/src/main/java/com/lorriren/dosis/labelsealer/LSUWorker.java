package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.extipc.BitResponse;
import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.data.DbMultiNotifyListener;
import com.lorriren.dosis.util.data.DbUtil;
import com.lorriren.dosis.util.data.Notify;
import com.lorriren.dosis.util.motor.AsyncMotorHomeTask;
import com.lorriren.dosis.util.motor.AsyncMotorMoveRelativeTask;
import com.lorriren.dosis.util.motor.AsyncMotorMoveTask;
import com.lorriren.dosis.util.motor.Motor;
import com.lorriren.dosis.util.motor.MotorComm;
import com.lorriren.dosis.util.motor.MotorHelperFuncs;
import com.lorriren.dosis.util.motor.MotorMoveException;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Runs as its own thread from run(); the MessageQueCallback methods below are entered from the
 * message queue, not from run(), so they reach the loop only through shared fields (keepGoing,
 * abortState, lsuState, lsuMsgs, procStatus) and interrupt(), and in maintenance mode they command
 * the motors themselves.
 */
public class LSUWorker extends Thread implements Globals,
        MessageQue.MessageQueCallback {

    /**
     * Static but assigned in the constructor, so it is null until the first LSUWorker is built;
     * each new instance reassigns the same logger for this class name.
     */
    static Logger log;
    /**
     * Wait handed to ThreadUtil.getTaskResult by resetMotorAndTask before a leftover axis task is
     * cancelled; homeAllMotors and peelLidFromRoll pass the same figure 40 as a literal, described
     * there as seconds.
     */
    private static final int LSU_MOVE_TIMEOUT = 40;
    private static final int TROLLEY_PUMP_PAUSE = 700;
    private static final int TROLLEY_PUMP_RETRY_PAUSE = 1000;
    private static final int FLIPPER_PUMP_PAUSE = 1000;
    private static final int FLIPPER_PUMP_RETRY_PAUSE = 1500;
    private static final int SAFE_TRAVEL_TIMEOUT = 90000;
    private static final int LSU_HANDOFF_MESSAGE_TIMEOUT = 20000;
    private static final String NOTIFY_LABELED = "labeled"; //notification table field for labeled.
    private static final String NOTIFY_RESET_PRINTER = "resetprinter"; //notification table field for reset printer.
    /**
     * Step the worker is in. The command and data callbacks act on maintenance commands only while
     * this is MAINTENANCE, AlertMessageReceived uses it to decide what to stop or signal, and
     * run() reads SEALING, PRINTING_LABEL and STICKING_LABEL on entering maintenance to set
     * doFinishSeal.
     */
    private LSUProcessState lsuState;
    /**
     * Step to restart from after a failed or stopped blister, or null to start fresh. While it is
     * set, changeStateTo refuses every blister-handling step but this one, so sealAndLabelBlister
     * skips forward to it; run() also treats a non-null value as a reason to call
     * sealAndLabelBlister again without waiting for a pickup message.
     */
    private LSUProcessState resumeState;
    /**
     * Number of the last alert from AlertMessageReceived; volatile because that callback writes it
     * while run() and the homing code read it. 7 is checked throughout as a stop request, and 6, 7
     * and 8 choose the signal sent on entering maintenance. Starts at 1, the value the resume
     * alert uses.
     */
    public volatile int abortState;
    /**
     * Production-loop flag: run() stays in its inner loop while true. Cleared by run() on any
     * failed check and by the pause, stop, e-stop and door alerts; set again by the resume alert,
     * by a successful motor connect, or by run() after a card vanished from the plate.
     */
    private boolean keepGoing = true;
    /**
     * Set once by LSUShutdown; ends run()'s outer loop and the trolley cycle test, and makes a
     * repeated LSUShutdown call only log.
     */
    private boolean shuttingDown = false;
    /**
     * True while the worker is between acknowledging a pickup and finishing the EOAT handshake;
     * clearLsuRecieveQueue then sends the pause reply to the fill coordinator even when no request
     * is still queued.
     */
    private boolean doingHandoffProcess = false;
    /**
     * Set in getBlisterFromEOAT once the request ack has gone out and the clear request is
     * awaited. While set, isSafeToMove answers true at once and getBlisterFromEOAT does not resend
     * the ack; after a restart run() keeps it only if clear request 1 is still queued.
     */
    private boolean finishEOATHandoff = false;
    /**
     * Set when maintenance is entered during sealing or labelling; the next door-open handling
     * passes it to getOutOfTheWay so the sealer roller is moved to its finish position, then
     * clears it.
     */
    private boolean doFinishSeal = false;
    /**
     * Set by command 3 from the fill coordinator; pickUpBlisterWithTrolley then uses fill id -1,
     * accepts the card without a valid id, and clears the flag once the trolley sensor check has
     * run.
     */
    private boolean deadBlister = false;
    /**
     * Flags that outlive a pass of the run loop: motors homed, comms connected, drop-off clear,
     * lid wiper and lid stack checked, order complete, and pending door or e-stop ready replies.
     */
    private LabelSealerStatus procStatus;
    /**
     * Persisted lid counter; checkTrashFull compares it with its limit and door-open handling
     * resets it to 0.
     */
    private LidCount lidCount;
    /**
     * Outbound messages to the fill coordinator and the alert and bit monitors, and the source of
     * the callbacks below.
     */
    private MessageQue msgq;
    /**
     * Flags published to other processes (door, travel, lids, output bin, maintenance), flags read
     * back (EOAT move flag, 48V status) and the supervisor signals.
     */
    private SharedMem sharedMem;
    /**
     * Printer status read by isLabelGone, isPrinterConnected and stickLabel; left null when the
     * printer and F axis are configured as gone.
     */
    private SharedMem labelSharedMem;
    private BlockingQueue<BitResponse> bitMsgs = new LinkedBlockingQueue<>();
    /**
     * Request codes 0, 1 and 2 from the fill coordinator. run() waits for 0 before each blister,
     * getBlisterFromEOAT waits for 1 and then 2, and clearLsuRecieveQueue empties it whenever the
     * worker stops serving.
     */
    private BlockingQueue<Integer> lsuMsgs = new LinkedBlockingQueue<>();
    /**
     * Stays null if setupNotifys hits an SQLException.
     */
    private DbMultiNotifyListener listenDbLSU;
    private ArrayList<Notify> notifyList;


    /**
     * Serial link shared by all motors; initMotorComm disconnects and replaces it, and
     * initLabelSealerMotorParameters hands it to each Motor.
     */
    public MotorComm motorComm;
    /**
     * Named target positions for the axes, as tick strings passed straight to the move calls;
     * built by init() in the constructor and rebuilt by reloadXmlValues.
     */
    private LabelSealerPositions lsuPositions;

    /**
     * Created fresh by initMotorComm. labelFlipper is only created when the printer and F axis are
     * present, which is why most flipper calls sit behind getPrinterAndFAxisGone.
     */
    private Motor trolleyFrontBack;
    private Motor trolleyLeftRight;
    private Motor trolleyUpDown;
    private Motor labelFlipper;
    private Motor blisterSealer;
    private Motor lidRoller;
    private Motor lidSlider;

    /**
     * Last background job started on each axis. resetMotorAndTask waits on and cancels the
     * matching task before a new move, and stopMaintenanceAxis and shutdownTasks cancel them;
     * trolleyFBTask also carries the trolley cycle test and lidSliderTask the lid-roll
     * preparation.
     */
    private FutureTask<Boolean> trolleyFBTask;
    private FutureTask<Boolean> trolleyLRTask;
    private FutureTask<Boolean> trolleyUDTask;
    private FutureTask<Boolean> labelFlipperTask;
    private FutureTask<Boolean> blisterSealerTask;
    private FutureTask<Boolean> lidRollerTask;
    private FutureTask<Boolean> lidSliderTask;
    private FutureTask<Boolean> sensorTask;
    /**
     * Eight-thread pool for the axis tasks, created at the start of run(); shutdownTasks shuts it
     * down and builds a new one, so later submissions still find a live pool.
     */
    private ExecutorService executor;

    /**
     * Field initializers run before the constructor body, so Main.db must already be connected
     * when an LSUWorker is built.
     */
    private DbUtil dbFuncs = new DbUtil(Main.db.conn);
    /**
     * Status written by completeFillRequest when a blister fails; each step sets its own text
     * before it starts, so the value names the last step reached. Reset to Seal Error at the top
     * of each run-loop pass.
     */
    private String dbErrorStatus = "Seal Error";
    private ThreadUtil concur;
    /**
     * Fill id of the blister being handled, as text: the database id, -1 for a dead blister,
     * 999999 for a maintenance pickup without a valid id, or empty between blisters.
     * sealAndLabelBlister parses it, and an empty or non-numeric value takes its dead-blister
     * branch.
     */
    private String currentFillId = "";
    /**
     * FB position recorded by maintenance command 61 and read by command 62 to measure the lid
     * distance from the sensor.
     */
    private String trolleyFBLidIndexStart = "";
    /**
     * Keeps cycleTestTrolley looping; set by maintenance command 81, cleared by command 82 or by a
     * cycle that returns false.
     */
    private boolean doTrolleyTest = false;
    private Timer pumpTimer; //Turns pump outputs off after a timeout.
    private Timer takeUpTimer; //Turns take up output off after a timeout.
    /**
     * Disables the motor drives five minutes after the last maintenance move; see
     * startDriveEnableTimeout.
     */
    private Timer driveEnableTimer;
    /**
     * Polls the output bin sensor once a second; see startOutputBinTimer.
     */
    private Timer outputBinTimer;
    /**
     * True while the trolley's output 4 is left on to hold a card or lid. Failure and e-stop paths
     * pass !doPumpTimeout to shutdownMotors, so a held item keeps its output on under the
     * five-minute pump timer instead of being released at once.
     */
    private boolean doPumpTimeout = false;
    /**
     * Set by isLabelReallyGone when a label is left on the flipper after homing; run() re-reads
     * the flipper sensor on later passes until it clears.
     */
    private boolean labelFoundOnStartup = false;
    /**
     * Set when the card is found gone from the sealer plate mid-process; run() then closes that
     * fill and goes straight on to the next request instead of stopping.
     */
    private boolean goToTheNextScript = false;

    /**
     * Part of the callback interface but not handled by this worker; any call throws.
     */
    public void BSFmoveDataMessageReceived(int command, float dataval) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Startup and status states followed by the blister steps from GETTING_BLISTER_FROM_EOAT to
     * DROPPING_BLISTER_AT_OUTPUT, then MAINTENANCE; changeStateTo gates the blister steps against
     * resumeState.
     */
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
        // Positions are loaded here, before any motor exists; reloadXmlValues reloads them before
        // each blister and after each taught position.
        lsuPositions.init();

        // Starts at the resume alert value, so no stop is pending when run() begins.
        abortState = 1;
        procStatus = new LabelSealerStatus();

        // The printer's shared memory is attached only when the printer and F axis are present, so
        // labelSharedMem stays null otherwise.
        sharedMem = new SharedMem(2, true);
        //if the label sealer is connected, add the label sharedmem
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelSharedMem = new SharedMem(3, false);
        }
        //Message que
        log.debug("Starting LSU Message Que.");
        // Started in the constructor, so commands and alerts can arrive before run() has created
        // the executor or the motors.
        initMessageQue();
        lsuState = LSUProcessState.START;
        // The lid count is kept through LidCount.storeProperties, built from Main.configDir.
        lidCount = new LidCount(Main.configDir);
        setupNotifys();
    }

    /**
     * Registers listeners for the labeled and resetprinter database notifications that
     * waitOnNotify and clearNotify poll; an SQLException is only logged.
     */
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

    /**
     * Enables each present drive; the flipper is then given its configured hold current again,
     * undoing the resting hold current that disableMotorDrives(false) can leave on it.
     */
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
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelFlipper.sendMotorCommand("HC " + labelFlipper.getHoldCurrent());
        }
    }

    /**
     * Turns the drives off. With disableFlipper false, the flipper stays enabled at its resting
     * hold current when both mid-sensor homing and the resting-hold-current option are TRUE; in
     * every other case it is disabled like the rest. The sealer is disabled either way.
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
     * Turns a failed move into a fatal alert chosen by the failing motor's name, compared
     * case-insensitively with the configured names; an unknown name gets the catch-all alert.
     * Nothing is sent, and the homed flag is left alone, when the exception names no motor or a
     * stop (7) is in effect. Otherwise motors are marked unhomed so run() rehomes everything on
     * its next pass.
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

    /**
     * Cancels each axis task, drops the references, and swaps in a new eight-thread executor.
     * shutdown() does not wait, so a task that ignores interruption can still finish on the old
     * pool.
     */
    private void shutdownTasks() {
        try {
            //cancel tasks
            log.info("Shutting down motor tasks.");
            // cancel(true) interrupts a task that is mid-move; a task that has already finished is
            // unaffected.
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
            trolleyFBTask = null;
            trolleyLRTask = null;
            trolleyUDTask = null;
            labelFlipperTask = null;
            blisterSealerTask = null;
            lidRollerTask = null;
            lidSliderTask = null;
            sensorTask = null;
            executor.shutdown();
            executor = null; //we recreate the executor on shutdown, so we don't have to handle restart issues.
            executor = Executors.newFixedThreadPool(8);
        } catch (Exception ex) {
            log.error("An exception occurred while cancelling async tasks.", ex);
        }
    }

    /**
     * Stops each motor, then handles outputs. killPumps true switches output 4 off on the trolley
     * and flipper now; false leaves them on and starts the five-minute pump timer instead, so an
     * item still held is not dropped at once. The two try blocks keep the output step running if a
     * stop command throws.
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
            // The sealer's output 4 goes off on both paths.
            blisterSealer.sendMotorCommand("O4 0");
        } catch (Exception ex) {
            log.error("An error occurred while shutting down and disconnecting comms.", ex);
        }

    }

    /**
     * Restarts the once-a-second bin poll, first run after one second. run() calls this on every
     * pass of its loop, so the old Timer is cancelled to keep a single poller thread.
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
     * Clears the shared bin-full flag once the sealer's input 3 reads 0; it never sets the flag,
     * which is checkOutputBinFull's job. A non-numeric reply is logged and the flag stays as it
     * was.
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
     * Schedules a one-shot full drive disable 300000 ms (five minutes) after the call. Each
     * maintenance move calls this and the earlier Timer is cancelled, so the five minutes count
     * from the latest move; each new Timer brings its own thread.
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
     * Cancels the pending disable and disables the drives at once, flipper included;
     * cancelDriveEnableTimeout below only cancels, for moves that need the drives to stay on.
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
     * After five minutes switches output 4 off on the trolley, flipper and sealer, unless
     * stopMotorPumpTimeouts or a later call cancels the Timer first.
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
     * Cancels the pending pump shutoff and switches the three outputs off now; run() does this at
     * the top of each pass.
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
     * Same pattern for the sealer's output 4 alone, but the delay comes from the take-up arm
     * timeout setting in milliseconds; a null or non-numeric setting falls back to 300000. For
     * example a setting of 60000 switches the output off one minute later.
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

    private void stopTakeUpTimeouts() {
        if (takeUpTimer != null) {
            takeUpTimer.cancel();
        }
        blisterSealer.sendMotorCommand("O4 0");
    }

    /**
     * Makes an axis ready for a new command: waits for its previous task, cancels it if the wait
     * returns false, stops the motor and re-enables the drive. The enable is in finally, so it
     * happens even when stopping throws. A null task skips the wait.
     */
    private void resetMotorAndTask(FutureTask<Boolean> task, Motor mt) {
        try {
            log.debug("Resetting motor and task for " + mt.getMotorName());
            if (task != null) {
                // Only a false result from getTaskResult leads to cancel; a task that reported
                // success is left alone.
                if (!concur.getTaskResult(task, LSU_MOVE_TIMEOUT)) {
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
     * Runs resetMotorAndTask axis by axis, so the waits add up; the flipper is skipped when
     * absent.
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

    /**
     * startMotor on each present axis; run() calls this at the start of every loop pass and on
     * entering maintenance.
     */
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
     * Shutdown shared by run()'s finally block, QueueShutdown and the shutdown alert: stops the
     * bin poll, cancels tasks, stops motors with pumps off, disconnects the serial link and, in
     * finally, releases shared memory.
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
     * Drains any labeled or resetprinter notification already pending, so one left over from an
     * earlier label is not taken as the answer for the next; SQL errors are ignored.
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
        boolean retval = true;
        boolean labeled = false;
        boolean resetPrinter = false;
        // Deadline fixed at entry; for example timeoutMills 30000 allows about 120 checks at the
        // 250 ms pause.
        long timeout = System.currentTimeMillis() + timeoutMills;
        //in debug mode, don't wait.
        if (!Main.debugMode) {
            try {
                // One read before the loop, so a notification that has already arrived ends the
                // wait without a pause.
                listenDbLSU.checkNotifies();
                labeled = listenDbLSU.readNotified(NOTIFY_LABELED);
                resetPrinter = listenDbLSU.readNotified(NOTIFY_RESET_PRINTER);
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
                // A reset request takes priority even if labeled arrived in the same check: the
                // printer's power is cycled and a new labeled notification is then awaited.
                if (resetPrinter) {
                    if (Main.cfg.getLSUHasPrinterResetSwitch().equalsIgnoreCase("True")) {
                        log.debug("Starting printer power cycle process to reset printer.");
                        // Printer power is switched through the flipper's output 3: on for 10 s,
                        // then off.
                        labelFlipper.sendMotorCommand("O3 1");
                        concur.myPause(10000);
                        labelFlipper.sendMotorCommand("O3 0");
                        log.debug("Printer Power has been cycled.");
                        // Waits up to 53000 ms for the printer to report connected, checking every
                        // 2 s; the code carries on after that whether or not it reconnected.
                        long resettimeout = System.currentTimeMillis() + 53000;
                        while (!this.isPrinterConnected()
                                && (System.currentTimeMillis() <= resettimeout)) {
                            concur.myPause(2000);
                        }
                        log.debug("Printer connected. Waiting for notify of labelled on reset.");
                        // A fresh full timeout for the label after the reset; only labeled ends
                        // this loop, and a further reset request is just logged.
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
                        // Without a reset switch retval stays true, so the caller proceeds as if
                        // the label arrived.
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
     * Reads the stored count, adds one and writes the properties file after each completed trolley
     * test cycle.
     */
    private void incrementCycleCount() {
        Main.cfg.setTrolleyCycleCount(String.valueOf(Integer.valueOf(Main.cfg.getTrolleyCycleCount()) + 1));
        Main.cfg.storeProperties();
    }

    /**
     * Body of the background task started by maintenance command 81: repeats doTrolleyCycle until
     * shutdown or until doTrolleyTest is cleared. A motor failure is logged and the next cycle
     * starts anyway; only a false result ends the test from inside.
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


	/**
	 * One dry run of the production trolley path with no card and no sensor checks: home, handoff,
	 * sealer dropoff, lid roll, lid dropoff, label brush, output dropoff and back home.
	 * doTrolleyTest is checked between stages, so clearing it takes effect at the next check.
	 */
	private boolean doTrolleyCycle() throws MotorMoveException
	{
		boolean retval = true;
		
		try {
		
			// **** Make sure some of the axis are at the proper position
			blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerFinishSeal());
			
			// 0 - test: Get out of the way and make sure we can go home
			trolleyGoHome();
			// Each check returns false, which makes cycleTestTrolley log the failure and end the
			// test.
			if(!doTrolleyTest) return false;
			
			// 0.5
			homeCAxis();
			
			// 1 - Get to Hand Off position
			trolleyGoToBlisterHandoff();
			if(!doTrolleyTest) return false;
			
			// Dips to the handoff hold height and straight back up.
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHandoffHold());
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
			
			// 2 - Get to Blister hand off position and pause to ensure card is gone
			trolleyGoToBlisterHandoff();
			if(!doTrolleyTest) return false;
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDBlisterHandoff());
			concur.myPause(700);
			
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
			if(!doTrolleyTest) return false;
			
			// 3 - Go move to sealer
			trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());
			
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
		
			// 4 - Get to sealer position and move down
			trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());
			trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBSealerDropoff());
			
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDSealerDropoff());
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
			if(!doTrolleyTest) return false;
			
			// 5 - Get to lid and pick up lid
			trolleyGoToLidsOnRoll();
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLidRoll());
			concur.myPause(700);
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
			
			if(!doTrolleyTest) return false;
			
			// 6 - Get to lid drop off and drop lid to read for label
			trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidDropoff());
			// Relative move by the configured lid distance, measured from wherever the FB axis
			// stands after the previous moves.
			trolleyFrontBack.moveToRelativePosition(trolleyFrontBack.getPositiveTravel(),
					Main.cfg.getTrolleyFBLidDistanceFromSensor(), false);
			
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDBlisterPickup());
			concur.myPause(700);
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
			
			if(!doTrolleyTest) return false;
			
			// 7 - pick up lid to read for label
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDBlisterPickup());
			concur.myPause(700);
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLabelBrush());
			
			// 7.5 - quickly polish out lid label stuff
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
			trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBLabelBrush());
			// Raised, moves back one smoothing distance, lowers to brush height, then sweeps
			// forward the same distance.
			trolleyFrontBack.moveToRelativePosition(trolleyFrontBack.getNegativeTravel(),
					Main.cfg.getTrolleyFBLabelSmoothDistance(), false);
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLabelBrush());
			trolleyFrontBack.moveToRelativePosition(trolleyFrontBack.getPositiveTravel(),
					Main.cfg.getTrolleyFBLabelSmoothDistance(), false);
			
			// 8 - Go to output drop spot
			if(!doTrolleyTest) return false;
			
			trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBOutputDropoff());
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
			
			// 9 - Lower lid onto blister and go to exit
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDOutputDropoff());
			trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBOutputDropoff());
			trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLROutputDropoff());
			
			if(!doTrolleyTest) return false;
			
			// 10 - Go to the output dropoff lift position and finish the dropoff
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDOutputDropoffLift());
			trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLROutputFinishDropoff());
			
			concur.myPause(700);
			// Output 4 off with 700 ms either side, as dropBlisterInOuputBin does.
			trolleyUpDown.sendMotorCommand("O4 0");
			concur.myPause(700);
			
			//11 - Go back to home
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
			trolleyGoHome();

		} catch (NumberFormatException ex) {
			log.error("An error occurred trying to read motor value.", ex);
			retval = false;			
		}
		
		return retval;
	}

	/**
	 * Treats the sealer as home when its position is within twice its own deadband of zero, both
	 * read from the drive. Example: P 30 and DB 20 give 30 <= 40, near home; P 50 is not. A
	 * non-numeric reply counts as not home.
	 */
	private boolean isSealerRollerNearHomePosition() 
	{
		boolean retval = false;
    	int currentPos = 0, sealerDeadband = 0;
    	
		try {
		
	    	currentPos = java.lang.Integer.valueOf(blisterSealer.getMotorVal("P")).intValue();
	    	sealerDeadband = java.lang.Integer.valueOf(blisterSealer.getMotorVal("DB")).intValue();
	    		    	
	    	if(currentPos <= (sealerDeadband * 2))
	    	{
				log.debug("Sealer roller seems to be at home. current pos. " + String.valueOf(currentPos) + 
						", Deadband. " + String.valueOf(sealerDeadband)); 
	    		retval = true;
	    	}	
			
		} catch (NumberFormatException ex) {
			log.debug("Bad value trying to read blister sealer position.");
			retval = false;			
		} 	
		
		return retval;
	}
		
/**
 * Mirror test against the label brush position: near finish when P is at most two deadbands short
 * of it. Example: brush 5000 and DB 20 give true from P 4960 upward. Non-numeric values count as
 * false.
 */
private boolean isSealerRollerNearFinishPosition() 
	{
		boolean retval = false;
    	int currentPos = 0, sealerLabelBrush = 0, sealerDeadband = 0;
    	
		try {
		
	    	currentPos = java.lang.Integer.valueOf(blisterSealer.getMotorVal("P")).intValue();
	    	sealerLabelBrush = java.lang.Integer.valueOf(lsuPositions.getBlisterSealerLabelBrush()).intValue();
	    	sealerDeadband = java.lang.Integer.valueOf(blisterSealer.getMotorVal("DB")).intValue();
	    		    	
	    	if(	currentPos >= (sealerLabelBrush - (sealerDeadband * 2)))
	    	{
				log.debug("Sealer roller seems to be out over the card"); 
	    		retval = true;
	    	}	
			
		} catch (NumberFormatException ex) {
				log.debug("Bad value trying to read blister sealer position.");
				retval = false;			
		} 	
		
		return retval;
	}


	// attempt to move the motors out of the way in order to try and clear an error.
	private void getOutOfTheWay(boolean moveRoller)
	{
		// Moves nothing unless the motors have been homed. The trolley goes home first; with
		// moveRoller the sealer roller then goes to finish unless it already sits near zero. Move
		// and read failures are only logged, so callers carry on.
		try {
			// only do this IF the motors have ever been homed.
			if(procStatus.areMotorsHomed() == true )
			{
				// move the trolley out of the way.
				trolleyGoHome();

				// when asked, move the sealer roller to its finish position unless it is near home.
				if(moveRoller && this.isSealerRollerNearHomePosition() == false)
					blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerFinishSeal());
			}

		} catch (MotorMoveException ex) {
			log.error("Unable to move trolley and/or sealer out of the way to clear error.", ex);
		} catch (NumberFormatException nex) {
			log.error("An error occurred trying to read motor value.", nex);
		}
	}
	
	/**
	 * Homes the front/back trolley axis. Without the mid sensor the search direction follows the
	 * configured positive travel ('-' gives HM 3, anything else HM 1), seeks input I1 with the
	 * configured speeds, bump and backoff, then zeroes and confirms with checkHomeSwitch. A false
	 * from findHomeSwitch returns quietly without zeroing; only a failed confirmation throws. The
	 * B, C, E, F and G homers repeat this shape.
	 */
	private void homeAAxis() throws MotorMoveException
	{
		if(Main.cfg.getTrolleyFBHomingUseMidSensor().equalsIgnoreCase("TRUE"))
		{
			homeAAxisMid();
		}
		else
		{
			String motorCmd = "HM 1";
			if(trolleyFrontBack.getPositiveTravel().equals("-"))
			{
				motorCmd = "HM 3";
			}
	
			if(trolleyFrontBack.findHomeSwitch(
					Main.cfg.getTrolleyFBHomingMaxVelocity(),
					Main.cfg.getTrolleyFBHomingCreepVelocity(),
					Main.cfg.getTrolleyFBHomingBumpDistance(),
					motorCmd,
					"I1",
					Main.cfg.getTrolleyFBHomingBackoffDistance()))
			{
				trolleyFrontBack.zeroCounters();
				if(trolleyFrontBack.checkHomeSwitch(Main.cfg.getTrolleyFBHomingBumpDistance()) == false)
				{
					throw new MotorMoveException("Failure! Could not find home for trolley front back",
							trolleyFrontBack.getMotorVal("P"),
							"HM 3",
							trolleyFrontBack);
				}
			}
		}
	}
	
	/**
	 * Mid-sensor variant: findMidHomeSwitch does the whole search and nothing is zeroed here,
	 * matching homeAllMotors, which zeroes only when the mid sensor is off. A failed search throws
	 * with the current position.
	 */
	private void homeAAxisMid() throws MotorMoveException
	{
		String motorCmd = "HM 1";
		if(trolleyFrontBack.getPositiveTravel().equals("-"))
		{
			motorCmd = "HM 3";
		}
	
		if(trolleyFrontBack.findMidHomeSwitch(
				Main.cfg.getTrolleyFBHomingMaxVelocity(), 
				Main.cfg.getTrolleyFBHomingCreepVelocity(),
				motorCmd))
		{
			// success
		}
		else
		{
			// failure!
			throw new MotorMoveException("Failure! Could not find home for trolley front back",
					trolleyFrontBack.getMotorVal("P"),
					motorCmd,
					trolleyFrontBack);
		}
	}
	
	/**
	 * Left/right homing runs with the deceleration forced to 50, converted by convertRpsToTicks,
	 * and puts the configured deceleration back afterwards; the restore is skipped if the search
	 * or the check throws.
	 */
	private void homeBAxis() throws MotorMoveException
	{
		if(Main.cfg.getTrolleyLRHomingUseMidSensor().equalsIgnoreCase("TRUE"))
		{
			homeBAxisMid();
		}
		else
		{	
			String motorCmd = "HM 1";
			if(trolleyLeftRight.getPositiveTravel().equals("-"))
			{
				motorCmd = "HM 3";
			}
			// Use a fixed deceleration while homing on this axis
			trolleyLeftRight.sendMotorCommand("D=" + MotorHelperFuncs.convertRpsToTicks("50"));
			
			if(trolleyLeftRight.findHomeSwitch(
					Main.cfg.getTrolleyLRHomingMaxVelocity(),
					Main.cfg.getTrolleyLRHomingCreepVelocity(),
					Main.cfg.getTrolleyLRHomingBumpDistance(),
					motorCmd,
					"I1",
					Main.cfg.getTrolleyLRHomingBackoffDistance()))
			{
				trolleyLeftRight.zeroCounters();
				if(trolleyLeftRight.checkHomeSwitch(Main.cfg.getTrolleyLRHomingBumpDistance()) == false)
				{
					throw new MotorMoveException("Failure! Could not find home for trolley left right",
							trolleyLeftRight.getMotorVal("P"),
							"HM 3",
							trolleyLeftRight);
				}
			}
			
			// After homing, restore the configured deceleration
			trolleyLeftRight.sendMotorCommand("D=" + MotorHelperFuncs.convertRpsToTicks(trolleyLeftRight.getDeceleration()));
		}
	}
	
	/**
	 * Same fixed homing deceleration as homeBAxis; a failed search throws before the restore line.
	 */
	private void homeBAxisMid() throws MotorMoveException
	{
		String motorCmd = "HM 1";
		if(trolleyLeftRight.getPositiveTravel().equals("-"))
		{
			motorCmd = "HM 3";
		}
		// Use a fixed deceleration while homing on this axis
		trolleyLeftRight.sendMotorCommand("D=" + MotorHelperFuncs.convertRpsToTicks("50"));

		if(trolleyLeftRight.findMidHomeSwitch(
				Main.cfg.getTrolleyLRHomingMaxVelocity(),
				Main.cfg.getTrolleyLRHomingCreepVelocity(),
				motorCmd))
		{
			// success
		}
		else
		{
			// failure.
			throw new MotorMoveException("Failure! Could not find home for trolley left right",
					trolleyLeftRight.getMotorVal("P"),
					motorCmd,
					trolleyLeftRight);
		}
		
		// After homing, restore the configured deceleration
		trolleyLeftRight.sendMotorCommand("D=" + MotorHelperFuncs.convertRpsToTicks(trolleyLeftRight.getDeceleration()));
	}
	
	/**
	 * Up/down homing also zeroes the counters before the search, as homeFAxis does; the other axes
	 * only zero after it.
	 */
	private void homeCAxis() throws MotorMoveException
	{
		if(Main.cfg.getTrolleyUDHomingUseMidSensor().equalsIgnoreCase("TRUE"))
		{
			homeCAxisMid();
		}
		else
		{
			String motorCmd = "HM 1";
			if(trolleyUpDown.getPositiveTravel().equals("-"))
			{
				motorCmd = "HM 3";
			}
			
			trolleyUpDown.zeroCounters();
	
			if(trolleyUpDown.findHomeSwitch(
					Main.cfg.getTrolleyUDHomingMaxVelocity(),
					Main.cfg.getTrolleyUDHomingCreepVelocity(),
					Main.cfg.getTrolleyUDHomingBumpDistance(),
					motorCmd,
					"I1",
					Main.cfg.getTrolleyUDHomingBackoffDistance()))
			{
				trolleyUpDown.zeroCounters();
				if(trolleyUpDown.checkHomeSwitch(Main.cfg.getTrolleyUDHomingBumpDistance()) == false)
				{
					throw new MotorMoveException("Failure! Could not find home for trolley up down",
							trolleyUpDown.getMotorVal("P"),
							"HM 3",
							trolleyUpDown);
				}			
			}
		}
	}
	
	private void homeCAxisMid() throws MotorMoveException
	{
		String motorCmd = "HM 1";
		if(trolleyUpDown.getPositiveTravel().equals("-"))
		{
			motorCmd = "HM 3";
		}

		if(trolleyUpDown.findMidHomeSwitch(
				Main.cfg.getTrolleyUDHomingMaxVelocity(),
				Main.cfg.getTrolleyUDHomingCreepVelocity(),
				motorCmd))
		{
			// success
		}
		else
		{
			// failure!
			throw new MotorMoveException("Failure! Could not find home for trolley up down",
					trolleyUpDown.getMotorVal("P"),
					motorCmd,
					trolleyUpDown);
		}				
	}
	
	/**
	 * Lid slider homing, same shape as homeAAxis; used by the rezero commands and homeAllMotors.
	 */
	private void homeEAxis() throws MotorMoveException
	{
		if(Main.cfg.getLidSliderHomingUseMidSensor().equalsIgnoreCase("TRUE"))
		{
			homeEAxisMid();
		}
		else
		{
			String motorCmd = "HM 1";
			if(lidSlider.getPositiveTravel().equals("-"))
			{
				motorCmd = "HM 3";
			}
			
			if(lidSlider.findHomeSwitch(
					Main.cfg.getLidSliderHomingMaxVelocity(),
					Main.cfg.getLidSliderHomingCreepVelocity(),
					Main.cfg.getLidSliderHomingBumpDistance(),
					motorCmd,
					"I1",
					Main.cfg.getLidSliderHomingBackoffDistance()))
			{
				lidSlider.zeroCounters();
				if(lidSlider.checkHomeSwitch(Main.cfg.getLidSliderHomingBumpDistance()) == false)
				{
					throw new MotorMoveException("Failure! Could not find home for lid slider",
							lidSlider.getMotorVal("P"),
							"HM 3",
							lidSlider);
				}
			}
		}		
	}
	
	private void homeEAxisMid() throws MotorMoveException
	{
		String motorCmd = "HM 1";
		if(lidSlider.getPositiveTravel().equals("-"))
		{
			motorCmd = "HM 3";
		}
	
		if(lidSlider.findMidHomeSwitch(
				Main.cfg.getLidSliderHomingMaxVelocity(),
				Main.cfg.getLidSliderHomingCreepVelocity(),
				motorCmd))
		{
			// success
		}
		else
		{
			// failure!
			throw new MotorMoveException("Failure! Could not find home for lid slider",
					lidSlider.getMotorVal("P"),
					motorCmd,
					lidSlider);
		}			
	}
	
	/**
	 * Label flipper homing; callers check the printer-and-F-axis setting first because
	 * labelFlipper is null without it.
	 */
	private void homeFAxis() throws MotorMoveException
	{
		if(Main.cfg.getLabelFlipperHomingUseMidSensor().equalsIgnoreCase("TRUE"))
		{
			homeFAxisMid();
		}
		else
		{
			String motorCmd = "HM 1";
			if(labelFlipper.getPositiveTravel().equals("-"))
			{
				motorCmd = "HM 3";
			}
			
			labelFlipper.zeroCounters();
			
			if(labelFlipper.findHomeSwitch(
					Main.cfg.getLabelFlipperHomingMaxVelocity(),
					Main.cfg.getLabelFlipperHomingCreepVelocity(),
					Main.cfg.getLabelFlipperHomingBumpDistance(),
					motorCmd,
					"I1",
					Main.cfg.getLabelFlipperHomingBackoffDistance())) 
			{
				labelFlipper.zeroCounters();
				if(labelFlipper.checkHomeSwitch(Main.cfg.getLabelFlipperHomingBumpDistance()) == false)
				{
					throw new MotorMoveException("Failure! Could not find home for label flipper",
							labelFlipper.getMotorVal("P"),
							"HM 3",
							labelFlipper);				
				}
			}
		}
	}
	
	private void homeFAxisMid() throws MotorMoveException
	{
		String motorCmd = "HM 1";
		if(labelFlipper.getPositiveTravel().equals("-"))
		{
			motorCmd = "HM 3";
		}
	
		if(labelFlipper.findMidHomeSwitch(
						Main.cfg.getLabelFlipperHomingMaxVelocity(),
						Main.cfg.getLabelFlipperHomingCreepVelocity(),
						motorCmd))
		{
			// success
		}
		else
		{
			// failure!
			throw new MotorMoveException("Failure! Could not find home for label flipper",
					labelFlipper.getMotorVal("P"),
					motorCmd,
					labelFlipper);
		}				
	}
	
	private void homeGAxis() throws MotorMoveException
	{
		if(Main.cfg.getSealerHomingUseMidSensor().equalsIgnoreCase("TRUE"))
		{
			homeGAxisMid();
		}
		else
		{
			String motorCmd = "HM 1";
			if(blisterSealer.getPositiveTravel().equals("-"))
			{
				motorCmd = "HM 3";
			}
			
			if(blisterSealer.findHomeSwitch(
										Main.cfg.getSealerHomingMaxVelocity(),
										Main.cfg.getSealerHomingCreepVelocity(),
										Main.cfg.getSealerHomingBumpDistance(),
										motorCmd,
										"I1",
										Main.cfg.getSealerHomingBackoffDistance()))
			{
				blisterSealer.zeroCounters();
				if(blisterSealer.checkHomeSwitch(Main.cfg.getSealerHomingBumpDistance()) == false)
				{
					throw new MotorMoveException("Failure! Could not find home for blister sealer",
							blisterSealer.getMotorVal("P"),
							"HM 1",
							blisterSealer);
				}			
			}
		}
	}
	
	/**
	 * Unlike the other mid-sensor homers, the sealer starts from HM 3 and uses HM 1 when positive
	 * travel is '-'; homeAllMotors picks its sealer command by the same rule.
	 */
	private void homeGAxisMid() throws MotorMoveException
	{
		String motorCmd = "HM 3";
		if(blisterSealer.getPositiveTravel().equals("-"))
		{
			motorCmd = "HM 1";
		}

		if(blisterSealer.findMidHomeSwitch(
				Main.cfg.getSealerHomingMaxVelocity(), 
				Main.cfg.getSealerHomingCreepVelocity(),
				motorCmd))
		{
			// success
		}
		else
		{
			// failure!
			throw new MotorMoveException("Failure! Could not find home for blister sealer",
					blisterSealer.getMotorVal("P"),
					motorCmd,
					blisterSealer);
		}			
	}

		
	/**
	 * Maintenance rezero of every present axis one after another, with halved stall factors during
	 * the searches. Up/down goes first and is raised to home height before any other axis moves;
	 * left/right goes last. The lid roller has no switch and is only zeroed. If any homing throws,
	 * the normal stall factors are not restored here.
	 */
	private void rezeroAllMotorsMaint() throws MotorMoveException
	{
		// use the homing stall factors while homing
		setHomingStallFactors();
		
		// z position trolley upDown axis
		homeCAxis();
		trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
		
		// z position trolley front/back axis and lid slider
		homeAAxis();
		homeEAxis();
		
		homeGAxis();
		if(Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False"))
			homeFAxis();
		
		// z position trolley left / right axis
		homeBAxis();
		
		// **** lid rollers need to be zero'ed
		lidRoller.zeroCounters();
		setNormalStallFactors();
	}
	
	/******************************************************************************************/
	
	/**
	 * Encapsulates homing all the motors, for situations where we want to be sure the motors
	 * are all homed.
	 * @throws MotorMoveException in case of issues.
	 */
  private void homeAllMotors() throws MotorMoveException{
    // Production homing used at startup. Order: up/down first and raised, front/back, then the
    // safe-travel flag, lid slider, sealer and flipper as executor tasks each awaited for up to
    // 40, and left/right last. A stop (abortState 7) is checked between stages and thrown as a
    // MotorMoveException; a move already under way is not cut short by it.
    String motorCmd = "";

    setHomingStallFactors();
    // Check for stop signal (abort state 7)
    if (abortState == 7)
      throw new MotorMoveException("Stopping due to user request.");
    // Home the C axis as soon as possible.
    homeCAxis();

    // Make sure we raise the trolley for the homing process.
    trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());

    homeAAxis();
    // Need to tell the EOAT that it is okay to move so it can start its homing process.
    sharedMem.setLSUSafeTravel(true);
    // Double check if we got a ABORT during moves.
    if (abortState == 7)
      throw new MotorMoveException("Stopping due to user request.");
    // Home the E axis.
    homeEAxis();
    // Double check if we got a ABORT during moves.
    if (abortState == 7)
      throw new MotorMoveException("Stopping due to user request.");
		
	// Home the sealer. Motor cmd depends on the travel direction and on whether the mid sensor is used.
    if (blisterSealer.getPositiveTravel().equals("-"))
      if (Main.cfg.getSealerHomingUseMidSensor().equalsIgnoreCase("FALSE"))
        motorCmd = "HM 3";
      else
        motorCmd = "HM 1";
    else
      if (Main.cfg.getSealerHomingUseMidSensor().equalsIgnoreCase("FALSE"))
        motorCmd = "HM 1";
      else
        motorCmd = "HM 3";
		
		
    // Now to setup the FutureTask for the sealer.
    blisterSealerTask = 
        new FutureTask<Boolean>(new AsyncMotorHomeTask(blisterSealer, Main.cfg.getSealerHomingMaxVelocity(),
        Main.cfg.getSealerHomingCreepVelocity(), Main.cfg.getSealerHomingBumpDistance(),
        motorCmd, "I1", Main.cfg.getSealerHomingBackoffDistance(), Main.cfg.getSealerHomingUseMidSensor()));

    // The sealer search runs on the executor; if the stop check just below throws, the task keeps
    // running there.
    concur.executeTask(blisterSealerTask, executor);
		
    // Double check if we got a ABORT during moves.
    if (abortState == 7)
      throw new MotorMoveException("Stopping due to user request.");

    // With the mid sensor the task result alone is trusted; without it the counters are zeroed and
    // checkHomeSwitch confirms, as in homeGAxis.
    if (concur.getTaskResult(blisterSealerTask, 40)){
		// got home. now zero the positions.
      if (Main.cfg.getSealerHomingUseMidSensor().equalsIgnoreCase("FALSE"))
        blisterSealer.zeroCounters();
      if (Main.cfg.getSealerHomingUseMidSensor().equalsIgnoreCase("FALSE")){
        // Lets move it off of the home switch.
        if (!blisterSealer.checkHomeSwitch(Main.cfg.getSealerHomingBumpDistance()))
          throw new MotorMoveException("Failure! Could not find home for blister sealer",
          blisterSealer.getMotorVal("P"),"CheckHomeSwitch",blisterSealer);
      }

      if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")){
        // Now home the label flipper.
        // Motor cmd depends on the travel direction.
        if (labelFlipper.getPositiveTravel().equals("-"))
          motorCmd = "HM 3";
        else
          motorCmd = "HM 1";

        // Now a future task for the label flipper.
        labelFlipper.zeroCounters();
        // Started only after the sealer has finished and awaited at once, so the two searches do
        // not overlap.
        labelFlipperTask = new FutureTask<Boolean>(new AsyncMotorHomeTask(labelFlipper, 
            Main.cfg.getLabelFlipperHomingMaxVelocity(),Main.cfg.getLabelFlipperHomingCreepVelocity(),Main.cfg.getLabelFlipperHomingBumpDistance(),
            motorCmd,"I1",Main.cfg.getLabelFlipperHomingBackoffDistance(), Main.cfg.getLabelFlipperHomingUseMidSensor()));

        concur.executeTask(labelFlipperTask, executor);

        // Wait up to 40 seconds for the label flipper to find home.
        if (concur.getTaskResult(labelFlipperTask, 40)) {
          if (Main.cfg.getLabelFlipperHomingUseMidSensor().equalsIgnoreCase("FALSE")) {
            labelFlipper.zeroCounters();
          }
          // Lets move it off of the home switch.
          if (Main.cfg.getLabelFlipperHomingUseMidSensor().equalsIgnoreCase("FALSE")) {
            if (!labelFlipper.checkHomeSwitch(Main.cfg.getLabelFlipperHomingBumpDistance())) {
              throw new MotorMoveException("Failure! Could not find home for labelFlipper",
                      labelFlipper.getMotorVal("P"), "CheckHomeSwitch", labelFlipper);
            }
          }
        } else {// Major Error The label flipper did not return to home.
            throw new MotorMoveException("Failure! Could not find home for labelflipper", labelFlipper.getMotorVal("P"), "HM 3", labelFlipper);
        }
      }

      // Double check if we got a ABORT during moves.
      if (abortState == 7)
        throw new MotorMoveException("Stopping due to user request.");

      // Double check if we got a ABORT during moves.
      if (abortState == 7)
          throw new MotorMoveException("Stopping due to user request.");

      //home the B axis. 
      homeBAxis();
      
      // lets zero out the lidRoller.
      lidRoller.zeroCounters();

      // Normal stall factors come back only on this success path; any throw above leaves the
      // halved ones in place.
      setNormalStallFactors();

    }else{
      // Major Error
      throw new MotorMoveException("Failure! Could not find home for card sealer", blisterSealer.getMotorVal("P"),"HM 1",blisterSealer);
    }
  }

  /**
   * Lets check to see if it is safe to move.
   * @param timeoutMills milliseconds to wait before we timeout.
   * @return safe to move
   */
  private boolean isSafeToMove(long timeoutMills){
    // Polls the EOAT move flag in shared memory once a second. Returns true at once while
    // finishing a handoff or when the flag is already set, and false if keepGoing drops or the
    // deadline passes. Example: timeoutMills 90000 allows about 90 polls.
    boolean retval = false;
    
    // Setup a timeout value for bailing out if waiting for safe travel times out.
    long timeout = System.currentTimeMillis();
    timeout += timeoutMills;
	
	log.info("Trying to see if it is safe to move.");
    
	if (finishEOATHandoff) 
	{
		// Already in the handshake with the EOAT
		retval = true;
		return retval;
	}
    // wait for the EOAT to pass safe status.
     while (!sharedMem.getEOATMoveSafe()){
    	concur.myPause(1000); // pause for 1 second.
    	// We aborted app completely.
    	if (!keepGoing){
    		retval = false;
		return retval;
        }

        if (System.currentTimeMillis() > timeout){
          log.debug("Timeout waiting for safe travel");
          retval = false;
          return retval; // we are done at this point.
        }
      }// end of while

      // We passed here, so it must have been good.
      retval = true;
      log.info("Safe Travel from EOAT read. Moving on...");
      
      return retval;
   }

  /**
   * Runs the startup sequence.
   * @return success
   */
  private boolean doStartup(){
    // Startup before homing: switches output 4 off on trolley, flipper and sealer, publishes the
    // starting shared flags, reads the bin sensor, then homes everything once the EOAT reports its
    // move flag. Returns false on a stop, a timeout or a motor failure, the last of which is also
    // alerted.
    boolean retval = true;

    // Turn off output 4 on the trolley up/down motor.
    trolleyUpDown.sendMotorCommand("O4 0");

    // Turn off output 4 on the label flipper.
    if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")){
      labelFlipper.sendMotorCommand("O4 0");
    }
    // Turn off output 4 on the blister sealer.
    blisterSealer.sendMotorCommand("O4 0");
		
    // First indicate that it is NOT safe to open the door.
    sharedMem.setLSUDoorSafe(false);
    log.debug("DoorSafe was set to false.");
			
    // We also indicate that it is NOT safe for it to travel.
    sharedMem.setLSUSafeTravel(false);

    // Lets set that we indicate that it does not have low lids.
    sharedMem.setLSULowLids(false);

    // Indicate that it has lids.
    sharedMem.setLSUHasLids(true);
    
    // Check output bin.
    sharedMem.setLSUOutputBinFull(true);
    // The bin flag set true just above is overwritten here by the real sensor reading.
    checkOutputBinFull();
    isLabelGone();
    isPrinterConnected();
			
	// The EOAT move flag must appear within 90 s, else startup fails without homing.
	if (isSafeToMove(90000L))
    {
      try {
        if (abortState != 7) {
          homeAllMotors();
          log.info("LSU Startup complete.");
        } else {
          retval = false;
          log.info("Stopping due to user request.");
        }
        	// The lid trash check runs whether homing ran or a stop skipped it.
        	checkTrashFull();
      } catch (MotorMoveException mex) {
        retval = false;
        log.error("Fatal Motor move exception during startup.", mex);
        // send alert to monitor
        sendMotorFailAlert(mex);
      }
	}
	else 
	{
		retval = false;
		log.error("Could not read if was safe to move.");
	}
    return retval;
  }

  /**
   * Function to move the trolley home. This is the start/end point of every process.
   *
   * The left/right home position depends on whether the trolley is set to idle on the output bin.
   */
  private void trolleyGoHome() throws MotorMoveException{
    // The trolley is raised before it travels. The left/right target is its home when the
    // idle-on-output-bin setting is True and the lid dropoff position otherwise.
    trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
    trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBHome());
		if (Main.cfg.getTrolleyLRIdleOnOutputBin().equalsIgnoreCase("True"))
			trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRHome());
		else
			trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidDropoff());
  }

  /**
   * Function to move the trolley home after a dropoff. Moves left/right before front/back.
   */
  private void trolleyGoHomeAfterDropoff() throws MotorMoveException{
    // Same targets as trolleyGoHome, but left/right travels before front/back.
    trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
		if (Main.cfg.getTrolleyLRIdleOnOutputBin().equalsIgnoreCase("True"))
			trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRHome());
		else
			trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidDropoff());
    trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBHome());
  }

  /**
   * Moves the trolley to the blister handoff position.
   */
 private void trolleyGoToBlisterHandoff() throws MotorMoveException{
    // Unlike trolleyGoHome, left/right goes to its home position here whatever the idle setting.
    trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
	trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBHome());
    trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRHome());
  }

  /**
   * Moves trolley into positon to pickup lids of roll.
   * @throws MotorMoveException
   */
	private void trolleyGoToLidsOnRoll() throws MotorMoveException{
		trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
		trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBLidRollPickup());
		trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidRoll());
	}

  /**
   * Bumps label and checks to see if it is there.
   * @return true if no label was found, false if a label is on the printer.
   */
   private boolean isLabelReallyGone(){
     // Startup check for a label stuck on the flipper: with output 4 on, the flipper visits the
     // pickup position, waits 1 s, goes to the stick position and reads input 2; a 1 means a label
     // is present and is recorded in labelFoundOnStartup. A failed move counts as no label.
     // Without the printer it reports gone.
     boolean retval = false;

    // If we have the printer, proceed, of course.
    if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")){		
      // Set output 4 on the label flipper while checking.
      labelFlipper.sendMotorCommand("O4 1");

      try {
        // Just bump it real quick and see.

        labelFlipper.moveToAbsolutePosition(lsuPositions.getLabelFlipperLabelPickup());
        // Pause for a moment to make sure that label has dropped.
        concur.myPause(1000);
        labelFlipper.moveToAbsolutePosition(lsuPositions.getLabelFlipperLabelStick());

        // A 1 on the flipper's input 2 after the pickup-and-stick motion means something is held.
        if (Integer.valueOf(labelFlipper.getMotorVal("I2")).intValue() == 1){
          log.error("A label was found on printer during startup. Please remove.");
          labelFoundOnStartup = true;
          retval = false;
        } else {
          retval = true;
        }

      } catch (MotorMoveException ex){
        // A failed move is treated as no label present.
        retval = true;
       }

       // Clear output 4 again.
       labelFlipper.sendMotorCommand("O4 0");
     }else
       retval = true;

     return retval;
   }

   /**
    * Checks the label peeler clear status.
    * returns: true if there is no label present
    *          false if there is a label present
    */
   private boolean isLabelGone(){
     // Reads the printer's peeler-clear flag; true means no label waits at the printer. Without
     // the printer, true.
     boolean retval = false;

     if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")){
       // If we return false, we have a label present. otherwise we do not.
       retval = labelSharedMem.getLBLPeelerClear();
     }else
       retval = true;

     return retval;
   }

   /**
    * If the label printer is connected, this function will return true, otherwise it will return false.
    * @return true for connected, false for not connected.
    */
   private boolean isPrinterConnected(){
     // Printer connection flag from the printer's shared memory, or true without the printer.
     boolean retval = false;

     if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")){
       retval = labelSharedMem.getLBLConnectedStatus();
      }else
      retval = true;

    return retval;
  }

  /**
   * Function to quickly test if the lid wiper is on. If it is on, we will get true, otherwise, we will get
   * a false.
   * @return true for engaged, false for not engaged.
   */
  private boolean isLidWiperEngaged(){
    // Only when a lid wiper is configured: after the EOAT move check, parks the trolley at the
    // wiper position, reads up/down input 2 (0 meaning not engaged) and goes home. If the move
    // check times out nothing moves and false is returned; without a wiper the answer is true.
    boolean retval = false;
		String motorResp = "";

    // We can only test this if the LSU has a lid wiper.
		if (Main.cfg.getLSUHasLidWiper().equalsIgnoreCase("True")){
			try {
        // Only do this if it safe to move.
        if (isSafeToMove(90000L)) {
          trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
          trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBHome());
					trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidWiper());
					trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLidWiper());

					motorResp = trolleyUpDown.getMotorVal("I2");

					if (Integer.valueOf(motorResp).intValue() == 0){
						log.error("Lid wiper not engaged.");
						retval = false;
          } else {
						log.info("Lid wiper engaged.");
						retval = true;
            }

          trolleyGoHome();
        }
      } catch (MotorMoveException ex){
        log.error("A motor move exception occurred trying to check the lid wiper.", ex);
        retval = false;
      }
		} else {
      retval = true;
    }

    return retval;
  }

  /**
   * Move the trolley out of the way, and check to see if the drop off plate is clear.
   * @return true for clear, false for not.
   */
  private boolean isDropOffClear() throws MotorMoveException{
    // Moves over the output dropoff, lowers to the blister handoff height and reads up/down input
    // 2; 0 means the plate is clear. A false from the lowering move, or a timed-out move check,
    // leaves the answer false.
    boolean retval = false;

    try {
				// Only do this if it is safe to move.
				if (isSafeToMove(90000L)) {
          // Now move the trolley over the output dropoff
          trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
          trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBHome());
          trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRHome());
          trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBOutputDropoff());

          if (trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDBlisterHandoff())) {
            // Now read the sensor to see if there is a plate.
            if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 0) {
              retval = true;
            } else {
              log.error("Dropoff plate not clear. Please clear before continuing.");
            }
          }

          trolleyGoHome();
        }
    } catch (NumberFormatException nex){
      log.error("An error occurred trying to read motor value.", nex);
      retval = false;
    }

    return retval;
  }

  /**
	 * Starts preparing the lid roll for peeling as an async task.
	 */
  private void prepLidRoll() throws MotorMoveException{
			// Runs prepLidRollForPeel on the executor; its result sits in lidSliderTask and is
			// only looked at when a later resetMotorAndTask on the slider waits for it.
			lidSliderTask = new FutureTask<Boolean>(new Callable<Boolean>(){
				public Boolean call() throws MotorMoveException{
					return Boolean.valueOf(prepLidRollForPeel());
        }
      });
		
      concur.executeTask(lidSliderTask, executor);
  }

  /**
   * Moves the trolley to engage the handoff.
   * Uses Msg queue to sync the handoff with the EOAT.
   */
  private boolean getBlisterFromEOAT(boolean maintenance) 
      throws MotorMoveException, DeadBlisterException {
    // Production flow: ack the request (message 31), check the bin, rehome up/down, start the
    // sealer and lid-roll preparation in the background, wait for clear request 1, move to the
    // handoff and hold height, ack with 32, wait for disengage request 2, then pick up. With
    // maintenance true no messages are sent or awaited. If a wait times out while keepGoing is
    // still true, the flow carries on as if the message came.
    boolean retval = false;
	boolean doPickup = true;
    
    // Will need a db err status. Set it to EOAT dropoff error until we find a card.
    dbErrorStatus = "EOAT Dropoff Error";
			
    // Marks the handoff as under way, so a stop in the middle makes clearLsuRecieveQueue send the
    // pause reply.
    doingHandoffProcess = true;
	
    // finishEOATHandoff means the request ack has already been handled, so it is not sent again.
    if (!finishEOATHandoff)
    {
		log.info("Trolley ready for blister retrieval. Sending ready ack to EOAT");
    
		// In the production flow doingHandoffProcess is dropped right after the ack and raised
		// again before the trolley moves.
		if (!maintenance) {
			log.debug("Sending lsu request ack back to fill coordinator.");
			msgq.sendFillCoordinatorMessage(31);
			doingHandoffProcess = false;
		}
    }
    // Check the output bin.
		checkOutputBinFull();
		
		// Homed is false while up/down rehomes, so a throw here leaves run() to rehome all axes.
		procStatus.setMotorsHomed(false);
		// Now we can home the c axis.
    homeCAxis();
    procStatus.setMotorsHomed(true);
			
    // Okay, while we are homed, go ahead and position the card sealer.
    try {
      // Sealer to its minimum travel and the lid-roll preparation run on the executor while the
      // worker waits for the EOAT.
      blisterSealerTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(blisterSealer, lsuPositions.getBlisterSealerMinTravel()));
      concur.executeTask(blisterSealerTask, executor);
      
	prepLidRoll();

      if (!maintenance) {
        log.info("Waiting for Clear Request from EOAT");
        lsuState = LSUProcessState.WAITING_FOR_EOAT_CLEAR_REQUEST;

		// Set before the wait, so if the worker is stopped here the next call neither resends the
		// ack nor waits for the EOAT move flag.
		finishEOATHandoff = true;
        if (!concur.waitMsgQueue(lsuMsgs, 1, 20000)) {
          if (!keepGoing) {
            return false; // Stop has been requested.
          }
        }
			
        log.info("LSU Clear Request received.");
        lsuState = LSUProcessState.GETTING_BLISTER_FROM_EOAT;
      } else {
        log.info("Maintenance mode move. No waiting for messages needed.");
      }

    } catch (MotorMoveException mex)
    {
      // A move failure only cancels the pickup; the messaging below still runs.
      log.error("Move move problem happened during start of blister handoff process.");
		doPickup = false;
	}

    // Indicate that it is not ready to move and...
    doingHandoffProcess = true;

    // When the trolley idles on the output bin, it is not moved to the handoff here.
    if (!Main.cfg.getTrolleyLRIdleOnOutputBin().equalsIgnoreCase("True")) {
      // With the idle setting True, trolleyGoHome already parks at the three handoff positions, so
      // no move is made here.
      trolleyGoToBlisterHandoff();
    }
		// When using pumps, turn on the suction output first.
		if (Main.cfg.getLSUUsePumpsForHandoff().equalsIgnoreCase("True"))
		{
			// Pump handoff: output 4 goes on before lowering to the hold height, with a 700 ms
			// pause afterwards; pickUpBlisterWithTrolley then skips its own lowering step.
			doPumpTimeout = true;
			trolleyUpDown.sendMotorCommand("O4 1");
		}
			
    trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHandoffHold());
			
	if (Main.cfg.getLSUUsePumpsForHandoff().equalsIgnoreCase("True"))
		// If we are using pump, we need to wait for vacuum to generate.
		concur.myPause(700);
			
    // All set for the handoff, lets move on and let the handoff proceed.
    if (!maintenance) {
      log.debug("Sending lsu clear ack back to fill coordinator.");
      // The clear ack goes out only once the trolley is at hold height, after the pump pause when
      // pumps are used.
      msgq.sendFillCoordinatorMessage(32);
      // Done sending the messages.
      doingHandoffProcess = false;

      // Now we wait for the EOAT to finish disengaging
      log.info("Waiting for Disengage Request from EOAT");
      lsuState = LSUProcessState.WAITING_FOR_EOAT_DISENGAGE;

      // Wait up to 20 seconds for the disengage request.
			if (!concur.waitMsgQueue(lsuMsgs, 2, 20000)) {
        if (!keepGoing) {
          return false; // Stop has been requested.
        }
      }
        log.info("EOAT Disengage Request received.");
        lsuState = LSUProcessState.GETTING_BLISTER_FROM_EOAT;
    } else {
      log.info("Maintenance mode move. No waiting for messages needed.");
    }
			
		// Both handshake flags are cleared once the EOAT has disengaged or the maintenance path
		// has passed.
		doingHandoffProcess = false;
		finishEOATHandoff = false;
			
    // Pick up the blister unless the start of the handoff failed.
    if (doPickup){
      // The pickup is skipped when the background moves failed, and false is returned.
      if (pickUpBlisterWithTrolley(maintenance))
	  {
         retval = true;
	  }
	}
	else
		retval = false;

    return retval;
  }
  
  /**
   * Helper function to actually perform the pickup of the blister with the trolley.
   * @param maintenance if true, an unknown fill id is replaced by a maintenance id.
   * @return true if the blister was picked up with a valid fill id.
   * @throws MotorMoveException in case of failed move.
   */
  private boolean pickUpBlisterWithTrolley(boolean maintenance) throws MotorMoveException{
    // Lifts the card from the handoff and checks it. After the first attempt, up/down input 2 is
    // read; while it is 0, up to 3 more tries return to the handoff, dip for 1 s and come back.
    // The fill id then comes from the database. Returns true only with a valid or dead-blister id
    // and the card seen on the trolley.
    boolean retval = false;
    int retries = 3;

    // Lowers the LSU safe-travel flag while the card is carried.
    sharedMem.setLSUSafeTravel(false);

		if (!Main.cfg.getLSUUsePumpsForHandoff().equalsIgnoreCase("True"))
		{
			doPumpTimeout = true;
			// Put the suckers ON
			trolleyUpDown.sendMotorCommand("O4 1");
			
			// Lower onto the handoff.
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDBlisterHandoff());
		}
		
    // Okay, wait here.
    concur.myPause(700);

    // Now move up.
    trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
    
		// The card is carried to the sealer's left/right position before the sensor is read, and
		// each retry ends there too.
		trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());
	      
    // Make sure we have it.
    try {
      while ((Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 0)
          && (retries > 0)) {
        retries--;
	  
        // Move back to home and see if you pickup.
         trolleyGoToBlisterHandoff();
	  
        //try Again, Again, keep trying to pickup the blister.
        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDBlisterHandoff());
        concur.myPause(1000);
        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());
      }
			
	  // Now we have to decided if the blister is real, or fake
	  currentFillId = String.valueOf(this.dbFuncs.getHandoffFillReq());

		// This is a special case only for really maintenance move to LSU
		// Or, when we don't know if we have a real id or not.
		if (maintenance && (Integer.valueOf(currentFillId).intValue() <= 0))
			currentFillId = "999999";
      
      // dead cards use a fill id of -1
      if(this.deadBlister){
        // A dead blister overrides any id, including the maintenance replacement.
        currentFillId = "-1";
      }
      
      // Example: id 0 without a dead blister raises the alert and marks the drop-off as not clear,
      // so run() checks it again; -1 with deadBlister passes on to the sensor check.
      if (Integer.valueOf(currentFillId).intValue() <= 0 && !deadBlister) {
          log.error("Current fill id is not valid. Do not know what card this is.");
          log.info("RX-TRACE: [" + currentFillId + "] is invalid. Cannot continue packaging this card.");
					// Place an alert.
					msgq.sendAlertMonitorFatalMessage(40019);
		    retval = false;
		    procStatus.setDropOffClear(false);
	    } else {

        // Final confirmation on the trolley sensor; deadBlister is cleared after it whether or not
        // the card is present.
        if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 1)
		{
          log.info("RX-TRACE: [" + currentFillId + "] was picked up by the Packaging Unit from EOAT.");
		  retval = true;
        } else {
		// Major Error! The blister was not picked up.
          log.error("Failed to retrieve the blister from EOAT");
          msgq.sendAlertMonitorFatalMessage(40019);
          log.info("RX-TRACE: [" + currentFillId + "] was unable to be picked up by the Packaging Unit from EOAT.");
		  procStatus.setDropOffClear(false);
        }
		// Make sure the deadblister flag is cleared off.
        deadBlister = false;
      }
    } catch (NumberFormatException ex){
      log.error("An error occured trying to read motor values.", ex);
      retval = false;
     }
    
    return retval;
  }

    /**
     * Drops the blister held by the trolley off on the sealer plate.
     *
     * @return true if the blister was successfully dropped off.
     * @exception MotorMoveException
     */
    private boolean dropBlisterOffToSealer() throws MotorMoveException {

        // Carries the card to the sealer plate and releases it. Up/down input 2 must show the card
        // before and after the front/back move; after release, the sealer's input 2 must show it
        // and the trolley's must be clear. Each failure sends its own alert and returns false.
        boolean retval = false;

        this.dbErrorStatus = "Sealer Plate Dropoff Error";
        try {
            if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 1) {

                // Raised once the card is confirmed on the trolley, before it travels to the
                // sealer.
                sharedMem.setLSUSafeTravel(true);

                trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBSealerDropoff());

                if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 1) {

                    trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDSealerDropoff());

                    //Blister is good so drop the thing off.
                    trolleyUpDown.sendMotorCommand("O4 0");

                    doPumpTimeout = false;

                    // Release pause from the config; a non-numeric value throws
                    // NumberFormatException into the catch below.
                    concur.myPause(Integer.valueOf(Main.cfg.getLSUTrolleyPumpSealerPause()));
                    //trolley in or out
                    if (Main.cfg.getUseTrolleyModifiedGoHome().equalsIgnoreCase("TRUE")) {
                        // With the modified go-home the trolley rises before the plate sensor is
                        // read; otherwise only after the plate shows the card.
                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                    }
                    if (Integer.valueOf(blisterSealer.getMotorVal("I2")).intValue() == 1) {
                        //let's be doubly sure it is there. 

                        if (Main.cfg.getUseTrolleyModifiedGoHome().equalsIgnoreCase("FALSE")) {
                            trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        }


                        // After rising, a 1 here means the card did not leave the trolley.
                        if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 1) {
                            // for some reason the sealer sensor is there but the trolley one is still on
                            // we may have dropped the sealer off but dropped the trolley over the side or maybe 
                            //the blister is just stuck.
                            log.error("Failed to drop off blister to sealer. Blister is still reading on trolley. Weird...");
                            msgq.sendAlertMonitorFatalMessage(40020);

                        } else {
                            //all is good
                            log.info("Blister dropped off to sealer.");
                            log.info("RX-TRACE: ["+this.currentFillId+"] was dropped off to the Packaging Unit Sealer Plate ");
                            retval = true;
                        }

                    } else {
                        //where did it go? The EOAT might have slipped and the blister is on the floor.
                        log.error("Blister not reading on sealer sensor. Where did it go??");
                        msgq.sendAlertMonitorFatalMessage(40021);
                        log.info("RX-TRACE: ["+this.currentFillId+"] was unable to be dropped off to the Packaging Unit Sealer Plate ");
                    }

                } else {
                    log.error("Blister lost during transit from drop off.");
                    msgq.sendAlertMonitorFatalMessage(40021);
                    log.info("RX-TRACE: ["+this.currentFillId+"] was unable to be dropped off to the Packaging Unit Sealer Plate ");
                }
            } else {
                // The blister is not seen on the trolley.
                log.error("Blister not retrieved property from EOAT.");
                msgq.sendAlertMonitorFatalMessage(40021);
                log.info("RX-TRACE: ["+this.currentFillId+"] was unable to be dropped off to the Packaging Unit Sealer Plate ");
            }

        } catch (NumberFormatException ex) {
            log.error("An error occurred trying to read motor value.", ex);
            retval = false;
        }

        return retval;
    }

    /**
     * Sets up the lid roll so that it can be pushed from below.
     *
     * @return true if the lid has presented to the sensor.
     * @exception MotorMoveException
     */
    private boolean prepLidRollForPeel() throws MotorMoveException {

        // Only acts when the roller's input 1 reads 0: slider home, roller counters zeroed, roller
        // to the present-lid position, then input 1 re-read. When input 1 already reads 1 nothing
        // moves and false is returned; peelLidFromRoll calls this only after reading 0 and
        // re-reads input 1 itself.
        boolean retval = false;


        try {
            //if there is a lid blocking the sensor try to fix that.
            if (Integer.valueOf(lidRoller.getMotorVal("I1")).intValue() == 0) {

                //back off any lids that may be in the way.
                lidSlider.moveToAbsolutePosition(lsuPositions.getLidSliderHome());
                // Zeroing makes the absolute present-lid target a fixed distance from where the
                // roll stands now.
                lidRoller.zeroCounters();

                try {
                    // A failed roller move is ignored; the sensor re-read decides the result.
                    lidRoller.moveToAbsolutePosition(lsuPositions.getLidRollerPresentLid());
                } catch (MotorMoveException mex) {
                    // move errors are tolerated here.
                }

                //check the sensor again after presenting the lid.
                if (Integer.valueOf(lidRoller.getMotorVal("I1")).intValue() == 0) {
                    log.error("No lid seen by lid roller sensor.");
                    retval = false;
                } else {
                    log.debug("Lid presented for peel.");
                    retval = true;
                }
            }
        } catch (NumberFormatException ex) {
            log.error("An error occurred trying to read motor value.", ex);
            retval = false;
        }
        return retval;
    }

    /**
     * Indexes the next lid: lowers up/down to the index sensor height, reconfigures front/back
     * inputs 1 and 2, and runs a home search on input 2 with the indexing speeds and bump. The
     * finally block restores both inputs from the config, S2 first, whether the search succeeds,
     * fails or throws.
     */
    private boolean indexLidFromRoll() throws MotorMoveException {
        boolean retval = false;

        try {
            //move the trolley down in the sensor.
            trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLidRollIndexSensor());

            //set the custom IO sensor.
            trolleyFrontBack.sendMotorCommand("S1=0,0,0");
            trolleyFrontBack.sendMotorCommand("S2=1,0,0");

            // This overload takes no backoff distance; a false result is logged and returned, not
            // thrown.
            if (trolleyFrontBack.findHomeSwitch(Main.cfg.getTrolleyFBIndexingMaxVelocity(),
                    Main.cfg.getTrolleyFBIndexingCreepVelocity(),
                    Main.cfg.getTrolleyFBIndexingBumpDistance(),
                    "HM 1", "I2")) {

                log.info("Lid from roll indexed.");
                retval = true;
            } else {
                log.error("Failed to index lid from roll.");
            }


        } catch (MotorMoveException ex) {
            throw ex;
        } finally {

            //set the I/O sensor back to the way we found it.
            trolleyFrontBack.sendMotorCommand("S2=" + Main.cfg.getTrolleyFBIO2());
            trolleyFrontBack.sendMotorCommand("S1=" + Main.cfg.getTrolleyFBIO1());
        }

        return retval;
    }

    /**
     * Presents the lid to the trolley and picks it up from the roll.
     *
     * @return true if a lid was successfully peeled from the roll.
     * @exception MotorMoveException
     */
    private boolean peelLidFromRoll(boolean indexLid) throws MotorMoveException {

        // Takes a lid from the roll. With indexLid the sealer plate must show a card first. The
        // flipper rehomes on the executor meanwhile; the lid is presented if the roller sensor is
        // clear, then vacuum on, pushing hold current, lower onto the roll, retract the slider,
        // rise and check the trolley sensor. Failures alert, set has-lids false in shared memory
        // and return false.
        String motorCmd = "";
        boolean retval = false;

        this.dbErrorStatus = "Lid Peel Error";

        trolleyGoToLidsOnRoll();

        try {
            // Only checked when indexLid is true; maintenance commands 31 and 38 peel without a
            // card.
            if (indexLid && Integer.valueOf(blisterSealer.getMotorVal("I2")).intValue() == 0) {
                log.error("No blister sensed on sealer plate. Don't peel the lid!");
                resumeState = null;
                retval = false;
                return retval;
            }
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                if (this.labelFlipper.getPositiveTravel().equals("-")) {
                    motorCmd = "HM 3";
                } else {
                    motorCmd = "HM 1";
                }


                //home the vacuum gripper while we are at it.
                labelFlipper.zeroCounters();
                // Flipper homing runs alongside the peel and is awaited only after the lid is up;
                // the early returns below leave it running.
                labelFlipperTask = new FutureTask<Boolean>(new AsyncMotorHomeTask(labelFlipper, Main.cfg.getLabelFlipperHomingMaxVelocity(),
                        Main.cfg.getLabelFlipperHomingCreepVelocity(),
                        Main.cfg.getLabelFlipperHomingBumpDistance(),
                        motorCmd, "I1",
                        Main.cfg.getLabelFlipperHomingBackoffDistance(),
                        Main.cfg.getLabelFlipperHomingUseMidSensor()));
                concur.executeTask(labelFlipperTask, executor);
            }
            if (Integer.valueOf(lidRoller.getMotorVal("I1")).intValue() == 0) {
                if (!prepLidRollForPeel()) {
                    log.error("Unable to present lid for peeling.");
                    retval = false;
                    log.info("RX-TRACE: ["+this.currentFillId+"] was unable to have a lid peeled for it. Lid would not present on the roll.");
                    msgq.sendAlertMonitorFatalMessage(40038);
                    this.sharedMem.setLSUHasLids(false);
                    return retval;
                }
            }

            // Re-read after the prep, so a lid just presented by prepLidRollForPeel is used now.
            if (Integer.valueOf(lidRoller.getMotorVal("I1")).intValue() == 1) {

                //start peeling.
                doPumpTimeout = true;
                trolleyUpDown.sendMotorCommand("O4 1");

                // Switches to the pushing hold current before pressing onto the roll; it is not
                // set back in this method.
                trolleyUpDown.sendMotorCommand("HC " + Main.cfg.getTrolleyUDPushingHoldCurrent());

                trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLidRoll());

                //pause to let the pulley move a bit
                concur.myPause(700);


                //retract the slider
                try {
                    // A slider timeout is tolerated when its input 2 reads non-zero; input 2 at 0
                    // rethrows.
                    lidSlider.moveToAbsolutePosition(lsuPositions.getLidSliderRetracted());
                } catch (MotorMoveException ex) {

                    //don't completely bail if only we timed out on the last move.
                    //sometimes it isn't there.
                    if (Integer.valueOf(lidSlider.getMotorVal("I2")).intValue() == 0) {
                        throw ex;
                    }
                }

                trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());

                // 0 means the lid did not come up with the trolley.
                if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 0) {
                    log.error("Unable to retrieve lid from roll.");
                    retval = false;
                    log.info("RX-TRACE: ["+this.currentFillId+"] was unable to retrieve a lid from the roll.");
                    msgq.sendAlertMonitorFatalMessage(40023);
                    this.sharedMem.setLSUHasLids(false);
                    return retval;
                }
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                    // Waits for the flipper homing started above, with the same 40 and
                    // confirmation rules as homeAllMotors.
                    if (!concur.getTaskResult(labelFlipperTask, 40L)) {
                        throw new MotorMoveException("Failure! Could not find home for labelflipper", labelFlipper.getMotorVal("P"), "HM 3", labelFlipper);
                    }

                    if (Main.cfg.getLabelFlipperHomingUseMidSensor().equalsIgnoreCase("FALSE")) {
                        labelFlipper.zeroCounters();
                    }

                    if (Main.cfg.getLabelFlipperHomingUseMidSensor().equalsIgnoreCase("FALSE")) {
                        if (!labelFlipper.checkHomeSwitch(Main.cfg.getLabelFlipperHomingBumpDistance())) {
                            throw new MotorMoveException("Failure! Could not find home for labelFlipper", labelFlipper.getMotorVal("P"), "CheckHomeSwitch", labelFlipper);
                        }
                    }
                }
                // Without indexLid the lid is taken but not indexed; maintenance command 31
                // indexes separately afterwards.
                if (indexLid) {
                    if (indexLidFromRoll()) {
                        log.info("Successfully retrieved lid from roll.");
                        retval = true;
                    } else {
                        log.error("Unable to index lid from roll with trolley.");
                        log.info("RX-TRACE: ["+this.currentFillId+"] was unable to have a lid indexed.");
                        retval = false;
                        msgq.sendAlertMonitorFatalMessage(40023);
                        this.sharedMem.setLSUHasLids(false);
                    }
                } else {
                    log.debug("no index lid wanted. moving on.");
                    retval = true;
                }
            } else {
                log.error("No Lid found ready for pickup.");
                log.info("RX-TRACE: ["+this.currentFillId+"] was unable to retrieve a lid.");
                retval = false;
                msgq.sendAlertMonitorFatalMessage(40023);
                this.sharedMem.setLSUHasLids(false);
            }
        } catch (NumberFormatException ex) {
            log.error("An error occurred trying to read motor value.", ex);
            retval = false;
        }
        return retval;
    }

    /**
     * Lowers the peeled lid onto the blister on the sealer plate and checks
     * the trolley sensor to see whether the lid left the trolley.
     *
     * @return true if a lid was successfully placed onto the blister.
     * @exception MotorMoveException
     */
    private boolean stickLidOnBlister() throws MotorMoveException {

        // Lays the peeled lid on the card while the flipper heads home on the executor. No card on
        // the plate aborts before any move. A missing lid reading only sets failAnyway and the
        // placement still runs; success needs the trolley sensor clear after rising and failAnyway
        // false.
        boolean retval = false;
        boolean failAnyway = false;

        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {

            labelFlipperTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(labelFlipper, lsuPositions.getLabelFlipperHome()));
            concur.executeTask(labelFlipperTask, executor);
        }

        try {
            // Returns with resumeState cleared, so no resume step is kept for an empty plate.
            if (Integer.valueOf(blisterSealer.getMotorVal("I2")).intValue() == 0) {
                log.error("No blister sensed on sealer plate. Don't stick the lid!");
                trolleyGoToLidsOnRoll();
                resumeState = null;
                retval = false;
                return retval;
            }

            //check to sensor to make sure there is a lid there. if this is absent
            // try to stick it under the thing anyway just in the case we have a
            // bad trolley sensor.
            if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 0) {
                log.error("No peeled lid seen on trolley. Going to try and stick it anyway. Just in case.");
                retval = false;
                failAnyway = true;
            }

            //left right
            trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidDropoff());

            //front back
            trolleyFrontBack.moveToRelativePosition(trolleyFrontBack.getPositiveTravel(),
                    Main.cfg.getTrolleyFBLidDistanceFromSensor(), false);

            //dropoff
            trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLidDropoff());

            //turn off the pump, then pause
            trolleyUpDown.sendMotorCommand("O4 0");

            // Pump off, then the configured release pause before rising.
            doPumpTimeout = false;
            //sleep for safe measure
            concur.myPause(Integer.valueOf(Main.cfg.getLSUTrolleyPumpSealerPause()));

            trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());

            if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 0) {

                // Trolley clear but no lid was seen before placement: the lid may be down, yet it
                // cannot be confirmed, so this reports failure with its own alert.
                if (failAnyway) {

                    retval = false;
                    log.error("Lid might be placed, but could not get confirmation from trolley sensor.");
                    msgq.sendAlertMonitorFatalMessage(40027);
                    log.info("RX-TRACE: ["+this.currentFillId+"] was unable to confirm that a lid was placed on it by the packaging unit.");
                } else {
                    retval = true;
                    log.info("Lid is placed. Now it sealin time!");
                    log.info("RX-TRACE: ["+this.currentFillId+"] has had a peeled lid placed on it by the packaging unit.");
                }
            } else {
                log.error("lid is stuck on trolley!");
                msgq.sendAlertMonitorFatalMessage(40026);
                log.info("RX-TRACE: ["+this.currentFillId+"] was unable to get a peeled lid placed on it by the packaging unit.");
            }

        } catch (NumberFormatException ex) {
            log.error("An error occurred trying to read motor values", ex);
            retval = false;
        }

        return retval;
    }

    /**
     * Starts the sealer roller towards the seal-to-label position on the executor and returns
     * without waiting; stickLabel commands the same position again directly. The trace line is
     * logged once the move is submitted. An empty plate clears resumeState and seals nothing.
     */
    private void sealBlister() throws MotorMoveException {

        this.dbErrorStatus = "Seal Error";
        if (Integer.valueOf(blisterSealer.getMotorVal("I2")).intValue() == 0) {
            log.error("No blister sensed on sealer plate. Nothing to seal!");
            resumeState = null;
        } else {

            blisterSealerTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(blisterSealer, lsuPositions.getBlisterSealerSealToLabel()));
            concur.executeTask(blisterSealerTask, executor);
            log.info("RX-TRACE: ["+this.currentFillId+"] has been physically sealed by the Packaging Unit.");
        }
    }

    /**
     * Labels the sealed card. The sealer moves to seal-to-label and the trolley to the blister
     * pickup position. With waitForNotify it waits up to the labeller timeout for the labeled
     * notification; on timeout a separate alert is raised for no labels, print head open, or any
     * other cause. Then the flipper picks the label, retrying at offsets, moves it to the stick
     * position, and the sealer runs to finish. Returns true once the label is placed or the
     * printer is absent.
     */
    private boolean stickLabel(boolean waitForNotify) throws MotorMoveException {

        boolean retval = false;
        boolean labelInTransit = false;
        boolean labelSensed = false;
        this.dbErrorStatus = "Label Error";

        int retries = 0;

        // Synchronous, so the sealer is at seal-to-label before the trolley moves in.
        blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerSealToLabel());

        //left right - need to constantly move the trolley to the label.
        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRBlisterPickup());

        //front back
        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBBlisterPickup());

        if (waitForNotify) {
            log.info("Checking for notify of labelled from database.");

            //wait for that notify to make sure the seal time did not time out.
            if (!this.waitOnNotify(Integer.valueOf(Main.cfg.getLSULabellerTimeout()))) {
                log.error("Problem printing the label. Fill status never got set to labeled.");
                // labelSharedMem is only read on the notify path, which sealAndLabelBlister turns
                // off when the printer and F axis are gone.
                if (!labelSharedMem.getLBLHasLabels()) {

                    log.error("Labels ran out trying to print this label.");
                    msgq.sendAlertMonitorFatalMessage(40040);
                } else if (!labelSharedMem.getLBLPrintHeadClosed()) {
                    log.error("Printhead is up on the printer.");
                    msgq.sendAlertMonitorFatalMessage(40041);
                } else {
                    msgq.sendAlertMonitorFatalMessage(40028);
                } 
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                    // turn off the label pumps and just move on.
                    labelFlipper.sendMotorCommand("O4 0");
                }
                log.info("RX-TRACE: ["+this.currentFillId+"] did not get a label placed on it. Fill status was never set to labeled.");
                retval = false;
                return retval;
            }
        }

        try {



            // The label steps are skipped, and the label counts as sensed, whenever the
            // printer and F axis are marked gone; otherwise the flipper pickup runs.
            if (!Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                // Without printer and F axis the label counts as sensed, so the sealer still runs
                // to its finish position below.
                labelSensed = true;
            } else {


                // The sealer's output 4 goes on with its take-up timeout started, so it switches
                // off later even if this path stops.
                blisterSealer.sendMotorCommand("O4 1");
                startTakeUpTimeouts();
                // Locale.ROOT keeps a dot as decimal separator whatever the default locale, so the
                // inch string can be converted.
                DecimalFormat threePlaces = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.ROOT));
                String targetLocation = "";

                labelInTransit = true;
                labelFlipper.sendMotorCommand("O4 1");

                //move the label gripper down and back up to pick up the label.

                labelFlipper.moveToAbsolutePosition(lsuPositions.getLabelFlipperLabelPickup());
                //sleep for a second to make sure the label has been stuck.
                concur.myPause(1000);
                // Back at home, the flipper's input 2 shows whether the label came with it.
                labelFlipper.moveToAbsolutePosition(lsuPositions.getLabelFlipperHome());
                // Up to 4 retries, each reaching 0.03 inch further than the last: 0.030, 0.060,
                // 0.090 then 0.120 inch, converted to ticks and subtracted from the pickup
                // position, with a 1.5 s dwell.
                while (Integer.valueOf(labelFlipper.getMotorVal("I2")).intValue() == 0
                        && retries < 4) {

                    //move and retry to find that label
                    retries++;
                    targetLocation = String.valueOf(Integer.valueOf(lsuPositions.getLabelFlipperLabelPickup()).intValue()
                            - Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(threePlaces.format(Double.valueOf(retries * 3).doubleValue() * 0.01),
                                    labelFlipper.getInchConversion())).intValue());
                    labelFlipper.moveToAbsolutePosition(targetLocation);
                    //pause to make sure the label has been stuck.
                    concur.myPause(1500);
                    labelFlipper.moveToAbsolutePosition(lsuPositions.getLabelFlipperHome());
                }

                // Still no label after the retries: alert and leave labelSensed false; the flipper
                // still moves to the stick position.
                if (Integer.valueOf(labelFlipper.getMotorVal("I2")).intValue() == 0) {

                    log.error("Did not sense label. Please fix.");
                    msgq.sendAlertMonitorFatalMessage(40012);
                    log.info("RX-TRACE: ["+this.currentFillId+"] did not get a label placed on it. Could not pick up label.");
                    labelSensed = false;
                } else {
                    log.debug("Sensed label on flipper. Going to stick it.");
                    labelSensed = true;
                }
                labelFlipper.moveToAbsolutePosition(lsuPositions.getLabelFlipperLabelStick());
            }
            labelInTransit = false;
            if (labelSensed) {
                // Release order: False moves the sealer to finish before the flipper's output 4
                // goes off, True switches it off first; any other value skips the sealer move.
                if (Main.cfg.getTurnOffLabelPumpEarly().equalsIgnoreCase("False")) {
                    blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerFinishSeal());
                }
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {

                    labelFlipper.sendMotorCommand("O4 0");
                }
                if (Main.cfg.getTurnOffLabelPumpEarly().equalsIgnoreCase("True")) {
                    blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerFinishSeal());
                }
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                    labelFlipper.moveToAbsolutePosition(lsuPositions.getLabelFlipperHome());
                }
                log.info("Label is stuck as far as I am concerned. Moving on...");

                // Marks the label as placed; if anything fails after this, run() closes the fill
                // as Normal instead of with the error status.
                procStatus.setOrderReqComplete(true);
                log.info("RX-TRACE: ["+this.currentFillId+"] has had the label placed on it.");
                retval = true;
            } else {
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                    //turn off the label pumps and just move on.
                    labelFlipper.sendMotorCommand("O4 0");
                }
            }
        } catch (MotorMoveException ex) {
            throw ex;
        } catch (NumberFormatException nex) {
            log.error("An error occurred trying to read motor value.", nex);
            retval = false;
        }
        //turn the pump off. finally.
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            // Output 4 off whichever way the label went; only the rethrown MotorMoveException
            // skips this.
            labelFlipper.sendMotorCommand("O4 0");
        }
        return retval;
    }

	/**
	 * Lifts the sealed card off the plate: sealer to finish, flipper home in the background, wait
	 * out a full bin, then output 4 on and a 700 ms dip to pickup height, with up to 3 retries of
	 * 1 s. Success needs the card on the trolley and the plate sensor clear; the label swipe then
	 * runs if enabled.
	 */
	private boolean getBlisterFromSealerPlate() throws MotorMoveException {

		boolean retval = false;
		boolean outputPause = false;
		int retries = 3;

		dbErrorStatus = "Blister Output Error";

		// Retract the sealing head.
		blisterSealer.moveToAbsolutePosition(lsuPositions
				.getBlisterSealerFinishSeal());

		// Send the label flipper home unless the printer and F axis are gone.
		if (Main.cfg.dosisSet.getPrinterAndFAxisGone()
				.equalsIgnoreCase("False")) {
			// This flipper task is not awaited here; a later resetMotorAndTask settles it or
			// shutdownTasks cancels it.
			labelFlipperTask = new FutureTask<Boolean>(
					new AsyncMotorMoveTask(labelFlipper, lsuPositions
							.getLabelFlipperHome()));
			concur.executeTask(labelFlipperTask, executor);
		}

		// Check to see if the output bin is full. If it is, then pause until it
		// is clear.
		while (checkOutputBinFull()) {
			// No deadline: the loop ends only when input 3 stops reading 1 or the read fails,
			// checking every 2 s; any full reading adds a further 5 s below.
			outputPause = true;
			concur.myPause(2000);
		}

		// Output bin was full, wait until someone clears the bin.
		if (outputPause) {
			concur.myPause(5000);
		}

		// Switch on trolley output 4 before picking up the blister.
		trolleyUpDown.sendMotorCommand("O4 1");

		// Move up to get the blister. Hesitate and then move back home.
		trolleyUpDown.moveToAbsolutePosition(lsuPositions
				.getTrolleyUDBlisterPickup());
		concur.myPause(700);
		trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());

		// Check for presence of blister. If we don't get it then let's try
		// again.
		try {
			while (Integer.valueOf(trolleyUpDown.getMotorVal("I2")) == 0
					&& retries > 0) {
				retries--;
				trolleyUpDown.moveToAbsolutePosition(lsuPositions
						.getTrolleyUDBlisterPickup());
				concur.myPause(1000);
				trolleyUpDown.moveToAbsolutePosition(lsuPositions
						.getTrolleyUDHome());
			}

			// Now check for presence of a blister. If it is present move on
			if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")) == 1) {
				// Card on the trolley but still seen on the plate means only the lid came up; that
				// is alerted and returns false.
				if (Integer.valueOf(blisterSealer.getMotorVal("I2")) == 0) {
					// Do label swipe if it is set to do so
					if (Main.cfg.getLSUDoLabelSwipe().equalsIgnoreCase("True"))
						runLabelAcrossRoller();

					log.info("RX-TRACE: [" + currentFillId + "] "
							+ "has been retrieved from the sealer plate.");
					retval = true;
				} else {
					log.error("Must not have peeled the lid. I have a lid and the blister is still on the sealing plate.");
					msgq.sendAlertMonitorFatalMessage(40029);
					log.info("RX-TRACE: [" + currentFillId + "] "
							+ "was unable to be retrieved from the sealer plate.");
				}
			} else {
				log.error("failed to retrieve blister.");
				msgq.sendAlertMonitorFatalMessage(40030);
				log.info("RX-TRACE: [" + currentFillId + "] "
						+ "was unable to be retrieved from the sealer plate.");
			}

		} catch (NumberFormatException ex) {
			log.error("An error occurred trying to read motor value.", ex);
			retval = false;
		}

		return retval;
	}

	/**
	 * Runs the labelled card across the brush: raise, sealer to its label-brush position,
	 * front/back to the brush position plus the smoothing distance, lower to brush height, move on
	 * by the same distance, then front/back to the output dropoff, raise and sealer to finish.
	 */
	private void runLabelAcrossRoller() throws MotorMoveException {

		// Example: a brush position of 12000 ticks and a smoothing distance converting to 800
		// ticks give a target of 12800.
		String targetLocation = String.valueOf(Integer.valueOf(
				lsuPositions.getTrolleyFBLabelBrush()).intValue()
				+ Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(
						Main.cfg.getTrolleyFBLabelSmoothDistance(),
						trolleyFrontBack.getInchConversion())).intValue());

		trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
		blisterSealer.moveToAbsolutePosition(lsuPositions
				.getBlisterSealerLabelBrush());
		trolleyFrontBack.moveToAbsolutePosition(targetLocation);
		trolleyUpDown.moveToAbsolutePosition(lsuPositions
				.getTrolleyUDLabelBrush());
		trolleyFrontBack.moveToRelativePosition(
				trolleyFrontBack.getPositiveTravel(),
				Main.cfg.getTrolleyFBLabelSmoothDistance(), false);
		trolleyFrontBack.moveToAbsolutePosition(lsuPositions
				.getTrolleyFBOutputDropoff());
		trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
		blisterSealer.moveToAbsolutePosition(lsuPositions
				.getBlisterSealerFinishSeal());
	}

	/**
	 * Lowers into the output dropoff, moves to the finish position at lift height, then releases.
	 * Input 2 must show the card before and after the approach. Release is output 4 off with 700
	 * ms either side; if the card still reads, a further 2 s is given, so up to 3.4 s pass before
	 * it is called stuck.
	 */
	private boolean dropBlisterInOuputBin() throws MotorMoveException {
		boolean retval = false;
		boolean dropoffGood = false;

		try {
			// First check to see if we should be here.
			if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")) == 1) {

				trolleyUpDown.moveToAbsolutePosition(lsuPositions
						.getTrolleyUDOutputDropoff());
				trolleyFrontBack.moveToAbsolutePosition(lsuPositions
						.getTrolleyFBOutputDropoff());
				trolleyLeftRight.moveToAbsolutePosition(lsuPositions
						.getTrolleyLROutputDropoff());
				trolleyUpDown.moveToAbsolutePosition(lsuPositions
						.getTrolleyUDOutputDropoffLift());
				trolleyLeftRight.moveToAbsolutePosition(lsuPositions
						.getTrolleyLROutputFinishDropoff());

				if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")) == 1) {
					// Let's wait a bit before fixing an error.
					concur.myPause(700);
					trolleyUpDown.sendMotorCommand("O4 0");

					concur.myPause(700);

					// Was it really an error?
					if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")) == 1) {
						concur.myPause(2000);

						if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")) == 1) {
							log.error("Blister got stuck in drop off bin. need to fix");
							msgq.sendAlertMonitorFatalMessage(40031);
							dropoffGood = false;
						} else {
							dropoffGood = true;
						}
					} else {
						dropoffGood = true;
					}
				} else {
					log.error("Blister lost trying to drop off.");
					msgq.sendAlertMonitorFatalMessage(40031);
					dropoffGood = false;
				}
			} else {
				log.error("Blister lost trying to drop off.");
				msgq.sendAlertMonitorFatalMessage(40031);
				dropoffGood = false;
			}

			// Verify that the trolley went home ok.
			if (dropoffGood) {
				// After rising with the card released, 0 on input 2 confirms it stayed in the bin;
				// the configured go-home order follows.
				trolleyUpDown.moveToAbsolutePosition(lsuPositions
						.getTrolleyUDHome());

				if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")) == 0) {
					if (Main.cfg.getUseTrolleyModifiedGoHome()
							.equalsIgnoreCase("True"))
						trolleyGoHomeAfterDropoff();
					else
						trolleyGoHome();

					// Check to see if the output bin is full.
					checkOutputBinFull();

					log.info("A blister was dropped off to output bin. Wonderful!");
					log.info("RX-TRACE: [" + currentFillId + "] "
							+ "has been dropped off in the output bin.");
					// Cleared only on success; on failure the id stays for the trace lines and
					// run()'s cleanup.
					currentFillId = "";
					retval = true;
				} else {
					log.error("blister stuck on trolley again.");
					msgq.sendAlertMonitorFatalMessage(40032);
					log.info("RX-TRACE: [" + currentFillId + "] "
							+ "was unable to make it to the output bin.");
				}
			} else {
				log.info("RX-TRACE: [" + currentFillId + "] "
						+ "did not make it successfully to the output bin.");
			}
		} catch (NumberFormatException ex) {
			log.error("An error occurred trying to read motor value.", ex);
			retval = false;
		}

		return retval;
	}

	private boolean bringBlisterToDropOff() throws MotorMoveException {
		// && stops at a failed pickup, so no drop is tried. The sealer's output 4 goes off after
		// either result; a thrown MotorMoveException skips it.
		boolean retval = false;

		if (getBlisterFromSealerPlate() && dropBlisterInOuputBin())
			retval = true;

		// Switch off the sealer's output 4 whatever the outcome.
		blisterSealer.sendMotorCommand("O4 0");

		return retval;
	}

	private boolean checkOutputBinFull() {
		// Reads sealer input 3, 1 meaning full, and publishes the answer to shared memory on every
		// call, including false when the reply cannot be parsed.
		boolean retval = false;

		try {
			if (Integer.valueOf(blisterSealer.getMotorVal("I3")) == 1) {
				retval = true;
				log.info("Output bin full. Waiting for someone to clear it.");
			} else
				retval = false;
		} catch (NumberFormatException ex) {
			log.error("An error occurred reading motor value", ex);
			retval = false;
		}

		sharedMem.setLSUOutputBinFull(retval);
		log.debug("Setting LSUOutputBinFull to " + String.valueOf(retval));
		log.debug("Value of LSUOutputBinFull is"
				+ String.valueOf(sharedMem.getLSUOutputBinFull()));
		return retval;
	}

	/**
	 * Plate empty when the sealer's input 2 reads 0; a read failure counts as not empty, which
	 * keeps run() from serving.
	 */
	private boolean isSealerPlateEmpty() {
		boolean retval = false;
		try {
			if (Integer.valueOf(blisterSealer.getMotorVal("I2")) == 0)
				retval = true;
		} catch (NumberFormatException ex) {
			log.error("An error occurred reading motor value", ex);
			retval = false;
		}
		return retval;
	}

	// Pick the state to resume from after a motor failure.
	private void setResumeStateOnMotorFail() {

		// Maps the step that failed to the step to restart at. Fetching and peeling a lid both
		// restart at peeling; sticking the lid, labelling and steps not listed get null, so the
		// fill is closed and the next pickup starts fresh.
		switch (lsuState) {
		case DROPPING_BLISTER_AT_SEALER:
			resumeState = LSUProcessState.DROPPING_BLISTER_AT_SEALER;
			break;
		case GETTING_LID:
		case PEELING_LID:
			resumeState = LSUProcessState.PEELING_LID;
			break;
		case SEALING:
			resumeState = LSUProcessState.SEALING;
			break;
		case GETTING_BLISTER_FROM_SEALER:
			resumeState = LSUProcessState.GETTING_BLISTER_FROM_SEALER;
			break;
		default:
			resumeState = null;
			break;

		}
	}

	/**
	 * Jogs one axis backwards by dataval. Axis numbers: 0 front/back, 1 left/right, 2 up/down, 5
	 * flipper when present, 6 sealer, 7 lid roller, 8 lid slider; 3 and 4 do nothing. Each jog
	 * restarts the five-minute drive timer, settles the axis's previous task, then starts the
	 * relative move on the executor, so the call returns before the move ends.
	 */
	private void moveNegativeMaintenanceAxis(int axis, float dataval)
			throws MotorMoveException {
		switch (axis) {
		case 0:
			startDriveEnableTimeout();
			resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
			// dataval is passed as text; for example 0.25f becomes the string 0.25.
			trolleyFBTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(trolleyFrontBack,
							trolleyFrontBack.getNegativeTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(trolleyFBTask, executor);
			break;
		case 1:
			startDriveEnableTimeout();
			resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
			trolleyLRTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(trolleyLeftRight,
							trolleyLeftRight.getNegativeTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(trolleyLRTask, executor);
			break;
		case 2:
			startDriveEnableTimeout();
			resetMotorAndTask(trolleyUDTask, trolleyUpDown);
			trolleyUDTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(trolleyUpDown,
							trolleyUpDown.getNegativeTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(trolleyUDTask, executor);
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase(
					"False")) {
				startDriveEnableTimeout();
				resetMotorAndTask(labelFlipperTask, labelFlipper);
				labelFlipperTask = new FutureTask<Boolean>(
						new AsyncMotorMoveRelativeTask(labelFlipper,
								labelFlipper.getNegativeTravel(),
								String.valueOf(dataval), true));
				concur.executeTask(labelFlipperTask, executor);
			}
			break;
		case 6:
			startDriveEnableTimeout();
			resetMotorAndTask(blisterSealerTask, blisterSealer);
			blisterSealerTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(blisterSealer,
							blisterSealer.getNegativeTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(blisterSealerTask, executor);
			break;
		case 7:
			startDriveEnableTimeout();
			resetMotorAndTask(lidRollerTask, lidRoller);
			// The lid roller is zeroed before each jog, so its position counts from where the jog
			// began.
			lidRoller.zeroCounters();
			lidRollerTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(lidRoller,
							lidRoller.getNegativeTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(lidRollerTask, executor);
			break;
		case 8:
			startDriveEnableTimeout();
			resetMotorAndTask(lidSliderTask, lidSlider);
			lidSliderTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(lidSlider,
							lidSlider.getNegativeTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(lidSliderTask, executor);
			break;
		default:
			log.debug("Unknown axis asked to go move to min position.");
			break;
		}
	}

	/**
	 * Same as moveNegativeMaintenanceAxis, in the axis's positive travel direction.
	 */
	private void movePositiveMaintenanceAxis(int axis, float dataval)
			throws MotorMoveException {

		switch (axis) {
		case 0:
			startDriveEnableTimeout();
			resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
			trolleyFBTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(trolleyFrontBack,
							trolleyFrontBack.getPositiveTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(trolleyFBTask, executor);
			break;
		case 1:
			startDriveEnableTimeout();
			resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
			trolleyLRTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(trolleyLeftRight,
							trolleyLeftRight.getPositiveTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(trolleyLRTask, executor);
			break;
		case 2:
			startDriveEnableTimeout();
			resetMotorAndTask(trolleyUDTask, trolleyUpDown);
			trolleyUDTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(trolleyUpDown,
							trolleyUpDown.getPositiveTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(trolleyUDTask, executor);
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase(
					"False")) {
				startDriveEnableTimeout();
				resetMotorAndTask(labelFlipperTask, labelFlipper);
				labelFlipperTask = new FutureTask<Boolean>(
						new AsyncMotorMoveRelativeTask(labelFlipper,
								labelFlipper.getPositiveTravel(),
								String.valueOf(dataval), true));
				concur.executeTask(labelFlipperTask, executor);
			}
			break;
		case 6:
			startDriveEnableTimeout();
			resetMotorAndTask(blisterSealerTask, blisterSealer);
			blisterSealerTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(blisterSealer,
							blisterSealer.getPositiveTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(blisterSealerTask, executor);
			break;
		case 7:
			startDriveEnableTimeout();
			resetMotorAndTask(lidRollerTask, lidRoller);
			lidRoller.zeroCounters();
			lidRollerTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(lidRoller,
							lidRoller.getPositiveTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(lidRollerTask, executor);
			break;
		case 8:
			startDriveEnableTimeout();
			resetMotorAndTask(lidSliderTask, lidSlider);
			lidSliderTask = new FutureTask<Boolean>(
					new AsyncMotorMoveRelativeTask(lidSlider,
							lidSlider.getPositiveTravel(),
							String.valueOf(dataval), true));
			concur.executeTask(lidSliderTask, executor);
			break;
		default:
			log.debug("Unknown axis asked to go move to min position.");
			break;
		}

	}

	/**
	 * Sends an axis to its minimum travel position on the executor; the lid roller (7) has none
	 * and does nothing, like 3 and 4.
	 */
	private void moveMinMaintenanceAxis(int axis) throws MotorMoveException {

		switch (axis) {
		case 0:
			startDriveEnableTimeout();
			resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
			trolleyFBTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(
					trolleyFrontBack, lsuPositions.getTrolleyFBMinTravel()));
			concur.executeTask(trolleyFBTask, executor);
			break;
		case 1:
			startDriveEnableTimeout();
			resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
			trolleyLRTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(
					trolleyLeftRight, lsuPositions.getTrolleyLRMinTravel()));
			concur.executeTask(trolleyLRTask, executor);
			break;
		case 2:
			startDriveEnableTimeout();
			resetMotorAndTask(trolleyUDTask, trolleyUpDown);
			trolleyUDTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(
					trolleyUpDown, lsuPositions.getTrolleyUDMinTravel()));
			concur.executeTask(trolleyUDTask, executor);
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase(
					"False")) {
				startDriveEnableTimeout();
				resetMotorAndTask(labelFlipperTask, labelFlipper);
				labelFlipperTask = new FutureTask<Boolean>(
						new AsyncMotorMoveTask(labelFlipper, lsuPositions
								.getLabelFlipperMinTravel()));
				concur.executeTask(labelFlipperTask, executor);
			}
			break;
		case 6:
			startDriveEnableTimeout();
			resetMotorAndTask(blisterSealerTask, blisterSealer);
			blisterSealerTask = new FutureTask<Boolean>(
					new AsyncMotorMoveTask(blisterSealer, lsuPositions
							.getBlisterSealerMinTravel()));
			concur.executeTask(blisterSealerTask, executor);
			break;
		case 7:
			break;
		case 8:
			startDriveEnableTimeout();
			resetMotorAndTask(lidSliderTask, lidSlider);
			lidSliderTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(
					lidSlider, lsuPositions.getLidSliderMinTravel()));
			concur.executeTask(lidSliderTask, executor);
			break;
		default:
			log.debug("Unknown axis asked to go move to min position.");
			break;
		}
	}

    /**
     * Teaches the minimum travel of an axis from where it stands: P in ticks is converted to
     * inches with the axis's inch conversion and saved. An empty reply leaves the setting
     * unchanged, though the file is still stored and reloaded. reloadXmlValues also re-enables the
     * drives.
     */
    private void setMinMaintenanceAxis(int whichAxis) throws MotorMoveException {

        String tmppos = "";
        switch (whichAxis) {
            case 0: // A Axis

                tmppos = trolleyFrontBack.getMotorVal("P");

                if (tmppos.length() > 0) {
                    Main.cfg.setTrolleyFBMinSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getTrolleyFBInchConversion() ));
                }
                Main.cfg.storeProperties();
                reloadXmlValues();
                break;
            case 1: // B Axis

                tmppos = trolleyLeftRight.getMotorVal("P");
                if (tmppos.length() > 0) {
                    Main.cfg.setTrolleyLRMinSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getTrolleyLRInchConversion() ));
                }
                Main.cfg.storeProperties();
                reloadXmlValues();
                break;
            case 2: // C Axis

                tmppos = trolleyUpDown.getMotorVal("P");
                if (tmppos.length() > 0) {
                    Main.cfg.setTrolleyUDMinSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getTrolleyUDInchConversion() ));
                }
                Main.cfg.storeProperties();
                reloadXmlValues();
                break;
            case 3:

                // This axis has no settings
                break;
            case 4:

            	// This axis has no settings
                break;
            case 5: // F Axis Label Flipper

                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {

                    tmppos = labelFlipper.getMotorVal("P");
                    if (tmppos.length() > 0) {
                        Main.cfg.setLabelFlipperMinSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getLabelFlipperInchConversion() ));
                    }
                    Main.cfg.storeProperties();
                    reloadXmlValues();
                }
                
                break;
            case 6: // G Axis Blister Sealer

                tmppos = blisterSealer.getMotorVal("P");
                if (tmppos.length() > 0) {
                    Main.cfg.setSealerMinSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getSealerInchConversion() ));
                }
                Main.cfg.storeProperties();
                reloadXmlValues();
                break;
            case 7: // Lid Roller Axis

                // This axis has no settings
                break;
            case 8: // Lid Slider

                tmppos = lidSlider.getMotorVal("P");
                if (tmppos.length() > 0) {
                    Main.cfg.setLidSliderMinSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getLidSliderInchConversion() ));
                }
                Main.cfg.storeProperties();
                reloadXmlValues();
                break;
            default:

                log.debug("Unknown axis asked to set min safe travel position.");
        }
    }

    /**
     * Maximum-travel counterpart of setMinMaintenanceAxis, with the same axis numbers and the same
     * empty-reply rule.
     */
    private void setMaxMaintenanceAxis(int whichAxis) throws MotorMoveException {

        String tmppos = "";
        switch (whichAxis) {
            case 0: // A Axis

                tmppos = trolleyFrontBack.getMotorVal("P");
                if (tmppos.length() > 0) {
                    Main.cfg.setTrolleyFBMaxSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getTrolleyFBInchConversion() ));
                }
                Main.cfg.storeProperties();
                reloadXmlValues();
                break;
            case 1: // B Axis

                tmppos = trolleyLeftRight.getMotorVal("P");
                if (tmppos.length() > 0) {
                    Main.cfg.setTrolleyLRMaxSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getTrolleyLRInchConversion() ));
                }
                Main.cfg.storeProperties();
                reloadXmlValues();
                break;
            case 2: // C Axis

                tmppos = trolleyUpDown.getMotorVal("P");
                if (tmppos.length() > 0) {
                    Main.cfg.setTrolleyUDMaxSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getTrolleyUDInchConversion() ));
                }
                Main.cfg.storeProperties();
                reloadXmlValues();
                break;
            case 3:

                // This axis has no settings
                break;
            case 4:

            	// This axis has no settings
                break;
            case 5: // F Axis Label Flipper

                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                    tmppos = labelFlipper.getMotorVal("P");

                    if (tmppos.length() > 0) {
                        Main.cfg.setLabelFlipperMaxSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getLabelFlipperInchConversion() ));
                    }
                    Main.cfg.storeProperties();
                    reloadXmlValues();
                }
                
                break;
            case 6: // G Axis Blister Sealer

                tmppos = blisterSealer.getMotorVal("P");

                if (tmppos.length() > 0) {
                    Main.cfg.setSealerMaxSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getSealerInchConversion() ));
                }
                Main.cfg.storeProperties();
                reloadXmlValues();
                break;
            case 7: // Lid Roller Axis

                // This axis has no settings
                break;
            case 8: // Lid Slider

                tmppos = lidSlider.getMotorVal("P");

                if (tmppos.length() > 0) {
                    Main.cfg.setLidSliderMaxSafeTravelPosition(MotorHelperFuncs.convertTicksToInches(tmppos, Main.cfg.getLidSliderInchConversion() ));
                }
                Main.cfg.storeProperties();
                reloadXmlValues();
                break;
            default:

                log.debug("Unknown axis asked to set min safe travel position.");
        }
    }

    /**
     * Sends an axis to its maximum travel position on the executor; 3, 4 and the lid roller do
     * nothing.
     */
    private void moveMaxMaintenanceAxis(int whichAxis) throws MotorMoveException {

        switch (whichAxis) {
            case 0: // A Axis

                startDriveEnableTimeout();
                resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                trolleyFBTask = new FutureTask<>(new AsyncMotorMoveTask(trolleyFrontBack,
                        lsuPositions.getTrolleyFBMaxTravel()));
                concur.executeTask(trolleyFBTask, executor);
                break;
            case 1: // B Axis

                startDriveEnableTimeout();
                resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                trolleyLRTask = new FutureTask<>(new AsyncMotorMoveTask(trolleyLeftRight,
                        lsuPositions.getTrolleyLRMaxTravel()));
                concur.executeTask(trolleyLRTask, executor);
                break;
            case 2: // C Axis

                startDriveEnableTimeout();
                resetMotorAndTask(trolleyUDTask, trolleyUpDown);
                trolleyUDTask = new FutureTask<>(new AsyncMotorMoveTask(trolleyUpDown,
                        lsuPositions.getTrolleyUDMaxTravel()));
                concur.executeTask(trolleyUDTask, executor);
                break;
            case 3:

                // This axis does not need to do anything here.
                break;
            case 4:

                // This axis does not need to do anything here.
                break;
            case 5: // F Axis Label Flipper

                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {

                    startDriveEnableTimeout();
                    resetMotorAndTask(labelFlipperTask, labelFlipper);
                    labelFlipperTask = new FutureTask<>(new AsyncMotorMoveTask(labelFlipper,
                            lsuPositions.getLabelFlipperMaxTravel()));
                    concur.executeTask(labelFlipperTask, executor);
                }
                
                break;
            case 6: // G Axis Blister Sealer

                startDriveEnableTimeout();
                resetMotorAndTask(blisterSealerTask, blisterSealer);
                blisterSealerTask = new FutureTask<>(new AsyncMotorMoveTask(blisterSealer,
                        lsuPositions.getBlisterSealerMaxTravel()));
                concur.executeTask(blisterSealerTask, executor);
                break;
            case 7: // Lid Roller Axis

                break;
            case 8: // Lid Slider

                startDriveEnableTimeout();
                resetMotorAndTask(lidSliderTask, lidSlider);
                lidSliderTask = new FutureTask<>(new AsyncMotorMoveTask(lidSlider,
                        lsuPositions.getLidSliderMaxTravel()));
                concur.executeTask(lidSliderTask, executor);
                break;
            default:

                log.debug("Unknown axis asked to go move to max position.");
        }
    }

    /**
     * Cancels the axis task and stops the motor at once; the drive timer is left running.
     */
    private void stopMaintenanceAxis(int whichAxis) throws MotorMoveException {
        switch (whichAxis) {
            case 0: // A Axis
                if (trolleyFBTask != null) {
                    trolleyFBTask.cancel(true);
                }
                trolleyFrontBack.stopMotor();
                break;
            case 1: // B Axis
                if (trolleyLRTask != null) {
                    trolleyLRTask.cancel(true);
                }
                trolleyLeftRight.stopMotor();
                break;
            case 2: // C Axis
                if (trolleyUDTask != null) {
                    trolleyUDTask.cancel(true);
                }
                trolleyUpDown.stopMotor();
                break;
            case 3:
                break;
            case 4:
                break;
            case 5: // F Axis Label Flipper
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                    if (labelFlipperTask != null) {
                        labelFlipperTask.cancel(true);
                    }
                    labelFlipper.stopMotor();
                }
                break;
            case 6: // G Axis Blister Sealer
                if (blisterSealerTask != null) {
                    blisterSealerTask.cancel(true);
                }
                blisterSealer.stopMotor();
                break;
            case 7: // Lid Roller Axis
                if (lidRollerTask != null) {
                    lidRollerTask.cancel(true);
                }
                lidRoller.stopMotor();
                break;
            case 8: // Lid Slider
                if (lidSliderTask != null) {
                    lidSliderTask.cancel(true);
                }
                lidSlider.stopMotor();
                break;
            default:
                log.debug("Unknown axis asked to go stop position.");
        }
    }

    /**
     * Sends an axis to its home position; the lid slider goes to absolute 0, where its counters
     * were last zeroed, rather than to a configured position.
     */
    private void goToHomeMaintenanceAxis(int whichAxis) throws MotorMoveException {

        switch (whichAxis) {
            case 0: // A Axis

                startDriveEnableTimeout();
                resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                trolleyFBTask = new FutureTask<>(new AsyncMotorMoveTask(trolleyFrontBack,
                        lsuPositions.getTrolleyFBHome()));
                concur.executeTask(trolleyFBTask, executor);
                break;
            case 1: // B Axis

                startDriveEnableTimeout();
                resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                trolleyLRTask = new FutureTask<>(new AsyncMotorMoveTask(trolleyLeftRight,
                        lsuPositions.getTrolleyLRHome()));
                concur.executeTask(trolleyLRTask, executor);
                break;
            case 2: // C Axis

                startDriveEnableTimeout();
                resetMotorAndTask(trolleyUDTask, trolleyUpDown);
                trolleyUDTask = new FutureTask<>(new AsyncMotorMoveTask(trolleyUpDown,
                        lsuPositions.getTrolleyUDHome()));
                concur.executeTask(trolleyUDTask, executor);
                break;
            case 3:

                // This axis does not need to do anything here.
                break;
            case 4:

                // This axis does not need to do anything here.
                break;
            case 5: // F Axis Label Flipper

                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                    startDriveEnableTimeout();
                    resetMotorAndTask(labelFlipperTask, labelFlipper);
                    labelFlipperTask = new FutureTask<>(new AsyncMotorMoveTask(labelFlipper,
                            lsuPositions.getLabelFlipperHome()));
                    concur.executeTask(labelFlipperTask, executor);
                }
                
                break;
            case 6: // G Axis Blister Sealer

                startDriveEnableTimeout();
                resetMotorAndTask(blisterSealerTask, blisterSealer);
                blisterSealerTask = new FutureTask<>(new AsyncMotorMoveTask(blisterSealer,
                        lsuPositions.getBlisterSealerHome()));
                concur.executeTask(blisterSealerTask, executor);
                break;
            case 7: // Lid Roller Axis

                break;
            case 8: // Lid Slider

                startDriveEnableTimeout();
                resetMotorAndTask(lidSliderTask, lidSlider);
                lidSliderTask = new FutureTask<>(new AsyncMotorMoveTask(lidSlider,
                        "0"));
                concur.executeTask(lidSliderTask, executor);
                break;
            default:

                log.debug("Unknown axis asked to go to home position.");
        }
    }

    /**
     * Rehomes a single axis. The drive timer is cancelled first so it cannot disable drives
     * mid-search, stall factors are halved for the search and the drive enabled; afterwards the
     * normal factors come back and the timer restarts, both skipped if homing throws. The lid
     * roller has no switch and is just zeroed.
     */
    private void reZeroMaintenanceAxis(int whichAxis) throws MotorMoveException {
        switch (whichAxis) {
            case 0: // A Axis
                
                cancelDriveEnableTimeout();
                setHomingStallFactors();
                trolleyFrontBack.driveEnable();
                homeAAxis();
                setNormalStallFactors();
                startDriveEnableTimeout();
                break;
            case 1: // B Axis
                
                cancelDriveEnableTimeout();
                setHomingStallFactors();
                trolleyLeftRight.driveEnable();
                homeBAxis();
                setNormalStallFactors();
                startDriveEnableTimeout();
                break;
            case 2: // C Axis
            	
                cancelDriveEnableTimeout();
                setHomingStallFactors();
                trolleyUpDown.driveEnable();
                homeCAxis();
                setNormalStallFactors();
                startDriveEnableTimeout();
                break;
            case 3:
                
                break;
            case 4:
            	
                break;
            case 5: // F Axis Label Flipper
            	if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {

                    cancelDriveEnableTimeout();
                    setHomingStallFactors();
                    labelFlipper.driveEnable();
                    homeFAxis();
                    setNormalStallFactors();
                    startDriveEnableTimeout();
                }
                
                break;
            case 6: // G Axis Blister Sealer

                cancelDriveEnableTimeout();
                setHomingStallFactors();
                blisterSealer.driveEnable();
                homeGAxis();
                setNormalStallFactors();
                startDriveEnableTimeout();
                break;
            case 7: // Lid Roller Axis

                lidRoller.zeroCounters();
                break;
            case 8: // Lid Slider

                cancelDriveEnableTimeout();
                setHomingStallFactors();
                lidSlider.driveEnable();
                homeEAxis();
                setNormalStallFactors();
                startDriveEnableTimeout();
                break;
            default:

                log.debug("Unknown axis asked to be rezeroed.");
        }
    }

    /**
     * Runs one blister through the steps. Each step is entered through changeStateTo, which fails
     * on a stop or while a different resumeState is pending. On a resume the earlier steps fail
     * that check but are passed over because resumeState is set, and the matching step clears it
     * and runs. On a stop with nothing pending, the method saves the next step as resumeState and
     * returns false. Example: resumeState SEALING skips pickup, dropoff, peeling and lid sticking,
     * then seals and labels.
     */
    private boolean sealAndLabelBlister() {

        boolean retval = false;

        // Reset so run() can tell whether a failure came before or after the label was placed.
        procStatus.setOrderReqComplete(false);

        try {

            if (changeStateTo(LSUProcessState.GETTING_BLISTER_FROM_EOAT)) {

                //this first function can throw a DeadBlisterException.
                if (!getBlisterFromEOAT(false)) {
                    log.error("Unable to get Blister from EOAT.");
                    resumeState = null;
                    return retval;
                }
            }
            else {
                // changeStateTo failed with nothing to resume: a stop came before pickup, so
                // nothing is attempted.
                if (resumeState == null) {
                    log.info("Did not change to getting blister from eoat");

                    return retval;
                }
            }

            // Resuming at dropoff: the card is picked up again from the handoff before the dropoff
            // step.
            if (resumeState == LSUProcessState.DROPPING_BLISTER_AT_SEALER) {

                trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                trolleyGoToBlisterHandoff();
                if (!pickUpBlisterWithTrolley(false)) {
                    log.error("Unable to pick up blister from EOAT dropoff location.");

                    resumeState = null;
                    return false;
                }
            }

            if (changeStateTo(LSUProcessState.DROPPING_BLISTER_AT_SEALER)) {

                if (!dropBlisterOffToSealer()) {
                    log.error("Unable to drop blister off to sealer plate.");

                    resumeState = null;
                    return retval;
                }

            }
            else {
                // A stop during dropoff with nothing pending still puts the card on the plate,
                // then saves peeling as the resume step.
                if (resumeState == null) {

                    blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerMinTravel());

                    trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());

                    trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());

                    dropBlisterOffToSealer();

                    resumeState = LSUProcessState.PEELING_LID;

                    return retval;
                }
            }

            if (changeStateTo(LSUProcessState.PEELING_LID)) {

                if (!peelLidFromRoll(true)) {

                    // Plate empty means the card vanished: run() closes the fill and moves on
                    // instead of stopping. Otherwise peeling is retried on resume.
                    if (Integer.valueOf(blisterSealer.getMotorVal("I2")) == 0) {

                        goToTheNextScript = true;
                        resumeState = null;
                        return retval;
                    }
                    else {

                        log.error("Unable to peel a lid from the lid roll.");
                        resumeState = LSUProcessState.PEELING_LID;
                        return retval;
                    }
                }
            }
            else {

                if (resumeState == null) {

                    resumeState = LSUProcessState.PEELING_LID;
                    return retval;
                }
            }



            // Sticking the lid is not gated: changeStateTo's result is ignored, so the lid is laid
            // even with a stop pending; only a pending resume step skips it.
            if (resumeState == null) {

                changeStateTo(LSUProcessState.STICKING_LID);

                if (!stickLidOnBlister()) {

                    try {

                        if (Integer.valueOf(blisterSealer.getMotorVal("I2")) == 0) {

                            goToTheNextScript = true;
                            resumeState = null;
                            return retval;
                        }
                        else {

                            log.error("Unable to stick lid on blister.");
                            resumeState = LSUProcessState.PEELING_LID;
                            return retval;
                        }
                    }
                    catch (NumberFormatException ex) {

                        log.error("Unable to read blister sensor value.", ex);
                        resumeState = LSUProcessState.PEELING_LID;
                        return retval;
                    }
                }
            }

            // A stop before sealing saves labelling as the resume step, and on that resume the
            // sealing step is passed over.
            if (changeStateTo(LSUProcessState.SEALING)) {

                sealBlister();
            }
            else {
                if (resumeState == null) {

                    log.info("Stopping due to user request. Sealing blister but not labelling");
                    resumeState = LSUProcessState.PRINTING_LABEL;
                    return retval;
                }
            }

            if (changeStateTo(LSUProcessState.PRINTING_LABEL)) {

                //Test for a blister sensed on the sealer plate
                if (Integer.valueOf(blisterSealer.getMotorVal("I2")) == 0) {

                    log.error("No blister sensed on sealer plate. Nothing to seal!");
                    goToTheNextScript = true;
                    resumeState = null;
                    return retval;
                }

                boolean notifyWait = true;

                // A label already at the printer before this card's label is requested stops the
                // fill with an alert.
                if (!isLabelGone()) {

                    log.error("A label is on the printer before it should be. Unable to label card.");
                    msgq.sendAlertMonitorFatalMessage(40013);
                    resumeState = null;
                    return retval;
                }

                try {

                    // Fill ids of 0 or below, or text that is not a number, take the dead-blister
                    // branch: with a printer a dead-blister label is requested by database notify,
                    // followed by a fixed 2 s pause, and no labeled notify is awaited.
                    int currFillId = Integer.valueOf(currentFillId).intValue();
                    if (currFillId <= 0) {
                        log.info("RX-TRACE: [INVALID] no current fill id. Dead blister. Labelling as such.");

                        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {

                            dbFuncs.sendDbNotify("deadblisterlabel");
                            
                            //need a better solution than this.
                            concur.myPause(2000);
                        }
                        notifyWait = false;
                    }
                    else {

                        // Valid id: the status moves from Handoff to Sealed before labelling; a
                        // failed update stops the fill.
                        if (dbFuncs.updateFillRequestStatus("Handoff", "Sealed")) {

                            log.info("RX-TRACE: [" + currentFillId + "] " + "status has been changed from Handoff to Sealed.");
                        }
                        else {
                            log.error("Unable to update fill request to sealed.");
                            resumeState = null;
                            return retval;
                        }
                    }
                }
                catch (NumberFormatException nex) {

                    log.info("RX-TRACE: [INVALID] no current fill id. Dead blister. Labelling as such.");


                    if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {

                        dbFuncs.sendDbNotify("deadblisterlabel");

                        //need a better solution than this.
                        concur.myPause(2000);
                    }
                    notifyWait = false;
                }

                // Without the printer the status goes straight from Sealed to Labeled and no label
                // wait happens.
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("True")) {
                    notifyWait = false;
                    dbFuncs.updateFillRequestStatus("Sealed", "Labeled");
                }

                // stickLabel marks the order complete only on success, so after this failure run()
                // closes the fill with the error status.
                if (!stickLabel(notifyWait)) {

                    log.error("Unable to stick label to blister.");
                    resumeState = null;
                    return retval;
                }

            }
            else {
                if (resumeState == null) {

                    log.info("Stopping due to user request. Sealing blister but not labelling");
                    resumeState = LSUProcessState.PRINTING_LABEL;
                    return retval;
                }
            }

            // Resuming at output: the trolley is put where stickLabel would have left it.
            if (resumeState == LSUProcessState.GETTING_BLISTER_FROM_SEALER) {

                trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRBlisterPickup());
                trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBBlisterPickup());
            }

            // From here the output step is entered directly, not through changeStateTo, so a stop
            // no longer keeps the card from reaching the bin.
            resumeState = null;
            lsuState = LSUProcessState.GETTING_BLISTER_FROM_SEALER;

            if (bringBlisterToDropOff()) {

                log.info("Wow! You made it all the way through. Give yourself a pat on the back! You deserve it.");
                // Closes the fill as Normal.
                dbFuncs.completeFillRequest("Normal");
                retval = true;
            }
            else {
                log.error("Unable to drop off blister to output bin.");
            }

        }
        catch (MotorMoveException mex) {

            // A motor failure saves a resume step chosen from the current state and raises the
            // motor alert.
            retval = false;
            setResumeStateOnMotorFail();
            log.error("Failure! Motor Movement error! See log for details.", mex);
            sendMotorFailAlert(mex);
        }
        catch (DeadBlisterException dbex) {
            // Dead blister: mark the drop off bin as not clear.
            retval = true;
            // A dead blister counts as handled: true is returned, and the drop-off is marked not
            // clear so run() checks it again.
            resumeState = null;
            procStatus.setDropOffClear(false);
            log.info("Dead Blister found. Please remove.", dbex);
        }

        return retval;
    }

    /**
     * Moves lsuState to targetState unless a stop (7) is in effect. For the blister-handling
     * states a pending resumeState must equal the target; a match clears it and proceeds, anything
     * else fails without changing state. Startup and status states ignore resumeState.
     */
    private boolean changeStateTo(LSUProcessState targetState) {
        boolean retval = false;
        if (abortState != 7 ) {
            if ((targetState == LSUProcessState.GETTING_BLISTER_FROM_EOAT || targetState == LSUProcessState.GETTING_LID ||
                    targetState == LSUProcessState.PEELING_LID ||
                    targetState == LSUProcessState.STICKING_LID || targetState == LSUProcessState.SEALING || targetState == LSUProcessState.PRINTING_LABEL ||
                    targetState == LSUProcessState.GETTING_BLISTER_FROM_SEALER ||
                    targetState == LSUProcessState.DROPPING_BLISTER_AT_OUTPUT || targetState == LSUProcessState.DROPPING_BLISTER_AT_SEALER) &&
                    resumeState != null) {
                // while a resume state is pending, these states can only be entered as the resume state
                if (resumeState == targetState) {
                    resumeState = null;
                } else {
                    return retval;
                }
            }
            lsuState = targetState;
            retval = true;
        }
        return retval;
    }

    /**
     * Pushes the global settings and current profile into each present drive; run() does this
     * after each successful connect.
     */
    private void setMotorParameters() {
        trolleyFrontBack.setGlobalMotorSettings();
        trolleyFrontBack.setCurrentProfileInMotor();
        trolleyLeftRight.setGlobalMotorSettings();
        trolleyLeftRight.setCurrentProfileInMotor();
        trolleyUpDown.setGlobalMotorSettings();
        trolleyUpDown.setCurrentProfileInMotor();
        lidRoller.setGlobalMotorSettings();
        lidRoller.setCurrentProfileInMotor();
        lidSlider.setGlobalMotorSettings();
        lidSlider.setCurrentProfileInMotor();
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelFlipper.setGlobalMotorSettings();
            labelFlipper.setCurrentProfileInMotor();
        }
        blisterSealer.setGlobalMotorSettings();
        blisterSealer.setCurrentProfileInMotor();
    }

    /**
     * Halves the stall factor on the three trolley axes and the flipper for homing; the sealer,
     * lid roller and lid slider keep theirs.
     */
    private void setHomingStallFactors() {
        trolleyFrontBack.sendMotorCommand("SF " + MotorHelperFuncs.halfValue(Main.cfg.getTrolleyFBStallFactor()));
        trolleyLeftRight.sendMotorCommand("SF " + MotorHelperFuncs.halfValue(Main.cfg.getTrolleyLRStallFactor()));
        trolleyUpDown.sendMotorCommand("SF " + MotorHelperFuncs.halfValue(Main.cfg.getTrolleyUDStallFactor()));
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelFlipper.sendMotorCommand("SF " + MotorHelperFuncs.halfValue(Main.cfg.getLabelFlipperStallFactor()));
        }
    }

    /**
     * Restores the configured stall factors on the same four axes.
     */
    private void setNormalStallFactors() {
        trolleyFrontBack.sendMotorCommand("SF " + Main.cfg.getTrolleyFBStallFactor());
        trolleyLeftRight.sendMotorCommand("SF " + Main.cfg.getTrolleyLRStallFactor());
        trolleyUpDown.sendMotorCommand("SF " + Main.cfg.getTrolleyUDStallFactor());
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelFlipper.sendMotorCommand("SF " + Main.cfg.getLabelFlipperStallFactor());
        }
    }

    /**
     * Gives each Motor the shared serial link and its config: name, direction, speeds,
     * conversions, travel limits, currents, stall settings and input setup. Must follow the Motor
     * construction in initMotorComm, and runs again from reloadXmlValues.
     */
    private void initLabelSealerMotorParameters() {
        trolleyFrontBack.motorSerial = motorComm;
        trolleyLeftRight.motorSerial = motorComm;
        trolleyUpDown.motorSerial = motorComm;
        lidRoller.motorSerial = motorComm;
        lidSlider.motorSerial = motorComm;
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelFlipper.motorSerial = motorComm;
        }
        blisterSealer.motorSerial = motorComm;
        
        // Set all motor parameters from the config file
        trolleyFrontBack.setMotorName(Main.cfg.getTrolleyFBMotorName());
        trolleyFrontBack.setTravelDirection(Main.cfg.getTrolleyFBPositiveTravel());
        trolleyFrontBack.setMaxVelocity(Main.cfg.getTrolleyFBMaxVelocity());
        trolleyFrontBack.setEncoderDeadband(Main.cfg.getTrolleyFBEncoderDeadband());
        trolleyFrontBack.setInitialVelocity(Main.cfg.getTrolleyFBInitialVelocity());
        trolleyFrontBack.setInchConversion(Main.cfg.getTrolleyFBInchConversion());
        trolleyFrontBack.setMinSafeTravel(Main.cfg.getTrolleyFBMinSafeTravelPosition());
        trolleyFrontBack.setMaxSafeTravel(Main.cfg.getTrolleyFBMaxSafeTravelPosition());
        trolleyFrontBack.setAcceleration(Main.cfg.getTrolleyFBAcceleration());
        trolleyFrontBack.setDeceleration(Main.cfg.getTrolleyFBDeceleration());
        trolleyFrontBack.setRunCurrent(Main.cfg.getTrolleyFBRunCurrent());
        trolleyFrontBack.setHoldCurrent(Main.cfg.getTrolleyFBHoldCurrent());
        trolleyFrontBack.setStallFactor(Main.cfg.getTrolleyFBStallFactor());
        trolleyFrontBack.setRotorStall(Main.cfg.getTrolleyFBRotorStall());
        trolleyFrontBack.setInput1(Main.cfg.getTrolleyFBIO1());
        trolleyFrontBack.setInput2(Main.cfg.getTrolleyFBIO2());
        trolleyFrontBack.setInput3(Main.cfg.getTrolleyFBIO3());
        trolleyFrontBack.setInput4(Main.cfg.getTrolleyFBIO4());

        trolleyLeftRight.setMotorName(Main.cfg.getTrolleyLRMotorName());
        trolleyLeftRight.setTravelDirection(Main.cfg.getTrolleyLRPositiveTravel());
        trolleyLeftRight.setMaxVelocity(Main.cfg.getTrolleyLRMaxVelocity());
        trolleyLeftRight.setEncoderDeadband(Main.cfg.getTrolleyLREncoderDeadband());
        trolleyLeftRight.setInitialVelocity(Main.cfg.getTrolleyLRInitialVelocity());
        trolleyLeftRight.setInchConversion(Main.cfg.getTrolleyLRInchConversion());
        trolleyLeftRight.setMinSafeTravel(Main.cfg.getTrolleyLRMinSafeTravelPosition());
        trolleyLeftRight.setMaxSafeTravel(Main.cfg.getTrolleyLRMaxSafeTravelPosition());
        trolleyLeftRight.setAcceleration(Main.cfg.getTrolleyLRAcceleration());
        trolleyLeftRight.setDeceleration(Main.cfg.getTrolleyLRDeceleration());
        trolleyLeftRight.setRunCurrent(Main.cfg.getTrolleyLRRunCurrent());
        trolleyLeftRight.setHoldCurrent(Main.cfg.getTrolleyLRHoldCurrent());
        trolleyLeftRight.setStallFactor(Main.cfg.getTrolleyLRStallFactor());
        trolleyLeftRight.setRotorStall(Main.cfg.getTrolleyLRRotorStall());
        trolleyLeftRight.setInput1(Main.cfg.getTrolleyLRIO1());
        trolleyLeftRight.setInput2(Main.cfg.getTrolleyLRIO2());
        trolleyLeftRight.setInput3(Main.cfg.getTrolleyLRIO3());
        trolleyLeftRight.setInput4(Main.cfg.getTrolleyLRIO4());

        trolleyUpDown.setMotorName(Main.cfg.getTrolleyUDMotorName());
        trolleyUpDown.setTravelDirection(Main.cfg.getTrolleyUDPositiveTravel());
        trolleyUpDown.setMaxVelocity(Main.cfg.getTrolleyUDMaxVelocity());
        trolleyUpDown.setEncoderDeadband(Main.cfg.getTrolleyUDEncoderDeadband());
        trolleyUpDown.setInitialVelocity(Main.cfg.getTrolleyUDInitialVelocity());
        trolleyUpDown.setInchConversion(Main.cfg.getTrolleyUDInchConversion());
        trolleyUpDown.setMinSafeTravel(Main.cfg.getTrolleyUDMinSafeTravelPosition());
        trolleyUpDown.setMaxSafeTravel(Main.cfg.getTrolleyUDMaxSafeTravelPosition());
        trolleyUpDown.setAcceleration(Main.cfg.getTrolleyUDAcceleration());
        trolleyUpDown.setDeceleration(Main.cfg.getTrolleyUDDeceleration());
        trolleyUpDown.setRunCurrent(Main.cfg.getTrolleyUDRunCurrent());
        trolleyUpDown.setHoldCurrent(Main.cfg.getTrolleyUDHoldCurrent());
        trolleyUpDown.setStallFactor(Main.cfg.getTrolleyUDStallFactor());
        trolleyUpDown.setRotorStall(Main.cfg.getTrolleyUDRotorStall());
        trolleyUpDown.setInput1(Main.cfg.getTrolleyUDIO1());
        trolleyUpDown.setInput2(Main.cfg.getTrolleyUDIO2());
        trolleyUpDown.setInput3(Main.cfg.getTrolleyUDIO3());
        trolleyUpDown.setInput4(Main.cfg.getTrolleyUDIO4());

        lidRoller.setMotorName(Main.cfg.getLidRollerMotorName());
        lidRoller.setTravelDirection(Main.cfg.getLidRollerPositiveTravel());
        lidRoller.setMaxVelocity(Main.cfg.getLidRollerMaxVelocity());
        lidRoller.setEncoderDeadband(Main.cfg.getLidRollerEncoderDeadband());
        lidRoller.setInitialVelocity(Main.cfg.getLidRollerInitialVelocity());
        lidRoller.setInchConversion(Main.cfg.getLidRollerInchConversion());
        lidRoller.setMinSafeTravel(Main.cfg.getLidRollerMinSafeTravelPosition());
        lidRoller.setMaxSafeTravel(Main.cfg.getLidRollerMaxSafeTravelPosition());
        lidRoller.setAcceleration(Main.cfg.getLidRollerAcceleration());
        lidRoller.setDeceleration(Main.cfg.getLidRollerDeceleration());
        lidRoller.setRunCurrent(Main.cfg.getLidRollerRunCurrent());
        lidRoller.setHoldCurrent(Main.cfg.getLidRollerHoldCurrent());
        lidRoller.setStallFactor(Main.cfg.getLidRollerStallFactor());
        lidRoller.setRotorStall(Main.cfg.getLidRollerRotorStall());
        lidRoller.setInput1(Main.cfg.getLidRollerIO1());
        lidRoller.setInput2(Main.cfg.getLidRollerIO2());
        lidRoller.setInput3(Main.cfg.getLidRollerIO3());
        lidRoller.setInput4(Main.cfg.getLidRollerIO4());

        lidSlider.setMotorName(Main.cfg.getLidSliderMotorName());
        lidSlider.setTravelDirection(Main.cfg.getLidSliderPositiveTravel());
        lidSlider.setMaxVelocity(Main.cfg.getLidSliderMaxVelocity());
        lidSlider.setEncoderDeadband(Main.cfg.getLidSliderEncoderDeadband());
        lidSlider.setInitialVelocity(Main.cfg.getLidSliderInitialVelocity());
        lidSlider.setInchConversion(Main.cfg.getLidSliderInchConversion());
        lidSlider.setMinSafeTravel(Main.cfg.getLidSliderMinSafeTravelPosition());
        lidSlider.setMaxSafeTravel(Main.cfg.getLidSliderMaxSafeTravelPosition());
        lidSlider.setAcceleration(Main.cfg.getLidSliderAcceleration());
        lidSlider.setDeceleration(Main.cfg.getLidSliderDeceleration());
        lidSlider.setRunCurrent(Main.cfg.getLidSliderRunCurrent());
        lidSlider.setHoldCurrent(Main.cfg.getLidSliderHoldCurrent());
        lidSlider.setStallFactor(Main.cfg.getLidSliderStallFactor());
        lidSlider.setRotorStall(Main.cfg.getLidSliderRotorStall());
        lidSlider.setInput1(Main.cfg.getLidSliderIO1());
        lidSlider.setInput2(Main.cfg.getLidSliderIO2());
        lidSlider.setInput3(Main.cfg.getLidSliderIO3());
        lidSlider.setInput4(Main.cfg.getLidSliderIO4());

        // The flipper block is skipped when it is absent, since labelFlipper is then null.
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelFlipper.setMotorName(Main.cfg.getLabelFlipperMotorName());
            labelFlipper.setTravelDirection(Main.cfg.getLabelFlipperPositiveTravel());
            labelFlipper.setMaxVelocity(Main.cfg.getLabelFlipperMaxVelocity());
            labelFlipper.setEncoderDeadband(Main.cfg.getLabelFlipperEncoderDeadband());
            labelFlipper.setInitialVelocity(Main.cfg.getLabelFlipperInitialVelocity());
            labelFlipper.setInchConversion(Main.cfg.getLabelFlipperInchConversion());
            labelFlipper.setMinSafeTravel(Main.cfg.getLabelFlipperMinSafeTravelPosition());
            labelFlipper.setMaxSafeTravel(Main.cfg.getLabelFlipperMaxSafeTravelPosition());
            labelFlipper.setAcceleration(Main.cfg.getLabelFlipperAcceleration());
            labelFlipper.setDeceleration(Main.cfg.getLabelFlipperDeceleration());
            labelFlipper.setRunCurrent(Main.cfg.getLabelFlipperRunCurrent());
            labelFlipper.setHoldCurrent(Main.cfg.getLabelFlipperHoldCurrent());
            labelFlipper.setStallFactor(Main.cfg.getLabelFlipperStallFactor());
            labelFlipper.setRotorStall(Main.cfg.getLabelFlipperRotorStall());
            labelFlipper.setInput1(Main.cfg.getLabelFlipperIO1());
            labelFlipper.setInput2(Main.cfg.getLabelFlipperIO2());
            labelFlipper.setInput3(Main.cfg.getLabelFlipperIO3());
            labelFlipper.setInput4(Main.cfg.getLabelFlipperIO4());
        }

        blisterSealer.setMotorName(Main.cfg.getSealerMotorName());
        blisterSealer.setTravelDirection(Main.cfg.getSealerPositiveTravel());
        blisterSealer.setMaxVelocity(Main.cfg.getSealerMaxVelocity());
        blisterSealer.setEncoderDeadband(Main.cfg.getSealerEncoderDeadband());
        blisterSealer.setInitialVelocity(Main.cfg.getSealerInitialVelocity());
        blisterSealer.setInchConversion(Main.cfg.getSealerInchConversion());
        blisterSealer.setMinSafeTravel(Main.cfg.getSealerMinSafeTravelPosition());
        blisterSealer.setMaxSafeTravel(Main.cfg.getSealerMaxSafeTravelPosition());
        blisterSealer.setAcceleration(Main.cfg.getSealerAcceleration());
        blisterSealer.setDeceleration(Main.cfg.getSealerDeceleration());
        blisterSealer.setRunCurrent(Main.cfg.getSealerRunCurrent());
        blisterSealer.setHoldCurrent(Main.cfg.getSealerHoldCurrent());
        blisterSealer.setStallFactor(Main.cfg.getSealerStallFactor());
        blisterSealer.setRotorStall(Main.cfg.getSealerRotorStall());
        blisterSealer.setInput1(Main.cfg.getSealerIO1());
        blisterSealer.setInput2(Main.cfg.getSealerIO2());
        blisterSealer.setInput3(Main.cfg.getSealerIO3());
        blisterSealer.setInput4(Main.cfg.getSealerIO4());
    }

    /**
     * Checks without removing, so a queued request stays for a later wait; autoboxing makes
     * contains compare Integer values.
     */
    private boolean checkMsgQueue(int msgToCheck) {
        boolean retval = false;

        if (lsuMsgs.contains(msgToCheck)) {
            retval = true;
        }

        return retval;
    }

    /**
     * Polls every interval ms until the code is queued or the deadline passes; the pause runs
     * after a hit too. Example: 5000 and 500 allow about ten checks, and a hit still costs one 500
     * ms pause.
     */
    private boolean checkMsgQueue(int msgToCheck, int timeoutMills, int interval) {
        boolean retval = false;
        long timeout = System.currentTimeMillis() + timeoutMills;

        while (!retval && System.currentTimeMillis() <= timeout) {
            if (lsuMsgs.contains(msgToCheck)) {
                retval = true;
            }
            concur.myPause(interval);
        }
        return retval;
    }

    private void resetLidCount() {
        lidCount.setLidCount("0");
        lidCount.storeProperties();
    }

    /**
     * Adds one to the persisted count and saves it.
     */
    private void incrementLidCount() {
        lidCount.setLidCount(String.valueOf(Integer.valueOf(lidCount.getLidCount()).intValue() + 1));
        lidCount.storeProperties();
    }

    /**
     * True once the lid count reaches its limit, for example count 200 with limit 200. The warning
     * alert is sent only on the change from not-low to low, because the shared flag is read before
     * it is set.
     */
    private boolean checkTrashFull() {
        if (Integer.valueOf(lidCount.getLidCount()).intValue() >= Integer.valueOf(lidCount.getLidLimit()).intValue()) {
            if (!sharedMem.getLSULowLids()) {
                // send low lid alert
                msgq.sendAlertMonitorWarnMessage(40036);
            }
            sharedMem.setLSULowLids(true);
            return true;
        }
        return false;
    }

    /**
     * Run whenever the worker stops serving: if a request is queued or a handshake is under way,
     * the fill coordinator gets message 40, the pause reply. The handshake flag and the queue are
     * then cleared, so stale requests are not acted on later.
     */
    private void clearLsuRecieveQueue() {
        if (checkMsgQueue(0) || checkMsgQueue(1) || checkMsgQueue(2) || doingHandoffProcess) {
            log.info("LSU Pickup Request received while in maintenance. Sending pause back to fc.");
            msgq.sendFillCoordinatorMessage(40);
        }
        doingHandoffProcess = false;
        lsuMsgs.clear();
        log.debug("Clearing received FillCoordinaor messages.");
    }

    /**
     * Reloads the config values, re-initializes the motor parameters and positions with them,
     * and enables the motor drives.
     *
     * @return true if successful - else false;
     */
    private boolean reloadXmlValues() {
        // Reloads the config file, pushes the new motor parameters and rebuilds the positions;
        // returns false only if the positions do not build. The drives are enabled as a side
        // effect, which callers that want them off undo.
        boolean retval = true;
        Main.cfg.reloadProperties();                                    // reload config values
        initLabelSealerMotorParameters();                                   // init motor parameters with config values
        if (!lsuPositions.init()) {                                 // init positions with new values
            retval = false;
        }
        enableMotorDrives();
        return retval;
    }

    /**
     * Initializes communications with the motor drives and connects each motor. Returns false
     * if the serial port or any motor could not be connected, or if an exception occurred.
     *
     * @param motorCommPort the COM port to use to connect to the motor drives.
     * @return true if successful, otherwise false.
     */
    private boolean initMotorComm(String motorCommPort) {
        // Opens the serial link with 115200, 8, 1 and N after closing any previous one with a 3 s
        // pause, and builds fresh Motor objects. Every motor is tried even after one fails, so
        // each failure is logged; the result is false if any fails.
        boolean retval = true;

        try {
            if (motorComm != null) {                                            // if motorComm already init
                motorComm.disconnect();                                         // we need to first disconnect
                concur.myPause(3000);                                           // wait a little bit to ensure we really disconnected
            }
            motorComm = new MotorComm(motorCommPort, "115200", "8", "1", "N");
            trolleyFrontBack = new Motor();
            trolleyLeftRight = new Motor();
            trolleyUpDown = new Motor();
            lidRoller = new Motor();
            lidSlider = new Motor();
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                labelFlipper = new Motor();
            }
            blisterSealer = new Motor();

            initLabelSealerMotorParameters();

            if (motorComm.connect()) {                                          // connect to motor drives
                if (!trolleyFrontBack.connectMotor()) {
                    log.error("Could not connect to motor " + trolleyFrontBack.getMotorName());
                    retval = false;
                }
                if (!trolleyLeftRight.connectMotor()) {
                    log.error("Could not connect to motor " + trolleyLeftRight.getMotorName());
                    retval = false;
                }
                if (!trolleyUpDown.connectMotor()) {
                    log.error("Could not connect to motor " + trolleyUpDown.getMotorName());
                    retval = false;
                }
                if (!lidRoller.connectMotor()) {
                    log.error("Could not connect to motor " + lidRoller.getMotorName());
                    retval = false;
                }
                if (!lidSlider.connectMotor()) {
                    log.error("Could not connect to motor " + lidSlider.getMotorName());
                    retval = false;
                }
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                    if (!labelFlipper.connectMotor()) {
                        log.error("Could not connect to motor " + labelFlipper.getMotorName());
                        retval = false;
                    }
                }
                if (!blisterSealer.connectMotor()) {
                    log.error("Could not connect to motor " + blisterSealer.getMotorName());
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
     * main run()
     */
    @Override
    public void run() {
        // keepGoing starts true; only an alert arriving during startup clears it.
        keepGoing = true; // start the RUN loop

        try {

            executor = Executors.newFixedThreadPool(8);

            // An e-stop that arrived before run() only set a flag; its ready reply is sent now and
            // abortState set to 7, so power-up and homing are refused and the worker goes to
            // maintenance until a resume alert.
            if (procStatus.isSendEStopReady()) //IT happens on occasion that an EStop message will be sent concurrently with a system boot up.
            {

                log.info("Sending ESTOP LSF Ready to bitmon.");
                msgq.sendBitMonitorEStopCommandMessage(1);
                procStatus.setSendEStopReady(false);
                abortState = 7; // estop abort

            }

            // Fails only under a stop. The wait then lasts only while keepGoing is false, which
            // needs a stop alert to have cleared it, and ends on the resume alert.
            if (!changeStateTo(LSUProcessState.POWERING_UP)) // wait here 
            {
                while (!keepGoing) {
                    concur.myPause(1000);
                }
            }

            // The supervisor is told the worker is initialized before any motor is connected or
            // homed.
            sharedMem.sendInitializedSignal(Main.superMonPid);  // tell the fill coord that the LSU is initialized.
            log.debug("Sent Initialized Signal.");

            // Clear any fills that might be in a bad state like canxloc, labeling or Sealing.
            log.debug("Starting up. Clearing any fill requests that were left in handoff, labeled or sealing when system went down.");
            // Closes any fill left mid-process by a previous run with the error status.
            dbFuncs.completeFillRequest(dbErrorStatus);
            currentFillId = "";

            // Outer loop: each pass connects if needed, runs the production loop while keepGoing,
            // then handles maintenance until a resume.
            while (!shuttingDown) {

                // A failed connect alerts, signals system stop and leaves comms marked down, so
                // the next pass of the outer loop tries again.
                if (!procStatus.areCommsConnected()) {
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

                    // Each pass starts clean: stale label notifies drained, error status reset,
                    // pump, take-up and drive timers cancelled with their outputs and drives
                    // switched off.
                    clearNotify();

                    dbErrorStatus = "Seal Error";
                    stopMotorPumpTimeouts();
                    stopTakeUpTimeouts();
                    stopDriveEnableTimeout();

                    startMotors(); // This should occur automatically from a terminate and enter maintenance mode.

                    // Homing is attempted only with 48V present; it runs doStartup and, on
                    // success, checks the flipper for a leftover label.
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

                    if (finishEOATHandoff) // checking with lsuEOAT handoff returns only one message.
                    {

                        // After a restart mid-handoff, a clear request still queued within 5 s
                        // means the EOAT is still waiting, so the handshake resumes; otherwise the
                        // flag is dropped and the normal flow restarts.
                        if (checkMsgQueue(1, 5000, 500)) {
                            finishEOATHandoff = true; // Still handing off blister to lsu after restart.
                        } else {
                            finishEOATHandoff = false; // no longer handing off to lsu.
                        }
                    }

                    if (resumeState == null) { // if the system is starting up after maintenance mode
                        // The status checks below run only when starting fresh, not when resuming
                        // a blister.
                        if (changeStateTo(LSUProcessState.CHECKING_STATUS)) {

                            // The drop-off check runs only while its flag is unset since the last
                            // reset, and not mid-handoff.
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
                                            // Chooses whether getOutOfTheWay also moves the sealer
                                            // roller, based on where the roller stands.
                                            if (isSealerRollerNearFinishPosition()) {
                                                getOutOfTheWay(true);
                                            } else {
                                                getOutOfTheWay(false);
                                            }
                                            msgq.sendAlertMonitorFatalMessage(40017);
                                        }

                                        clearLsuRecieveQueue(); // Stop signaling eoat until cleared.
                                    }
                                } catch (MotorMoveException ex) {
                                    keepGoing = false;
                                    log.error("Could not move trolley to blister handoff.", ex);
                                    sendMotorFailAlert(ex);
                                }
                            }

                            // Lid wiper check under the same conditions, once per reset of its
                            // flag.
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

                        // A card left on the plate stops the worker; with motors homed and 48V
                        // present the trolley, and possibly the roller, are moved clear first.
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
                            // Re-tests a label found at startup by switching on the flipper's
                            // output 4 for 1 s and reading its input 2.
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

                        // Out of lids counts only once the lid stack has been marked good.
                        if (!sharedMem.getLSUHasLids() && procStatus.isLidStackGood()) { // is lid stack here?
                            keepGoing = false; // return to not running Main Loop.
                            if (abortState != 7) {
                                log.error("Out of Lids. Please add more lids to continue.");
                                msgq.sendAlertMonitorFatalMessage(40018);
                            }

                        }
                    }

                    if (keepGoing && sharedMem.getSystem48VStatus()) {
                        // Entered for a fresh READY_TO_SERVE, or to carry on a pending resume even
                        // when the state change is refused.
                        if (changeStateTo(LSUProcessState.READY_TO_SERVE) || resumeState != null) { // enter running Main Loop.
                            sharedMem.setLSUInMaintenance(false); // resume normal running.
                            sharedMem.setLSUDoorSafe(true); // can always open the lsu door to get in.
                            if (resumeState == null) {
                                currentFillId = "";
                            }
                            goToTheNextScript = false;
                            log.debug("DoorSafe was set to true.");
                            log.info("Starting label sealer processing.");
                            // The internal label queue is cleaned each time serving starts; with
                            // nothing to resume the leftover fill is also closed with the error
                            // status.
                            dbFuncs.cleanInternalLabelQueue();

                            if (resumeState == null) {

                                dbFuncs.completeFillRequest(dbErrorStatus);
                            }

                            disableMotorDrives(false);
                            checkOutputBinFull(); // Check to see if the blister is at output at startup.
                            try {
                                trolleyGoHome(); // go home because trolley drive went off maintence.
                            } catch (MotorMoveException ex) {
                            };

                            sharedMem.sendSystemRunningSignal(Main.superMonPid);
                            log.debug("System Running Signal was sent.");

                            // A pending door or e-stop reply makes the loop stop serving; the
                            // maintenance block sends the reply.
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
                                // A blister starts when a handoff or resume is pending or when
                                // pickup request 0 arrives; otherwise the wait was interrupted and
                                // the current fill is closed with the error status.
                                if (finishEOATHandoff || resumeState != null || concur.waitMsgQueue(lsuMsgs, 0)) { // got message pull blister from eoat request.
                                    log.info("Pickup request message received from fill coordinator.");

                                    // The config is reloaded before each blister, so taught
                                    // positions and settings apply to the next one.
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
                                        if (goToTheNextScript) { // card was dep gone. Go to next script immediately.
                                            log.info("Current fill is invalidated because the card disappeared. Moving on.");
                                            currentFillId = "";
                                            dbFuncs.cleanInternalLabelQueue();
                                            dbFuncs.completeFillRequest(dbErrorStatus);
                                            goToTheNextScript = false;
                                            // A vanished card does not stop the worker; the loop
                                            // goes straight back for the next request.
                                            keepGoing = true;
                                            continue;
                                        }
                                        // Failure recovery: stop serving, cancel tasks, stop
                                        // motors while a held item keeps its pump on a timer,
                                        // restart and enable the motors, send the trolley and
                                        // flipper home, then disable every drive.
                                        keepGoing = false; // stop processing and attempt to fix.
                                        shutdownTasks();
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
                                        // Without a resume step the fill is closed: with the error
                                        // status if the label was not yet placed, otherwise as
                                        // Normal.
                                        if (resumeState == null) {
                                            dbFuncs.cleanInternalLabelQueue();
                                            currentFillId = "";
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
                                    dbFuncs.completeFillRequest(dbErrorStatus);
                                }
                            }
                        } else { // NOT going to Main Run Loop. Changed state was false!
                            continue; // jump back to top of while loop, not processing, might shutdown.
                        }
                    } else {  // not keep going or 48V is not on.
                        // Without 48V the loop idles one second per pass; with keepGoing false the
                        // while condition ends the loop instead.
                        if (!sharedMem.getSystem48VStatus()) {
                            log.debug("Power for 48V is down. Waiting for it to come back.");
                            concur.myPause(1000);
                        }
                        continue; // back to top of loop, some sysItem is bad.
                    }
                } // end of run loop for MAIN Loop.

                // Maintenance block. The entry steps run once per stop, guarded by lsuState;
                // afterwards the loop only polls every second for door and e-stop replies until
                // keepGoing returns.
                if (!keepGoing) {
                    // not running main Loop way enter maintenance mode or handle user requests.
                    if (lsuState != LSUProcessState.MAINTENANCE) {
                        log.debug("LabelSealer in Maintenance mode.");
                        sharedMem.sendSystemStopSignal(Main.superMonPid);
                        log.debug("Sent System Stop Signal");
                        startMotors(); // You have to be able to move an E-Stopped trolley drive.
                        enableMotorDrives();

                        // The signal follows the alert: pause (6), stop (7), or e-stop (8), which
                        // also clears the three status checks.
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

                        // Remembers that the stop came during sealing or labelling; the door
                        // handling passes this to getOutOfTheWay.
                        doFinishSeal = false;
                        if (lsuState == LSUProcessState.SEALING || lsuState == LSUProcessState.PRINTING_LABEL || lsuState == LSUProcessState.STICKING_LABEL) {
                            doFinishSeal = true; // no step before the sticking can be aborted
                        }

                        clearLsuRecieveQueue(); // Stop signaling eoat until fixed.
                        lsuState = LSUProcessState.MAINTENANCE;
                        // All drives off in maintenance; each maintenance move enables what it
                        // needs and the drive timer turns them off again.
                        disableMotorDrives(true);
                    }

                    concur.myPause(1000); // slow reacting time of loop turning on and off.

                    // Door open request: if homed, moves clear with the door flag lowered during
                    // the move, then treats the lid supply as replaced, clears the request queue
                    // and sends the door reply to the bit monitor.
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
                        msgq.sendBitMonitorLsfDoorCommandMessage(3);
                        procStatus.setSendDoorReady(false); // assuming door is open. 
                    }

                    // Sends the e-stop ready reply that the e-stop alert left pending while the
                    // worker was busy.
                    if (procStatus.isSendEStopReady()) {
                        log.info("Sending ESTOP LSF Ready to bitmon.");
                        msgq.sendBitMonitorEStopCommandMessage(1);
                        procStatus.setSendEStopReady(false);
                    }
                }
            } // while wait for it be ready to shut down.

        } catch (Exception ex) {
            // Any exception escaping the loop ends the process after the alert and stop signal.
            log.error("An unhandled exception occurred.", ex);
            msgq.sendAlertMonitorFatalMessage(40033);
            sharedMem.sendSystemStopSignal(Main.superMonPid);
            log.debug("Sent System Stop signal.");
        } finally {

            log.info("LabelSealer is Shutting Down in Finally Clause. Should not see this.");
            // The finally block shuts down and exits with status 0, including after a normal end
            // of the loop.
            LSUShutdown();
            System.exit(0); // makes sure the process exits.
        }
    }

    /**
     * Not handled by this worker; any call throws.
     */
    public void BSFcommandMessageReceived(int diagCmd) {
        throw new UnsupportedOperationException("Not supported.");

    }

    @Override
    public void BitMonitorResponseReceived(int command, boolean data) {

        // Bit monitor replies are only queued in bitMsgs.
        log.debug("Bitmon Response received: Cmd=" + String.valueOf(command) + " / Data=" + String.valueOf(data));
        bitMsgs.add(new BitResponse(command, data));
    }

    /**
     * The message queue went away: shut down and end the process.
     */
    @Override
    public void QueueShutdown() {
        log.info("LabelSealer Shut down due to QueueShutdown being called. Message Queue went away.");
        LSUShutdown();
        System.exit(0); // makes sure the process exits.
    }

    /**
     * Commands from the fill coordinator and maintenance screens. In MAINTENANCE they run here, on
     * the caller's thread, and the moves called directly rather than as tasks finish before it
     * returns; outside maintenance only the handoff requests and the dead-blister command are
     * taken. Motor failures are logged and do not leave maintenance.
     */
    @Override
    public void LSUcommandMessageReceived(int command) {
        String currentFBPos = "";
        String currentLRPos = "";
        String currentUDPos = "";
        String currentLidSliderPos = "";
        String currentFlipperPos = "";
        String currentSealerPos = "";

        log.info("LSU Command message received: " + String.valueOf(command));

        if (lsuState == LSUProcessState.MAINTENANCE) {
            try {
                //if we are in maintenance mode, do some maintenance
                switch (command) {
                    // In maintenance a request is queued only when keepGoing is already back on;
                    // otherwise the fill coordinator gets the pause reply 40.
                    case 0:
                    case 1:
                    case 2:
                        //requests are only queued while the worker keeps going
                        if (keepGoing == false) {
                            log.info("LSU Pickup Request received while in maintenance. Sending pause back to fc.");
                            msgq.sendFillCoordinatorMessage(40);
                            break;
                        }

                        lsuMsgs.add(command);
                        log.debug("LSU Request received. Adding to recv queue: " + command);
                        break;

                    // Reload config, push parameters, then disable drives again, since
                    // reloadXmlValues enables them.
                    case 4:
                        reloadXmlValues();
                        setMotorParameters();
                        disableMotorDrives(false);
                        break;

                    // Cases 5 to 12 send the trolley to a taught position for checking or
                    // re-teaching: drive timer cancelled, the three trolley tasks settled, moves
                    // made directly, timer restarted.
                    case 5:
                        //trolley to home, then down to the blister handoff height
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBHome());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRHome());

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDBlisterHandoff());

                        startDriveEnableTimeout();
                        break;

                    case 6:
                        //trolley to the sealer dropoff position
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());
                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBSealerDropoff());

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDSealerDropoff());

                        startDriveEnableTimeout();
                        break;

                    case 7:
                        //trolley to the lid roll pickup position
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBLidRollPickup());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidRoll());

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLidRoll());

                        startDriveEnableTimeout();
                        break;

                    case 8:
                        //trolley to the lid roll index sensor height
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBLidRollPickup());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidRoll());

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLidRollIndexSensor());

                        startDriveEnableTimeout();
                        break;

                    // Moves by the stored lid distances, left/right in the negative direction and
                    // front/back in the positive, from wherever the trolley stands.
                    case 9:
                        //trolley moves by the lid distances from the sensor, then down to blister pickup
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());

                        trolleyLeftRight.moveToRelativePosition(trolleyLeftRight.getNegativeTravel(), Main.cfg.getTrolleyLRLidDistanceFromSensor(), false);
                        trolleyFrontBack.moveToRelativePosition(trolleyFrontBack.getPositiveTravel(), Main.cfg.getTrolleyFBLidDistanceFromSensor(), false);

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDBlisterPickup());

                        startDriveEnableTimeout();
                        break;

                    case 10:
                        //trolley to the label brush position
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRBlisterPickup());
                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBLabelBrush());

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLabelBrush());

                        startDriveEnableTimeout();
                        break;

                    // Cases 11 and 12 move the sealer to finish first, then approach the output
                    // dropoff start or finish position.
                    case 11:
                        //sealer to finish seal, trolley to the output dropoff start
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        resetMotorAndTask(blisterSealerTask, blisterSealer);
                        blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerFinishSeal());

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());
                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBOutputDropoff());

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDOutputDropoff());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLROutputDropoff());

                        startDriveEnableTimeout();
                        break;

                    case 12:
                        //sealer to finish seal, trolley to the output dropoff finish
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        resetMotorAndTask(blisterSealerTask, blisterSealer);
                        blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerFinishSeal());

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());
                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBOutputDropoff());

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDOutputDropoffLift());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLROutputFinishDropoff());

                        startDriveEnableTimeout();
                        break;

                    // Lid slider to retracted (13) or home (14), moved directly.
                    case 13:
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(lidSliderTask, lidSlider);

                        lidSlider.moveToAbsolutePosition(lsuPositions.getLidSliderRetracted());

                        startDriveEnableTimeout();
                        break;

                    case 14:
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(lidSliderTask, lidSlider);

                        lidSlider.moveToAbsolutePosition(lsuPositions.getLidSliderHome());

                        startDriveEnableTimeout();
                        break;

                    // Background lid-roll preparation after settling the slider and roller.
                    case 15:
                        startDriveEnableTimeout();
                        resetMotorAndTask(lidSliderTask, lidSlider);
                        resetMotorAndTask(lidRollerTask, lidRoller);
                        prepLidRoll();
                        break;

                    // Cases 16 to 20 start a single sealer or flipper move on the executor and
                    // return at once.
                    case 16:
                        startDriveEnableTimeout();
                        resetMotorAndTask(blisterSealerTask, blisterSealer);
                        blisterSealerTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(
                                blisterSealer,
                                lsuPositions.getBlisterSealerSealToLabel()));
                        concur.executeTask(blisterSealerTask, executor);
                        break;

                    case 17:
                        startDriveEnableTimeout();
                        resetMotorAndTask(blisterSealerTask, blisterSealer);
                        blisterSealerTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(
                                blisterSealer,
                                lsuPositions.getBlisterSealerFinishSeal()));
                        concur.executeTask(blisterSealerTask, executor);
                        break;

                    case 18:
                        startDriveEnableTimeout();
                        resetMotorAndTask(blisterSealerTask, blisterSealer);
                        blisterSealerTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(
                                blisterSealer,
                                lsuPositions.getBlisterSealerLabelBrush()));
                        concur.executeTask(blisterSealerTask, executor);
                        break;

                    case 19:
                        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                            startDriveEnableTimeout();
                            resetMotorAndTask(labelFlipperTask, labelFlipper);
                            labelFlipperTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(
                                    labelFlipper,
                                    lsuPositions.getLabelFlipperLabelPickup()));
                            concur.executeTask(labelFlipperTask, executor);
                        }
                        break;

                    case 20:
                        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                            startDriveEnableTimeout();
                            resetMotorAndTask(labelFlipperTask, labelFlipper);
                            labelFlipperTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(
                                    labelFlipper,
                                    lsuPositions.getLabelFlipperLabelStick()));
                            concur.executeTask(labelFlipperTask, executor);
                        }
                        break;

                    // Trolley output 4 on or off by hand; no pump timer is started here.
                    case 21:
                        trolleyUpDown.sendMotorCommand("O4 1");
                        break;

                    case 22:
                        trolleyUpDown.sendMotorCommand("O4 0");
                        break;

                    case 27:
                        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                            labelFlipper.sendMotorCommand("O4 1");
                        }
                        break;

                    case 28:
                        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                            labelFlipper.sendMotorCommand("O4 0");
                        }
                        break;

                    // Full maintenance cycle with a real card: pick up from the EOAT without
                    // messages, drop at the sealer, peel, index and lay a lid, seal to label,
                    // request a test label, stick it and bring the card to the bin. Each stage
                    // runs only if the previous one returned true.
                    case 29:
                        //full cycle: take blister, drop at sealer, lid, label and output
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            trolleyGoHome();

                            if (getBlisterFromEOAT(true)) {
                                blisterSealer.moveToAbsolutePosition(
                                        lsuPositions.getBlisterSealerMinTravel());
                                trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                                trolleyLeftRight.moveToAbsolutePosition(
                                        lsuPositions.getTrolleyLRSealerDropoff());

                                if (dropBlisterOffToSealer() && peelLidFromRoll(true) && stickLidOnBlister()) {

                                    blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerSealToLabel());
                                    if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                                        // stickLabel(false) then runs without waiting for the
                                        // labeled notify; only this fixed 2 s pause separates
                                        // them.
                                        dbFuncs.sendDbNotify("testlabel");
                                        concur.myPause(2000);
                                    }

                                    if (stickLabel(false)) {
                                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRBlisterPickup());
                                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBBlisterPickup());

                                        bringBlisterToDropOff();
                                    }

                                }
                            }
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } catch (DeadBlisterException ex) {
                            log.debug("Somehow got a dead blister during maintenance. Weird...");
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    // Pickup and sealer dropoff only.
                    case 30:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            trolleyGoHome();

                            if (getBlisterFromEOAT(true)) {
                                blisterSealer.moveToAbsolutePosition(
                                        lsuPositions.getBlisterSealerMinTravel());
                                trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                                trolleyLeftRight.moveToAbsolutePosition(
                                        lsuPositions.getTrolleyLRSealerDropoff());

                                dropBlisterOffToSealer();
                            }
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } catch (DeadBlisterException ex) {
                            log.debug("Somehow got a dead blister during maintenance. Weird...");
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    // Peel without the card check, then index.
                    case 31:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            peelLidFromRoll(false);
                            indexLidFromRoll();
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    // Lay the lid and, if it took, move the sealer to seal-to-label.
                    case 32:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            if (stickLidOnBlister()) {
                                blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerSealToLabel());
                            }
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    // Request a test label and stick it, with no card check.
                    case 33:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                                dbFuncs.sendDbNotify("testlabel");
                                concur.myPause(2000);
                            }

                            stickLabel(false);

                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    // Lift the card from the plate and drop it in the bin.
                    case 34:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                            trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRBlisterPickup());
                            trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBBlisterPickup());
                            bringBlisterToDropOff();
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    // Cases 35 to 45 each run one production method, with the same timer handling.
                    case 35:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            trolleyGoHome();
                            getBlisterFromEOAT(true);
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } catch (DeadBlisterException ex) {
                            log.debug("Somehow got a dead blister during maintenance. Weird...");
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    case 36:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerMinTravel());
                            trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                            trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());

                            dropBlisterOffToSealer();
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    case 38:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            peelLidFromRoll(false);
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    case 39:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            indexLidFromRoll();
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    case 40:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            stickLidOnBlister();
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    // This case restarts the drive timer before the seal move is submitted rather
                    // than cancelling it.
                    case 41:
                        startDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            sealBlister();
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        }
                        break;

                    // Requests a test label only; nothing moves.
                    case 42:
                        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                            dbFuncs.sendDbNotify("testlabel");
                        }
                        break;

                    case 43:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            stickLabel(false);
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    case 44:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                            trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRBlisterPickup());
                            trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBBlisterPickup());
                            getBlisterFromSealerPlate();
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    case 45:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            dropBlisterInOuputBin();
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

                    // Cases 46 to 60, 69, 70 and 72 teach positions: the current P of the named
                    // axes is converted from ticks to inches with each axis's conversion, saved,
                    // and reloaded. An empty reply leaves that coordinate unchanged.
                    case 46:
                        currentFBPos = trolleyFrontBack.getMotorVal("P");
                        currentLRPos = trolleyLeftRight.getMotorVal("P");
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        // The handoff is taught as the FB and LR home positions plus the UD
                        // handoff height, which trolleyGoToBlisterHandoff and the pickup use.
                        if (currentFBPos.length() > 0) {
                            Main.cfg.setTrolleyFBHomePosition(MotorHelperFuncs.convertTicksToInches(currentFBPos, Main.cfg.getTrolleyFBInchConversion()));
                        }

                        if (currentLRPos.length() > 0) {
                            Main.cfg.setTrolleyLRHomePosition(MotorHelperFuncs.convertTicksToInches(currentLRPos, Main.cfg.getTrolleyLRInchConversion()));
                        }

                        if (currentUDPos.length() > 0) {
                            Main.cfg.setTrolleyUDBlisterHandoffPosition(MotorHelperFuncs.convertTicksToInches(currentUDPos, Main.cfg.getTrolleyUDInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Handoff Pickup Position stored to settings file.");

                        break;

                    case 47:
                        currentFBPos = trolleyFrontBack.getMotorVal("P");
                        currentLRPos = trolleyLeftRight.getMotorVal("P");
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        if (currentFBPos.length() > 0) {
                            Main.cfg.setTrolleyFBSealerDropoffPosition(MotorHelperFuncs.convertTicksToInches(currentFBPos, Main.cfg.getTrolleyFBInchConversion()));
                        }

                        if (currentLRPos.length() > 0) {
                            Main.cfg.setTrolleyLRSealerDropoffPosition(MotorHelperFuncs.convertTicksToInches(currentLRPos, Main.cfg.getTrolleyLRInchConversion()));
                        }

                        if (currentUDPos.length() > 0) {
                            Main.cfg.setTrolleyUDSealerDropoffPosition(MotorHelperFuncs.convertTicksToInches(currentUDPos, Main.cfg.getTrolleyUDInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Blister Dropoff Position stored to settings file.");

                        break;

                    case 48:
                        currentFBPos = trolleyFrontBack.getMotorVal("P");
                        currentLRPos = trolleyLeftRight.getMotorVal("P");
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        if (currentFBPos.length() > 0) {
                            Main.cfg.setTrolleyFBLidRollPickupPosition(MotorHelperFuncs.convertTicksToInches(currentFBPos, Main.cfg.getTrolleyFBInchConversion()));
                        }

                        if (currentLRPos.length() > 0) {
                            Main.cfg.setTrolleyLRLidRollPosition(MotorHelperFuncs.convertTicksToInches(currentLRPos, Main.cfg.getTrolleyLRInchConversion()));
                        }

                        if (currentUDPos.length() > 0) {
                            Main.cfg.setTrolleyUDLidRollPosition(MotorHelperFuncs.convertTicksToInches(currentUDPos, Main.cfg.getTrolleyUDInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Lid Roll Pickup Position stored to settings file.");

                        break;

                    case 49:
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        if (currentUDPos.length() > 0) {
                            Main.cfg.setTrolleyUDLidRollIndexSensorPosition(MotorHelperFuncs.convertTicksToInches(currentUDPos, Main.cfg.getTrolleyUDInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Lid Roll Index Start Position stored to settings file.");

                        break;

                    case 50:
                        currentLRPos = trolleyLeftRight.getMotorVal("P");
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        if (currentLRPos.length() > 0) {
                            Main.cfg.setTrolleyLRLidDropoffPosition(MotorHelperFuncs.convertTicksToInches(currentLRPos, Main.cfg.getTrolleyLRInchConversion()));
                        }

                        if (currentUDPos.length() > 0) {
                            Main.cfg.setTrolleyUDLidDropoffPosition(MotorHelperFuncs.convertTicksToInches(currentUDPos, Main.cfg.getTrolleyUDInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Lid Dropoff Position (B and C) stored to settings file.");

                        break;

                    case 51:
                        currentFBPos = trolleyFrontBack.getMotorVal("P");
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        if (currentFBPos.length() > 0) {
                            Main.cfg.setTrolleyFBLabelBrushPosition(MotorHelperFuncs.convertTicksToInches(currentFBPos, Main.cfg.getTrolleyFBInchConversion()));
                        }

                        if (currentUDPos.length() > 0) {
                            Main.cfg.setTrolleyUDLabelBrushPosition(MotorHelperFuncs.convertTicksToInches(currentUDPos, Main.cfg.getTrolleyUDInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Label Brush Position stored to settings file.");

                        break;

                    case 52:
                        currentFBPos = trolleyFrontBack.getMotorVal("P");
                        currentLRPos = trolleyLeftRight.getMotorVal("P");
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        if (currentFBPos.length() > 0) {
                            Main.cfg.setTrolleyFBOutputDropoffPosition(MotorHelperFuncs.convertTicksToInches(currentFBPos, Main.cfg.getTrolleyFBInchConversion()));
                        }

                        if (currentLRPos.length() > 0) {
                            Main.cfg.setTrolleyLROutputDropoffPosition(MotorHelperFuncs.convertTicksToInches(currentLRPos, Main.cfg.getTrolleyLRInchConversion()));
                        }

                        if (currentUDPos.length() > 0) {
                            Main.cfg.setTrolleyUDOutputDropoffPosition(MotorHelperFuncs.convertTicksToInches(currentUDPos, Main.cfg.getTrolleyUDInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Output Start Position stored to settings file.");

                        break;

                    case 53:
                        currentFBPos = trolleyFrontBack.getMotorVal("P");
                        currentLRPos = trolleyLeftRight.getMotorVal("P");
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        if (currentFBPos.length() > 0) {
                            Main.cfg.setTrolleyFBOutputDropoffPosition(MotorHelperFuncs.convertTicksToInches(currentFBPos, Main.cfg.getTrolleyFBInchConversion()));
                        }

                        if (currentLRPos.length() > 0) {
                            Main.cfg.setTrolleyLROutputFinishDropoffPosition(MotorHelperFuncs.convertTicksToInches(currentLRPos, Main.cfg.getTrolleyLRInchConversion()));
                        }

                        if (currentUDPos.length() > 0) {
                            Main.cfg.setTrolleyUDOutputDropoffLiftPosition(MotorHelperFuncs.convertTicksToInches(currentUDPos, Main.cfg.getTrolleyUDInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Output Finish Position stored to settings file.");

                        break;

                    case 54:
                        currentLidSliderPos = lidSlider.getMotorVal("P");

                        if (currentLidSliderPos.length() > 0) {
                            Main.cfg.setLidSliderRetractedPosition(MotorHelperFuncs.convertTicksToInches(currentLidSliderPos, Main.cfg.getLidSliderInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Lid Slider Retracted position stored to settings file.");
                        break;

                    case 55:
                        currentLidSliderPos = lidSlider.getMotorVal("P");

                        if (currentLidSliderPos.length() > 0) {
                            Main.cfg.setLidSliderHomePosition(MotorHelperFuncs.convertTicksToInches(currentLidSliderPos, Main.cfg.getLidSliderInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Lid Slider Present Lid position stored to settings file.");
                        break;

                    case 56:
                        currentSealerPos = blisterSealer.getMotorVal("P");

                        if (currentSealerPos.length() > 0) {
                            Main.cfg.setSealerSealToLabelPosition(MotorHelperFuncs.convertTicksToInches(currentSealerPos, Main.cfg.getSealerInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Sealer seal to label position stored to settings file.");
                        break;

                    case 57:
                        currentSealerPos = blisterSealer.getMotorVal("P");

                        if (currentSealerPos.length() > 0) {
                            Main.cfg.setSealerFinishSealPosition(MotorHelperFuncs.convertTicksToInches(currentSealerPos, Main.cfg.getSealerInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Sealer finish seal position stored to settings file.");
                        break;

                    case 58:
                        currentSealerPos = blisterSealer.getMotorVal("P");

                        if (currentSealerPos.length() > 0) {
                            Main.cfg.setSealerLabelBrushPosition(MotorHelperFuncs.convertTicksToInches(currentSealerPos, Main.cfg.getSealerInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Sealer label brush position stored to settings file.");
                        break;

                    case 59:
                        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                            currentFlipperPos = labelFlipper.getMotorVal("P");

                            if (currentFlipperPos.length() > 0) {
                                Main.cfg.setLabelFlipperLabelPickupPosition(MotorHelperFuncs.convertTicksToInches(currentFlipperPos, Main.cfg.getLabelFlipperInchConversion()));
                            }

                            Main.cfg.storeProperties();
                            reloadXmlValues();
                            log.debug("Label flipper pickup label position stored to settings file.");
                        }
                        break;

                    case 60:
                        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                            currentFlipperPos = labelFlipper.getMotorVal("P");

                            if (currentFlipperPos.length() > 0) {
                                Main.cfg.setLabelFlipperLabelStickPosition(MotorHelperFuncs.convertTicksToInches(currentFlipperPos, Main.cfg.getLabelFlipperInchConversion()));
                            }

                            Main.cfg.storeProperties();
                            reloadXmlValues();
                            log.debug("Label flipper apply label position stored to settings file.");
                        }
                        break;

                    // Records the FB start, raises, moves left/right to the lid dropoff, then
                    // moves front/back by the current lid distance; a later command 62 measures
                    // from the recorded start.
                    case 61:
                        //remember the FB start position, then move by the stored lid distance from the sensor
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        trolleyFBLidIndexStart = trolleyFrontBack.getMotorVal("P");

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidDropoff());

                        trolleyFrontBack.moveToRelativePosition(trolleyFrontBack.getPositiveTravel(), Main.cfg.getTrolleyFBLidDistanceFromSensor(), false);

                        startDriveEnableTimeout();
                        break;

                    case 62:
                        //store the FB distance travelled since the start position remembered above
                        currentFBPos = trolleyFrontBack.getMotorVal("P");

                        // Distance is the gap between the recorded start and the current P in
                        // ticks, whatever their signs. Examples: start -1000 and current 500 give
                        // 1500; start 2000 and current 500 give 1500; start -300 and current -1000
                        // give 700.
                        if (trolleyFBLidIndexStart.length() > 0 && currentFBPos.length() > 0) {
                            int sensorDist = 0;
                            if (Integer.valueOf(currentFBPos) < 0) {
                                if (Integer.valueOf(trolleyFBLidIndexStart) < 0) {
                                    sensorDist = Math.abs(Math.abs(Integer.valueOf(trolleyFBLidIndexStart))
                                            - Math.abs(Integer.valueOf(currentFBPos)));
                                } else {
                                    sensorDist = Math.abs(Math.abs(Integer.valueOf(trolleyFBLidIndexStart))
                                            + Math.abs(Integer.valueOf(currentFBPos)));
                                }
                            } else {
                                if (Integer.valueOf(trolleyFBLidIndexStart) < 0) {
                                    sensorDist = Math.abs(Math.abs(Integer.valueOf(trolleyFBLidIndexStart))
                                            + Math.abs(Integer.valueOf(currentFBPos)));
                                } else {
                                    sensorDist = Math.abs(Math.abs(Integer.valueOf(trolleyFBLidIndexStart))
                                            - Math.abs(Integer.valueOf(currentFBPos)));
                                }
                            }

                            Main.cfg.setTrolleyFBLidDistanceFromSensor(
                                    MotorHelperFuncs.convertTicksToInches(
                                            String.valueOf(sensorDist),
                                            Main.cfg.getTrolleyFBInchConversion()));
                        }

                        log.debug("Starting FB Pos = " + trolleyFBLidIndexStart + "; Current FB Pos = " + currentFBPos);
                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Lid Dropoff (A only) stored to settings file.");
                        break;

                    // Rezeroes up/down first, then front/back and left/right, each with its own
                    // stall-factor and timer handling.
                    case 64:
                        reZeroMaintenanceAxis(2);
                        reZeroMaintenanceAxis(0);
                        reZeroMaintenanceAxis(1);
                        break;

                    // Cases 65 to 67 move the raised trolley to home, sealer dropoff or lid roll
                    // without lowering.
                    case 65:
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBHome());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRHome());

                        startDriveEnableTimeout();
                        break;

                    case 66:
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());
                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBSealerDropoff());

                        startDriveEnableTimeout();
                        break;

                    case 67:
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBLidRollPickup());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidRoll());

                        startDriveEnableTimeout();
                        break;

                    // Full rezero: tasks settled, the three output 4s switched off, then every
                    // present axis homed.
                    case 68:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();
                        trolleyUpDown.sendMotorCommand("O4 0");

                        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                            labelFlipper.sendMotorCommand("O4 0");
                        }

                        blisterSealer.sendMotorCommand("O4 0");

                        rezeroAllMotorsMaint();
                        startDriveEnableTimeout();
                        break;

                    case 69:
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        if (currentUDPos.length() > 0) {
                            Main.cfg.setTrolleyUDHandoffHoldPosition(MotorHelperFuncs.convertTicksToInches(currentUDPos, Main.cfg.getTrolleyUDInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Handoff Hold Position stored to settings file.");

                        break;

                    case 70:
                        currentFBPos = trolleyFrontBack.getMotorVal("P");
                        currentLRPos = trolleyLeftRight.getMotorVal("P");
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        if (currentFBPos.length() > 0) {
                            Main.cfg.setTrolleyFBBlisterPickupPosition(MotorHelperFuncs.convertTicksToInches(currentFBPos, Main.cfg.getTrolleyFBInchConversion()));
                        }

                        if (currentLRPos.length() > 0) {
                            Main.cfg.setTrolleyLRBlisterPickupPosition(MotorHelperFuncs.convertTicksToInches(currentLRPos, Main.cfg.getTrolleyLRInchConversion()));
                        }

                        if (currentUDPos.length() > 0) {
                            Main.cfg.setTrolleyUDBlisterPickupPosition(MotorHelperFuncs.convertTicksToInches(currentUDPos, Main.cfg.getTrolleyUDInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Blister Pickup Position stored to settings file.");

                        break;

                    // Test print: a test label is requested and the sealer's output 4 switched on,
                    // each under its pump or take-up timer.
                    case 71:
                        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                            startMotorPumpTimeouts();
                            dbFuncs.sendDbNotify("testlabel");
                            blisterSealer.sendMotorCommand("O4 1");
                            startTakeUpTimeouts();
                        }
                        break;

                    case 72:
                        currentLRPos = trolleyLeftRight.getMotorVal("P");
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        if (currentLRPos.length() > 0) {
                            Main.cfg.setTrolleyLRLidWiperPosition(MotorHelperFuncs.convertTicksToInches(currentLRPos, Main.cfg.getTrolleyLRInchConversion()));
                        }

                        if (currentUDPos.length() > 0) {
                            Main.cfg.setTrolleyUDLidWiperPosition(MotorHelperFuncs.convertTicksToInches(currentUDPos, Main.cfg.getTrolleyUDInchConversion()));
                        }

                        Main.cfg.storeProperties();
                        reloadXmlValues();
                        log.debug("Trolley Lid Wiper Check position stored to settings file.");

                        break;

                    // Starts the endless trolley test on the executor in trolleyFBTask, so this
                    // callback returns; command 82 stops it.
                    case 81:
                        //start the trolley cycle test in the background
                        resetAllMotorsAndTasks();
                        doTrolleyTest = true;
                        trolleyFBTask = new FutureTask<Boolean>(new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws MotorMoveException {
                                return cycleTestTrolley();
                            }
                        });
                        concur.executeTask(trolleyFBTask, executor);
                        break;

                    // Stops motors with pumps off, cancels tasks including the test, and clears
                    // its flag.
                    case 82:
                        shutdownMotors(true);
                        shutdownTasks();
                        doTrolleyTest = false;
                        break;

                    // Accepted and ignored.
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 37:
                    case 63:
                        break;
                    default:
                        log.debug("Non-Maintenance LSU Command Received while in maintenance mode: " + command);
                        break;
                }
            } catch (MotorMoveException ex) {
                log.error("Motor Move error during maintenance commands.", ex);
            }
        } else {
            //we are not in maintenance mode.
            switch (command) {
                // Cases 0 and 1 fall through to 2: each logs its own name and those after it, and
                // each of the three is queued.
                case 0:
                    log.info("LabelSealer message: LSU_REQUEST_PICKUP received.");

                case 1:
                    log.info("LabelSealer message: LSU_CLEAR_REQUEST received.");

                case 2:
                    log.info("LabelSealer message: LSU_DISENGAGE_REQUEST received.");
                    lsuMsgs.add(command);
                    log.debug("LSU Request received. Adding to recv queue: " + command);
                    break;

                // Dead blister: flagged, and code 2 is queued so a pending wait for the disengage
                // request ends.
                case 3:
                    log.debug("LSU dead blister command received.");
                    deadBlister = true;
                    lsuMsgs.add(2);
                    log.debug("LSU Request received. Adding to recv queue: 2");
                    break;
                default:
                    log.debug("Unhandled LSU Command Received while not in maintenance mode: " + command);
                    break;
            }
        }
    }
    

    /**
     * Per-axis maintenance actions chosen by command, with targetAxis numbered as in
     * moveNegativeMaintenanceAxis; ignored outside maintenance. The double dataval is narrowed to
     * float for the jog moves.
     */
    @Override
    public void LSUdataMessageReceived(int command, int targetAxis, double dataval) {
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
                            movePositiveMaintenanceAxis(targetAxis, (float) dataval);
                            break;
                        case 4:
                            moveNegativeMaintenanceAxis(targetAxis, (float) dataval);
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
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Every alert number is stored in abortState first, including ones with no case here; the
     * switch then acts on the known ones.
     */
    @Override
    public void AlertMessageReceived(int alertNum, String msg) {
        log.debug("AlertMon Message Received: AlertNum=" + String.valueOf(alertNum));
        abortState = alertNum;
        log.info("AbortState is " + String.valueOf(abortState));
        switch (abortState) {
            // Shutdown: full LSUShutdown, then interrupt so a blocked wait in run() ends.
            case 5:
                log.info("Shutdown Alert Received!");
                // Wind all processes down.
                LSUShutdown();
                interrupt();
              break;
            // Stop now: motors stopped with pumps off and run() interrupted; keepGoing is left as
            // it is.
            case 4:
                log.info("Stopnow Alert Received!");
                shutdownMotors(true);
                interrupt();
                break;
            // Resume: signals initialized when leaving maintenance and running when the worker is
            // waiting or already serving; keepGoing true lets run() re-enter its production loop.
            case 1:
                // Resume processing: set the keepgoing flag.
                if (lsuState == LSUProcessState.MAINTENANCE) {
                  sharedMem.sendInitializedSignal(Main.superMonPid);
                  log.debug("Sent Initialized Signal");
                }
                
                if (concur.isWaiting()||keepGoing) {
                  sharedMem.sendSystemRunningSignal(Main.superMonPid);
                  log.debug("System Running Signal was sent.");
                }
                
                keepGoing = true;
                break;
            // Pause: run() is interrupted only while ThreadUtil reports a wait.
            case 6:
                log.info("Received Pause Alert.");
                if (concur.isWaiting())
                    interrupt();
                keepGoing = false;
                if (lsuState == LSUProcessState.MAINTENANCE) {
                  sharedMem.sendSystemPauseSignal(Main.superMonPid);
                  log.debug("Sent System Pause Signal.");
                }
                break;
            // Stop: during power-up the motors are stopped and restarted at once. Outside the
            // three EOAT handshake states a wait in run() is interrupted; inside them the wait
            // ends by message or timeout, and getBlisterFromEOAT then returns false because
            // keepGoing is now false.
            case 7:
                log.info("Received Stop Alert.");
                keepGoing = false;
                if (lsuState == LSUProcessState.POWERING_UP) {
                  shutdownTasks();
                  shutdownMotors(true);
                  startMotors();
                }
                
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
            // E-stop: pumps are cut unless an item is held, tasks cancelled and a wait
            // interrupted. The ready reply goes out now in maintenance; otherwise run() sends it
            // after entering maintenance. All three status checks must pass again.
            case 8:
                keepGoing = false;
                log.info("E-Stop Alert Received!");
                shutdownMotors(!doPumpTimeout);
                shutdownTasks();

                if (concur.isWaiting())
                    interrupt();

                if (lsuState == LSUProcessState.MAINTENANCE) {
                    log.info("Sending ESTOP LSF Ready to bitmon.");
                    msgq.sendBitMonitorEStopCommandMessage(1); // send ESTOP RDY TO LSF.
                    sharedMem.sendSystemStopSignal(Main.superMonPid);
                    log.debug("Sent System Stop Signal");
                } else {
                    // Turn on the ESTOP ready flag.
                    procStatus.setSendEStopReady(true);                        
                }
                procStatus.setLidStackGood(false);
                procStatus.setDropOffClear(false);
                procStatus.setLidWiperGood(false);
                break;
            // Door open request: the lid count is reset and has-lids set, and run()'s maintenance
            // block moves clear and sends the door reply.
            case 9:
                keepGoing = false;
                log.info("LSF Door Open Request Alert Received!");
                try {
                    // Set the Door ready flag.
                    procStatus.setSendDoorReady(true);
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
