/*
 * Keeps two property sets read from XML files: global defaults in configDir and per-site overrides
 * in its custom subfolder. Each file is created with an empty config skeleton when missing. Reads
 * go through getPropValue, which prefers the custom value and falls back to the global one. Writes
 * change only the custom set in memory until storeProperties saves it. reloadGlobalProperties
 * re-reads both files, for example after updateProperty copies a key from one file into another on
 * disk.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.DosisProperties;
import com.lorriren.dosis.util.Globals;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DosisConfig implements Globals {

	// log4j logger
        static Logger log;

        DosisProperties props;
        DosisProperties customProps;
        /**
         * Used as a prefix joined directly to file names, so it needs a trailing separator.
         * /etc/dosis/ gives /etc/dosis/dosisConfig.xml, while /etc/dosis would give
         * /etc/dosisdosisConfig.xml.
         */
        public String configDir = "";

        /**
         * Stays the relative path custom/ when no directory is given, so both files are then
         * resolved against the working directory.
         */
        private String customDir = "custom/";

	/**
	 * Written as the name attribute of any skeleton file. It stays empty unless the two-argument
	 * constructor sets it.
	 */
	public String configName = "";

	public static final String GLOBAL_SETTINGS_FILE = "dosisConfig.xml";

	public DosisConfig(String cfgDir) {

           log = Logger.getLogger(this.getClass().getName());
           // A null or blank cfgDir keeps both default prefixes.
           if (cfgDir != null && cfgDir.trim().length() > 0) {
              this.configDir = cfgDir;
              this.customDir = this.configDir + "custom/";

           }

           // Both files are loaded, and created if absent, before the constructor returns.
           // configName is still empty here, so any file created now carries an empty name.
           this.props = loadProperties(this.configDir + GLOBAL_SETTINGS_FILE);
           this.customProps = loadProperties(this.customDir + GLOBAL_SETTINGS_FILE);

	}

	public DosisConfig(String cfgDir, String cfgName) {
           log = Logger.getLogger(this.getClass().getName());
           if (cfgDir != null && cfgDir.trim().length() > 0) {
              this.configDir = cfgDir;
              this.customDir = this.configDir + "custom/";

           }

           // Set before loading, so any file that loadProperties creates gets this name in its
           // header.
           this.configName = cfgName;
           this.props = loadProperties(this.configDir + GLOBAL_SETTINGS_FILE);
           this.customProps = loadProperties(this.customDir + GLOBAL_SETTINGS_FILE);

	}

    /**
     * Overwrites the file with an XML declaration and an empty config element. An I/O failure is
     * printed to standard error rather than logged.
     */
    public void addHeaderToNewFile(File fileName){
     try{      
    FileWriter output = new FileWriter(fileName);
    BufferedWriter bufWrite = new BufferedWriter(output);
    bufWrite.write("<?xml version='1.0' encoding='UTF-8'?>");
    bufWrite.newLine();
    bufWrite.write("<config name='" + this.configName + "'>");
    bufWrite.newLine();
    bufWrite.write("</config>");
    bufWrite.newLine();
    bufWrite.close();
	} catch (IOException e){
		 e.printStackTrace();
	}

    }
	public void reloadGlobalProperties() {
           // (re)load global properties
           this.props = loadProperties(this.configDir + GLOBAL_SETTINGS_FILE);
           this.customProps = loadProperties(this.customDir + GLOBAL_SETTINGS_FILE);
	}


	/**
	 * Always returns a DosisProperties object. If the file cannot be created, opened or read, the
	 * error is logged and the object is returned as it stands.
	 */
	public DosisProperties loadProperties(String settingsFilename) {

		DosisProperties myProps = new DosisProperties();

		// load global program configuration settings
		try {
                   File propFile = new File(settingsFilename);
                   if(!propFile.exists()){
                      // A missing file is created and given the skeleton first, so the XML load
                      // below has a document to parse on first run.
                      propFile.createNewFile();
                      this.addHeaderToNewFile(propFile);

                   }
                   FileInputStream fis = new FileInputStream(propFile);
                   myProps.loadFromXML(fis);
                   log.debug("Configuration settings loaded from file.");
		} catch (FileNotFoundException fnfex) {
		  log.error("Preferences file not found:" + settingsFilename + ".",
			  fnfex);
		} catch (IOException ioex) {
		  log.error("Could not access preferences file: " + settingsFilename + ".",
			  ioex);
		}

		return myProps;
	}


    public long getPropertiesLastModified(String settingsFilename){
         long retval = 0;
         File propFile = new File(settingsFilename);
         if(!propFile.exists()){
            retval = 0;
         }

         // File.lastModified gives milliseconds since the epoch, or 0 when the file does not exist
         // or an I/O error occurs.
         retval = propFile.lastModified();

        log.debug("Last Modified value for " + settingsFilename + " is " + String.valueOf(retval));
             return retval;
     }

	/**
	 * Writes only the custom overrides; this method never writes the global defaults file.
	 */
	public void storeProperties( ) {
		saveProperties(this.customDir + GLOBAL_SETTINGS_FILE, this.customProps);
	}

	public void saveProperties(String settingsFilename,
			DosisProperties settings) {

		// save program configuration settings
		try {
                   settings.saveToXML(settingsFilename);
                   log.debug("Configuration settings written to file.");
		} catch (FileNotFoundException fnfex) {
		  log.error("Preferences file not found", fnfex);
		} catch (IOException ioex) {
		  log.error("Could not access preferences file", ioex);
		}
	}

    /**
     * Does nothing when the default file is missing. Otherwise it makes sure the custom file
     * exists with a skeleton, then hands both files to props. The in-memory sets are not reloaded
     * here.
     */
    public void updateProperty(String defaultFilename, String customFilename, String keyName) {

          // copy the key's setting from the default file into the custom file

		try {
                   File defaultFile = new File(defaultFilename);
                   if(defaultFile.exists()){
                      File customFile = new File(customFilename);
                      if(!customFile.exists()){
                         customFile.createNewFile();
                         this.addHeaderToNewFile(customFile);

                      }
                      this.props.updateXMLProperty(defaultFile, customFile, keyName);

                   }
		} catch (FileNotFoundException fnfex) {
		  log.error("Preferences file not found:" + defaultFilename + ".",
			  fnfex);
		} catch (IOException ioex) {
		  log.error("Could not access preferences file: " + defaultFilename + ".",
			  ioex);
		}
    }

      private String getPropValue(String valKey) {

         // The global value is the fallback, so a key present in both sets returns the custom one.
         // For example, DBPort 5432 globally and 5433 in custom gives 5433.
         return this.customProps.getProperty(valKey, this.props.getProperty(valKey));

      }

      private void setPropValue(String valKey, String val) {
         // Changes only the custom set in memory. The global set is untouched, and nothing reaches
         // disk until storeProperties runs.
         this.customProps.setProperty(valKey, val);

      }

   public String getDosisConfigValue(String name){
      return getPropValue(name);
   }
   /**
    * Application Properties
    */

   public String getDBAppname() {
      return getPropValue("DBAppname");
   }

   public void setDBAppname(String val) {
      setPropValue("DBAppname", val);
   }

   public String getDBUsername() {
      return getPropValue("DBUsername");

   }

   public void setDBUsername(String val) {
      setPropValue("DBUsername", val);
   }

   public String getDBPassword() {
      return getPropValue("DBPassword");
   }

   public void setDBPassword(String val) {
      setPropValue("DBPassword", val);
   }

   public String getDBServer() {
      return getPropValue("DBServer");
   }

   public void setDBServer(String val) {
      setPropValue("DBServer", val);
   }

   public String getDBPort() {
      return getPropValue("DBPort");
   }

   public void setDBPort(String val) {
      setPropValue("DBPort", val);
   }


   public String getDBName() {
      return getPropValue("DBName");

   }


   public void setDBName(String val) {
      setPropValue("DBName", val);
   }
   public String getDafeTag() {
      return getPropValue("DafeTag");
   }

   public String getIfInventoryLow() {
      return getPropValue("ifInventoryLow");
   }

   public String getSplitQuantity() {
      return getPropValue("splitQuantity");
   }

   public String getMailingAddress() {
      return getPropValue("mailingAddress");
   }

   public String getTechSupportInfo() {
      return getPropValue("techSupport");
   }

   public String getSalesInfo() {
      return getPropValue("sales");
   }

   public String getPrinterAndFAxisGone(){
         // When the key is absent from both sets, the result is the string True. Otherwise the
         // stored text is returned as is.
         if(getPropValue("LSU No Printer No F Axis") == null){
            return "True";
         } else {
            return getPropValue("LSU No Printer No F Axis");
         }
   }

}
