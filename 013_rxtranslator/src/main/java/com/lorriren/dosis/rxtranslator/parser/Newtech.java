package com.lorriren.dosis.rxtranslator.parser;

import com.lorriren.dosis.rxtranslator.Main;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Field;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Funcs;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Record;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.MessageLogLevel;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.data.ActionLog;
import com.lorriren.dosis.util.data.OrderRequest;
import com.lorriren.dosis.util.data.OtherField;
import com.lorriren.dosis.util.data.Sig;
import com.lorriren.dosis.util.data.WarnLabel;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class Newtech implements Globals
{
    private Hl7Funcs msgUtil = new Hl7Funcs();
	
	static Logger log;
	
	private OrderRequest ord;
	
	public ParserLibs parseLib;
	
	public Newtech()
	{
		log = Logger.getLogger(this.getClass().getName());
		this.parseLib = new ParserLibs();
	}
	
	public Hl7Record initMessage(String msg) 
	{
		Hl7Record retval;
		try
		{
			Format dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS");
			String messageTimestamp = dateFormatter.format(new Date());
			log.log(MessageLogLevel.MESSAGE, messageTimestamp + " $$RAW$$: " + CommHelper.convertFromNonPrintableChars(msg));
			
			msg = msg.trim();
	// First byte is a line feed ( hex 0A ). This should be removed
			if (msg.substring(0,1).equals("\n"))
				msg = msg.substring(1);
	// HL7 messages begin with <vt> and end with <fs>; strip the framing characters
				
			retval = new Hl7Record( msg.replace("\u000b", "").replace("\u001c", "") );
		} catch (IllegalArgumentException e) {
			log.debug("Illegal message argument. Not an HL7 Message");
			retval = null;
		} catch (Exception ex) {
			log.error("Error occurred initializing the incoming message.", ex);
			retval = null;
		}
		
		return retval;
	}
	
	public OrderRequest parseMessage(Hl7Record hl7msg)
	{
		ord = new OrderRequest(Main.db.conn);
		
// Rx Number
		ord.rxNumber = hl7msg.get("RXE").field(15).toString();
		if ( ord.rxNumber.length() <= 0)
		{
				// missing rx number. abort processing
			ord = null;
			return ord;
		}
		
// Quantity
		ord.quantity = this.parseLib.trimZeros( hl7msg.get("RXE").field(1).getComp(1).toString() );
// Urgency
/*
* An empty priority maps to 1, N (low) maps to 4;
* any other value is passed through unchanged.
*/
		
		ord.urgency = hl7msg.get("RXE").field(1).getComp(6).toString();
		if ( ord.urgency.trim().equals("") )
			ord.urgency = "1";
		
		if ( ord.urgency.trim().equalsIgnoreCase("N") )
			ord.urgency = "4";
		
// Fill Instance
		ord.fillInstance = hl7msg.get("RXE").field(17).toString();
// request action
		String tmpAction = hl7msg.get("ORC").field(1).toString();
		
		if (tmpAction.equalsIgnoreCase("NW") )
		{
			ord.reqAction = "F";
		}
		else if (tmpAction.equalsIgnoreCase("XO") )
		{
			ord.reqAction = "F";
		}
		else if (tmpAction.equalsIgnoreCase("DC") ) // discontinue
		{
			ord.reqAction = "V";
		}
		else if (tmpAction.equalsIgnoreCase("HD") ) // hold order
		{
			ord.reqAction = "V";
		}
		else
		{
			ord.reqAction = "F"; // all others, fill the order
		}
		
// days
		String tmpDays = hl7msg.get("RXE").field(1).getComp(3).toString();
		ord.days = tmpDays.length() > 0 ? this.parseLib.trimLeadingZeros( tmpDays.substring( 1 ) ) : tmpDays;
// daw
		ord.daw = hl7msg.get("RXE").field(9).toString();
		if ( ord.daw.equalsIgnoreCase("N") )
		{
			ord.daw = "TRUE";
		}
		else if (ord.daw.equalsIgnoreCase("G") )
		{
			ord.daw = "FALSE";
		}
		
// total refills
		int refillTotal;
		try
		{
			int refillRemain = Integer.valueOf( hl7msg.get("RXE").field(16).toString() );
			refillTotal = refillRemain + Integer.valueOf(ord.fillInstance);
			if ( refillTotal < 0)
				refillTotal = 0;
		}
		catch (NumberFormatException nex)
		{
			refillTotal = 0;
		}
		ord.totalRefills = String.valueOf(refillTotal);
// PRN
		try
		{
			if ( ( msgUtil.tryParseInt( hl7msg.get("RXE").field(16).toString() ) > 0 ) && ( msgUtil.tryParseInt( ord.totalRefills ) == 0) )
			{
				ord.prn = "TRUE";
			}
			else
			{
				ord.prn = "FALSE";
			}
		}
		catch (Exception ex)
		{
			log.error("bad bad", ex);
		}
// sig
		
		ord.sigs.add(new Sig(1, 
							  ( hl7msg.get("RXE").field(7).getComp(2).toString() ).replace("\\", "/")
							  )
		);
		if ( ord.sigs.get(0).sigText.contains("1/2") || ord.sigs.get(0).sigText.contains("1/4") || ord.sigs.get(0).sigText.contains("3/4"))
		{
			// fractional sig, does not get an order request
					ord.urgency = "4";
					log.info("Fractional dose found in sig. No order request should be generated." );
		            ord.actionMessages.add(  new ActionLog("Fractional dose found in sig.") );
		}

		//Entered date
		ord.enteredDate = msgUtil.convertHL7Date( hl7msg.get("ORC").field(9).toString(), "yyyyMMddHHmmss" );
		//First Dispensed Date
		ord.firstDispensedDate = msgUtil.convertHL7Date( hl7msg.get("ORC").field(15).toString(), "yyyyMMdd" );
		//Entering Device
		ord.enteringDevice = hl7msg.get("ORC").field(18).toString();
			
// Rx Start date
		ord.rxStartDate = msgUtil.convertHL7Date( hl7msg.get("RXE").field(1).getComp(4).toString(), "yyyyMMdd" );
		
// Rx Expiration date: the earlier of the drug expiration and one year from today
		Date scriptExpireDate = this.parseLib.addOneYear( new Date() );
		Date drugExpireDate = msgUtil.convertHL7Date( hl7msg.get("ZMA").field(7).toString(), "yyyyMMdd" );
		if ( (drugExpireDate != null) && (scriptExpireDate != null) )
		{
			if (drugExpireDate.before(scriptExpireDate) )
				ord.rxExpirationDate = drugExpireDate;
			else
				ord.rxExpirationDate = scriptExpireDate;
		}
		
// Time Order Received
		ord.timeReceived = new Date();
			
// Drug NDC
		ord.ordDrug.drugNumber = hl7msg.get("RXE").field(2).getComp(1).toString();
// Drug Name
		ord.ordDrug.drugName = hl7msg.get("RXE").field(2).getComp(2).toString();
		ord.ordDrug.prescribedDrugName = hl7msg.get("RXE").field(2).getComp(5).toString();
								  
// manufacturer
		ord.ordDrug.manufacturer = hl7msg.get("ZMA").field(3).getComp(1).toString();
// Schedule
		ord.ordDrug.schedule = hl7msg.get("ZMA").field(1).toString();
		
// Imprint front
		ord.ordDrug.imprintFront = hl7msg.get("ZMA").field(3).getComp(6).toString();
		
// Drug Color
		ord.ordDrug.drugColor = hl7msg.get("ZMA").field(3).getComp(2).toString();
		
// Drug Flavor
		ord.ordDrug.drugFlavor = hl7msg.get("ZMA").field(3).getComp(3).toString();
		
// Drug Shape
		ord.ordDrug.drugShape = hl7msg.get("ZMA").field(3).getComp(4).toString();
		
// Label Warnings
		Hl7Field auxlbl = hl7msg.get("RXE").field(21);
		for (int i = 1; i <= auxlbl.getRepCount(); i++)
		{
			ord.ordDrug.warnLabels.add( new WarnLabel( auxlbl.getRep(i).getComp(2).toString(), "", "" ) );
		}
		
// Patient Account Number
		ord.ordPatient.patAccountNum = hl7msg.get("PID").field(18).toString();
// Patient First name
		ord.ordPatient.patFirstName = hl7msg.get("PID").field(5).getComp(2).toString();
// Patient Middle name
		ord.ordPatient.patMiddleName = hl7msg.get("PID").field(5).getComp(3).toString();
// Patient Last name
		ord.ordPatient.patLastName = hl7msg.get("PID").field(5).getComp(1).toString();
// Patient Suffix
		ord.ordPatient.patSuffix = hl7msg.get("PID").field(5).getComp(4).toString();
// Patient SSN
		ord.ordPatient.patSSN = hl7msg.get("PID").field(19).toString(); 

// Patient Street Address
			ord.ordPatient.patStreetAddress = hl7msg.get("PID").field(11).getComp(1).toString();
// Patient City
			ord.ordPatient.patCity = hl7msg.get("PID").field(11).getComp(2).toString();
// Patient State
			ord.ordPatient.patState = hl7msg.get("PID").field(11).getComp(3).toString();
			if ( ord.ordPatient.patState.length() > 2 )
				ord.ordPatient.patState = this.parseLib.getStateAbbr( ord.ordPatient.patState);
// Patient Zip
			ord.ordPatient.patZip = hl7msg.get("PID").field(11).getComp(4).toString();
			ord.ordPatient.patPhone = hl7msg.get("PID").field(13).getComp(1).toString();

// Provider DEA Number
		ord.ordProvider.docDEANumber = hl7msg.get("ORC").field(12).getComp(1).toString();
// Provider First Name
			ord.ordProvider.docFirstName = hl7msg.get("ORC").field(12).getComp(3).toString();
// Provider Middle Name
			ord.ordProvider.docMiddleName = hl7msg.get("ORC").field(12).getComp(4).toString();
// Provider Last Name
			ord.ordProvider.docLastName = hl7msg.get("ORC").field(12).getComp(2).toString();
// Provider suffix
			ord.ordProvider.docSuffix = hl7msg.get("ORC").field(12).getComp(5).toString();
// Provider Degree
			ord.ordProvider.docDegree = hl7msg.get("ORC").field(12).getComp(7).toString();
// Provider Street address
			ord.ordProvider.docStreetAddress = hl7msg.get("ORC").field(24).getComp(1).toString();
// Provider City
			ord.ordProvider.docCity = hl7msg.get("ORC").field(24).getComp(2).toString();
// Provider State
			ord.ordProvider.docState = hl7msg.get("ORC").field(24).getComp(3).toString();
			if ( ord.ordProvider.docState.length() > 2 )
				ord.ordProvider.docState = this.parseLib.getStateAbbr(ord.ordProvider.docState);
// Provider Zip
			ord.ordProvider.docZip = hl7msg.get("ORC").field(24).getComp(4).toString();

// Entry Person Initials
		ord.entryPerson.initials = hl7msg.get("ORC").field(10).toString();
// Verified Person Initials
		ord.verifiedPerson.initials = hl7msg.get("ORC").field(11).toString();
		String nursingHome;
		nursingHome = hl7msg.get("ORC").field(21).toString();
		ord.otherFields.add( new OtherField( "nursingHome", nursingHome) );
		
		ord.otherFields.add( new OtherField("patientWing", (hl7msg.get("ZMA").field(5)).getComp(1).toString()) );
		ord.otherFields.add( new OtherField("priceCode", hl7msg.get("ZMA").field(6).toString() ) );
		
		return ord;
	}
}
