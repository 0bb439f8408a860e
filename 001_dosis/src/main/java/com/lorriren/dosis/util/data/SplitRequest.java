/*
 * Mirrors one trxlist row and moves it through the connection given at construction or by
 * changeDbConn. A request is either built in memory and inserted by commit, or filled from a row
 * by getSplitRequest. updateStatus, updateTargetMachine and updateTransmit then rewrite columns of
 * the row named by reqId. Numeric columns are held as strings and parsed on write, and each
 * database method logs and swallows its exceptions.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.Globals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Holds the properties of a SplitRequest and reads/writes them in the trxlist table
 *
 */

public class SplitRequest implements Globals {

	/**
	 * Static, yet assigned in each constructor call, so every new instance resets the logger
	 * shared by the class.
	 */
	static Logger log;

	public SplitRequest(Connection conn) {

        // Fire up Log4j logging for this class
        log = Logger.getLogger(this.getClass().getName());

		dbConnection = conn;

	}

	public void changeDbConn(Connection conn) {

		dbConnection = conn;

	}

	/**
	 * Null binds SQL NULL; otherwise the trimmed text must parse as an int, so " 7 " binds 7 while
	 * "" or "abc" throws NumberFormatException, which the caller's generic handler catches.
	 */
	private static void setIntParam(PreparedStatement ps, int index, String val) throws SQLException {

		if (val == null) ps.setNull(index, Types.INTEGER);
		else ps.setInt(index, Integer.parseInt(val.trim()));

	}

	public void updateStatus() {

		// Without a row id there is no row to match, so the update is skipped silently; the other
		// two update methods open with the same guard.
		if ((this.reqId != null) && (this.reqId.length() > 0)) {
			try {
				
				String query = "UPDATE trxlist SET status = ? WHERE id = ?";
				try (PreparedStatement sql = dbConnection.prepareStatement(query)) {
				setIntParam(sql, 1, this.status);
				setIntParam(sql, 2, this.reqId);
				sql.execute();
				}
				
			}
			catch (SQLException ex) {
				log.error("SQL error occurred.", ex);
			}
			catch (Exception e) {
				log.error("Unhandled Exception occurred.", e);
			}
		}

	}

	public void updateTargetMachine() {

		if ((this.reqId != null) && (this.reqId.length() > 0)) {
			try {
				
				String query = "UPDATE trxlist SET status = ?," +
				"target_machine = ?" +
				" WHERE id = ?";
				try (PreparedStatement sql = dbConnection.prepareStatement(query)) {
				setIntParam(sql, 1, this.status);
				setIntParam(sql, 2, this.targetMachine);
				setIntParam(sql, 3, this.reqId);
				sql.execute();
				}
				
			}
			catch (SQLException ex) {
				log.error("SQL error occurred.", ex);
			}
			catch (Exception e) {
				log.error("Unhandled Exception occurred.", e);
			}
		}

	}

	public void updateTransmit() {

		if ((this.reqId != null) && (this.reqId.length() > 0)) {
			try {
				
				// Null or empty status and target id are stored back into the fields as "0" before
				// binding.
				if ((this.status == null) || (this.status.isEmpty())) this.status = "0";
				if ((this.targetTrxid == null) || (this.targetTrxid.isEmpty())) this.targetTrxid = "0";
				// time_sent is spliced in as a quoted literal. A null timeSent makes the formatter
				// return null, which concatenates as the SQL keyword null and clears the column.
				String query = "UPDATE trxlist SET status = ?," +
								"time_sent = " + SqlFormatFuncs.convDateToString(this.timeSent,"yyyy-MM-dd HH:mm:ss.SSS") + "," +
								"target_trxid = ?" +
								" WHERE id = ?";
				try (PreparedStatement sql = dbConnection.prepareStatement(query)) {
				setIntParam(sql, 1, this.status);
				setIntParam(sql, 2, this.targetTrxid);
				setIntParam(sql, 3, this.reqId);
				sql.execute();
				}

			}
			catch (SQLException ex) {
				log.error("SQL error occurred.", ex);
			}
			catch (Exception e) {
				log.error("Unhandled Exception occurred.", e);
			}
		}

	}

