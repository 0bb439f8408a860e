package com.lorriren.dosis.rxtranslator.parser;

import com.lorriren.dosis.rxtranslator.Main;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.MessageLogLevel;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.data.ActionLog;
import com.lorriren.dosis.util.data.OrderRequest;
import com.lorriren.dosis.util.data.OtherField;
import com.lorriren.dosis.util.data.Sig;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Parses one fixed-width HBS prescription record into an OrderRequest; each field is read at a
 * fixed character offset, so the record must be at least HBS_MESSAGE_LENGTH characters.
 */
public class HBS implements Globals
{
	/**
	 * Static but assigned in the constructor, so every instance overwrites the same logger.
	 */
	static Logger log;
	
	private OrderRequest ord;
	
	/**
	 * The last field read, first dispensed date, ends at offset 1231, so any shorter record would
	 * make substring throw.
	 */
	private static final int HBS_MESSAGE_LENGTH = 1231;
	
	public static final String HBS_ACK_OK = "00";
	public static final String HBS_NACK_INCOMPLETE = "01";
	public static final String HBS_NACK_MISSING_NDC = "10";
	public static final String HBS_NACK_MISSING_DRUG = "11";
	public static final String HBS_NACK_DATABASE_ERROR = "15";
	
	public static final String HBS_DATE_FORMAT = "yyyyMMdd";
	
	public ParserLibs parseLib;
	
	public HBS()
	{
		log = Logger.getLogger(this.getClass().getName());
		this.parseLib = new ParserLibs();
	}
	
	/**
	 * Returns the record without its leading line feed, or null when it is too short; an empty msg
	 * makes substring(0,1) throw.
	 */
	public String initMessage(String msg)
	{
		String retval = "";
		Format dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS");
		String messageTimestamp = dateFormatter.format(new Date());
		log.log(MessageLogLevel.MESSAGE, messageTimestamp + " $$RAW$$: " + CommHelper.convertFromNonPrintableChars(msg));
		
// First byte is a line feed ( hex 0A ). This should be removed
		if (msg.substring(0,1).equals("\n"))
		{
			// Dropping the line feed shifts every offset back by one, so this must run before the
			// length check and parsing.
			msg = msg.substring(1);
		}
		// retval holds the record with its leading line feed removed.
		retval = msg;
		
		// The length is checked after the line feed is removed, so a 1232-character record
		// starting with a line feed passes as exactly 1231.
		if (msg.length() < HBS_MESSAGE_LENGTH)
		{
// abort processing if the incoming message is shorter than the fixed record length
			log.error("Incomplete message received. Sending incomplete message nack." + " MsgLen=" + String.valueOf(msg.length()));
			retval = null;
		}
		
		return retval;
	}
	
