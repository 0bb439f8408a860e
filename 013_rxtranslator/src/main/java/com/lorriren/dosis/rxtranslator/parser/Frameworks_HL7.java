package com.lorriren.dosis.rxtranslator.parser;

import com.lorriren.dosis.rxtranslator.Main;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Funcs;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Record;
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

public class Frameworks_HL7 extends Frameworks_Common implements Globals {

	private Hl7Funcs msgUtil = new Hl7Funcs();
	private OrderRequest ord;
	private static final String DATE_FORMAT = "MM/dd/yyyy";

	
	/**This function will initialize a new message for processing.
	 * 
	 * @param msg the message that will be processed
	 * @return Returns the Hl7 Message record, or null if an error occurs
	 */
	public Hl7Record initMessage(String msg) {
		Hl7Record retval;
		try {
			
			Format dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS");
			String messageTimestamp = dateFormatter.format(new Date());
			log.log(MessageLogLevel.MESSAGE, messageTimestamp + " $$RAW$$: " + 
    				CommHelper.convertFromNonPrintableChars(msg));
			// lets trim off the spaces from the initialized message and clean the end
			// of the message
			msg =  msg.trim();
			
			if (msg.substring(0,1).equals("\n")) {
				msg = msg.substring(1);
			}
			
			retval = new Hl7Record(msg.replace(Character.toString('\u000b'),"").replace(Character.toString('\u001c'),""));
		} catch (IllegalArgumentException arg) {
			log.debug("Illegal message argument. Not an HL7 Message");
			retval = null;
		} catch (Exception ex){
			log.error("Error occurred initializing the incoming message.",ex);
			retval = null;
		}
		
		
		
		return retval;
	}

	
	
	
	
	
	public OrderRequest parseMessage(Hl7Record hl7msg) {
		//do parsing of HL7 message and load interface file information
		
		ord = new OrderRequest(Main.db.conn);
		Format hl7dateFormatter = new SimpleDateFormat(DATE_FORMAT);
		
		// RXD Segment
		try {
			ord.rxNumber = hl7msg.get("RXD").field(7).toString();
		} catch (NullPointerException ex) {
			// lets check if its a custom RXE segment
			try {
				ord.rxNumber = hl7msg.get("RXE").field(15).toString();
			} catch (NullPointerException nex) {
				ord.rxNumber = "";
			}
		}
	    if (ord.rxNumber.length() <= 0) {
	    	ord = null;
	    	return ord;
	    }
	    // PID Segment
	    
	    String[] patAcct = hl7msg.get("PID").field(3).toString().split("\\\\F\\\\");
	    
	    
	   	
	    if (patAcct.length >= 2) {
	    	ord.ordPatient.patAccountNum = patAcct[1];
	    }
	    
	    
	    
		ord.ordPatient.patFirstName = hl7msg.get("PID").field(5).getComp(2).toString();
		ord.ordPatient.patMiddleName = hl7msg.get("PID").field(5).getComp(3).toString();
		ord.ordPatient.patLastName = hl7msg.get("PID").field(5).getComp(1).toString();
		
		String patBdate = hl7msg.get("PID").field(7).toString();
		
		try {
			if ((patBdate != null) && (patBdate.length() > 0))
				ord.ordPatient.patBirthDate = hl7dateFormatter.format(msgUtil.convertHL7Date(patBdate, (patBdate.length() == 8) ? "yyyyMMdd" : "yyyyMMddHHmmss"));
		} catch (Exception ex) { }
		ord.ordPatient.patSex = hl7msg.get("PID").field(8).toString();

		ord.ordPatient.patStreetAddress = hl7msg.get("PID").field(11).getComp(1).toString() + 
											" " + hl7msg.get("PID").field(11).getComp(2).toString(); 
		
		ord.ordPatient.patStreetAddress = ord.ordPatient.patStreetAddress.trim();
		ord.ordPatient.patCity = hl7msg.get("PID").field(11).getComp(3).toString();
		ord.ordPatient.patState = hl7msg.get("PID").field(11).getComp(4).toString();
		ord.ordPatient.patZip = hl7msg.get("PID").field(11).getComp(5).toString();
		ord.ordPatient.patPhone = hl7msg.get("PID").field(13).getComp(1).toString(); 
		ord.ordPatient.patSSN = hl7msg.get("PID").field(19).toString();
		
		// PV1 stuff
		try {
			String stationId = hl7msg.get("PV1").field(3).getComp(1).toString();
			ord.otherFields.add(new OtherField("stationId", stationId));
			
			String roomNumber = hl7msg.get("PV1").field(3).getComp(2).toString();
			ord.otherFields.add(new OtherField("roomNumber", roomNumber));
			
			String bedNumber = hl7msg.get("PV1").field(3).getComp(3).toString();
			ord.otherFields.add(new OtherField("bedNumber", bedNumber));
								    		
			String externalFacilityId = hl7msg.get("PV1").field(3).getComp(4).toString();
			ord.otherFields.add(new OtherField("externalFacilityId", externalFacilityId));
			
			String floorNumber = hl7msg.get("PV1").field(3).getComp(8).toString();
			ord.otherFields.add(new OtherField("floorNumber", floorNumber));
		} catch (NullPointerException ex) {
			log.debug("No PV1 Segment.");
		}
		
	    // process urgency
	    ord.urgency = "1";
	    
	    // process ORC information
	    String tmpAction = hl7msg.get("ORC").field(1).toString();
	    
	    if (tmpAction.equalsIgnoreCase("NW"))
	    	ord.reqAction = "F";
	    else if (tmpAction.equalsIgnoreCase("XO"))
	    	ord.reqAction = "F";
	    else if (tmpAction.equalsIgnoreCase("RF"))
	    	ord.reqAction = "F";
	    else if (tmpAction.equalsIgnoreCase("DC"))
	    	ord.reqAction = "V";
	    else if (tmpAction.equalsIgnoreCase("CA"))
	    	ord.reqAction = "V";
	    else
	    	ord.reqAction = "F";
	    
	    String[] reorderArr = hl7msg.get("ORC").field(3).toString().split("\\\\F\\\\");
	    
	    if (reorderArr.length >= 3) {
	    	// there is a reorder number, so save it
	    	String facilityId = reorderArr[0];
	    	ord.facilityId = facilityId;
	    	String reorderNum = reorderArr[2];
	    	ord.otherFields.add(new OtherField("reorderNum", reorderNum));
	    }
	    
	    ord.enteredDate = msgUtil.convertHL7Date(hl7msg.get("ORC").field(9).toString(), "yyyyMMddHHmmss");
	    
	    try {
		    ord.entryPerson.userID = hl7msg.get("ORC").field(10).getComp(1).toString();
	    } catch (NumberFormatException ex) {
	    	log.debug("Cannot read entry person staff id number.");
	    }
	    ord.entryPerson.lastName = hl7msg.get("ORC").field(10).getComp(2).toString(); 
	    ord.entryPerson.firstName = hl7msg.get("ORC").field(10).getComp(3).toString();
	    
	    if ((ord.entryPerson.lastName.length() > 0) && (ord.entryPerson.firstName.length() > 0)) {
	    	ord.entryPerson.initials = ord.entryPerson.firstName.substring(0, 1) + 
	    							ord.entryPerson.lastName.substring(0, 1);
	    }
	    
	    try {
		    ord.verifiedPerson.userID = hl7msg.get("ORC").field(11).getComp(1).toString();
	    } catch (NumberFormatException ex) {
	    	log.debug("Cannot read verified person staff id number.");
	    }
	    ord.verifiedPerson.lastName = hl7msg.get("ORC").field(11).getComp(2).toString(); 
	    ord.verifiedPerson.firstName = hl7msg.get("ORC").field(11).getComp(3).toString();

	    if ((ord.verifiedPerson.lastName.length() > 0) && (ord.verifiedPerson.firstName.length() > 0)) {
	    	ord.verifiedPerson.initials = ord.verifiedPerson.firstName.substring(0, 1) + 
										ord.verifiedPerson.lastName.substring(0, 1);
	    }
	    
	   	ord.ordProvider.docDEANumber = hl7msg.get("ORC").field(12).getComp(1).toString();
		ord.ordProvider.docFirstName = hl7msg.get("ORC").field(12).getComp(3).toString();
	    ord.ordProvider.docLastName = hl7msg.get("ORC").field(12).getComp(2).toString();
	    
	    ord.rxStartDate = msgUtil.convertHL7Date(hl7msg.get("ORC").field(15).toString(), "yyyyMMddHHmmss");
	    
	    String nursingHome = hl7msg.get("ORC").field(21).toString();
	    ord.otherFields.add(new OtherField("nursingHome", nursingHome));
	    ord.facilityName = nursingHome;
	    
	    ord.ordProvider.docStreetAddress = hl7msg.get("ORC").field(24).getComp(1).toString() +
	    	" " + hl7msg.get("ORC").field(24).getComp(2).toString(); 
		
	    ord.ordProvider.docStreetAddress = ord.ordProvider.docStreetAddress.trim();
		ord.ordProvider.docCity = hl7msg.get("ORC").field(24).getComp(3).toString();
		ord.ordProvider.docState = hl7msg.get("ORC").field(24).getComp(4).toString();
		ord.ordProvider.docZip = hl7msg.get("ORC").field(24).getComp(5).toString();
	    
	    
	    // TQ1 Segment
		// try up to 4 instances of the TQ1 Segment
	    String fullHOA = "";
	    try {
		    for (int i=1; ((i < 5) && (hl7msg.get("TQ1", i) != null)); i++) {
		    	Sig tmpSig = new Sig();
		    	String tmphoa = hl7msg.get("TQ1", i).field(4).toString().replace("~", " ").trim();
		    	tmpSig.hoa = tmphoa.replace(" ", ",");
		    	if (!tmpSig.hoa.equals("")) {
		    		if (!fullHOA.equals(""))
		    			fullHOA += ",";
		    		fullHOA += tmpSig.hoa;
		    	}
	    		
		    	String adminSched = hl7msg.get("TQ1", i).field(3).toString();
		    	tmpSig.sigText = adminSched;
				tmpSig.numLabels = 1;
				tmpSig.sigNumber = i;
				if (i == 1)
					ord.otherFields.add(new OtherField("profileOnly", hl7msg.get("TQ1", i).field(9).toString()));
				String tmpQtyPerDose = hl7msg.get("TQ1", i).field(2).getComp(1).toString();
				ord.otherFields.add(new OtherField("qtyPerDose" + String.valueOf(i), tmpQtyPerDose));
				ord.sigs.add(tmpSig);
				
		    }
		} catch (NullPointerException ex) {
			log.debug("No TQ1 segment");
		} 	   
	      ord.otherFields.add(new OtherField("fullHOA", fullHOA));
	    
		// RXD Segment
	    try {
		    ord.ordDrug.manufacturer = hl7msg.get("RXD").field(20).toString();
			ord.ordDrug.strength = hl7msg.get("RXD").field(16).toString();
	    } catch (NullPointerException ex) {
	    	log.debug("No RXD Segment");
	    }
	    
	    ord.ordDrug.drugNumber = hl7msg.get("RXE").field(2).getComp(1).toString();
		ord.ordDrug.drugName = hl7msg.get("RXE").field(2).getComp(2).toString();
		ord.otherFields.add(new OtherField("labelDrugName", ord.ordDrug.drugName));
		ord.ordDrug.dosageForm = hl7msg.get("RXE").field(6).toString();
		String sigCode = hl7msg.get("RXE").field(7).getComp(1).toString();
		ord.otherFields.add(new OtherField("sigCode", sigCode));
		String fullSigText = hl7msg.get("RXE").field(7).getComp(2).toString().replace("\\X0D\\","").replace("\\X0A\\","").replace("\\T\\", "&");
		ord.otherFields.add(new OtherField("fullSigText", fullSigText));
		if ((fullSigText.contains("1/2")) || (fullSigText.contains("1/4")) || (fullSigText.contains("3/4"))) {
			ord.urgency = "4";
			log.info("Fractional dose found in sig. No order request should be generated.");
			ord.actionMessages.add(new ActionLog("Fractional dose found in sig."));
		}
			
		ord.daw = hl7msg.get("RXE").field(9).toString();
		if (ord.daw.equalsIgnoreCase("N"))
			ord.daw = "TRUE";
		else if (ord.daw.equalsIgnoreCase("G") || ord.daw.equalsIgnoreCase("T"))
			ord.daw = "FALSE";
		ord.quantity = hl7msg.get("RXE").field(10).toString();
		ord.ordDrug.unit = hl7msg.get("RXE").field(11).toString();
		ord.totalRefills = hl7msg.get("RXE").field(12).toString();
		String refillsRemain = hl7msg.get("RXE").field(16).toString();
		
		int fillInstance = 0;
		
		if (ord.totalRefills.length() > 0)
			try {
				int totalRefills = Integer.valueOf(ord.totalRefills);
				int refillsLeft = Integer.valueOf(refillsRemain);
				fillInstance = totalRefills - refillsLeft;
				if (fillInstance < 0)
					fillInstance = 0;
			} catch (NumberFormatException ex) {
				log.debug("Could not read totalRefills and or refillsRemaining");
				fillInstance = 0;
			}
		ord.fillInstance = String.valueOf(fillInstance);
		ord.firstDispensedDate = msgUtil.convertHL7Date(hl7msg.get("RXE").field(32).toString(), "yyyyMMdd");
		ord.ordDrug.schedule = hl7msg.get("RXE").field(35).toString();
		
		//RXO Segment
		try {
			ord.ordDrug.prescribedDrugName = hl7msg.get("RXO").field(1).getComp(2).toString();
		} catch (NullPointerException ex) {
			log.debug("No RXO segment.");
		}
		ord.prn = "False";
		
		
		// ZPI Segment - custom pharmacy segment
		try {
			String packType = hl7msg.get("ZPI").field(1).toString();
			ord.otherFields.add(new OtherField("packageType", packType));
			ord.numLabels = hl7msg.get("ZPI").field(2).toString();
			String labelQuantities = hl7msg.get("ZPI").field(3).toString();
			labelQuantities = labelQuantities.replace("~", ",");
			ord.otherFields.add(new OtherField("labelQuantities", labelQuantities));
			ord.enteringDevice = hl7msg.get("ZPI").field(4).toString();
			ord.days = hl7msg.get("ZPI").field(10).toString();
			String rxType = hl7msg.get("ZPI").field(24).toString();
			if (rxType.equalsIgnoreCase("P"))
				ord.prn = "True";
		}catch (NullPointerException ex) {
			log.debug("No ZPI segment.");
		}
		
		
		// fill in remainder of fields
		ord.cycleFill = "True";
		ord.timeReceived = new Date();
		ord.otherFields.add(new OtherField("hl7Order", "True"));
		return ord;
	}

	
}
