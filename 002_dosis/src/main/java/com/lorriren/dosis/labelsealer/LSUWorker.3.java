package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.data.DbUtil;
import com.lorriren.dosis.util.motor.AsyncMotorHomeTask;
import com.lorriren.dosis.util.motor.AsyncMotorMoveTask;
import com.lorriren.dosis.util.motor.Motor;
import com.lorriren.dosis.util.motor.MotorMoveException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class LSUWorker extends Thread implements Globals, MessageQue.MessageQueCallback{
  static Logger log;
	
	/**
	 * <code>LSUProcessState</code> - defines high level LSU states.
	 *
	 */
	public enum LSUProcessState{
		START,POWERING_UP,HOMING_MOTORS,ESTOP_RESTART,CHECKING_STATUS,READY_TO_SERVE,
		GETTING_BLISTER_FROM_EOAT,WAITING_FOR_EOAT_DISENGAGE,WAITING_FOR_EOAT_CLEAR_REQUEST,DROPPING_BLISTER_AT_SEALER,
		GETTING_LID,PEELING_LID,STICKING_LID,SEALING,PRINTING_LABEL,STICKING_LABEL,GETTING_BLISTER_FROM_SEALER,DROPPING_BLISTER_AT_OUTPUT,
		MAINTENANCE
	}
	
	private LSUProcessState lsuState;
	public volatile int abortState;
	
	private boolean keepGoing = true;
	private boolean doingHandoffProcess = false;
	private boolean finishEOATHandoff = false;
	private boolean deadBlister = false;
	
	private LabelSealerStatus procStatus;
	
	/** < Global output message queue */
	private MessageQue msgq;
	
	private SharedMem sharedMem;
	private SharedMem labelSharedMem;
    private BlockingQueue<Integer> lsuMsgs = new LinkedBlockingQueue<Integer>();
	
	private LabelSealerPositions lsuPositions;
	
	/*******************************************************************************************
	*	MOTOR DECLARATIONS
	*******************************************************************************************/
	/** < trolley front/back motor class. */
	private Motor trolleyFrontBack;
	
	/** < trolley left/right motor class. */
	private Motor trolleyLeftRight;

	/** < trolley up/down motor class. */
	private Motor trolleyUpDown;

	/** < label flipper motor instance */
	private Motor labelFlipper;

	/** < blister sealer motor instance */
	private Motor blisterSealer;

	/** < LSU lid roller motor instance */
    private Motor lidRoller;

	/** < Future for label flipper async task. */
	private FutureTask<Boolean> labelFlipperTask;

	/** < Future for blister sealer async task. */
	private FutureTask<Boolean> blisterSealerTask;

	/** < Future for lid slider async task. */
	private FutureTask<Boolean> lidSliderTask;
		
	/** < Executor service for motor moves. */
	private ExecutorService executor;
	
	/*******************************************************************************************
	* DATABASE DECL
	********************************************************************************************/
	private DbUtil dbFuncs = new DbUtil(Main.db.conn);
	
	private String dbErrorStatus =  "Seal Error";

    /**
     * Useful multithreaded helper methods.
     */
    private ThreadUtil concur;

    private String currentFillId = "";
	
	private boolean doPumpTimeout = false;
	
	private boolean labelFoundOnStartup = false;
	
	/******************************************************************************************/
	
	/**
	 * Encapsulates homing all the motors, for situations where we want to be sure the motors
	 * are all homed.
	 * @throws MotorMoveException in case of issues.
	 */
  private void homeAllMotors() throws MotorMoveException{
    String motorCmd = "";

    // Homing stall factors stay in effect for every homing move below and are restored only once
    // the sealer has homed; any exception thrown first leaves them set.
    setHomingStallFactors();
    // Check for stop signal (abort state 7)
    if (abortState == 7)
      throw new MotorMoveException("Stopping due to user request.");
    // Home the C axis as soon as possible.
    homeCAxis();

    // Make sure we raise the trolley for the homing process.
    trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());

    // The EOAT is given safe travel only after the C axis is homed and the trolley is raised,
    // since it starts its own homing once this flag is set.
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

    concur.executeTask(blisterSealerTask, executor);
		
    // Double check if we got a ABORT during moves.
    if (abortState == 7)
      throw new MotorMoveException("Stopping due to user request.");

    // Blocks for up to 40 seconds on the sealer home task; a false result skips the whole flipper,
    // B axis and stall factor restore and ends in the card sealer failure at the bottom.
    if (concur.getTaskResult(blisterSealerTask, 40)){
		// got home. now zero the positions.
      if (Main.cfg.getSealerHomingUseMidSensor().equalsIgnoreCase("FALSE"))
        blisterSealer.zeroCounters();
      // Without the mid sensor the home switch is the zero, so counters are reset here and the
      // motor is then moved off the switch; with the mid sensor neither step runs.
      if (Main.cfg.getSealerHomingUseMidSensor().equalsIgnoreCase("FALSE")){
        // Lets move it off of the home switch.
        if (!blisterSealer.checkHomeSwitch(Main.cfg.getSealerHomingBumpDistance()))
          throw new MotorMoveException("Failure! Could not find home for blister sealer",
          blisterSealer.getMotorVal("P"),"CheckHomeSwitch",blisterSealer);
      }

      // The label flipper is homed only when the printer and F axis are configured as present;
      // otherwise it is skipped entirely.
      if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")){
        // Now home the label flipper.
        // Motor cmd depends on the travel direction.
        if (labelFlipper.getPositiveTravel().equals("-"))
          motorCmd = "HM 3";
        else
          motorCmd = "HM 1";

        // Now a future task for the label flipper.
        labelFlipper.zeroCounters();
        // The flipper counters are zeroed before the home task starts and again after success, so
        // the position read on a failure is relative to the start of homing.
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
            // The command passed here is always "HM 3" for the message, even when the flipper was
            // homed with "HM 1".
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

      // Normal stall factors are restored only on this success path.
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
    boolean retval = false;
    
    // Setup a timeout value for bailing out if waiting for safe travel times out.
    long timeout = System.currentTimeMillis();
    timeout += timeoutMills;
	
	log.info("Trying to see if it is safe to move.");
    
	// Once the EOAT handshake is under way the EOAT is not polled again, since the LSU is already
	// committed to the handoff.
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
    checkOutputBinFull();
    // The label and printer results are discarded here; only side effects such as shared memory
    // reads happen at startup.
    isLabelGone();
    isPrinterConnected();
			
	// Motors are homed only after the EOAT reports safe travel, waiting at most 90 seconds.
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
        	// The trash check runs after homing or after a user stop, but it is skipped when
        	// homing throws.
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
    trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
    trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBHome());
		// With idle on the output bin the trolley rests at the left/right home; otherwise it rests
		// over the lid dropoff.
		if (Main.cfg.getTrolleyLRIdleOnOutputBin().equalsIgnoreCase("True"))
			trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRHome());
		else
			trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRLidDropoff());
  }

  /**
   * Function to move the trolley home after a dropoff. Moves left/right before front/back.
   */
  private void trolleyGoHomeAfterDropoff() throws MotorMoveException{
    // Left/right moves before front/back here so that the trolley leaves the dropoff by the
    // opposite path from the one trolleyGoHome takes.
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

        // Input 2 on the flipper reads 1 when a label is still present after the bump; a
        // non-numeric reply throws NumberFormatException, which is not caught here.
        if (Integer.valueOf(labelFlipper.getMotorVal("I2")).intValue() == 1){
          log.error("A label was found on printer during startup. Please remove.");
          // This flag stays set; nothing in this method clears it.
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

					// Input 2 on the up/down motor reads 0 when the wiper is not engaged; a
					// non-numeric reply is not caught here.
					if (Integer.valueOf(motorResp).intValue() == 0){
						log.error("Lid wiper not engaged.");
						retval = false;
          } else {
						log.info("Lid wiper engaged.");
						retval = true;
            }

          // The trolley is sent home only when it was allowed to move; on a safe-to-move timeout
          // the result stays false with no motion.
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
    boolean retval = false;

    try {
				// Only do this if it is safe to move.
				if (isSafeToMove(90000L)) {
          // Now move the trolley over the output dropoff
          trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
          trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBHome());
          trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRHome());
          // Front/back moves to the output dropoff only after left/right reaches home, so the
          // trolley travels along the home row first.
          trolleyFrontBack.moveToAbsolutePosition(lsuPositions.getTrolleyFBOutputDropoff());

          // The sensor is read only if the lowering move reports success; otherwise the plate is
          // treated as not clear.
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
			// Lid preparation runs on the executor, in parallel with the sealer move; its result
			// is not checked in this method.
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
    boolean retval = false;
	boolean doPickup = true;
    
    // Will need a db err status. Set it to EOAT dropoff error until we find a card.
    dbErrorStatus = "EOAT Dropoff Error";
			
    doingHandoffProcess = true;
	
    // finishEOATHandoff means the request ack has already been handled, so it is not sent again.
    if (!finishEOATHandoff)
    {
		log.info("Trolley ready for blister retrieval. Sending ready ack to EOAT");
    
		if (!maintenance) {
			log.debug("Sending lsu request ack back to fill coordinator.");
			msgq.sendFillCoordinatorMessage(31);
			doingHandoffProcess = false;
		}
    }
    // Check the output bin.
		checkOutputBinFull();
		
		// Motors are marked unhomed while the C axis rehomes, so status readers do not see a homed
		// state mid move.
		procStatus.setMotorsHomed(false);
		// Now we can home the c axis.
    homeCAxis();
    procStatus.setMotorsHomed(true);
			
    // Okay, while we are homed, go ahead and position the card sealer.
    try {
      blisterSealerTask = new FutureTask<Boolean>(new AsyncMotorMoveTask(blisterSealer, lsuPositions.getBlisterSealerMinTravel()));
      concur.executeTask(blisterSealerTask, executor);
      
	prepLidRoll();

      if (!maintenance) {
        log.info("Waiting for Clear Request from EOAT");
        lsuState = LSUProcessState.WAITING_FOR_EOAT_CLEAR_REQUEST;

		// This is set before the wait, so that isSafeToMove skips polling the EOAT while the
		// handoff is under way.
		finishEOATHandoff = true;
        // A 20 second timeout with keepGoing still true falls through and continues the handoff as
        // if the clear request had arrived.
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
      log.error("Move move problem happened during start of blister handoff process.");
		// A failed move here cancels the pickup, but the handoff messages below are still
		// exchanged so that the EOAT is not left waiting.
		doPickup = false;
	}

    // Indicate that it is not ready to move and...
    doingHandoffProcess = true;

    // When the trolley idles on the output bin, it is not moved to the handoff here.
    if (!Main.cfg.getTrolleyLRIdleOnOutputBin().equalsIgnoreCase("True")) {
      trolleyGoToBlisterHandoff();
    }
		// When using pumps, turn on the suction output first.
		if (Main.cfg.getLSUUsePumpsForHandoff().equalsIgnoreCase("True"))
		{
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
			
		doingHandoffProcess = false;
		// The handshake is finished here, so the next call sends the ready ack again.
		finishEOATHandoff = false;
			
    // Pick up the blister unless the start of the handoff failed.
    if (doPickup){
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
    boolean retval = false;
    // Allows up to three re-pickups after the first attempt, so there are at most four tries in
    // total.
    int retries = 3;

    sharedMem.setLSUSafeTravel(false);

		// The non-pump path lowers onto the handoff here; with pumps the trolley is already at the
		// hold height from getBlisterFromEOAT.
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
    
		trolleyLeftRight.moveToAbsolutePosition(lsuPositions.getTrolleyLRSealerDropoff());
	      
    // Make sure we have it.
    try {
      // Input 2 on the up/down motor reads 1 when a blister is held; each retry returns to the
      // handoff, drops, waits 1 second, and lifts again.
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
        // A dead blister overrides any fill id with -1, which the check below lets through.
        currentFillId = "-1";
      }
      
      // A fill id of zero or below is fatal unless the blister is dead; in that case deadBlister
      // is not cleared on this path.
      if (Integer.valueOf(currentFillId).intValue() <= 0 && !deadBlister) {
          log.error("Current fill id is not valid. Do not know what card this is.");
          log.info("RX-TRACE: [" + currentFillId + "] is invalid. Cannot continue packaging this card.");
					// Place an alert.
					msgq.sendAlertMonitorFatalMessage(40019);
		    retval = false;
		    procStatus.setDropOffClear(false);
	    } else {

        // The sensor is read again after the retries; if it is still 0, the result stays false and
        // the drop off is marked not clear.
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
	
}
