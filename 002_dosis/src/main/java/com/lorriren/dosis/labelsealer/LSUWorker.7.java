package com.lorriren.dosis.labelsealer;
import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.motor.Motor;
import com.lorriren.dosis.util.motor.MotorComm;
import com.lorriren.dosis.util.motor.MotorHelperFuncs;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class LSUWorker extends Thread implements Globals, MessageQue.MessageQueCallback {
    static Logger log = null;
    public enum LSUProcessState {START, POWERING_UP, HOMING_MOTORS, ESTOP_RESTART, CHECKING_STATUS, READY_TO_SERVE, GETTING_BLISTER_FROM_EOAT, WAITING_FOR_EOAT_DISENGAGE, WAITING_FOR_EOAT_CLEAR_REQUEST, DROPPING_BLISTER_AT_SEALER, GETTING_LID, PEELING_LID, STICKING_LID, SEALING, PRINTING_LABEL, STICKING_LABEL, GETTING_BLISTER_FROM_SEALER, DROPPING_BLISTER_AT_OUTPUT, MAINTENANCE};
    private LSUProcessState lsuState;
    private LSUProcessState resumeState;

    public volatile int abortState;
    private boolean doingHandoffProcess = false;

    private LidCount lidCount;

    private MessageQue msgq;
    private SharedMem sharedMem;

    private BlockingQueue<Integer> lsuMsgs = new LinkedBlockingQueue<>();

    public MotorComm motorComm;
    private LabelSealerPositions lsuPositions;

    private Motor trolleyFrontBack;
    private Motor trolleyLeftRight;
    private Motor trolleyUpDown;
    private Motor labelFlipper;
    private Motor blisterSealer;
    private Motor lidRoller;
    private Motor lidSlider;

    private ThreadUtil concur;

    /**
     * Moves the state machine to targetState and returns true only if the move was taken. While
     * abortState is 7, no transition is accepted, so callers must check the return value and not
     * assume lsuState changed.
     */
    private boolean changeStateTo(LSUProcessState targetState) {
        boolean retval = false;
        if (abortState != 7 ) {
            // The listed states are the blister-handling steps. When resumeState is set, only that
            // exact step may be entered; any other step in this set is refused, while states
            // outside the set, such as MAINTENANCE or HOMING_MOTORS, still pass.
            if ((targetState == LSUProcessState.GETTING_BLISTER_FROM_EOAT || targetState == LSUProcessState.GETTING_LID ||
                    targetState == LSUProcessState.PEELING_LID ||
                    targetState == LSUProcessState.STICKING_LID || targetState == LSUProcessState.SEALING || targetState == LSUProcessState.PRINTING_LABEL ||
                    targetState == LSUProcessState.GETTING_BLISTER_FROM_SEALER ||
                    targetState == LSUProcessState.DROPPING_BLISTER_AT_OUTPUT || targetState == LSUProcessState.DROPPING_BLISTER_AT_SEALER) &&
                    resumeState != null) {
                // while a resume state is pending, these states can only be entered as the resume state
                if (resumeState == targetState) {
                    // Clearing resumeState here makes the resume one-shot: after the pending step
                    // is entered once, the restriction is lifted for later transitions.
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
     * Pushes the global settings and then the current profile to each drive, in that order for
     * every motor. Drives must already be connected and their parameters loaded from config.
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
        // The label flipper is present only when the printer-and-F-axis setting is "False",
        // compared case-insensitively. Any other value skips it everywhere, and labelFlipper may
        // then stay null, so every use of it must be guarded by the same test.
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
            labelFlipper.setGlobalMotorSettings();
            labelFlipper.setCurrentProfileInMotor();
        }
        blisterSealer.setGlobalMotorSettings();
        blisterSealer.setCurrentProfileInMotor();
    }

    /**
     * Homing uses half of each configured stall factor, presumably for a more sensitive stall
     * detection when running into a hard stop. setNormalStallFactors must be called afterwards to
     * restore the full values for normal moves.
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
     * Restores the full configured stall factors after homing.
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
     * Attaches every motor to the shared serial link, then copies all per-motor settings from
     * config. It must run after the Motor objects are created and before connectMotor, so that
     * each motor connects with its name and limits set.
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
        // Each motor gets the same set of settings: direction, speeds, deadband, inch conversion,
        // safe travel limits, accelerations, currents, stall settings and four inputs. A new
        // setting must be added to every block, including the guarded label flipper block.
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
     * Tests only for presence and leaves the message in the queue, so the same message can be seen
     * by later checks until the queue is cleared.
     */
    private boolean checkMsgQueue(int msgToCheck) {
        boolean retval = false;

        if (lsuMsgs.contains(msgToCheck)) {
            retval = true;
        }

        return retval;
    }

    /**
     * Polls the queue until msgToCheck is present or timeoutMills has passed, sleeping interval ms
     * between checks. The message is not removed. Because the sleep follows even a successful
     * check, a hit still costs one extra interval. For example, timeoutMills 1000 and interval 100
     * gives about eleven checks at most.
     */
    private boolean checkMsgQueue(int msgToCheck, int timeoutMills, int interval) {
        boolean retval = false;
        long timeout = System.currentTimeMillis() + timeoutMills;

        // The comparison uses <=, so a timeout of 0 still allows one check and one pause.
        while (!retval && System.currentTimeMillis() <= timeout) {
            if (lsuMsgs.contains(msgToCheck)) {
                retval = true;
            }
            concur.myPause(interval);
        }
        return retval;
    }

    /**
     * Persists the zero immediately, so a restart does not bring back the old count.
     */
    private void resetLidCount() {
        lidCount.setLidCount("0");
        lidCount.storeProperties();
    }

    private void incrementLidCount() {
        // The count is stored as a string, so it is parsed, incremented and written back, then
        // persisted at once, so the count survives a restart. For example, "41" becomes "42".
        lidCount.setLidCount(String.valueOf(Integer.valueOf(lidCount.getLidCount()).intValue() + 1));
        lidCount.storeProperties();
    }

    /**
     * Reports true once the stored lid count reaches the configured limit. The warning alert is
     * sent only on the transition into the low-lids state, and the shared flag keeps it from
     * repeating on every check. Both values are kept as strings, so a non-numeric value throws
     * NumberFormatException here.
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
     * If a pickup message (0, 1 or 2) is waiting, or a handoff was in progress, a pause message is
     * sent back before the queue is cleared. This way the sender is told to wait instead of having
     * its request dropped without notice.
     */
    private void clearLsuRecieveQueue() {
        if (checkMsgQueue(0) || checkMsgQueue(1) || checkMsgQueue(2) || doingHandoffProcess) {
            log.info("LSU Pickup Request received while in maintenance. Sending pause back to fc.");
            msgq.sendFillCoordinatorMessage(40);
        }
        // The handoff flag is reset together with the queue, so the next run starts with no
        // pending request.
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
        // Any earlier link is closed first, and the 3 s pause gives the port time to be released
        // before it is reopened.
        boolean retval = true;

        try {
            if (motorComm != null) {                                            // if motorComm already init
                motorComm.disconnect();                                         // we need to first disconnect
                concur.myPause(3000);                                           // wait a little bit to ensure we really disconnected
            }
            // Fresh Motor objects replace the old ones, so any state held in the previous objects
            // is lost on reconnect.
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

            // Every motor is tried even after one fails, so the log lists all motors that could
            // not connect. The result is false if any of them failed.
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
}
