/*
 * Gathers what is needed to print a label for one interface order (the order request, pharmacy
 * details, a default expiry date and two configured parameters) and flattens it into a
 * string-keyed map. Callers build it with a connection, then call get with an order's trxid, or
 * loadTestLabelData for sample data, before reading getHashMap or getNumLabels.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.Globals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class InterfaceOrderLabelItem implements Globals {
	/**
	 * Static but set by every constructor call, so it stays null until the first instance is
	 * built.
	 */
	static Logger log;
	
	public String interfaceOrderId;
	public OrderRequest labelOrder;
	public PharmacyLabelInfo pharmacyInfo;
	public Date defaultExpDate;
	
	public String dosisSerialNum;
	public String robotId;
	
	private Connection dbConnection;
	private DbUtil util;
	
	public InterfaceOrderLabelItem(Connection dbConn) {
		log=Logger.getLogger(getClass().getName());
		util = new DbUtil(dbConn);
		labelOrder=new OrderRequest(dbConn);
		pharmacyInfo = new PharmacyLabelInfo(dbConn);
		dbConnection=dbConn;

	}
	
	/**
	 * Loads pharmacy info, the expiry date and both parameters before the order request for the
	 * row's trxid; only that last load decides the result, and any exception gives false with
	 * earlier fields already set.
	 */
	private boolean loadProperties(ResultSet res) {
		boolean retval = false;

		try {
			pharmacyInfo.getPharmacyLabelInfo();
			setDefaultExpDate();
			dosisSerialNum = util.getParameter("dosisSerialNum");
			
			robotId = util.getParameter("robotIdLabel");
			
			if(labelOrder.getOrderRequest(res.getInt("trxid"))) {
				retval = true;
			}

		} catch (SQLException ex) {
			log.error("SQL Error occurred.",ex);
		} catch (Exception e) {
			log.error("Unexpected Error.",e);
		}
		
		return retval;
	}
	
	public void loadTestLabelData() {
		dosisSerialNum = "1";
		robotId = "1";
		labelOrder.loadTestLabelData();
		// Without a connection the helpers cannot query, so placeholder values are used and the
		// expiry date is simply now.
		if(dbConnection!=null) {
			pharmacyInfo.getPharmacyLabelInfo();
			setDefaultExpDate();
		} else {
			pharmacyInfo.pharmacyName = "Sample Drugstore";
			defaultExpDate=new Date(); 
		}

	}
	
	/**
	 * Falls back to 12 months when the parameter is missing, empty, not an integer or not
	 * positive: "6" gives now plus six months, while "abc" or "-3" give twelve.
	 */
	private void setDefaultExpDate() {
		String monthsToAdd = util.getParameter("defaultPrepackExpireMonths");
		
		try {
			if(monthsToAdd==null) {
				monthsToAdd="12";
			} else if(monthsToAdd.length()<=0) {
				monthsToAdd="12";
			} else if(Integer.valueOf(monthsToAdd)<=0) {
				monthsToAdd="12";
			}
		} catch(NumberFormatException ex) {
			monthsToAdd="12";
		}
		
		int monthAdd = Integer.valueOf(monthsToAdd);
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, monthAdd);
		defaultExpDate=cal.getTime();
	}
	
	/**
	 * Returns 0 when there is no order or the count is null, empty or not an integer; "5" gives 5.
	 */
	public int getNumLabels() {
		int retval=0;
		
		if(labelOrder != null) {
			String numLbl=labelOrder.numLabels;
			
			if((numLbl!=null)&&(numLbl.length()>0)){
				try {
					retval = Integer.valueOf(numLbl);
				} catch (NumberFormatException ex) {
					//do nothing
				}
			}
		}
		
		return retval;
	}
	
	public boolean get(int orderReqId) {
		boolean retval = false;
		
		try {
			Statement sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			String query = "SELECT trxid FROM interface.orders WHERE trxid = "+String.valueOf(orderReqId);

			ResultSet res = sql.executeQuery(query);

			// Only the first matching row is used, and its trxid is what the order is loaded by.
			if((res != null) && (res.next())) {
				if(loadProperties(res)) {
					retval=true;
				}
			}

		} catch(SQLException ex) {
			log.error("SQL Error occurred.", ex);
		} catch(Exception e) {
			log.error("Unexpected Error.", e);
		}
		return retval;
	}
	
	private String stringValOrEmpty(String val) {
		if(val==null) {
			return "";
		}
		
		return val;
	}
	
	public HashMap<String,Object> getHashMap() {
		return getHashMap(0);
	}
	
	/**
	 * Order fields go in first, so any later key of the same name replaces the order's value;
	 * nulls become empty strings and the date is written month/day/four-digit year.
	 */
	public HashMap<String,Object> getHashMap(int cardInst) {
		HashMap<String,Object> root = new HashMap<>();
		Format fullDateFormatter = new SimpleDateFormat("MM/dd/yyyy");

		root.putAll( labelOrder.getHashMap(cardInst) );
		root.put("defaultExpDate",(defaultExpDate!=null)?stringValOrEmpty(fullDateFormatter.format(defaultExpDate)):"");
		root.put("dosisSerialNum",stringValOrEmpty(dosisSerialNum));
		root.put("robotId",stringValOrEmpty(robotId));
		root.put("pharmacyName",stringValOrEmpty(pharmacyInfo.pharmacyName));
		root.put("pharmacyAddress",stringValOrEmpty(pharmacyInfo.pharmacyAddress));
		root.put("pharmacyCityStateZip",stringValOrEmpty(pharmacyInfo.pharmacyCityStateZip));
		root.put("pharmacyPhone",stringValOrEmpty(pharmacyInfo.pharmacyPhone));
		root.put("pharmacyDEA",stringValOrEmpty(pharmacyInfo.pharmacyDEA));
		
		return root;
	}
}
