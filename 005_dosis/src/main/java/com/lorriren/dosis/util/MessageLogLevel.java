package com.lorriren.dosis.util;

import org.apache.log4j.Level;

/**
 * Log level MESSAGE, for the raw messages the parsers log; it ranks between INFO and WARN.
 */
public class MessageLogLevel extends Level {

   private static final long serialVersionUID = 1L;

   /**
    * log4j's INFO_INT is 20000 and WARN_INT is 30000, so this gives 25000, between the two.
    */
   public static final int MESSAGE_INT = Level.INFO_INT + 5000;

   /**
    * 6 is the same syslog equivalent as INFO.
    */
   public static final MessageLogLevel MESSAGE = new MessageLogLevel(MESSAGE_INT, "MESSAGE", 6);

   protected MessageLogLevel(int level, String levelStr, int syslogEquivalent) {
      super(level, levelStr, syslogEquivalent);
   }

   /** Lets log4j settings name the level as MESSAGE#com.lorriren.dosis.util.MessageLogLevel. */
   public static Level toLevel(String sArg, Level defaultLevel) {
      // Any other name goes to log4j's own lookup, which returns defaultLevel for unknown names.
      return "MESSAGE".equalsIgnoreCase(sArg) ? MESSAGE : Level.toLevel(sArg, defaultLevel);
   }

   public static Level toLevel(String sArg) {
      // Unknown names map to DEBUG.
      return toLevel(sArg, Level.DEBUG);
   }

   public static Level toLevel(int val, Level defaultLevel) {
      return val == MESSAGE_INT ? MESSAGE : Level.toLevel(val, defaultLevel);
   }
}
