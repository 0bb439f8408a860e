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
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/*
 * 
 * This is the QS/1 parser that processes messages from the QS1 Pharmacy.
 * 
 */

public class QS1_HL7 implements Globals {

  private Hl7Funcs msgUtil = new Hl7Funcs();

  static Logger log;

  private OrderRequest ord;

  private static String HL7_DATETIME_NO_SECONDS = "yyyyMMddHHmm";

  public ParserLibs parseLib;

  // Construct this object
  public QS1_HL7() {
    log = Logger.getLogger(this.getClass().getName()); // Could construct the logger for different subclasses here.
 
    parseLib = new ParserLibs();
  }

  /**
   * This method initializes the message into an Hl7Message object, for use.
   * 
   * @param msg - the msg that the database has given us (probably just text).
   * 
   * @return retval returns an HL7 Message object so we can process it into an Order Request object,
   *         or null if the message could not be initialized.
   */
  public Hl7Record initMessage(String msg) {
    Hl7Record retval = null;

	try {		
			Format dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS");
			String messageTimestamp = dateFormatter.format(new Date());
			// here is where we write out a separate log4j log of the incoming raw messages:
			log.log(MessageLogLevel.MESSAGE, messageTimestamp + " $$RAW$$: "+CommHelper.convertFromNonPrintableChars(msg));

			msg = msg.trim();
			if (msg.substring(0, 1).equals("\n")) {
				msg = msg.substring(1);
			}

			// Strip the MLLP framing characters.
			retval = new Hl7Record(msg.replace("\u000b", "").replace("\u001c", ""));

	} catch (IllegalArgumentException arg) {
		log.debug("Illegal message argument. Not an HL7 Message");
		retval = null;
	} catch (Exception ex) {
		log.error("Error occurred initializing the incoming message.", ex);
		retval = null;
	}

    return retval;
  }

