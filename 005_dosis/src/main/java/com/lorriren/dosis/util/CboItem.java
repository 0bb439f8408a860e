package com.lorriren.dosis.util;

/**
 * An id and its description, as listed in a selection box.
 */
public class CboItem {

   private String id;
   private String description;

   public CboItem(String id, String description) {
      this.id = id;
      this.description = description;
   }

   public String getId() {
      return id;
   }

   /**
    * A selection box shows toString, so the description is the visible text, while getId gives the
    * key.
    */
   @Override
   public String toString() {
      return description;
   }
}
