/*
 * Serves the LabelSealer's settings as strings, taken from two property sets: a factory set and a
 * custom set. The constructor builds both file paths from one configuration directory, then loads
 * each file through a DosisConfig. Every public getter passes a fixed key to getPropValue, which
 * asks the custom set first and falls back to the factory value. Every setter passes through
 * setPropValue, which changes only the custom set in memory. storeProperties writes that set back
 * to the custom file, and reloadProperties rereads both files.
 */
package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.util.DosisProperties;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.data.DosisConfig;

import org.apache.log4j.Logger;

/**
 * This class will handle reading (and updating) properties for the
 * LabelSealer. Factory values come from labelsealer.xml in the configuration
 * directory, custom values (such as taught positions) from custom/labelsealer.xml,
 * which take precedence.
 */
public class Config implements Globals
{
    /**
     * Static, so every Config shares one logger reference; it is assigned in the constructor, so
     * it is null until the first Config is built and is reassigned by each later construction.
     */
    static Logger log;
    DosisProperties props;          // Factory properties
    DosisProperties customProps;    // Custom properties
    /**
     * Public, so other code can reach the same DosisConfig that this class uses to load, save and
     * update both files.
     */
    public DosisConfig dosisSet;    // Dosis Settings object

    /**
     * Stays empty when the constructor gets a null or blank directory, so both files then resolve
     * against the working directory. Changing it after construction does not touch configFilename
     * or customFilename, which are built once.
     */
    public String configDir = ""; // The current directory for the Properties File
    /**
     * This default is used only when no directory is given; otherwise the constructor replaces it
     * with configDir followed by "custom/".
     */
    private String customDir = "custom/"; // The current directory for the Custom Properties File

    /**
     * Both full names are fixed in the constructor and reused by reloadProperties, storeProperties
     * and setPropValue, so every later read and write goes to the same two files.
     */
    private String configFilename = "";   // The Full Properties file name
    private String customFilename = "";   // The Full Custom Properties file name

    /**
     * the configuration file name for this subsystem
     */
    public final static String PREFS_FILE = "labelsealer.xml";

    /**
     * Creates a new instance of Config
     *
     * @param cfgDir the configuration directory, with a trailing separator
     */
    public Config(String cfgDir)
    {
        // Uses the runtime class name, so an instance of a subclass logs under the subclass's
        // name.
        log = Logger.getLogger(this.getClass().getName());  // Setup Log4J

        // The trim only serves the blank test; a non-blank value is stored untrimmed, so any
        // leading or trailing spaces end up in every path built from it.
        if (cfgDir != null && cfgDir.trim().length() > 0)   // If its NOT blank,
        {
            configDir = cfgDir;                             // Save the Config Directory
            // No separator is inserted, which is why the argument needs a trailing one: "conf/"
            // gives "conf/labelsealer.xml" and "conf/custom/labelsealer.xml", while "conf" would
            // give "conflabelsealer.xml" and "confcustom/labelsealer.xml".
            customDir = configDir + "custom/";              // Set the Custom Config Directory
        }
        // With a null or blank argument these come out as "labelsealer.xml" and
        // "custom/labelsealer.xml".
        configFilename = configDir +  PREFS_FILE;    // Create the Full Config Filename
        customFilename = customDir +  PREFS_FILE; // Create the Full Custom Config Filename

        // Instantiate new config set and pass it the config directory
        dosisSet = new DosisConfig(configDir , "LabelSealer");

        // Load the Config and Custom Config Filenames
        props = dosisSet.loadProperties(configFilename);
        // Both loads run here, before any getter can be called, and each file gets its own
        // property set; the custom set is not merged into the factory set.
        customProps = dosisSet.loadProperties(customFilename);
    }   // End of constructor

/**
 * Store properties in a custom properties file.
 */
    public void storeProperties()
    {
      // Writes only the custom set to the custom file; values changed by the setters exist only in
      // memory until this call.
      dosisSet.saveProperties(customFilename,customProps);
    }
/**
 * Reloads the properties from the filesystem.
 */
    public void reloadProperties()
    {
        // Both fields are reassigned from the files, so setter changes not saved with
        // storeProperties beforehand are not carried into the new custom set. Getters return the
        // reloaded values from their next call on.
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
        // The factory lookup is the fallback argument, so it runs on every call, even when the
        // custom set holds the key. With "Trolley Cycle Count" at 0 in the factory set and 250 in
        // the custom set this returns "250"; with no custom entry it returns "0".
        return customProps.getProperty(valKey, props.getProperty(valKey));
    }

    /**
     * Given a String containing the property name and a String value, this will
     * set the new property value (in memory until storeProperties()).
     *
     * @param valKey The String containing the property name
     * @param val String containing the value for that variable
     */
    private void setPropValue(String valKey, String val)
    {
        // Runs before the in-memory change and on every setter call, even for a key already set
        // earlier; it is handed both file names and the key but not the new value.
        dosisSet.updateProperty(configFilename, customFilename, valKey);  // Moving Propery from Factory to Custom ONLY IF doesnt already exist
        // Only the custom set changes, so the matching getter returns the new value at once,
        // because getPropValue consults the custom set first; the factory set in memory keeps its
        // old value.
        customProps.setProperty(valKey, val);  // Change the custom Property Now
    }

////////////////////////////////////  LSU Machine Settings ///////////////////

