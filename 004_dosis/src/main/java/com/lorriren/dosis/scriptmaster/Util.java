package com.lorriren.dosis.scriptmaster;

public class Util {

    /********************************************************************************//**
     * A 'sleep' routine that allows you to enter a sleep time in milliseconds and handles
     * the -potential-InterruptedException exception.
     * @param millisecs duration (in milliseconds)
     * @return true if the full sleep completed, false if it was interrupted
     */
    public static boolean sleep(int millisecs){
        // An interrupt ends the sleep early and returns false. The interrupt flag stays cleared,
        // so callers that ignore the result lose the interrupt.
        try{Thread.sleep(millisecs);}
        catch (InterruptedException ie)
        {return false;}
        return true;
    }
    
}
