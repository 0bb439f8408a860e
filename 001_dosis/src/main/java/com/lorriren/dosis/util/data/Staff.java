/*
 * Holds one staff member's names and ids. It inserts or deletes the matching interface.staff row
 * through a caller-owned Statement and formats a display label.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.Globals;

import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * This is a utility class..Just contains all the properties of a staff member
 *
 */

public class Staff implements Globals  {

    static Logger log;

    public Staff() {
        // Fire up Log4j logging for this class
        log = Logger.getLogger(this.getClass().getName());
    }

	public int staffId;
	public String firstName;
	public String middleName;
	public String lastName;
	public String userID;
	public String initials;

	/**
	 * Clears only userID, firstName and lastName; middleName, initials and staffId keep their
	 * values.
	 */
	public void setBlank() {

		userID = "";
		firstName = "";
		lastName = "";

	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String val) {

		return String.valueOf(val).replace("'", "''");

	}

	public void addStaffToDB(java.sql.Statement sql) {

		try {
			// Values follow table column order after the DEFAULT id. A null field is written as
			// the text null, because String.valueOf turns it into "null".
			String sqlText = "insert into interface.staff values (DEFAULT,'" + escapeSql(firstName) + "','" +
                             escapeSql(middleName) + "','" + escapeSql(lastName) + "','"
				+ escapeSql(userID) + "','" + escapeSql(initials) + "')";
			sql.executeUpdate(sqlText);
		} catch (SQLException e) {
			log.error("SQL Error occurred adding staff to database.", e);
		}

	}

	public void removeStaffFromDB(java.sql.Statement sql) {

		try {
			// Ids of zero or less are treated as unsaved, and no delete is issued.
			if (staffId > 0) {
				String sqlText = "delete from interface.staff where id = " + String.valueOf(staffId);
				sql.executeUpdate(sqlText);
			}
		} catch (SQLException e) {
			log.error("SQL Error occurred adding staff to database.", e);
		}

	}

	@Override
	public String toString() {

		// Without initials the label is empty. Otherwise a null name prints as null, and trim
		// drops the trailing space when lastName is empty.
		if ( (initials != null) && (initials.length() > 0) ) {
			String tmp = initials + " - " + firstName + " " + lastName;
			return tmp.trim();
		} else {
			return "";
		}

	}


}