	/**
	 * Returns null when drug name, NDC or Rx number is blank; callers send the matching nack.
	 */
	public OrderRequest parseMessage(String message)
	{
		this.ord = new OrderRequest(Main.db.conn);
		// Default urgency, lowered to "4" later if the sig holds a fraction.
		this.ord.urgency = "1";
		
// Initialize local variables
		
		String bufDate = "";
		
// Date (CCYYMMDD)
		bufDate = ( message.substring(0, 8) ).trim();
		ord.enteredDate = this.parseLib.convStringToDate(bufDate, HBS.HBS_DATE_FORMAT);
// Facility Code
		String facilityCode = ( message.substring(8, 11) ).trim();
		this.ord.otherFields.add( new OtherField("facilityCode", facilityCode));
		this.ord.facilityId = facilityCode;
// Blank
// Drug Name
		this.ord.ordDrug.drugName = ( message.substring(16, 46) ).trim();
		// A field of only spaces trims to empty and counts as missing.
		if ( this.ord.ordDrug.drugName.length() <= 0)
		{
// drug name is missing SEND NACK
			log.error("Drug name missing. Sending missing drug nack.");
			this.ord = null;
			return this.ord;
		}
// NDC Number
		this.ord.ordDrug.drugNumber = ( message.substring(46, 57) ).trim();
		if ( this.ord.ordDrug.drugNumber.length() <= 0)
		{
// ndc is missing SEND NACK
			log.error("Drug number missing. Sending missing ndc nack.");
			this.ord = null;
			return this.ord;
		}
// Blank
// Patient Number
		this.ord.ordPatient.patAccountNum = ( message.substring(62, 70) ).trim();
// Patient Last Name
		this.ord.ordPatient.patLastName = ( message.substring(70, 90) ).trim();
// Patient First Name
		this.ord.ordPatient.patFirstName = ( message.substring(90, 105) ).trim();
// Order Number
		this.ord.rxNumber = this.parseLib.trimLeadingZeros( ( message.substring(105, 113) ).trim() );
		// Checked after leading zeros are stripped, so "00000000" counts as missing.
		if ( this.ord.rxNumber.length() <= 0)
		{
// Rx number is missing SEND NACK
			log.error("Rx number missing. Sending incomplete nack.");
			this.ord = null;
			return this.ord;
		}
		
// Start Date (rx)
		bufDate = ( message.substring(113, 121) ).trim();
		this.ord.rxStartDate = this.parseLib.convStringToDate(bufDate,  HBS.HBS_DATE_FORMAT);
		
// Quantity
		this.ord.quantity = this.parseLib.trimLeadingZeros( ( message.substring(121, 126) ).trim() );
// Days
		this.ord.days = this.parseLib.trimLeadingZeros( ( message.substring(126, 129) ).trim() );
// Prescribing Doctor Last Name
		this.ord.ordProvider.docLastName = ( message.substring(129, 149) ).trim();
// Prescribing Doctor First Name
		this.ord.ordProvider.docFirstName = ( message.substring(149, 164) ).trim();
		
// Verify Initials
		this.ord.verifiedPerson.initials = ( message.substring(164, 167) ).trim();
// Fill Instance
		this.ord.fillInstance = ( message.substring(167, 169) ).trim();
// Instructions
		
		this.ord.sigs.add( new Sig(1, 
								  ( message.substring(169, 369) ).trim() 
								  )
		);
		// Backslashes become slashes first so that "1\2" is also caught by the fraction check
		// below.
		this.ord.sigs.get(0).sigText = this.ord.sigs.get(0).sigText.replace("\\", "/");

		// Any sig containing 1/2, 1/4 or 3/4 still yields an order, but with urgency "4" and an
		// action log entry.
		if ( this.ord.sigs.get(0).sigText.contains("1/2") || this.ord.sigs.get(0).sigText.contains("1/4") || this.ord.sigs.get(0).sigText.contains("3/4"))
		{
// fractional sig, does not get an order request
			this.ord.urgency = "4";
			log.info("Fractional dose found in sig. No order request should be generated." );
            ord.actionMessages.add(  new ActionLog("Fractional dose found in sig.") );
		}
// Abbreviated Facility Name
		String facilityUnit = ( message.substring(369, 372) ).trim();
		this.ord.otherFields.add( new OtherField("facilityUnit", facilityUnit) );
// facility room
		String facilityRoom = ( message.substring(372, 376) ).trim();
		this.ord.otherFields.add( new OtherField("facilityRoom", facilityRoom) );
// facility bed
		String facilityBed = ( message.substring(376, 379) ).trim();
		this.ord.otherFields.add( new OtherField("facilityBed", facilityBed) );
// facility name (nursing home)
		String nursingHome = ( message.substring(379, 409) ).trim();
		this.ord.otherFields.add( new OtherField("nursingHome", nursingHome) );
		this.ord.facilityName = nursingHome;
// Patient Address
		this.ord.ordPatient.patStreetAddress = ( message.substring(409, 434) ).trim();
// Patient City
		this.ord.ordPatient.patCity = ( message.substring(434, 459) ).trim();
// Patient State
		this.ord.ordPatient.patState = ( message.substring(459, 461) ).trim();
// Patient Zip
		this.ord.ordPatient.patZip = ( message.substring(461, 471) ).trim();
//Phone Number
// Facility Formulary Code
// Drug strength
		this.ord.ordDrug.strength = ( message.substring(483, 493) ).trim();
// Drug Generic Name
		this.ord.ordDrug.genericName = ( message.substring(493, 523) ).trim();
// Manufacturer Name
		this.ord.ordDrug.manufacturer = ( message.substring(523, 548) ).trim();
		
// Pill Description
		String pillDescription = (message.substring(548, 638) ).trim();
		// The full description spans 548 to 638, the same range split below into color, shape and
		// imprint.
		this.ord.otherFields.add( new OtherField("pillDescription", pillDescription));
// pill color
		this.ord.ordDrug.drugColor = ( message.substring(548, 578) ).trim();
// pill shape
		this.ord.ordDrug.drugShape = ( message.substring(578, 598) ).trim();
// imprint front
		this.ord.ordDrug.imprintFront = ( message.substring(598, 638) ).trim();
//=========================================================================
// FILLER FIELD - Blank
		
//=========================================================================
// Total Number of Refills
		this.ord.totalRefills = ( message.substring(1038, 1040) ).trim();
// Bill Code
		String billCode = (message.substring(1040, 1043) ).trim();
		this.ord.otherFields.add( new OtherField("billCode", billCode));
//=========================================================================
// FILLER FIELD - BLANK
		
// Store Number
		String storeNumber = ( message.substring(1052, 1057) ).trim();
		this.ord.otherFields.add( new OtherField("storeNumber", storeNumber));
//=========================================================================
// FILLER FIELD - BLANK
// Entry Person Initials
		this.ord.entryPerson.initials = ( message.substring(1098, 1101) ).trim();
//=========================================================================
// FILLER FIELD - BLANK
// Administration Times: these are stored in the hoa field of the sig
		String adminTimes = ( message.substring(1127, 1183) ).trim();
		// Sig 0 always exists here because it is added above.
		this.ord.sigs.get(0).hoa = adminTimes;
// Narcotic Flag
		String narcoticFlag = ( message.substring(1183, 1184) );
		this.ord.otherFields.add( new OtherField("narcoticFlag", narcoticFlag) );
// Patient Middle Initial
		this.ord.ordPatient.patMiddleName = ( message.substring(1184, 1185) );
// RX Barcode
		String rxBarcode = ( message.substring(1185, 1196) ).trim();
		this.ord.otherFields.add( new OtherField("rxBarcode", rxBarcode) );
// Facility Account
		String facilityAccount = ( message.substring(1196, 1210) ).trim();
		this.ord.otherFields.add( new OtherField("facilityAcct", facilityAccount) );
// Split Sig Flag 
		String splitSig = ( message.substring(1210, 1211) );
		this.ord.otherFields.add( new OtherField("splitSig", splitSig) );
// HOA Code 1
		String hoaCode1 = ( message.substring(1211, 1217) ).trim();
		this.ord.otherFields.add( new OtherField("hoaCode1", hoaCode1) );
// HOA Code 2
		String hoaCode2 = ( message.substring(1217, 1223) ).trim();
		this.ord.otherFields.add( new OtherField("hoaCode2", hoaCode2) );
// First Dispensed Date
		bufDate = ( message.substring(1223, 1231) ).trim();
		this.ord.firstDispensedDate = this.parseLib.convStringToDate(bufDate, HBS.HBS_DATE_FORMAT);
		
// request action
		this.ord.reqAction = "F";
		this.ord.daw = "FALSE";
		this.ord.prn = "FALSE";
// Time Order Received
		this.ord.timeReceived = new Date();
		
		return this.ord;
	}
}
