/*
 * Keeps a running tally of printed labels and labels left on the roll in labelcount.xml under the
 * custom subdirectory, using a plain java.util.Properties in XML form. The constructor creates the
 * file on first use and loads it. The setters change values in memory only, and storeProperties
 * writes the whole set back. Each getter supplies its own default, so the counts still return
 * values when the file could not be read.
 */
package com.lorriren.dosis.labelprinter;

import com.lorriren.dosis.util.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LabelCount implements Globals {
    static Logger log;

    Properties prefs;

    public String configDir = "";
    /**
     * Relative to the working directory unless the constructor prefixes it with the config
     * directory, which must end with a separator.
     */
    private String customDir = "custom/";
    public static final String PREFS_FILE = "labelcount.xml";

    public LabelCount(String cfgDir) {
        log = Logger.getLogger(getClass().getName());

        if (cfgDir!=null && cfgDir.trim().length()>0) {
            configDir = cfgDir;
            customDir = configDir+customDir;
        }

        FileInputStream fis = null;
        try {
            prefs = new Properties();
            File propFile = new File(customDir+PREFS_FILE);
            // A new empty file is first filled with an empty properties document, so that
            // loadFromXML finds valid XML on the first run.
            if (!propFile.exists()) {
                propFile.createNewFile();
                storeProperties();
            }
            fis = new FileInputStream(propFile);
            prefs.loadFromXML(fis);
            
        } catch (FileNotFoundException fnfex) {
            // Failures are only logged; prefs then holds whatever was loaded, possibly nothing,
            // and the getters fall back to their defaults.
            log.error("LabelCount File Not Found.",fnfex);
        } catch (IOException ioex) {
            log.error("IO Exception opening label count file.",ioex);
        } catch (Exception ex) {
            log.error("Unhandled Error opening label count file.",ex);
        } finally {
            try { fis.close(); } catch(Exception x) {};
        }
    }

    public void storeProperties() {
        FileOutputStream fos = null;
        try {
            // Replaces the file contents with every property currently in prefs.
            fos = new FileOutputStream(customDir+PREFS_FILE);
            prefs.storeToXML(fos,"LabelCount");
        } catch (FileNotFoundException fnfex) {
            log.error("Label Count file not found for writing",fnfex);
        } catch (IOException ioex) {
            log.error("IO Exception writing to label count file.",ioex);
        } catch (Exception ex) {
            log.error("Unhandled error writing to label count file.",ex);
        } finally {
            try { fos.close(); } catch(Exception x) {};
        }
    }

    public String getLabelsPerRoll() {
        // Counts are kept as strings and callers parse them; the default of 1500 matches the
        // default for labels left on the roll.
        return prefs.getProperty("Labels Per Roll Estimate","1500");
    }
    public void setLabelsPerRoll(String val) {
        prefs.setProperty("Labels Per Roll Estimate",val);
    }

    public String getLabelsPrintedCount() {
        return prefs.getProperty("Labels Printed Count","0");
    }
    public void setLabelsPrintedCount(String val) {
        prefs.setProperty("Labels Printed Count",val);
    }

    public String getLabelsLeftOnRoll() {
        return prefs.getProperty("Labels Left On Roll","1500");
    }
    public void setLabelsLeftOnRoll(String val) {
        prefs.setProperty("Labels Left On Roll",val);
    }
}
