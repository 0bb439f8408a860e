/*
 * Holds one axis position in two forms: an inch position kept as text and an integer encoder
 * position. It only offers getters and setters and does no conversion between the two.
 */
package com.lorriren.dosis.util.data;

public class AxisPosition {
    private String inchPosition;
    private int encoderPosition;
    
    //No arg ctor
    public AxisPosition() {
        
    }
    
    public AxisPosition(String inchPosition, int encoderPosition) {
        this.inchPosition = inchPosition;
        this.encoderPosition = encoderPosition;
    }

    public String getInchPosition() {
        return inchPosition;
    }

    public void setInchPosition(String inchPosition) {
        this.inchPosition = inchPosition;
    }

    public int getEncoderPosition() {
        return encoderPosition;
    }

    public void setEncoderPosition(int encoderPosition) {
        this.encoderPosition = encoderPosition;
    }
    
    
    
}
