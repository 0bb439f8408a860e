/*
 * Maps status names to int ids, lowercasing names on add and on getStatus so matching ignores
 * case.
 */
package com.lorriren.dosis.dbio;

import java.util.HashMap;
import java.util.Map;

public class PrescriptionRequestStatus {
    
    
    Map<String, Integer> statusMap = null;

    public PrescriptionRequestStatus() {
        statusMap = new HashMap<String, Integer>();
    }
    
    public void add(String statusString, int statusInt) {
        statusMap.put(statusString.toLowerCase(), statusInt);
    }
    
    public int getStatus(String statusString) {
        // An unknown name throws NullPointerException when the null from the map is unboxed.
        return statusMap.get(statusString.toLowerCase());
    }
    
}