    public String getDisableLabelPrinting()
    {
      // Like every getter below, returns the raw string with no parsing or validation, leaving
      // conversion to callers. The key is a literal that must match the XML key exactly, spaces
      // and case included.
      return getPropValue("Disable Label Printing");
    }

    public String getLSUCommPort()
    {
      return getPropValue("LSU Comm Port");
    }

    public String getLSUDoLabelSwipe()
    {
      return getPropValue("LSU Do Label Swipe");
    }

    public String getLSUHasLidWiper()
    {
      // Flags such as this are returned as plain text; whatever value the file holds, such as
      // "true" or "yes", reaches the caller unchanged.
      return getPropValue("LSU Has Lid Wiper");
    }

    public String getLSUHasPrinterResetSwitch()
    {
      return getPropValue("LSU Has Printer Reset Switch");
    }

    public String getLSULabellerTimeout()
    {
      return getPropValue("LSU Labeller Timeout");
    }

    public String getLSUTrolleyPumpSealerPause()
    {
      return getPropValue("LSU Trolley Pump Sealer Pause");
    }

    public String getLSUUsePumpsForHandoff()
    {
      return getPropValue("LSU Use Pumps For Handoff");
    }

    public String getTakeUpArmTimeout()
    {
      return getPropValue("Take Up Arm Timeout");
    }

    public String getTrolleyCycleCount()
    {
      return getPropValue("Trolley Cycle Count");
    }

    public void setTrolleyCycleCount(String val)
    {
      // The only setter in the machine-settings group: the new count lives in the custom set in
      // memory and reaches the custom file only when storeProperties is called.
      setPropValue("Trolley Cycle Count", val);
    }

    public String getTurnOffLabelPumpEarly()
    {
      return getPropValue("Turn Off Label Pump Early");
    }

    public String getUseTrolleyModifiedGoHome()
    {
      return getPropValue("Use Trolley Modified Go Home");
    }

////////////////////////////////////  Trolley FB Axis ///////////////////

    public String getTrolleyFBAcceleration()
    {
      // The three trolley axes use parallel keys of the form "Trolley <axis> <setting>", so this
      // reads "Trolley FB Acceleration" while the LR and UD groups read their own keys; a value
      // set for one axis is never seen by another.
      return getPropValue("Trolley FB Acceleration");
    }

    public String getTrolleyFBBlisterPickupPosition()
    {
      return getPropValue("Trolley FB Blister Pickup Position");
    }

    public void setTrolleyFBBlisterPickupPosition(String val)
    {
      // Writes the same key its getter reads, so getTrolleyFBBlisterPickupPosition returns this
      // value immediately, before any storeProperties.
      setPropValue("Trolley FB Blister Pickup Position", val);
    }

    public String getTrolleyFBDeceleration()
    {
      return getPropValue("Trolley FB Deceleration");
    }

    public String getTrolleyFBEncoderDeadband()
    {
      return getPropValue("Trolley FB Encoder Deadband");
    }

    public String getTrolleyFBFunnelPosition()
    {
      // No setter exists for this key, so its value changes only by editing one of the XML files
      // and calling reloadProperties.
      return getPropValue("Trolley FB Funnel Position");
    }

    public String getTrolleyFBHoldCurrent()
    {
      return getPropValue("Trolley FB Hold Current");
    }

    public String getTrolleyFBHomePosition()
    {
      return getPropValue("Trolley FB Home Position");
    }

    public void setTrolleyFBHomePosition(String val)
    {
      setPropValue("Trolley FB Home Position", val);
    }

    public String getTrolleyFBHomingBackoffDistance()
    {
      return getPropValue("Trolley FB Homing Backoff Distance");
    }

    public String getTrolleyFBHomingBumpDistance()
    {
      return getPropValue("Trolley FB Homing Bump Distance");
    }

    public String getTrolleyFBHomingCreepVelocity()
    {
      return getPropValue("Trolley FB Homing Creep Velocity");
    }

    public String getTrolleyFBHomingMaxVelocity()
    {
      return getPropValue("Trolley FB Homing Max Velocity");
    }

    public String getTrolleyFBHomingUseMidSensor()
    {
      return getPropValue("Trolley FB Homing Use Mid Sensor");
    }

    public String getTrolleyFBIO1()
    {
      // The four IO keys are numbered with a space before the digit, as in "Trolley FB IO 1"; each
      // is its own entry, not part of a list.
      return getPropValue("Trolley FB IO 1");
    }

    public String getTrolleyFBIO2()
    {
      return getPropValue("Trolley FB IO 2");
    }

    public String getTrolleyFBIO3()
    {
      return getPropValue("Trolley FB IO 3");
    }

    public String getTrolleyFBIO4()
    {
      return getPropValue("Trolley FB IO 4");
    }

    public String getTrolleyFBInchConversion()
    {
      return getPropValue("Trolley FB Inch Conversion");
    }

    public String getTrolleyFBIndexingBumpDistance()
    {
      return getPropValue("Trolley FB Indexing Bump Distance");
    }

    public String getTrolleyFBIndexingCreepVelocity()
    {
      return getPropValue("Trolley FB Indexing Creep Velocity");
    }

    public String getTrolleyFBIndexingMaxVelocity()
    {
      return getPropValue("Trolley FB Indexing Max Velocity");
    }

