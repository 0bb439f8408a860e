/*
 * Picks the configuration directory, keeping the built-in default unless a non-blank path is
 * given, and loads the shared settings from that directory into a DosisConfig when it is
 * constructed.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.util.DosisProperties;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.data.DosisConfig;

import org.apache.log4j.Logger;

public class Config implements Globals {
  
  static Logger log;
  DosisProperties props;
  DosisProperties customProps;
  public DosisConfig dosisSet;
  public String configDir = "/opt/dosis2/etc";
  private String customDir = "custom/";
  
  public Config(String cfgDir) {

    log = Logger.getLogger(getClass().getName());

    if (cfgDir != null && cfgDir.trim().length() > 0)
      configDir = cfgDir;
    
    dosisSet = new DosisConfig(configDir);
  }    
}
