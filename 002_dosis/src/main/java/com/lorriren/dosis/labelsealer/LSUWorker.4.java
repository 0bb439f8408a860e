package com.lorriren.dosis.labelsealer;
import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.motor.AsyncMotorHomeTask;
import com.lorriren.dosis.util.motor.AsyncMotorMoveTask;
import com.lorriren.dosis.util.motor.Motor;
import com.lorriren.dosis.util.motor.MotorHelperFuncs;
import com.lorriren.dosis.util.motor.MotorMoveException;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

/**
 * The LSUWorker is the thread that does the work for the label sealer unit.
 */
public class LSUWorker extends Thread implements Globals, MessageQue.MessageQueCallback {

    static Logger log;
    private LabelSealerPositions lsuPositions = null;
    private LSUProcessState resumeState = null;
    /** Motor that moves the trolley front to back. */
    private Motor trolleyFrontBack = null;
    /** Motor that moves the trolley left to right. */
    private Motor trolleyLeftRight = null;
    /** Motor that moves the trolley up and down. */
    private Motor trolleyUpDown = null;
    /** Motor that moves the label. */
    private Motor labelFlipper = null;
    /** Motor that controls the sealing plate. */
    private Motor blisterSealer = null;
    /** Motor that rolls the lid supply. */
    private Motor lidRoller = null;
    /** Motor that slides the lids on the roll. */
    private Motor lidSlider = null;
    /** Shared memory for the LSU. */
    private SharedMem sharedMem = null;
    /** Shared memory for the Labeler. */
    private SharedMem labelSharedMem = null;
    private FutureTask<Boolean> labelFlipperTask = null;
    private FutureTask<Boolean> blisterSealerTask = null;
    private ExecutorService executor = null;
    private LabelSealerStatus procStatus = null;
    /** Messaging Subsystem */
    private MessageQue msgq = null;
    private ThreadUtil concur = null;
    private String dbErrorStatus = "Seal Error";
    private String currentFillId = "";
    private boolean doPumpTimeout = false;

    /**
     * Drops the blister held by the trolley off on the sealer plate.
     *
     * @return true if the blister was successfully dropped off.
     * @exception MotorMoveException
     */
    private boolean dropBlisterOffToSealer() throws MotorMoveException {

        boolean retval = false;

        this.dbErrorStatus = "Sealer Plate Dropoff Error";
        try {
            // The trolley vacuum sensor I2 is checked before the move and again after arriving at
            // the sealer, so a blister lost in transit is told apart from one never picked up.
            if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 1) {

                // Safe travel is flagged before the front/back move toward the sealer.
                sharedMem.setLSUSafeTravel(true);

                trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBSealerDropoff());

                if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 1) {

                    trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDSealerDropoff());

                    //Blister is good so drop the thing off.
                    trolleyUpDown.sendMotorCommand("O4 0");

                    doPumpTimeout = false;