    public String getTrolleyFBInitialVelocity()
    {
      return getPropValue("Trolley FB Initial Velocity");
    }

    public String getTrolleyFBLabelBrushPosition()
    {
      return getPropValue("Trolley FB Label Brush Position");
    }

    public void setTrolleyFBLabelBrushPosition(String val)
    {
      setPropValue("Trolley FB Label Brush Position", val);
    }

    public String getTrolleyFBLabelSmoothDistance()
    {
      return getPropValue("Trolley FB Label Smooth Distance");
    }

    public String getTrolleyFBLidDistanceFromSensor()
    {
      return getPropValue("Trolley FB Lid Distance From Sensor");
    }

    public void setTrolleyFBLidDistanceFromSensor(String val)
    {
      // The FB axis has a setter for this key; the LR axis reads "Trolley LR Lid Distance From
      // Sensor" but offers no setter for it.
      setPropValue("Trolley FB Lid Distance From Sensor", val);
    }

    public String getTrolleyFBLidDropoffPosition()
    {
      return getPropValue("Trolley FB Lid Dropoff Position");
    }

    public String getTrolleyFBLidRollPickupPosition()
    {
      return getPropValue("Trolley FB Lid Roll Pickup Position");
    }

    public void setTrolleyFBLidRollPickupPosition(String val)
    {
      setPropValue("Trolley FB Lid Roll Pickup Position", val);
    }

    public String getTrolleyFBLidStackPickupPosition()
    {
      return getPropValue("Trolley FB Lid Stack Pickup Position");
    }

    public String getTrolleyFBMaxSafeTravelPosition()
    {
      // Minimum and maximum safe-travel positions are independent keys; each is read and set on
      // its own, with no cross-check between them in this class.
      return getPropValue("Trolley FB Max Safe Travel Position");
    }

    public void setTrolleyFBMaxSafeTravelPosition(String val)
    {
      setPropValue("Trolley FB Max Safe Travel Position", val);
    }

    public String getTrolleyFBMaxVelocity()
    {
      return getPropValue("Trolley FB Max Velocity");
    }

    public String getTrolleyFBMinSafeTravelPosition()
    {
      return getPropValue("Trolley FB Min Safe Travel Position");
    }

    public void setTrolleyFBMinSafeTravelPosition(String val)
    {
      // Like every setter, the value is stored exactly as passed; a null or non-numeric string
      // goes to setPropValue unchanged.
      setPropValue("Trolley FB Min Safe Travel Position", val);
    }

    public String getTrolleyFBMotorName()
    {
      return getPropValue("Trolley FB Motor Name");
    }

    public String getTrolleyFBOutputDropoffPosition()
    {
      return getPropValue("Trolley FB Output Dropoff Position");
    }

    public void setTrolleyFBOutputDropoffPosition(String val)
    {
      setPropValue("Trolley FB Output Dropoff Position", val);
    }

    public String getTrolleyFBPositiveTravel()
    {
      return getPropValue("Trolley FB Positive Travel");
    }

    public String getTrolleyFBRotorStall()
    {
      return getPropValue("Trolley FB Rotor Stall");
    }

    public String getTrolleyFBRunCurrent()
    {
      return getPropValue("Trolley FB Run Current");
    }

    public String getTrolleyFBSealerDropoffPosition()
    {
      return getPropValue("Trolley FB Sealer Dropoff Position");
    }

    public void setTrolleyFBSealerDropoffPosition(String val)
    {
      setPropValue("Trolley FB Sealer Dropoff Position", val);
    }

    public String getTrolleyFBStallFactor()
    {
      return getPropValue("Trolley FB Stall Factor");
    }

////////////////////////////////////  Trolley LR Axis ///////////////////

    public String getTrolleyLRAcceleration()
    {
      // Start of the LR axis keys, all of the form "Trolley LR <setting>"; the shared settings
      // mirror the FB group.
      return getPropValue("Trolley LR Acceleration");
    }

    public String getTrolleyLRBlisterPickupPosition()
    {
      return getPropValue("Trolley LR Blister Pickup Position");
    }

    public void setTrolleyLRBlisterPickupPosition(String val)
    {
      setPropValue("Trolley LR Blister Pickup Position", val);
    }

    public String getTrolleyLRDeceleration()
    {
      return getPropValue("Trolley LR Deceleration");
    }

    public String getTrolleyLREncoderDeadband()
    {
      return getPropValue("Trolley LR Encoder Deadband");
    }

    public String getTrolleyLRHoldCurrent()
    {
      return getPropValue("Trolley LR Hold Current");
    }

    public String getTrolleyLRHomePosition()
    {
      return getPropValue("Trolley LR Home Position");
    }

    public void setTrolleyLRHomePosition(String val)
    {
      setPropValue("Trolley LR Home Position", val);
    }

    public String getTrolleyLRHomingBackoffDistance()
    {
      return getPropValue("Trolley LR Homing Backoff Distance");
    }

    public String getTrolleyLRHomingBumpDistance()
    {
      return getPropValue("Trolley LR Homing Bump Distance");
    }

    public String getTrolleyLRHomingCreepVelocity()
    {
      return getPropValue("Trolley LR Homing Creep Velocity");
    }

    public String getTrolleyLRHomingMaxVelocity()
    {
      return getPropValue("Trolley LR Homing Max Velocity");
    }

