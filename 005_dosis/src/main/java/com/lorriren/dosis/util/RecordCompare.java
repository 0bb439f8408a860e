/*
 * Orders CboItem objects by their id, ignoring case by upper-casing both ids before comparing
 * them.
 */
package com.lorriren.dosis.util;

import java.util.Comparator;

public class RecordCompare implements Comparator {

    public int compare(Object o1, Object o2) {
        CboItem itm1 = (CboItem) o1;
        CboItem itm2 = (CboItem) o2;
        String sort1 = itm1.getId().toUpperCase();
        String sort2 = itm2.getId().toUpperCase();
        return sort1.compareTo(sort2);
    }
}
