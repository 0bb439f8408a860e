package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.Globals;

import freemarker.template.SimpleSequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import java.math.BigDecimal;
import java.sql.Types;

import org.apache.log4j.Logger;

public class OrderRequest implements Globals {
	static Logger log;
	public String rxNumber="";
	public String quantity;
	public String urgency;
	public String fillInstance;
	public String days;
	public String daw;
	public String prn;
	public String totalRefills;
	public ArrayList<Sig> sigs;
	public Date enteredDate;
	public Date verifiedDate;
	public Date firstDispensedDate;
	public Date rxStartDate;
	public String enteringDevice="";
	public Date rxExpirationDate;
	public Date timeReceived;
	public String reqAction="";
	public String priorRxNumber;
	public ArrayList<OtherField> otherFields;
	public ArrayList<ActionLog> actionMessages;
	public ArrayList<LabelSort> batchSortParams;
	public ArrayList<PackQuantity> packQuantities;
	public ArrayList<RxSort> rxSortParams;
	public Patient ordPatient;
	public Provider ordProvider;
	public Drug ordDrug;
	public Staff entryPerson;
	public Staff verifiedPerson;
	public Date orderDate;
	public String labelIfNotFill="False";
	public String numContainers;
	public String pillsPerContainer;
	public String cycleFill="False";
	public String monthEndType="EOM";
	public String pillsPerBlister="1";
	public String pillsPerDose="1";
	public String resultAction="0";
	public String printAll="False";
	public String batchScript="False";
	public String ignorePrevious="False";
	public String numLabels;
	public String bypassPrinter;
	public String requestPerCard="False";
	public String newRx="True";
	public String facilityId;
	public String facilityName;
	public String labelDrugName;
	public String labelGenericName;
	public String labelManufacturer;
	public String labelShape;
	public String labelColor;
	public String labelImprint1;
	public String labelImprint2;
	public Date releaseTimestamp;
	public String onDemandRx="True";

	private Connection dbConnection;
	
	private int ordId;

	/**
	 * Constructor
	 */
	public OrderRequest(Connection conn) {
		log=Logger.getLogger(this.getClass().getName());
		this.dbConnection=conn;
		this.ordPatient=new Patient();
		this.ordProvider=new Provider();
		this.ordDrug=new Drug();
		this.verifiedPerson=new Staff();
		this.entryPerson=new Staff();
		this.reqAction="F";
		this.sigs=new ArrayList<Sig>();
		this.otherFields=new ArrayList<OtherField>();
		this.actionMessages=new ArrayList<ActionLog>();
		this.batchSortParams=new ArrayList<LabelSort>();
		this.packQuantities=new ArrayList<PackQuantity>();
		this.rxSortParams=new ArrayList<RxSort>();
	}
	
	/**
	 * get order trx id
	 * @return i.e. The order trxid
	 */
	public int getOrderTrxid() {
		return this.ordId;
	}
	
	/**
	 * change database connection
	 * @param conn i.e. DataBase Connection
	 */
	public void changeDbConn(Connection conn) {
		this.dbConnection=conn;
	}
	