    public String getTrolleyLRHomingUseMidSensor()
    {
      return getPropValue("Trolley LR Homing Use Mid Sensor");
    }

    public String getTrolleyLRIO1()
    {
      return getPropValue("Trolley LR IO 1");
    }

    public String getTrolleyLRIO2()
    {
      return getPropValue("Trolley LR IO 2");
    }

    public String getTrolleyLRIO3()
    {
      return getPropValue("Trolley LR IO 3");
    }

    public String getTrolleyLRIO4()
    {
      return getPropValue("Trolley LR IO 4");
    }

    public String getTrolleyLRIdleOnOutputBin()
    {
      // This key exists only for the LR axis; neither the FB nor the UD group has an "Idle On
      // Output Bin" key.
      return getPropValue("Trolley LR Idle On Output Bin");
    }

    public String getTrolleyLRInchConversion()
    {
      return getPropValue("Trolley LR Inch Conversion");
    }

    public String getTrolleyLRInitialVelocity()
    {
      return getPropValue("Trolley LR Initial Velocity");
    }

    public String getTrolleyLRLidDistanceFromSensor()
    {
      return getPropValue("Trolley LR Lid Distance From Sensor");
    }

    public String getTrolleyLRLidDropoffPosition()
    {
      return getPropValue("Trolley LR Lid Dropoff Position");
    }

    public void setTrolleyLRLidDropoffPosition(String val)
    {
      setPropValue("Trolley LR Lid Dropoff Position", val);
    }

    public String getTrolleyLRLidRollPosition()
    {
      // LR names this key "Lid Roll Position", while FB uses "Lid Roll Pickup Position", so the
      // two axes' getters cannot be swapped by replacing the axis name alone.
      return getPropValue("Trolley LR Lid Roll Position");
    }

    public void setTrolleyLRLidRollPosition(String val)
    {
      setPropValue("Trolley LR Lid Roll Position", val);
    }

    public String getTrolleyLRLidStackPosition()
    {
      return getPropValue("Trolley LR Lid Stack Position");
    }

    public String getTrolleyLRLidWiperPosition()
    {
      return getPropValue("Trolley LR Lid Wiper Position");
    }

    public void setTrolleyLRLidWiperPosition(String val)
    {
      setPropValue("Trolley LR Lid Wiper Position", val);
    }

    public String getTrolleyLRMaxSafeTravelPosition()
    {
      return getPropValue("Trolley LR Max Safe Travel Position");
    }

    public void setTrolleyLRMaxSafeTravelPosition(String val)
    {
      setPropValue("Trolley LR Max Safe Travel Position", val);
    }

    public String getTrolleyLRMaxVelocity()
    {
      return getPropValue("Trolley LR Max Velocity");
    }

    public String getTrolleyLRMinSafeTravelPosition()
    {
      return getPropValue("Trolley LR Min Safe Travel Position");
    }

    public void setTrolleyLRMinSafeTravelPosition(String val)
    {
      setPropValue("Trolley LR Min Safe Travel Position", val);
    }

    public String getTrolleyLRMotorName()
    {
      return getPropValue("Trolley LR Motor Name");
    }

    public String getTrolleyLROutputDropoffPosition()
    {
      return getPropValue("Trolley LR Output Dropoff Position");
    }

    public void setTrolleyLROutputDropoffPosition(String val)
    {
      setPropValue("Trolley LR Output Dropoff Position", val);
    }

    public String getTrolleyLROutputFinishDropoffPosition()
    {
      // A separate key from "Trolley LR Output Dropoff Position"; setting one leaves the other
      // unchanged.
      return getPropValue("Trolley LR Output Finish Dropoff Position");
    }

    public void setTrolleyLROutputFinishDropoffPosition(String val)
    {
      setPropValue("Trolley LR Output Finish Dropoff Position", val);
    }

    public String getTrolleyLRPositiveTravel()
    {
      return getPropValue("Trolley LR Positive Travel");
    }

    public String getTrolleyLRRotorStall()
    {
      return getPropValue("Trolley LR Rotor Stall");
    }

    public String getTrolleyLRRunCurrent()
    {
      // Run and hold currents are separate keys per axis, read with the same custom-then-factory
      // rule.
      return getPropValue("Trolley LR Run Current");
    }

    public String getTrolleyLRSealerDropoffPosition()
    {
      return getPropValue("Trolley LR Sealer Dropoff Position");
    }

    public void setTrolleyLRSealerDropoffPosition(String val)
    {
      setPropValue("Trolley LR Sealer Dropoff Position", val);
    }

    public String getTrolleyLRStallFactor()
    {
      return getPropValue("Trolley LR Stall Factor");
    }

////////////////////////////////////  Trolley UD Axis ///////////////////

    public String getTrolleyUDAcceleration()
    {
      // Start of the UD axis keys, all of the form "Trolley UD <setting>".
      return getPropValue("Trolley UD Acceleration");
    }

    public String getTrolleyUDBlisterHandoffPosition()
    {
      // The handoff position and the pickup position below are separate keys, each with its own
      // setter.
      return getPropValue("Trolley UD Blister Handoff Position");
    }

    public void setTrolleyUDBlisterHandoffPosition(String val)
    {
      setPropValue("Trolley UD Blister Handoff Position", val);
    }

