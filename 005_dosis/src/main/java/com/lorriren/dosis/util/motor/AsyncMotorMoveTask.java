package com.lorriren.dosis.util.motor;

import java.util.concurrent.Callable;

/**
 * Callable that runs one absolute move; V is unused and the result is always Boolean.
 */
public class AsyncMotorMoveTask<V> implements Callable<Boolean> {

    private Motor asyncMotor;
    private String targetPosition;

    public AsyncMotorMoveTask(Motor motor, String position) {
        this.asyncMotor = motor;
        this.targetPosition = position;
    }

    /**
     * Perform an asynchronous motor move operation.
     * @return Boolean value whether this move was a success.
     */
    @Override
    public Boolean call() throws MotorMoveException {

        // Position is forwarded as given; any MotorMoveException propagates to the Future.
        return asyncMotor.moveToAbsolutePosition(targetPosition);
    }  

}
