/*
 * Holds the label sealer's motor positions as Strings, filled in one pass by init from the values
 * on Main.cfg. For each axis, init passes every configured position, together with that axis's own
 * conversion value, to MotorHelperFuncs.convertInchesToTicks. It stores the String returned
 * through the matching setter. The rest of the class is plain getter and setter pairs over those
 * fields, so callers should read positions only after init has returned true. A false return means
 * some fields may still hold older values or null, and the class adds no synchronization around
 * any of them.
 */
package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.util.motor.MotorHelperFuncs;

public class LabelSealerPositions {
	/**
	 * FB trolley positions; init fills all eleven using getTrolleyFBInchConversion, taking
	 * MinTravel and MaxTravel from the MinSafe and MaxSafe travel config getters.
	 */
	private String trolleyFBHome;
	private String trolleyFBLidStackPickup;
	private String trolleyFBLidRollPickup;
	private String trolleyFBSealerDropoff;
	private String trolleyFBFunnel;
	private String trolleyFBLidDropoff;
	private String trolleyFBBlisterPickup;
	private String trolleyFBLabelBrush;
	private String trolleyFBOutputDropoff;
	private String trolleyFBMinTravel;
	private String trolleyFBMaxTravel;
	/**
	 * LR trolley positions; init fills all eleven using getTrolleyLRInchConversion.
	 */
	private String trolleyLRHome;
	private String trolleyLRLidStack;
	private String trolleyLRLidRoll;
	private String trolleyLRSealerDropoff;
	private String trolleyLRLidDropoff;
	private String trolleyLRBlisterPickup;
	private String trolleyLROutputDropoff;
	private String trolleyLROutputFinishDropoff;
	private String trolleyLRLidWiper;
	private String trolleyLRMinTravel;
	private String trolleyLRMaxTravel;
	/**
	 * UD trolley positions; init fills all fifteen using getTrolleyUDInchConversion, including the
	 * lid roll index sensor and lid wiper values.
	 */
	private String trolleyUDHome;
	private String trolleyUDHandoffHold;
	private String trolleyUDLidStack;
	private String trolleyUDLidRoll;
	private String trolleyUDBlisterHandoff;
	private String trolleyUDSealerDropoff;
	private String trolleyUDLidDropoff;
	private String trolleyUDBlisterPickup;
	private String trolleyUDOutputDropoff;
	private String trolleyUDLabelBrush;
	private String trolleyUDOutputDropoffLift;
	private String trolleyUDMinTravel;
	private String trolleyUDMaxTravel;
	private String trolleyUDLidRollIndexSensor;
	private String trolleyUDLidWiper;
	/**
	 * Of these three lid roller fields, init fills only lidRollerPresentLid; the min and max
	 * travel fields stay null unless their setters are called.
	 */
	private String lidRollerMinTravel;
	private String lidRollerMaxTravel;
	private String lidRollerPresentLid;
	/**
	 * Lid slider positions; init fills all four using getLidSliderInchConversion.
	 */
	private String lidSliderRetracted;
	private String lidSliderHome;
	private String lidSliderMinTravel;
	private String lidSliderMaxTravel;
	/**
	 * Label flipper positions; init fills all five using getLabelFlipperInchConversion.
	 */
	private String labelFlipperHome;
	private String labelFlipperLabelPickup;
	private String labelFlipperLabelStick;
	private String labelFlipperMinTravel;
	private String labelFlipperMaxTravel;
	/**
	 * Blister sealer positions, filled by init from the getSealer config getters and
	 * getSealerInchConversion; the config names drop the Blister prefix, so search for Sealer when
	 * tracing a value back to its source.
	 */
	private String blisterSealerHome;
	private String blisterSealerSealToLabel;
	private String blisterSealerLabelBrush;
	private String blisterSealerFinishSeal;
	private String blisterSealerMinTravel;
	private String blisterSealerMaxTravel;
	
	/**
	 * Leaves every position null; init must run, or the setters must be called, before any getter
	 * returns a value.
	 */
	public LabelSealerPositions() {
	}
	
