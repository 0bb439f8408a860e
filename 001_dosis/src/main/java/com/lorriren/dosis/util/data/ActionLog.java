/*
 * Holds one action message string, set directly or by the one-argument constructor.
 */
package com.lorriren.dosis.util.data;

public class ActionLog{
    
       public String actionMessage;
       
       public ActionLog(){
       }
       
       public ActionLog(String actMsg){
           actionMessage = actMsg;
       }
}
