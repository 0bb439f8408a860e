package com.lorriren.dosis.blisterfeeder;

import com.lorriren.dosis.util.DosisProperties;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.data.DosisConfig;

import org.apache.log4j.Logger;

/**
 * This class will handle reading (and updating) properties for the
 * BlisterFeeder
 */
public class   Config implements Globals
{
    static Logger log;
    DosisProperties props;          // Factory properties
    DosisProperties customProps;    // Custom properties
    public DosisConfig dosisSet;    // Dosis Settings object

    public String configDir = ""; // The current directory for the Properties File
    private String customDir = "custom/"; // The current directory for the Custom Properties File

    private String configFilename = "";   // The Full Properties file name
    private String customFilename = "";   // The Full Custom Properties file name

    /**
     * the configuration file name for this subsystem
     */
    public final static String PREFS_FILE = "blisterfeeder.xml";

    /**
     * Creates a new instance of Config
     *
     * @param cfgDir the configuration directory
     */
    public Config(String cfgDir)
    {
        // The log field is static but is reassigned by every new Config.
        log = Logger.getLogger(this.getClass().getName());  // Setup Log4J

        //Set the configDir value and check and see if it's blank or not
        if (cfgDir != null && cfgDir.trim().length() > 0)   // If its NOT blank,
        {
            // A null or blank cfgDir leaves configDir empty and customDir "custom/", so both files
            // are looked up relative to the working directory.
            configDir = cfgDir;                             // Save the Config Directory
            // The custom directory follows the given directory exactly, so cfgDir needs a trailing
            // separator. For example, "../etc/" gives "../etc/custom/blisterfeeder.xml".
            customDir = configDir + "custom/";              // Set the Custom Config Directory
        }                                       // End of If
        configFilename = configDir +  PREFS_FILE;    // Create the Full Config Filename
        customFilename = customDir +  PREFS_FILE; // Create the Full Custom Config Filename
        
        // Instantiate new config set and pass it the config directory
        dosisSet = new DosisConfig(configDir , "BlisterFeeder");
        
        // Load the Config and Custom Config Filenames
        props = dosisSet.loadProperties(configFilename);
        customProps = dosisSet.loadProperties(customFilename);
    }   // End of constructor

/**
 * Store properties in a custom properties file.
 */   
    public void storeProperties()
    {
      // Only the custom file is written. Factory values are never saved from here.
      dosisSet.saveProperties(customFilename,customProps);
    }
/**
 * Reloads the properties from the filesystem.
 */
    public void reloadProperties()
    {
        // Any unsaved changes made through setPropValue are lost, because customProps is read
        // again from disk.
        props = dosisSet.loadProperties(configFilename);    // Reload the factory Configs
        customProps = dosisSet.loadProperties(customFilename); // Reload the custom configs too
    }

    /**
     * Given a String containing the property name, this will return the custom
     * value if it exists, otherwise the factory value.
     *
     * @param valKey The String containing the property name
     * @return String containing the value for that variable
     */
    private String getPropValue(String valKey)
    {
        // A custom value takes precedence. A key missing from the custom file falls back to the
        // factory value, and a key missing from both gives null.
        return customProps.getProperty(valKey, props.getProperty(valKey));
    }

    /**
     * Given a String containing the property name and a String value, this will
     * set the new property value.
     *
     * @param valKey The String containing the property name
     * @param val String containing the value for that variable
     */
    private void setPropValue(String valKey, String val)
    {
        // The key is first copied from the factory file into the custom file if it is not already
        // there, and only then is the custom value overwritten. The factory props are never
        // changed.
        dosisSet.updateProperty(configFilename, customFilename, valKey);  // Moving Propery from Factory to Custom ONLY IF doesnt already exist
        // The change exists only in memory until storeProperties() writes customProps to disk.
        customProps.setProperty(valKey, val);  // Change the custom Property Now
    }
    
////////////////////////////////////  DOSIS Machine Settings ///////////////////
    
    public String getBSFCommPort()
    {
      return getPropValue("BSF Comm Port");
    }
    
    public String getBumpUpBeforeExtend()
    {
      return getPropValue("Bump Up Before Extend");
    }   
    
    public String getUseIAxis()
    {
      return getPropValue("Use I Axis");
    }
    
    public String getBlisterCardThickness()
    {
      return getPropValue("Blister Card Thickness");
    }
    
