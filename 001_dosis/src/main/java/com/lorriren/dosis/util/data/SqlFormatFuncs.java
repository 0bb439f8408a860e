/*
 * Turns Java values into SQL literal text for splicing into statement strings, using the bare word
 * null for missing or unparseable input.
 */
package com.lorriren.dosis.util.data;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sql format functions
 * 
 */

public class SqlFormatFuncs {

    public static String convBoolToString(boolean val) {
    
    	if (val) return "TRUE";
    	else return "FALSE";
    	
    }
    
	/**
	 * Wraps the formatted date in single quotes. An invalid pattern or a null date raises
	 * IllegalArgumentException, and the method then returns null.
	 */
	public static String convDateToString(Date dt, String outFmat)
	{
		try {
			Format fmt = new SimpleDateFormat(outFmat);
			return "'"+fmt.format(dt) + "'";
		}
		catch (IllegalArgumentException ex) {
			return null;
		}
	}

	public static String convStringToSql(String st)
	{
		if ((st == null)||(st.length()<=0)) return "null";
		// Doubling quotes keeps the value inside its literal: it's becomes 'it''s'.
		return "'"+st.replace("'","''")+"'";
	}

	public static String convStringToSqlNQ(String val)
	{
		if ((val == null)||(val.length()<=0)) return "null";
		return val;
	}
	
	public static String convStringToSqlFloat(String val)
	{
		try {
			return String.valueOf(Float.parseFloat(val));
		}
		catch (NumberFormatException ex) {
			return "null";
		}
	}
	
	public static String convStringToSqlInt(String val)
	{
		try {
			// parseInt does not trim, so "12" gives 12 but " 12" or "1.5" gives null.
			return String.valueOf(Integer.parseInt(val));
		}
		catch (NumberFormatException ex) {
			return "null";
		}
	}
	
	public static String convStringToSqlBool(String val) {
		
		if ( (val.equalsIgnoreCase("true"))||(val.equalsIgnoreCase("Y")) ) return "TRUE";
		if ( (val.equalsIgnoreCase("false"))||(val.equalsIgnoreCase("N")) ) return "FALSE";
		else return "null";
		
	}

}
