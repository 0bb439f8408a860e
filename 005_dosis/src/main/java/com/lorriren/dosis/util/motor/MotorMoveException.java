/*
 * Checked exception for failed motor moves, thrown from the async task call() methods. Each
 * constructor appends labeled lines to the message, and only the four-argument form records the
 * motor.
 */
package com.lorriren.dosis.util.motor;

/**
 * Exception class for motor move operations.
 *
 */

public class MotorMoveException extends Exception {

    private Motor motorSrc;    

    public MotorMoveException() {}        

    public MotorMoveException(String msg) {
        super(msg);
    }

    public MotorMoveException(String msg, String currentPosition) {
        super(msg + "\nCurrent Position: " + currentPosition);
    }

    public MotorMoveException(String msg, String currentPosition, String lastCommand) {
        super(msg + "\nCurrent Position: " + currentPosition + "\nLast Command: " + lastCommand);
    }

    public MotorMoveException(String msg, String currentPosition, String lastCommand, Motor mt) {
        // For example, "Timeout", position "1.250", command "MA 5120" and a motor named X give
        // "Timeout\nMotor Name: X\nCurrent Position: 1.250\nLast Command: MA 5120".
        super(msg + "\nMotor Name: " + mt.getMotorName() + "\nCurrent Position: " + currentPosition + "\nLast Command: " 
              + lastCommand);
        this.motorSrc = mt;
    }

    public Motor getMotorSrc() {
        return this.motorSrc;
    }

}