                    // The pause lets vacuum release before the trolley lifts. The value is parsed
                    // with Integer.valueOf, so a non-numeric setting is caught below and returns
                    // false.
                    concur.myPause(Integer.valueOf(Main.cfg.getLSUTrolleyPumpSealerPause()));
                    //trolley in or out
                    if (Main.cfg.getUseTrolleyModifiedGoHome().equalsIgnoreCase("TRUE")) {
                        trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                    }
                    if (Integer.valueOf(blisterSealer.getMotorVal("I2")).intValue() == 1) {
                        //let's be doubly sure it is there. 

                        if (Main.cfg.getUseTrolleyModifiedGoHome().equalsIgnoreCase("FALSE")) {
                            trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
                        }


                        // The sealer plate sensor already reads the blister, so the trolley still
                        // reading I2 means the pickup did not release cleanly.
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

        boolean retval = false;


        try {
            //if there is a lid blocking the sensor try to fix that.
            if (Integer.valueOf(lidRoller.getMotorVal("I1")).intValue() == 0) {

                //back off any lids that may be in the way.
                lidSlider.moveToAbsolutePosition(lsuPositions.getLidSliderHome());
                // Counters are zeroed before the present move so the absolute target is measured
                // from the current roll position.
                lidRoller.zeroCounters();

                try {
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

    private boolean indexLidFromRoll() throws MotorMoveException {
        boolean retval = false;

        try {
            //move the trolley down in the sensor.
            trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLidRollIndexSensor());

            //set the custom IO sensor.
            trolleyFrontBack.sendMotorCommand("S1=0,0,0");
            trolleyFrontBack.sendMotorCommand("S2=1,0,0");

            // Homing against the temporary sensor stops the trolley at the lid edge; a false
            // result means the edge was never found within the search.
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

        String motorCmd = "";
        boolean retval = false;

        this.dbErrorStatus = "Lid Peel Error";

        trolleyGoToLidsOnRoll();

        try {
            // When indexing, a lid is peeled only if a blister is already on the sealer plate.
            // Clearing resumeState means the step is not retried on resume.
            if (indexLid && Integer.valueOf(blisterSealer.getMotorVal("I2")).intValue() == 0) {
                log.error("No blister sensed on sealer plate. Don't peel the lid!");
                resumeState = null;
                retval = false;
                return retval;
            }
            // The flipper homing is started only when the printer and F axis are present; the
            // later wait on labelFlipperTask is guarded by the same check.
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                if (this.labelFlipper.getPositiveTravel().equals("-")) {
                    motorCmd = "HM 3";
                } else {
                    motorCmd = "HM 1";
                }


                //home the vacuum gripper while we are at it.
                labelFlipper.zeroCounters();
                labelFlipperTask = new FutureTask<Boolean>(new AsyncMotorHomeTask(labelFlipper, Main.cfg.getLabelFlipperHomingMaxVelocity(),
                        Main.cfg.getLabelFlipperHomingCreepVelocity(),
                        Main.cfg.getLabelFlipperHomingBumpDistance(),
                        motorCmd, "I1",
                        Main.cfg.getLabelFlipperHomingBackoffDistance(),
                        Main.cfg.getLabelFlipperHomingUseMidSensor()));
                concur.executeTask(labelFlipperTask, executor);
            }
            // The lid roll is prepared only when its sensor I1 reads 0; prepLidRollForPeel returns
            // false immediately when I1 already reads 1.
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

            if (Integer.valueOf(lidRoller.getMotorVal("I1")).intValue() == 1) {

                //start peeling.
                doPumpTimeout = true;
                // Output 4 on the up/down motor drives the trolley vacuum pump; it stays on until
                // the lid is dropped on the blister. doPumpTimeout marks the pump as running.
                trolleyUpDown.sendMotorCommand("O4 1");

                // Hold current is raised so the trolley can push into the lid roll.
                trolleyUpDown.sendMotorCommand("HC " + Main.cfg.getTrolleyUDPushingHoldCurrent());

                trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDLidRoll());

                //pause to let the pulley move a bit
                concur.myPause(700);


                //retract the slider
                try {
                    lidSlider.moveToAbsolutePosition(lsuPositions.getLidSliderRetracted());
                } catch (MotorMoveException ex) {

                    //don't completely bail if only we timed out on the last move.
                    //sometimes it isn't there.
                    if (Integer.valueOf(lidSlider.getMotorVal("I2")).intValue() == 0) {
                        throw ex;
                    }
                }

                trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());

                if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 0) {
                    log.error("Unable to retrieve lid from roll.");
                    retval = false;
                    log.info("RX-TRACE: ["+this.currentFillId+"] was unable to retrieve a lid from the roll.");
                    msgq.sendAlertMonitorFatalMessage(40023);
                    this.sharedMem.setLSUHasLids(false);
                    return retval;
                }
                if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                    // Waits up to 40 for the homing task started at the top of this method, so the
                    // flipper homes in parallel with the lid peel.
                    if (!concur.getTaskResult(labelFlipperTask, 40L)) {
                        throw new MotorMoveException("Failure! Could not find home for labelflipper", labelFlipper.getMotorVal("P"), "HM 3", labelFlipper);
                    }

                    // With the mid sensor in use the homing task's own position is kept; otherwise
                    // counters are zeroed and the home switch is checked again.
                    if (Main.cfg.getLabelFlipperHomingUseMidSensor().equalsIgnoreCase("FALSE")) {
                        labelFlipper.zeroCounters();
                    }

                    if (Main.cfg.getLabelFlipperHomingUseMidSensor().equalsIgnoreCase("FALSE")) {
                        if (!labelFlipper.checkHomeSwitch(Main.cfg.getLabelFlipperHomingBumpDistance())) {
                            throw new MotorMoveException("Failure! Could not find home for labelFlipper", labelFlipper.getMotorVal("P"), "CheckHomeSwitch", labelFlipper);
                        }
                    }
                }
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

        boolean retval = false;
        boolean failAnyway = false;

        // The flipper is sent home asynchronously; nothing in this method waits for that task.
        if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {

            labelFlipperTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(labelFlipper, lsuPositions.getLabelFlipperHome()));
            concur.executeTask(labelFlipperTask, executor);
        }

        try {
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

            doPumpTimeout = false;
            //sleep for safe measure
            concur.myPause(Integer.valueOf(Main.cfg.getLSUTrolleyPumpSealerPause()));

            trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());

            // I2 reading 0 after lifting means the lid left the trolley; reading 1 means it is
            // stuck to the trolley.
            if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")).intValue() == 0) {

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
     * A missing blister only logs and clears resumeState. No alert is raised and nothing is
     * returned, so callers cannot tell the difference.
     */
    private void sealBlister() throws MotorMoveException {

        this.dbErrorStatus = "Seal Error";
        if (Integer.valueOf(blisterSealer.getMotorVal("I2")).intValue() == 0) {
            log.error("No blister sensed on sealer plate. Nothing to seal!");
            resumeState = null;
        } else {

            // The seal move runs asynchronously; stickLabel later issues a blocking move to the
            // same seal position.
            blisterSealerTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(blisterSealer, lsuPositions.getBlisterSealerSealToLabel()));
            concur.executeTask(blisterSealerTask, executor);
            log.info("RX-TRACE: ["+this.currentFillId+"] has been physically sealed by the Packaging Unit.");
        }
    }

