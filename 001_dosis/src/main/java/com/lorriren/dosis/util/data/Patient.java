/*
 * Holds a patient's demographic fields as public strings and writes them to the interface schema
 * through a Statement the caller supplies. addPatientToDB inserts the address row first, reads
 * back its generated id, then inserts the patient row pointing to it. clearPatients removes both
 * kinds of row in one statement. SQL errors are logged through the shared logger and not rethrown.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.Globals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class Patient implements Globals {

	/**
	 * This field is static but is assigned only in the constructor, so it is null until the first
	 * Patient is built, and each new instance replaces it.
	 */
	static Logger log;	
	
	public String patFirstName;
	public String patMiddleName;
	public String patLastName;
	public String patSuffix;
	public String patStreetAddress;
	public String patCity;
	public String patState;
	public String patZip;
	public String patPhone;
	public String patSSN;
	public String patBirthDate;
	public String patSex;
	public String patAccountNum;
	
	public Patient() {
		log = Logger.getLogger(this.getClass().getName());
	}
	
	public void addPatientToDB(Statement sql) {
		// This stays 0 when the currval query returns no row, and 0 is then stored as the
		// patient's address pointer.
		int addrID = 0;
		try {
			
			// No column list is given, so the values must follow the table's column order; the
			// leading DEFAULT lets the database fill the first column.
			String sqlText = "INSERT INTO interface.address VALUES (DEFAULT," + 
				SqlFormatFuncs.convStringToSql(patStreetAddress) + "," + 
				SqlFormatFuncs.convStringToSql(patCity) + "," + 
				SqlFormatFuncs.convStringToSql(patState) + "," + 
				SqlFormatFuncs.convStringToSql(patZip) + "," + 
				SqlFormatFuncs.convStringToSql(patPhone) + ")";
			sql.executeUpdate(sqlText);
			
			// First we need to get the address.id of the address just added..
			sqlText = "SELECT currval('interface.address_id_seq')";
			// In PostgreSQL, currval gives the value this session last drew from the sequence, so
			// this must run after the insert and on the same connection.
			ResultSet results = sql.executeQuery(sqlText);
			if ((results != null) && (results.next())) {
				addrID = results.getInt(1);
			}
			
			// The same column-order rule applies here; addrID goes in unquoted as an integer and
			// links the patient to the address inserted above.
			sqlText = "INSERT INTO interface.patients VALUES (DEFAULT," + 
				SqlFormatFuncs.convStringToSql(patAccountNum) + "," + 
				SqlFormatFuncs.convStringToSql(patFirstName) + "," +
				SqlFormatFuncs.convStringToSql(patMiddleName) + "," + 
				SqlFormatFuncs.convStringToSql(patLastName) + "," + 
				SqlFormatFuncs.convStringToSql(patSuffix) + "," + 
				SqlFormatFuncs.convStringToSql(patSSN) + "," + 
				SqlFormatFuncs.convStringToSql(patBirthDate) + "," + 
				SqlFormatFuncs.convStringToSql(patSex) + "," + 
				String.valueOf(addrID) + ")";
			sql.executeUpdate(sqlText);
			
		} catch (SQLException e) {
			log.error("SQL Error occurred adding patient to database.", e);
		}
	}

	public void clearPatients(Statement sql) {
			try {
				// Deletes the patient rows, then the address rows they pointed to through
				// pat_address_ptr.
				String sqlText = "WITH deleted AS (DELETE FROM interface.patients RETURNING pat_address_ptr) "
						+ "DELETE FROM interface.address USING deleted WHERE deleted.pat_address_ptr = address.id";
				// The data-modifying WITH makes both deletes run as a single statement.
				sql.executeUpdate(sqlText);
			} catch (SQLException e) {
				log.error("SQL Error occurred deleting patients from database.", e);
			}
	}

	@Override
	public String toString() {
		// Each field becomes "Label:=value|", so a null field shows as, for example, "Patient
		// Sex:=null|".
		String ret = "";
		
		ret += "Patient First Name:=" 	  + this.patFirstName 		+ "|";
		ret += "Patient Middle Name:="    + this.patMiddleName		+ "|";
		ret += "Patient Last Name:="      + this.patLastName 		+ "|";
		ret += "Patient Suffix:="         + this.patSuffix			+ "|";
		ret += "Patient Street Address:=" + this.patStreetAddress 	+ "|";
		ret += "Patient City:="           + this.patCity 			+ "|";
		ret += "Patient State:="		  + this.patState			+ "|";
		ret += "Patient Zip:="            + this.patZip				+ "|";
		ret += "Patient Phone:="          + this.patPhone 			+ "|";
		ret += "Patient SSN:="            + this.patSSN 			+ "|";
		ret += "Patient BirthDate:="      + this.patBirthDate 		+ "|";
		ret += "Patient Sex:="            + this.patSex 			+ "|";
		ret += "Patient Account Number:=" + this.patAccountNum		+ "|";
		
		return ret;
	}
}
