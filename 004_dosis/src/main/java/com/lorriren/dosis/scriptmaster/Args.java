package com.lorriren.dosis.scriptmaster;

/**
 * Holds parsed command-line values; the fields default to 0 and null until they are set.
 */
class Args {
    
    /**
     *  The debug level
     */
    private int cDebugLevel;

    /**
     * ConfigDir The config Directory
     */
    private String configDir;

    /**
     * HeartbeatPID The Heartbeat Process ID
    */
    private int heartbeatPID;
    
    /**
     * @return the cDebugLevel
     */
    public int getCDebugLevel() {
        return cDebugLevel;
    }

    /**
     * @param cDebugLevel the cDebugLevel to set
     */
    public void setCDebugLevel(int cDebugLevel) {
        this.cDebugLevel = cDebugLevel;
    }
    /**
     * @return the configDir
     */
    public String getConfigDir() {
        return configDir;
    }

    /**
     * @param configDir the configDir to set
     */
    public void setConfigDir(String configDir) {
        this.configDir = configDir;
    }
    
               /**
     * @return the heartbeatPID
     */
    public int getHeartbeatPID() {
        return heartbeatPID;
    }

    /**
     * @param heartbeatPID the heartbeatPID to set
     */
    public void setHeartbeatPID(int heartbeatPID) {
        this.heartbeatPID = heartbeatPID;
    }
}
