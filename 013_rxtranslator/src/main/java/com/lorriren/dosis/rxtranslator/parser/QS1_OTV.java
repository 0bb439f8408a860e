package com.lorriren.dosis.rxtranslator.parser;

import com.lorriren.dosis.rxtranslator.Main;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Field;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Funcs;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Record;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.MessageLogLevel;
import com.lorriren.dosis.util.comm.ClientSocket;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.comm.Io;
import com.lorriren.dosis.util.data.OrderRequest;
import com.lorriren.dosis.util.data.OtherField;
import com.lorriren.dosis.util.data.Sig;
import com.lorriren.dosis.util.data.WarnLabel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This is the Script Import Message Parser for QS1 Orders. This class provides
 * the means to take QS1 HL7 messages and process them into OrderRequest
 * Objects to be loaded into the Dosis database. It also sends release
 * messages back to the host for completed orders.
 * 
 */
public class QS1_OTV implements Globals, Io.recMsgCallback {
    /**
     * <code>msgUtil</code> contains Hl7Funcs
     */
    private Hl7Funcs msgUtil = new Hl7Funcs();
    /**
     * <code>log</code> contains Logger
     */
    static Logger log;
    private OrderRequest ord;
    private static String HL7_DATETIME_NO_SECONDS = "yyyyMMddHHmm";
    private static final int BATCH_FINISH_WAIT = 60000;
    private static final int BATCH_CHECK_INTERVAL = 30000;
    private static long batchTimestamp = 0;
    Timer batchTimer;
    public ParserLibs parseLib;
    // Release Timer
    private int releaseCheckInterval = BATCH_CHECK_INTERVAL;
    private String releaseIpAddress;
    private int releaseIpPort;
    ClientSocket cliSock;
    private boolean commTimeout = false;
    private Timer commTimeoutTimer = new Timer();
    Timer releaseTimer;
    public boolean clearToSendRelease = true;
    private boolean releaseAcked = false;

    /**
     * Constructor QS1_OTV - Sets up the logger, the parser library and the
     * batch timer.
     */
    public QS1_OTV() {
        log = Logger.getLogger(getClass().getName());
        this.parseLib = new ParserLibs();
        setupBatchTimer();
    }

