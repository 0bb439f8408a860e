/*
 * Result holder for a drug's stock and demand. dbConnDown starts true and the counts start at zero
 * until a caller fills them in.
 */
package com.lorriren.dosis.util.data;

public class DrugInventoryDemand {
    
    public int      drugInventory = 0;
    public int      currentDemand  = 0;
    public boolean  inCabinet      = false;
    public boolean  drugExists     = false;
    public boolean  dbConnDown     = true;
    
}
