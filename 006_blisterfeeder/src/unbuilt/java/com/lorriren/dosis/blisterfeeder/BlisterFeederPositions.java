/*
 * Converts the blister feeder's configured home, handoff and min/max safe travel positions from
 * inches to motor ticks and keeps them as strings. The values come from the shared Main.cfg, so
 * init must run after that is set. Until then, the getters return null for any position not yet
 * converted.
 */
package com.lorriren.dosis.blisterfeeder;

import com.lorriren.dosis.util.motor.MotorHelperFuncs;

/**
 * Simple Java object for holding the calculated motor positions for the
 * blister feeder.
 */
public class BlisterFeederPositions
{
   /**
    * Each field holds the string returned by MotorHelperFuncs.convertInchesToTicks, not the inch
    * value from the config.
    */
   private String blisterFeederHome;
   private String blisterFeederHandoff;
   private String blisterFeederMinTravel;
   private String blisterFeederMaxTravel;
   
   
   /**
    * Calculates the motor positions for the blister feeder.
    * @return <b>true</b> if the positions were successfully calculated.
    */
   public boolean init()
   {
      boolean retval = true;
      
      // Conversions run in order: home, handoff, min travel, then max travel. If one throws
      // NumberFormatException, the later ones are skipped and the earlier results remain set, so a
      // false return can leave a partial set.
      try
      {         
         // All four positions use the same inch conversion setting.
         setBlisterFeederHome(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getBlisterFeederHomePosition(), Main.cfg.getBlisterFeederInchConversion()));
         setBlisterFeederHandoff(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getBlisterFeederHandoffPosition(), Main.cfg.getBlisterFeederInchConversion()));
         setBlisterFeederMinTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getBlisterFeederMinSafeTravelPosition(), Main.cfg.getBlisterFeederInchConversion()));
         setBlisterFeederMaxTravel(MotorHelperFuncs.convertInchesToTicks(Main.cfg.getBlisterFeederMaxSafeTravelPosition(), Main.cfg.getBlisterFeederInchConversion()));
      }
      catch (NumberFormatException ex)
      {
         retval = false;
      }
      
      return retval;
   }


   public String getBlisterFeederHome()
   {
      return blisterFeederHome;
   }


   public void setBlisterFeederHome(String blisterFeederHome)
   {
      this.blisterFeederHome = blisterFeederHome;
   }


   public String getBlisterFeederHandoff()
   {
      return blisterFeederHandoff;
   }


   public void setBlisterFeederHandoff(String blisterFeederHandoff)
   {
      this.blisterFeederHandoff = blisterFeederHandoff;
   }


   public String getBlisterFeederMinTravel()
   {
      return blisterFeederMinTravel;
   }


   public void setBlisterFeederMinTravel(String blisterFeederMinTravel)
   {
      this.blisterFeederMinTravel = blisterFeederMinTravel;
   }


   public String getBlisterFeederMaxTravel()
   {
      return blisterFeederMaxTravel;
   }


   public void setBlisterFeederMaxTravel(String blisterFeederMaxTravel)
   {
      this.blisterFeederMaxTravel = blisterFeederMaxTravel;
   }      
}
