package com.lorriren.dosis.util;

import java.util.Comparator;

/**
 * Orders by the major comparator, and by the minor one only where the major finds a tie.
 */
public class CompositeComparator implements Comparator {

   private Comparator major;
   private Comparator minor;

   public CompositeComparator(Comparator major, Comparator minor) {
      this.major = major;
      this.minor = minor;
   }

   @Override
   public int compare(Object o1, Object o2) {
      int result = major.compare(o1, o2);
      // The minor comparator is consulted only when the major returns 0, so it can never reverse
      // the major ordering.
      return result != 0 ? result : minor.compare(o1, o2);
   }
}
