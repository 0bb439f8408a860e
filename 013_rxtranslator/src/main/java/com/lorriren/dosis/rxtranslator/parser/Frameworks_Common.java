/*
 * Polls on a timer to copy the state of completed and printed orders from the local database
 * (Main.db) into a second SQL database reached through MSSqlConn. activateReleases stores the
 * connection settings, opens a first connection and starts the timer. checkReleases then runs on
 * the timer thread and opens a fresh remote connection on each pass. For each completed card whose
 * release is not yet recorded, it marks the label and prescription as packed remotely and stamps
 * the release locally. When releaseLabels is set, it also marks printed labels remotely and
 * records prior_rx_number locally, so each row is handled once.
 */
package com.lorriren.dosis.rxtranslator.parser;

import com.lorriren.dosis.rxtranslator.Main;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.data.MSSqlConn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class Frameworks_Common implements Globals {

	/**
	 * The logger is static but reassigned by every constructor call using getClass(), so it takes
	 * the name of the most recently built instance's runtime class, for example Frameworks_HL7.
	 */
	static Logger log;
	public ParserLibs parseLib;
	/**
	 * Milliseconds: 30000 ms gives 30 seconds, used both as the first delay and as the period.
	 */
	private static final int RELEASE_CHECK_INTERVAL = 30000;
	private MSSqlConn sqlConn;
	Timer releaseTimer;
	// sql info for mssql servers for release notify
	private String sqlUser;
	private String sqlPass;
	private String sqlIpAddr;
	private String sqlPort;
	/**
	 * Stays true until activateReleases overwrites it, and is read on every pass to decide whether
	 * the print-release query runs.
	 */
	private boolean releaseLabels = true;
	
	public Frameworks_Common() {
		log = Logger.getLogger(getClass().getName());
		parseLib = new ParserLibs();
	}
	
	/*
	 * Activates the release timer. It will look at the current order queue for recently closed
	 * label orders and recently released labels and notify the Frameworks database via MSSQL reporting
	 * directly made to MSSQL. MSSQL connectivity will be made to ip: ipaddr at port: port with
	 * credentials user: user and password: pass
	 * Parameter rellbls == true means it will also release label prints. false means not.
	 */
	public void activateReleases(String user, String pass, String ipaddr, String port, boolean rellbls) {
		sqlUser = user;
		sqlPass = pass;
		sqlIpAddr = ipaddr;
		sqlPort = port;
		releaseLabels = rellbls;
		// This connection lives only until the first pass, which closes it and opens a new one.
		sqlConn = connectSql(user, pass, ipaddr, port);
		setupReleaseTimer();
	}
	
	
	private void setupReleaseTimer() {
	    releaseTimer = new Timer();
	    // The first run comes 30 s after activation and then every 30 s on the Timer's single
	    // background thread. With fixed-rate scheduling, a slow pass makes the delayed runs follow
	    // back to back.
	    releaseTimer.scheduleAtFixedRate(new TimerTask() {
	                        @Override
	                        public void run() {
	                        	checkReleases();
	                        }
	                }, RELEASE_CHECK_INTERVAL, RELEASE_CHECK_INTERVAL);
	}
	
	
	private MSSqlConn connectSql(String user, String pass, String ipaddr, String port) {
		return new MSSqlConn("Rx", user, pass, ipaddr, port);
	}
	
	
	
	private void checkReleases() {
		log.debug("Checking for released scripts to notify frameworks...");
		
		// The query picks completed orders that have a card number and a card instance, were
		// opened in the last 5 days, and have no released_timestamp yet. The 5-day window limits
		// how many rows each pass rechecks.
		String relSql = "SELECT rx_number, card_number, trxid, request_orders.id FROM interface.orders LEFT JOIN request_prescriptions ON (trxid = interface_orders_id) "
				+ "LEFT JOIN request_orders ON (request_prescriptions.request_order_id = request_orders.id) LEFT JOIN request_order_status ON (request_orders.status_id = request_order_status.id) "
				+ "LEFT JOIN card_instance ON (request_prescriptions.request_order_id = card_instance.request_order_id) "
				+ "LEFT JOIN request_fill ON (card_instance.id = request_fill.card_instance_id) "
				+ "WHERE card_number IS NOT NULL AND card_instance_id IS NOT NULL AND request_order_status.description = 'Completed' AND released_timestamp IS NULL AND "
				+ "opened_timestamp >= (current_date - 5)";
		
		try {
			if (sqlConn != null) {
				try {
					sqlConn.conn.close();
				} catch (SQLException ex) {
					log.error("Error closing mssql connection.", ex);
				}
			}
			// Reconnecting on every pass means a dropped remote connection lasts at most one
			// interval.
			sqlConn = connectSql(sqlUser, sqlPass, sqlIpAddr, sqlPort);
			Statement sql = Main.db.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// A separate Statement is needed for updates, because executing on sql would close res
			// while it is still being iterated.
			Statement updSql = Main.db.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet res = sql.executeQuery(relSql);
			if (res != null) {
				String rxLabelsUpd = "UPDATE RxLabels SET packed = getdate(), packedby = 'DOSIS' WHERE packed IS NULL AND packedby IS NULL AND RxNo = ? AND SeqNo = ?";
				String rxsUpd = "UPDATE Rxs SET Packed = getdate(), PackBy = 'DOSIS', LabelPrintedBy = 'DOSIS', labelprinted = 'True', LabelPrintedOn = getdate() WHERE Packed IS NULL AND PackBy IS NULL AND RxNo = ?";
				PreparedStatement mssql = sqlConn.conn.prepareStatement(rxLabelsUpd);
				PreparedStatement mssqlRxs = sqlConn.conn.prepareStatement(rxsUpd);
				while (res.next()) {
					// first update MSSQL server
					String rxNumber = res.getString("rx_number");
					int cardNumber = res.getInt("card_number");
					log.debug("Updating MSSQL server for RxLabels release: query=" + rxLabelsUpd + " RxNo=" + rxNumber + " SeqNo=" + cardNumber);
					mssql.setString(1, rxNumber);
					mssql.setInt(2, cardNumber);
					int msretval = mssql.executeUpdate();
					// Zero rows means no unpacked RxLabels row matched, for example one already
					// packed. The Rxs update is then skipped, but the local stamp below still
					// runs.
					if (msretval <= 0)
						log.debug("Warning. No records updated on MSSQL server for release.");
					else {
						log.debug("Updating MSSQL server for Rxs release: query=" + rxsUpd + " RxNo=" + rxNumber);
						mssqlRxs.setString(1, rxNumber);
						mssqlRxs.executeUpdate();
					}
					// If we get here, update the request_prescriptions table
					String relSqlUpd = "UPDATE request_prescriptions SET released_timestamp = now() WHERE request_order_id = " + String.valueOf(res.getInt("id")) + " AND interface_orders_id = " + String.valueOf(res.getInt("trxid"));
					log.debug("Updating request_prescriptions for release: Query=" + relSqlUpd);
					updSql.executeUpdate(relSqlUpd);
				}
				mssqlRxs.close();
				mssql.close();
			}
			if (releaseLabels) {
				// Filters on the fixed codes result_action 2 or 3 and status_ptr 3. Rows need a
				// null prior_rx_number and a queue time in the last 5 days.
				relSql = "SELECT trxid, rx_number, time_received, result_action, prior_rx_number, label_type_ptr, label_queue_timestamp, status_ptr FROM interface.orders LEFT JOIN labeller.print_queue ON "
						+ "(interface.orders.trxid = labeller.print_queue.interface_order_view_ptr) WHERE (result_action = 3 OR result_action = 2) AND status_ptr = 3 AND prior_rx_number IS NULL AND "
						+ "label_queue_timestamp >= (current_date - 5)";
				res = sql.executeQuery(relSql);
				if (res != null) {
					String rxsPrintUpd = "UPDATE Rxs SET LabelPrintedBy = 'DOSIS', labelprinted = 'True', LabelPrintedOn = getdate() WHERE RxNo = ?";
					String priorRxUpd = "UPDATE interface.orders SET prior_rx_number = ? WHERE trxid = ?";
					PreparedStatement mssql = sqlConn.conn.prepareStatement(rxsPrintUpd);
					PreparedStatement priorUpd = Main.db.conn.prepareStatement(priorRxUpd);
					while (res.next()) {
						String rxNumber = res.getString("rx_number");
						log.debug("Updating MSSQL server for Rxs print: query=" + rxsPrintUpd + " RxNo=" + rxNumber);
						mssql.setString(1, rxNumber);
						mssql.executeUpdate();
						// If we get here, update the interface.orders table
						int trxid = res.getInt("trxid");
						log.debug("Updating interface orders for for print release: Query=" + priorRxUpd + " prior_rx_number=" + rxNumber + " trxid=" + trxid);
						priorUpd.setString(1, String.valueOf(rxNumber));
						priorUpd.setInt(2, trxid);
						// Writing the rx number into prior_rx_number takes the row out of the
						// prior_rx_number IS NULL filter on the next pass.
						priorUpd.executeUpdate();
					}
					priorUpd.close();
					mssql.close();
				}
			}
			updSql.close();
			sql.close();
			
		} catch (SQLException ex) {
			log.error("SQL error occurred.", ex);
			// After an SQL error, the remote connection is closed and rebuilt. Because exceptions
			// are caught here, the timer keeps scheduling passes.
			if (sqlConn != null) {
				try {
					sqlConn.conn.close();
				} catch (SQLException ex1) {
					log.error("Error closing mssql connection.", ex1);
				}
				sqlConn = connectSql(sqlUser, sqlPass, sqlIpAddr, sqlPort);
			}
		} catch (NullPointerException nex) {
			// Rebuilds the connection only when sqlConn is null. Other null references end the
			// pass without a log entry.
			if (sqlConn == null)
				sqlConn = connectSql(sqlUser, sqlPass, sqlIpAddr, sqlPort);
		} catch (Exception e) {
			log.error("Unhandled Exception occurred.", e);
		}
		
	}
}