  /**
   * This method is the primary segment parser.
   * 
   * @param hl7msg - the hl7 message object of the msg we're processing.
   * 
   * @return ord - the orderrequest that is created from the message we processed.
   */
  public OrderRequest parseMessage(Hl7Record hl7msg) {
    ord = new OrderRequest(Main.db.conn);

    // rxNumber is in RXE.15 with S inside.
    ord.rxNumber = hl7msg.get("RXE").field(15).toString();
    if (ord.rxNumber.length() > 0) {
      // drop the leading "S" from the Rx Number.
      ord.rxNumber = ord.rxNumber.substring(1);
    } else {
      log.error("Rx number was blank.");
      ord = null;
      return ord;
    }
    
    ord.urgency = hl7msg.get("RXE").field(1).getComp(6).toString().trim();
    if (ord.urgency.length() <= 0) {
      ord.urgency = "1"; // For now, since we do routine by default.
    }
    
    ord.labelIfNotFill = "True"; // If a NON-unit-dose refill can't fill for whatever reason,
    // still print the label.

    ord.fillInstance = hl7msg.get("RXE").field(17).toString();

    String tmpAction = hl7msg.get("ORC").field(1).toString();
   
    if (tmpAction.equalsIgnoreCase("NW")) {
      ord.reqAction = "F"; // We fill a NEW prescription.
    } else if (tmpAction.equalsIgnoreCase("XO")) {
      ord.reqAction = "F"; // We fill a changed prescription anew too.
    } else if (tmpAction.equalsIgnoreCase("DC")) {
      ord.reqAction = "V"; // Canceled prescriptions become voids.
    } else if (tmpAction.equalsIgnoreCase("HD")) {
      ord.reqAction = "F"; // Hold orders become fills.
      ord.urgency = "4"; // Hold orders are STATs.
    } else {
      ord.reqAction = "F";
    }

    ord.quantity = hl7msg.get("RXE").field(1).getComp(1).toString();
	
    String daysComp = hl7msg.get("RXE").field(1).getComp(3).toString();
    ord.days = daysComp.length() > 0 ? daysComp.substring(1) : daysComp; // just get the
                                                                              // integer part
                                                                              // (the second
                                                                              // character until
                                                                              // the end).
    ord.daw = hl7msg.get("RXE").field(9).toString();
    if (ord.daw.equalsIgnoreCase("N")) {
      ord.daw = "TRUE";
    } else if (ord.daw.equalsIgnoreCase("G")) {
      ord.daw = "FALSE";
    }

    int refillTotal;
    try {
      int refillRemain = Integer.valueOf(hl7msg.get("RXE").field(16).toString());
      refillTotal = refillRemain + Integer.valueOf(ord.fillInstance);

      if (refillTotal < 0) {
        refillTotal = 0;
      }
    } catch (NumberFormatException nex) {
      refillTotal = 0; // if there's a problem, default to zero for now.
    }

    ord.totalRefills = String.valueOf(refillTotal);

    // check if this is a prn
    try {
		
      if (msgUtil.tryParseInt(hl7msg.get("RXE").field(16).toString()) > 0
          && msgUtil.tryParseInt(ord.totalRefills) == 0) {
        ord.prn = "TRUE";
      } else {
        ord.prn = "FALSE";
      }
    } catch (Exception ex) {
      log.error("bad bad", ex);

    }

    ord.sigs.add(new Sig(1, hl7msg.get("RXE").field(7).toString())); // Pull the sig from the RXE and not
                                                                    // RXR.

    // check for fractional doses in the sig
    if (ord.sigs.get(0).sigText.contains("1/2") || ord.sigs.get(0).sigText.contains("1/4")
        || ord.sigs.get(0).sigText.contains("3/4") || ord.sigs.get(0).sigText.contains("HALF")) {
      ord.urgency = "4"; // Fractional doses are only put through as STATs.
      log.info("Fractional dose found in sig. No order request should be generated.");
      ord.actionMessages.add(new ActionLog("Fractional dose found in sig."));
    }

    ord.enteredDate = msgUtil.convertHL7Date(hl7msg.get("ORC").field(9).toString(),
        HL7_DATETIME_NO_SECONDS);

    ord.firstDispensedDate = msgUtil.convertHL7Date(hl7msg.get("ORC").field(15).toString(),
        "yyyyMMdd");

    ord.enteringDevice = hl7msg.get("ORC").field(18).toString();

    ord.rxExpirationDate = msgUtil.convertHL7Date(hl7msg.get("ZAP").field(20).toString(),
        "yyyyMMdd");

    ord.timeReceived = new Date();
    ord.rxStartDate = msgUtil.convertHL7Date(hl7msg.get("ZAP").field(82).toString(),
        "yyyyMMdd");

    ord.ordDrug.drugNumber = hl7msg.get("RXE").field(2).getComp(1).toString(); // the
                                                                              // ndc
                                                                              // usually.
    ord.ordDrug.drugName = hl7msg.get("RXE").field(2).getComp(2).toString();
    ord.ordDrug.unit = hl7msg.get("RXE").field(5).toString();
    ord.ordDrug.dosageForm = hl7msg.get("RXE").field(6).toString();
    ord.ordDrug.prescribedDrugName = hl7msg.get("RXE").field(2).getComp(5).toString();
    ord.ordDrug.manufacturer = hl7msg.get("ZAP").field(81).toString();
    ord.ordDrug.schedule = hl7msg.get("ZAP").field(1).toString();

    
    // Nasty biz having to interpret the Drug Description field for imprints.
    String drugDescription = hl7msg.get("ZAP").field(6).getComp(6).toString();
    if (drugDescription.length() > 0) {
      if (drugDescription.contains("imprinted with ")) {
        int imprint1Startloc = drugDescription.indexOf("imprinted with ");
        int imprint1Endloc = drugDescription.indexOf("on one side");

        
        if (imprint1Startloc > 0 && imprint1Endloc > 0) {
          ord.ordDrug.imprintFront = drugDescription.substring(imprint1Startloc + 15,
              imprint1Endloc).trim();
        }

        if (drugDescription.contains("on one side and")) { // Next, double-sided imprint, if it
                                                            // exists.
          int imprint2Startloc = drugDescription.indexOf("on one side and ");
          int imprint2Endloc = drugDescription.indexOf("on the other side");

          
          if (imprint2Startloc > 0 && imprint2Endloc > 0) {
            ord.ordDrug.imprintBack = drugDescription.substring(imprint2Startloc + 16,
                imprint2Endloc).trim();
          }
        }
      }
    }

    ord.ordDrug.drugFlavor = hl7msg.get("ZAP").field(6).getComp(3).toString();

    ord.ordDrug.genericName = hl7msg.get("ZAP").field(51).toString();
    ord.ordDrug.drugColor = hl7msg.get("ZAP").field(6).getComp(2).toString().replace("\\", "/");
    ord.ordDrug.drugShape = hl7msg.get("ZAP").field(6).getComp(4).toString().replace("\\", "/"); // Flip the slash around.

    // Need to get warning labels from RXE.21 and map them to the warn labels.
    Hl7Field auxlbl = hl7msg.get("RXE").field(21);
    for (int i = 1; i < auxlbl.getRepCount() + 1; i++) {
      ord.ordDrug.warnLabels.add(new WarnLabel("", auxlbl.getRep(i).getComp(2).toString(), ""));
    }

    ord.ordPatient.patAccountNum = hl7msg.get("PID").field(3).getComp(1).toString();
    if (ord.ordPatient.patAccountNum.length() <= 0) {
      ord.ordPatient.patAccountNum = hl7msg.get("PID").field(4).getComp(1).toString();
    }

    ord.ordPatient.patFirstName = hl7msg.get("PID").field(5).getComp(2).toString();
    ord.ordPatient.patMiddleName = hl7msg.get("PID").field(5).getComp(3).toString();
    ord.ordPatient.patLastName = hl7msg.get("PID").field(5).getComp(1).toString();
    ord.ordPatient.patSuffix = hl7msg.get("PID").field(5).getComp(4).toString();
    ord.ordPatient.patSSN = hl7msg.get("PID").field(19).toString();

    ord.ordPatient.patStreetAddress = hl7msg.get("PID").field(11).getComp(1).toString();
    ord.ordPatient.patCity = hl7msg.get("PID").field(11).getComp(3).toString();
    ord.ordPatient.patState = hl7msg.get("PID").field(11).getComp(4).toString();
    ord.ordPatient.patZip = hl7msg.get("PID").field(11).getComp(5).toString();

    ord.ordPatient.patPhone = hl7msg.get("PID").field(13).getComp(1).toString();

    ord.ordProvider.docDEANumber = hl7msg.get("RXE").field(13).getComp(1).toString();
    ord.ordProvider.docLastName = hl7msg.get("ZAP").field(68).toString();
    ord.ordProvider.docSuffix = hl7msg.get("ORC").field(12).getComp(4).toString(); // Suffix is under
                                                                                  // ORC.12
    ord.ordProvider.docDegree = hl7msg.get("ORC").field(12).getComp(7).toString(); // MD, etc.
    ord.ordProvider.docStreetAddress = hl7msg.get("ORC").field(24).getComp(1).toString();
    ord.ordProvider.docCity = hl7msg.get("ORC").field(24).getComp(3).toString();
    ord.ordProvider.docState = hl7msg.get("ORC").field(24).getComp(4).toString();
    ord.ordProvider.docZip = hl7msg.get("ORC").field(24).getComp(5).toString();

    // Assign all the optional fields to the OtherFields ArrayList in the order request.
    // ORC.4.x is a COMPOSITE field that can have different components based on what the type of data is. 
    Hl7Field lblCode = hl7msg.get("ORC").field(4);
    for (int i = 1; i < lblCode.getRepCount() + 1; i++) {
      if (lblCode.getRep(i).getComp(1).toString().equalsIgnoreCase("LBL")) {
        String lblGroup = lblCode.getRep(i).getComp(2).toString();
        ord.otherFields.add(new OtherField("labelGroup", lblGroup));

      } else if (lblCode.getRep(i).getComp(1).toString().equalsIgnoreCase("PG")) {
        String patGroup = lblCode.getRep(i).getComp(2).toString();
        ord.otherFields.add(new OtherField("patientGroup", patGroup));
      }
    }

    String nursingHome = hl7msg.get("ZAP").field(80).toString();
    ord.otherFields.add(new OtherField("nursingHome", nursingHome));
    ord.facilityName = nursingHome; // ZAP 80 is the nursing home

    // Here's where we combine the three patient room fields
    ord.otherFields.add(new OtherField("patientRoom", hl7msg.get("ZAP").field(30).getComp(1)
        .toString()
        + hl7msg.get("ZAP").field(30).getComp(2).toString()
        + hl7msg.get("ZAP").field(30).getComp(3).toString()));

    String prcCode = hl7msg.get("ZAP").field(10).getComp(1).toString();
    ord.otherFields.add(new OtherField("priceCode", prcCode));

    String drugMsg = hl7msg.get("ZAP").field(23).getComp(2).toString();
    ord.otherFields.add(new OtherField("drugMessage", drugMsg));

    String numVials = hl7msg.get("ZAP").field(77).toString();
    ord.otherFields.add(new OtherField("multipleVials", numVials));
    ord.numLabels = numVials; // And we set the ZAP.77 value as the number of vials that
                              // need to be printed !

    
    ord.entryPerson.initials = hl7msg.get("ORC").field(10).getComp(4).toString();
    ord.entryPerson.lastName = hl7msg.get("ORC").field(10).getComp(5).toString();

    ord.verifiedPerson.initials = hl7msg.get("ORC").field(10).getComp(1).toString();
    ord.verifiedPerson.lastName = hl7msg.get("ORC").field(10).getComp(2).toString();

    // Now we add whatever other properties our site needs into the splitpack order request.
    Main.cfg.dosisSet.reloadGlobalProperties();
    String splitQuantity = Main.cfg.dosisSet.getSplitQuantity();
    if (splitQuantity.length() <= 0) {
      splitQuantity = "30";
    }
    ord.pillsPerContainer = splitQuantity;

    // Now, lookup what the monthendtype should be using a common parser function.
    ord.monthEndType = this.parseLib.getDefaultMonthEndType(Main.db.conn);

    return ord;
  }

