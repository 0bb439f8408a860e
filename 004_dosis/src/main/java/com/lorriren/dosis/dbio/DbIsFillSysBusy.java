/*
 * Reports whether the fill system is busy by checking whether the isFillSysBusy query returns any
 * row; the statement is prepared once in the constructor and rerun on each check.
 */
package com.lorriren.dosis.dbio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbIsFillSysBusy
{
	private static final org.apache.log4j.Logger log =  Logger.getLogger(DbIsFillSysBusy.class.getName());
	static String sqlStatement = "select * from isFillSysBusy";
	Connection conn;
	PreparedStatement view;
public DbIsFillSysBusy(Connection conn)
	{
		try
		{
		   this.conn = conn;
			view = conn.prepareStatement(sqlStatement);
		}
		catch (SQLException ex)
		{
			log.error( "While trying to prepareStatement:<"+sqlStatement+">",ex);
		}
	}

	// Return true if there is a record
	// Return false if there is no record
	public boolean checkForBusy()
	{	
		boolean status = false;
		try
		{
	      log.debug("<"+sqlStatement+">...");
	      ResultSet result = view.executeQuery();
        // Only whether a row exists counts; its columns are never read.
        if (result.next())
        {
            status = true;
        }
        else
        {
            status = false;
        }
		}
		catch (SQLException ex)
			{
			log.error( "While during executeQuery():<"+sqlStatement+">",ex);
			}
		// An SQLException leaves status false, so a failed query reads as not busy.
		return status;
	}

}