    public String getBlisterFeederMotorName()
    {
      return getPropValue("Blister Feeder Motor Name");
    }

    public String getBlisterFeederInchConversion()
    {
      return getPropValue("Blister Feeder Inch Conversion");
    }
    
    public String getBlisterFeederPositiveTravel()
    {
      return getPropValue("Blister Feeder Positive Travel");
    }

    public String getBlisterFeederAcceleration()
    {
      return getPropValue("Blister Feeder Acceleration");
    }

    public String getBlisterFeederRunCurrent()
    {
      return getPropValue("Blister Feeder Run Current");
    }

    public String getBlisterFeederHoldCurrent()
    {
      return getPropValue("Blister Feeder Hold Current");
    }

    public String getBlisterFeederDeceleration()
    {
      return getPropValue("Blister Feeder Deceleration");
    }

    public String getBlisterFeederStallFactor()
    {
      return getPropValue("Blister Feeder Stall Factor");
    }

    public String getBlisterFeederRotorStall()
    {
      return getPropValue("Blister Feeder Rotor Stall");
    }

    public String getBlisterFeederMaxVelocity()
    {
      return getPropValue("Blister Feeder Max Velocity");
    }

    public String getBlisterFeederInitialVelocity()
    {
      return getPropValue("Blister Feeder Initial Velocity");
    }

    public String getBlisterFeederHomingMaxVelocity()
    {
      return getPropValue("Blister Feeder Homing Max Velocity");
    }
    
    public String getBlisterFeederHomingCreepVelocity()
    {
      return getPropValue("Blister Feeder Homing Creep Velocity");
    }
    
    public String getBlisterFeederHomingBumpDistance()
    {
      return getPropValue("Blister Feeder Homing Bump Distance");
    }

    public String getBlisterFeederEncoderDeadband()
    {
      return getPropValue("Blister Feeder Encoder Deadband");
    }
    
    public String getBlisterFeederIO1()
    {
      return getPropValue("Blister Feeder IO 1");
    }
    
    public String getBlisterFeederIO2()
    {
      return getPropValue("Blister Feeder IO 2");
    }
    
    public String getBlisterFeederIO3()
    {
      return getPropValue("Blister Feeder IO 3");
    }
    
    public String getBlisterFeederIO4()
    {
      return getPropValue("Blister Feeder IO 4");
    }
    
    public String getBlisterFeederMinSafeTravelPosition()
    {
      // The key name says "Motion" while the method name says "Travel". The stored key must stay
      // exactly as written, or existing files will no longer match.
      return getPropValue("Blister Feeder Min Safe Motion");
    }
    
    public String getBlisterFeederMaxSafeTravelPosition()
    {
      return getPropValue("Blister Feeder Max Safe Motion");
    }
    
    public void setBlisterFeederMinSafeTravelPosition(String val)
    {
      setPropValue("Blister Feeder Min Safe Motion", val);
    }
    
    public void setBlisterFeederMaxSafeTravelPosition(String val)
    {
      setPropValue("Blister Feeder Max Safe Motion", val);
    }

    public String getBlisterFeederHomePosition()
    {
      return getPropValue("Blister Feeder Home Position");
    }

    public String getBlisterFeederHandoffPosition()
    {
      return getPropValue("Blister Feeder Handoff Position");
    }
    
    public void setBlisterFeederHomePosition(String val)
    {
      setPropValue("Blister Feeder Home Position", val);
    }
    
    public void setBlisterFeederHandoffPosition(String val)
    {
      setPropValue("Blister Feeder Handoff Position", val);
    }

    public String getBlisterFeederStackPushDistance()
    {
      return getPropValue("Blister Feeder Stack Push Distance");
    }
    
    public void setBlisterFeederStackPushDistance(String val)
    {
      setPropValue("Blister Feeder Stack Push Distance", val);
    }
    
    public String getBlisterFeederLowBlisterPosition()
    {
      return getPropValue("Blister Feeder Low Blister Position");
    }
    
    public void setBlisterFeederLowBlisterPosition(String val)
    {
      setPropValue("Blister Feeder Low Blister Position", val);
    }
    
    /**
     * how far to squish the stack to calculate depth
     * @return the bump distance
     */
    public String getStackDepthBumpDistance()
    {
       // This uses its own key, separate from "Blister Feeder Homing Bump Distance".
       return getPropValue("Blister Feeder Stack Depth Bump Distance");
    }
}   // End of Config Class
