package com.lorriren.dosis.labelsealer;
import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.data.DbUtil;
import com.lorriren.dosis.util.motor.AsyncMotorMoveTask;
import com.lorriren.dosis.util.motor.Motor;
import com.lorriren.dosis.util.motor.MotorHelperFuncs;
import com.lorriren.dosis.util.motor.MotorMoveException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Worker thread driving the label sealer's motors.
 */
public class LSUWorker extends Thread implements Globals, MessageQue.MessageQueCallback {
    static Logger log;
    private LSUProcessState lsuState;
    private boolean keepGoing = true;
    private boolean deadBlister = false;
    private MessageQue msgq;
    private BlockingQueue<Integer> lsuMsgs = new LinkedBlockingQueue<>();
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
    private ExecutorService executor;
    private DbUtil dbFuncs = new DbUtil(Main.db.conn);
    private ThreadUtil concur;
    private String trolleyFBLidIndexStart = "";
    private boolean doTrolleyTest = false;

    /**
     * Various process states the LSUWorker can be in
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

    @Override
    public void LSUcommandMessageReceived(int command) {
        String currentFBPos = "";
        String currentLRPos = "";
        String currentUDPos = "";
        String currentLidSliderPos = "";
        String currentFlipperPos = "";
        String currentSealerPos = "";

        log.info("LSU Command message received: " + String.valueOf(command));

        // Every command is interpreted by the current state, so the same number can mean different
        // things: in MAINTENANCE it selects a jog, a routine or a teach step, and otherwise only 0
        // to 3 are acted on.
        if (lsuState == LSUProcessState.MAINTENANCE) {
            try {
                //if we are in maintenance mode, do some maintenance
                switch (command) {
                    case 0:
                    case 1:
                    case 2:
                        //requests are only queued while the worker keeps going
                        if (keepGoing == false) {
                            log.info("LSU Pickup Request received while in maintenance. Sending pause back to fc.");
                            msgq.sendFillCoordinatorMessage(40);
                            break;
                        }

                        // Requests 0 to 2 are still queued in maintenance, for the worker's own
                        // loop to handle.
                        lsuMsgs.add(command);
                        log.debug("LSU Request received. Adding to recv queue: " + command);
                        break;

                    case 4:
                        reloadXmlValues();
                        setMotorParameters();
                        disableMotorDrives(false);
                        break;

                    case 5:
                        //trolley to home, then down to the blister handoff height
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        // The up-down axis goes to home before the horizontal axes move, and drops
                        // to the target height only after they arrive. Each absolute move here
                        // runs before the next line starts, so reordering these lines changes the
                        // path the trolley takes.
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

                    case 9:
                        //trolley moves by the lid distances from the sensor, then down to blister pickup
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());

                        // Relative moves from the current position: left-right goes in its
                        // negative direction and front-back in its positive direction, each by the
                        // configured lid distance from the sensor. Starting from somewhere other
                        // than the sensor position shifts the result by the same amount.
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

                    case 11:
                        //sealer to finish seal, trolley to the output dropoff start
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        // The sealer is moved to its finish-seal position before the trolley
                        // travels to the output.
                        resetMotorAndTask(blisterSealerTask, blisterSealer);
                        blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerFinishSeal());

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());
                        trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBOutputDropoff());

                        // Up-down is lowered before the final left-right move, so the last stretch
                        // is made at dropoff height.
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

                        // The same as 11 except for the lift height and the finishing left-right
                        // position.
                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDOutputDropoffLift());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLROutputFinishDropoff());

                        startDriveEnableTimeout();
                        break;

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

                    case 15:
                        startDriveEnableTimeout();
                        resetMotorAndTask(lidSliderTask, lidSlider);
                        resetMotorAndTask(lidRollerTask, lidRoller);
                        prepLidRoll();
                        break;

                    case 16:
                        startDriveEnableTimeout();
                        resetMotorAndTask(blisterSealerTask, blisterSealer);
                        // Unlike the trolley jogs, the sealer and flipper moves run as futures on
                        // the executor, so this callback returns without waiting for the move to
                        // end.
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
                        // The label flipper and printer are used only when the PrinterAndFAxisGone
                        // setting equals "False", in any letter case. Any other value, including
                        // empty, skips them.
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

                    case 21:
                        // "O4 1" and "O4 0" are raw commands to the drive. This pair sets output 4
                        // on the up-down drive on and off; 27 and 28 do the same on the flipper
                        // drive.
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

                    case 29:
                        //full cycle: take blister, drop at sealer, lid, label and output
                        cancelDriveEnableTimeout();
                        // Full cycle. Each stage runs only if the one before it reported success,
                        // so a false return stops the cycle where it is, with the axes left at
                        // that stage's position.
                        resetAllMotorsAndTasks();

                        try {
                            trolleyGoHome();

                            // The sealer is sent to its minimum travel and the trolley raised and
                            // moved to the sealer's left-right position before the blister is
                            // dropped off.
                            if (getBlisterFromEOAT(true)) {
                                blisterSealer.moveToAbsolutePosition(
                                        lsuPositions.getBlisterSealerMinTravel());
                                trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                                trolleyLeftRight.moveToAbsolutePosition(
                                        lsuPositions.getTrolleyLRSealerDropoff());

                                if (dropBlisterOffToSealer() && peelLidFromRoll(true) && stickLidOnBlister()) {

                                    blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerSealToLabel());
                                    if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                                        // A "testlabel" database notification is sent, then a
                                        // fixed 2000 ms pause before the label is stuck.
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

                    case 31:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            // Peeling and then indexing are two steps, so command 38 and command
                            // 39 can each run one of them alone.
                            peelLidFromRoll(false);
                            indexLidFromRoll();
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        } finally {
                            startDriveEnableTimeout();
                        }
                        break;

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

                    case 41:
                        startDriveEnableTimeout();
                        resetAllMotorsAndTasks();

                        try {
                            sealBlister();
                        } catch (MotorMoveException ex) {
                            log.error("Error during maintenance move", ex);
                        }
                        break;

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

                    case 46:
                        // Teach commands 46 to 72 read each axis's raw position ("P") as ticks,
                        // convert it to inches with that axis's conversion factor, save the
                        // settings file and reload the positions, so later moves use the new value
                        // at once. An empty reading leaves that setting unchanged, but the file is
                        // still saved and reloaded.
                        currentFBPos = trolleyFrontBack.getMotorVal("P");
                        currentLRPos = trolleyLeftRight.getMotorVal("P");
                        currentUDPos = trolleyUpDown.getMotorVal("P");

                        if (currentFBPos.length() > 0) {
                            Main.cfg.setTrolleyFBHomePosition(MotorHelperFuncs.convertTicksToInches(currentFBPos, Main.cfg.getTrolleyFBInchConversion()));
                        }

                        if (currentLRPos.length() > 0) {
                            Main.cfg.setTrolleyLRHomePosition(MotorHelperFuncs.convertTicksToInches(currentLRPos, Main.cfg.getTrolleyLRInchConversion()));
                        }

                        if (currentUDPos.length() > 0) {
                            // The up-down reading taught here is stored as the blister handoff
                            // height, not a home height.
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
                            // Command 53 writes the same front-back output dropoff setting as
                            // command 52. Whichever of the two runs last decides that value.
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

                    case 61:
                        //remember the FB start position, then move by the stored lid distance from the sensor
                        cancelDriveEnableTimeout();
                        resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
                        resetMotorAndTask(trolleyLRTask, trolleyLeftRight);
                        resetMotorAndTask(trolleyUDTask, trolleyUpDown);

                        // The raw tick reading is kept as text. Command 62 subtracts it from the
                        // later reading to measure how far the trolley was jogged.
                        trolleyFBLidIndexStart = trolleyFrontBack.getMotorVal("P");

                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidDropoff());

                        // This move is relative to wherever the front-back axis now stands, by the
                        // stored lid distance. A second 61 therefore starts from the new place and
                        // overwrites the remembered start.
                        trolleyFrontBack.moveToRelativePosition(trolleyFrontBack.getPositiveTravel(), Main.cfg.getTrolleyFBLidDistanceFromSensor(), false);

                        startDriveEnableTimeout();
                        break;

                    case 62:
                        //store the FB distance travelled since the start position remembered above
                        currentFBPos = trolleyFrontBack.getMotorVal("P");

                        // Both readings must be non-empty. trolleyFBLidIndexStart stays empty
                        // until command 61 has run, so a 62 sent first only stores and reloads the
                        // settings unchanged.
                        if (trolleyFBLidIndexStart.length() > 0 && currentFBPos.length() > 0) {
                            // sensorDist is the tick distance between the two readings, whatever
                            // their signs. Start -500 and current 300 give 500 + 300 = 800. Start
                            // 200 and current 900 give |200 - 900| = 700. Start -200 and current
                            // -900 also give 700. The result is never negative, so the direction
                            // of travel is lost.
                            int sensorDist = 0;
                            // Integer.valueOf throws NumberFormatException on a reading that is
                            // not a plain integer. Only MotorMoveException is caught here, so that
                            // exception leaves this method.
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

                    case 64:
                        // The axes are re-zeroed in this order: 2, then 0, then 1.
                        reZeroMaintenanceAxis(2);
                        reZeroMaintenanceAxis(0);
                        reZeroMaintenanceAxis(1);
                        break;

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

                    case 68:
                        cancelDriveEnableTimeout();
                        resetAllMotorsAndTasks();
                        // Output 4 is switched off on the up-down, flipper and sealer drives
                        // before every motor is re-zeroed.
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

                    case 71:
                        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                            // Pump and take-up timeouts are started around the test label and the
                            // sealer output.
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

                    case 81:
                        //start the trolley cycle test in the background
                        resetAllMotorsAndTasks();
                        doTrolleyTest = true;
                        // The cycle test runs on the executor in the trolleyFBTask slot, so this
                        // callback returns while it runs. Command 82 clears doTrolleyTest after
                        // shutting down the motors and tasks.
                        trolleyFBTask = new FutureTask<Boolean>(new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws MotorMoveException {
                                return cycleTestTrolley();
                            }
                        });
                        concur.executeTask(trolleyFBTask, executor);
                        break;

                    case 82:
                        shutdownMotors(true);
                        shutdownTasks();
                        doTrolleyTest = false;
                        break;

                    // These commands are recognised in maintenance and do nothing here; they are
                    // kept apart from the default so they are not logged as non-maintenance
                    // commands.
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
                case 0:
                    log.info("LabelSealer message: LSU_REQUEST_PICKUP received.");

                case 1:
                    log.info("LabelSealer message: LSU_CLEAR_REQUEST received.");

                case 2:
                    log.info("LabelSealer message: LSU_DISENGAGE_REQUEST received.");
                    // lsuMsgs is unbounded, so add never blocks this callback; duplicates are
                    // queued as separate entries and are handled once each.
                    lsuMsgs.add(command);
                    log.debug("LSU Request received. Adding to recv queue: " + command);
                    break;

                case 3:
                    log.debug("LSU dead blister command received.");
                    deadBlister = true;
                    // A dead blister is queued as a plain disengage request (2); the deadBlister
                    // flag set just above is the only thing that tells the consumer it was a dead
                    // blister. Set the flag before the add so the consumer cannot take the 2 and
                    // read the flag before it is true.
                    lsuMsgs.add(2);
                    log.debug("LSU Request received. Adding to recv queue: 2");
                    break;
                default:
                    log.debug("Unhandled LSU Command Received while not in maintenance mode: " + command);
                    break;
            }
        }
    }
}
