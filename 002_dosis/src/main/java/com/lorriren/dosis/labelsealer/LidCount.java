/*
 * Keeps a peeled-lid count and a lid limit as string properties in an XML file under a custom
 * directory. The constructor picks that directory, creates an empty file if none exists, and then
 * loads it. setLidCount changes only the in-memory properties until storeProperties rewrites the
 * whole file. File errors are logged, not thrown, so the getters fall back to their defaults.
 */
package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.util.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LidCount implements Globals {
	static Logger log;
	Properties prefs;
	
	public String configDir = "";
	private String customDir = "custom/";
	
	/* Properties file name */
	public static final String PREFS_FILE = "lidcount.xml";
	
	public LidCount(String cfgDir) {
		log = Logger.getLogger(this.getClass().getName());
		
		// A null or blank cfgDir means custom/ relative to the working directory. Otherwise cfgDir
		// is prefixed as given, so it needs a trailing slash: ../etc/ gives
		// ../etc/custom/lidcount.xml.
		if(cfgDir != null && cfgDir.trim().length() > 0) {
			configDir = cfgDir;
			customDir = configDir + "custom/";
		}
		
		FileInputStream fis = null;
		
		try {
			prefs = new Properties();
			/* Open lidcount file */
			File propFile = new File(customDir + PREFS_FILE);
			
			/* If file does not exist, create default settings file */
			if(!propFile.exists()) {
				// Storing the still-empty properties turns the new file into XML that the load
				// below can read. If the directory is missing, creation fails and prefs stays
				// empty.
				propFile.createNewFile();
				
				/* Write settings */
				storeProperties();
			}
			
			fis = new FileInputStream(propFile);
			prefs.loadFromXML(fis);
		} catch (FileNotFoundException fnfex) {
			log.error("LidCount config file not found: ", fnfex);
		} catch (IOException ioex) {
			log.error("IO Error opening lidcount file.", ioex);
		} catch (Exception ex) {
			log.error("Unhandled Exception occurred opening lidcount file.", ex);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch(IOException ioex) { }
		}
	}
	
	public void storeProperties() {
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(customDir + PREFS_FILE);
			prefs.storeToXML(fos, "LidCount");
		} catch(FileNotFoundException fnfex) {
			log.error("Lid Count file not found for writing.", fnfex);
		} catch(IOException ioex) {
			log.error("IO Exception with lid count file.", ioex);
		} catch(Exception ex) {
			log.error("Unhandled exception occurred writing to lid count file.", ex);
		} finally {
			try {
				// If the stream never opened, fos is null, and the exception from close is
				// swallowed here.
				fos.close();
			} catch(Exception ex) { }
		}
	}
	
	public String getLidCount() {
		return prefs.getProperty("Peeled Lid Count", "0");
	}
	
	public void setLidCount(String val) {
		prefs.setProperty("Peeled Lid Count", val);
	}
	
	public String getLidLimit() {
		// There is no setter for the limit, so it changes only when the file is edited.
		return prefs.getProperty("Lid Count Limit", "100");
	}
}
