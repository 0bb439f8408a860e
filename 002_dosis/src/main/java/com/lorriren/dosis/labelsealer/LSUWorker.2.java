package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.ipc.MessageQue;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.motor.Motor;
import com.lorriren.dosis.util.motor.MotorHelperFuncs;
import com.lorriren.dosis.util.motor.MotorMoveException;

import org.apache.log4j.Logger;

/**
 * Drives the label sealer's trolley, sealer roller, lid and flipper motors on its own thread and
 * takes messages through the MessageQue callback. Positions come from lsuPositions and homing
 * settings from Main.cfg.
 */
public class LSUWorker extends Thread implements Globals, MessageQue.MessageQueCallback {

	static Logger log;

	private LabelSealerStatus procStatus;
	private LabelSealerPositions lsuPositions;
	
	private Motor trolleyFrontBack;
	private Motor trolleyLeftRight;
	private Motor trolleyUpDown;
	private Motor labelFlipper;
	private Motor blisterSealer;
	private Motor lidRoller;
	private Motor lidSlider;
	
	private ThreadUtil concur;
	
	private boolean doTrolleyTest = false;


	/**
	 * Runs one full trolley test cycle, from handoff through sealer, lid pickup, label brush and
	 * output drop, then back home. It returns false as soon as doTrolleyTest is cleared and also
	 * when a motor reading fails to parse. Motor move failures are thrown to the caller rather
	 * than caught here.
	 */
	private boolean doTrolleyCycle() throws MotorMoveException
	{
		boolean retval = true;
		
		try {
		
			// **** Make sure some of the axis are at the proper position
			blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerFinishSeal());
			
			// 0 - test: Get out of the way and make sure we can go home
			trolleyGoHome();
			// doTrolleyTest is checked between stages so that clearing it stops the cycle at the
			// next stage boundary. A move already under way is never cut short.
			if(!doTrolleyTest) return false;
			
			// 0.5
			homeCAxis();
			
			// 1 - Get to Hand Off position
			trolleyGoToBlisterHandoff();
			if(!doTrolleyTest) return false;
			
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHandoffHold());
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDHome());
			
			// 2 - Get to Blister hand off position and pause to ensure card is gone
			trolleyGoToBlisterHandoff();
			if(!doTrolleyTest) return false;
			trolleyUpDown.moveToAbsolutePosition(lsuPositions.getTrolleyUDBlisterHandoff());
			// The 700 ms pauses give the card or lid time to settle or release at the lowered
			// position before the trolley lifts again.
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
			// This is a relative move in the positive travel direction, measured from wherever the
			// trolley sits after the left/right move. Changing the preceding position shifts where
			// the lid is dropped.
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
			// The back and forth strokes of the same smoothing distance, first negative and then
			// positive, leave front/back at its label brush position. This holds only if both
			// relative moves complete.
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
			// A raw command is sent straight to the up/down motor controller here, between two
			// pauses, before the trolley lifts.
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
	 * Treats the roller as home when its position is at most twice the motor's deadband. For
	 * example, a position of 30 with a deadband of 20 counts as home, because 30 <= 40. A reading
	 * that fails to parse gives false, so callers treat the roller as away from home.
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
 * Treats the roller as out over the card when its position is within twice the deadband below the
 * label brush position. For example, with brush 5000 and deadband 20, any position at or above
 * 4960 counts. A reading that fails to parse gives false.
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
		try {
			// only do this IF the motors have ever been homed.
			if(procStatus.areMotorsHomed() == true )
			{
				// move the trolley out of the way.
				trolleyGoHome();

				// move the sealer roller to its finish position unless it is near home.
				if(this.isSealerRollerNearHomePosition() == false)
					blisterSealer.moveToAbsolutePosition(lsuPositions.getBlisterSealerFinishSeal());
			}

		} catch (MotorMoveException ex) {
			log.error("Unable to move trolley and/or sealer out of the way to clear error.", ex);
		} catch (NumberFormatException nex) {
			log.error("An error occurred trying to read motor value.", nex);
		}
	}
	
	/**
	 * Homes trolley front/back, using the mid sensor when configured and otherwise the home
	 * switch. The HM argument is flipped when positive travel is "-", so the search direction
	 * follows the motor's wiring.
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
				// Counters are zeroed at the switch, and then checkHomeSwitch confirms the switch
				// is seen within the bump distance. If findHomeSwitch itself returns false, no
				// exception is raised.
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
			
			// Up/down and the label flipper zero their counters before the switch search as well
			// as after it.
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
	
	private void homeGAxisMid() throws MotorMoveException
	{
		// The blister sealer's mid-sensor homing uses the opposite HM mapping from the other axes:
		// "HM 3" for normal travel and "HM 1" when positive travel is "-".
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
	 * Maintenance rezero of all axes, with homing stall factors applied. Order matters: up/down is
	 * homed and raised to home first so the trolley is clear before the horizontal axes and the
	 * sealer move. Left/right comes last. If any homing step throws, normal stall factors are not
	 * restored.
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
		// The label flipper is homed only when the setting is exactly "False", ignoring case. Any
		// other value skips it.
		if(Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False"))
			homeFAxis();
		
		// z position trolley left / right axis
		homeBAxis();
		
		// **** lid rollers need to be zero'ed
		lidRoller.zeroCounters();
		setNormalStallFactors();
	}




}
