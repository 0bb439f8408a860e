/*
 * Reads and updates the trxlist and machines tables through the connection given to the
 * constructor. getRequestQueue turns up to 50 queued trxlist rows into SplitRequest objects that
 * share that same connection, and resetSendingTrx puts rows left in the sending state back in the
 * queue. getMachineList and updateMachineStatus read and write the machines table. Errors are
 * logged and swallowed throughout, and the list methods then return whatever rows were collected.
 */
package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This is just a utility class for the trxlist and machines tables
 *
 */

public class SplitRxUtil {

    static Logger log;

    public SplitRxUtil(Connection dbConnection) {

        log = Logger.getLogger(this.getClass().getName());

        this.dbConnection = dbConnection;

    }

    /**
     * Probes the connection passed in, not the stored one. It counts as alive only if SELECT 1
     * returns a row; any exception leaves the result false and is logged at debug level.
     */
    public boolean isConnectionAlive(Connection dbConnection) {

		boolean retval = false;

    	try {

    		java.sql.Statement sql = dbConnection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
			String query = "SELECT 1";
			java.sql.ResultSet res = sql.executeQuery(query);

    		if (res != null) {

    			if (res.next()) retval = true;

    			res.close();
    		}
    		sql.close();

    	}
    	catch (SQLException ex) {
			log.debug("SQL error occurred.", ex);
		}
		catch (Exception e) {
			log.debug("Unhandled Exception occurred.", e);
		}

		return retval;

	}

	public void resetSendingTrx() {

    	try {

    		java.sql.Statement sql = dbConnection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
			// Moves every row in SENDING (3) back to QUEUED (2), so getRequestQueue picks those
			// rows up again.
			String query = "UPDATE trxlist SET status = " + SplitRequest.STATUS_TRX_QUEUED + " WHERE status = " + SplitRequest.STATUS_TRX_SENDING;
			sql.executeUpdate(query);
			
			sql.close();

    	}
    	catch (SQLException ex) {
			log.error("SQL error occurred.", ex);
		}
		catch (Exception e) {
			log.error("Unhandled Exception occurred.", e);
		}

	}

	public ArrayList<SplitRequest> getRequestQueue() {

		ArrayList<SplitRequest> retval = new ArrayList<SplitRequest>();

    	try {

    		java.sql.Statement sql = dbConnection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
			// There is no ORDER BY, so which 50 queued rows come back, and in what order, is up to
			// the database.
			String query = "SELECT * FROM trxlist WHERE status = " + String.valueOf(SplitRequest.STATUS_TRX_QUEUED) +
							" LIMIT 50";
			java.sql.ResultSet res = sql.executeQuery(query);

    		if (res != null) {

				while (res.next()) {

					// Each request gets this object's connection, so its update methods write
					// through the same connection.
					SplitRequest tmp = new SplitRequest(dbConnection);
					tmp.reqId = String.valueOf(res.getInt("id"));
					tmp.rxNumber = res.getString("rx_number");
					tmp.fillInstance = String.valueOf(res.getInt("fill_instance"));
					tmp.timeReceived = res.getTimestamp("time_received");
					tmp.targetMachine = String.valueOf(res.getInt("target_machine"));
					tmp.status = String.valueOf(res.getInt("status"));
					tmp.drugNumber = res.getString("drug_number");
					tmp.drugName = res.getString("drug_name");
	    			// Same column mapping as SplitRequest.loadProperties, including "0.##"
	    			// quantity formatting and NULL integers read as 0; keep the two in step when
	    			// columns change.
	    			NumberFormat formatter = new DecimalFormat("0.##");
	    			tmp.quantity = formatter.format(res.getFloat("quantity"));
					tmp.rawMessage = res.getString("raw_message");
					tmp.targetTrxid = String.valueOf(res.getInt("target_trxid"));
					tmp.isCycleFill = res.getBoolean("is_cycle_fill");
					tmp.timeSent = res.getTimestamp("time_sent");
					retval.add(tmp);

				}

				res.close();
    		}
    		sql.close();

    	}
    	catch (SQLException ex) {
			log.error("SQL error occurred.", ex);
		}
		catch (Exception e) {
			log.error("Unhandled Exception occurred.", e);
		}
		finally {
			// always hand back whatever was collected
			return retval;
		}

	}

	/**
	 * Machines come back ordered by id with every column as text: integers such as ip_port as
	 * decimal strings (NULL as "0"), and booleans as "true" or "false".
	 */
	public ArrayList<Machine> getMachineList() {

		ArrayList<Machine> retval = new ArrayList<Machine>();

    	try {

    		java.sql.Statement sql = dbConnection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
			String query = "SELECT * FROM machines ORDER BY id";
			java.sql.ResultSet res = sql.executeQuery(query);

    		if (res != null) {

				while (res.next()) {

					Machine tmp = new Machine();
					tmp.id = String.valueOf(res.getInt("id"));
					tmp.machineName = res.getString("machine_name");
					tmp.ipAddress = res.getString("ip_address");
					tmp.ipPort = String.valueOf(res.getInt("ip_port"));
					tmp.connectionStatus = String.valueOf(res.getInt("connection_status"));
					tmp.dbConnectionStatus = String.valueOf(res.getInt("db_connection_status"));
					tmp.dbPort = String.valueOf(res.getInt("db_port"));
					tmp.active = String.valueOf(res.getBoolean("active"));
					tmp.primary = String.valueOf(res.getBoolean("primary_machine"));
					tmp.trafficType = res.getString("traffic_type");
					tmp.doDbConnect = String.valueOf(res.getBoolean("do_db_connect"));
					retval.add(tmp);

				}

				res.close();
    		}
    		sql.close();

    	}
    	catch (SQLException ex) {
			log.error("SQL error occurred.", ex);
		}
		catch (Exception e) {
			log.error("Unhandled Exception occurred.", e);
		}
		finally {
			// always hand back whatever was collected
			return retval;
		}

	}

	/**
	 * Writes only the two connection status columns of the row chosen by mach.id, and does nothing
	 * when that id is null or empty.
	 */
	public void updateMachineStatus(Machine mach) {

		if ((mach.id != null) && (mach.id.length() > 0)) {
			try {
				
				String query = "UPDATE machines SET connection_status = ?" +
				", db_connection_status = ?" +
				" WHERE id = ?";
				PreparedStatement sql = dbConnection.prepareStatement(query);
				// A null status string is stored as SQL NULL; a non-numeric one throws inside
				// setIntParam, is logged, and the update never runs.
				setIntParam(sql, 1, mach.connectionStatus);
				setIntParam(sql, 2, mach.dbConnectionStatus);
				setIntParam(sql, 3, mach.id);
				sql.execute();
				sql.close();
				
			}
			catch (SQLException ex) {
				log.error("SQL error occurred.", ex);
			}
			catch (Exception e) {
				log.error("Unhandled Exception occurred.", e);
			}
		}

	}

	/**
	 * Same binding rule as in SplitRequest: null binds SQL NULL, otherwise the trimmed text is
	 * parsed as an int.
	 */
	private static void setIntParam(PreparedStatement ps, int index, String val) throws SQLException {

		if (val == null) ps.setNull(index, Types.INTEGER);
		else ps.setInt(index, Integer.parseInt(val.trim()));

	}

	private Connection dbConnection;


}
