package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.data.DbUtil;
import com.lorriren.dosis.util.motor.AsyncMotorMoveTask;
import com.lorriren.dosis.util.motor.Motor;
import com.lorriren.dosis.util.motor.MotorHelperFuncs;
import com.lorriren.dosis.util.motor.MotorMoveException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

/**
 * Worker thread driving the label sealer through LSUProcessState; maintenance helpers address axes
 * by index 0-8, where 3, 4 and 7 have no travel limits stored and any other index is only logged.
 */
public class LSUWorker extends Thread implements Globals, MessageQue.MessageQueCallback {

    static Logger log;
    public enum LSUProcessState {
        START
        , POWERING_UP
        , HOMING_MOTORS
        , ESTOP_RESTART
        , CHECKING_STATUS
        , READY_TO_SERVE
        , GETTING_BLISTER_FROM_EOAT
        , WAITING_FOR_EOAT_DISENGAGE
        , WAITING_FOR_EOAT_CLEAR_REQUEST
        , DROPPING_BLISTER_AT_SEALER
        , GETTING_LID
        , PEELING_LID
        , STICKING_LID
        , SEALING
        , PRINTING_LABEL
        , STICKING_LABEL
        , GETTING_BLISTER_FROM_SEALER
        , DROPPING_BLISTER_AT_OUTPUT
        , MAINTENANCE
    }
    
    /**
     * lsuState is the step in progress; resumeState records where an interrupted cycle should pick
     * up, and null means start fresh on the next cycle.
     */
    private LSUProcessState lsuState, resumeState;
    private LabelSealerStatus procStatus;
    private MessageQue msgq;
    private LabelSealerPositions lsuPositions;
    private Motor trolleyFrontBack, trolleyLeftRight, trolleyUpDown, labelFlipper, blisterSealer, lidRoller, lidSlider;
    private FutureTask<Boolean> trolleyFBTask, trolleyLRTask, trolleyUDTask, labelFlipperTask, blisterSealerTask, lidRollerTask, lidSliderTask;
    private ExecutorService executor;
    private DbUtil dbFuncs = new DbUtil(Main.db.conn);
    private ThreadUtil concur;
    private String currentFillId = "";
    /**
     * Set when the sealer plate input reads 0 after a lid step, so the current blister is
     * abandoned and the caller can move on to the next one.
     */
    private boolean goToTheNextScript = false;

    /**
     * Saves the axis' current position as its minimum safe travel in inches. If the "P" value
     * comes back empty the old limit stays, but properties are still stored and reloaded.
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

                // The F axis is only touched when the printer and F axis are present; any other
                // value, including "True", skips it without storing anything.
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

                // This message says "min" for every path through the default case; the max setter
                // uses the same text.
                log.debug("Unknown axis asked to set min safe travel position.");
        }
    }

    /**
     * Mirror of setMinMaintenanceAxis that records the current position as the axis' maximum safe
     * travel.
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
     * Starts an asynchronous move of one axis to its max travel and returns without waiting; the
     * new task replaces the field so a later stop can cancel it.
     */
    private void moveMaxMaintenanceAxis(int whichAxis) throws MotorMoveException {

        switch (whichAxis) {
            case 0: // A Axis

                // The drive enable timeout is started before the move, so a drive left enabled
                // after maintenance gets switched off later.
                startDriveEnableTimeout();
                // Clears the previous task and motor state before a new move is queued, so two
                // moves are never left pending on the same motor.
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

                // The lid roller has no max travel; this index does nothing here.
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
     * Cancels the axis' pending move task with interrupt, if one was ever started, then stops the
     * motor directly, because cancelling the task alone does not halt hardware already moving.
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
     * Starts an asynchronous move of one axis to its home position. Unlike the other axes, the lid
     * slider goes to position "0" and not to a configured home.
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
     * Re-homes a single axis. The drive timeout is cancelled first so it cannot disable the drive
     * partway through homing. Homing stall factors are set before the move and the normal ones are
     * restored afterwards, so regular moves never run with the homing values.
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

                // The lid roller has no home routine; only its counters are reset.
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
     * One full cycle for a blister: take it from the EOAT, drop it on the sealer, peel and stick a
     * lid, seal, label, and carry it to the output. Returns true on completion and also when a
     * dead blister is found. Whenever changeStateTo refuses a step, resumeState decides whether
     * the cycle stops here and where the next call will continue.
     */
    private boolean sealAndLabelBlister() {

        boolean retval = false;

        // Cleared at the start so the request is not reported complete while this cycle is still
        // running.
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
                // A refused state change while resumeState is null is treated as a stop request;
                // with a resume state set, the EOAT step is skipped and the cycle continues.
                if (resumeState == null) {
                    log.info("Did not change to getting blister from eoat");

                    return retval;
                }
            }

            // When resuming at the sealer drop, the trolley is raised to UD home before going to
            // the handoff, so the blister is picked up again from there.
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
                // Stop requested after the blister is held: lower the sealer, lift, move over the
                // sealer and drop the blister, so a restart begins at lid peeling.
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

                    // I2 on the sealer motor is read as the blister-present input; 0 means no
                    // blister, so the cycle gives up instead of retrying the peel. A non-numeric
                    // reply throws NumberFormatException here, which this try does not catch.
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



            // Lid sticking runs only when nothing is pending; a resume state set by a refused peel
            // step skips straight to sealing.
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

                if (!isLabelGone()) {

                    log.error("A label is on the printer before it should be. Unable to label card.");
                    msgq.sendAlertMonitorFatalMessage(40013);
                    resumeState = null;
                    return retval;
                }

                try {

                    // A fill id that is empty, non-numeric or at most 0 marks a dead blister. It
                    // gets a dead blister label notification instead of a status update, and no
                    // wait follows for the label.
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

                // Without the printer and F axis the label step is skipped entirely, so the
                // request moves from Sealed straight to Labeled and no wait for a notify takes
                // place.
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("True")) {
                    notifyWait = false;
                    dbFuncs.updateFillRequestStatus("Sealed", "Labeled");
                }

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

            // When resuming at the pickup, the trolley is positioned over the sealer pickup before
            // bringBlisterToDropOff runs.
            if (resumeState == LSUProcessState.GETTING_BLISTER_FROM_SEALER) {

                trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRBlisterPickup());
                trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBBlisterPickup());
            }

            // The state is set directly and not through changeStateTo, so a stop request cannot
            // leave a sealed blister sitting on the plate.
            resumeState = null;
            lsuState = LSUProcessState.GETTING_BLISTER_FROM_SEALER;

            if (bringBlisterToDropOff()) {

                log.info("Wow! You made it all the way through. Give yourself a pat on the back! You deserve it.");
                dbFuncs.completeFillRequest("Normal");
                retval = true;
            }
            else {
                log.error("Unable to drop off blister to output bin.");
            }

        }
        catch (MotorMoveException mex) {

            // A motor failure records where to resume and raises an alert; the cycle reports
            // failure.
            retval = false;
            setResumeStateOnMotorFail();
            log.error("Failure! Motor Movement error! See log for details.", mex);
            sendMotorFailAlert(mex);
        }
        catch (DeadBlisterException dbex) {
            // Dead blister: mark the drop off bin as not clear.
            retval = true;
            resumeState = null;
            procStatus.setDropOffClear(false);
            log.info("Dead Blister found. Please remove.", dbex);
        }

        return retval;
    }

}
