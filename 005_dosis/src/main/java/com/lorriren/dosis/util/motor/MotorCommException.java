/*
 * Checked exception for motor serial faults; the motor-aware constructor adds the motor's name to
 * the message and keeps the motor.
 */
package com.lorriren.dosis.util.motor;

/**
 * Exception class for motor serial communications.
 *
 */

public class MotorCommException extends Exception {

    private Motor motorSrc;    

    public MotorCommException() {}        

    public MotorCommException(String msg) {
        super(msg);
    }
        
    public MotorCommException(String msg, Motor mt) {
        super(msg + "\nMotor Name: " + mt.getMotorName());
        this.motorSrc = mt;
    }

    /**
     * Returns null unless the (msg, mt) constructor was used.
     */
    public Motor getMotorSrc() {
        return this.motorSrc;
    }

}
