/*
 * Defines five integer run-state codes and gives each a display name, so a state held as an int
 * can be logged by name. The lookup map is filled once when the class loads.
 */
package com.lorriren.dosis.scriptmaster;

import java.util.HashMap;
import java.util.Map;

public class RunStateValues {

   public static final int NORMAL = 0;
   public static final int SHUTDOWN = 1;
   public static final int STOPNOW = 2;
   public static final int FINISHTASK = 3;
   public static final int FINISHRX = 4;

   private static final String normal = "Normal";
   private static final String shutdown = "Shutdown";
   private static final String stopnow = "StopNow";
   private static final String finishtask = "FinishTask";
   private static final String finishrx = "FinishRx";
   
   /**
    * Filled by an instance initializer in an anonymous HashMap subclass. The keys are the
    * autoboxed codes 0 to 4.
    */
   private static Map<Integer,String> stateMap = new HashMap<Integer,String>(){
                                                   {
                                                    put(NORMAL, normal);
                                                      put(SHUTDOWN, shutdown);
                                                      put(STOPNOW, stopnow);
                                                      put(FINISHTASK, finishtask);
                                                      put(FINISHRX, finishrx);
                                                   }
   };
   
   public static String getStateName(int state)
   {
      // A code outside 0 to 4 has no entry, so this returns null instead of throwing.
      return stateMap.get(state);
   }
   
}
