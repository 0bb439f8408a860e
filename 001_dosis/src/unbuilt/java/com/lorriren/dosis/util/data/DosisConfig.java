/*
 * Reads settings from two XML property files with the same name: a default one in the config
 * directory and a custom one in its custom/ subdirectory. Each lookup is answered from the custom
 * file first, falling back to the default. A missing file is created with an empty config element
 * before loading, so both property sets exist after construction. Setters change only the custom
 * set in memory; storeProperties writes that set to disk, and reloadGlobalProperties rereads both
 * files.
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

public class DosisConfig implements Globals{

    static Logger           log;

    DosisProperties         props;
    DosisProperties         customProps;
    
    /**
     * Empty by default, so the files resolve against the working directory. A non-blank cfgDir
     * replaces it and needs a trailing separator because names are appended directly; for example,
     * "conf/" gives conf/dosisConfig.xml and conf/custom/dosisConfig.xml.
     */
    public String           configDir  = "";
    private String          customDir  = "custom/";
    public String           configName = "";

    public static final String GLOBAL_SETTINGS_FILE = "dosisConfig.xml";
    
    
    public DosisConfig(String cfgDir){
        log = Logger.getLogger(getClass().getName());
        // A null or blank cfgDir keeps both defaults, giving dosisConfig.xml and
        // custom/dosisConfig.xml.
        if (cfgDir != null && cfgDir.trim().length() > 0){
            this.configDir = cfgDir;
            customDir = configDir + "custom/";
        }
        props = loadProperties(configDir+GLOBAL_SETTINGS_FILE);
        customProps = loadProperties(customDir + GLOBAL_SETTINGS_FILE);
    }

    public DosisConfig(String cfgDir, String cfgName){
        log = Logger.getLogger(getClass().getName());
        if (cfgDir != null && cfgDir.trim().length() > 0){
            this.configDir = cfgDir;
            customDir = configDir + "custom/";
        }
        // configName is set before loading, so any file created during construction carries this
        // name in its config element; the one-argument constructor leaves it empty.
        this.configName = cfgName;
        props = loadProperties(configDir+GLOBAL_SETTINGS_FILE);
        customProps = loadProperties(customDir + GLOBAL_SETTINGS_FILE);
    }

    /**
     * Overwrites the file with an XML declaration and an empty config element named by configName,
     * giving loadFromXML something to parse. Write errors are printed, not rethrown.
     */
    public void addHeaderToNewFile(File fileName){
        try {
             FileWriter output = new FileWriter(fileName);
             BufferedWriter bufWrite = new BufferedWriter(output);
             bufWrite.write("<?xml version='1.0' encoding='UTF-8'?>");
             bufWrite.newLine();
             bufWrite.write("<config name='"+configName+"'>");
             bufWrite.newLine();
             bufWrite.write("</config>");
             bufWrite.newLine();
             bufWrite.close();
        }catch (IOException e){
              e.printStackTrace();
        }
    }
  //Reloads the default and custom properties at runtime for this instance of the global config file.
  public void reloadGlobalProperties(){
        props = loadProperties(configDir+GLOBAL_SETTINGS_FILE);
        customProps = loadProperties(customDir + GLOBAL_SETTINGS_FILE);
  }
    
  public DosisProperties loadProperties(String settingsFilename){
        DosisProperties myProps = new DosisProperties();

        FileInputStream fis = null;  
        try{
            File propFile = new File(settingsFilename);
            // A missing file is created and given the header first, so the load below reads an
            // empty config instead of failing on a missing file.
            if (! propFile.exists()) {
                propFile.createNewFile();
                addHeaderToNewFile(propFile);
            }
            fis = new FileInputStream(propFile);
            myProps.loadFromXML(fis);
            log.debug("Configuration settings loaded from file.");
        }catch (FileNotFoundException fnfex){
            log.error("Preferences file not found:"+settingsFilename+".", fnfex);
        }catch (IOException ioex){
            log.error("Could not access preferences file: "+settingsFilename+".", ioex);
        }catch (Exception ex){
            log.error("Unhandled exception happened opening config file: "+settingsFilename+".", ex);
        }finally{
            try{
                fis.close();
            }catch (Exception ex){
            }
        }
        return myProps;
    }
    
      /**
       * File.lastModified returns 0 for a missing file, so the result is 0 when the file is absent
       * and otherwise milliseconds since the epoch.
       */
      public long getPropertiesLastModified(String settingsFilename){
        long retval = 0;
        File propFile = new File(settingsFilename);
        if (! propFile.exists()) {
            retval = 0;
        }
        retval = propFile.lastModified();
        log.debug("Last Modified value for "+settingsFilename+" is "+String.valueOf(retval));
        return retval;
    }
                        
    
    public void storeProperties(){
            // Only the custom set is saved; this method never writes the default file.
            saveProperties(customDir+GLOBAL_SETTINGS_FILE, customProps);
    }
    
    public void saveProperties(String settingsFilename, DosisProperties settings){
        try{
            settings.saveToXML(settingsFilename);
            log.debug("Configuration settings written to file.");
        }catch (FileNotFoundException fnfex){
            log.error("Preferences file not found", fnfex);
        }catch (IOException ioex){
            log.error("Could not access preferences file", ioex);
        }
    }        

    /**
     * Does nothing unless the default file exists. Otherwise it makes sure the custom file exists
     * with a header, then passes both files and the key to updateXMLProperty on the default set.
     */
    public void updateProperty(String defaultFilename, String customFilename, String keyName){
        try{
            File defaultFile = new File(defaultFilename);
            if (defaultFile.exists()){
                File customFile = new File(customFilename);
                if (! customFile.exists()){
                    customFile.createNewFile();
                    addHeaderToNewFile(customFile);
                }
                props.updateXMLProperty(defaultFile, customFile, keyName);
            }
        }catch (FileNotFoundException fnfex){
            log.error("Preferences file not found:"+defaultFilename+".", fnfex);
        }catch (IOException ioex){
            log.error("Could not access preferences file: "+defaultFilename+".", ioex);
        }       
    }
    
    private String getPropValue(String valKey){
        // The custom value wins, and the default set's value for the same key is passed as the
        // fallback.
        return customProps.getProperty(valKey, props.getProperty(valKey));
    }
    
    private void setPropValue(String valKey, String val){
        // Writes only to the custom set, so a setter shadows the default without altering it, and
        // nothing reaches disk until storeProperties runs.
        customProps.setProperty(valKey, val);
    }
    
    public String getDBUsername(){
        return getPropValue("DBUsername");
    }
    
    public void setDBUsername(String val){
        setPropValue("DBUsername", val); 
    }
    
    public String getDBPassword(){
        return getPropValue("DBPassword");
    }
    
    public void setDBPassword(String val){
        setPropValue("DBPassword", val); 
    }
    
    public String getDBServer(){
        return getPropValue("DBServer");
    }
    
    public void setDBServer(String val){
        setPropValue("DBServer", val); 
    }
    
    public String getDBPort(){
        return getPropValue("DBPort");
    }
    
    public void setDBPort(String val){
        setPropValue("DBPort", val); 
    }
    
    public String getDBName(){
        return getPropValue("DBName");
    }
    
    public void setDBName(String val){
        setPropValue("DBName", val); 
    }
    
    public String getIfInventoryLow(){
        return getPropValue("ifInventoryLow");
    }
    
    public String getSplitQuantity(){
        return getPropValue("splitQuantity");
    }
    
    public String getMailingAddress(){
      return getPropValue("mailingAddress");
    }
    
    public String getTechSupportInfo(){
      return getPropValue("techSupport");
    }
    
    public String getSalesInfo(){
      return getPropValue("sales");
    }
    public String getPrinterAndFAxisGone(){
      return getPropValue("LSU No Printer No F Axis");
    }
}