  public void processTestMessage() {
    Calendar cal = Calendar.getInstance();
    
    log.info("Processing Test Message through parser."); // Use this level so we get file output as well.

    Format dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
    Format shortDateFormatter = new SimpleDateFormat("yyyyMMdd");
    Format realShortDateFormatter = new SimpleDateFormat("MM/yy");

    // Little trick to add a year to the date for our test expiration date.
    cal.add(Calendar.YEAR, 1);

    String message = "" + (char) 0x0B + "MSH|^~\\&|QS1PHARMACY|QS1StoreNum|DispenseCo|QS1StoreNum|"
        + dateFormatter.format(new Date()) + "||RDE^O01|" + dateFormatter.format(new Date())
        + "|P|2.3.1||||||ASCII|EN^English|" + (char) 0x0D + "PID||UPI432|12345^^^QS1PHARMACY|"
        + "23456^^^QS1PHARMACY|SMITH^JOHN^Q||19750102|M|||1234 MAIN ST^^ANYTOWN^LA^71234|"
        + "|(999)123-4567|||||PATACCT^InCare||||||||||||" + (char) 0x0D
        + "ORC|NW|123456|123456|LBL^L1~PG^AA|801^1^1|N|||"
        + dateFormatter.format(new Date())
        + "|TT^Test Tech^Tech|Test Pharmacist|"
        + "DP7654321^PEPPER^DOCTOR^MD|||"
        + shortDateFormatter.format(new Date())
        + "|||WKS1||||||"
        + "4321 FIRST ST^^YOURTOWN^LA^72345"
        + (char) 0x0D
        + "RXE|30^^D30^^"
        + realShortDateFormatter.format(cal.getTime())
        + "^1|00000000500^ORANGE TIC TACS 1 MG TAB^NDC^^ORANGE TIC TACS 1 MG TAB" + "|" + "30||EA|TAB|Take as needed||N|||0|"
        + "DP7654321|Y|" +
        "123456|" + "0|00|" + dateFormatter.format(new Date())
        + "|||1^23^AUL~2^32^AUL~3^21^AUL~4^45^AUL|||||||||TR|" + (char) 0x0D
        + "ZAP|2|PRX23452||||TEVA^ORANGE^SWEET^CAPSULE^CAPSULE^Imprint|" + (char) 0x0D
        + (char) 0x1C;

    // Write a vibrant message to our log and return:
    log.info("Test Message to be sent: " + message);

    // Now parse the message in the normal method flow:
    OrderRequest tmpord = this.parseMessage(this.initMessage(message));
    // Now print out the result
    log.info("Result of test message is: " + tmpord.toString());
  } // function processTestMessage()

}
