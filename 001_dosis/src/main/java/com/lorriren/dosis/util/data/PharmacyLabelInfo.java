/*
 * Reads the pharmacy's label details from the settings table, one row per id. getPharmacyLabelInfo
 * opens a statement on the held connection and calls getParameter for each of five ids.
 * getParameter builds its SQL with paramQuery and returns the value column, or "" when no row
 * matches or the query fails.
 */
package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class PharmacyLabelInfo {
	public String pharmacyName = "";
	public String pharmacyAddress = "";
	public String pharmacyCityStateZip = "";
	public String pharmacyPhone = "";
	public String pharmacyDEA = "";
	
	private Connection dbConnection;
	static Logger log = Logger.getLogger(PharmacyLabelInfo.class.getName());
	
	public PharmacyLabelInfo(Connection conn) {
		this.dbConnection = conn;		
	}
	
	/**
	 * For example, id a'b gives the query SELECT value FROM settings where id = 'a''b'.
	 */
	public String paramQuery(String id) {		
		String retval = "";
		
		// A null or empty id yields "", which getParameter still passes to executeQuery.
		if (id != null && id.length() > 0) {
			// Quotes are doubled so the id stays a single SQL literal
			retval = "SELECT value FROM settings where id = '" + id.replace("'", "''") + "'";
		}
		
		return (retval);
	}
	
	public String getParameter(Statement sql, String id) {
		String retval = "";
		String query = this.paramQuery(id);
		
		try {					
			ResultSet res = sql.executeQuery(query);
			// Only the first matching row is read.
			if (res != null && res.next()) {
				retval = res.getString("value");					
			}
			res.close();
		} catch (SQLException ex) {		
			log.error("SQL Error occurred.", ex);
			retval = "";
		}
	
		return(retval);		
	}

	public boolean getPharmacyLabelInfo() {
		
		// Set to true once every setting has been read; stays false when an error occurs.
		boolean retval = false;
		
		try {
			// getParameter catches its own SQL errors, so a false return means the statement could
			// not be created or something unexpected was thrown.
			Statement sql = this.dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
															ResultSet.CONCUR_READ_ONLY);
			this.pharmacyName = getParameter(sql, "pharmacyLabelName");
			this.pharmacyAddress = getParameter(sql, "pharmacyLabelAddress");
			this.pharmacyCityStateZip = getParameter(sql, "pharmacyLabelCityStateZip");
			this.pharmacyPhone = getParameter(sql, "pharmacyLabelPhone");
			this.pharmacyDEA = getParameter(sql, "pharmacyDEANumber");
			retval = true;
			
		} catch (SQLException ex) {		
			log.error("SQL Error occurred.", ex);
			retval = false;
		} catch (Exception e) {
			log.error("Unexpected Error.", e);
			retval = false;
		}
		
		return retval;
	}
}
