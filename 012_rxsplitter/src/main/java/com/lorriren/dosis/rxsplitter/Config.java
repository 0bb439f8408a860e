/*
 * Builds the RxSplitter configuration set from a config directory, using an empty directory string
 * when the given one is null or blank.
 */
package com.lorriren.dosis.rxsplitter;

import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.data.DosisConfig;

import org.apache.log4j.Logger;

/**
 * Intended for loading configuration parameters.
 */
public class Config implements Globals
{
    static Logger log;
    
    public String configDir = "";
    public DosisConfig dosisSet;
    
    
    public Config(String cfgDir)
    {
        log = Logger.getLogger(this.getClass().getName());
        
        // Whitespace-only input counts as blank, so configDir keeps its empty default.
        if(cfgDir != null && cfgDir.trim().length() > 0) {
            configDir = cfgDir;
        }

        dosisSet = new DosisConfig(configDir, "RxSplitter");
    }
}
