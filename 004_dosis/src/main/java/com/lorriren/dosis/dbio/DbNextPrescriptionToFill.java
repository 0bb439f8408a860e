/*
 * Moves work from the database function get_next_canister_quantity_to_fill into new fill_request
 * rows. get reads the function's result into a FillRequest, and submit inserts such a request and
 * records the generated id on it. isIdleNeedsAttention calls idle_check. Both function calls take
 * the inventory-low setting from ScriptMaster.config, read once when the object is built. Errors
 * are logged and come back as null, false or an id of -1.
 */
package com.lorriren.dosis.dbio;

import com.lorriren.dosis.scriptmaster.ScriptMaster;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbNextPrescriptionToFill
{
	private static final org.apache.log4j.Logger log =  Logger.getLogger(DbNextPrescriptionToFill.class.getName());
	/**
	 * Column positions in the function's result; the SUBMIT constants below are the insert's
	 * parameter positions in the same order.
	 */
	private static final int 	GET_CANISTER_ID = 1;
	private static final int GET_QUANTITY_INDEX = 2;
	private static final int	GET_START_DAY_INDEX = 3;
	private static final int	GET_MAX_MONTH_DAY_INDEX = 4;
	private static final int	GET_PILLS_PER_BLISTER_INDEX = 5;
	private static final int	GET_REQUEST_TYPE_ID = 6;
		
	private static final int SUBMIT_CANISTER_ID_INDEX = 1;
	private static final int SUBMIT_QUANTITY_INDEX = 2;
	private static final int SUBMIT_START_DAY_INDEX = 3;
	private static final int SUBMIT_MAX_MONTH_DAY_INDEX = 4;
	private static final int SUBMIT_PILLS_PER_BLISTER_INDEX = 5;
	private static final int SUBMIT_REQUEST_TYPE_ID = 6;

	/**
	 * Left open so the constructor can close it with the inventory-low value as the function
	 * argument.
	 */
	private String sqlGetStatement = "select * from get_next_canister_quantity_to_fill(";
	private String sqlSubmitStatement = "insert into fill_request (canister_id, requested_quantity, start_day, max_month_day, pills_per_blister, request_type_id) VALUES(?,?,?,?,?,?) returning fill_request.id";
	private String sqlIdleStatement = "select idle_check(";
	private PreparedStatement psGetNextFill;
	private PreparedStatement psSubmitNextFill;
	private PreparedStatement psGetIdleCheck;
	
	private Connection conn;
	public DbNextPrescriptionToFill(Connection conn)
	{
		try
		{
			this.conn = conn;
			// The configured value becomes part of the statement text, so each instance keeps the
			// value read here.
			sqlGetStatement += ScriptMaster.config.getIfInventoryLow() + ")";
			sqlIdleStatement += ScriptMaster.config.getIfInventoryLow() + ")";
		
			psGetNextFill  = conn.prepareStatement(sqlGetStatement);
			psSubmitNextFill  = conn.prepareStatement(sqlSubmitStatement);
			psGetIdleCheck = conn.prepareStatement(sqlIdleStatement );
		}
		catch (SQLException ex)
		{
			log.error( "While executing prepareStatement",ex);
		}
	}

	/**
	 * Returns null when the function gives no row, when its canister id is null, or on error; only
	 * the first row is read.
	 */
	public FillRequest get()
	{
		FillRequest newScript = null;
		try
		{
			log.debug("<"+sqlGetStatement+">...");
			ResultSet result = psGetNextFill.executeQuery();
			if (result.next())
			{
				// getObject is read only so wasNull() reports on the column
				result.getObject(GET_CANISTER_ID);
				if (!result.wasNull())
				{
					newScript = new FillRequest();
					newScript.setCanisterId(result.getInt(GET_CANISTER_ID));
					// The quantity is read as a float and cast, which truncates toward zero: 2.9
					// becomes 2.
					newScript.setRequestedQuantity((int) result.getFloat(GET_QUANTITY_INDEX));
					result.getObject(GET_START_DAY_INDEX);
					// A null start day or max month day leaves that FillRequest field unset.
					if (!result.wasNull())
					{
						newScript.setStartDay(result.getInt(GET_START_DAY_INDEX));
					}
					result.getObject(GET_MAX_MONTH_DAY_INDEX);
					if (!result.wasNull())
					{
						newScript.setMaxMonthDay(result.getInt(GET_MAX_MONTH_DAY_INDEX));
					}
					newScript.setPillsPerBlister(result.getInt(GET_PILLS_PER_BLISTER_INDEX));
					newScript.setRequestTypeId(result.getInt(GET_REQUEST_TYPE_ID));					
				}
			}
		}
		catch (SQLException ex)
		{
			log.error( "While executing sql:"+sqlGetStatement+">",ex);
		}
		return newScript;
	}
	
	
	public boolean isIdleNeedsAttention()
	{
		boolean status = false;
		try
		{
			log.debug("<"+sqlIdleStatement+">...");
	      ResultSet result = psGetIdleCheck.executeQuery();
	      if (result.next())
	      {
	          // Reads the column by its name, idle_check; no row or an error gives false.
	          status = result.getBoolean("idle_check");
	      }
		}
		catch (SQLException ex)
		{
			log.error( "While executing sql:"+sqlIdleStatement+">",ex);
		}		
			return status;
	}
	
	public boolean submit(FillRequest fill_request)
	{
		boolean status = false;
		// Set first so that a failed insert leaves -1 as the id the caller sees.
		fill_request.setId(-1); //Default to bad status
		log.info("<"+fill_request+">");
		
		try
		{	
			psSubmitNextFill.setInt(SUBMIT_CANISTER_ID_INDEX, fill_request.getCanisterId() );
			psSubmitNextFill.setInt(SUBMIT_QUANTITY_INDEX, fill_request.getRequestedQuantity());
			psSubmitNextFill.setInt(SUBMIT_START_DAY_INDEX, fill_request.getStartDay());
			psSubmitNextFill.setInt(SUBMIT_MAX_MONTH_DAY_INDEX, fill_request.getMaxMonthDay());
			psSubmitNextFill.setInt(SUBMIT_PILLS_PER_BLISTER_INDEX, fill_request.getPillsPerBlister());
			psSubmitNextFill.setInt(SUBMIT_REQUEST_TYPE_ID,fill_request.getRequestTypeId());
			
			// Uses executeQuery because the insert's returning clause yields the new id as a
			// result row.
			ResultSet rs = psSubmitNextFill.executeQuery();
			if (rs.next())
			{
				fill_request.setId(rs.getInt(1));
				status = true;
			}
			
			// These lines are logged whenever no exception occurs; status alone shows whether an
			// id came back.
			log.info("Successfully submitted a new fill request to fillSys. FillRequestID:"+ fill_request.getId());
			log.info("RX-TRACE: New fill request created for Canister ID " + fill_request.getCanisterId() + " for Requested Quantity " + fill_request.getRequestedQuantity());
		}
		catch (SQLException ex)
		{
			log.error( "While executing sql:"+"<"+sqlSubmitStatement+">",ex);
		}

		
		return status;
	}


}
