package com.lorriren.dosis.util.motor;

import com.lorriren.dosis.util.ThreadUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class Motor implements MotorConst {
	static Logger log;
	private ThreadUtil concur;

	private enum motorMoveType {ABSOLUTE_MOVE, ABSOLUTE_MOVE_OUTPUT_TRIP,
		ABSOLUTE_MOVE_INPUT_TRIP, ABSOLUTE_MOVE_INPUT_CHECK};
	private String motorName = "";
	private String positiveTravel;
	private String negativeTravel;
	private String inchConversion;
	private String minSafeTravel;
	private String maxSafeTravel;
	private String acceleration;
	private String deceleration;
	private String runCurrent;
	private String holdCurrent;
	private String maxVelocity;
	private String initialVelocity;
	private String encoderDeadband;
	private String stallFactor;
	private String rotorStall;
	private String input1;
	private String input2;
	private String input3;
	private String input4;

	//for protocol
	public BlockingQueue<String> receivedMsgs = new LinkedBlockingQueue<String>();
	public MotorComm motorSerial = null;

	private boolean motorCancel = false;

	public boolean motorWasReset = false;
	private boolean motorCouldBeReset = false;

	private int motorCmdTimeoutMills = 3000;

	public static final int DEFAULT_MOVE_TIMEOUT = 200000;

	public final static String DEFAULT_BACK_OFF_DIST = "0.25";

	public String getRotorStall() {
		return rotorStall;
	}

	public void setRotorStall(String rotorStall) {
		this.rotorStall = rotorStall;
	}

	public Motor()
	{
		log = Logger.getLogger(getClass().getName());
		concur = new ThreadUtil();
	}

	public String getMotorName() {
		if (motorName != null)
			return motorName;
		else
			return "";
	}

	public void setMotorName(String motorName) {
		this.motorName = motorName;
	}

	public String getPositiveTravel() {
		return positiveTravel;
	}

	public void setPositiveTravel(String positiveTravel) {
		this.positiveTravel = positiveTravel;
	}

	public String getNegativeTravel() {
		return negativeTravel;
	}

	public void setNegativeTravel(String negativeTravel) {
		this.negativeTravel = negativeTravel;
	}

	public String getMaxVelocity() {
		return maxVelocity;
	}

	public void setMaxVelocity(String maxVelocity) {
		this.maxVelocity = maxVelocity;
	}

	public String getEncoderDeadband() {
		return encoderDeadband;
	}

	public void setEncoderDeadband(String encoderDeadband) {
		this.encoderDeadband = encoderDeadband;
	}

	public String getInchConversion() {
		return inchConversion;
	}

	public void setInchConversion(String inchConversion) {
		this.inchConversion = inchConversion;
	}

	public String getInitialVelocity() {
		return initialVelocity;
	}

	public void setInitialVelocity(String initialVelocity) {
		this.initialVelocity = initialVelocity;
	}

	public String getMinSafeTravel() {
		return minSafeTravel;
	}

	public void setMinSafeTravel(String minSafeTravel) {
		this.minSafeTravel = minSafeTravel;
	}

	public String getMaxSafeTravel() {
		return maxSafeTravel;
	}

	public void setMaxSafeTravel(String maxSafeTravel) {
		this.maxSafeTravel = maxSafeTravel;
	}

	public String getAcceleration() {
		return acceleration;
	}

	public void setAcceleration(String acceleration) {
		this.acceleration = acceleration;
	}

	public String getDeceleration()	{
		return deceleration;
	}

	public void setDeceleration(String deceleration) {
		this.deceleration = deceleration;
	}

	public String getRunCurrent() {
		return runCurrent;
	}

	public void setRunCurrent(String runCurrent) {
		this.runCurrent = runCurrent;
	}

	public String getHoldCurrent() {
		return holdCurrent;
	}

	public void setHoldCurrent(String holdCurrent) {
		this.holdCurrent = holdCurrent;
	}

	public String getStallFactor() {
		return stallFactor;
	}

	public void setStallFactor(String stallFactor) {
		this.stallFactor = stallFactor;
	}

	public String getInput1() {
		return input1;
	}

	public void setInput1(String input1) {
		this.input1 = input1;
	}

	public String getInput2() {
		return input2;
	}

	public void setInput2(String input2) {
		this.input2 = input2;
	}

	public String getInput3() {
		return input3;
	}

	public void setInput3(String input3) {
		this.input3 = input3;
	}

	public String getInput4() {
		return input4;
	}

	public void setInput4(String input4) {
		this.input4 = input4;
	}

	/**
	 * Returns whether or not motor made it to commanded location within the
	 * encoder deadband.
	 *
	 * @param currentLoc - current position of the motor (with a tolerance due
	 *                     to encoder error
	 * @param targetLoc - commanded position of the step motor
	 * @return - returns true if step motor made it to commanded location (to
	 *           the required tolerance)
	 */
	private boolean didMotorMakeIt(int currentLoc, int targetLoc)
	{
		boolean retval = false;
		int encDb;

		try
		{
			// The deadband is parsed on every call. A non-numeric value is logged and the move
			// counts as missed, never as reached.
			encDb = Integer.valueOf(encoderDeadband);
			if (currentLoc >= (targetLoc - encDb)
					&& currentLoc <= (targetLoc + encDb))
				retval = true;
		}catch(NumberFormatException ex)
		{
			log.error("Error reading Encoder Deadband value.", ex);
		}
		return retval;
	}

	/**
	 * Compares the distance travelled between the starting location and the
	 * current location against the rotor stall value. This method should be
	 * called if motor is outside of the deadband range. If the distance
	 * travelled exceeds the rotor stall value, the move may be retried. If it
	 * does not, the move should be given up on.
	 *
	 * @param startingLoc
	 * @param currentLoc
	 * @return True if the distance travelled is greater than the rotor stall
	 * value. False otherwise, meaning the move should be abandoned.
	 */
	private boolean isFollowingError(int startingLoc, int currentLoc)
	{
		boolean retval = false;
		int locDiff = 0;
		int stall;

		try{
			stall = Integer.valueOf(rotorStall);
			
			log.debug("Checking for rotor stall. start = " + String.valueOf(startingLoc)
					+ " ; current = " + String.valueOf(currentLoc));
			
			// When the start and current positions have opposite signs, travel is the sum of their
			// magnitudes. For example, -300 to 200 gives 500. With the same sign it is the plain
			// difference.
			if((startingLoc < 0 && currentLoc > 0)
					|| (startingLoc > 0 && currentLoc < 0)){
				locDiff = Math.abs(startingLoc) + Math.abs(currentLoc);
			} else {
				locDiff = Math.abs(startingLoc - currentLoc);
			}

			log.debug("Travel distance is " + String.valueOf(locDiff) + " and rotorStall is " + rotorStall);
			
			// True means the motor really moved, so a retry makes sense. False (travel at or below
			// rotorStall) is taken as a stall.
			if(locDiff > stall){
				retval = true;
			}
		}catch(NumberFormatException ex)
		{
			log.error("Error reading Encoder Deadband value.", ex);
		}
		return retval;
	}

	public void driveEnable()
	{
		sendMotorCommand("DE 1");
		startMotor();
	}

	public void driveDisable()
	{
		sendMotorCommand("DE 0");
		stopMotor();
	}

	/**
	 * Sends a motion command and waits while the motor is moving, watching
	 * the secondary condition if one is given.
	 * @param cmd - Command to execute
	 * @param timeoutMills - timeout in milliseconds
	 * @return - true if move was fine.
	 */
	private boolean myMotorMove(String cmd, long timeoutMills, String secCmd, String secVal,
			Motor secMotor, motorMoveType secCmdType)
	{
		boolean retval = true;
		long timeout;
		int tmpint;

		// Without a connection no command is sent and the move fails at once.
		if (motorSerial.isConnected())
		{
			timeout = System.currentTimeMillis() + timeoutMills;
			// After a cancel, the command is not sent, but the loop below still polls MV until the
			// motor stops.
			if (!motorCancel)
			{
				clearError();

				//Get rid of a possible rotor stall fault
				resetStall();

				if (!sendMotorCommand(cmd))
				{
					log.error("Could not send motion command to motor. Check motor error.");
					retval = false;
					return retval;
				}
			}

			//Give controller chance to execute move.
			concur.myPause(100);
			try
			{
				if (Integer.valueOf(getMotorVal("MV")) == 0)	//not moving
					concur.myPause(200);

				while (Integer.valueOf(getMotorVal("MV")) == 1)	//motor moving
				{
					concur.myPause(150);

					switch (secCmdType)
					{
						case ABSOLUTE_MOVE_OUTPUT_TRIP:

							// The direction is taken from a "-" in the command. A negative target
							// trips once the position falls below secVal; otherwise it trips once
							// the position rises above secVal.
							if (cmd.contains("-"))
							{
								if (Integer.valueOf(getMotorVal("P"))
										< Integer.valueOf(secVal))
									sendMotorCommand(secCmd);
							} else
							{
								if (Integer.valueOf(getMotorVal("P"))
										> Integer.valueOf(secVal))
									sendMotorCommand(secCmd);
							}
							break;

						// For INPUT_CHECK, reaching secVal stops the motor with "SL 0" and the
						// move fails.
						case ABSOLUTE_MOVE_INPUT_CHECK:

							tmpint = Integer.valueOf(getMotorVal(secCmd, secMotor));

							if (tmpint == Integer.valueOf(secVal))
							{
								retval = false;
								sendMotorCommand("SL 0");
							}
							break;

						case ABSOLUTE_MOVE_INPUT_TRIP:

							tmpint = Integer.valueOf(getMotorVal(secCmd, secMotor));

							if (tmpint == Integer.valueOf(secVal))
							{
								retval = true;
								sendMotorCommand("SL 0");
							}
							break;

						default:
							break;
					}

					// A timeout ends the polling but does not stop the motor.
					if (System.currentTimeMillis() > timeout)
						retval = false;

					if (!retval)
						break;
				}

				if (checkStallFlag())
				{
					log.debug("Stall flag was set after motor move!");
				}

			} catch(NumberFormatException ex)
			{
				log.error("Error reading motor values.", ex);
				retval = false;
			}
		} else
		{
			retval = false;
		}

		return retval;
	}

	/**
	 *
	 * @param cmd
	 * @param timeoutMills
	 * @return True if the move command completed successfully, false otherwise.
	 */
	private boolean moveMotor(String cmd, long timeoutMills)
	{
		boolean retval = false;
		if (myMotorMove(cmd, timeoutMills, null, null, null, motorMoveType.ABSOLUTE_MOVE))
			retval = true;

		return retval;
	}

        /**
         * Determines whether we have a haywire motor move without knowledge of
         * final target motor position. Checks to see if current position is
         * reflective of the starting position and targeted position. If the
         * absolute value of the current motor location is less than both the
         * absolute starting location minus deadband and the absolute targeted
         * position minus deadband, we can safely return true as we have no
         * other explanation.
         * 
         * @param startPosition
         * @param currentPosition
         * @param targetPosition
         * @return true if the motor appears to have been reset.
         */
        private boolean didMotorReset(int startPosition, int currentPosition,
                int targetPosition)
        {
            boolean retval = false;

                // Reset is reported only when the current magnitude is smaller than both |start|
                // and |target| by more than the deadband. For example, with start 1000, target
                // 2000 and deadband 10, a current position of 5 counts as a reset.
                if ((Math.abs(currentPosition) < (Math.abs(startPosition) - Integer.valueOf(encoderDeadband)))
                        &&  (Math.abs(currentPosition) < (Math.abs(targetPosition) - Integer.valueOf(encoderDeadband)))){
                    retval = true;
                }
            return retval;
        }

	/**
	 * This method ensures that the command sent to the commanded motor makes it
	 * there. It will reissue the command and try to clear errors that cause the
	 * motor to stop mid-command.
	 *
	 * @param position - position command sent to motor.
	 * @param timeoutMills - number of milliseconds to wait for move command to end.
	 * @param secCmd - non-null if a secondary command (such as trip on output or input)
	 *    is specified, the actual command (such as "I2"). non null
	 * @param secCmdType - If there is a secondary command, this should specify what
	 *                     we should check for.
	 * @return - true: succeeded, false: failure. If motorWasReset is true, it means
	 *           the move failed and the motor was reset.
	*/
	private boolean ensureMotorMove(String position, long timeoutMills, String secCmd, String secVal,
			Motor secMotor, motorMoveType secCmdType)
	{
		boolean retval = false;
		boolean inputGood = false;
		int startLocation;
		int currentLocation;
		int tmpint;
		int maxRetries = 2;

		try
		{
			//Save off current location
			currentLocation = Integer.valueOf(getMotorVal("P"));
			log.debug("Starting location before move attempt: " + String.valueOf(currentLocation));
			
			startLocation = currentLocation;

			// The result of the first move is ignored. Success is decided later from the position
			// read back and from the input checks.
			myMotorMove("MA " + position, timeoutMills, secCmd, secVal, secMotor, secCmdType);
			currentLocation = Integer.valueOf(getMotorVal("P"));
                        
			log.debug("Location after move attempt: " + String.valueOf(currentLocation));
            
			// Reset detection runs only while motorCouldBeReset is true: on after homing and
			// after zeroCounters, off while homing.
			if(motorCouldBeReset && didMotorReset(startLocation, currentLocation, Integer.valueOf(position))){
				log.error("Motor was reset. Need to start all over.");
				motorWasReset = true;
				retval = false;
				return retval;
			}

			//Depending on command type and parameters, determine status of move
			if (secCmdType == motorMoveType.ABSOLUTE_MOVE_INPUT_CHECK)
			{
				tmpint = Integer.valueOf(getMotorVal(secCmd, secMotor));

				// The input is read a second time after 500 ms, so a switch that bounces during
				// the move does not count as a failure.
				if (tmpint == Integer.valueOf(secVal))	//input tripped
				{
					concur.myPause(500);	//Allowing time for any bumping around the switch
					tmpint = Integer.valueOf(getMotorVal(secCmd, secMotor));

					if (tmpint == Integer.valueOf(secVal))	//still tripped after delay
					{
						retval = false;
						inputGood = false;
					}else{
						inputGood = true;
					}
				}else{
					inputGood = true;
				}
			}else{
				inputGood = true;
			}
			
			// For INPUT_TRIP, inputGood always ends false, so no deadband retry happens. The
			// result then depends on the trip check and the final deadband test.
			if (secCmdType == motorMoveType.ABSOLUTE_MOVE_INPUT_TRIP)
			{
				tmpint = Integer.valueOf(getMotorVal(secCmd, secMotor));

				if (tmpint != Integer.valueOf(secVal))	//input not tripped
				{
					concur.myPause(500);	//Allowing time for any bumping around the switch
					tmpint = Integer.valueOf(getMotorVal(secCmd, secMotor));

					if (tmpint != Integer.valueOf(secVal))	//still not tripped after delay
					{
						retval = false;
						inputGood = false;
					}else{
						retval = true;
						inputGood = false;
					}
				}else{
					retval = true;
					inputGood = false;
				}
			}else if (secCmdType != motorMoveType.ABSOLUTE_MOVE_INPUT_CHECK){
				inputGood = true;
			}

			//Trying move again if not within deadband
			if(inputGood){
				// Makes at most two extra attempts. If the travel from startLocation is within
				// rotorStall, this is treated as a stall and only one more attempt is made.
				while (!didMotorMakeIt(currentLocation, Integer.valueOf(position)) && maxRetries > 0 && !motorCancel)
				{
					//check for rotor stall - must occur before reset!
					if(!isFollowingError(startLocation, currentLocation)){
						log.debug("Rotor Stall detected. Giving up on move.");

						//No further retries after this one
						maxRetries = 0;
					}

					//clears stall flag in motor
					resetStall();

					//Fine tuning - command may be dropped - Resend
					startLocation = currentLocation;
					myMotorMove("MA " + position, timeoutMills, secCmd, secVal, secMotor, secCmdType);
					currentLocation = Integer.valueOf(getMotorVal("P"));
					
					log.debug("location after move retry attempt " + String.valueOf(maxRetries)
					+ ": " + String.valueOf(currentLocation));
					
					if(motorCouldBeReset && didMotorReset(startLocation, currentLocation, Integer.valueOf(position))){
						log.error("Motor was reset. Need to start all over.");
						motorWasReset = true;
						retval = false;
						return retval;
					}

					if (secCmdType == motorMoveType.ABSOLUTE_MOVE_INPUT_CHECK)
					{
						tmpint = Integer.valueOf(getMotorVal(secCmd, secMotor));
						if (tmpint == Integer.valueOf(secVal))	//input tripped
						{
							concur.myPause(500);	//Allowing time for any bumping around the switch
							tmpint = Integer.valueOf(getMotorVal(secCmd, secMotor));

							if (tmpint == Integer.valueOf(secVal))	//still tripped after delay
							{
								//break out of loop
								retval = false;
								inputGood = false;
								break;
							}
						}
					}
					
					if (secCmdType == motorMoveType.ABSOLUTE_MOVE_INPUT_TRIP)
					{
						tmpint = Integer.valueOf(getMotorVal(secCmd, secMotor));
						if (tmpint != Integer.valueOf(secVal))	//input not tripped
						{
							concur.myPause(500);	//Allowing time for any bumping around the switch
							tmpint = Integer.valueOf(getMotorVal(secCmd, secMotor));

							if (tmpint != Integer.valueOf(secVal))	//still not tripped after delay
							{
								//break out of loop
								retval = false;
								inputGood = false;
								break;
							}
						}
					}

					maxRetries--;
				}
			}

			//One more check to ensure we moved correctly
			if (didMotorMakeIt(currentLocation, Integer.valueOf(position)))
				retval = true;

		}catch(NumberFormatException ex)
		{
			log.error("An Error occurred trying to read motor values.", ex);
			retval = false;
		}

		return retval;
	}

	/**
		Performs necessary steps needed to connect to motor (such as set response
		type).
		@return boolean - true if connected, false if not.
	*/
	public boolean connectMotor()
	{
		boolean retval = false;
		String tmpval = "";

		//Eat first received serial resp
		sendMotorCommand("\n");	//Linefeed
			sendMotorCommand("EM 1");
			tmpval = getMotorVal("BY");
                        if(tmpval != null && tmpval.length() > 0) {
				retval = true;
                        }
		return retval;
	}

	public boolean moveToAbsolutePosition(String position) throws MotorMoveException
	{
		boolean retval = false;

		if (ensureMotorMove(position, DEFAULT_MOVE_TIMEOUT, null, null, null,
				motorMoveType.ABSOLUTE_MOVE))
			retval = true;
		else{
    	        throw new MotorMoveException("Failed to move to absolute position",
                getMotorVal("P"), "MA " + position, this);
		}

		return retval;
	}

	public boolean moveToAbsolutePositionTripPosition(String position, String sensorCmd,
			String checkPos) throws MotorMoveException
	{
		boolean retval = false;

		if (ensureMotorMove(position, DEFAULT_MOVE_TIMEOUT, sensorCmd, checkPos, null,
				motorMoveType.ABSOLUTE_MOVE_OUTPUT_TRIP))
			retval = true;
		else{
                      throw new MotorMoveException("Failed to move to absolute position with Trip on "
                              + "Position", getMotorVal("P"), "MA " + position
	                      + "\nTrip Sensor: " + sensorCmd
        	              + "\nTrip Position: " + checkPos, this);
		}

		return retval;
	}

	public boolean moveToAbsolutePositionCheckInput(String position, String sensorCmd,
			String failVal) throws MotorMoveException
	{
		boolean retval = false;

		if (ensureMotorMove(position, DEFAULT_MOVE_TIMEOUT, sensorCmd, failVal, this,
				motorMoveType.ABSOLUTE_MOVE_INPUT_CHECK))
			retval = true;
		else{
                      throw new MotorMoveException("Failed to move to absolute position"
                      + " with Input Check", getMotorVal("P"), "MA " + position
                      + "\nCheck Sensor: " + sensorCmd
                      + "\nSensor Trip Value: " + failVal, this);
		}

		return retval;
	}

	public boolean moveToAbsolutePositionCheckInput(String position, String sensorCmd,
			String failVal, Motor inputMotor) throws MotorMoveException
	{
		boolean retval = false;

		if (ensureMotorMove(position, DEFAULT_MOVE_TIMEOUT, sensorCmd, failVal, inputMotor,
				motorMoveType.ABSOLUTE_MOVE_INPUT_CHECK))
			retval = true;
		else{

                      throw new MotorMoveException("Failed to move to absolute position"
                      + " with Input Check", getMotorVal("P"), "MA " + position
                      + "\nCheck Sensor: " + sensorCmd
                      + "on Motor " + inputMotor.getMotorName()
                      + "\nSensor Trip Value: " + failVal, this);
		}

		return retval;
	}

	public boolean moveToAbsolutePositionTripInput(String position, String sensorCmd,
			String tripVal) throws MotorMoveException
	{
		boolean retval = false;

		if (ensureMotorMove(position, DEFAULT_MOVE_TIMEOUT, sensorCmd, tripVal, this,
				motorMoveType.ABSOLUTE_MOVE_INPUT_TRIP))
			retval = true;

		return retval;
	}

	public boolean moveToAbsolutePositionTripInput(String position, String sensorCmd,
			String tripVal, Motor inputMotor) throws MotorMoveException
	{
		boolean retval = false;

		if (ensureMotorMove(position, DEFAULT_MOVE_TIMEOUT, sensorCmd, tripVal, inputMotor,
				motorMoveType.ABSOLUTE_MOVE_INPUT_TRIP))
			retval = true;

		return retval;
	}

	/**
	 *
	 * @param direction
	 * @param inchesVal
	 * @param homing
	 * @return	True if successfully executed. False if move could not be executed.
	 */
	public boolean moveToRelativePosition(String direction, String inchesVal,
                boolean homing) throws MotorMoveException
	{
		int startingLocation;
		int targetLocation;
		boolean retval = false;

		try
		{
			startingLocation = Integer.valueOf(getMotorVal("P"));	//First get starting location
			// Ticks are worked out from inches using inchConversion, then added to or subtracted
			// from the current position according to direction.
			targetLocation = Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(inchesVal, inchConversion));	//Next get number of ticks to move.

			if(direction.equals("-")){
				targetLocation = startingLocation - targetLocation;
			}else {
				targetLocation = startingLocation + targetLocation;
			}

			// Homing moves skip clamping so they can go past the safe travel limits.
			if(!homing){
				//Clamp the target location to the safe travel limits
				//(converted to ticks) in the direction of the move.

				if(positiveTravel.equals("-")){
					if(direction.equals("-")){
						if(targetLocation < Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(maxSafeTravel, inchConversion))){
						targetLocation = Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(maxSafeTravel, inchConversion));
						}
					}else{
						if(targetLocation > Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(minSafeTravel, inchConversion))){
						targetLocation = Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(minSafeTravel, inchConversion));
						}
					}
				}else{
					if(direction.equals("-")){
						if(targetLocation < Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(minSafeTravel, inchConversion))){
						targetLocation = Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(minSafeTravel, inchConversion));
						}
					}else{
						if(targetLocation > Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(maxSafeTravel, inchConversion))){
						targetLocation = Integer.valueOf(MotorHelperFuncs.convertInchesToTicks(maxSafeTravel, inchConversion));
						}
					}
				}
			}

			if (!moveToAbsolutePosition(String.valueOf(targetLocation)))
					throw new MotorMoveException("Failed to move to relative position",
					getMotorVal("P"),
					"MA " + targetLocation, this);
			else
				retval = true;

		}catch(NumberFormatException ex)
		{
			log.error("An Error occurred trying to read motor values.", ex);
			retval = false;
		}
		return retval;
	}

	/**
	 *
	 * @param maxVel
	 * @param creepVel
	 * @param homeCmd
	 * @return	True if successfully executed. False if move could not be executed.
	 */
	public boolean findMidHomeSwitch(String maxVel, String creepVel, String homeCmd)
			throws MotorMoveException
	{
		int midPosition;
		String motorResp = "";
		String homeFinish = "";
		boolean retval = false;

		try{

			// Creep speed is set as VI and maxVel as VM. Every exit path restores initialVelocity
			// and maxVelocity.
			sendMotorCommand("VI " + MotorHelperFuncs.convertRpsToTicks(creepVel));	//set motor to creep speed
			sendMotorCommand("VM " + MotorHelperFuncs.convertRpsToTicks(maxVel));

			//move towards home switch below
			resetStall();
			moveMotor(homeCmd, DEFAULT_MOVE_TIMEOUT);
			if (checkStallFlag())
			{
				resetStall();
				moveMotor(homeCmd, DEFAULT_MOVE_TIMEOUT);
			}

			//If it stalls again, try looking for the other direction
			if (checkStallFlag())
			{
				if (homeCmd.equalsIgnoreCase("HM 1"))
					homeCmd = "HM 3";	//Other direction
				else
					homeCmd = "HM 1";	//Other direction

				resetStall();
				moveMotor(homeCmd, DEFAULT_MOVE_TIMEOUT);
				if (checkStallFlag())
				{
					sendMotorCommand("VI " + MotorHelperFuncs.convertRpsToTicks(initialVelocity));	//set motor to original speed
					sendMotorCommand("VM " + MotorHelperFuncs.convertRpsToTicks(maxVelocity));
					throw new MotorMoveException("Failed to find home with switch. Stalled both ways.",
							getMotorVal("P"),
							homeCmd, this);
				}
			}

			//zero out counters before heading for other side
			zeroCounters();

			if (homeCmd.equalsIgnoreCase("HM 1"))
				homeFinish = "HM 2";	//Other direction
			else
				homeFinish = "HM 4";	//Other direction

			resetStall();
			moveMotor(homeFinish, DEFAULT_MOVE_TIMEOUT);	//Heading towards other home.

			if (checkStallFlag())
			{
				sendMotorCommand("VI " + MotorHelperFuncs.convertRpsToTicks(initialVelocity));	//set motor to original speed
				sendMotorCommand("VM " + MotorHelperFuncs.convertRpsToTicks(maxVelocity));
				throw new MotorMoveException("Failed to find home with switch. Stalled during finish.",
						getMotorVal("P"),
						homeFinish, this);
			}

			//Hit other side, before we call it home, reset main position counter to mid value.
			motorResp = getMotorVal("P");

			// When P cannot be read, the position counter is not changed and the move still
			// targets 0.
			if (motorResp.length() > 0)
			{
				//Chain end to end length divided by half
				midPosition = Integer.valueOf(motorResp) / 2;

				log.debug("Mid position value of motor " + this.motorName + " is " + String.valueOf(midPosition));
				sendMotorCommand("P " + String.valueOf(midPosition));
			}

			sendMotorCommand("VI " + MotorHelperFuncs.convertRpsToTicks(initialVelocity));	//set motor to original speed
			sendMotorCommand("VM " + MotorHelperFuncs.convertRpsToTicks(maxVelocity));

			//now go to mid position
			sendMotorCommand("MA  0");
			
			retval = true;
		}catch(NumberFormatException ex)
		{
			log.error("An error occurred trying to read motor values.", ex);
			retval = false;
		}

		return retval;
	}

	public boolean findHomeSwitch(String maxVel, String creepVel, String bumpDist, String homeCmd)
			throws MotorMoveException
	{
		return findHomeSwitch(maxVel, creepVel, bumpDist, homeCmd, "I1", DEFAULT_BACK_OFF_DIST);
	}

	public boolean findHomeSwitch(String maxVel, String creepVel, String bumpDist,
			String homeCmd, String homeInput) throws MotorMoveException
	{
		return findHomeSwitch(maxVel, creepVel, bumpDist, homeCmd, homeInput,
				DEFAULT_BACK_OFF_DIST);
	}
	/**
	 *
	 * @param maxVel
	 * @param creepVel
	 * @param bumpDist
	 * @param homeCmd
	 * @return	True if successfully executed. False if move could not be executed.
	 */
	public boolean findHomeSwitch(String maxVel, String creepVel, String bumpDist,
			String homeCmd, String homeInput, String backOffDist) throws MotorMoveException
	{
		int maxRetries = 3;
		String motorResp = "";
		boolean retval = false;

		try{

			//Ensure not tripped to start.
			motorResp = getMotorVal(homeInput); //Assume Input Sensor is normally open

			// Backs off up to three times while the home input reads 1. The input must read 0
			// before homing starts, or an exception is thrown.
			while(Integer.valueOf(motorResp) == 1 && maxRetries > 0){ //It's already tripped, so we'll shift off and try again.
					maxRetries--;
					moveToRelativePosition(positiveTravel, backOffDist, true);  //safe to use positiveTravel value as this is only executed for home cmd and the backoffDist is relatively small
					motorResp = getMotorVal(homeInput);
			}

			motorResp = getMotorVal(homeInput);
			if(Integer.valueOf(motorResp) != 0){  //Still not good!  Blow up!
			          throw new MotorMoveException("Failed to find home with switch",
                          getMotorVal("P"),
                          homeCmd, this);
			}

			sendMotorCommand("VI " + MotorHelperFuncs.convertRpsToTicks(creepVel));	//set motor to creep speed
			sendMotorCommand("VM " + MotorHelperFuncs.convertRpsToTicks(maxVel));

			if(!homeMotor(homeCmd)){
		          throw new MotorMoveException("Failed to find home with switch",
                          getMotorVal("P"),
                          homeCmd, this);
			}

			sendMotorCommand("VI " + MotorHelperFuncs.convertRpsToTicks(initialVelocity));	//set motor to original speed
			sendMotorCommand("VM " + MotorHelperFuncs.convertRpsToTicks(maxVelocity));

			// motorResp still holds the reading taken before homing, which was already checked to
			// be 0.
			if(Integer.valueOf(motorResp) != 0){  //Still not good!  Blow up!
			          throw new MotorMoveException("Failed to find home with switch",
                          getMotorVal("P"),
                          homeCmd, this);
			}
			
			//If we get down here, we're all good.
			retval = true;

		}catch(NumberFormatException ex)
		{
			log.error("An error occurred trying to read motor values.", ex);
			retval = false;
		}

		return retval;
	}

	/**
	 *
	 * @param bumpDist
	 * @return if true, home was found. if false, home not found. Logs error.
	 */
	public boolean checkHomeSwitch(String bumpDist) throws MotorMoveException
	{
		return checkHomeSwitch(bumpDist, "I1");
	}
	/**
	 *
	 * @param bumpDist
	 * @param homeInput
	 * @return if true, home was found. if false, home not found. Logs error.
	 */
	public boolean checkHomeSwitch(String bumpDist, String homeInput)
			throws MotorMoveException
	{
		boolean retval = false;
		String motorResp = "";

		//Back off home switch
		moveToRelativePosition(negativeTravel, bumpDist, true);

		//Read home switch
		motorResp = getMotorVal(homeInput);

		try{
			if (Integer.valueOf(motorResp) == 0)
			{
				log.error("Failed to find home switch for motor: " + this.motorName);
				retval = false;
			}else{
				retval = true;
			}
		}catch(NumberFormatException ex)
		{
			log.error("Could not get motor val for check home switch.", ex);
			retval = false;
		}

		return retval;
	}

