/*
 * Wraps a motor homing operation as a Callable so it can run on another thread and report a
 * Boolean success. The constructors only store the motor, the velocities, the bump distance, the
 * command and, optionally, the home input, back-off distance and mid-home flag, filling in
 * defaults for any that are omitted. call() then hands these strings to one of two homing methods
 * on Motor, chosen by the mid-home flag.
 */
package com.lorriren.dosis.util.motor;

import java.util.concurrent.Callable;

public class AsyncMotorHomeTask<V> implements Callable<Boolean> {

    private Motor asyncMotor;
    private String homeCommand;
    private String maxVelocity;
    private String creepVelocity;
    private String bumpDistance;
    private String homeInput;
    private String backOffDistance;
    /**
     * Each constructor assigns this again, so the initializer only documents the default.
     */
    private boolean useMidHome = false;
    /**
     * Back-off distance used by the two shorter constructors.
     */
    public static final String DEFAULT_BACK_OFF_DIST = "0.25";

    public AsyncMotorHomeTask(Motor motor, String maxVel, String creepVel, String bumpDist, String homeCmd) {
        this.asyncMotor = motor;
        this.homeCommand = homeCmd;
        this.maxVelocity = maxVel;
        this.creepVelocity = creepVel;
        this.bumpDistance = bumpDist;
        // Defaults to MotorConst.INPUT_1 ("I1") when no home input is given.
        this.homeInput = MotorConst.INPUT_1;        // default to first input
        this.backOffDistance = DEFAULT_BACK_OFF_DIST;
        this.useMidHome = false;
    }

    public AsyncMotorHomeTask(Motor motor, String maxVel, String creepVel, String bumpDist, String homeCmd, String homeIn) {
        this.asyncMotor = motor;
        this.homeCommand = homeCmd;
        this.maxVelocity = maxVel;
        this.creepVelocity = creepVel;
        this.bumpDistance = bumpDist;
        this.homeInput = homeIn;
        this.backOffDistance = DEFAULT_BACK_OFF_DIST;
        this.useMidHome = false;
    }

    public AsyncMotorHomeTask(Motor motor, String maxVel, String creepVel, String bumpDist, String homeCmd, String homeIn, 
                              String backOffDist) {
        this.asyncMotor = motor;
        this.homeCommand = homeCmd;
        this.maxVelocity = maxVel;
        this.creepVelocity = creepVel;
        this.bumpDistance = bumpDist;
        this.homeInput = homeIn;
        this.backOffDistance = backOffDist;
        this.useMidHome = false;
    }

    public AsyncMotorHomeTask(Motor motor, String maxVel, String creepVel, String bumpDist, String homeCmd, String homeIn, 
                              String backOffDist, String useMid) {
        this.asyncMotor = motor;
        this.homeCommand = homeCmd;
        this.maxVelocity = maxVel;
        this.creepVelocity = creepVel;
        this.bumpDistance = bumpDist;
        this.homeInput = homeIn;
        this.backOffDistance = backOffDist;

        // Matching ignores case, so "True" or "TRUE" enable mid-home while "yes" or "1" do not; a
        // null useMid throws NullPointerException here.
        if (useMid.equalsIgnoreCase("TRUE")) {
            this.useMidHome = true;
        }
        else {
            this.useMidHome = false;
        }
    }

    /**
     * Perform an asynchronous motor home operation.
     * @return Boolean value whether this move was a success.
     */
    @Override
    public Boolean call() throws MotorMoveException {
        // The mid-home path uses only the velocities and the home command, so the bump distance,
        // home input and back-off distance are ignored.
        if (useMidHome) {
            return asyncMotor.findMidHomeSwitch(maxVelocity, creepVelocity, homeCommand);
        }
        else {
            // Any MotorMoveException from the Motor call passes straight out of call() to whoever
            // runs the task.
            return asyncMotor.findHomeSwitch(maxVelocity, creepVelocity, bumpDistance, homeCommand, homeInput, backOffDistance);
        }
    }


}
