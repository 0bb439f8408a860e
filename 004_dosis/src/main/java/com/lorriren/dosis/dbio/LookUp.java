/*
 * Maps status names to int ids, lowercasing names both on add and on lookup so matching ignores
 * case.
 */
package com.lorriren.dosis.dbio;

import java.util.HashMap;
import java.util.Map;

public class LookUp {
    
    
    Map<String, Integer> statusMap = null;

    public LookUp() {
        statusMap = new HashMap<String, Integer>();
    }
    
    public void add(String statusString, int statusInt) {
        statusMap.put(statusString.toLowerCase(), statusInt);
    }
    
    public int getValue(String statusString) {
        // An unknown name gets null from the map, which throws NullPointerException when unboxed
        // to int.
        return statusMap.get(statusString.toLowerCase());
    }   
}
