/*
 * Gathers what one prescription package label prints into public fields: order, drug, canister,
 * lot, pharmacy and replenishment staff data. It then flattens those fields into a string-keyed
 * map for a label template. A caller first runs one of the get overloads, or loadTestLabelData for
 * a sample label. get(int, String) reads the prescription request row, then the canister's drug
 * row, its auxiliary warnings and its lot rows. get(int) loads only the order, for a zero-quantity
 * label. getHashMap then reads whatever those loaders filled and turns missing values into empty
 * strings.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.Globals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class PrescriptionLabelItem implements Globals {
	/**
	 * Shared by every instance and reassigned by each constructor call.
	 */
	static Logger log;

	/**
	 * Stays null unless loadProperties resolves a positive fill request id.
	 */
	public String		fillRequestId;
	public String		canisterId;

	/**
	 * Supplies the base of getHashMap's map and the numLabels text read by getNumLabels.
	 */
	public OrderRequest 	labelOrder;

	public int 		priority;

	/**
	 * Card position within the fill, e.g. card 2 of 3. getHashMap prints either value blank when
	 * it is zero or negative.
	 */
	public int		fillPackageInstance;
	public int		fillPackageTotal;

	/**
	 * Pill count. A value of 0 is kept for zero-quantity labels, and only a negative value prints
	 * blank.
	 */
	public int		packageQuantity;

	public PharmacyLabelInfo pharmacyInfo;

	public String 		drugNumber;
	public String 		drugName;
	public String		drugStrength;
	public String		drugUnit;
	public String		drugDosageForm;
	public String		blackBoxWarning;
	public String		drugManufacturer;
	public String		drugShape;
	public String		drugColor;
	public String		drugImprintFront;
	public String		drugImprintBack;
	public String		drugAlternateId;
	public String		drugBarcode;

	/**
	 * Set to null by loadTestLabelData, which makes getHashMap emit no lot keys at all.
	 */
	public ArrayList<LotItem> lotHistory;

	/**
	 * Appended to by get(int, String) and never cleared, so warnings from every earlier load on
	 * this instance stay in the list.
	 */
	public ArrayList<DrugAuxWarning> auxWarnList;

	public String		replenTechInitials;
	public String		replenTechFirstName;
	public String		replenTechLastName;
	public String		replenRphInitials;
	public String		replenRphFirstName;
	public String		replenRphLastName;

	public Date		replenDate;
	/**
	 * Earliest lot expiration, provided the first lot row has a date. If that first date is null,
	 * this stays null.
	 */
	public Date		drugExpirationDate;

	/**
	 * Taken from the last or the first lot row, depending on the printMostRecentExpDate parameter.
	 */
	public String  		currentLot;
	public Date		currentExpDate;

	/**
	 * The current time plus the configured number of months, set by setDefaultExpDate.
	 */
	public Date		defaultExpDate;

	public String		requestOrderId;

	public String		dosisSerialNum;
	public String		robotId;

	private Connection 	dbConnection;
	private DbUtil		util;

	/**
	 * The helpers all share dbConn, and both lists start empty so getHashMap can run before any
	 * load.
	 */
	public PrescriptionLabelItem(Connection dbConn) {
		log = Logger.getLogger(this.getClass().getName());

		util = new DbUtil(dbConn);
		labelOrder = new OrderRequest(dbConn);
		pharmacyInfo = new PharmacyLabelInfo(dbConn);
		dbConnection = dbConn;
		lotHistory = new ArrayList<LotItem>();
		auxWarnList = new ArrayList<DrugAuxWarning>();
	}

	/**
	 * Null, empty or non-numeric numLabels text all give 0.
	 */
	public int getNumLabels() {
		int retval = 0;
		try {
			if (labelOrder != null) {
				String numLbl = labelOrder.numLabels;
				if (numLbl != null && numLbl.length() > 0)
					retval = Integer.valueOf(numLbl);
			}
		} catch (NumberFormatException ex) {
			// Fail silently
		}
		return retval;
	}

	/**
	 * Returns 0 when there is no order object; otherwise returns the stored pill count.
	 */
	public int getPackageQty() {
		int retval = 0;
		if (labelOrder != null) {
			retval = packageQuantity;
		}
		return retval;
	}

	/**
	 * Needs a scrollable result set, because it rewinds and walks the rows four times. It finds
	 * the earliest expiration, takes staff names from the last row, copies the lots into
	 * lotHistory, and picks the current lot.
	 */
	private boolean loadLotHistory(ResultSet res) {
		boolean retval = false;
		try {
			lotHistory.clear();
			// Rewinds so the scan starts at the first row wherever the cursor was left.
			res.beforeFirst();
			if (res.next()) {
				// The first row seeds the minimum; e.g. expirations in months 5, 3 and none give
				// month 3.
				drugExpirationDate = res.getDate("lot_expiration");
				if (drugExpirationDate != null) {
					while(res.next()) {
						if (res.getDate("lot_expiration")!= null && res.getDate("lot_expiration").before(drugExpirationDate))
							drugExpirationDate = res.getDate("lot_expiration");
					}
				}
				// lot history may have more than 1 tech/rph, go to latest date
				res.afterLast();
				// previous() from afterLast lands on the last row. Tech and pharmacist names are
				// overwritten only when that row's initials are non-null.
				if (res.previous()) {
					if (res.getString("tech_initials") != null) {
						replenTechInitials = res.getString("tech_initials");
						replenTechFirstName = res.getString("tech_first_name");
						replenTechLastName = res.getString("tech_last_name");
					}
					if (res.getString("rph_initials") != null) {
						replenRphInitials = res.getString("rph_initials");
						replenRphFirstName = res.getString("rph_first_name");
						replenRphLastName = res.getString("rph_last_name");
					}
				}
			}

			String mostRecentLot = util.getParameter("printMostRecentLot");

			// Any value other than True, compared without case, keeps the query's row order.
			if (mostRecentLot.equalsIgnoreCase("True")) {
				// Walking backward puts the last row first in lotHistory.
				res.afterLast();
				while (res.previous()) {
					LotItem tmpItem = new LotItem();
					tmpItem.lotNumber = res.getString("lot_number");
					tmpItem.expDate = res.getDate("lot_expiration");
					lotHistory.add(tmpItem);
				}
			} else {
				res.beforeFirst();
				while (res.next()) {
					LotItem tmpItem = new LotItem();
					tmpItem.lotNumber = res.getString("lot_number");
					tmpItem.expDate = res.getDate("lot_expiration");
					lotHistory.add(tmpItem);
				}
			}

			String mostRecentExp = util.getParameter("printMostRecentExpDate");

			// True takes the last row's lot and expiration as current; otherwise the first row's
			// are used.
			if (mostRecentExp.equalsIgnoreCase("True")) {
				res.afterLast();
				if (res.previous()) {
					currentExpDate = res.getDate("lot_expiration");
					currentLot = res.getString("lot_number");
				}
			} else {
				res.beforeFirst();
				if (res.next()) {
					currentExpDate = res.getDate("lot_expiration");
					currentLot = res.getString("lot_number");
				}
			}

		} catch (SQLException ex) {
			log.error("SQL Exception occurred loading lot history.", ex);
		}
		return retval;
	}

	private boolean loadCanisterDrugProperties(ResultSet res) {
		boolean retval = false;
		try {
			canisterId = res.getString("serial_number");
			drugNumber = res.getString("ndc11");
			drugAlternateId = res.getString("alternate_id");
			drugName = res.getString("drug_name");
			drugStrength = res.getString("strength");
			drugUnit = res.getString("unit");
			drugDosageForm = res.getString("form");
			// The flag becomes the text TRUE or FALSE. A SQL NULL reads as false through JDBC
			// getBoolean and so gives FALSE.
			if (res.getBoolean("black_box_warning"))
				blackBoxWarning = "TRUE";
			else
				blackBoxWarning = "FALSE";
			drugColor =  res.getString("color");
			drugShape = res.getString("shape");
			drugManufacturer = res.getString("manufacturer");
			drugImprintFront = res.getString("imprint_front");
			drugImprintBack = res.getString("imprint_back");
			drugBarcode = res.getString("barcode");

			replenDate = res.getDate("replenishment_date");

		} catch (Exception e) {
			log.error("Unexpected Error.", e);
		}
		return retval;
	}

	/**
	 * Copies the request row only when the order named by interface_orders_id loads. It then loads
	 * pharmacy info and the default expiration, resolves the fill request id, and returns true.
	 */
	private boolean loadProperties(ResultSet res) {
		boolean retval = false;
		try {

			if (labelOrder.getOrderRequest(res.getInt("interface_orders_id"))) {
				dosisSerialNum = util.getParameter("dosisSerialNum");
				robotId = util.getParameter("robotIdLabel");
				priority = res.getInt("priority");
				requestOrderId = res.getString("request_order_id");

				fillPackageInstance = res.getInt("card_number");
				fillPackageTotal = res.getInt("number_cards");
				packageQuantity = res.getInt("number_pills");
				pharmacyInfo.getPharmacyLabelInfo();
				setDefaultExpDate();

				// The fill request id is looked up in request_fill by the row's card instance id.
				// If that yields nothing positive, the current fill request from DbUtil is used
				// instead.
				int fillReqId = 0;
				if (res.getInt("id") > 0) {
					Statement sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					String query = "SELECT fill_request_id FROM request_fill WHERE card_instance_id = "
								+ String.valueOf(res.getInt("id"));
					ResultSet fillReqres = sql.executeQuery(query);
					if (fillReqres != null && fillReqres.next()) {
						fillReqId = fillReqres.getInt("fill_request_id");
					}
					fillReqres.close();
				}

				if (fillReqId <= 0) {
					fillReqId = util.getCurrentFillReq();
				}

				// Suppress invalid fill request numbers
				if (fillReqId > 0)
					fillRequestId = String.valueOf(fillReqId);

				retval = true;
			}
		} catch (SQLException ex) {
			log.error("SQL Error occurred.", ex);
		} catch (Exception e) {
			log.error("Unexpected Error.", e);
		}

		return retval;
	}

	/**
	 * Fills the fields with fixed sample values so a label can be produced without a real order.
	 * lotHistory becomes null, so the map carries no lot keys.
	 */
	public void loadTestLabelData() {
		dosisSerialNum = "1";
		robotId = "1";
		drugNumber = "";
		drugName = "";
		drugStrength = "";
		drugUnit = "";
		drugDosageForm = "";
		blackBoxWarning = "FALSE";
		drugManufacturer = "";
		drugShape = "";
		drugColor = "";
		drugImprintFront = "";
		drugImprintBack = "";
		lotHistory = null;
		drugExpirationDate = null;

		labelOrder.loadTestLabelData();

		priority = 1;

		fillPackageInstance = 1;
		fillPackageTotal = 1;
		packageQuantity = 30;

		// With no connection, the pharmacy name is fixed and the default expiration is the current
		// time rather than the configured month offset.
		if (dbConnection != null) {
			pharmacyInfo.getPharmacyLabelInfo();
			setDefaultExpDate();
		} else {
			pharmacyInfo.pharmacyName = "Example Drugstore";
			defaultExpDate = new Date();
		}
	}

	/**
	 * A null, empty, non-numeric, zero or negative setting falls back to 12 months. Calendar.add
	 * clamps the day, so 1 month from the 31st of a month lands on the last day of a shorter next
	 * month. The time of day is kept.
	 */
	private void setDefaultExpDate() {

		String monthsToAdd = util.getParameter("defaultPrepackExpireMonths");
		try {
			if (monthsToAdd == null) {
				monthsToAdd = "12";
			} else if (monthsToAdd.length() <= 0) {
				monthsToAdd = "12";
			} else  if (Integer.valueOf(monthsToAdd) <= 0) {
				monthsToAdd = "12";
			}
		} catch (NumberFormatException ex) {
			monthsToAdd = "12";
		}

		// Safe to parse here, because every invalid value was replaced with "12" above.
		int monthAdd = Integer.valueOf(monthsToAdd);

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, monthAdd);
	    	defaultExpDate = cal.getTime();
	}

	/**
	 * Pharmacy info and the default expiration load before the order lookup, so they are set even
	 * when the order is not found. On success the package is card 1 of 1 with 0 pills.
	 */
	private boolean loadZeroLabelProperties(ResultSet res) {
		boolean retval = false;
		try {
			pharmacyInfo.getPharmacyLabelInfo();
			setDefaultExpDate();

			if (labelOrder.getOrderRequest(res.getInt("trxid"))) {

				fillPackageInstance = 1;
				fillPackageTotal = 1;
				packageQuantity = 0;

				retval = true;
			}
		} catch (SQLException ex) {
			log.error("SQL Error occurred.", ex);
		} catch (Exception e) {
			log.error("Unexpected Error.", e);
		}
		return retval;
	}
	/**
	 * Confirms the id exists in interface.orders, then loads it as a zero-quantity label. Returns
	 * true only if the row exists and the order loads.
	 */
	public boolean get(int orderReqId) {
		boolean retval = false;

		try {
			Statement sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			String query = "SELECT trxid FROM interface.orders WHERE trxid = " + String.valueOf(orderReqId);
			ResultSet res = sql.executeQuery(query);

			if (res != null && res.next()) {
				if (loadZeroLabelProperties(res)) {
					retval = true;
				}
			}
		} catch (SQLException ex) {
			log.error("SQL Error occurred.", ex);
		} catch (Exception e) {
			log.error("Unexpected Error.", e);
		}
		return retval;
	}

	/**
	 * Finds the canister through card_instance and the fill tables by requestOrderId. Returns
	 * empty when that id is unset, no row matches, or a query fails.
	 */
	private String findCanisterId() {
		String retval = "";

		if (requestOrderId != null && requestOrderId.length() > 0) {

			try {
				String query = "SELECT canister_id FROM card_instance LEFT JOIN request_fill on (card_instance.id = request_fill.card_instance_id) LEFT JOIN fill_request ON (fill_request.id = request_fill.fill_request_id) where request_order_id = ?";
				PreparedStatement sql = dbConnection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				sql.setObject(1, requestOrderId, Types.OTHER);
				ResultSet res = sql.executeQuery();

				if (res != null && res.next()) {
					// Only the first matching row is used.
					retval = res.getString("canister_id");
				}
			} catch (SQLException ex) {
				log.error("SQL Error occurred.", ex);
			} catch (Exception e) {
				log.error("Unexpected Error.", e);
			}
		}

		return retval;
	}

	/**
	 * Moves a date to the last day of its month and keeps the time of day; e.g. any day in
	 * February of a leap year becomes the 29th.
	 */
	private Date setLastDayMonth(Date expDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(expDate);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
	    return cal.getTime();
	}

	/**
	 * Each later step runs only after the request row has loaded. Canister data, aux warnings and
	 * lots come from the given canister, or from the one findCanisterId returns when the argument
	 * is null or empty.
	 */
	public boolean get(int orderReqId, String canisterId) {

		boolean retval = false;

		try {
			Statement sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			String query = "SELECT * FROM vw_prescription_requests WHERE id = " + String.valueOf(orderReqId);
			ResultSet res = sql.executeQuery(query);

			if (res != null && res.next()) {
				if (loadProperties(res)) {
					retval = true;
				}
			}

			if (retval) {

				// This changes the local parameter, which shadows the field. The field itself is
				// set from serial_number in loadCanisterDrugProperties.
				if (canisterId == null)
					canisterId = "";

				if (canisterId.length() <= 0) {
					canisterId = findCanisterId();
				}

				if (canisterId.length() > 0) {
					// Escape quotes so the id can only be used as a SQL literal
					String safeCanisterId = canisterId.replace("'", "''");
					// Only the first row the function returns is read as the canister's drug data.
					query = "SELECT * FROM get_canister_drug_replenishment_data('" + safeCanisterId + "')";
					res = sql.executeQuery(query);

					if (res != null && res.next()) {
						if (loadCanisterDrugProperties(res)) {
							retval = true;
						}
					}
					res.close();

					if (retval) {

						// Picks the instance with the earliest replenishment date among the
						// canister's current replenishments. Its aux messages then become
						// drugAuxLabel entries.
						query = "SELECT drug_schema_view.instance_id FROM drug_schema_view "
								+ "INNER JOIN current_replenishment_view ON (drug_schema_view.instance_id = current_replenishment_view.instance_id) "
								+ "INNER JOIN canisters ON (current_replenishment_view.canister_id = canisters.id) "
								+ "WHERE canister_id = '" + safeCanisterId + "' ORDER BY replenishment_date ASC LIMIT 1";
						res = sql.executeQuery(query);
						int currInstId = 0;
						if (res != null && res.next()) {
							currInstId = res.getInt("instance_id");
						}
						res.close();
						if (currInstId > 0) {
							query = "SELECT message, aux_counter FROM instance_aux_messages WHERE instance_id = " + String.valueOf(currInstId);
							res = sql.executeQuery(query);
							if (res != null) {
								while (res.next()) {
									DrugAuxWarning tmpAux = new DrugAuxWarning();
									tmpAux.warnCount = res.getInt("aux_counter");
									tmpAux.warnText = res.getString("message");
									auxWarnList.add(tmpAux);
								}
							}
							res.close();
						}


						// The lot rows come back scrollable, because the statement was created
						// scroll-insensitive, which loadLotHistory relies on.
						query = "SELECT * FROM get_canister_drug_lots('" + safeCanisterId + "')";
						res = sql.executeQuery(query);

						if (res != null) {
							if (loadLotHistory(res)) {
								retval = true;
							}
						}
						res.close();
					}
				}

			}
		} catch (SQLException ex) {
			log.error("SQL Error occurred.", ex);
		} catch (Exception e) {
			log.error("Unexpected Error.", e);
		}
		return retval;
	}

	private String stringValOrEmpty(String val) {
		if (val == null)
			return "";
		return val;
	}

	/**
	 * Same as getHashMap(0); the card instance is passed through to the order's map.
	 */
	public HashMap<String, Object> getHashMap() {
		return getHashMap(0);
	}
	
	/**
	 * Starts from the order's map and then puts the label keys, so any key of the same name from
	 * the order is replaced. Dates print as MM/yyyy or MM/dd/yyyy.
	 */
	public HashMap<String, Object> getHashMap(int cardInst) {
		HashMap<String, Object> root = new HashMap<String, Object>();
		Format dateFormatter = new SimpleDateFormat("MM/yyyy");
		Format fullDateFormatter = new SimpleDateFormat("MM/dd/yyyy");

		root.putAll(labelOrder.getHashMap(cardInst));

		root.put("fillRequestId", stringValOrEmpty(fillRequestId));
		root.put("canisterId", stringValOrEmpty(canisterId));

		root.put("dosisDrugNumber", stringValOrEmpty(drugNumber));
		root.put("dosisDrugName", stringValOrEmpty(drugName));
		root.put("dosisDrugStrength", stringValOrEmpty(drugStrength));
		root.put("dosisDrugUnit", stringValOrEmpty(drugUnit));
		root.put("dosisDrugForm", stringValOrEmpty(drugDosageForm));
		root.put("dosisBlackBoxWarning", stringValOrEmpty(blackBoxWarning));
		root.put("dosisDrugAlternateId", stringValOrEmpty(drugAlternateId));
		root.put("dosisDrugManufacturer", stringValOrEmpty(drugManufacturer));
		root.put("dosisDrugShape", stringValOrEmpty(drugShape));
		root.put("dosisDrugColor", stringValOrEmpty(drugColor));
		root.put("dosisDrugImprintFront", stringValOrEmpty(drugImprintFront));
		root.put("dosisDrugImprintBack", stringValOrEmpty(drugImprintBack));

		root.put("dosisDrugExpirationDate", (drugExpirationDate!=null)?stringValOrEmpty(dateFormatter.format(drugExpirationDate)):"");
		// Full dates are moved to month end; e.g. a lot expiring in April prints as 04/30 of its
		// year.
		root.put("dosisDrugFullExpirationDate", (drugExpirationDate!=null)?stringValOrEmpty(fullDateFormatter.format(setLastDayMonth(drugExpirationDate))):"");

		root.put("currentLot", stringValOrEmpty(currentLot));
		root.put("currentExpDate", (currentExpDate!=null)?stringValOrEmpty(dateFormatter.format(currentExpDate)):"");
		root.put("currentFullExpDate", (currentExpDate!=null)?stringValOrEmpty(fullDateFormatter.format(setLastDayMonth(currentExpDate))):"");

		root.put("defaultExpDate", (defaultExpDate!=null)?stringValOrEmpty(fullDateFormatter.format(defaultExpDate)):"");
		// Uses the earlier of the default date and currentExpDate's month end. For example, a
		// default 12 months out with a lot ending in 3 months gives the lot's month end. When
		// currentExpDate is null or not earlier, the default date is used, and the value is empty
		// when the default is null.
		root.put("labelExpDate", (currentExpDate!=null && defaultExpDate!=null && defaultExpDate.compareTo(setLastDayMonth(currentExpDate)) > 0)?stringValOrEmpty(fullDateFormatter.format(setLastDayMonth(currentExpDate))):
										(defaultExpDate != null)?stringValOrEmpty(fullDateFormatter.format(defaultExpDate)):"");

		root.put("OrderPriority", (priority > 0)? String.valueOf(priority) : "");

		root.put("FillPackageInstance", (fillPackageInstance > 0)? String.valueOf(fillPackageInstance) : "");
		root.put("FillPackageTotal", (fillPackageTotal > 0)? String.valueOf(fillPackageTotal) : "");

		// Zero still prints as 0 here, unlike the card numbers above.
		root.put("PackageQuantity", (packageQuantity >= 0)? String.valueOf(packageQuantity) : "");

		root.put("pharmacyName", stringValOrEmpty(pharmacyInfo.pharmacyName));
		root.put("pharmacyAddress", stringValOrEmpty(pharmacyInfo.pharmacyAddress));
		root.put("pharmacyCityStateZip", stringValOrEmpty(pharmacyInfo.pharmacyCityStateZip));
		root.put("pharmacyPhone", stringValOrEmpty(pharmacyInfo.pharmacyPhone));
		root.put("pharmacyDEA", stringValOrEmpty(pharmacyInfo.pharmacyDEA));

		root.put("dosisSerialNum", stringValOrEmpty(dosisSerialNum));
		root.put("robotId", stringValOrEmpty(robotId));

		root.put("replenTechInitials", stringValOrEmpty(replenTechInitials));
		root.put("replenTechFirstName", stringValOrEmpty(replenTechFirstName));
		root.put("replenTechLastName", stringValOrEmpty(replenTechLastName));

		root.put("replenRphInitials", stringValOrEmpty(replenRphInitials));
		root.put("replenRphFirstName", stringValOrEmpty(replenRphFirstName));
		root.put("replenRphLastName", stringValOrEmpty(replenRphLastName));

		root.put("replenDate", (replenDate!=null)?stringValOrEmpty(fullDateFormatter.format(replenDate)):"");

		root.put("drugBarcode", stringValOrEmpty(drugBarcode));
		
		// Lot History
		if (lotHistory != null) {
			// Always sets exactly six lotNumberN and lotExpirationN pairs, numbered 1 to 6. Lots
			// past the sixth are dropped, and absent ones are blank.
			for (int i=0; i < 6; i++) {
				if (i < lotHistory.size()) {
					if (lotHistory.get(i) != null) {
						root.put("lotNumber"+String.valueOf(i+1), stringValOrEmpty(lotHistory.get(i).lotNumber));
						if (lotHistory.get(i).expDate != null) {
							root.put("lotExpiration"+String.valueOf(i+1), stringValOrEmpty(dateFormatter.format(lotHistory.get(i).expDate)));
						} else {
							root.put("lotExpiration"+String.valueOf(i+1), "");
						}
					} else {
						root.put("lotNumber"+String.valueOf(i+1), "");
						root.put("lotExpiration"+String.valueOf(i+1), "");
					}
				} else {
					root.put("lotNumber"+String.valueOf(i+1), "");
					root.put("lotExpiration"+String.valueOf(i+1), "");
				}
			}
		}
		// A Date object, unlike the string values around it.
		root.put("timestamp", new Date());

		// Keys follow aux_counter, so counters 1 and 3 give drugAuxLabel1 and drugAuxLabel3. A
		// repeated counter keeps the later text.
		for (int i = 0; i < auxWarnList.size();i++) 
		{
			DrugAuxWarning tmpAux = auxWarnList.get(i);
			root.put("drugAuxLabel"+String.valueOf(tmpAux.warnCount), (tmpAux.warnText!=null)?tmpAux.warnText:"");
		}

		return root;
	}
}
