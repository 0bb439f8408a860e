/*
 * Answers questions about fill_request rows in the Handoff or Sealed fill state. Three statements
 * are prepared once on the given connection and reused. Each call rebinds the state id it gets
 * from DbFillRequestState, so that lookup must be loaded before any method here runs. Every method
 * turns a missing row or an SQLException into 0 or false rather than throwing.
 */
package com.lorriren.dosis.dbio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbFillRequestUtil
{
	private static final org.apache.log4j.Logger log =  Logger.getLogger(DbFillRequestUtil.class.getName());
	/**
	 * Each result constant is a column position within its own query, which is why several of them
	 * are 1.
	 */
	private static final int SELECT_STATE_ID_INDEX = 1;
	private static final int RESULT_STATUS_ID_INDEX = 1;
	private static final int RESULT_CANISTER_ID_INDEX = 1;
	private static final int RESULT_REQUESTED_QUANTITY_INDEX = 1;
	private static final int RESULT_DISPENSED_QUANTITY_INDEX = 2;
	
	private String sqlSelectFillStatusBasedOnState = "select fill_status_id from fill_request where fill_state_id = ?";
	private String sqlSelectFillCanisterIDBasedOnState = "select canister_id from fill_request where fill_state_id = ?";
	private String sqlSelectQuantityBasedOnState = "select requested_quantity, dispensed_quantity from fill_request where fill_state_id = ?";
	
	private PreparedStatement psSelectFillStatusBasedOnState; 
	private PreparedStatement psSelectFillCanisterIDBasedOnState; 
	private PreparedStatement psSelectQuantityBasedOnState; 

	private Connection conn;

	
	/**
	 * Statements are prepared in order, so if one prepare throws, the ones after it stay null and
	 * only the error is logged.
	 */
	public DbFillRequestUtil(Connection conn)
	{
		try
		{
			this.conn = conn;
			psSelectFillStatusBasedOnState  = conn.prepareStatement(sqlSelectFillStatusBasedOnState);
			psSelectFillCanisterIDBasedOnState  = conn.prepareStatement(sqlSelectFillCanisterIDBasedOnState);
			psSelectQuantityBasedOnState  = conn.prepareStatement(sqlSelectQuantityBasedOnState);

		}
		catch (SQLException ex)
		{
			log.error( "While trying to prepareStatement(s):<"+sqlSelectFillStatusBasedOnState+">",ex);
		}

	}

	/**
	 * Returns the fill_status_id of the first Handoff row, or 0 when there is none or the query
	 * fails; any further Handoff rows are ignored.
	 */
	public int getHandoffFillStatus()
	{
 		try
		{
			log.info("<"+sqlSelectFillStatusBasedOnState+">...");
			psSelectFillStatusBasedOnState.setInt(1,DbFillRequestState.getValue("Handoff"));
			ResultSet result = psSelectFillStatusBasedOnState.executeQuery();
			if (result.next())
			{
				return result.getInt(RESULT_STATUS_ID_INDEX);
			}
			else
			{
				return  0;
			}
		}
		catch (SQLException ex)
		{
			log.error( "While trying to setValue or executeQuery:<"+sqlSelectFillStatusBasedOnState+">",ex);
			return  0;
		}
	}

	/**
	 * Same pattern as getHandoffFillStatus but reads canister_id; the first Handoff row wins.
	 */
	public int getHandoffCanisterID()
	{
 		try
		{
			log.info("<"+sqlSelectFillCanisterIDBasedOnState+">...");
			psSelectFillCanisterIDBasedOnState.setInt(1,DbFillRequestState.getValue("Handoff"));
			ResultSet result = psSelectFillCanisterIDBasedOnState.executeQuery();
			if (result.next())
			{
				return result.getInt(RESULT_CANISTER_ID_INDEX);
			}
			else
			{
				return  0;
			}
		}
		catch (SQLException ex)
		{
			log.error( "While trying to setValue or executeQuery:<"+sqlSelectFillCanisterIDBasedOnState+">",ex);
			return  0;
		}
	}

	/**
	 * Reuses the shared status statement with the Sealed state id bound in place of Handoff.
	 */
	public int getSealedFillStatus()
	{
 		try
		{
			log.info("<"+sqlSelectFillStatusBasedOnState+">...");
			psSelectFillStatusBasedOnState.setInt(1,DbFillRequestState.getValue("Sealed"));
			ResultSet result = psSelectFillStatusBasedOnState.executeQuery();
			if (result.next())
			{
				return result.getInt(RESULT_STATUS_ID_INDEX);
			}
			else
			{
				return  0;
			}
		}
		catch (SQLException ex)
		{
			log.error( "While trying to setValue or executeQuery:<"+sqlSelectFillStatusBasedOnState+">",ex);
			return  0;
		}
	}

	/**
	 * Returns the canister of the single Sealed row; no rows, more than one row, or an error all
	 * give 0.
	 */
	public int getSealedCanisterID()
	{
 		try
		{
			int retval = 0;
			log.info("<"+sqlSelectFillCanisterIDBasedOnState+">...");
			psSelectFillCanisterIDBasedOnState.setInt(1,DbFillRequestState.getValue("Sealed"));
			ResultSet result = psSelectFillCanisterIDBasedOnState.executeQuery();
			if (result.next())
			{
				retval = result.getInt(RESULT_CANISTER_ID_INDEX);
			}
			// More than one sealed request is ambiguous
			if (result.next())
			{
				retval = 0;
			}
			return retval;
 		}
		catch (SQLException ex)
		{
			log.error( "While trying to setValue or executeQuery:<"+sqlSelectFillCanisterIDBasedOnState+">",ex);
			return  0;
		}
	}
	
	/**
	 * True only when exactly one Sealed row exists and its dispensed quantity is positive and
	 * equal to the requested quantity. For example, requested 30 and dispensed 30 gives true, 30
	 * and 28 gives false, and 0 and 0 gives false because of the positive check.
	 */
	public boolean isSealedRequestedQuantitySatisfied()
	{
		int reqQty;
		int dispQty;
		
 		try
		{
			boolean retval = false;
			log.info("<"+sqlSelectQuantityBasedOnState+">...");
			psSelectQuantityBasedOnState.setInt(1,DbFillRequestState.getValue("Sealed"));
			ResultSet result = psSelectQuantityBasedOnState.executeQuery();
			if (result.next())
			{
				reqQty	= result.getInt(RESULT_REQUESTED_QUANTITY_INDEX);
				dispQty = result.getInt(RESULT_DISPENSED_QUANTITY_INDEX);
				retval = ( (dispQty > 0) && (dispQty == reqQty) );
			}
			// A second Sealed row turns the answer to false, matching the single-row rule in
			// getSealedCanisterID.
			if (result.next())
			{
				retval = false;
			}
			return retval;
 		}
		catch (SQLException ex)
		{
			log.error( "While trying to setValue or executeQuery:<"+sqlSelectQuantityBasedOnState+">",ex);
			return  false;
		}
	}


}