    public String getTrolleyUDBlisterPickupPosition()
    {
      return getPropValue("Trolley UD Blister Pickup Position");
    }

    public void setTrolleyUDBlisterPickupPosition(String val)
    {
      setPropValue("Trolley UD Blister Pickup Position", val);
    }

    public String getTrolleyUDDeceleration()
    {
      return getPropValue("Trolley UD Deceleration");
    }

    public String getTrolleyUDEncoderDeadband()
    {
      return getPropValue("Trolley UD Encoder Deadband");
    }

    public String getTrolleyUDHandoffHoldPosition()
    {
      return getPropValue("Trolley UD Handoff Hold Position");
    }

    public void setTrolleyUDHandoffHoldPosition(String val)
    {
      setPropValue("Trolley UD Handoff Hold Position", val);
    }

    public String getTrolleyUDHoldCurrent()
    {
      return getPropValue("Trolley UD Hold Current");
    }

    public String getTrolleyUDHomePosition()
    {
      // Unlike the FB and LR axes, the UD home position has no setter here, so it changes only
      // through the XML files and reloadProperties.
      return getPropValue("Trolley UD Home Position");
    }

    public String getTrolleyUDHomingBackoffDistance()
    {
      return getPropValue("Trolley UD Homing Backoff Distance");
    }

    public String getTrolleyUDHomingBumpDistance()
    {
      return getPropValue("Trolley UD Homing Bump Distance");
    }

    public String getTrolleyUDHomingCreepVelocity()
    {
      return getPropValue("Trolley UD Homing Creep Velocity");
    }

    public String getTrolleyUDHomingMaxVelocity()
    {
      return getPropValue("Trolley UD Homing Max Velocity");
    }

    public String getTrolleyUDHomingUseMidSensor()
    {
      return getPropValue("Trolley UD Homing Use Mid Sensor");
    }

    public String getTrolleyUDIO1()
    {
      return getPropValue("Trolley UD IO 1");
    }

    public String getTrolleyUDIO2()
    {
      return getPropValue("Trolley UD IO 2");
    }

    public String getTrolleyUDIO3()
    {
      return getPropValue("Trolley UD IO 3");
    }

    public String getTrolleyUDIO4()
    {
      return getPropValue("Trolley UD IO 4");
    }

    public String getTrolleyUDInchConversion()
    {
      return getPropValue("Trolley UD Inch Conversion");
    }

    public String getTrolleyUDInitialVelocity()
    {
      return getPropValue("Trolley UD Initial Velocity");
    }

    public String getTrolleyUDLabelBrushPosition()
    {
      return getPropValue("Trolley UD Label Brush Position");
    }

    public void setTrolleyUDLabelBrushPosition(String val)
    {
      setPropValue("Trolley UD Label Brush Position", val);
    }

    public String getTrolleyUDLidDropoffPosition()
    {
      return getPropValue("Trolley UD Lid Dropoff Position");
    }

    public void setTrolleyUDLidDropoffPosition(String val)
    {
      setPropValue("Trolley UD Lid Dropoff Position", val);
    }

    public String getTrolleyUDLidRollIndexSensorPosition()
    {
      // Kept apart from "Trolley UD Lid Roll Position"; each has its own setter, and setting one
      // does not move the other.
      return getPropValue("Trolley UD Lid Roll Index Sensor Position");
    }

    public void setTrolleyUDLidRollIndexSensorPosition(String val)
    {
      setPropValue("Trolley UD Lid Roll Index Sensor Position", val);
    }

    public String getTrolleyUDLidRollPosition()
    {
      return getPropValue("Trolley UD Lid Roll Position");
    }

    public void setTrolleyUDLidRollPosition(String val)
    {
      setPropValue("Trolley UD Lid Roll Position", val);
    }

    public String getTrolleyUDLidStackPosition()
    {
      return getPropValue("Trolley UD Lid Stack Position");
    }

    public String getTrolleyUDLidWiperPosition()
    {
      return getPropValue("Trolley UD Lid Wiper Position");
    }

    public void setTrolleyUDLidWiperPosition(String val)
    {
      setPropValue("Trolley UD Lid Wiper Position", val);
    }

    public String getTrolleyUDMaxSafeTravelPosition()
    {
      return getPropValue("Trolley UD Max Safe Travel Position");
    }

    public void setTrolleyUDMaxSafeTravelPosition(String val)
    {
      setPropValue("Trolley UD Max Safe Travel Position", val);
    }

    public String getTrolleyUDMaxVelocity()
    {
      return getPropValue("Trolley UD Max Velocity");
    }

    public String getTrolleyUDMinSafeTravelPosition()
    {
      return getPropValue("Trolley UD Min Safe Travel Position");
    }

    public void setTrolleyUDMinSafeTravelPosition(String val)
    {
      setPropValue("Trolley UD Min Safe Travel Position", val);
    }

    public String getTrolleyUDMotorName()
    {
      return getPropValue("Trolley UD Motor Name");
    }

    public String getTrolleyUDOutputDropoffLiftPosition()
    {
      // The lift position and the plain output dropoff position that follows are independent keys.
      return getPropValue("Trolley UD Output Dropoff Lift Position");
    }

    public void setTrolleyUDOutputDropoffLiftPosition(String val)
    {
      setPropValue("Trolley UD Output Dropoff Lift Position", val);
    }

