package com.lorriren.dosis.extipc;

/**
 * Plain value holder pairing a bit number with its state, so one bit reading can be passed around
 * as a single object. It is mutable, and no range check is made on the bit number.
 */
public class BitResponse
{
	/** Describes the bit being sent in the response **/
	private int bit;
	/** Describes the current state of the bit **/
	private boolean state;

	/**
	 * The public constructor of the <code>BitResponse</code> object
	 *
	 * @param bitName        Describes the bit being sent in the response
	 * @param stateVal    Describes the current state of the bit
	 */
	public BitResponse(int bitName, boolean stateVal)
	{
		// The bit number is stored as given. Negative or out-of-range values are accepted here.
		bit = bitName;
		state = stateVal;
	}

	/**
	 * A public getter that returns the bit being sent in the response
	 *
	 * @return {@link #bit}
	 */
	public int getBit()
	{
		return bit;
	}

	/**
	 * A public setter that assigns the bit being sent in the response
	 *
	 * @param bit the bit to be assigned to {@link #bit}
	 */
	public void setBit(int bit)
	{
		this.bit = bit;
	}

	/**
	 * A public getter that returns the current state of the bit
	 *
	 * @return {@link #state}
	 */
	public boolean isState()
	{
		return state;
	}

	/**
	 * A public setter that assigns the current state of the bit
	 *
	 * @param state the state to be assigned to {@link #state}
	 */
	public void setState(boolean state)
	{
		this.state = state;
	}
}
