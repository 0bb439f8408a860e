/*
 * Caches label type ids keyed by label_type name in a static LookUp, filled by the first
 * construction, then answers name-to-id lookups ignoring case.
 */
package com.lorriren.dosis.dbio;

public class DbPrinterLabelType extends DbLookUpAbstract {

    private static LookUp lookup = null;

    public DbPrinterLabelType(DbConnection dbConnection) {
        sqlRequestStatement = "select id,label_type from labeller.lu_label_type ";
        
        if (lookup == null) {
            lookup = setValues(dbConnection);
        }
    }

    public static void loadValues(DbConnection dbConnection) {
        new DbPrinterLabelType(dbConnection);
    }
    
    /**
     * Throws NullPointerException if called before any construction or loadValues has filled
     * lookup.
     */
    public static int getValue(String status) {
        return lookup.getValue(status);
    }
}
