/*
 * Holds a lot number with its expiry date; the constructor only sets the shared logger.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.Globals;

import java.util.Date;

import org.apache.log4j.Logger;

public class LotItem implements Globals {
	static Logger log;
	public String lotNumber;
	public Date expDate;
	
	public LotItem() {
		log=Logger.getLogger(getClass().getName());
	}
	
	
}
