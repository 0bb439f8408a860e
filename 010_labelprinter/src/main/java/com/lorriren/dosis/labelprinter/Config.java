/*
 * Loads the label printer's settings as two property sets: defaults from labeller.xml in the
 * config directory, and overrides from the same file name in its custom subdirectory. Both are
 * read and written through DosisConfig. Every getter goes through getPropValue, so an override,
 * when present, wins over the default. Setters change only the override set in memory, and
 * storeProperties must be called to write it back; reloadProperties rereads both files and drops
 * unsaved changes.
 */
package com.lorriren.dosis.labelprinter;

import com.lorriren.dosis.util.DosisProperties;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.data.DosisConfig;

import org.apache.log4j.Logger;

public class Config implements Globals {
    static Logger log;

    DosisProperties props;
    DosisProperties customProps;
    public String configDir = "";
    /**
     * Relative to the working directory unless the constructor prefixes it with the config
     * directory.
     */
    private String customDir = "custom/";
    /**
     * Created with the config directory and the name LabelPrinter; it does the file reads and
     * writes and also supplies the database name and login that Main uses.
     */
    public DosisConfig dosisSet;
    public static final String PREFS_FILE = "labeller.xml";

    public Config(String cfgDir) {
        log = Logger.getLogger(getClass().getName());

        // A null or blank argument leaves configDir empty, so both files resolve against the
        // working directory. The directory is joined by plain concatenation, so it must end with a
        // separator: "../etc/" gives "../etc/labeller.xml" and "../etc/custom/labeller.xml".
        if (cfgDir!=null && cfgDir.trim().length()>0) {
            configDir = cfgDir;
            customDir = configDir+customDir;
        }

        dosisSet = new DosisConfig(configDir,"LabelPrinter");

        props = dosisSet.loadProperties(configDir+PREFS_FILE);
        customProps = dosisSet.loadProperties(customDir+PREFS_FILE);
    }

    public void storeProperties() {
        // Only the override set is written; the defaults file is not changed here.
        dosisSet.saveProperties(customDir+PREFS_FILE, customProps);
    }

    public void reloadProperties() {
        props = dosisSet.loadProperties(configDir+PREFS_FILE);
        customProps = dosisSet.loadProperties(customDir+PREFS_FILE);
    }

    /**
     * Single place to look for Property - returns from CustomProps if 
     * present override, if not default values from props
     */
    private String getPropValue(String valKey) {
        // The default value is passed as the fallback of the override lookup. If custom has Poll
        // Interval=5 and the default is 10, the result is 5; with no override it is 10; with
        // neither it is null.
        return customProps.getProperty(valKey,props.getProperty(valKey));
    }

    public String getDbPollInterval() {
        return getPropValue("Poll Interval");
    }
    public void setDbPollInterval(String val) {
        // Stored as an override only, and kept in memory until storeProperties runs.
        customProps.setProperty("Poll Interval",val);
    }

    public String getPrescriptionLabelFormatPath() {
        return getPropValue("Script Format Path");
    }
    
    public String getShelfLabelFormatPath() {
        return getPropValue("Shelf Format Path");
    }

    public String getCanisterLabelFormatPath() {
        return getPropValue("Canister Format Path");
    }

    public String getImagingLabelFormatPath() {
        return getPropValue("Imaging Format Path");
    }

    public String getInterfaceOrderLabelFormatPath() {
        return getPropValue("Interface Order Format Path");
    }

    public String getInternalPrinterIpAddress() {
        return getPropValue("Internal Printer IP Address");
    }

    public String getInternalPrinterIpPort() {
        return getPropValue("Internal Printer IP Port");
    }

    public String getInternalPrinterXOffset() {
        return getPropValue("Internal Printer X Offset");
    }

    public String getInternalPrinterYOffset() {
        return getPropValue("Internal Printer Y Offset");
    }

    public String getInternalPrinterDarkness() {
        return getPropValue("Internal Printer Darkness");
    }

    public String getInternalPrinterPrintSpeed() {
        return getPropValue("Internal Printer Print Speed");
    }

    public String getInternalPrinterPrintHeader() {
        return getPropValue("Internal Printer Print Header");
    }

    public String getInternalPrinterPrintFooter() {
        return getPropValue("Internal Printer Print Footer");
    }

    public String getCardInstanceInfoSetting() {
        return getPropValue("Use Card Instance Info");
    }

    public String getDeadBlisterLabelPath() {
        return getPropValue("Dead Blister Format Path");
    }

    public String getAlignmentLabelPath() {
        return getPropValue("Alignment Format Path");
    }

    public String getDisableLabelPrinting() {
        return getPropValue("Disable Label Printing");
    }
}
