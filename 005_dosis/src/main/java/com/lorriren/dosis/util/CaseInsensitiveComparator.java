/*
 * Sorts strings alphabetically regardless of case by casting both arguments to String and
 * delegating to String.CASE_INSENSITIVE_ORDER.
 */
package com.lorriren.dosis.util;

import java.util.Comparator;

/**
 * Orders strings ignoring case.
 */
public class CaseInsensitiveComparator implements Comparator {

   @Override
   public int compare(Object o1, Object o2) {
      return String.CASE_INSENSITIVE_ORDER.compare((String) o1, (String) o2);
   }
}
