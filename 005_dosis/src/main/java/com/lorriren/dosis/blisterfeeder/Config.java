/*
 * Wraps a DosisConfig loaded under the name "BlisterFeeder" from the given directory and exposes
 * the serial port setting stored under the key "BSF Comm Port".
 */
package com.lorriren.dosis.blisterfeeder;

import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.data.DosisConfig;

import org.apache.log4j.Logger;

public class Config implements Globals {
	static Logger log;
	public DosisConfig dosisSet;
	public String cfgDir = "";
	
	public static final String PREFS_FILE = "blisterfeeder.xml";

	public Config(String cfgDir) {
		log = Logger.getLogger(this.getClass().getName());
		
		// A null or whitespace-only argument keeps the empty default.
		if (cfgDir != null && cfgDir.trim().length() > 0) {
			this.cfgDir = cfgDir;			
		}
		this.dosisSet = new DosisConfig(cfgDir, "BlisterFeeder");
		
	}
	
	public String getBSFCommPort() {
		return this.dosisSet.getDosisConfigValue("BSF Comm Port");
	}
	

}
