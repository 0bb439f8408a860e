package com.lorriren.dosis.labelsealer;
import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.motor.AsyncMotorMoveRelativeTask;
import com.lorriren.dosis.util.motor.AsyncMotorMoveTask;
import com.lorriren.dosis.util.motor.Motor;
import com.lorriren.dosis.util.motor.MotorHelperFuncs;
import com.lorriren.dosis.util.motor.MotorMoveException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

public class LSUWorker extends Thread implements Globals,
		MessageQue.MessageQueCallback {

	static Logger log;

	private LSUProcessState lsuState;
	private LSUProcessState resumeState;

	private MessageQue msgq;
	private SharedMem sharedMem;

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
	/**
	 * The status reported on error. Each stage overwrites it before it starts.
	 */
	private String dbErrorStatus = "Seal Error";
	private ThreadUtil concur;

	/**
	 * Id of the blister now in process, used only in trace log lines. It is empty when none is
	 * held.
	 */
	private String currentFillId = "";

	public enum LSUProcessState {
		START, POWERING_UP, HOMING_MOTORS, ESTOP_RESTART, CHECKING_STATUS, READY_TO_SERVE, GETTING_BLISTER_FROM_EOAT, WAITING_FOR_EOAT_DISENGAGE, WAITING_FOR_EOAT_CLEAR_REQUEST, DROPPING_BLISTER_AT_SEALER, GETTING_LID, PEELING_LID, STICKING_LID, SEALING, PRINTING_LABEL, STICKING_LABEL, GETTING_BLISTER_FROM_SEALER, DROPPING_BLISTER_AT_OUTPUT, MAINTENANCE
	};

	/**
	 * Returns true only when the trolley holds a blister and the sealer plate reads empty. It sets
	 * the error status used on failure.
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
			labelFlipperTask = new FutureTask<Boolean>(
					new AsyncMotorMoveTask(labelFlipper, lsuPositions
							.getLabelFlipperHome()));
			concur.executeTask(labelFlipperTask, executor);
		}

		// Check to see if the output bin is full. If it is, then pause until it
		// is clear.
		while (checkOutputBinFull()) {
			outputPause = true;
			concur.myPause(2000);
		}

		// Output bin was full, wait until someone clears the bin.
		if (outputPause) {
			// The extra 5 seconds runs only if the bin was full at least once, giving time to
			// finish clearing it before the trolley moves.
			concur.myPause(5000);
		}

		// Switch on trolley output 4 before picking up the blister.
		trolleyUpDown.sendMotorCommand("O4 1");

		// Move up to get the blister. Hesitate and then move back home.
		trolleyUpDown.moveToAbsolutePosition(lsuPositions
				.getTrolleyUDBlisterPickup());
		// The pause at pickup height gives the trolley time to take hold of the blister before it
		// moves back home.
		concur.myPause(700);
		trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());

		// Check for presence of blister. If we don't get it then let's try
		// again.
		try {
			// Retries only while the trolley reads 0 on I2, with at most three extra pickup
			// attempts. A non-numeric motor reply throws NumberFormatException, which is caught
			// below and makes the method return false.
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
				// A blister on the trolley while the sealer plate still reads 1 on I2 is treated
				// as a lid picked up without its blister, which is a fatal alert rather than a
				// success.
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

	private void runLabelAcrossRoller() throws MotorMoveException {

		// Target is the label brush position plus the smoothing distance converted to ticks, so
		// the later relative move by the same distance in the positive direction ends at the brush
		// position. For example, a brush position of 5000 with a conversion giving 800 ticks
		// starts the sweep at 5800.
		String targetLocation = String.valueOf(Integer.valueOf(
				lsuPositions.getTrolleyFBLabelBrush()).intValue()
				+ Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(
						Main.cfg.getTrolleyFBLabelSmoothDistance(),
						trolleyFrontBack.getInchConversion())).intValue());

		// The trolley is raised to home and the sealer moved to its brush position before any
		// front/back travel, so the trolley does not sweep across at pickup height.
		trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
		blisterSealer.moveToAbsolutePosition(lsuPositions
				.getBlisterSealerLabelBrush());
		trolleyFrontBack.moveToAbsolutePosition(targetLocation);
		trolleyUpDown.moveToAbsolutePosition(lsuPositions
				.getTrolleyUDLabelBrush());
		// This relative move covers the same smoothing distance the start point was offset by, so
		// the label is drawn across the roller over that whole distance.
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
	 * Requires I2 on the trolley to read 1 at entry, meaning a blister is held. Otherwise it
	 * alerts and returns false without moving.
	 */
	private boolean dropBlisterInOuputBin() throws MotorMoveException {
		boolean retval = false;
		boolean dropoffGood = false;

		try {
			// First check to see if we should be here.
			if (Integer.valueOf(trolleyUpDown.getMotorVal("I2")) == 1) {

				// Order matters: the trolley drops to the drop-off height, travels front/back then
				// left/right, lifts, and finishes the left/right move, which releases the blister
				// over the bin.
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

				// If I2 still reads 1 after the drop-off motion, the blister may still be on the
				// trolley. Output 4 is switched off and I2 is checked twice more, 700 ms and then
				// 2 s later, before this counts as stuck.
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
				trolleyUpDown.moveToAbsolutePosition(lsuPositions
						.getTrolleyUDHome());

				// After returning home, I2 must read 0. A 1 here means the blister came back with
				// the trolley.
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
					// The fill id is cleared only on a successful drop-off, so failure trace lines
					// still name the blister.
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
		boolean retval = false;

		// Short-circuit: the drop-off runs only if the pickup from the sealer plate succeeded.
		if (getBlisterFromSealerPlate() && dropBlisterInOuputBin())
			retval = true;

		// Switch off the sealer's output 4 whatever the outcome.
		blisterSealer.sendMotorCommand("O4 0");

		return retval;
	}

	/**
	 * Reads I3 on the sealer motor, where 1 means full, and always publishes the result to shared
	 * memory. A non-numeric reply counts as not full.
	 */
	private boolean checkOutputBinFull() {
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
	 * True only when the sealer reads 0 on I2. A non-numeric reply returns false, so the plate is
	 * treated as occupied.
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
	 * Jogs one axis by dataval in its negative direction on the executor, without waiting. Axes 3
	 * and 4 do nothing, and axis 5 moves only while the printer and F axis are present. Each move
	 * first restarts the drive enable timeout and resets that axis's previous motor and task.
	 */
	private void moveNegativeMaintenanceAxis(int axis, float dataval)
			throws MotorMoveException {
		switch (axis) {
		case 0:
			startDriveEnableTimeout();
			resetMotorAndTask(trolleyFBTask, trolleyFrontBack);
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
			// Lid roller counters are zeroed before every relative jog on this axis.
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
	 * Mirror of moveNegativeMaintenanceAxis using each axis's positive travel direction, with the
	 * same axis numbering and skipped axes.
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
	 * Sends an axis to its configured minimum travel position without waiting. Axes 3, 4 and 7
	 * have no minimum move here, and axis 5 moves only while the printer and F axis are present.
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
}
