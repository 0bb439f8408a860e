/*
 * Loads request_order_status once into a class-wide description-to-id lookup; loadValues must run
 * before getValue, or getValue finds the lookup still null.
 */
package com.lorriren.dosis.dbio;

public class DbOrderRequestStatus extends DbLookUpAbstract
{
	private static LookUp lookup = null;
			
	public DbOrderRequestStatus(DbConnection dbConnection)
	{
		sqlRequestStatement = "select id,description from request_order_status";
		if (lookup == null)
		{
			lookup = setValues(dbConnection);
		}
	}	
	public static void loadValues(DbConnection dbConnection)
	{
		new DbOrderRequestStatus(dbConnection);
	}
	
	public static int getValue(String status)
		{
			return lookup.getValue(status);
		}


}
