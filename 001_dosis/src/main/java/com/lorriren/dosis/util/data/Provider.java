/*
 * Holds a prescriber's name, address, phone, DEA number and facility, and writes them to the
 * interface schema through a caller-supplied Statement. addProviderToDB inserts the address first,
 * reads the id that insert drew from the address sequence, and stores it in the new provider row.
 * clearProviders deletes the address rows that provider rows point to. SQL errors in either method
 * are logged, not thrown.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.Globals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class Provider implements Globals {
	
	/**
	 * Shared by every instance and reassigned by each constructor call.
	 */
	static Logger log;
	
	public String docFirstName;
	public String docMiddleName;
	public String docLastName;
	public String docSuffix;
	public String docDegree;
	
	public String docStreetAddress;
	public String docCity;
	public String docState;
	public String docZip;
	public String docPhone;
	
	public String docDEANumber;
	
	public String docFacility;
	
	public Provider()
	{
		log = Logger.getLogger(this.getClass().getName());
	}
	
	/**
	 * Both inserts rely on the tables' column order, because the VALUES lists name no columns. If
	 * the sequence query returns no row, the provider is stored with address id 0.
	 */
	public void addProviderToDB(Statement sql)
	{
		int addrID = 0;
		try
		{
			String sqlText = "INSERT INTO interface.address VALUES (DEFAULT," + 
			SqlFormatFuncs.convStringToSql(docStreetAddress) + "," + 
			SqlFormatFuncs.convStringToSql(docCity) + "," + 
			SqlFormatFuncs.convStringToSql(docState) + "," + 
			SqlFormatFuncs.convStringToSql(docZip) + "," + 
			SqlFormatFuncs.convStringToSql(docPhone) + ")";
			sql.executeUpdate(sqlText);
			
			// currval returns the value this session last drew from the sequence, so the read must
			// use the same connection as the insert above.
			sqlText = "SELECT currval('interface.address_id_seq')";
			ResultSet results = sql.executeQuery(sqlText);
			if (results != null)
			{
				if (results.next())
				{
					addrID = results.getInt(1);
				}
			}
			sqlText = "INSERT INTO interface.providers values (DEFAULT,"+
			SqlFormatFuncs.convStringToSql(docDEANumber) + "," + 
			SqlFormatFuncs.convStringToSql(docFirstName) + "," + 
			SqlFormatFuncs.convStringToSql(docMiddleName) + "," + 
			SqlFormatFuncs.convStringToSql(docLastName) + "," + 
			SqlFormatFuncs.convStringToSql(docSuffix) + "," + 
			SqlFormatFuncs.convStringToSql(docDegree) + "," + 
			SqlFormatFuncs.convStringToSql(docFacility) + "," +
			String.valueOf(addrID) + ")";
			sql.executeUpdate(sqlText);
		}
		catch (SQLException e) {
			log.error("SQL Error occurred adding provider to database.", e);
		}
	}
	
	public void clearProviders(Statement sql)
	{
		try
		{
			// Matches address rows to providers through doc_address_ptr and deletes those
			// addresses.
			String sqlText = "DELETE FROM interface.address USING interface.providers WHERE providers.doc_address_ptr = address.id";
			sql.executeUpdate(sqlText);
		}
		catch (SQLException e) {
			log.error("SQL Error occurred deleting providers from database.", e);
		}
	}
	
	/**
	 * Builds pipe-separated name:=value pairs, and a null field prints as null.
	 */
	@Override
	public String toString()
	{
		String ret = "";
		ret += "Provider First Name:=" + docFirstName + "|";
		ret += "Provider Middle Name:=" + docMiddleName + "|";
		ret += "Provider Last Name:=" + docLastName + "|";
		ret += "Provider Suffix:=" + docSuffix + "|";
		ret += "Provider Degree:=" + docDegree + "|";
		ret += "Provider Street Address:=" + docStreetAddress + "|";
		ret += "Provider City:=" + docCity + "|";
		ret += "Provider State:=" + docState + "|";
		ret += "Provider Zip:=" + docZip + "|";
		ret += "Provider Phone:=" + docPhone + "|";
		ret += "Provider DEA Number:=" + docDEANumber + "|";
		ret += "Provider Facility:=" + docFacility + "|";
		
		return ret;
	}

}
