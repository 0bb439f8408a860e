/*
 * Base for the code-table lookups. A subclass sets sqlRequestStatement to a query that returns id
 * and then description, and setValues runs it to build a LookUp from description to id.
 */
package com.lorriren.dosis.dbio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbLookUpAbstract
{
	private static final org.apache.log4j.Logger log =  Logger.getLogger(DbLookUpAbstract.class.getName());
	private static final int INT_INDEX = 1;
	private static final int STRING_INDEX=2;
	/**
	 * Must be set before setValues runs, because the prepared statement is built from it.
	 */
	public String sqlRequestStatement;
	private PreparedStatement psRequestStatus;
	private Connection conn;

	private LookUp lookup = null;
	
	public LookUp getValues()
	{
		return lookup;
	}
	public LookUp setValues(DbConnection dbConnection)
	{
		// Queries at most once per instance once it succeeds; an SQLException before the LookUp is
		// created leaves it null, and a later call retries.
		if (lookup == null)
		{
			try
			{
				conn = dbConnection.getConn();
				psRequestStatus = conn.prepareStatement(sqlRequestStatement);
				log.debug("<"+sqlRequestStatement+">");
				ResultSet result	= 	psRequestStatus.executeQuery();
				lookup = new LookUp();
				while (result.next())
				{
					// Column 2, the description, is the key and column 1, the id, is the value.
					lookup.add(result.getString(STRING_INDEX),result.getInt(INT_INDEX));
				}
			}
			catch (SQLException ex)
			{
				log.error( "While executing sql statement:<"+sqlRequestStatement+">",ex);
			}
		}
		return lookup;
	}
}
