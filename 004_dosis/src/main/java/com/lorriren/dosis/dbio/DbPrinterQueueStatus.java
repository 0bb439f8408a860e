/*
 * Caches queue status ids keyed by status_name in a static LookUp, filled by the first
 * construction, then answers name-to-id lookups ignoring case.
 */
package com.lorriren.dosis.dbio;

public class DbPrinterQueueStatus extends DbLookUpAbstract{

    private static LookUp lookup = null;

    public DbPrinterQueueStatus(DbConnection dbConnection) {
        sqlRequestStatement = "select id,status_name from labeller.lu_queue_status ";

        if (lookup == null) {
            lookup = setValues(dbConnection);
        }
    }

    public static void loadValues(DbConnection dbConnection) {
        new DbPrinterQueueStatus(dbConnection);
    }

    /**
     * Throws NullPointerException if called before any construction or loadValues has filled
     * lookup.
     */
    public static int getValue(String status) {
        return lookup.getValue(status);
    }
}