/**
 *
 * @param homeCmd
 * @return if true, home was found. if false, home not found.
 * @throws MotorMoveException
 */
	public boolean homeMotor(String homeCmd) throws MotorMoveException
	{
		return homeMotor(homeCmd, DEFAULT_BACK_OFF_DIST);
	}

	/**
	 *
	 * @param homeCmd
	 * @param backOffDist
	 * @return if true, home was found. if false, home not found.
	 * @throws MotorMoveException
	 */
	public boolean homeMotor(String homeCmd, String backOffDist)
			throws MotorMoveException
	{
		boolean retval = false;
		int maxRetries = 3;

		//Reset detection off while homing
		motorCouldBeReset = false;

		//Look for home
		while (maxRetries > 0 && !retval)
		{
			maxRetries--;
			resetStall();
			moveMotor(homeCmd, DEFAULT_MOVE_TIMEOUT);
			// A stall flag means the motor bogged down, so it backs off and retries, up to three
			// tries in all.
			if (checkStallFlag())
			{
				moveToRelativePosition(positiveTravel, backOffDist, true);	//back off home switch
			} else{
				retval = true;
			}
		}

		//Now need to see if we were reset
		motorCouldBeReset = true;

		return retval;
	}

	public void resetStall()
	{
		sendMotorCommand("ST 0");
	}

	/**
	 *
	 * @return if true, stall flag is set. Indicating motor was bogging
	 */
	public boolean checkStallFlag()
	{
		boolean retval = false;
		String motorResp = "";

		//get stall flag status
		motorResp = getMotorVal("ST");

		try{
			 if (Integer.valueOf(motorResp) == 1)
				retval = true;
		}catch(NumberFormatException ex)
		{
			log.error("Could not read stall flag on motor.", ex);
			retval = false;
		}

		return retval;
	}

	/** Clear motor error (if any).
	 *
	 */
	public void clearError()
	{
		sendMotorCommand("ER 0");	//Clear error case if one was set.
	}

	/** Zeros out all motor related counters
	 */
	public void zeroCounters()
	{
		sendMotorCommand("P 0");
		sendMotorCommand("C1 0");
		sendMotorCommand("C2 0");

		motorCouldBeReset = true;
	}

	/**
	 * Sets cancel to true so that executing motor routine will finish.
	 */
	public void stopMotor()
	{
		// Stops motion, sends escape and disables the drive, then sets the cancel flag that
		// myMotorMove and the retry loop check.
		sendMotorCommand("SL 0");
		sendMotorCommand("\u001B");	//Escape
		sendMotorCommand("DE 0");

		motorCancel = true;
	}

	/**
	 * Sets cancel to false so that queued commands can run.
	 */
	public void startMotor()
	{
		motorCancel = false;
	}

	/**
	 * 
	 * @param posTravel - if "True", then set Positive Travel = "", negative Travel = "-"
	 *                    otherwise Positive Travel = "-", negative Travel = ""
	 */
	public void setTravelDirection(String posTravel){
		// Any value other than exactly "True" selects reverse travel.
		if(posTravel.equals("True")){
			this.setPositiveTravel("");
			this.setNegativeTravel("-");
		} else {
			this.setPositiveTravel("-");
                        this.setNegativeTravel("");
		}
	}

	public void setGlobalMotorSettings()
	{
		sendMotorCommand("DE 0");	//Disable drive
		sendMotorCommand("EE 1");	//Enable encoder
		sendMotorCommand("SM 0");	//0 limit switch deceleration mode
		sendMotorCommand("PM 0");	//0 limit switch position mode
		sendMotorCommand("ES 3");	//Step and Dir Mode
		sendMotorCommand("D1 2");	//Active bit response
		sendMotorCommand("D2 2");	//Active bit response
		sendMotorCommand("D3 2");	//Active bit response
		sendMotorCommand("D4 2");	//Active bit response
		sendMotorCommand("NE 0");	//No nodes being used.
	}

	public void setCurrentProfileInMotor()
	{
		boolean saveSettings = false;

		sendMotorCommand("DB " + encoderDeadband);
		sendMotorCommand("A " + MotorHelperFuncs.convertRpsToTicks(acceleration));
		sendMotorCommand("D " + MotorHelperFuncs.convertRpsToTicks(deceleration));
		sendMotorCommand("SF " + stallFactor);
		sendMotorCommand("VM " + MotorHelperFuncs.convertRpsToTicks(maxVelocity));
		sendMotorCommand("VI " + MotorHelperFuncs.convertRpsToTicks(initialVelocity));
		sendMotorCommand("RC " + runCurrent);
		sendMotorCommand("HC " + holdCurrent);

		// Spaces are removed from each readback before it is compared with the configured input
		// settings. The settings are saved only if any of them differ.
		if (!getMotorVal("S1").replace(" ", "").equals(input1)){ //Input named as 0,0,1,1
			saveSettings = true;
		}
		if (!getMotorVal("S2").replace(" ", "").equals(input2)){
			saveSettings = true;
		}
		if (!getMotorVal("S3").replace(" ", "").equals(input3)){
			saveSettings = true;
		}
		if (!getMotorVal("S4").replace(" ", "").equals(input4)){
			saveSettings = true;
		}

		if(saveSettings){
			// Each input is first set to 0,0,0 and then given its configured value. "S" then saves
			// the settings, and the 1 s pause allows time for the save.
			sendMotorCommand("S1=0,0,0");
			sendMotorCommand("S2=0,0,0");
			sendMotorCommand("S3=0,0,0");
			sendMotorCommand("S4=0,0,0");
			sendMotorCommand("S1=" + input1);
			sendMotorCommand("S2=" + input2);
			sendMotorCommand("S3=" + input3);
			sendMotorCommand("S4=" + input4);

			log.debug("Committing settings to motor.");
			sendMotorCommand("S");  //Save settings to motor
			concur.myPause(1000);
		}
	}

	//Protocol Specific
	//This command read 1 parameter.
	public String getMotorVal(String paramName)
	{
		return getMotorParameter("PR " + paramName, this);
	}

	public String getMotorVal(String paramName, Motor mt)
	{
		return getMotorParameter("PR " + paramName, mt);
	}

	//This command read 1 parameter
	private String getMotorParameter(String cmd, Motor mt)
	{
		String retval = null;
		int retries = 3;

		//Real Q&D solution to wait for a motor response - throw away junk characters
		//until we receive a response
		while(retval == null && retries > 0){
			retries--;
			// The reply is routed through mt, so another motor's parameter can be read on this
			// motor's serial link. The name prefix picks the addressed controller.
			retval = validateResponse(motorSerial.sendDataWaitResponse(mt.getMotorName()
					+ cmd, motorCmdTimeoutMills, mt), cmd);

			if(retval != null && retval.equals(">")){
				retval = null;  //force another query of the controller
			}
		}

		// Callers get "" instead of null when every try failed. Integer.valueOf("") then throws
		// NumberFormatException, which is how read failures reach the catch blocks.
		if(retval == null){
			retval = "";
		}else{
			// Strips every ">" in the reply, not just a trailing prompt. For example, "1200>"
			// becomes "1200".
			retval = retval.replace(">", "");	//Remove the prompt to leave just the response
		}

		return retval;
	}

	/**
	 * Classifies a raw reply: null means retry, ">" means a bare prompt, anything else is response
	 * text. Errors 83 and 84 become ">", other codes below 70 return the text before "?" (or ">"
	 * if there is none), and codes of 70 or more become empty and then null.
	 */
	private String validateResponse(String resp, String cmd)
	{
		int errLoc;
		String respCode = "";
		String errCode = "";

		if(resp != null){
			log.debug("Response from motor cmd is: " + resp);

			//Check for command echo - controller may have reset.
			if(resp.contains(cmd)){
				//Invalidate response and reset echo mode of controller.
				resp = null;
				//Controller setup should be looked at
				log.error("Getting echo of sent command. Echo mode was reset.");

				sendMotorCommand("EM 1");
				// This nests another getMotorParameter call through sendMotorCommand and
				// getMotorVal, so an echo that keeps coming back recurses once per detection.
				getMotorVal("BY");  //Eat response
			}

			//Check for errors.  Getting an error means new responses in controller
			if(resp != null && resp.contains("?")){
				log.debug("Got a ?. Checking motor error.");

				//Find location of error prefix.
				errLoc = resp.indexOf("?");

				// indexOf already returned a match here because contains("?") passed, so this test
				// always succeeds.
				if (errLoc >= 0){
					if(errLoc > 0){  //Not at the 0 position
						respCode = resp.substring(0, errLoc);
						errCode = resp.substring(errLoc + 1);
					} else {
						respCode = "";
						errCode = resp.substring(errLoc + 1);
					}
				}

				// Integer.valueOf is not inside a try here, so a non-numeric error code throws
				// NumberFormatException to the caller of getMotorParameter or sendMotorCommand.
				if(errCode.length() > 0){
					//Check for the error codes
					if(Integer.valueOf(errCode) == 83 || Integer.valueOf(errCode) == 84){
						//Limit switch was tripped, returning a prompt response.
						log.debug("limit switch was tripped.");
						resp = ">";
					} else {
						log.error("Motor Error was set to: " + String.valueOf(errCode));

						//Use response code or error code to determine invalid response.
						//Any error code of 70 or above means invalid response
						if(Integer.valueOf(errCode) < 70){
							if(respCode.length() > 0){
								resp = respCode;  //if a response code, return that.
							}else{
								resp = ">"; //need one to represent a prompt response
							}
						} else {
							resp = "";
						}
					}
				}

				// Clears the controller error after any "?" reply, so the next command does not
				// report the same error again.
				clearError();
			}

			//Clear response
			if(resp != null && resp.length() <= 0){
				log.debug("Getting null response back from motor.");
				resp = null;
			}
		}

		return resp;
	}

	//This command is sent to the controller. Return if success or fail.
	public boolean sendMotorCommand(String cmd){
		return sendMotorCommand(cmd, this);
	}

	public boolean sendMotorCommand(String cmd, Motor mt)
	{
		boolean retval = false;
		String checkVal = null;
                int retries = 3;

		//Real Q&D solution to wait for a motor response - throw away junk characters
		//until we receive a response
		while(checkVal == null && retries > 0){
			retries--;
			checkVal = validateResponse(motorSerial.sendDataWaitResponse(mt.getMotorName()
					+ cmd, motorCmdTimeoutMills, mt), cmd);

			if(checkVal != null && !checkVal.equals(">")){
				checkVal = null;  //force another query of the controller
			}
		}

		if(checkVal == null){
			retval = false;
		} else {
			retval = true;
		}

		return retval;
	}

	//For Protocol buffer.
        public void clearBuffer()
	{
		receivedMsgs.clear();
	}

	public String getNextMotorResponse()
	{
		return motorSerial.getNextResponse(this);
	}

	/**
	 * Send a non-protocol command
	 * @param cmd
	 */
	public void sendNPMotorCommand(String cmd)
	{
		// Sent as is with a carriage return, without the motor name prefix or any reply
		// validation.
		motorSerial.sendData(cmd + "\r");
	}

	public String getNPMotorVal(String cmd)
	{
		return getNPMotorParameter(cmd);
	}

	private String getNPMotorParameter(String cmd)
	{
		String retval = "";

		// The raw reply is returned without validation, so it may be null or still contain the
		// prompt.
		retval = motorSerial.sendDataWaitResponse(cmd + "\r",
				motorCmdTimeoutMills, this);

		return retval;
	}
}