	/**
	 * Returns true when every conversion completes and false when a NumberFormatException is
	 * raised. The assignments are not atomic: each setter runs as soon as its own conversion
	 * finishes, so a failure part way through keeps the values already written and leaves every
	 * later field as it was before the call. For example, if converting the FB lid dropoff value
	 * throws, trolleyFBHome and trolleyFBLabelBrush hold new values, the other fields keep their
	 * old ones (null on a first call), and init returns false. Exceptions of other types are not
	 * caught and reach the caller.
	 */
	public boolean init() {
		// Starts true and is cleared only in the catch block, so it reports whether the whole try
		// block ran to its end.
		boolean retval = true;
		
		// One try block covers all 53 conversions, so the first failing value stops the rest; a
		// bad value late in the list, such as a sealer position, still leaves every trolley
		// position updated.
		try {
			// Each line pairs a position getter with the conversion getter of the same axis. Both
			// are read afresh from Main.cfg on every call, so calling init again after the config
			// changes recomputes every field it sets.
			setTrolleyFBHome(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyFBHomePosition(), Main.cfg.getTrolleyFBInchConversion()));
			setTrolleyFBLabelBrush(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyFBLabelBrushPosition(), Main.cfg.getTrolleyFBInchConversion()));
			setTrolleyFBLidDropoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyFBLidDropoffPosition(), Main.cfg.getTrolleyFBInchConversion()));
			setTrolleyFBBlisterPickup(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyFBBlisterPickupPosition(), Main.cfg.getTrolleyFBInchConversion()));
			setTrolleyFBLidStackPickup(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyFBLidStackPickupPosition(), Main.cfg.getTrolleyFBInchConversion()));
			setTrolleyFBLidRollPickup(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyFBLidRollPickupPosition(), Main.cfg.getTrolleyFBInchConversion()));
			setTrolleyFBOutputDropoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyFBOutputDropoffPosition(), Main.cfg.getTrolleyFBInchConversion()));
			setTrolleyFBFunnel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyFBFunnelPosition(), Main.cfg.getTrolleyFBInchConversion()));
			setTrolleyFBSealerDropoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyFBSealerDropoffPosition(), Main.cfg.getTrolleyFBInchConversion()));
			setTrolleyFBMinTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyFBMinSafeTravelPosition(), Main.cfg.getTrolleyFBInchConversion()));
			setTrolleyFBMaxTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyFBMaxSafeTravelPosition(), Main.cfg.getTrolleyFBInchConversion()));	
			
			// The LR block runs after the FB block, so a failure in any FB conversion leaves all
			// LR fields untouched.
			setTrolleyLRHome(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyLRHomePosition(), Main.cfg.getTrolleyLRInchConversion()));
			setTrolleyLRLidStack(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyLRLidStackPosition(), Main.cfg.getTrolleyLRInchConversion()));
			setTrolleyLRLidRoll(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyLRLidRollPosition(), Main.cfg.getTrolleyLRInchConversion()));
			setTrolleyLRLidDropoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyLRLidDropoffPosition(), Main.cfg.getTrolleyLRInchConversion()));
			setTrolleyLRBlisterPickup(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyLRBlisterPickupPosition(), Main.cfg.getTrolleyLRInchConversion()));
			setTrolleyLROutputDropoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyLROutputDropoffPosition(), Main.cfg.getTrolleyLRInchConversion()));
			setTrolleyLROutputFinishDropoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyLROutputFinishDropoffPosition(), Main.cfg.getTrolleyLRInchConversion()));
			setTrolleyLRSealerDropoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyLRSealerDropoffPosition(), Main.cfg.getTrolleyLRInchConversion()));
			setTrolleyLRLidWiper(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyLRLidWiperPosition(), Main.cfg.getTrolleyLRInchConversion()));
			setTrolleyLRMinTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyLRMinSafeTravelPosition(), Main.cfg.getTrolleyLRInchConversion()));
			setTrolleyLRMaxTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyLRMaxSafeTravelPosition(), Main.cfg.getTrolleyLRInchConversion()));
			
			// The setter order in this block differs from the field declaration order; after a
			// partial failure, which UD fields were updated follows this order, not the
			// declarations.
			setTrolleyUDBlisterHandoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDBlisterHandoffPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDBlisterPickup(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDBlisterPickupPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDLidDropoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDLidDropoffPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDHome(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDHomePosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDHandoffHold(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDHandoffHoldPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDLabelBrush(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDLabelBrushPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDLidStack(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDLidStackPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDLidRoll(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDLidRollPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDOutputDropoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDOutputDropoffPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDSealerDropoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDSealerDropoffPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDOutputDropoffLift(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDOutputDropoffLiftPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDMinTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDMinSafeTravelPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDMaxTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDMaxSafeTravelPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDLidRollIndexSensor(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDLidRollIndexSensorPosition(), Main.cfg.getTrolleyUDInchConversion()));
			setTrolleyUDLidWiper(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getTrolleyUDLidWiperPosition(), Main.cfg.getTrolleyUDInchConversion()));
			
			// The only lid roller value init sets; it uses getLidRollerInchConversion and, unlike
			// the other config getters here, one without a Position suffix.
			setLidRollerPresentLid(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getLidRollerPresentLid(), Main.cfg.getLidRollerInchConversion()));
			
			// Home is set before Retracted, and the slider's min and max travel limits follow, all
			// using the same slider conversion value.
			setLidSliderHome(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getLidSliderHomePosition(), Main.cfg.getLidSliderInchConversion()));
			setLidSliderRetracted(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getLidSliderRetractedPosition(), Main.cfg.getLidSliderInchConversion()));
			setLidSliderMinTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getLidSliderMinSafeTravelPosition(), Main.cfg.getLidSliderInchConversion()));
			setLidSliderMaxTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getLidSliderMaxSafeTravelPosition(), Main.cfg.getLidSliderInchConversion()));
			
			// The label flipper block comes after the slider block, so a failure in either slider
			// or earlier conversion leaves every flipper field as it was.
			setLabelFlipperHome(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getLabelFlipperHomePosition(), Main.cfg.getLabelFlipperInchConversion()));
			setLabelFlipperLabelPickup(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getLabelFlipperLabelPickupPosition(), Main.cfg.getLabelFlipperInchConversion()));
			setLabelFlipperLabelStick(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getLabelFlipperLabelStickPosition(), Main.cfg.getLabelFlipperInchConversion()));
			setLabelFlipperMinTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getLabelFlipperMinSafeTravelPosition(), Main.cfg.getLabelFlipperInchConversion()));
			setLabelFlipperMaxTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getLabelFlipperMaxSafeTravelPosition(), Main.cfg.getLabelFlipperInchConversion()));
			
			// FinishSeal is converted first in this last block, ahead of Home, so on a failure
			// inside the block it may be the only sealer field updated.
			setBlisterSealerFinishSeal(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getSealerFinishSealPosition(), Main.cfg.getSealerInchConversion()));
			setBlisterSealerHome(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getSealerHomePosition(), Main.cfg.getSealerInchConversion()));
			setBlisterSealerSealToLabel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getSealerSealToLabelPosition(), Main.cfg.getSealerInchConversion()));
			setBlisterSealerLabelBrush(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getSealerLabelBrushPosition(), Main.cfg.getSealerInchConversion()));
			setBlisterSealerMinTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getSealerMinSafeTravelPosition(), Main.cfg.getSealerInchConversion()));
			setBlisterSealerMaxTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getSealerMaxSafeTravelPosition(), Main.cfg.getSealerInchConversion()));

		} catch (NumberFormatException ex) {
			// Reached only when a conversion throws NumberFormatException; fields already assigned
			// are not rolled back.
			retval = false;
		}
		
		// Only the boolean leaves this method, so a caller that gets false learns neither which
		// value failed nor which fields were updated.
		return retval;
	}

	/**
	 * Returns null until init or setTrolleyFBHome has assigned it; this and the other getters hand
	 * back the stored String as is, without converting it again.
	 */
	public String getTrolleyFBHome() {
		return trolleyFBHome;
	}

	/**
	 * Setters store the value as given, with no parsing or range check; a value set here is
	 * overwritten the next time init reaches the FB home line.
	 */
	public void setTrolleyFBHome(String trolleyFBHome) {
		this.trolleyFBHome = trolleyFBHome;
	}

	public String getTrolleyFBLidStackPickup() {
		return trolleyFBLidStackPickup;
	}

	public void setTrolleyFBLidStackPickup(String trolleyFBLidStackPickup) {
		this.trolleyFBLidStackPickup = trolleyFBLidStackPickup;
	}

	public String getTrolleyFBSealerDropoff() {
		return trolleyFBSealerDropoff;
	}

	public void setTrolleyFBSealerDropoff(String trolleyFBSealerDropoff) {
		this.trolleyFBSealerDropoff = trolleyFBSealerDropoff;
	}

	public String getTrolleyFBLidDropoff() {
		return trolleyFBLidDropoff;
	}

	public void setTrolleyFBLidDropoff(String trolleyFBLidDropoff) {
		this.trolleyFBLidDropoff = trolleyFBLidDropoff;
	}

	public String getTrolleyFBOutputDropoff() {
		return trolleyFBOutputDropoff;
	}

	public void setTrolleyFBOutputDropoff(String trolleyFBOutputDropoff) {
		this.trolleyFBOutputDropoff = trolleyFBOutputDropoff;
	}

	/**
	 * Filled by init from getTrolleyFBMinSafeTravelPosition with the FB conversion value.
	 */
	public String getTrolleyFBMinTravel() {
		return trolleyFBMinTravel;
	}

	public void setTrolleyFBMinTravel(String trolleyFBMinTravel) {
		this.trolleyFBMinTravel = trolleyFBMinTravel;
	}

	/**
	 * Filled by init from getTrolleyFBMaxSafeTravelPosition with the FB conversion value.
	 */
	public String getTrolleyFBMaxTravel() {
		return trolleyFBMaxTravel;
	}

	public void setTrolleyFBMaxTravel(String trolleyFBMaxTravel) {
		this.trolleyFBMaxTravel = trolleyFBMaxTravel;
	}

	public String getTrolleyLRHome() {
		return trolleyLRHome;
	}

	public void setTrolleyLRHome(String trolleyLRHome) {
		this.trolleyLRHome = trolleyLRHome;
	}

	public String getTrolleyLRLidStack() {
		return trolleyLRLidStack;
	}

	public void setTrolleyLRLidStack(String trolleyLRLidStack) {
		this.trolleyLRLidStack = trolleyLRLidStack;
	}

	public String getTrolleyLRSealerDropoff() {
		return trolleyLRSealerDropoff;
	}

	public void setTrolleyLRSealerDropoff(String trolleyLRSealerDropoff) {
		this.trolleyLRSealerDropoff = trolleyLRSealerDropoff;
	}

	public String getTrolleyLRLidDropoff() {
		return trolleyLRLidDropoff;
	}

	public void setTrolleyLRLidDropoff(String trolleyLRLidDropoff) {
		this.trolleyLRLidDropoff = trolleyLRLidDropoff;
	}

	public String getTrolleyLROutputDropoff() {
		return trolleyLROutputDropoff;
	}

	public void setTrolleyLROutputDropoff(String trolleyLROutputDropoff) {
		this.trolleyLROutputDropoff = trolleyLROutputDropoff;
	}

	public String getTrolleyLROutputFinishDropoff() {
		return trolleyLROutputFinishDropoff;
	}

	public void setTrolleyLROutputFinishDropoff(String trolleyLROutputFinishDropoff) {
		this.trolleyLROutputFinishDropoff = trolleyLROutputFinishDropoff;
	}

	/**
	 * Filled by init from getTrolleyLRMinSafeTravelPosition with the LR conversion value.
	 */
	public String getTrolleyLRMinTravel() {
		return trolleyLRMinTravel;
	}

	public void setTrolleyLRMinTravel(String trolleyLRMinTravel) {
		this.trolleyLRMinTravel = trolleyLRMinTravel;
	}

	/**
	 * Filled by init from getTrolleyLRMaxSafeTravelPosition with the LR conversion value.
	 */
	public String getTrolleyLRMaxTravel() {
		return trolleyLRMaxTravel;
	}

	public void setTrolleyLRMaxTravel(String trolleyLRMaxTravel) {
		this.trolleyLRMaxTravel = trolleyLRMaxTravel;
	}

	public String getTrolleyUDHome() {
		return trolleyUDHome;
	}

	public void setTrolleyUDHome(String trolleyUDHome) {
		this.trolleyUDHome = trolleyUDHome;
	}

	public String getTrolleyUDLidStack() {
		return trolleyUDLidStack;
	}

	public void setTrolleyUDLidStack(String trolleyUDLidStack) {
		this.trolleyUDLidStack = trolleyUDLidStack;
	}

	public String getTrolleyUDBlisterHandoff() {
		return trolleyUDBlisterHandoff;
	}

	public void setTrolleyUDBlisterHandoff(String trolleyUDBlisterHandoff) {
		this.trolleyUDBlisterHandoff = trolleyUDBlisterHandoff;
	}

	public String getTrolleyUDSealerDropoff() {
		return trolleyUDSealerDropoff;
	}

	public void setTrolleyUDSealerDropoff(String trolleyUDSealerDropoff) {
		this.trolleyUDSealerDropoff = trolleyUDSealerDropoff;
	}

	public String getTrolleyUDBlisterPickup() {
		return trolleyUDBlisterPickup;
	}

	public void setTrolleyUDBlisterPickup(String trolleyUDBlisterPickup) {
		this.trolleyUDBlisterPickup = trolleyUDBlisterPickup;
	}

	public String getTrolleyUDOutputDropoff() {
		return trolleyUDOutputDropoff;
	}

	public void setTrolleyUDOutputDropoff(String trolleyUDOutputDropoff) {
		this.trolleyUDOutputDropoff = trolleyUDOutputDropoff;
	}

	/**
	 * Filled by init from getTrolleyUDMinSafeTravelPosition with the UD conversion value.
	 */
	public String getTrolleyUDMinTravel() {
		return trolleyUDMinTravel;
	}

	public void setTrolleyUDMinTravel(String trolleyUDMinTravel) {
		this.trolleyUDMinTravel = trolleyUDMinTravel;
	}

	public String getTrolleyUDMaxTravel() {
		return trolleyUDMaxTravel;
	}

	public void setTrolleyUDMaxTravel(String trolleyUDMaxTravel) {
		this.trolleyUDMaxTravel = trolleyUDMaxTravel;
	}

	public String getLabelFlipperHome() {
		return labelFlipperHome;
	}

	public void setLabelFlipperHome(String labelFlipperHome) {
		this.labelFlipperHome = labelFlipperHome;
	}

	public String getLabelFlipperLabelPickup() {
		return labelFlipperLabelPickup;
	}

	public void setLabelFlipperLabelPickup(String labelFlipperLabelPickup) {
		this.labelFlipperLabelPickup = labelFlipperLabelPickup;
	}

	public String getLabelFlipperLabelStick() {
		return labelFlipperLabelStick;
	}

	public void setLabelFlipperLabelStick(String labelFlipperLabelStick) {
		this.labelFlipperLabelStick = labelFlipperLabelStick;
	}

	public String getLabelFlipperMinTravel() {
		return labelFlipperMinTravel;
	}

	public void setLabelFlipperMinTravel(String labelFlipperMinTravel) {
		this.labelFlipperMinTravel = labelFlipperMinTravel;
	}

	public String getLabelFlipperMaxTravel() {
		return labelFlipperMaxTravel;
	}

	public void setLabelFlipperMaxTravel(String labelFlipperMaxTravel) {
		this.labelFlipperMaxTravel = labelFlipperMaxTravel;
	}

	/**
	 * Filled by init from getSealerHomePosition and getSealerInchConversion, as the second
	 * assignment in the sealer block.
	 */
	public String getBlisterSealerHome() {
		return blisterSealerHome;
	}

	public void setBlisterSealerHome(String blisterSealerHome) {
		this.blisterSealerHome = blisterSealerHome;
	}

	public String getBlisterSealerSealToLabel() {
		return blisterSealerSealToLabel;
	}

	public void setBlisterSealerSealToLabel(String blisterSealerSealToLabel) {
		this.blisterSealerSealToLabel = blisterSealerSealToLabel;
	}

	/**
	 * Filled from getSealerFinishSealPosition; it is the first sealer field init assigns.
	 */
	public String getBlisterSealerFinishSeal() {
		return blisterSealerFinishSeal;
	}

	public void setBlisterSealerFinishSeal(String blisterSealerFinishSeal) {
		this.blisterSealerFinishSeal = blisterSealerFinishSeal;
	}

	/**
	 * Filled from getTrolleyUDOutputDropoffLiftPosition, separately from trolleyUDOutputDropoff,
	 * which comes from getTrolleyUDOutputDropoffPosition.
	 */
	public String getTrolleyUDOutputDropoffLift() {
		return trolleyUDOutputDropoffLift;
	}

	public void setTrolleyUDOutputDropoffLift(String trolleyUDOutputDropoffLift) {
		this.trolleyUDOutputDropoffLift = trolleyUDOutputDropoffLift;
	}

	public String getBlisterSealerMinTravel() {
		return blisterSealerMinTravel;
	}

	public void setBlisterSealerMinTravel(String blisterSealerMinTravel) {
		this.blisterSealerMinTravel = blisterSealerMinTravel;
	}

	public String getBlisterSealerMaxTravel() {
		return blisterSealerMaxTravel;
	}

	public void setBlisterSealerMaxTravel(String blisterSealerMaxTravel) {
		this.blisterSealerMaxTravel = blisterSealerMaxTravel;
	}

	/**
	 * Only the FB axis has a funnel field; init fills it from getTrolleyFBFunnelPosition.
	 */
	public String getTrolleyFBFunnel() {
		return trolleyFBFunnel;
	}

	public void setTrolleyFBFunnel(String trolleyFBFunnel) {
		this.trolleyFBFunnel = trolleyFBFunnel;
	}

	public String getTrolleyFBLabelBrush() {
		return trolleyFBLabelBrush;
	}

	public void setTrolleyFBLabelBrush(String trolleyFBLabelBrush) {
		this.trolleyFBLabelBrush = trolleyFBLabelBrush;
	}

	public String getTrolleyUDLabelBrush() {
		return trolleyUDLabelBrush;
	}

	public void setTrolleyUDLabelBrush(String trolleyUDLabelBrush) {
		this.trolleyUDLabelBrush = trolleyUDLabelBrush;
	}

	public String getLidSliderRetracted() {
		return lidSliderRetracted;
	}

	public void setLidSliderRetracted(String lidSliderRetracted) {
		this.lidSliderRetracted = lidSliderRetracted;
	}

	/**
	 * init never assigns this field, so this returns null unless setLidRollerMinTravel has been
	 * called.
	 */
	public String getLidRollerMinTravel() {
		return lidRollerMinTravel;
	}

	public void setLidRollerMinTravel(String lidRollerMinTravel) {
		this.lidRollerMinTravel = lidRollerMinTravel;
	}

	/**
	 * As with the min value, only setLidRollerMaxTravel assigns this field.
	 */
	public String getLidRollerMaxTravel() {
		return lidRollerMaxTravel;
	}

	public void setLidRollerMaxTravel(String lidRollerMaxTravel) {
		this.lidRollerMaxTravel = lidRollerMaxTravel;
	}

	public String getLidSliderMinTravel() {
		return lidSliderMinTravel;
	}

	public void setLidSliderMinTravel(String lidSliderMinTravel) {
		this.lidSliderMinTravel = lidSliderMinTravel;
	}

	public String getLidSliderMaxTravel() {
		return lidSliderMaxTravel;
	}

	public void setLidSliderMaxTravel(String lidSliderMaxTravel) {
		this.lidSliderMaxTravel = lidSliderMaxTravel;
	}

	/**
	 * Filled from getTrolleyFBLidRollPickupPosition; the LR and UD counterparts come from getters
	 * named LidRoll without Pickup.
	 */
	public String getTrolleyFBLidRollPickup() {
		return trolleyFBLidRollPickup;
	}

	public void setTrolleyFBLidRollPickup(String trolleyFBLidRollPickup) {
		this.trolleyFBLidRollPickup = trolleyFBLidRollPickup;
	}

	public String getTrolleyLRLidRoll() {
		return trolleyLRLidRoll;
	}

	public void setTrolleyLRLidRoll(String trolleyLRLidRoll) {
		this.trolleyLRLidRoll = trolleyLRLidRoll;
	}

	public String getTrolleyUDLidRoll() {
		return trolleyUDLidRoll;
	}

	public void setTrolleyUDLidRoll(String trolleyUDLidRoll) {
		this.trolleyUDLidRoll = trolleyUDLidRoll;
	}

	/**
	 * Filled by init from getTrolleyUDHandoffHoldPosition, separately from
	 * trolleyUDBlisterHandoff.
	 */
	public String getTrolleyUDHandoffHold() {
		return trolleyUDHandoffHold;
	}

	public void setTrolleyUDHandoffHold(String trolleyUDHandoffHold) {
		this.trolleyUDHandoffHold = trolleyUDHandoffHold;
	}

	public String getBlisterSealerLabelBrush() {
		return blisterSealerLabelBrush;
	}

	public void setBlisterSealerLabelBrush(String blisterSealerLabelBrush) {
		this.blisterSealerLabelBrush = blisterSealerLabelBrush;
	}

	public String getLidSliderHome() {
		return lidSliderHome;
	}

	public void setLidSliderHome(String lidSliderHome) {
		this.lidSliderHome = lidSliderHome;
	}

	public String getLidRollerPresentLid() {
		return lidRollerPresentLid;
	}

	public void setLidRollerPresentLid(String lidRollerPresentLid) {
		this.lidRollerPresentLid = lidRollerPresentLid;
	}

	/**
	 * Filled from getTrolleyUDLidRollIndexSensorPosition with the UD conversion value, like the
	 * other UD trolley positions.
	 */
	public String getTrolleyUDLidRollIndexSensor() {
		return trolleyUDLidRollIndexSensor;
	}

	public void setTrolleyUDLidRollIndexSensor(String trolleyUDLidRollIndexSensor) {
		this.trolleyUDLidRollIndexSensor = trolleyUDLidRollIndexSensor;
	}

	/**
	 * Filled by init from getTrolleyLRLidWiperPosition with the LR conversion value.
	 */
	public String getTrolleyLRLidWiper() {
		return trolleyLRLidWiper;
	}

	public void setTrolleyLRLidWiper(String trolleyLRLidWiper) {
		this.trolleyLRLidWiper = trolleyLRLidWiper;
	}

	/**
	 * The UD counterpart, filled from getTrolleyUDLidWiperPosition; the FB axis has no lid wiper
	 * field.
	 */
	public String getTrolleyUDLidWiper() {
		return trolleyUDLidWiper;
	}

	public void setTrolleyUDLidWiper(String trolleyUDLidWiper) {
		this.trolleyUDLidWiper = trolleyUDLidWiper;
	}

	public String getTrolleyFBBlisterPickup() {
		return trolleyFBBlisterPickup;
	}

	public void setTrolleyFBBlisterPickup(String trolleyFBBlisterPickup) {
		this.trolleyFBBlisterPickup = trolleyFBBlisterPickup;
	}

	public String getTrolleyLRBlisterPickup() {
		return trolleyLRBlisterPickup;
	}

	public void setTrolleyLRBlisterPickup(String trolleyLRBlisterPickup) {
		this.trolleyLRBlisterPickup = trolleyLRBlisterPickup;
	}

	/**
	 * Filled by init from getTrolleyUDLidDropoffPosition, as the third assignment in the UD block.
	 */
	public String getTrolleyUDLidDropoff() {
		return trolleyUDLidDropoff;
	}

	public void setTrolleyUDLidDropoff(String trolleyUDLidDropoff) {
		this.trolleyUDLidDropoff = trolleyUDLidDropoff;
	}
}
