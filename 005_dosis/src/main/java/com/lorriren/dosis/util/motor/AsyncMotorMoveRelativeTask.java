package com.lorriren.dosis.util.motor;

import java.util.concurrent.Callable;

/**
 * Callable that runs one relative move; V is unused and the result is always Boolean.
 */
public class AsyncMotorMoveRelativeTask<V> implements Callable<Boolean> {

    private Motor asyncMotor;
    private String moveDirection;
    private String inchesVal;
    private boolean isHoming;

    public AsyncMotorMoveRelativeTask(Motor motor, String direction, String inches, boolean homing) {
        this.asyncMotor = motor;
        this.moveDirection = direction;
        this.inchesVal = inches;
        this.isHoming = homing;
    }

    /**
     * Perform an asynchronous motor move operation.
     * @return Boolean value whether this move was a success.
     */
    @Override
    public Boolean call() throws MotorMoveException {
        // Direction and distance stay strings here and are handed to the motor unparsed.
        return asyncMotor.moveToRelativePosition(moveDirection, inchesVal, isHoming);
    }  

}