    private boolean stickLabel(boolean waitForNotify) throws MotorMoveException {

        boolean retval = false;
        boolean labelInTransit = false;
        boolean labelSensed = false;
        this.dbErrorStatus = "Label Error";

        int retries = 0;

        // The sealer is moved to the seal position before the label is applied, so the
        // asynchronous seal move has completed or been repeated by this point.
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
                // Alert codes are chosen by cause: out of labels first, then printhead up,
                // otherwise a generic label timeout.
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



            // The label steps are skipped, and the label counts as sensed, only when label
            // printing is disabled and the printer and F axis are marked gone; any other
            // combination runs the flipper pickup.
            if (!Main.cfg.getDisableLabelPrinting().equalsIgnoreCase("False")
                    && !Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                labelSensed = true;
            } else {


                // Output 4 on the sealer is switched on together with the take-up timeouts before
                // the flipper picks the label.
                blisterSealer.sendMotorCommand("O4 1");
                startTakeUpTimeouts();
                DecimalFormat threePlaces = new DecimalFormat("0.000");
                String targetLocation = "";

                labelInTransit = true;
                labelFlipper.sendMotorCommand("O4 1");

                //move the label gripper down and back up to pick up the label.

                labelFlipper.moveToAbsolutePosition(lsuPositions.getLabelFlipperLabelPickup());
                //sleep for a second to make sure the label has been stuck.
                concur.myPause(1000);
                labelFlipper.moveToAbsolutePosition(lsuPositions.getLabelFlipperHome());
                // At most four extra pickup attempts are made; the flipper returns home after each
                // one so its I2 sensor is read at the home position.
                while (Integer.valueOf(labelFlipper.getMotorVal("I2")).intValue() == 0
                        && retries < 4) {

                    //move and retry to find that label
                    retries++;
                    // Retry n lowers the pickup target by n*0.03 inches converted to ticks, so
                    // four retries reach 0.03, 0.06, 0.09 and 0.12 inches below the configured
                    // pickup position; the inch value is formatted to three decimals before
                    // conversion.
                    targetLocation = String.valueOf(Integer.valueOf(lsuPositions.getLabelFlipperLabelPickup()).intValue()
                            - Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(threePlaces.format(Double.valueOf(retries * 3).doubleValue() * 0.01),
                                    labelFlipper.getInchConversion())).intValue());
                    labelFlipper.moveToAbsolutePosition(targetLocation);
                    //pause to make sure the label has been stuck.
                    concur.myPause(1500);
                    labelFlipper.moveToAbsolutePosition(lsuPositions.getLabelFlipperHome());
                }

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
                // With TurnOffLabelPumpEarly FALSE the sealer finishes before the flipper pump is
                // released; with TRUE the pump is released first. Any other value skips the
                // finish-seal move entirely.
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

                // The order request is marked complete only after a sensed label has been stuck.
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
            // The flipper pump is switched off on every normal return path, including after it was
            // already switched off above.
            labelFlipper.sendMotorCommand("O4 0");
        }
        return retval;
    }
}
