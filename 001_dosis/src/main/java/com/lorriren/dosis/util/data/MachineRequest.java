/*
 * Pairs a machine with a split request bound for it.
 */
package com.lorriren.dosis.util.data;

public class MachineRequest {
	public Machine machine;
	public SplitRequest request;
}
