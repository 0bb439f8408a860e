/*
 * Pairs a warning text with an integer count; the no-argument form leaves the count at 0 and the
 * text null.
 */
package com.lorriren.dosis.util.data;

public class DrugAuxWarning {
    
    public int  warnCount;
    public String warnText;
    
    public DrugAuxWarning(){
    }
    
    public DrugAuxWarning(int lblCnt, String lblTxt){
        warnCount = lblCnt;
        warnText  = lblTxt;
    }    
}