    public String getTrolleyUDOutputDropoffPosition()
    {
      return getPropValue("Trolley UD Output Dropoff Position");
    }

    public void setTrolleyUDOutputDropoffPosition(String val)
    {
      setPropValue("Trolley UD Output Dropoff Position", val);
    }

    public String getTrolleyUDPositiveTravel()
    {
      return getPropValue("Trolley UD Positive Travel");
    }

    public String getTrolleyUDPushingHoldCurrent()
    {
      // A separate key from "Trolley UD Hold Current"; both are returned as stored, and this class
      // does not choose between them.
      return getPropValue("Trolley UD Pushing Hold Current");
    }

    public String getTrolleyUDRotorStall()
    {
      return getPropValue("Trolley UD Rotor Stall");
    }

    public String getTrolleyUDRunCurrent()
    {
      return getPropValue("Trolley UD Run Current");
    }

    public String getTrolleyUDSealerDropoffPosition()
    {
      return getPropValue("Trolley UD Sealer Dropoff Position");
    }

    public void setTrolleyUDSealerDropoffPosition(String val)
    {
      setPropValue("Trolley UD Sealer Dropoff Position", val);
    }

    public String getTrolleyUDStallFactor()
    {
      return getPropValue("Trolley UD Stall Factor");
    }

////////////////////////////////////  Lid Roller Axis ///////////////////

    public String getLidRollerAcceleration()
    {
      // The Lid Roller group has no setters and, unlike the other axes, no home-position or homing
      // keys; all of its values change only through the XML files and reloadProperties.
      return getPropValue("Lid Roller Acceleration");
    }

    public String getLidRollerDeceleration()
    {
      return getPropValue("Lid Roller Deceleration");
    }

    public String getLidRollerEncoderDeadband()
    {
      return getPropValue("Lid Roller Encoder Deadband");
    }

    public String getLidRollerHoldCurrent()
    {
      return getPropValue("Lid Roller Hold Current");
    }

    public String getLidRollerIO1()
    {
      return getPropValue("Lid Roller IO 1");
    }

    public String getLidRollerIO2()
    {
      return getPropValue("Lid Roller IO 2");
    }

    public String getLidRollerIO3()
    {
      return getPropValue("Lid Roller IO 3");
    }

    public String getLidRollerIO4()
    {
      return getPropValue("Lid Roller IO 4");
    }

    public String getLidRollerInchConversion()
    {
      return getPropValue("Lid Roller Inch Conversion");
    }

    public String getLidRollerInitialVelocity()
    {
      return getPropValue("Lid Roller Initial Velocity");
    }

    public String getLidRollerMaxSafeTravelPosition()
    {
      return getPropValue("Lid Roller Max Safe Travel Position");
    }

    public String getLidRollerMaxVelocity()
    {
      return getPropValue("Lid Roller Max Velocity");
    }

    public String getLidRollerMinSafeTravelPosition()
    {
      return getPropValue("Lid Roller Min Safe Travel Position");
    }

    public String getLidRollerMotorName()
    {
      return getPropValue("Lid Roller Motor Name");
    }

    public String getLidRollerPositiveTravel()
    {
      return getPropValue("Lid Roller Positive Travel");
    }

    public String getLidRollerPresentLid()
    {
      // Returned as stored like every other value; this class gives it no meaning of its own.
      return getPropValue("Lid Roller Present Lid");
    }

    public String getLidRollerRotorStall()
    {
      return getPropValue("Lid Roller Rotor Stall");
    }

    public String getLidRollerRunCurrent()
    {
      return getPropValue("Lid Roller Run Current");
    }

    public String getLidRollerStallFactor()
    {
      return getPropValue("Lid Roller Stall Factor");
    }

////////////////////////////////////  Lid Slider Axis ///////////////////

    public String getLidSliderAcceleration()
    {
      // Start of the Lid Slider keys, all of the form "Lid Slider <setting>".
      return getPropValue("Lid Slider Acceleration");
    }

    public String getLidSliderDeceleration()
    {
      return getPropValue("Lid Slider Deceleration");
    }

    public String getLidSliderEncoderDeadband()
    {
      return getPropValue("Lid Slider Encoder Deadband");
    }

    public String getLidSliderHoldCurrent()
    {
      return getPropValue("Lid Slider Hold Current");
    }

    public String getLidSliderHomePosition()
    {
      return getPropValue("Lid Slider Home Position");
    }

    public void setLidSliderHomePosition(String val)
    {
      // Unlike the UD trolley and Label Flipper axes, the slider's home position can be changed
      // here and saved with storeProperties.
      setPropValue("Lid Slider Home Position", val);
    }

    public String getLidSliderHomingBackoffDistance()
    {
      return getPropValue("Lid Slider Homing Backoff Distance");
    }

    public String getLidSliderHomingBumpDistance()
    {
      return getPropValue("Lid Slider Homing Bump Distance");
    }

    public String getLidSliderHomingCreepVelocity()
    {
      return getPropValue("Lid Slider Homing Creep Velocity");
    }

    public String getLidSliderHomingMaxVelocity()
    {
      return getPropValue("Lid Slider Homing Max Velocity");
    }

    public String getLidSliderHomingUseMidSensor()
    {
      return getPropValue("Lid Slider Homing Use Mid Sensor");
    }

    public String getLidSliderIO1()
    {
      return getPropValue("Lid Slider IO 1");
    }