    /**
     * The <code>setupBatchTimer()</code> method creates timer to check for
     * completed batches every 30 seconds.
     */
    private void setupBatchTimer() {
        batchTimer = new Timer();
        batchTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                checkBatchFinished();
            }
        }, BATCH_CHECK_INTERVAL, BATCH_CHECK_INTERVAL);
    }

    /**
     * The <code>checkBatchFinished()</code> method used by the batchTimer to
     * determine when a print batch is finished uploading.
     */
    private void checkBatchFinished() {
        long currentTime = System.currentTimeMillis();
        synchronized (this) {
            if ((batchTimestamp > 0) && (currentTime - batchTimestamp > BATCH_FINISH_WAIT)) {
                this.parseLib.signalBatchLabels(Main.db.conn);
                batchTimestamp = 0;
            }
        }
    }

    /**
     * The <code>activateReleases()</code> method sets up the release timer with
     * default check interval.
     * 
     * @param ipAddr
     *            String - IP Address will be primary record receipt
     * @param port
     *            int -IP Port
     */
    public void activateReleases(String ipAddr, int port) {
        activateReleases(ipAddr, port, BATCH_CHECK_INTERVAL);
    }

    /**
     * The <code>activateReleases()</code> method sets up the release timer.
     * 
     * @param ipAddr
     *            String -IP address of primary receipt
     * @param port
     *            int -port number to send on
     * @param checkInt
     *            int -number of milliseconds between checks
     */
    public void activateReleases(String ipAddr, int port, int checkInt) {
        this.releaseIpAddress = ipAddr;
        this.releaseIpPort = port;
        this.releaseCheckInterval = checkInt;
        setupReleaseTimer();
        connectSocket();
    }

    /**
     * The <code>resetCommTimeout()</code> method resets the comm timeout value.
     */
    public void resetCommTimeout() {
        commTimeout = false;
    }

    /**
     * The <code>isInCommTimeout()</code> method returns whether we are in comm
     * timeout.
     * 
     * @return boolean value of commTimeout
     */
    public boolean isInCommTimeout() {
        return commTimeout;
    }

    /**
     * The <code>setCommTimeout()</code> method sets commTimeout value to true
     * and schedules a timer to set it back to false after 1 minute. These
     * values are used to determine the event where the primary receipt is down.
     */
    private void setCommTimeout() {
        this.commTimeout = true;
        commTimeoutTimer.schedule(new TimerTask() {
            public void run() {
                resetCommTimeout();
            }
        }, new Integer(BATCH_FINISH_WAIT));
    }

    /**
     * The <code>connectSocket()</code> method creates the ClientSocket.
     */
    private void connectSocket() {
        if (this.cliSock != null)
            this.cliSock.close();
        else {
            log.debug("Creating new client socket for releases.");
            this.cliSock = new ClientSocket(this, releaseIpAddress, releaseIpPort, "\u001C");
        }
        if (!commTimeout) {
            if (!cliSock.open()) {
                log.error("Could Not open socket on host system. Will try again in 60 seconds.");
                setCommTimeout();
            }
        }
    }

    /**
     * Method setupReleaseTimer is used to send release messages to the host.
     */
    private void setupReleaseTimer() {
        releaseTimer = new Timer();
        releaseTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                checkReleases();
            }
        }, releaseCheckInterval, releaseCheckInterval);
    }

    /**
     * Method checkReleases sends out QS1 compatible release messages for RX
     * orders that are completed.
     */
    private void checkReleases() {
        log.debug("Checking for completed scripts to notify QS1...");
        if (!isInCommTimeout()) {
            // Set up SQL
            String relSql = "SELECT rx_number, card_number, trxid, request_orders.id, last_name ";
            relSql += "FROM interface.orders ";
            relSql += "LEFT JOIN interface.patients ON (patient_ptr = interface.patients.id) ";
            relSql += "LEFT JOIN request_prescriptions ON (trxid = interface_orders_id) ";
            relSql += "LEFT JOIN request_orders ON (request_prescriptions.request_order_id = request_orders.id) ";
            relSql += "LEFT JOIN request_order_status ON (request_orders.status_id = request_order_status.id) ";
            relSql += "LEFT JOIN card_instance ON (request_prescriptions.request_order_id = card_instance.request_order_id) ";
            relSql += "LEFT JOIN request_fill ON (card_instance.id = request_fill.card_instance_id) ";
            relSql += "WHERE card_number IS NOT NULL ";
            relSql += "AND card_instance_id IS NOT NULL ";
            relSql += "AND request_order_status.description = 'Completed' ";
            relSql += "AND released_timestamp IS NULL ";
            relSql += "AND opened_timestamp >= (current_date - 5)";
            try {
                Statement sql = Main.db.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                Statement updSql = Main.db.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Iterate through the result set for releases
                ResultSet res = sql.executeQuery(relSql);

                if (res != null) {
                    if (cliSock == null)
                        connectSocket();
                    if (cliSock != null) {
                        if (!cliSock.isClientConnected())
                            connectSocket();
                        if (cliSock.isClientConnected()) {
                            while (res.next()) {
                                String retMsg = buildReleaseMessage(res.getString("last_name"), res.getString("rx_number"));
                                log.debug("Sending Release message: " + CommHelper.convertFromNonPrintableChars(retMsg));
                                // Cleared before sending, so a reply that comes at once is not lost.
                                releaseAcked = false;
                                clearToSendRelease = false;
                                if (cliSock.sendMsg(retMsg)) {
                                    // Wait for Reply.
                                    int waitCnt = 3;
                                    while ((!clearToSendRelease) && (waitCnt > 0)) {
                                        waitCnt--;
                                        Thread.sleep(1000);
                                    }
                                    if (!clearToSendRelease) {
                                        log.debug("No ACK on release, resetting connection");
                                        cliSock.close();
                                        setCommTimeout();
                                        cliSock = null;
                                        break;
                                    }
                                    // A release the host refused stays unreleased and is sent again on the next pass
                                    if (!releaseAcked)
                                        continue;
                                    // Now Update the table as released
                                    String relSqlUpd = "UPDATE request_prescriptions SET released_timestamp = now() WHERE request_order_id = ";
                                    relSqlUpd += String.valueOf(res.getInt("id")) + " AND interface_orders_id = " + String.valueOf(res.getInt("trxid"));
                                    log.debug("Updating request_prescriptions for release: Query=" + relSqlUpd);
                                    updSql.executeUpdate(relSqlUpd);
                                } else
                                    log.debug("Message failed to send to host. Will try later.");
                            }
                        }
                    }
                }
                updSql.close();
                sql.close();
            } catch (SQLException ex) {
                log.error("SQL error occurred.", ex);
            } catch (NullPointerException nex) {
                if (this.cliSock == null)
                    connectSocket();
                // Ignore this error
            } catch (Exception e) {
                log.error("Unhandled Exception occurred.", e);
            }
        } else
            log.debug("In Comm timeout for retry...");
    }

    /**
     * The <code>buildReleaseMessage()</code> method creates a QS1-compatible
     * release message.
     *
     * @param patName
     *            The Patient's Name as returned by Dosis
     * @param rxNumber
     *            The Rx Number for this release
     *
     * @return The String of the release message to send to QS1
     */
    private String buildReleaseMessage(String patName, String rxNumber) {
        Format dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Format shortDateFormatter = new SimpleDateFormat("yyyyMMdd");
        String[] patArr = patName.split(",");
        String fmatPatient = patName;
        if (patArr.length >= 2)
            fmatPatient = (patArr[0].trim() + "^" + patArr[1].trim());
        String retval = "\u000BMSH|^~\\&|QS1ORDERS||QS1PHARMACY||";
        // MSH Segment
        retval += dateFormatter.format(new java.util.Date()) + "|||";
        retval += dateFormatter.format(new java.util.Date()) + "||";
        retval += "\r";
        // PID Segment
        retval += "PID|||||" + fmatPatient + "||||||||||||||||1|";
        retval += "\r";
        // NTE Segment
        retval += "NTE||DOSIS||" + shortDateFormatter.format(new java.util.Date()) + "|||";
        retval += "0||||||||||" + rxNumber + "||||";
        retval += "\r";
        // ZWQ Segment
        retval += "ZWQ|QA|";
        retval += "\r";
        retval += "\u001C";
        retval += "\n";
        retval += "\u001C";
        return retval;
    }

    /**
     * The <code>populateWarnLabelText()</code> method is used to look up the
     * warning label IDs in the database and return the full text of the
     * warnings as defined on the Dosis system.
     *
     * @param auxlbl
     *            The Hl7Field that contains the warn labels
     *
     * @return ArrayList<WarnLabel> object containing all the labels sent from
     *         the host
     */
    public ArrayList<WarnLabel> populateWarnLabelText(Hl7Field auxlbl) {
        ArrayList<WarnLabel> retval = new ArrayList<WarnLabel>();
        // Check labels one at a time
        for (int i = 1; i < 7; i++) {
            String archId = auxlbl.getComp(i).toString();
            if (archId != null && archId.length() > 0)
                retval.add(new WarnLabel("", this.parseLib.getWarningText(archId, Main.db.conn), archId));
        }
        return retval;
    }

    public Hl7Record initMessage(String msg) {
        Hl7Record retval;
        try {
            Format dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS");
            String messageTimestamp = dateFormatter.format(new java.util.Date());
            log.log(MessageLogLevel.MESSAGE, messageTimestamp + " $$RAW$$: " + CommHelper.convertFromNonPrintableChars(msg));
            // Trim the beginning and end of the message just in case...
            msg = msg.trim();
            // Check for just a newline...trim that off too
            if (msg.substring(0, 1).equals("\n"))
                msg = msg.substring(1);
            retval = new Hl7Record(msg.replace("\u000B", "").replace("\u001C", ""));
        } catch (IllegalArgumentException arg) {
            log.debug("Illegal message argument. Not an HL7 Message");
            retval = null;
        } catch (Exception ex) {
            log.error("Error occurred initializing the incoming message.", ex);
            retval = null;
        }
        return retval;
    }

    public int computeRxLabels(String rxLabels) {
        int retval = 0;
        if (ord != null && ord.sigs != null) {
            for (int i = 0; i < ord.sigs.size(); i++) {
                if (ord.sigs.get(i) != null)
                    retval += ord.sigs.get(i).numLabels;
            }
            if (retval < 1) {
                if (ord.sigs.size() > 0)
                    retval = ord.sigs.size();
                else
                    retval = 1;
            }
            if (rxLabels != null && rxLabels.length() > 0) {
                try {
                    if (Integer.valueOf(rxLabels).intValue() > 0)
                        retval = Integer.valueOf(rxLabels).intValue();
                } catch (NumberFormatException ex) {
                    // Ignore
                }
            }
        }
        return retval;
    }

    /**
     * The <code>parseMessage()</code> method is the routine that breaks apart
     * the HL7 message into pieces to be inserted into the Order Data Object.
     *
     * @param hl7msg
     *            The Hl7Record object containing the HL7 parsed message to be
     *            loaded into the OrderRequest object
     *
     * @return The OrderRequest data object
     */
    public OrderRequest parseMessage(Hl7Record hl7msg) {

        ord = new OrderRequest(Main.db.conn);
        // Get the rx number and check it
        ord.rxNumber = hl7msg.get("RXE").field(15).toString();
        if (ord.rxNumber.length() <= 0) {
            log.error("Rx number was blank.");
            ord = null;
            return ord;
        }

        // Set the store code
        String storeCode = ord.rxNumber.substring(0, 1);
        ord.otherFields.add(new OtherField("storeCode", storeCode));
        // Get the priority (handle blank)
        ord.urgency = hl7msg.get("ZMT").field(43).toString().trim();
        if (ord.urgency.length() <= 0)
            ord.urgency = "1";
        ord.labelIfNotFill = "True";
        // Get the refill instance
        ord.fillInstance = hl7msg.get("RXE").field(17).toString();

        // *** ORC Segment Parsing
        // Get the action that is going on with this order
        String tmpAction = hl7msg.get("ORC").field(1).toString();
        if (tmpAction.equalsIgnoreCase("NW"))
            ord.reqAction = "F";
        else if (tmpAction.equalsIgnoreCase("XO"))
            ord.reqAction = "F";
        else if (tmpAction.equalsIgnoreCase("DC"))
            ord.reqAction = "V";
        else if (tmpAction.equalsIgnoreCase("HD")) {
            ord.reqAction = "F";
            ord.urgency = "4";
            ord.labelIfNotFill = "False";
        } else
            ord.reqAction = "F";

        // *** RXE Segment Parsing
        ord.quantity = hl7msg.get("RXE").field(10).getComp(2).toString();
        if (ord.quantity.endsWith(".")) {
            ord.quantity = ord.quantity.replace(".", "");
        }
        // Do some funky stuff if "Fill Types" are not normal
        try {
            ord.quantity = String.valueOf(java.lang.Math.round(Float.valueOf(ord.quantity)));
            if (hl7msg.get("ZRX").field(5).toString().equals("4B")) {
                if (hl7msg.get("ZMT").field(26).toString() != null && hl7msg.get("ZMT").field(26).toString().length() > 0) {
                    // Use the fill list quantity when it differs
                    String fillListQty = String.valueOf(Float.valueOf(hl7msg.get("ZMT").field(26).toString()));
                    if (!Float.valueOf(fillListQty).equals(Float.valueOf(ord.quantity))) {
                        ord.quantity = fillListQty;
                    }
                }
            }
        } catch (NumberFormatException ex) {
            // Ignore this error
        }
        // Handle if the quantity is out-of-whack
        try {
            if (Integer.valueOf(ord.quantity).intValue() > 10000) {
                ord.quantity = "0";
                ord.urgency = "4";
            }
        } catch (NumberFormatException ex) {
            // Ignore this error
        }
        // Get the days supply.
        ord.days = hl7msg.get("ZMT").field(7).toString();
        // Get the Dispense As Written value
        ord.daw = hl7msg.get("RXE").field(9).toString();
        if (ord.daw.equalsIgnoreCase("N"))
            ord.daw = "TRUE";
        else if (ord.daw.equalsIgnoreCase("G"))
            ord.daw = "FALSE";

        // Calculate the Refill count
        int refillTotal = 0;
        int refillAuth = 0;
        try {
            int refillRemain = Integer.valueOf(hl7msg.get("RXE").field(16).toString());
            if (ord.fillInstance.length() <= 0) {
                ord.fillInstance = "0";
                // Get the refills authorized value (if needed and not "P")
                String refillsAuth = hl7msg.get("RXE").field(12).toString();
                if (!refillsAuth.startsWith("P"))
                    refillAuth = Integer.valueOf(refillsAuth).intValue();
                // Check the refill value. Remaing refills should be 0 or >
                if (refillAuth > 0 && refillAuth < 99) {
                    refillTotal = refillAuth;
                    ord.fillInstance = String.valueOf(refillAuth - refillRemain);
                }
            } else {
                // Add these together to get the total authorized refills
                refillTotal = refillRemain + Integer.valueOf(ord.fillInstance).intValue();
            }
            if (refillTotal < 0)
                refillTotal = 0;
        } catch (NumberFormatException nex) {
            refillTotal = 0;
        }
        // Add the result to our order's refill total
        ord.totalRefills = String.valueOf(refillTotal);
        try {
            if (msgUtil.tryParseInt(hl7msg.get("RXE").field(16).toString()) > 0 && msgUtil.tryParseInt(ord.totalRefills) == 0)
                ord.prn = "TRUE";
            else
                ord.prn = "FALSE";
        } catch (Exception ex) {
            log.error("bad bad", ex);
        }

        // Begin date
        ord.rxStartDate = msgUtil.convertHL7Date(hl7msg.get("ZMT").field(13).toString(), HL7_DATETIME_NO_SECONDS);
        // Check second format if blank
        if (ord.rxStartDate == null)
            ord.rxStartDate = msgUtil.convertHL7Date(hl7msg.get("ZMT").field(13).toString(), "yyyyMMdd");
        // Get the first dispensed date
        ord.firstDispensedDate = msgUtil.convertHL7Date(hl7msg.get("ORC").field(15).toString(), "yyyyMMdd");
        // Get the device name that entered the order from the pharmacy
        // system...if there is one
        ord.enteringDevice = hl7msg.get("ZMT").field(54).toString();
        ord.rxExpirationDate = msgUtil.convertHL7Date(hl7msg.get("ZMT").field(53).toString(), "yyyyMMdd");

        ord.timeReceived = new java.util.Date();
        ord.enteredDate = msgUtil.convertHL7Date(hl7msg.get("ORC").field(7).getComp(4).toString(), HL7_DATETIME_NO_SECONDS);

        // *** Drug Object
        ord.ordDrug.drugNumber = hl7msg.get("RXE").field(2).getComp(5).toString();
        ord.ordDrug.drugName = hl7msg.get("RXE").field(2).getComp(2).toString();
        ord.ordDrug.unit = hl7msg.get("RXE").field(5).getComp(2).toString();
        ord.ordDrug.dosageForm = hl7msg.get("RXE").field(6).toString();
        ord.ordDrug.prescribedDrugName = hl7msg.get("RXE").field(2).getComp(3).toString();
        ord.ordDrug.manufacturer = hl7msg.get("ZMT").field(8).toString();
        ord.ordDrug.imprintFront = hl7msg.get("ZMT").field(12).getComp(1).toString();
        ord.ordDrug.imprintBack = hl7msg.get("ZMT").field(12).getComp(2).toString();
        ord.ordDrug.drugColor = hl7msg.get("ZMT").field(11).toString();
        ord.ordDrug.drugShape = hl7msg.get("ZMT").field(10).toString();
        ord.ordDrug.genericName = hl7msg.get("ZM2").field(1).toString();

        // Grab the warn codes
        Hl7Field auxlbl = hl7msg.get("ZM2").field(3);
        // Check labels one at a time
        for (int i = 1; i < 7; i++) {
            String archId = auxlbl.getComp(i).toString();
            if (archId != null && archId.length() > 0)
                ord.ordDrug.warnLabels.add(new WarnLabel("", archId, ""));
        }

        // *** Patient
        ord.ordPatient.patAccountNum = hl7msg.get("PID").field(3).getComp(1).toString();
        if (ord.ordPatient.patAccountNum.length() <= 0)
            ord.ordPatient.patAccountNum = hl7msg.get("PID").field(4).getComp(1).toString();

        ord.ordPatient.patFirstName = hl7msg.get("PID").field(5).getComp(2).toString();
        ord.ordPatient.patMiddleName = hl7msg.get("PID").field(5).getComp(3).toString();
        ord.ordPatient.patLastName = hl7msg.get("PID").field(5).getComp(1).toString();
        ord.ordPatient.patSuffix = hl7msg.get("PID").field(5).getComp(4).toString();
        ord.ordPatient.patSSN = hl7msg.get("PID").field(19).toString();

        // *** Doctor
        ord.ordProvider.docDEANumber = hl7msg.get("RXE").field(13).getComp(1).toString();
        ord.ordProvider.docLastName = hl7msg.get("ORC").field(12).toString();

        // Get the patient group, facility group and notes
        String patGroup = hl7msg.get("ZMT").field(15).toString();
        ord.otherFields.add(new OtherField("patientGroup", patGroup));
        String lblGroup = hl7msg.get("ZMT").field(58).toString();
        ord.otherFields.add(new OtherField("labelGroup", lblGroup));
        String patNotes = hl7msg.get("ZMT").field(18).toString().replace("^^^", "");
        ord.otherFields.add(new OtherField("patientNotes", patNotes));
        String facilityCode = hl7msg.get("PV1").field(3).getComp(4).toString();
        ord.otherFields.add(new OtherField("facilityCode", facilityCode));
        ord.facilityId = facilityCode;
        String nursingHome = hl7msg.get("ZMT").field(17).toString();
        ord.otherFields.add(new OtherField("nursingHome", nursingHome));
        ord.facilityName = nursingHome;
        String facilityGroup = hl7msg.get("PID").field(2).toString();
        ord.otherFields.add(new OtherField("facilityGroup", facilityGroup));
        ord.otherFields.add(new OtherField("patientRoom", hl7msg.get("PV1").field(3).getComp(1).toString() + hl7msg.get("PV1").field(3).getComp(2).toString() + hl7msg.get("PV1").field(3).getComp(3).toString()));
        String prcCode = hl7msg.get("ZMT").field(19).toString();
        ord.otherFields.add(new OtherField("priceCode", prcCode));
        String drugMsg = hl7msg.get("ZMT").field(48).toString();
        ord.otherFields.add(new OtherField("drugMessage", drugMsg));
        // Get the entry person for logs
        ord.entryPerson.lastName = hl7msg.get("ORC").field(10).getComp(4).toString();
        if (!ord.entryPerson.lastName.equals(""))
            ord.entryPerson.initials = hl7msg.get("ORC").field(10).getComp(3).toString().replace("Rph ", "");
        ord.verifiedPerson.initials = hl7msg.get("ORC").field(10).getComp(1).toString();
        ord.verifiedPerson.lastName = hl7msg.get("ORC").field(10).getComp(2).toString();

        // *** Get the directions from the first sig set
        Sig sig1 = new Sig();
        sig1.sigNumber = 1;
        sig1.sigText = hl7msg.get("RXE").field(7).toString().replace("T\u0001", "&1").replace(" T ", "&").replace("\\T\\", "&");
        sig1.sigCode = hl7msg.get("ORC").field(7).getComp(2).getSubcomp(1).toString().trim();
        String hoa1 = hl7msg.get("RXE").field(1).getComp(2).getSubcomp(2).toString().trim();
        String[] hoa1list = hoa1.split(",");
        sig1.hoa = "";
        for (int i = 0; i < hoa1list.length; i++) {
            if (i > 0)
                sig1.hoa += ", ";
            sig1.hoa += hoa1list[i].trim();
        }
        try {
            sig1.numLabels = Integer.valueOf(hl7msg.get("RXE").field(1).getComp(2).getSubcomp(1).toString().substring(6).trim()).intValue();
        } catch (Exception ex) {
            log.debug("Empty or invalid num labels for sig 1");
            sig1.numLabels = 1;
        }

        String adminSchedule1 = hl7msg.get("RXE").field(1).getComp(8).toString();
        sig1.adminSchedule = adminSchedule1;
        try {
            sig1.qtyPerDose = Float.valueOf(hl7msg.get("RXE").field(3).toString()).floatValue();
        } catch (NumberFormatException ex) {
            sig1.qtyPerDose = 0;
        }
        try {
            sig1.qtyPerDay = Float.valueOf(hl7msg.get("RXE").field(4).toString()).floatValue();
        } catch (NumberFormatException ex) {
            sig1.qtyPerDay = 0;
        }
        ord.otherFields.add(new OtherField("adminStartDate1", hl7msg.get("RXE").field(1).getComp(4).toString()));
        ord.otherFields.add(new OtherField("adminStopDate1", hl7msg.get("RXE").field(1).getComp(5).toString()));
        ord.sigs.add(sig1);

        // *** Get the administration directions from the second sig set
        if (!hl7msg.get("ZMT").field(3).toString().equals("")) {
            Sig sig2 = new Sig();
            sig2.sigNumber = 2;
            sig2.sigText = hl7msg.get("ZMT").field(3).toString().replace("T\u0001", "&1").replace(" T ", "&").replace("\\T\\", "&");
            String hoa2 = hl7msg.get("ZMT").field(1).getComp(2).getSubcomp(2).toString().trim();
            String[] hoa2list = hoa2.split(",");
            sig2.hoa = "";
            for (int i = 0; i < hoa2list.length; i++) {
                if (i > 0)
                    sig2.hoa += ", ";
                sig2.hoa += hoa2list[i].trim();
            }
            try {
                sig2.numLabels = Integer.valueOf(hl7msg.get("ZMT").field(1).getComp(2).getSubcomp(1).toString().substring(6).trim()).intValue();
            } catch (Exception ex) {
                log.debug("Empty or invalid num labels for sig 2");
                sig2.numLabels = 1;
            }

            String adminSchedule2 = hl7msg.get("ZMT").field(1).getComp(8).toString();
            sig2.adminSchedule = adminSchedule2;
            try {
                sig2.qtyPerDose = Float.valueOf(hl7msg.get("ZMT").field(2).toString()).floatValue();
            } catch (NumberFormatException ex) {
                sig2.qtyPerDose = 0;
            }
            try {
                sig2.qtyPerDay = Float.valueOf(hl7msg.get("ZMT").field(36).toString()).floatValue();
            } catch (NumberFormatException ex) {
                sig2.qtyPerDay = 0;
            }
            ord.otherFields.add(new OtherField("adminStartDate2", hl7msg.get("ZMT").field(1).getComp(4).toString()));
            ord.otherFields.add(new OtherField("adminStopDate2", hl7msg.get("ZMT").field(1).getComp(5).toString()));
            ord.sigs.add(sig2);
        }

        // *** Get the rest of the administration directions from sig set three
        if (!hl7msg.get("ZMT").field(6).toString().equals("")) {
            Sig sig3 = new Sig();
            sig3.sigNumber = 3;
            sig3.sigText = hl7msg.get("ZMT").field(6).toString().replace("T\u0001", "&1").replace(" T ", "&").replace("\\T\\", "&");
            String hoa3 = hl7msg.get("ZMT").field(4).getComp(2).getSubcomp(2).toString().trim();
            String[] hoa3list = hoa3.split(",");
            sig3.hoa = "";
            for (int i = 0; i < hoa3list.length; i++) {
                if (i > 0)
                    sig3.hoa += ", ";
                sig3.hoa += hoa3list[i].trim();
            }
            try {
                sig3.numLabels = Integer.valueOf(hl7msg.get("ZMT").field(4).getComp(2).getSubcomp(1).toString().substring(6).trim()).intValue();
            } catch (Exception ex) {
                log.debug("Empty or invalid num labels for sig 3");
                sig3.numLabels = 1;
            }

            String adminSchedule3 = hl7msg.get("ZMT").field(4).getComp(8).toString();
            sig3.adminSchedule = adminSchedule3;
            try {
                sig3.qtyPerDose = Float.valueOf(hl7msg.get("ZMT").field(5).toString()).floatValue();
            } catch (NumberFormatException ex) {
                sig3.qtyPerDose = 0;
            }
            try {
                sig3.qtyPerDay = Float.valueOf(hl7msg.get("ZMT").field(37).toString()).floatValue();
            } catch (NumberFormatException ex) {
                sig3.qtyPerDay = 0;
            }
            ord.otherFields.add(new OtherField("adminStartDate3", hl7msg.get("ZMT").field(4).getComp(4).toString()));
            ord.otherFields.add(new OtherField("adminStopDate3", hl7msg.get("ZMT").field(4).getComp(5).toString()));
            ord.sigs.add(sig3);
        }

        // *** Get the rest of the administration directions from sig set four
        if (!hl7msg.get("ZMT").field(30).toString().equals("")) {
            Sig sig4 = new Sig();
            sig4.sigNumber = 4;
            sig4.sigText = hl7msg.get("ZMT").field(30).toString().replace("T\u0001", "&1").replace(" T ", "&").replace("\\T\\", "&");
            String hoa4 = hl7msg.get("ZMT").field(28).getComp(2).getSubcomp(2).toString().trim();
            String[] hoa4list = hoa4.split(",");
            sig4.hoa = "";
            for (int i = 0; i < hoa4list.length; i++) {
                if (i > 0)
                    sig4.hoa += ", ";
                sig4.hoa += hoa4list[i].trim();
            }
            try {
                sig4.numLabels = Integer.valueOf(hl7msg.get("ZMT").field(28).getComp(2).getSubcomp(1).toString().substring(6).trim()).intValue();
            } catch (Exception ex) {
                log.debug("Empty or invalid num labels for sig 4");
                sig4.numLabels = 1;
            }

            String adminSchedule4 = hl7msg.get("ZMT").field(28).getComp(8).toString();
            sig4.adminSchedule = adminSchedule4;
            try {
                sig4.qtyPerDose = Float.valueOf(hl7msg.get("ZMT").field(29).toString()).floatValue();
            } catch (NumberFormatException ex) {
                sig4.qtyPerDose = 0;
            }
            try {
                sig4.qtyPerDay = Float.valueOf(hl7msg.get("ZMT").field(38).toString()).floatValue();
            } catch (NumberFormatException ex) {
                sig4.qtyPerDay = 0;
            }
            ord.otherFields.add(new OtherField("adminStartDate4", hl7msg.get("ZMT").field(28).getComp(4).toString()));
            ord.otherFields.add(new OtherField("adminStopDate4", hl7msg.get("ZMT").field(28).getComp(5).toString()));
            ord.sigs.add(sig4);
        }

        // *** Get the rest of the administration directions from sig set five
        if (!hl7msg.get("ZMT").field(34).toString().equals("")) {
            Sig sig5 = new Sig();
            sig5.sigNumber = 5;
            sig5.sigText = hl7msg.get("ZMT").field(34).toString().replace("T\u0001", "&1").replace(" T ", "&").replace("\\T\\", "&");
            String hoa5 = hl7msg.get("ZMT").field(32).getComp(2).getSubcomp(2).toString().trim();
            String[] hoa5list = hoa5.split(",");
            sig5.hoa = "";
            for (int i = 0; i < hoa5list.length; i++) {
                if (i > 0)
                    sig5.hoa += ", ";
                sig5.hoa += hoa5list[i].trim();
            }
            try {
                sig5.numLabels = Integer.valueOf(hl7msg.get("ZMT").field(32).getComp(2).getSubcomp(1).toString().substring(6).trim()).intValue();
            } catch (Exception ex) {
                log.debug("Empty or invalid num labels for sig 5");
                sig5.numLabels = 1;
            }

            String adminSchedule5 = hl7msg.get("ZMT").field(32).getComp(8).toString();
            sig5.adminSchedule = adminSchedule5;
            try {
                sig5.qtyPerDose = Float.valueOf(hl7msg.get("ZMT").field(33).toString()).floatValue();
            } catch (NumberFormatException ex) {
                sig5.qtyPerDose = 0;
            }
            try {
                sig5.qtyPerDay = Float.valueOf(hl7msg.get("ZMT").field(39).toString()).floatValue();
            } catch (NumberFormatException ex) {
                sig5.qtyPerDay = 0;
            }
            ord.otherFields.add(new OtherField("adminStartDate5", hl7msg.get("ZMT").field(32).getComp(4).toString()));
            ord.otherFields.add(new OtherField("adminStopDate5", hl7msg.get("ZMT").field(32).getComp(5).toString()));
            ord.sigs.add(sig5);
        }

        ord.otherFields.add(new OtherField("ndcBarcode", hl7msg.get("ZMT").field(52).toString()));
        ord.otherFields.add(new OtherField("newOrRefill", hl7msg.get("ZMT").field(25).toString()));
        try {
            ord.otherFields.add(new OtherField("tallManDrug", hl7msg.get("ZM2").field(10).toString()));
        } catch (java.lang.NullPointerException ex) {
            // Ignore this error
        }
        ord.monthEndType = this.parseLib.getDefaultMonthEndType(Main.db.conn);
        synchronized (this) {
            batchTimestamp = System.currentTimeMillis();
        }
        return ord;
    }

    /**
     * Interface method <code>msgReceived()</code>. This method parses and takes
     * action on the messages received from the client socket.
     *
     * @param message
     *            The message to parse
     *
     * @return String optional return value...
     *
     * @see com.lorriren.dosis.util.comm.Io
     */
    public String msgReceived(String message) {
        log.debug("Release Response Received from Host: " + message);
        releaseAcked = message.trim().contains("MSA|AA|");
        if (releaseAcked)
            log.debug("Release Response good. Got an ACK from host.");
        else
            log.error("Did not receive good Ack from host!");
        // Now release control back to class so other releases can continue
        clearToSendRelease = true;
        return "";
    }

}
