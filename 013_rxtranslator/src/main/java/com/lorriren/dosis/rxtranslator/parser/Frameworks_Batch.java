/*
 * Turns one pipe-delimited batch order line into an OrderRequest. initMessage logs the raw text
 * with a millisecond timestamp and strips carriage returns. parseMessage reads fixed positions 1
 * to 108 from a BatchRecord and copies them into the order's patient, users, provider, drug, sig
 * and date properties, storing values with no dedicated property as named OtherField entries. An
 * empty Rx number at position 1 yields null. Each parseMessage call puts a new OrderRequest in the
 * ord field, so orders returned earlier are not changed by later calls.
 */
package com.lorriren.dosis.rxtranslator.parser;

import com.lorriren.dosis.rxtranslator.Main;
import com.lorriren.dosis.rxtranslator.msg.batch.BatchRecord;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.MessageLogLevel;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.data.OrderRequest;
import com.lorriren.dosis.util.data.OtherField;
import com.lorriren.dosis.util.data.Sig;
import com.lorriren.dosis.util.data.WarnLabel;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Frameworks_Batch extends Frameworks_Common implements Globals {

    /**
     * The backslash makes the pipe a literal when read as a regular expression, instead of acting
     * as alternation.
     */
    private static final String FIELD_SEPARATOR = "\\|";
    
    // Date formats used by the batch fields
    private static final String DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";
    /**
     * Positions 37, 49 and 58 are parsed with this date-only pattern; only position 21 carries a
     * time and uses DATE_TIME_FORMAT.
     */
    private static final String DATE_FORMAT = "MM/dd/yyyy";
    
    /**
     * Reassigned at the start of every parseMessage call and cleared when the Rx number is empty;
     * it is the same object handed back to the caller.
     */
    private OrderRequest ord;

    /**
     * Returns the message with every carriage return removed; other characters, including line
     * feeds, pass through.
     */
    public String initMessage(String msg) {
        
        Format dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS");
        String messageTimestamp = dateFormatter.format(new java.util.Date());
        String retval = "";
        
        // The text is logged before carriage returns are removed, with non-printable characters
        // converted by CommHelper, so the log shows what arrived.
        log.log(MessageLogLevel.MESSAGE, messageTimestamp + " $$RAW$$: " +
                CommHelper.convertFromNonPrintableChars(msg));
        
        // carriage returns are stripped from the raw message
        msg = msg.replace("\r", "");
        retval = msg;
        
        return retval;
        
    }

    /**
     * Every value is read by fixed position, so a missing or extra separator shifts all later
     * values into the wrong properties.
     */
    public OrderRequest parseMessage(String msg) {
        String facilityId;

        // Reads Main.db.conn, so Main.db must be set before the first parse.
        ord = new OrderRequest(Main.db.conn);

        BatchRecord msgrec = new BatchRecord(msg, FIELD_SEPARATOR);

        // Rx Number
        ord.rxNumber = msgrec.field(1);

        // An empty Rx number rejects the whole line. ord is cleared and null is returned before
        // any other position is read, so callers must check for null.
        if (ord.rxNumber.length() <= 0) {
            ord = null;
            return ord;
        }

        // Values without a dedicated OrderRequest property go into otherFields under a fixed name,
        // here the reorder number from position 2.
        ord.otherFields.add(new OtherField("reorderNum",msgrec.field(2)));

        facilityId = msgrec.field(3);
        ord.facilityId = facilityId;

        ord.ordPatient.patAccountNum = msgrec.field(4);
        ord.ordPatient.patLastName = msgrec.field(5);
        ord.ordPatient.patFirstName = msgrec.field(6);
        ord.ordPatient.patMiddleName = msgrec.field(7);
        ord.ordPatient.patStreetAddress = msgrec.field(8);
        ord.ordPatient.patCity = msgrec.field(9);
        ord.ordPatient.patState = msgrec.field(10);
        ord.ordPatient.patZip = msgrec.field(11);
        ord.ordPatient.patPhone = msgrec.field(12);
        ord.ordPatient.patSSN = msgrec.field(13);
        ord.ordPatient.patSex = msgrec.field(14);
        ord.ordPatient.patBirthDate = msgrec.field(15);

        ord.otherFields.add(new OtherField("stationId", msgrec.field(16)));
        ord.otherFields.add(new OtherField("roomNumber", msgrec.field(17)));
        ord.otherFields.add(new OtherField("bedNumber", msgrec.field(18)));
        ord.otherFields.add(new OtherField("floorNumber", msgrec.field(19)));
        ord.otherFields.add(new OtherField("externalFacilityId", msgrec.field(20)));

        // Parsed by parseLib with DATE_TIME_FORMAT, which expects month/day/year followed by a
        // 24-hour time.
        ord.enteredDate = parseLib.convStringToDate(msgrec.field(21), DATE_TIME_FORMAT);

        ord.entryPerson.userID = msgrec.field(22);
        ord.entryPerson.lastName = msgrec.field(23);
        ord.entryPerson.firstName = msgrec.field(24);

        ord.verifiedPerson.userID = msgrec.field(25);
        ord.verifiedPerson.lastName = msgrec.field(26);
        ord.verifiedPerson.firstName = msgrec.field(27);

        ord.ordProvider.docDEANumber = msgrec.field(28);
        ord.ordProvider.docLastName = msgrec.field(29);
        ord.ordProvider.docFirstName = msgrec.field(30);
        ord.ordProvider.docStreetAddress = msgrec.field(31);
        ord.ordProvider.docCity = msgrec.field(32);
        ord.ordProvider.docState = msgrec.field(33);
        ord.ordProvider.docZip = msgrec.field(34);
        ord.ordProvider.docPhone = msgrec.field(35);

        // nursing home name
        facilityId = msgrec.field(36);
        // Position 36 fills both the nursingHome entry and facilityName. Reassigning the local
        // facilityId does not change ord.facilityId, which still holds position 3.
        ord.otherFields.add(new OtherField("nursingHome", facilityId));
        ord.facilityName = facilityId;
        
        ord.rxStartDate = parseLib.convStringToDate(msgrec.field(37), DATE_FORMAT);
        // The stop date stays raw text in otherFields, while the start date on the previous line
        // becomes a Date.
        ord.otherFields.add(new OtherField("rxStopDate",msgrec.field(38)));

        ord.ordDrug.drugNumber = msgrec.field(39);
        ord.ordDrug.drugName = msgrec.field(40);
        ord.ordDrug.strength = msgrec.field(41);
        ord.ordDrug.unit = msgrec.field(42);
        ord.ordDrug.dosageForm = msgrec.field(43);
        ord.ordDrug.prescribedDrugName = msgrec.field(44);
        ord.ordDrug.genericName = msgrec.field(45);
        // Quantity is kept as text with no numeric parsing; so are refills, fill instance, days
        // and label count below.
        ord.quantity = msgrec.field(46);
        ord.ordDrug.manufacturer = msgrec.field(47);
        ord.ordDrug.schedule = msgrec.field(48);

        ord.firstDispensedDate = parseLib.convStringToDate(msgrec.field(49), DATE_FORMAT);
        ord.totalRefills = msgrec.field(50);
        ord.fillInstance = msgrec.field(51);

        // field 52 is not used
        ord.daw = msgrec.field(53);
        ord.prn = msgrec.field(54);

        String fullSigCode = msgrec.field(55);
        ord.otherFields.add(new OtherField("fullSigCode",fullSigCode));

        String fullSigText = msgrec.field(56);
        ord.otherFields.add(new OtherField("fullSigText",fullSigText));

        String packType = msgrec.field(57);
        ord.otherFields.add(new OtherField("packageType", packType));

        ord.rxExpirationDate = parseLib.convStringToDate(msgrec.field(58), DATE_FORMAT);
 
        ord.days = msgrec.field(59);
        
        String numLabels = msgrec.field(60);
        ord.numLabels = numLabels;
        
        // split never returns null, and an empty field 61 still yields one empty element,
        // so labels are only added when the field has content.
        String[] warnlbls = msgrec.field(61).split(",");
        // "12,34" adds two labels. split drops trailing empties, so "12,," adds one, while ",12"
        // keeps a leading empty label. Each WarnLabel gets only its code, and its other two values
        // are empty.
        if (warnlbls != null && msgrec.field(61).length() > 0) {
            for (int j = 0; j < warnlbls.length; j++) {
                ord.ordDrug.warnLabels.add(new WarnLabel(warnlbls[j], "","") );
            }
        }
        
        // Sig data is read from fixed field positions, up to five sigs;
        // a sig is only kept when its text is present
        Sig sig1 = new Sig();
        // Each sig takes seven consecutive positions: quantity per dose, unit per dose, hoa,
        // schedule, text, start and stop. Sig n starts at 62 + 7(n-1), so sig 2 starts at 69 and
        // sig 5 at 90.
        sig1.sigNumber = 1;
        String qtyPerDose1 = msgrec.field(62);
        String unitPerDose1 = msgrec.field(63);
        sig1.hoa = msgrec.field(64);
        sig1.adminSchedule = msgrec.field(65);
        sig1.sigText = msgrec.field(66);
        String adminStartDate1 = msgrec.field(67);
        String adminStopDate1 = msgrec.field(68);
        // Quantity, unit and the two dates go to otherFields, with the sig number as a suffix,
        // rather than onto the Sig. When the text is empty they are dropped together with the sig.
        if (!sig1.sigText.equals("")) {
            ord.sigs.add(sig1);
            ord.otherFields.add(new OtherField("qtyPerDose1", qtyPerDose1));
            ord.otherFields.add(new OtherField("unitPerDose1", unitPerDose1));
            ord.otherFields.add(new OtherField("adminStartDate1", adminStartDate1));
            ord.otherFields.add(new OtherField("adminStopDate1", adminStopDate1));
            
        }
        
        Sig sig2 = new Sig();
        sig2.sigNumber = 2;
        String qtyPerDose2 = msgrec.field(69);
        String unitPerDose2 = msgrec.field(70);
        sig2.hoa = msgrec.field(71);
        sig2.adminSchedule = msgrec.field(72);
        sig2.sigText = msgrec.field(73);
        String adminStartDate2 = msgrec.field(74);
        String adminStopDate2 = msgrec.field(75);
        // Each sig is checked on its own, so an empty sig 2 followed by a filled sig 3 leaves
        // ord.sigs with numbers 1 and 3. sigNumber, not list position, identifies a sig.
        if (!sig2.sigText.equals("")) {
            ord.sigs.add(sig2);
            ord.otherFields.add(new OtherField("qtyPerDose2", qtyPerDose2));
            ord.otherFields.add(new OtherField("unitPerDose2", unitPerDose2));
            ord.otherFields.add(new OtherField("adminStartDate2", adminStartDate2));
            ord.otherFields.add(new OtherField("adminStopDate2", adminStopDate2));
        }
        
        Sig sig3 = new Sig();
        sig3.sigNumber = 3;
        String qtyPerDose3 = msgrec.field(76);
        String unitPerDose3 = msgrec.field(77);
        sig3.hoa = msgrec.field(78);
        sig3.adminSchedule = msgrec.field(79);
        sig3.sigText = msgrec.field(80);
        String adminStartDate3 = msgrec.field(81);
        String adminStopDate3 = msgrec.field(82);
        if (!sig3.sigText.equals("")) {
            ord.sigs.add(sig3);
            ord.otherFields.add(new OtherField("qtyPerDose3", qtyPerDose3));
            ord.otherFields.add(new OtherField("unitPerDose3", unitPerDose3));
            ord.otherFields.add(new OtherField("adminStartDate3", adminStartDate3));
            ord.otherFields.add(new OtherField("adminStopDate3", adminStopDate3));
        }
        
        Sig sig4 = new Sig();
        sig4.sigNumber = 4;
        String qtyPerDose4 = msgrec.field(83);
        String unitPerDose4 = msgrec.field(84);
        sig4.hoa = msgrec.field(85);
        sig4.adminSchedule = msgrec.field(86);
        sig4.sigText = msgrec.field(87);
        String adminStartDate4 = msgrec.field(88);
        String adminStopDate4 = msgrec.field(89);
        if (!sig4.sigText.equals("")) {
            ord.sigs.add(sig4);
            ord.otherFields.add(new OtherField("qtyPerDose4", qtyPerDose4));
            ord.otherFields.add(new OtherField("unitPerDose4", unitPerDose4));
            ord.otherFields.add(new OtherField("adminStartDate4", adminStartDate4));
            ord.otherFields.add(new OtherField("adminStopDate4", adminStopDate4));
        }
        
        Sig sig5 = new Sig();
        sig5.sigNumber = 5;
        String qtyPerDose5 = msgrec.field(90);
        String unitPerDose5 = msgrec.field(91);
        sig5.hoa = msgrec.field(92);
        sig5.adminSchedule = msgrec.field(93);
        sig5.sigText = msgrec.field(94);
        String adminStartDate5 = msgrec.field(95);
        String adminStopDate5 = msgrec.field(96);
        if (!sig5.sigText.equals("")) {
            ord.sigs.add(sig5);
            ord.otherFields.add(new OtherField("qtyPerDose5", qtyPerDose5));
            ord.otherFields.add(new OtherField("unitPerDose5", unitPerDose5));
            ord.otherFields.add(new OtherField("adminStartDate5", adminStartDate5));
            ord.otherFields.add(new OtherField("adminStopDate5", adminStopDate5));
        }
        
        // The positions after the five sig blocks start at 97 and run to the batch ID at 108.
        String cycleFill = msgrec.field(97);
        ord.otherFields.add(new OtherField("cycleFillIndicator", cycleFill));
        
        String insurancePlan = msgrec.field(98);
        ord.otherFields.add(new OtherField("insurancePlan", insurancePlan));
        
        ord.ordDrug.imprintFront = msgrec.field(99);
        // These initials are added to the users already filled from positions 22 to 27.
        ord.verifiedPerson.initials = msgrec.field(100);
        ord.entryPerson.initials = msgrec.field(101);
        
        String nursingStationId = msgrec.field(102);
        ord.otherFields.add(new OtherField("nursingStationId", nursingStationId));
        
        String nursingStationName = msgrec.field(103);
        ord.otherFields.add(new OtherField("nursingStationName", nursingStationName));
        
        String tabletId = msgrec.field(104);
        ord.otherFields.add(new OtherField("tabletId", tabletId));
        
        String priceCode = msgrec.field(105);
        ord.otherFields.add(new OtherField("priceCode", priceCode));
        
        ord.otherFields.add(new OtherField("labelDrugName",msgrec.field(106)));
        
        String labelQuantities = msgrec.field(107);
        ord.otherFields.add(new OtherField("labelQuantities", labelQuantities));
        
        String batchId = msgrec.field(108);
        ord.otherFields.add(new OtherField("batchId", batchId));

        // Set defaults
        ord.reqAction = "F";
        // Set after all positions are read, so no value in the message can override the action,
        // urgency or receive time.
        ord.urgency = "1";
        ord.timeReceived = new java.util.Date();

        return ord;
    }
}
