/*
 * Pairs a machine with the inventory and demand found for a drug on it.
 */
package com.lorriren.dosis.util.data;

public class MachineInventory {
	public Machine machine;
	public DrugInventoryDemand drugInventory;
}
