package com.lorriren.dosis.util;

import com.lorriren.dosis.util.data.SortLabelQueueItem;

import java.util.Comparator;

/**
 * Orders SortLabelQueueItem entries by the string at sortIndex in their sortVals, ascending
 * through the given comparator or descending case-insensitively.
 */
public class LabelQueueComparator implements Comparator{

   static org.apache.log4j.Logger log;
   private int sortIndex;
   private Comparator comparator;
   private boolean ascending=true;

   public LabelQueueComparator(int sortIdx, Comparator comparator){
       // The logger is static yet set by every constructor; all instances share the last one
       // assigned.
       log = org.apache.log4j.Logger.getLogger(this.getClass().getName());
       this.sortIndex = sortIdx;
       this.comparator = comparator;
       this.ascending = true;
   }

   public LabelQueueComparator(int sortIdx, Comparator comparator, boolean ascend){
       log = org.apache.log4j.Logger.getLogger(this.getClass().getName());
       this.sortIndex = sortIdx;
       this.comparator = comparator;
       this.ascending = ascend;
   }

   @Override
   public int compare(Object o1, Object o2) {
       // A non-SortLabelQueueItem argument throws ClassCastException here, outside the try, and
       // reaches the caller.
       SortLabelQueueItem so1 = (SortLabelQueueItem) o1;
       SortLabelQueueItem so2 = (SortLabelQueueItem) o2;
       String value1 = "";
       int retval = 0;

       // embed in handler, sorting is on a separate thread and can throw cmd queue exceptions
       // when the label queue is cleared, ignore and return
       try {

           // A null item or one with too few sort values compares as the empty string.
           if ( so1 != null  &&  so1.sortVals.size() > sortIndex ) {
             value1 = so1.sortVals.get(sortIndex);
           }
           String value2 = "";
           if ( so2 != null  &&  so2.sortVals.size() > sortIndex ) {
             value2 = so2.sortVals.get(sortIndex);
           }

           if (this.ascending)
            retval = comparator.compare( value1, value2 );
           else { // empty strings are sorted after non-empty strings when descending
                  // Descending reverses a case-insensitive comparison and does not use the
                  // supplied comparator.
                  if (value1.compareToIgnoreCase(value2) > 0)
                      retval = -1;
                  else if (value1.compareToIgnoreCase(value2) >= 0)
                      retval = 0;
                  else 
                      retval = 1;
           }
       } catch (Exception ex){
           // ignore, probably just clearing label queue if index change
           log.error("Unhandled exception sorting label queue.",ex);
       }
       // After an exception the two items are reported as equal.
       return retval;
   }

}