	public boolean commit() {

		try {
			
			try (java.sql.Statement sql = dbConnection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY)) {
			// A missing or empty target machine becomes "0" on the field itself, even if the
			// insert then fails.
			if (targetMachine == null) targetMachine = "0"; if (targetMachine.length()<=0) targetMachine="0";
			String query = "INSERT INTO trxlist (id,rx_number,fill_instance,time_received,target_machine,status,drug_number,drug_name," +
							"quantity,raw_message,is_cycle_fill) VALUES (DEFAULT,";
			query += SqlFormatFuncs.convStringToSql(rxNumber) + ",";
			query += SqlFormatFuncs.convStringToSqlInt(fillInstance) + ",";
			query += SqlFormatFuncs.convDateToString(timeReceived,"yyyy-MM-dd HH:mm:ss.SSS") + ",";
			// Parsing and reprinting writes " 4 " as 4; non-numeric text throws, is caught below,
			// and commit returns false.
			query += String.valueOf(Integer.parseInt(targetMachine.trim())) + ",";
			query += SqlFormatFuncs.convStringToSqlInt(status) + ",";
			query += SqlFormatFuncs.convStringToSql(drugNumber) + ",";
			query += SqlFormatFuncs.convStringToSql(drugName) + ",";
			query += SqlFormatFuncs.convStringToSqlFloat(quantity) + ",";
			query += SqlFormatFuncs.convStringToSql(rawMessage) + ",";
			query += SqlFormatFuncs.convBoolToString(isCycleFill) + ")";
			log.debug("Commit to trxlist Query="+query);
			sql.executeUpdate(query);
			log.debug("The commit to trxlist worked.");
			}
			
			return true;

		}
		catch (SQLException ex) {
			log.error("SQL Error occurred.", ex);
			return false;
		}
		catch (Exception e) {
			log.error("Unexpected Error.", e);
			return false;
		}

	}

	/**
	 * getInt returns 0 for SQL NULL, so a NULL integer column loads as "0", while NULL text and
	 * timestamp columns load as null.
	 */
	private boolean loadProperties(ResultSet res) {

    	try {

    		reqId = String.valueOf(res.getInt("id"));
    		rxNumber = res.getString("rx_number");
    		fillInstance = String.valueOf(res.getInt("fill_instance"));
    		timeReceived = res.getTimestamp("time_received");
    		targetMachine = String.valueOf(res.getInt("target_machine"));
    		status = String.valueOf(res.getInt("status"));
    		drugNumber = res.getString("drug_number");
    		drugName = res.getString("drug_name");
    		// "0.##" drops trailing zeros and keeps at most two decimals, so 3.0 loads as "3" and
    		// 2.5 as "2.5".
    		NumberFormat formatter = new DecimalFormat("0.##");
    		quantity = formatter.format(res.getFloat("quantity"));
    		rawMessage = res.getString("raw_message");
    		targetTrxid = String.valueOf(res.getInt("target_trxid"));
    		timeSent = res.getTimestamp("time_sent");
    		isCycleFill = res.getBoolean("is_cycle_fill");

    		return true;

    	}
    	catch (SQLException ex) {
			log.error("SQL Error occurred.", ex);
			return false;
		}
		catch (Exception e) {
			log.error("Unexpected Error.", e);
			return false;
		}

	}

	/**
	 * Returns false when no row has this id or loading fails. Only the first row is read, and
	 * closing the statement at the end of the block also closes its result set.
	 */
	public boolean getSplitRequest(int id) {

    	try {

    		try (java.sql.Statement sql = dbConnection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY)) {
			String query = "SELECT * FROM trxlist WHERE id = " + String.valueOf(id);
			java.sql.ResultSet res = sql.executeQuery(query);

    		if (res == null) return false;

    		if (!res.next()) return false;

    		if (!this.loadProperties(res)) return false;
    		}

    		return true;

    	}
    	catch (SQLException ex) {
			log.error("SQL Error occurred.", ex);
			return false;
		}
		catch (Exception e) {
			log.error("Unexpected Error.", e);
			return false;
		}

	}

	public String reqId;
	public String rxNumber = "";
	public String fillInstance;
	public Date timeReceived;
	public String targetMachine;
	public String status;
	public String drugNumber;
	public String drugName;
	public String quantity;
	public boolean isCycleFill = false;
	public String rawMessage;
	public String targetTrxid;
	public Date timeSent;

	/**
	 * Values of the status column; SplitRxUtil moves SENDING rows back to QUEUED and reads the
	 * queue by QUEUED.
	 */
	public final static int STATUS_UNKNOWN  	= 0;
	public final static int STATUS_TRX_RECEIVED = 1;
	public final static int STATUS_TRX_QUEUED   = 2;
	public final static int STATUS_TRX_SENDING  = 3;
	public final static int STATUS_TRX_ACK      = 4;
	public final static int STATUS_TRX_NACK     = 5;

	private Connection dbConnection;


}
