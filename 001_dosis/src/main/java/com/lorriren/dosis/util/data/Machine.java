/*
 * Represents one remote machine with its connection settings, socket and database connection, and
 * wraps the database calls made against it. The public query methods check the fields first and
 * return an empty or default result when there is no usable database, so callers must set dosisDb,
 * util and the status strings before use. The site-drug methods read and insert drug rows, and
 * checkDrugForFill totals inventory and pending demand for a drug number. A timer lets callers
 * mark the machine as in a communication timeout that clears itself after a minute.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.comm.ClientSocket;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class Machine {
	/**
	 * Compared with dbConnectionStatus after it is parsed to an integer; only CONNECTED lets the
	 * database methods run.
	 */
	public static final int CONNECTION_STATUS_UNKNOWN=0;
	public static final int CONNECTION_STATUS_NOT_CONNECTED=1;
	public static final int CONNECTION_STATUS_CONNECTED=2;
	
	static Logger log;

	public String id;
	public String machineName;
	public String ipAddress;
	public String ipPort;
	/**
	 * Status and flag fields are strings; active is compared with "TRUE" ignoring case and
	 * dbConnectionStatus is parsed as an integer.
	 */
	public String connectionStatus;
	public String dbConnectionStatus;
	public String dbPort;
	public String active;
	public String primary;
	public String trafficType;
	public String doDbConnect;
	public ClientSocket cliSock;
	public Connection dosisDb;
	/**
	 * One timer per machine runs the reset tasks scheduled by setCommTimeout.
	 */
	private Timer commTimeoutTimer = new Timer();
	public boolean commTimeout=false;
	public DbUtil util;
	
	public Machine() {
		log=Logger.getLogger(getClass().getName());
	}
	
	public void resetCommTimeout() {
		commTimeout=false;
	}
	
	public boolean isInCommTimeout() {
		return commTimeout;
	}
	
	/**
	 * Each call schedules its own reset 60 seconds later, so calls at 0 s and 30 s both set the
	 * flag but it clears at 60 s, not 90 s.
	 */
	public void setCommTimeout() {
		commTimeout=true;
		commTimeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				resetCommTimeout();
			}
		}, Integer.valueOf(60000));
	}

	/**
	 * Unlike the other queue getters, this returns null rather than an empty list when there is no
	 * database.
	 */
	public ArrayList<PrinterSettings> getMachinePrinters() {
		ArrayList<PrinterSettings> printList=null;
		if(dosisDb!=null) {
			printList=util.getExternalPrinters();
		}
		
		return printList;
	}

	/**
	 * Reads the batch label queue, then has util attach the sort values for those entries.
	 */
	public ArrayList<SortLabelQueueItem> getMachineSortBatchList() {
		ArrayList<SortLabelQueueItem> retval = new ArrayList<SortLabelQueueItem>();
		if(dosisDb!=null) {
			ArrayList<LabelQueueItem> batchList = util.getBatchLabelQueue();
			
			retval = util.getBatchQueueSortVals(batchList);
		}
		
		return retval;
	}
	
	public ArrayList<LabelQueueItem> getMachineLabelQueue() {
		ArrayList<LabelQueueItem> retval = new ArrayList<LabelQueueItem>();
		if(dosisDb!=null) {
			retval=util.updateLabelQueue();
		}
		
		return retval;
	}
	
	/**
	 * Without a database the queue is reported as empty.
	 */
	public boolean getMachineQueueEmpty() {
		boolean retval = true;
		
		if(dosisDb!=null) {
			retval = util.isLabelQueueEmpty();
		}
		
		return retval;
	}
	
	/**
	 * All three conditions must hold before the probe runs: active equal to "TRUE" in any case,
	 * status parsed as 2 and a connection present. Both strings are parsed outside the try, so
	 * they must be set and numeric; the result is true once a result set comes back, without
	 * reading rows.
	 */
	public boolean isDbConnected() {
		boolean retval=false;

		if (active.equalsIgnoreCase("TRUE")&&
				(Integer.valueOf(dbConnectionStatus)==CONNECTION_STATUS_CONNECTED)&&
				(dosisDb!=null)) {
			
			String query = "SELECT 1";
			
			Statement sql;
			try {
				sql = dosisDb.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				ResultSet res = sql.executeQuery(query);
				
				if(res!=null) {
					retval=true;
				}
			} catch (SQLException ex) {
				log.error("SQL error occurred.",ex);
			} catch (Exception e) {
				log.error("Unhandled Exception occurred.",e);
			}
		}
		
		return retval;
	}
	
	public ArrayList<SiteDrug> getSiteDrugList() {
		ArrayList<SiteDrug> retval = new ArrayList<SiteDrug>();

		if (active.equalsIgnoreCase("TRUE")&&
				(Integer.valueOf(dbConnectionStatus)==CONNECTION_STATUS_CONNECTED)&&
				(dosisDb!=null)) {
			
			// Reads every site drug; the two boolean columns become "true" or "false", and cost
			// and quantity go through getFloat and getInt, so an SQL NULL becomes "0.0" or "0".
			String query = "SELECT * FROM site_drug_view";
			
			Statement sql;
			try {
				sql = dosisDb.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				ResultSet res = sql.executeQuery(query);
				
				if(res!=null) {
					
					while(res.next()) {
						
						SiteDrug newDrug = new SiteDrug();
						newDrug.drugNumber=res.getString("drug_number");
						boolean strict=res.getBoolean("strict_match");
						if(strict) {
							newDrug.strictMatch="true";
						} else {
							newDrug.strictMatch="false";
						}
						
						newDrug.drugName=res.getString("drug_name");
						newDrug.strength=res.getString("strength");
						newDrug.unit=res.getString("unit");
						newDrug.manufacturer=res.getString("manufacturer");
						newDrug.shape=res.getString("shape");
						newDrug.color=res.getString("color");
						newDrug.form=res.getString("form");
						newDrug.imprintFront=res.getString("imprint_front");
						newDrug.imprintBack=res.getString("imprint_back");
						newDrug.pillCost=String.valueOf(res.getFloat("pill_cost"));
						newDrug.packageCode=res.getString("package_code");
						newDrug.quantity=String.valueOf(res.getInt("quantity"));
						newDrug.barcode=res.getString("barcode");
						newDrug.alternateId=res.getString("alternate_id");
						boolean bbw=res.getBoolean("black_box_warning");
						if(bbw) {
							newDrug.blackBoxWarning="true";
						} else {
							newDrug.blackBoxWarning="false";
						}
						
						retval.add(newDrug);
					}
				}
			} catch (SQLException ex) {
				// A failure partway returns the drugs read so far.
				log.error("SQL error occurred.",ex);
			} catch (Exception e) {
				log.error("Unhandled Exception occurred.",e);
			}
		}
		
		return retval;
	}
	
	// inserts the value with insQuery unless query already finds it
	private void insertIfMissing(String query, String insQuery, String value) throws SQLException {
		// Both statements take exactly one parameter, the value, so each query must hold a single
		// placeholder.
		PreparedStatement sql = dosisDb.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		sql.setString(1, value);
		
		ResultSet res = sql.executeQuery();
		
		if(res!=null) {
			if(!res.next()) {
				PreparedStatement updSql = dosisDb.prepareStatement(insQuery);
				updSql.setString(1, value);
				updSql.executeUpdate();
			}
		}
		res.close();
	}
	
	/**
	 * Adds any new name, strength, unit, manufacturer and color to their lookup tables before
	 * inserting the drug row, so those values exist when the row is written; shape and form get no
	 * lookup insert. These five fields are read with length(), so they must be non-null; a null is
	 * caught as an unhandled exception and nothing after it runs.
	 */
	public boolean addSiteDrug(SiteDrug drug) {
		boolean retval = false;

		if (active.equalsIgnoreCase("TRUE")&&
				(Integer.valueOf(dbConnectionStatus)==CONNECTION_STATUS_CONNECTED)&&
				(dosisDb!=null)) {
			
			String query = "";
			String insQuery = "";
			
			try {
				if(drug.drugName.length()>0) {
					query = "SELECT drug_name FROM drug_names WHERE drug_name = ?";
					insQuery = "INSERT INTO drug_names (drug_name) VALUES (?)";
					
					insertIfMissing(query, insQuery, drug.drugName);
				}

				if(drug.strength.length()>0) {
					query = "SELECT strength FROM strengths WHERE strength = ?";
					insQuery = "INSERT INTO strengths (strength) VALUES (?)";
					
					insertIfMissing(query, insQuery, drug.strength);
				}

				if(drug.unit.length()>0) {
					query = "SELECT unit FROM units WHERE unit = ?";
					insQuery = "INSERT INTO units (unit) VALUES (?)";
					
					insertIfMissing(query, insQuery, drug.unit);
				}
				
				if(drug.manufacturer.length()>0) {
					query = "SELECT name FROM manufacturers WHERE name = ?";
					insQuery = "INSERT INTO manufacturers (name) VALUES (?)";
					
					insertIfMissing(query, insQuery, drug.manufacturer);
				}

				
				if(drug.color.length()>0) {
					query = "SELECT color FROM colors WHERE color = ?";
					insQuery = "INSERT INTO colors (color) VALUES (?)";
					
					insertIfMissing(query, insQuery, drug.color);
				}

				
				// The authority type is fixed to NDC; every other value is bound as a string, and
				// the database casts the match and warning flags to boolean and the cost to
				// numeric, so those strings must be in a form it accepts, such as "true" or
				// "0.25". Placeholders follow the column list, with imprint_back before
				// imprint_front.
				query = 
				"INSERT INTO site_drug_view " + 
				"(authority_type,drug_number,strict_match,drug_name,strength,unit,manufacturer,shape,color,form," +
				"imprint_back,imprint_front,pill_cost,package_code,quantity,barcode,alternate_id,black_box_warning) VALUES ('" +
				"NDC" + "'," +
				"?," +
				"CAST(? AS boolean)," +
				"?," +
				"?," +
				"?," +
				"?," +
				"?," +
				"?," +
				"?," +
				"?," +
				"?," +
				"CAST(? AS numeric)," +
				"?," +
				"?," +
				"?," +
				"?," +
				"CAST(? AS boolean))";
				
				log.debug("Site Drug Insert: " + query);
				
				PreparedStatement updSql = dosisDb.prepareStatement(query);
				// A null field is stored as SQL NULL.
				updSql.setString(1, drug.drugNumber);
				updSql.setString(2, drug.strictMatch);
				updSql.setString(3, drug.drugName);
				updSql.setString(4, drug.strength);
				updSql.setString(5, drug.unit);
				updSql.setString(6, drug.manufacturer);
				updSql.setString(7, drug.shape);
				updSql.setString(8, drug.color);
				updSql.setString(9, drug.form);
				updSql.setString(10, drug.imprintBack);
				updSql.setString(11, drug.imprintFront);
				updSql.setString(12, drug.pillCost);
				updSql.setString(13, drug.packageCode);
				updSql.setString(14, drug.quantity);
				updSql.setString(15, drug.barcode);
				updSql.setString(16, drug.alternateId);
				updSql.setString(17, drug.blackBoxWarning);
	
				updSql.executeUpdate();

				
			} catch (SQLException ex) {
				log.error("SQL error occurred.",ex);
			} catch (Exception e) {
				log.error("Unhandled Exception occurred.",e);
			}
			
		}
		
		return retval;
	}
	
	/**
	 * If the machine is inactive, not connected or has no database, the demand record is returned
	 * as newly constructed.
	 */
	public DrugInventoryDemand checkDrugForFill(String drugnum) {
		DrugInventoryDemand retval = new DrugInventoryDemand();

		if (active.equalsIgnoreCase("TRUE")&&
				(Integer.valueOf(dbConnectionStatus)==CONNECTION_STATUS_CONNECTED)&&
				(dosisDb!=null)) {

			// One row per canister, via DISTINCT ON serial number, for active instances and
			// canisters whose authority matches in one of three ways: exactly when strict, on the
			// first nine characters when not strict, or through a non-null alternate id. For
			// example "12345678901" matches a non-strict authority stored as "123456789". Pending
			// work sums Queued or In Work request quantities, joined by canister or by authority.
			String query =
			"SELECT DISTINCT ON (canisters.serial_number) canisters.serial_number, canisters.quantity," +
			"canister_map.position, pendwrk.pending_work " +
			"FROM authority " +
			"LEFT JOIN instances ON (authority.id = instances.authority_id) " +
			"LEFT JOIN pharmaceutical ON (authority.pharmaceutical_id = pharmaceutical.id) " +
			"LEFT JOIN replenishment ON (replenishment.instance_id = instances.id AND replenishment.empty_date IS NULL) " +
			"LEFT JOIN canisters ON (replenishment.canister_id = canisters.id) " +
			"LEFT JOIN canister_map ON (canisters.id = canister_map.canister_id) " +
			"LEFT JOIN (SELECT SUM(request_quantity.quantity) as pending_work, canister_id, authority_id " +
			"FROM request_orders " +
			"INNER JOIN request_order_status ON (request_orders.status_id = request_order_status.id) " +
			"LEFT JOIN request_drug ON (request_orders.id = request_drug.request_order_id AND request_orders.request_type_id = request_drug.request_type_id) " +
			"LEFT JOIN request_canister ON (request_orders.id = request_canister.request_order_id AND request_orders.request_type_id = request_canister.request_type_id) " +
			"INNER JOIN request_quantity ON (request_orders.id = request_quantity.request_order_id AND request_orders.request_type_id = request_quantity.request_type_id) " +
			"WHERE request_order_status.description IN ('Queued', 'In Work') " +
			"GROUP BY canister_id, authority_id) as pendwrk ON (pendwrk.canister_id = canisters.id OR pendwrk.authority_id = instances.authority_id) " +
			"WHERE canisters.active = True " +
			"AND ((authority.strict_match = True AND authority.drug_number = ?) " +
			"OR (authority.strict_match = False AND authority.drug_number = substr(?,1,9))" +
			"OR (pharmaceutical.alternate_id = ? AND pharmaceutical.alternate_id IS NOT null)) " +
			"AND instances.active = True";
			
			Statement sql;

			try {
				// Any probe result other than one row holding 1 marks the connection as down and
				// skips the drug query.
				boolean connOK = false;
				sql = dosisDb.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				
				ResultSet res = sql.executeQuery("SELECT 1 AS retval");
				
				if(res!=null) {
					if(res.next()) {
						if(res.getInt("retval")==1) {
							connOK=true;
						} else {
							retval.dbConnDown=true;
						}
					} else {
						retval.dbConnDown=true;
					}
				} else {
					retval.dbConnDown=true;
				}
				
				res.close();
				
				if(connOK) {
					// A scrollable result set is needed because the first row is read to set
					// drugExists and beforeFirst then rewinds for the totals.
					PreparedStatement drugSql = dosisDb.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					drugSql.setString(1, drugnum);
					drugSql.setString(2, drugnum);
					drugSql.setString(3, drugnum);
					res = drugSql.executeQuery();
					
					retval.dbConnDown=false;
					
					if(res!=null) {
						if(!res.next()) {
							retval.drugExists=false;
						} else {
							retval.drugExists=true;
						}
						
						res.beforeFirst();
						
						// Only positive quantities and pending work are added, so NULLs (read by
						// getInt as 0) and negatives are skipped; any row with a non-null position
						// of zero or more marks the drug as in the cabinet.
						while(res.next()) {
							if(res.getInt("quantity") > 0) {
								retval.drugInventory+=res.getInt("quantity");
							}
							
							if(res.getInt("pending_work") > 0) {
								retval.currentDemand+=res.getInt("pending_work");
							}
							
							int iVal = res.getInt("position");
							if((res.wasNull()==false)&&(iVal>=0)){
								if(retval.inCabinet==false) {
									retval.inCabinet=true;
								}
							}
						}
					}
				}
				
			} catch (SQLException ex) {
				// A failure in the probe or drug query reports the connection as down, even if
				// some totals were already added.
				log.error("SQL error occurred.",ex);
				retval.dbConnDown=true;
			} catch (Exception e) {
				log.error("Unhandled Exception occurred.",e);
				retval.dbConnDown=true;
			}
		}

		return retval;
	}
}