    public String getLidSliderIO2()
    {
      return getPropValue("Lid Slider IO 2");
    }

    public String getLidSliderIO3()
    {
      return getPropValue("Lid Slider IO 3");
    }

    public String getLidSliderIO4()
    {
      return getPropValue("Lid Slider IO 4");
    }

    public String getLidSliderInchConversion()
    {
      return getPropValue("Lid Slider Inch Conversion");
    }

    public String getLidSliderInitialVelocity()
    {
      return getPropValue("Lid Slider Initial Velocity");
    }

    public String getLidSliderMaxSafeTravelPosition()
    {
      return getPropValue("Lid Slider Max Safe Travel Position");
    }

    public void setLidSliderMaxSafeTravelPosition(String val)
    {
      setPropValue("Lid Slider Max Safe Travel Position", val);
    }

    public String getLidSliderMaxVelocity()
    {
      return getPropValue("Lid Slider Max Velocity");
    }

    public String getLidSliderMinSafeTravelPosition()
    {
      return getPropValue("Lid Slider Min Safe Travel Position");
    }

    public void setLidSliderMinSafeTravelPosition(String val)
    {
      setPropValue("Lid Slider Min Safe Travel Position", val);
    }

    public String getLidSliderMotorName()
    {
      return getPropValue("Lid Slider Motor Name");
    }

    public String getLidSliderPositiveTravel()
    {
      return getPropValue("Lid Slider Positive Travel");
    }

    public String getLidSliderRetractedPosition()
    {
      // The retracted position has its own key and setter, independent of the home position above.
      return getPropValue("Lid Slider Retracted Position");
    }

    public void setLidSliderRetractedPosition(String val)
    {
      setPropValue("Lid Slider Retracted Position", val);
    }

    public String getLidSliderRotorStall()
    {
      return getPropValue("Lid Slider Rotor Stall");
    }

    public String getLidSliderRunCurrent()
    {
      return getPropValue("Lid Slider Run Current");
    }

    public String getLidSliderStallFactor()
    {
      return getPropValue("Lid Slider Stall Factor");
    }

////////////////////////////////////  Label Flipper Axis ///////////////////

    public String getLabelFlipperAcceleration()
    {
      // Start of the Label Flipper keys; its home position below has a getter but no setter.
      return getPropValue("Label Flipper Acceleration");
    }

    public String getLabelFlipperDeceleration()
    {
      return getPropValue("Label Flipper Deceleration");
    }

    public String getLabelFlipperEncoderDeadband()
    {
      return getPropValue("Label Flipper Encoder Deadband");
    }

    public String getLabelFlipperHoldCurrent()
    {
      return getPropValue("Label Flipper Hold Current");
    }

    public String getLabelFlipperHomePosition()
    {
      return getPropValue("Label Flipper Home Position");
    }

    public String getLabelFlipperHomingBackoffDistance()
    {
      return getPropValue("Label Flipper Homing Backoff Distance");
    }

    public String getLabelFlipperHomingBumpDistance()
    {
      return getPropValue("Label Flipper Homing Bump Distance");
    }

    public String getLabelFlipperHomingCreepVelocity()
    {
      return getPropValue("Label Flipper Homing Creep Velocity");
    }

    public String getLabelFlipperHomingMaxVelocity()
    {
      return getPropValue("Label Flipper Homing Max Velocity");
    }

    public String getLabelFlipperHomingUseMidSensor()
    {
      return getPropValue("Label Flipper Homing Use Mid Sensor");
    }

    public String getLabelFlipperIO1()
    {
      return getPropValue("Label Flipper IO 1");
    }

    public String getLabelFlipperIO2()
    {
      return getPropValue("Label Flipper IO 2");
    }

    public String getLabelFlipperIO3()
    {
      return getPropValue("Label Flipper IO 3");
    }

    public String getLabelFlipperIO4()
    {
      return getPropValue("Label Flipper IO 4");
    }

    public String getLabelFlipperInchConversion()
    {
      return getPropValue("Label Flipper Inch Conversion");
    }

    public String getLabelFlipperInitialVelocity()
    {
      return getPropValue("Label Flipper Initial Velocity");
    }

    public String getLabelFlipperLabelPickupPosition()
    {
      return getPropValue("Label Flipper Label Pickup Position");
    }

    public void setLabelFlipperLabelPickupPosition(String val)
    {
      // Pickup and stick positions are separate keys, each settable on its own.
      setPropValue("Label Flipper Label Pickup Position", val);
    }

    public String getLabelFlipperLabelStickPosition()
    {
      return getPropValue("Label Flipper Label Stick Position");
    }

    public void setLabelFlipperLabelStickPosition(String val)
    {
      setPropValue("Label Flipper Label Stick Position", val);
    }

    public String getLabelFlipperMaxSafeTravelPosition()
    {
      return getPropValue("Label Flipper Max Safe Travel Position");
    }

    public void setLabelFlipperMaxSafeTravelPosition(String val)
    {
      setPropValue("Label Flipper Max Safe Travel Position", val);
    }

    public String getLabelFlipperMaxVelocity()
    {
      return getPropValue("Label Flipper Max Velocity");
    }

    public String getLabelFlipperMinSafeTravelPosition()
    {
      return getPropValue("Label Flipper Min Safe Travel Position");
    }