	/**
	 * Commit this order request to the interface tables via dbConnection
	 * @return the success or failure of the commit
	 */
	public boolean commit(){
		try {
			//build query
			Statement sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
			        ResultSet.CONCUR_READ_ONLY);
			String query="INSERT INTO rxtranslator.vw_orders (trxid,rx_number,quantity,order_urgency,fill_instance," +
					"days,daw,prn,total_refills,entered_date,verified_date," +
					"first_dispensed_date," +
					"entering_device,rx_expiration_date," +
					"time_received,prior_rx_number,requested_action," +
					"label_if_not_fill,num_containers,pills_per_container,rx_start_date," +
					"cycle_fill,month_end_type,result_action," +
					"pills_per_blister,pills_per_dose,print_all," +
					"batch_script,ignore_previous,num_labels," +
					"bypass_printer,request_per_card,new_rx," +
					"facility_id,facility_name,release_timestamp," +
					"on_demand_rx," +
					"drug_number,drug_name,strength," +
					"unit,dosage_form,prescribed_drug_name," +
					"manufacturer,schedule,imprint_front," +
					"imprint_back,color,shape," +
					"flavor,generic_name,alternate_id," +
					"account_number,pat_first_name," +
					"pat_middle_name,pat_last_name," +
					"pat_suffix,ssn,birth_date," +
					"sex,pat_street,pat_city," +
					"pat_state,pat_zip,pat_phone," +
					"dea_number,doc_first_name,doc_middle_name," +
					"doc_last_name,doc_suffix," +
					"degree,facility,doc_street," +
					"doc_city,doc_state,doc_zip," +
					"doc_phone," +
					"entered_first_name," +
					"entered_middle_name,entered_last_name," +
					"entered_user_id," +
					"entered_initials," +
					"verified_first_name," +
					"verified_middle_name," +
					"verified_last_name," +
					"verified_user_id," +
					"verified_initials" +
					") VALUES (DEFAULT,";
			query+=SqlFormatFuncs.convStringToSql(this.rxNumber)+",";
			query+=SqlFormatFuncs.convStringToSqlFloat(this.quantity)+",";
			query+=SqlFormatFuncs.convStringToSqlInt(this.urgency)+",";
			query+=SqlFormatFuncs.convStringToSqlInt(this.fillInstance)+",";
			query+=SqlFormatFuncs.convStringToSqlInt(this.days)+",";
			query+=SqlFormatFuncs.convStringToSqlBool(this.daw)+",";
			query+=SqlFormatFuncs.convStringToSqlBool(this.prn)+",";
			query+=SqlFormatFuncs.convStringToSqlInt(this.totalRefills)+",";
			query+=SqlFormatFuncs.convDateToString(this.enteredDate,"yyyy-MM-dd HH:mm:ss.SSS")+",";
			query+=SqlFormatFuncs.convDateToString(this.verifiedDate,"yyyy-MM-dd HH:mm:ss.SSS")+",";
			query+=SqlFormatFuncs.convDateToString(this.firstDispensedDate,"yyyy-MM-dd HH:mm:ss.SSS")+",";
			query+=SqlFormatFuncs.convStringToSql(this.enteringDevice)+",";
			query+=SqlFormatFuncs.convDateToString(this.rxExpirationDate,"yyyy-MM-dd")+",";
			query+=SqlFormatFuncs.convDateToString(this.timeReceived,"yyyy-MM-dd HH:mm:ss.SSS")+",";
			query+=SqlFormatFuncs.convStringToSql(this.priorRxNumber)+",";
			query+=SqlFormatFuncs.convStringToSql(this.reqAction)+",";
			query+=SqlFormatFuncs.convStringToSqlBool(this.labelIfNotFill)+",";
			query+=SqlFormatFuncs.convStringToSqlInt(this.numContainers)+",";
			query+=SqlFormatFuncs.convStringToSqlInt(this.pillsPerContainer)+",";
			query+=SqlFormatFuncs.convDateToString(this.rxStartDate,"yyyy-MM-dd HH:mm:ss.SSS")+",";
			query+=SqlFormatFuncs.convStringToSqlBool(this.cycleFill)+",";
			query+=SqlFormatFuncs.convStringToSql(this.monthEndType)+",";
			query+=SqlFormatFuncs.convStringToSqlInt(this.resultAction)+",";
			query+=SqlFormatFuncs.convStringToSqlInt(this.pillsPerBlister)+",";
			query+=SqlFormatFuncs.convStringToSqlInt(this.pillsPerDose)+",";
			query+=SqlFormatFuncs.convStringToSqlBool(this.printAll)+",";
			query+=SqlFormatFuncs.convStringToSqlBool(this.batchScript)+",";
			query+=SqlFormatFuncs.convStringToSqlBool(this.ignorePrevious)+",";
			query+=SqlFormatFuncs.convStringToSqlInt(this.numLabels)+",";
			query+=SqlFormatFuncs.convStringToSql(this.bypassPrinter)+",";
			query+=SqlFormatFuncs.convStringToSqlBool(this.requestPerCard)+",";
			query+=SqlFormatFuncs.convStringToSqlBool(this.newRx)+",";
			query+=SqlFormatFuncs.convStringToSql(this.facilityId)+",";
			query+=SqlFormatFuncs.convStringToSql(this.facilityName)+",";
			query+=SqlFormatFuncs.convDateToString(this.releaseTimestamp,"yyyy-MM-dd HH:mm:ss.SSS")+",";
			query+=SqlFormatFuncs.convStringToSqlBool(this.onDemandRx)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.drugNumber)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.drugName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.strength)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.unit)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.dosageForm)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.prescribedDrugName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.manufacturer)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.schedule)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.imprintFront)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.imprintBack)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.drugColor)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.drugShape)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.drugFlavor)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.genericName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordDrug.alternateId)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patAccountNum)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patFirstName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patMiddleName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patLastName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patSuffix)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patSSN)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patBirthDate)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patSex)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patStreetAddress)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patCity)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patState)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patZip)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordPatient.patPhone)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docDEANumber)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docFirstName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docMiddleName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docLastName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docSuffix)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docDegree)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docFacility)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docStreetAddress)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docCity)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docState)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docZip)+",";
			query+=SqlFormatFuncs.convStringToSql(this.ordProvider.docPhone)+",";
			query+=SqlFormatFuncs.convStringToSql(this.entryPerson.firstName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.entryPerson.middleName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.entryPerson.lastName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.entryPerson.userID)+",";
			query+=SqlFormatFuncs.convStringToSql(this.entryPerson.initials)+",";
			query+=SqlFormatFuncs.convStringToSql(this.verifiedPerson.firstName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.verifiedPerson.middleName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.verifiedPerson.lastName)+",";
			query+=SqlFormatFuncs.convStringToSql(this.verifiedPerson.userID)+",";
			query+=SqlFormatFuncs.convStringToSql(this.verifiedPerson.initials)+")";
			
			//commit order request
			log.debug("Commit rx to interface.orders. Query="+query);
			sql.executeUpdate(query);
			log.debug("The commit to interface.orders worked.");
			
			//get the last order commited id
			this.ordId=0;
			query="SELECT currval('interface.orders_trxid_seq'::regclass) AS ordid";
			ResultSet res = sql.executeQuery(query);
			if (res!=null && res.next())
				this.ordId=res.getInt("ordid");
			log.debug("current trxid is "+String.valueOf(ordId));
			
			if(this.ordId>0) {
				//commit the subitems
				if (!this.ordDrug.warnLabels.isEmpty()) {
			    	//iterate through the warn labels, and insert each one
					for (int i=0;i<this.ordDrug.warnLabels.size();i++) {
						WarnLabel myWarnLabel=this.ordDrug.warnLabels.get(i);
						query="INSERT INTO rxtranslator.vw_warn_labels (order_trxid,short_name,full_text,image_identifier) VALUES ("+
							String.valueOf(this.ordId)+","+
							SqlFormatFuncs.convStringToSql(myWarnLabel.labelName)+","+
							SqlFormatFuncs.convStringToSql(myWarnLabel.labelText)+","+
							SqlFormatFuncs.convStringToSql(myWarnLabel.imageId)+")";
						log.debug("Commit warning labels to interface.orders. Query="+query);
						sql.executeUpdate(query);
					}
				}
				if (!this.otherFields.isEmpty()) {
			    	//iterate through the other fields, add subitem to query
					for (int i=0;i<this.otherFields.size();i++) {
						OtherField myOtherField=this.otherFields.get(i);
						query="INSERT INTO interface.other_fields (id,order_trxid,field_name,field_value,pack_card_value) VALUES (DEFAULT,"+
							String.valueOf(this.ordId)+","+
							SqlFormatFuncs.convStringToSql(myOtherField.fieldName)+","+
							SqlFormatFuncs.convStringToSql(myOtherField.fieldValue)+",?)";
						log.debug("Commit other fields to interface.orders. Query="+query);
						PreparedStatement othStmt=dbConnection.prepareStatement(query);
						try {
							setNumber(othStmt, 1, myOtherField.packCard);
							othStmt.executeUpdate();
						} finally {
							othStmt.close();
						}
					}
				}
				if (!this.actionMessages.isEmpty()) {
			    	//iterate through the action messages, add subitem to query
					for (int i=0;i<this.actionMessages.size();i++) {
						ActionLog myActionMsg=this.actionMessages.get(i);
						query="INSERT INTO interface.action_log (id,order_trxid,action_message) VALUES (DEFAULT,"+
							String.valueOf(this.ordId)+","+
							SqlFormatFuncs.convStringToSql(myActionMsg.actionMessage)+")";
						log.debug("Commit action log message to interface.orders. Query="+query);
						sql.executeUpdate(query);
					}
				}
				
				if (!this.sigs.isEmpty()) {
					for (int i=0;i<this.sigs.size();i++) {
						Sig mySig=this.sigs.get(i);
						query="INSERT INTO interface.sigs ("+
								"id, "+
								"order_trxid, "+
								"language_id_ptr, "+
								"sig_text, "+
								"sig_number, "+
								"sig_code, "+
								"admin_schedule, "+
								"hoa, "+
								"num_labels, "+
								"qty_per_dose, "+
								"qty_per_day) "+
							"VALUES (DEFAULT, "+
							String.valueOf(this.ordId)+","+
							"1,"+
							SqlFormatFuncs.convStringToSql(mySig.sigText)+","+
							String.valueOf(i+1)+","+
							SqlFormatFuncs.convStringToSql(mySig.sigCode)+","+
							SqlFormatFuncs.convStringToSql(mySig.adminSchedule)+","+
							SqlFormatFuncs.convStringToSql(mySig.hoa)+","+
							String.valueOf(mySig.numLabels)+","+
							String.valueOf(mySig.qtyPerDose)+","+
							String.valueOf(mySig.qtyPerDay)+")";
						log.debug("Commit multiple sig to interface.sigs. Query="+query);
						sql.executeUpdate(query);
					}
				}
				
				if (!this.batchSortParams.isEmpty()) {
		    		for (int i=0;i<this.batchSortParams.size();i++) {
		    			LabelSort mySort=this.batchSortParams.get(i);
		    			query="INSERT INTO interface.label_sort (" +
		    					"id, " +
		    					"order_trxid, " +
		    					"field_name," +
		    					"\tfield_value, " +
		    					"field_order, " +
		    					"ascending_sort) " +
		    					"VALUES(DEFAULT, " +
		    						String.valueOf(this.ordId)+","+
		    						SqlFormatFuncs.convStringToSql(mySort.fieldName)+"," +
		    						SqlFormatFuncs.convStringToSql(mySort.fieldValue)+","+
		    						String.valueOf(mySort.fieldOrder)+","+
		    						SqlFormatFuncs.convBoolToString(mySort.ascendingSort)+
		    					")";
		    			log.debug("Commit label sort item to interface.label_sort. Query="+query);
		    			sql.executeUpdate(query); 
		    		}
		    	}
				
				if (!this.rxSortParams.isEmpty()) {
		    		for (int i=0;i<this.rxSortParams.size();i++) {
		    			RxSort myRxSort=this.rxSortParams.get(i);
		    			query="INSERT INTO interface.rx_sort (" +
		    					"id, " +
		    					"order_trxid, " +
		    					"rx_sort_field, " +
		    					"rx_sort_value, " +
		    					"pack_card_value) " +
		    					"VALUES(DEFAULT, " +
		    					String.valueOf(this.ordId)+","+
		    					SqlFormatFuncs.convStringToSql(myRxSort.rxSortField)+"," +
		    					SqlFormatFuncs.convStringToSql(myRxSort.rxSortValue)+",?)";
		    			log.debug("Commit rx sort item to interface.rx_sort. Query="+query);
		    			PreparedStatement rxSortStmt=dbConnection.prepareStatement(query);
		    			try {
		    				setNumber(rxSortStmt, 1, myRxSort.packCard);
		    				rxSortStmt.executeUpdate();
		    			} finally {
		    				rxSortStmt.close();
		    			}
		    		}
		    	}
				
				if (!this.packQuantities.isEmpty()) {
		    		for (int i=0;i<this.packQuantities.size();i++) {
		    			PackQuantity myPack=this.packQuantities.get(i);
		    			query="INSERT INTO interface.pack_quantity (" +
		    					"id, " +
		    					"order_trxid, " +
		    					"card_number, " +
		    					"number_pills, " +
		    					"pills_per_blister, " +
		    					"start_day, " +
		    					"admin_time, " +
		    					"sig_number) " +
		    					"VALUES (DEFAULT, " +
		    					String.valueOf(this.ordId)+",?,?,?,?,"+
		    					SqlFormatFuncs.convStringToSql(myPack.adminTime)+",?)";
		    			log.debug("Commit pack quantity to interface.pack_quantity. Query="+query);
		    			PreparedStatement packStmt=dbConnection.prepareStatement(query);
		    			try {
		    				setNumber(packStmt, 1, myPack.packNumber);
		    				setNumber(packStmt, 2, myPack.packQuantity);
		    				setNumber(packStmt, 3, myPack.packPillsPerBlister);
		    				setNumber(packStmt, 4, myPack.startDay);
		    				setNumber(packStmt, 5, myPack.sigNumber);
		    				packStmt.executeUpdate();
		    			} finally {
		    				packStmt.close();
		    			}
		    		}
		    	}
				
				//Now update order_status
				query="UPDATE interface.orders SET order_status = "+
					"(SELECT id FROM interface.lu_order_status "+
					"WHERE order_status_description = 'Initial Processing Done') "+
					"WHERE trxid = "+String.valueOf(this.ordId);	
				log.debug("Setting order "+String.valueOf(this.ordId)+" to Record Received.");
				sql.executeUpdate(query);
			}		
			
			return true;
			
		} catch (SQLException ex) {
			//handle any errors
			log.error("SQL Error occurred.",ex);
			return false;
		} catch (Exception e) {
			log.error("Unexpected Error.",e);
			return false;
		}
		
	}
	/**
	 * load the OrderRequest details from the dbResponse
	 * @param res
	 * @return Success or failure of retrieval
	 */
	private boolean loadProperties(ResultSet res) {
		try {
			//load order_requests and sub-items
			this.rxNumber=res.getString("rx_number");
			//Use NumberFormat to format the quantity with no trailing zeros
			NumberFormat formatter = new DecimalFormat("0.##");
			this.quantity=formatter.format(res.getFloat("quantity"));
			this.urgency=String.valueOf(res.getInt("order_urgency"));
			this.fillInstance=String.valueOf(res.getInt("fill_instance"));
			this.days=String.valueOf(res.getInt("days"));
			this.daw=SqlFormatFuncs.convBoolToString(res.getBoolean("daw"));
			this.prn=SqlFormatFuncs.convBoolToString(res.getBoolean("prn"));
			this.totalRefills=String.valueOf(res.getInt("total_refills"));
			this.enteredDate=res.getTimestamp("entered_date");
			this.verifiedDate=res.getTimestamp("verified_date");
			this.firstDispensedDate=res.getDate("first_dispensed_date");
			this.enteringDevice=res.getString("entering_device");
			this.rxExpirationDate=res.getDate("rx_expiration_date");
			this.timeReceived=res.getTimestamp("time_received");
			this.priorRxNumber=res.getString("prior_rx_number");
			this.reqAction=res.getString("requested_action");
			this.labelIfNotFill=SqlFormatFuncs.convBoolToString(res.getBoolean("label_if_not_fill"));
			this.numContainers=String.valueOf(res.getInt("num_containers"));
			this.pillsPerContainer=String.valueOf(res.getInt("pills_per_container"));
			this.rxStartDate=res.getTimestamp("rx_start_date");
			this.cycleFill=SqlFormatFuncs.convBoolToString(res.getBoolean("cycle_fill"));
			this.monthEndType=res.getString("month_end_type");
			this.resultAction=String.valueOf(res.getInt("result_action"));
			this.pillsPerBlister=String.valueOf(res.getInt("pills_per_blister"));
			this.pillsPerDose=String.valueOf(res.getInt("pills_per_dose"));
			this.printAll=SqlFormatFuncs.convBoolToString(res.getBoolean("print_all"));
			this.batchScript=SqlFormatFuncs.convBoolToString(res.getBoolean("batch_script"));
			this.ignorePrevious=SqlFormatFuncs.convBoolToString(res.getBoolean("ignore_previous"));
			this.numLabels=String.valueOf(res.getInt("num_labels"));
			this.bypassPrinter=res.getString("bypass_printer");
			this.requestPerCard=SqlFormatFuncs.convBoolToString(res.getBoolean("request_per_card")); 
			this.newRx=SqlFormatFuncs.convBoolToString(res.getBoolean("new_rx"));
			this.facilityId=res.getString("facility_id");
			this.facilityName=res.getString("facility_name"); 
			this.releaseTimestamp=res.getTimestamp("release_timestamp");
			this.onDemandRx=SqlFormatFuncs.convBoolToString(res.getBoolean("on_demand_rx"));
			
			this.ordDrug.drugNumber=res.getString("drug_number");
			this.ordDrug.drugName=res.getString("drug_name");
			this.ordDrug.strength=res.getString("strength");
			this.ordDrug.unit=res.getString("unit");
			this.ordDrug.dosageForm=res.getString("dosage_form");
			this.ordDrug.prescribedDrugName=res.getString("prescribed_drug_name");
			this.ordDrug.manufacturer=res.getString("manufacturer");
			this.ordDrug.schedule=res.getString("schedule");
			this.ordDrug.imprintFront=res.getString("imprint_front");						
			this.ordDrug.imprintBack=res.getString("imprint_back");
			this.ordDrug.drugColor=res.getString("color");
			this.ordDrug.drugShape=res.getString("shape");
			this.ordDrug.drugFlavor=res.getString("flavor");
			this.ordDrug.genericName=res.getString("generic_name");
			this.ordDrug.alternateId=res.getString("alternate_id");
			
			this.ordPatient.patAccountNum=res.getString("account_number");
			this.ordPatient.patFirstName=res.getString("pat_first_name");
			this.ordPatient.patMiddleName=res.getString("pat_middle_name");
			this.ordPatient.patLastName=res.getString("pat_last_name");
			this.ordPatient.patSuffix=res.getString("pat_suffix");
			this.ordPatient.patSSN=res.getString("ssn");
			this.ordPatient.patBirthDate=res.getString("birth_date");
			this.ordPatient.patSex=res.getString("sex");
			this.ordPatient.patStreetAddress=res.getString("pat_street");
			this.ordPatient.patCity=res.getString("pat_city");
			this.ordPatient.patState=res.getString("pat_state");
			this.ordPatient.patZip=res.getString("pat_zip");
			this.ordPatient.patPhone=res.getString("pat_phone");
			
			this.ordProvider.docDEANumber=res.getString("dea_number");
			this.ordProvider.docFirstName=res.getString("doc_first_name");
			this.ordProvider.docMiddleName=res.getString("doc_middle_name");
			this.ordProvider.docLastName=res.getString("doc_last_name");
			this.ordProvider.docSuffix=res.getString("doc_suffix");
			this.ordProvider.docDegree=res.getString("degree");
			this.ordProvider.docFacility=res.getString("facility");						
			this.ordProvider.docStreetAddress=res.getString("doc_street");
			this.ordProvider.docCity=res.getString("doc_city");
			this.ordProvider.docState=res.getString("doc_state");
			this.ordProvider.docZip=res.getString("doc_zip");
			this.ordProvider.docPhone=res.getString("doc_phone");
			
			this.entryPerson.firstName=res.getString("entered_first_name");
			this.entryPerson.middleName=res.getString("entered_middle_name");
			this.entryPerson.lastName=res.getString("entered_last_name");
			this.entryPerson.userID=res.getString("entered_user_id");
			this.entryPerson.initials=res.getString("entered_initials");
			this.verifiedPerson.firstName=res.getString("verified_first_name");
			this.verifiedPerson.middleName=res.getString("verified_middle_name");
			this.verifiedPerson.lastName=res.getString("verified_last_name");
			this.verifiedPerson.userID=res.getString("verified_user_id");
			this.verifiedPerson.initials=res.getString("verified_initials");
			
			Statement sql = this.dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
			        ResultSet.CONCUR_READ_ONLY);
			//get the sigs for the order
			String query="SELECT * FROM interface.sigs WHERE order_trxid = "+res.getInt("trxid")+
					" ORDER BY sig_number ASC";
			ResultSet subSet=sql.executeQuery(query);
			if (subSet!=null){
				while(subSet.next()) {
					 Sig tmpSig=new Sig();
					 tmpSig.sigLanguageId=subSet.getInt("language_id_ptr");
					 tmpSig.sigText=subSet.getString("sig_text");
					 tmpSig.sigCode=subSet.getString("sig_code");
					 tmpSig.sigNumber=subSet.getInt("sig_number");
					 tmpSig.adminSchedule=subSet.getString("admin_schedule");
					 tmpSig.hoa=subSet.getString("hoa");
					 tmpSig.numLabels=subSet.getInt("num_labels");
					 tmpSig.qtyPerDose=subSet.getFloat("qty_per_dose");
					 tmpSig.qtyPerDay=subSet.getFloat("qty_per_day");
					 sigs.add(tmpSig);
				}
			} 
			subSet.close();
			//get the other fields for the order
			query="SELECT * FROM interface.other_fields WHERE order_trxid = "+res.getInt("trxid")+" ORDER BY id";
			subSet=sql.executeQuery(query);
			if (subSet!=null){
				while(subSet.next()) {
					 OtherField tmpOth=new OtherField();
					 tmpOth.fieldName=subSet.getString("field_name");
					 tmpOth.fieldValue=subSet.getString("field_value");
					 tmpOth.packCard=subSet.getString("pack_card_value");
					 otherFields.add(tmpOth);
				}
			}
			subSet.close();
			//get the action logs for the order
			query="SELECT * FROM interface.action_log WHERE order_trxid = "+res.getInt("trxid")+" ORDER BY id";
			subSet=sql.executeQuery(query);
			if (subSet!=null){
				while(subSet.next()) {
					ActionLog tmpAct=new ActionLog();
					tmpAct.actionMessage=subSet.getString("action_message");
					actionMessages.add(tmpAct);	
				}
			}
			subSet.close();
			//get the warning labels for the order
			query="SELECT * FROM rxtranslator.vw_warn_labels WHERE order_trxid = "+res.getInt("trxid");
			subSet=sql.executeQuery(query);
			if (subSet!=null){
				while(subSet.next()) {
					 WarnLabel tmpWarn=new WarnLabel();
					 tmpWarn.labelName=subSet.getString("short_name");
					 tmpWarn.labelText=subSet.getString("full_text");
					 tmpWarn.imageId=subSet.getString("image_identifier");
					 this.ordDrug.warnLabels.add(tmpWarn);
				}
			}
			subSet.close();
			//get the batch sort fields
			query="SELECT * FROM interface.label_sort WHERE order_trxid = "+
					res.getInt("trxid")+" ORDER BY field_order ASC";
			subSet=sql.executeQuery(query);
			if (subSet != null) {
				while (subSet.next()) {
					batchSortParams.add(new LabelSort(subSet.getString("field_name"),
						subSet.getString("field_value"),
						subSet.getInt("field_order"),
						subSet.getBoolean("ascending_sort")
					));
				}	
			}
			subSet.close();
			//get the rx sort fields
			query="SELECT * FROM interface.rx_sort WHERE order_trxid = "+
					res.getInt("trxid")+" ORDER BY id";
			subSet=sql.executeQuery(query);
			if (subSet != null) {
				while (subSet.next()) {
					rxSortParams.add(new RxSort(subSet.getString("rx_sort_field"),
						subSet.getString("rx_sort_value"),
						subSet.getString("pack_card_value")
					));
				}	
			}
			subSet.close();
			//retrieve the pack quantites...
			query="SELECT * from interface.pack_quantity WHERE order_trxid = "+
					res.getInt("trxid")+" ORDER BY card_number ASC";
			subSet=sql.executeQuery(query);
			if (subSet != null) {
				while (subSet.next()) {
					packQuantities.add(new PackQuantity(
							subSet.getString("card_number"),
							subSet.getString("number_pills"),
							subSet.getString("pills_per_blister"),
							subSet.getString("start_day"),
							subSet.getString("admin_time"),
							subSet.getString("sig_number")
					));
				}
			}
			subSet.close();
			//finally get the additional drug details from drug_number lookup
			if (this.ordDrug.drugNumber!=null){
				query="SELECT * FROM label_drug_map WHERE drug_number = ?";
				PreparedStatement drugStmt=this.dbConnection.prepareStatement(query,
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				drugStmt.setString(1, this.ordDrug.drugNumber);
				subSet=drugStmt.executeQuery();
				if ((subSet != null) && (subSet.next())) {
					this.labelDrugName=subSet.getString("label_drug_name");
					this.labelGenericName=subSet.getString("generic_name");
					this.labelManufacturer=subSet.getString("manufacturer");
					this.labelShape=subSet.getString("shape");
					this.labelColor=subSet.getString("color");
					this.labelImprint1=subSet.getString("imprint1");
					this.labelImprint2=subSet.getString("imprint2");
				}
				subSet.close();
			}
		} catch (SQLException ex) {
			//handle any errors
			log.error("SQL Error occurred.",ex);
			return false;
		} catch (Exception e) {
			log.error("Unexpected Error.",e);
			return false;
		}
		
		return true;
	}
	/**
	 * get the OrderRequest details from the database
	 * @param orderTrxid i.e. order trx id
	 * @return Success or failure of retrieval
	 */
	public boolean getOrderRequest(int orderTrxid) {
		try {
			Statement sql = this.dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
			        ResultSet.CONCUR_READ_ONLY);
			String query="SELECT * FROM rxtranslator.vw_orders WHERE trxid = "+String.valueOf(orderTrxid);
			ResultSet res = sql.executeQuery(query);
			if (res==null) return false;
			if (res.next()) {
				if (loadProperties(res)) return true;
				else return false;
			}
			return false;
		} catch (SQLException ex) {
			//handle any errors
			log.error("SQL Error occurred.",ex);
			return false;
		} catch (Exception e) {
			log.error("Unexpected Error.",e);
			return false;
		}
	}
	/**
	 * get the OrderRequest Test Data (used for demo/sample label)
	 */
	public void loadTestLabelData() {
		//Load test label data into this order
		this.rxNumber="8675309";
		this.quantity="30";
		this.urgency="1";
		this.fillInstance="01";
		this.days="30";
		this.daw="N";
		this.prn="N";
		this.totalRefills="0";

		Sig testSig=new Sig();
		testSig.sigText="TAKE AS NEEDED";
		this.sigs.add(testSig);

		this.enteredDate=new Date();
		this.verifiedDate=new Date();
		this.firstDispensedDate=new Date();
		this.enteringDevice="TTY123";
		//Date +1 year (we add 365 days to now)
		Calendar cal=Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, 365);
		this.rxExpirationDate=cal.getTime();
		this.timeReceived=new Date();
		this.reqAction="F";
		this.priorRxNumber="";

		this.orderDate=new Date();

		this.ordPatient.patAccountNum="PT12345";
		this.ordPatient.patBirthDate="01/01/1940";
		this.ordPatient.patCity="Anytown";
		this.ordPatient.patFirstName="John";
		this.ordPatient.patLastName="Doe";
		this.ordPatient.patMiddleName="";
		this.ordPatient.patPhone="(318) 555-1234";
		this.ordPatient.patSSN="444-55-6789";
		this.ordPatient.patSex="M";
		this.ordPatient.patState="LA";
		this.ordPatient.patStreetAddress="1234 Main St.";
		this.ordPatient.patSuffix="";
		this.ordPatient.patZip="71234";

		this.ordProvider.docCity="Everytown";
		this.ordProvider.docDEANumber="DC54321";
		this.ordProvider.docDegree="M.D.";
		this.ordProvider.docFacility="General Hospital";
		this.ordProvider.docFirstName="Benjamin";
		this.ordProvider.docLastName="Casey";
		this.ordProvider.docMiddleName="";
		this.ordProvider.docPhone="(318) 555-4321";
		this.ordProvider.docState="LA";
		this.ordProvider.docStreetAddress="4321 State Blvd.";
		this.ordProvider.docSuffix="";
		this.ordProvider.docZip="74321";

		this.ordDrug.dosageForm="CAP";
		this.ordDrug.drugColor="Red";
		this.ordDrug.drugFlavor="Sweet";
		this.ordDrug.drugName="Jelly Bean 30 MG";
		this.ordDrug.drugNumType="1";
		this.ordDrug.drugNumber="00000000400";
		this.ordDrug.drugShape="Oblong";
		this.ordDrug.genericName="Gelatin";
		this.ordDrug.prescribedDrugName="Jelly Bean 30 MG";
		this.ordDrug.imprintBack="";
		this.ordDrug.imprintFront="";
		this.ordDrug.manufacturer="Candy Maker";
		this.ordDrug.schedule="";
		this.ordDrug.strength="30";
		this.ordDrug.unit="MG";

		this.entryPerson.firstName="Randall";
		this.entryPerson.initials="RM";
		this.entryPerson.lastName="Murphy";
		this.entryPerson.middleName="";
		this.entryPerson.userID="RM1234";

		this.verifiedPerson.firstName="Monroe";
		this.verifiedPerson.initials="MM";
		this.verifiedPerson.lastName="Milton";
		this.verifiedPerson.middleName="";
		this.verifiedPerson.userID="MM4321";
	}
	/**
	 * get the HashMap representation of this Order
	 * @return HashMap of this Order
	 */
	public HashMap<String,Object> getHashMap(){
		return getHashMap(0);
	}
	/**
	 * get the HashMap representation of this Order with card (i.e. Package Instance)
	 * @param cardInst i.e. package instance
	 * @return HashMap of this Order
	 */
	public HashMap<String,Object> getHashMap(int cardInst) {
		HashMap<String,Object> root=new HashMap<String, Object>();
		
		root.put("HL7Header", "\u000b");
		root.put("HL7SegEnd", "\r");
		root.put("HL7MsgEnd", "\u001c");
		//patient information
		root.put("patFirstName", (this.ordPatient.patFirstName != null) ? this.ordPatient.patFirstName : "");
		root.put("patMiddleName", (this.ordPatient.patMiddleName !=null) ? this.ordPatient.patMiddleName : "");
		root.put("patLastName", (this.ordPatient.patLastName != null) ? this.ordPatient.patLastName : "");
		root.put("patSSN",(this.ordPatient.patSSN != null) ? this.ordPatient.patSSN : "");
		root.put("patBirthDate", (this.ordPatient.patBirthDate != null) ? this.ordPatient.patBirthDate : "");
		root.put("patAcctNum", (this.ordPatient.patAccountNum != null) ? this.ordPatient.patAccountNum : "");
		root.put("patSex", (this.ordPatient.patSex != null) ? this.ordPatient.patSex : "");
		root.put("patStreetAddr", (this.ordPatient.patStreetAddress != null) ? this.ordPatient.patStreetAddress : "");
		root.put("patCity", (this.ordPatient.patCity != null) ? this.ordPatient.patCity : "");
		root.put("patState", (this.ordPatient.patState != null) ? this.ordPatient.patState : "");
		root.put("patZip", (this.ordPatient.patZip != null) ? this.ordPatient.patZip : "");
		root.put("patPhone", (this.ordPatient.patPhone != null) ? this.ordPatient.patPhone : "");
		//doctor information
		root.put("docFirstName", (this.ordProvider.docFirstName != null) ? this.ordProvider.docFirstName : "");
		root.put("docMiddleName", (this.ordProvider.docMiddleName != null) ? this.ordProvider.docMiddleName : "");
		root.put("docLastName", (this.ordProvider.docLastName != null) ? this.ordProvider.docLastName : "");
		root.put("docDegree", (this.ordProvider.docDegree != null) ? this.ordProvider.docDegree : "");
		root.put("docDEA", (this.ordProvider.docDEANumber != null) ? this.ordProvider.docDEANumber : "");
		root.put("docFacility", (this.ordProvider.docFacility != null) ? this.ordProvider.docFacility : "");
		root.put("docStreetAddr", (this.ordProvider.docStreetAddress != null) ? this.ordProvider.docStreetAddress : "");
		root.put("docCity", (this.ordProvider.docCity != null) ? this.ordProvider.docCity : "");
		root.put("docState", (this.ordProvider.docState != null) ? this.ordProvider.docState : "");
		root.put("docZip", (this.ordProvider.docZip != null) ? this.ordProvider.docZip : "");
		root.put("docPhone", (this.ordProvider.docPhone != null) ? this.ordProvider.docPhone : "");
		//drug information		
		root.put("drugNumber",(this.ordDrug.drugNumber != null) ? this.ordDrug.drugNumber : "");
		
		//This next chunk creates a formatted drug number value, and does error handling for
		//incorrect lengths, which may result in errors in the drug label.
		String drugNumberFmt="";
		
		//create the labeler code section
		if (this.ordDrug.drugNumber != null) {
			if (this.ordDrug.drugNumber.length()>=9) {
				String labeler = this.ordDrug.drugNumber.substring(0, 5);
				drugNumberFmt+=labeler+"-";
				String productCode = this.ordDrug.drugNumber.substring(5, 9);
				drugNumberFmt+=productCode;
			}
			if (this.ordDrug.drugNumber.length()>=11) {
				String packageCode = this.ordDrug.drugNumber.substring(9, 11);
				drugNumberFmt+="-"+packageCode;
			} else drugNumberFmt+="-XX";
		}

		
		//Finally, create the fully formatted drug number!
		root.put("drugNumberFormatted", (drugNumberFmt != null) ? drugNumberFmt : "");
		
		root.put("drugNumberType", (this.ordDrug.drugNumType != null) ? this.ordDrug.drugNumType : "");
		root.put("drugName",(this.ordDrug.drugName != null) ? this.ordDrug.drugName : "");
		root.put("drugGenericName",(this.ordDrug.genericName != null) ? this.ordDrug.genericName : "");
		root.put("drugPrescribedName",(this.ordDrug.prescribedDrugName != null) ? this.ordDrug.prescribedDrugName : "");
		root.put("drugManufacturer",(this.ordDrug.manufacturer != null) ? this.ordDrug.manufacturer : "");
		root.put("drugImprintFront", (this.ordDrug.imprintFront != null) ? this.ordDrug.imprintFront: "");
		root.put("drugImprintBack", (this.ordDrug.imprintBack != null) ? this.ordDrug.imprintBack: "");
		root.put("drugStrength",(this.ordDrug.strength != null) ? this.ordDrug.strength : "");
		root.put("drugUnit",(this.ordDrug.unit != null) ? this.ordDrug.unit : "");
		root.put("drugDosage",(this.ordDrug.dosageForm != null) ? this.ordDrug.dosageForm : "");
		root.put("drugSchedule",(this.ordDrug.schedule != null) ? this.ordDrug.schedule : "");
		root.put("drugColor",(this.ordDrug.drugColor != null) ? this.ordDrug.drugColor : "");
		root.put("drugShape", (this.ordDrug.drugShape != null) ? this.ordDrug.drugShape: "");
		root.put("drugFlavor", (this.ordDrug.drugFlavor != null) ? this.ordDrug.drugFlavor: "");
		root.put("drugAlternateId", (this.ordDrug.alternateId != null) ? this.ordDrug.alternateId: "");
		root.put("fullDrugName", ((this.ordDrug.drugName != null) ? this.ordDrug.drugName+" ":"") 
					+ ((this.ordDrug.strength != null) ? this.ordDrug.strength+" ":"")
					+ ((this.ordDrug.dosageForm != null) ? this.ordDrug.dosageForm+" ":"")
					);
		//warning labels
		for (int i=0;i<this.ordDrug.warnLabels.size();i++) {
			WarnLabel tmpLbl=this.ordDrug.warnLabels.get(i);
			//The labels themselves
			root.put("drugWarnLabel"+String.valueOf(i),(tmpLbl.labelText != null) ? tmpLbl.labelText : "");
			//The images
			root.put("drugWarnLabelImage"+String.valueOf(i),(tmpLbl.imageId != null) ? tmpLbl.imageId : "");
		}
		//other fields
		for (int i=0;i<this.otherFields.size();i++) {
			OtherField tmpOth=this.otherFields.get(i);
			if (cardInst > 0) {
				if (tmpOth.packCard == null || tmpOth.packCard.equals(String.valueOf(cardInst))||tmpOth.packCard.equals("0")) {
					root.put(tmpOth.fieldName,(tmpOth.fieldValue != null) ? tmpOth.fieldValue : "");
				}
			} else {
				root.put(tmpOth.fieldName,(tmpOth.fieldValue != null) ? tmpOth.fieldValue : "");
			}
		}
		
		//order request specific
		root.put("urgency", (this.urgency != null) ? this.urgency : "");
		root.put("refillInstance", (this.fillInstance != null) ? this.fillInstance : "");
		root.put("orderDate",(this.orderDate != null) ? this.orderDate : "");
		root.put("rxnumber", (this.rxNumber != null) ? this.rxNumber : "");
		root.put("quantity", (this.quantity != null) ? this.quantity : "");
		root.put("days", (this.days != null) ? this.days : "");
		root.put("DAW", (this.daw != null) ? this.daw : "");
		root.put("refills", (this.totalRefills != null) ? this.totalRefills : "");
		root.put("refillsLeft",(this.totalRefills != null && this.fillInstance != null) ? 
				String.valueOf(Integer.valueOf(this.totalRefills)-Integer.valueOf(this.fillInstance)) : "" );
		
		if (cardInst > 0) {
			//if we have packQuantities, apply necessary logic to properly index.
			if (this.packQuantities.size()>0) {
				int tmpCardInst=cardInst;
				//if card instance is greater than the number of pack quantities, check for circular counting.
				while (tmpCardInst > this.packQuantities.size()) {
					tmpCardInst=tmpCardInst-this.packQuantities.size();
					if (tmpCardInst <=0) {
						tmpCardInst=1;
						break;
					}
				}
				for (int i=0;i<this.packQuantities.size();i++) {
					if (this.packQuantities.get(i).packNumber.equals(String.valueOf(tmpCardInst))) {	
						root.put("cardQuantity",this.packQuantities.get(i).packQuantity);
						root.put("cardHOA",this.packQuantities.get(i).adminTime);
						//now load the sig info for the correct sig
						if (this.sigs.size()>0 && this.packQuantities.get(i).sigNumber != null) {
							boolean sigFound=false;
							for (int j=0;j<this.sigs.size();j++) {
								if (this.packQuantities.get(i).sigNumber.equals(String.valueOf(this.sigs.get(j).sigNumber))) {
									sigFound=true;
									root.put("SIGText", (this.sigs.get(j).sigText != null) ? this.sigs.get(j).sigText : "");
									root.put("SIGcode", (this.sigs.get(j).sigCode != null) ? this.sigs.get(j).sigCode : "");
									root.put("SIGNumber", (this.sigs.get(j).sigNumber > 0) ? String.valueOf(this.sigs.get(j).sigNumber) : "1");
									root.put("SIGAdminSchedule", (this.sigs.get(j).adminSchedule != null) ? this.sigs.get(j).adminSchedule : "");
									root.put("SIGNumLabels", (this.sigs.get(j).numLabels > 0) ? String.valueOf(this.sigs.get(j).numLabels) : "1");
									break;
								}
							}
							//if correct sig is not found, default to first sig
							if (!sigFound) {
								root.put("SIGText", (this.sigs.get(0).sigText != null) ? this.sigs.get(0).sigText : "");
								root.put("SIGcode", (this.sigs.get(0).sigCode != null) ? this.sigs.get(0).sigCode : "");
								root.put("SIGNumber", (this.sigs.get(0).sigNumber > 0) ? String.valueOf(this.sigs.get(0).sigNumber) : "1");
								root.put("SIGAdminSchedule", (this.sigs.get(0).adminSchedule != null) ? this.sigs.get(0).adminSchedule : "");
								root.put("SIGNumLabels", (this.sigs.get(0).numLabels > 0) ? String.valueOf(this.sigs.get(0).numLabels) : "1");
							}
						}
						break;
					}
				}		
			}
			//else - don't populate packquantity info
			//but do populate the first sig info...
			else if (this.sigs.size() > 0) {
				root.put("SIGText", (this.sigs.get(0).sigText != null) ? this.sigs.get(0).sigText : "");
				root.put("SIGcode", (this.sigs.get(0).sigCode != null) ? this.sigs.get(0).sigCode : "");
				root.put("SIGNumber", (this.sigs.get(0).sigNumber > 0) ? String.valueOf(this.sigs.get(0).sigNumber) : "1");
				root.put("SIGAdminSchedule", (this.sigs.get(0).adminSchedule != null) ? this.sigs.get(0).adminSchedule : "");
				root.put("SIGNumLabels", (this.sigs.get(0).numLabels > 0) ? String.valueOf(this.sigs.get(0).numLabels) : "1");
			}
		} 
		//populate just the first sig...
		else {
			if (this.sigs.size() > 0) {
				root.put("SIGText", (this.sigs.get(0).sigText != null) ? this.sigs.get(0).sigText : "");
				root.put("SIGcode", (this.sigs.get(0).sigCode != null) ? this.sigs.get(0).sigCode : "");
				root.put("SIGNumber", (this.sigs.get(0).sigNumber > 0) ? String.valueOf(this.sigs.get(0).sigNumber) : "1");
				root.put("SIGAdminSchedule", (this.sigs.get(0).adminSchedule != null) ? this.sigs.get(0).adminSchedule : "");
				root.put("SIGHoa", (this.sigs.get(0).hoa != null) ? this.sigs.get(0).hoa : "");
				root.put("SIGNumLabels", (this.sigs.get(0).numLabels > 0) ? String.valueOf(this.sigs.get(0).numLabels) : "1");
				//build array of sig lines equal to the number of labels for each sig to print
				//(if there's a number in numLabels)
				SimpleSequence siglist = new SimpleSequence();
				for (int i=0;i<this.sigs.size();i++) {
					for (int j=0;j<this.sigs.get(i).numLabels;j++) {
						siglist.add(this.sigs.get(i).sigText);
					}
				}
				if (siglist.size() > 0) {
					root.put("SigList", siglist);
				}
			} else {
				//don't populate additional sigs...
				root.put("SIGText", "");
			}
			//populate quantities per card for label printing
			if (this.packQuantities.size()>0) {
				//build array of quantity values
				SimpleSequence qtylist = new SimpleSequence();
				for (int i=0;i<this.packQuantities.size();i++) {
					qtylist.add(this.packQuantities.get(i).packQuantity);
				}
				if (qtylist.size()>0) {
					root.put("QtyList",qtylist);
				}
			} 
		}
		root.put("cycleFill", (this.cycleFill != null) ? this.cycleFill : "");
		root.put("monthEndType", (this.monthEndType != null) ? this.monthEndType : "");
		/**
		 * Set up a SimpleDateFormat to MM/dd/yy format.
		 * The Date entries themselves are also put into root unformatted,
		 * so they can be formatted differently elsewhere...
		 */
		Format dateFormatter = new SimpleDateFormat("MM/dd/yy");
		root.put("scriptEnteredDate", (this.enteredDate != null) ? this.enteredDate : "");
		root.put("scriptEnteredDateShort", (this.enteredDate != null) ? dateFormatter.format(this.enteredDate) : "");
		root.put("scriptEnteredByName", ((this.entryPerson.firstName != null) ? this.entryPerson.firstName+" ":"") 
				+ ((this.entryPerson.lastName != null) ? this.entryPerson.lastName : "") );
		root.put("scriptEnteredByInitials", (this.entryPerson.initials != null) ? this.entryPerson.initials:"");
		root.put("scriptVerifiedDate", (this.verifiedDate != null) ? this.verifiedDate : "");
		root.put("scriptVerifiedDateShort", (this.verifiedDate != null) ? dateFormatter.format(this.verifiedDate) : "");
		root.put("scriptFirstDispensedDate", (this.firstDispensedDate != null) ? this.firstDispensedDate : "");
		root.put("scriptFirstDispensedDateShort", (this.firstDispensedDate != null) ? dateFormatter.format(this.firstDispensedDate) : "");
		root.put("scriptVerifiedByName", ((this.verifiedPerson.firstName != null) ? this.verifiedPerson.firstName+" ":"") 
				+ ((this.verifiedPerson.lastName != null) ? this.verifiedPerson.lastName : "") );
		root.put("scriptVerifiedByInitials", (this.verifiedPerson.initials != null) ? this.verifiedPerson.initials : "");
		root.put("enteringDevice", (this.enteringDevice != null) ? this.enteringDevice : "");
		root.put("scriptExpirationDate", (this.rxExpirationDate != null) ? this.rxExpirationDate : "");
		root.put("scriptExpirationDateShort", (this.rxExpirationDate != null) ? dateFormatter.format(this.rxExpirationDate) : "");
		root.put("priorRxNumber",(this.priorRxNumber != null) ? this.priorRxNumber : "");
		root.put("timeReceived",(this.timeReceived != null) ? this.timeReceived : "");
		root.put("timeReceivedShort",(this.timeReceived != null) ? dateFormatter.format(this.timeReceived) : "");
		root.put("timestamp", new java.util.Date());
		root.put("rxStartDate",(this.rxStartDate != null) ? this.rxStartDate : "");
		root.put("rxStartDateShort",(this.rxStartDate != null) ? dateFormatter.format(this.rxStartDate) : "");
		root.put("numLabels",(this.numLabels != null) ? this.numLabels : "");
		root.put("newRx",(this.newRx != null) ? this.newRx : "");
		root.put("facilityId",(this.facilityId != null) ? this.facilityId : "");
		root.put("facilityName",(this.facilityName != null) ? this.facilityName : "");
		root.put("onDemandRx",(this.onDemandRx != null) ? this.onDemandRx : "");
		

		/**
		 * Finally, put the drug details looked up from label_drug_map into the hashmap.
		 */
		root.put("hostLabelDrugName", (this.labelDrugName != null) ? this.labelDrugName : "");
		root.put("hostLabelGenericName", (this.labelGenericName != null) ? this.labelGenericName : "");
		root.put("hostLabelManufacturer", (this.labelManufacturer != null) ? this.labelManufacturer : "");
		root.put("hostLabelShape", (this.labelShape != null) ? this.labelShape : "");
		root.put("hostLabelColor", (this.labelColor != null) ? this.labelColor : "");
		root.put("hostLabelImprintFront", (this.labelImprint1 != null) ? this.labelImprint1 : "");
		root.put("hostLabelImprintBack", (this.labelImprint2 != null) ? this.labelImprint2 : "");
		return root;
	}
	/**
	 * toString representation of this OrderRequest
	 * @return String representation of this OrderRequest
	 */
	@Override
	public String toString() {
		int i;
		String ret="";
		ret+="Rx Number:="+this.rxNumber+"|";
		ret+="Quantity:="+this.quantity+"|";
		ret+="Urgency:="+this.urgency+"|";
		ret+="Fill Instance:="+this.fillInstance+"|";
		ret+="Days:="+this.days+"|";
		ret+="DAW:="+this.daw+"|";
		ret+="PRN:="+this.prn+"|";
		ret+="Total Refills:="+this.totalRefills+"|";
		for (i=0;i<this.sigs.size();i++)
			ret+="Sig"+String.valueOf(i)+":="+this.sigs.get(i).sigText+"|";
		ret+="Entered Date:="+convertDate(this.enteredDate,"MM/dd/yyyy")+"|";
		ret+="Verified Date:="+convertDate(this.verifiedDate,"MM/dd/yyyy")+"|";
		ret+="First Dispensed Date:="+convertDate(this.firstDispensedDate,"MM/dd/yyyy")+"|";
		ret+="Entering Device:="+this.enteringDevice+"|";
		ret+="Rx Expiration Date:="+convertDate(this.rxExpirationDate,"MM/dd/yyyy")+"|";
		ret+="Time Received:="+convertDate(this.timeReceived,"MM/dd/yyyy HH:mm:ss")+"|";
		ret+="Requested Action:="+this.reqAction+"|";
		ret+="Prior Rx Number:="+this.priorRxNumber+"|";
		for (i=0;i<this.otherFields.size();i++)
			ret+="Other Field"+String.valueOf(i)+":="+this.otherFields.get(i).fieldValue+"|";
		
		ret+=this.ordPatient.toString();
		ret+=this.ordProvider.toString();
		ret+=this.ordDrug.toString();
		ret+="Entry Person Details: "+this.entryPerson.toString();
		ret+="Verified Person Details: "+this.verifiedPerson.toString();
		
		return ret;
	}
	/**
	 * Bind a numeric text value to a statement parameter
	 * @param stmt statement to bind to
	 * @param index parameter index
	 * @param value numeric text, or null
	 */
	private static void setNumber(PreparedStatement stmt, int index, String value) throws SQLException {
		if (value == null) stmt.setNull(index, Types.NUMERIC);
		else stmt.setBigDecimal(index, new BigDecimal(value.trim()));
	}
	/**
	 * Convert the input date to a formatted string
	 * @param dte date to convert
	 * @param format String format to follow
	 * @return formatted date, or null if dte is null
	 */
	private String convertDate(Date dte, String format) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(dte);
		} catch (NullPointerException ex) {
			return null;
		}				
	}
}
