/*
 * Holds one snapshot of machine status as a plain mutable bean: a free-text overall value, a set
 * of boolean flags and four integer counts, each read and written only through its own getter and
 * setter. Nothing is computed or checked here; callers fill it in and read it back, and no method
 * synchronizes, so one instance should not be written by one thread while another reads it.
 */
package com.lorriren.dosis.dbio;

import org.apache.log4j.Logger;

public class SystemStatusData {
    private static Logger log =
        Logger.getLogger(SystemStatusData.class.getClass().getName());
    /**
     * Stays null until setOverall is called; the setter keeps whatever reference it is given, null
     * included.
     */
    private String overall;
    /**
     * Every boolean flag below starts false and every count starts 0 in a new instance, so an
     * unset field cannot be told apart from a real false or zero.
     */
    private boolean startup;
    private boolean powerup;
    private boolean estop;
    private boolean good48v;
    private boolean sysrunning;
    private boolean sysshutdown;
    private boolean sysstop;
    private boolean syspause;
    private boolean sysinitializing;
    private boolean hasBlisters;
    private boolean lowBlisters;
    private boolean hasLids;
    private boolean lowLids;
    private boolean outputBinFull;
    private boolean hasLabels;
    /**
     * The four counts accept any int, negatives included; no setter checks a range.
     */
    private int rxQueued;
    private int rxRunnable;
    private int prepackQueued;
    private int prepackRunnable;

    public SystemStatusData() {
        super();
    }

    public boolean isSysrunning() {
        return sysrunning;
    }

    public void setSysrunning(boolean sysrunning) {
        this.sysrunning = sysrunning;
    }

    /**
     * This getter, hasLabels and hasLids use a has prefix instead of is, so tools that follow
     * JavaBeans naming, which pair a setter with an is or get method, will not see these three as
     * readable properties.
     */
    public boolean hasBlisters() {
        return hasBlisters;
    }

    public void setHasBlisters(boolean hasBlisters) {
        this.hasBlisters = hasBlisters;
    }

    public boolean hasLabels() {
        return hasLabels;
    }

    public void setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
    }

    public boolean hasLids() {
        return hasLids;
    }

    public void setHasLids(boolean hasLids) {
        this.hasLids = hasLids;
    }

    public boolean isLowBlisters() {
        return lowBlisters;
    }

    public void setLowBlisters(boolean lowBlisters) {
        this.lowBlisters = lowBlisters;
    }

    public boolean isLowLids() {
        return lowLids;
    }

    public void setLowLids(boolean lowLids) {
        this.lowLids = lowLids;
    }

    public boolean isOutputBinFull() {
        return outputBinFull;
    }

    public void setOutputBinFull(boolean outputBinFull) {
        this.outputBinFull = outputBinFull;
    }

    public String getOverall() {
        return overall;
    }

    public void setOverall(String overall) {
        this.overall = overall;
    }

    public boolean isEstop() {
        return estop;
    }

    public void setEstop(boolean estop) {
        this.estop = estop;
    }

    public boolean isGood48v() {
        return good48v;
    }

    public boolean isPowerup() {
        return powerup;
    }

    public void setPowerup(boolean powerup) {
        this.powerup = powerup;
    }

    public int getPrepackQueued() {
        return prepackQueued;
    }

    public void setPrepackQueued(int prepackQueued) {
        this.prepackQueued = prepackQueued;
    }

    public int getPrepackRunnable() {
        return prepackRunnable;
    }

    public void setPrepackRunnable(int prepackRunnable) {
        this.prepackRunnable = prepackRunnable;
    }

    public int getRxQueued() {
        return rxQueued;
    }

    public void setRxQueued(int rxQueued) {
        this.rxQueued = rxQueued;
    }

    public int getRxRunnable() {
        return rxRunnable;
    }

    public void setRxRunnable(int rxRunnable) {
        this.rxRunnable = rxRunnable;
    }

    public boolean isStartup() {
        return startup;
    }

    public void setStartup(boolean startup) {
        this.startup = startup;
    }

    public boolean isSysinitializing() {
        return sysinitializing;
    }

    public void setSysinitializing(boolean sysinitializing) {
        this.sysinitializing = sysinitializing;
    }

    public boolean isSyspause() {
        return syspause;
    }

    public void setSyspause(boolean syspause) {
        this.syspause = syspause;
    }

    public boolean isSysshutdown() {
        return sysshutdown;
    }

    public void setSysshutdown(boolean sysshutdown) {
        this.sysshutdown = sysshutdown;
    }

    public boolean isSysstop() {
        return sysstop;
    }

    public void setSysstop(boolean sysstop) {
        this.sysstop = sysstop;
    }

    /**
     * Writes the flag read by isGood48v, which sits earlier in the class.
     */
    public void setGood48v(boolean good48v) {
        this.good48v = good48v;
    }
}