    public void setLabelFlipperMinSafeTravelPosition(String val)
    {
      setPropValue("Label Flipper Min Safe Travel Position", val);
    }

    public String getLabelFlipperMotorName()
    {
      return getPropValue("Label Flipper Motor Name");
    }

    public String getLabelFlipperPositiveTravel()
    {
      return getPropValue("Label Flipper Positive Travel");
    }

    public String getLabelFlipperRestingHoldCurrent()
    {
      // This current and the "Use Resting Hold Current" switch further down are two separate keys;
      // both are returned as read and this class does not combine them.
      return getPropValue("Label Flipper Resting Hold Current");
    }

    public String getLabelFlipperRotorStall()
    {
      return getPropValue("Label Flipper Rotor Stall");
    }

    public String getLabelFlipperRunCurrent()
    {
      return getPropValue("Label Flipper Run Current");
    }

    public String getLabelFlipperStallFactor()
    {
      return getPropValue("Label Flipper Stall Factor");
    }

    public String getLabelFlipperUseRestingHoldCurrent()
    {
      return getPropValue("Label Flipper Use Resting Hold Current");
    }

////////////////////////////////////  Sealer Axis ///////////////////

    public String getSealerAcceleration()
    {
      // Start of the Sealer keys, all of the form "Sealer <setting>".
      return getPropValue("Sealer Acceleration");
    }

    public String getSealerDeceleration()
    {
      return getPropValue("Sealer Deceleration");
    }

    public String getSealerEncoderDeadband()
    {
      return getPropValue("Sealer Encoder Deadband");
    }

    public String getSealerFinishSealPosition()
    {
      return getPropValue("Sealer Finish Seal Position");
    }

    public void setSealerFinishSealPosition(String val)
    {
      // Finish-seal and seal-to-label positions are stored under separate keys, so changing one
      // leaves the other untouched.
      setPropValue("Sealer Finish Seal Position", val);
    }

    public String getSealerHoldCurrent()
    {
      return getPropValue("Sealer Hold Current");
    }

    public String getSealerHomePosition()
    {
      // No setter exists for the sealer home position.
      return getPropValue("Sealer Home Position");
    }

    public String getSealerHomingBackoffDistance()
    {
      return getPropValue("Sealer Homing Backoff Distance");
    }

    public String getSealerHomingBumpDistance()
    {
      return getPropValue("Sealer Homing Bump Distance");
    }

    public String getSealerHomingCreepVelocity()
    {
      return getPropValue("Sealer Homing Creep Velocity");
    }

    public String getSealerHomingMaxVelocity()
    {
      return getPropValue("Sealer Homing Max Velocity");
    }

    public String getSealerHomingUseMidSensor()
    {
      return getPropValue("Sealer Homing Use Mid Sensor");
    }

    public String getSealerIO1()
    {
      return getPropValue("Sealer IO 1");
    }

    public String getSealerIO2()
    {
      return getPropValue("Sealer IO 2");
    }

    public String getSealerIO3()
    {
      return getPropValue("Sealer IO 3");
    }

    public String getSealerIO4()
    {
      return getPropValue("Sealer IO 4");
    }

    public String getSealerInchConversion()
    {
      return getPropValue("Sealer Inch Conversion");
    }

    public String getSealerInitialVelocity()
    {
      return getPropValue("Sealer Initial Velocity");
    }

    public String getSealerLabelBrushPosition()
    {
      // A separate entry from the FB and UD trolley label brush keys even though the names match;
      // each axis keeps its own value.
      return getPropValue("Sealer Label Brush Position");
    }

    public void setSealerLabelBrushPosition(String val)
    {
      setPropValue("Sealer Label Brush Position", val);
    }

    public String getSealerMaxSafeTravelPosition()
    {
      return getPropValue("Sealer Max Safe Travel Position");
    }

    public void setSealerMaxSafeTravelPosition(String val)
    {
      setPropValue("Sealer Max Safe Travel Position", val);
    }

    public String getSealerMaxVelocity()
    {
      return getPropValue("Sealer Max Velocity");
    }

    public String getSealerMinSafeTravelPosition()
    {
      return getPropValue("Sealer Min Safe Travel Position");
    }

    public void setSealerMinSafeTravelPosition(String val)
    {
      setPropValue("Sealer Min Safe Travel Position", val);
    }

    public String getSealerMotorName()
    {
      return getPropValue("Sealer Motor Name");
    }

    public String getSealerPositiveTravel()
    {
      return getPropValue("Sealer Positive Travel");
    }

    public String getSealerRotorStall()
    {
      return getPropValue("Sealer Rotor Stall");
    }

    public String getSealerRunCurrent()
    {
      return getPropValue("Sealer Run Current");
    }

    public String getSealerSealToLabelPosition()
    {
      return getPropValue("Sealer Seal To Label Position");
    }

    public void setSealerSealToLabelPosition(String val)
    {
      // Like every setter, takes effect for getters at once but reaches the custom file only
      // through storeProperties.
      setPropValue("Sealer Seal To Label Position", val);
    }

    public String getSealerStallFactor()
    {
      // The last key read by this class; a new setting needs its own getter or setter built on
      // getPropValue or setPropValue with a key spelled exactly as in the XML files.
      return getPropValue("Sealer Stall Factor");
    }
}   // End of Config Class
