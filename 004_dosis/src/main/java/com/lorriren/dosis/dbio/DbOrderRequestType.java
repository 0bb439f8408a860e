/*
 * Holds request_order_types as a static description-to-id lookup filled by the first instance
 * built; later instances reuse it without querying.
 */
package com.lorriren.dosis.dbio;

public class DbOrderRequestType extends DbLookUpAbstract
{
	static 	LookUp lookup = null;
	
	public DbOrderRequestType(DbConnection dbConnection)
	{
		sqlRequestStatement = "select id,description from request_order_types ";
		if (lookup == null)
		{
			lookup = setValues(dbConnection);
		}
	}
	public static void loadValues(DbConnection dbConnection)
	{
		new DbOrderRequestType(dbConnection);
	}
	
	/**
	 * Valid only after loadValues has filled the static lookup.
	 */
	public static int getValue(String type)
	{
		return lookup.getValue(type);
	}

}
