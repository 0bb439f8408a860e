/*
 * Holds one pack's values as public strings: number, quantity, pills per blister, start day, admin
 * time and sig number, filled through either constructor or by direct assignment.
 */
package com.lorriren.dosis.util.data;

public class PackQuantity {
	public String packNumber;
	public String packQuantity;
	public String packPillsPerBlister;
	public String startDay;
	public String adminTime;
	public String sigNumber;
	
	public PackQuantity(String packNumber, String packQuantity, String packPillsPerBlister, String startDay) {
		this.packNumber = packNumber;
		this.packQuantity = packQuantity;
		this.packPillsPerBlister = packPillsPerBlister;
		this.startDay = startDay;
		// The four-argument form leaves the admin time empty and sets the sig number to "1".
		adminTime = "";
		sigNumber = "1";
	}
	
	public PackQuantity(String packNumber, String packQuantity, String packPillsPerBlister, String startDay,
			String admTime, String sigNum) {
		this.packNumber = packNumber;
		this.packQuantity = packQuantity;
		this.packPillsPerBlister = packPillsPerBlister;
		this.startDay = startDay;
		adminTime = admTime;
		sigNumber = sigNum;
	}
}
