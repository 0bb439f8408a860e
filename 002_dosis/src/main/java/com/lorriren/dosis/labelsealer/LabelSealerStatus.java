/*
 * Holds nine independent boolean status flags, each with a plain getter and setter. No method
 * reads one flag to check or change another, so an instance only reports whatever was last set.
 * Two getters use an "are" prefix instead of "is".
 */
package com.lorriren.dosis.labelsealer;

public class LabelSealerStatus {
    /**
     * Every flag defaults to false, so a new instance reports no condition met until a caller sets
     * it.
     */
    private boolean motorsHomed = false;
    private boolean lidStackGood = false;
    private boolean dropOffClear = false;
    private boolean labelGone = false;
    private boolean commsConnected = false;
    private boolean orderReqComplete = false;
    private boolean sendDoorReady = false;
    private boolean sendEStopReady = false;
    private boolean lidWiperGood = false;

    /**
     * Because of the "are" prefix, JavaBeans introspection does not treat this as the getter for a
     * motorsHomed property, so call it directly.
     */
    public boolean areMotorsHomed() {
        return motorsHomed;
    }

    /**
     * Setters overwrite the flag unconditionally, so setting the same value twice has no extra
     * effect.
     */
    public void setMotorsHomed(boolean motorsHomed) {
        this.motorsHomed = motorsHomed;
    }

    public boolean isLidStackGood() {
        return lidStackGood;
    }

    public void setLidStackGood(boolean lidStackGood) {
        this.lidStackGood = lidStackGood;
    }

    public boolean isDropOffClear() {
        return dropOffClear;
    }

    public void setDropOffClear(boolean dropOffClear) {
        this.dropOffClear = dropOffClear;
    }

    public boolean isLabelGone() {
        return labelGone;
    }

    public void setLabelGone(boolean labelGone) {
        this.labelGone = labelGone;
    }

    public boolean areCommsConnected() {
        return commsConnected;
    }

    public void setCommsConnected(boolean commsConnected) {
        this.commsConnected = commsConnected;
    }

    public boolean isOrderReqComplete() {
        return orderReqComplete;
    }

    public void setOrderReqComplete(boolean orderReqComplete) {
        this.orderReqComplete = orderReqComplete;
    }

    public boolean isSendDoorReady() {
		return sendDoorReady;
	}

	public void setSendDoorReady(boolean sendDoorReady) {
		this.sendDoorReady = sendDoorReady;
	}

	public boolean isSendEStopReady() {
		return sendEStopReady;
	}

	public void setSendEStopReady(boolean sendEStopReady) {
		this.sendEStopReady = sendEStopReady;
	}

	public boolean isLidWiperGood() {
		return lidWiperGood;
	}

	public void setLidWiperGood(boolean lidWiperGood) {
		this.lidWiperGood = lidWiperGood;
	}
}
