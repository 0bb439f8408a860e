/*
 * Loads fill_type once into a static description-to-id LookUp; the constructor skips the query
 * when an earlier instance already filled it.
 */
package com.lorriren.dosis.dbio;

public class DbFillRequestType extends DbLookUpAbstract
{
	private static LookUp lookup = null;
			
	public DbFillRequestType(DbConnection dbConnection)
	{
		sqlRequestStatement = "select id,description from fill_type";
		if (lookup == null)
		{
			lookup = setValues(dbConnection);
		}
	}
	public static void loadValues(DbConnection dbConnection)
	{
		new DbFillRequestType(dbConnection);
	}
	
	/**
	 * Requires a prior loadValues call, since lookup starts as null.
	 */
	public static int getValue(String status)
	{
		return lookup.getValue(status);
	}
}
