/*
 * Gathers the data printed on a canister or batch label and flattens it into a name-to-value map
 * for a label template. getLabelData and getReturnToShelfLabelData run a series of queries over
 * one scrollable statement on the shared connection. They fill the public fields through the
 * private load helpers, which also pull pharmacy details, the fill request and configured
 * parameters through the helper objects built in the constructor. A caller runs one of those
 * loaders, or loadTestLabelData, first and then calls getHashMap, which reads only the fields and
 * writes an empty string for each null text value. Both loaders report success as a boolean and
 * log database and unexpected errors instead of throwing them.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.Globals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Each instance holds the state of one label. Fields are public and read directly by callers. Each
 * loader overwrites only the fields its queries reach, so values from an earlier load on the same
 * instance can remain.
 */
public class CanisterDrugItem implements Globals {

    /**
     * Static, yet reassigned by every constructor call, so all instances log through one logger
     * named after the runtime class.
     */
    static Logger log;

    /**
     * Decimal text of the fill request id, set only when a positive id is found. Otherwise it
     * stays as it was and prints as empty while null.
     */
    public String fillRequestId;
    /**
     * Serial number read from the query row, which can differ in form from the id the caller
     * passed in.
     */
    public String canisterId;
    public String drugNumber;
    public String drugName;
    public String drugStrength;
    public String drugUnit;
    public String drugDosageForm;
    /**
     * Holds the literal "TRUE" or "FALSE". JDBC getBoolean returns false for SQL NULL, so a
     * missing flag becomes "FALSE".
     */
    public String blackBoxWarning;
    public String drugManufacturer;
    public String drugShape;
    public String drugColor;
    public String drugImprintFront;
    public String drugImprintBack;
    /**
     * Lots that have both a number and an expiration, in the row order chosen by the
     * printMostRecentLot parameter. Each loadLotHistory call rebuilds it, and getHashMap prints at
     * most six of them.
     */
    public ArrayList<LotItem> lotHistory;
    /**
     * Auxiliary warning messages for the drug instance. Each entry's warnCount becomes the suffix
     * of its map key.
     */
    public ArrayList<DrugAuxWarning> auxWarnList;
    /**
     * Earliest lot expiration among the lot rows, or null when the first row has none. It prints
     * both as month/year and as the last day of that month.
     */
    public Date drugExpirationDate;
    /**
     * Starts as an unloaded fill request. The loaders either fill it in place or, for a batch
     * reprint, replace it with a separately loaded one. getHashMap dereferences it directly, so it
     * must not be null.
     */
    public FillRequestItem currFillReq;
    /**
     * Request fields come from get_batch_request_user and the card order lookup, and are only
     * assigned when the returned key value is non-empty.
     */
    public String requestUser;
    public String requestPriority;
    public String requestTechInitials;
    public String requestTechFirstName;
    public String requestTechLastName;
    public String requestRphInitials;
    public String requestRphFirstName;
    public String requestRphLastName;
    /**
     * Staff who performed the replenishment, taken from the newest matching replenishment row.
     * First and last names are copied only together with non-null initials.
     */
    public String replenTechInitials;
    public String replenTechFirstName;
    public String replenTechLastName;
    public String replenRphInitials;
    public String replenRphFirstName;
    public String replenRphLastName;
    /**
     * Set from the replenishment data row, or, on the return-to-shelf card path, from the oldest
     * matching replenishment period.
     */
    public Date replenDate;
    public String orderRequestType;
    /**
     * Lot and expiration printed as the current ones. They come from the last lot row when
     * printMostRecentExpDate is "True" and from the first row otherwise, and are copied even if
     * null.
     */
    public String currentLot;
    public Date currentExpDate;
    /**
     * Now, or the fill completion time, plus defaultPrepackExpireMonths months (12 when that
     * parameter is missing or invalid).
     */
    public Date defaultExpDate;
    public String drugBarcode;
    public String dosisSerialNum;
    public String robotId;
    public PharmacyLabelInfo pharmacyInfo;
    /**
     * Shared with the helper objects. The loaders call createStatement on it, so with a null
     * connection they log an unexpected error and return false.
     */
    private Connection dbConnection;
    /**
     * Supplies configuration parameters by name and the id of the current fill request.
     */
    private DbUtil util;

    /**
     * Builds the fill-request, pharmacy and parameter helpers on the same connection, so every
     * query for one label goes through that one connection.
     */
    public CanisterDrugItem(Connection conn) {
        log = Logger.getLogger(getClass().getName());
        this.dbConnection = conn;
        this.lotHistory = new ArrayList<LotItem>();
        this.auxWarnList = new ArrayList<DrugAuxWarning>();
        this.currFillReq = new FillRequestItem(conn);
        this.pharmacyInfo = new PharmacyLabelInfo(conn);
        this.util = new DbUtil(conn);
    }

    /**
     * Load Dummy Data for test purposes.
     */
    public void loadTestLabelData() {
        // Fixed sample values let a label layout be printed without a canister. Lots, aux
        // warnings, staff names and request fields are left as they were.
        fillRequestId = "1234";
        dosisSerialNum = "1";
        robotId = "1";
        canisterId = "0010000123";
        drugNumber = "00005000403";
        drugName = "Jelly Bean 30 MG";
        drugStrength = "30";
        drugUnit = "MG";
        drugDosageForm = "TAB";
        blackBoxWarning = "FALSE";
        drugManufacturer = "Acme";
        drugShape = "Round";
        drugColor = "Red";
        drugImprintFront = "";
        drugImprintBack = ""; 
        // With a connection, the pharmacy block and default expiry come from the database as in a
        // real load. Without one, a placeholder pharmacy name is set and the default expiry is the
        // current moment, with no months added.
        if (this.dbConnection != null) {
            pharmacyInfo.getPharmacyLabelInfo();
            this.setDefaultExpDate();
        } else {
            pharmacyInfo.pharmacyName = "Acme Pharmacy";
            defaultExpDate = new Date();
        }
    }

    /**
     * Lets getHashMap write an empty string for every unset text field, so the template never
     * receives null for them.
     */
    private String stringValOrEmpty(String val) {
        if (val == null) {
            return "";
        } else {
            return val;
        }
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal.
    private String escapeSqlLiteral(String val) {
        // A null value is returned unchanged and would be concatenated as the text null inside the
        // quotes. Example: a'b becomes a''b.
        if (val == null) {
            return null;
        }
        return val.replace("'", "''");
    }

    // Renders a numeric id as an SQL numeric literal.
    private String numericLiteral(String val) {
        // Becomes the unquoted SQL keyword null, so the equality it feeds matches no row.
        if (val == null) {
            return "null";
        }
        // After trimming, parsing accepts only an optional sign and digits within long range.
        // Anything else throws NumberFormatException, which the loaders catch as an unexpected
        // error and turn into false. Leading zeros are dropped, so " 007 " renders as 7 and the
        // query compares numbers, not serial strings.
        return String.valueOf(Long.parseLong(val.trim()));
    }

    /**
     * Needs a scrollable result set because it walks the rows up to four times, rewinding with
     * beforeFirst and afterLast. The loaders create their statement as TYPE_SCROLL_INSENSITIVE for
     * this reason. An SQLException partway through is logged and leaves the fields set by the
     * steps that already ran.
     */
    private boolean loadLotHistory(ResultSet res) {
        boolean retval = false;
        try {
            // Cleared first so that a second load on the same instance does not append to old
            // lots.
            this.lotHistory.clear();
            res.beforeFirst();
            // The first row seeds the search for the earliest expiration. If its expiration is
            // null, the search is skipped and drugExpirationDate stays null even when later rows
            // have dates. Example: rows expiring in months 5, 3 and 8 leave month 3.
            if (res.next()) {
                this.drugExpirationDate = res.getDate("lot_expiration");
                if (this.drugExpirationDate != null) {
                    while (res.next()) {
                        if (res.getDate("lot_expiration") != null) {
                            if (res.getDate("lot_expiration").before(this.drugExpirationDate)) {
                                this.drugExpirationDate = res.getDate("lot_expiration");
                            }
                        }
                    }
                }
            }
            // When printMostRecentLot equals "True" in any letter case, rows are read from last to
            // first, so lotHistory holds them in reverse query order; otherwise it keeps query
            // order. A null parameter value would throw NullPointerException here, which passes
            // the SQLException handler and reaches the caller's generic catch.
            String mostRecentLot = util.getParameter("printMostRecentLot");
            if (mostRecentLot.equalsIgnoreCase("True")) {
                res.afterLast();
                while (res.previous()) {
                    // Rows missing either the lot number or the expiration are skipped, so a
                    // printed lot slot always has both parts.
                    if (res.getString("lot_number") != null && res.getDate("lot_expiration") != null) {
                        LotItem tmpItem = new LotItem();
                        tmpItem.lotNumber = res.getString("lot_number");
                        tmpItem.expDate = res.getDate("lot_expiration");
                        this.lotHistory.add(tmpItem);
                    }
                }
            } else {
                res.beforeFirst();
                while (res.next()) {
                    if (res.getString("lot_number") != null && res.getDate("lot_expiration") != null) {
                        LotItem tmpItem = new LotItem();
                        tmpItem.lotNumber = res.getString("lot_number");
                        tmpItem.expDate = res.getDate("lot_expiration");
                        this.lotHistory.add(tmpItem);
                    }
                }
            }
            // Picks the current lot from the end of the rows the setting names: the last row for
            // "True", the first row otherwise. With no rows, both fields keep their previous
            // values.
            String mostRecentExp = util.getParameter("printMostRecentExpDate");
            if (mostRecentExp.equalsIgnoreCase("True")) {
                res.afterLast();
                if (res.previous()) {
                    this.currentExpDate = res.getDate("lot_expiration");
                    this.currentLot = res.getString("lot_number");
                }
            } else {
                res.beforeFirst();
                if (res.next()) {
                    this.currentExpDate = res.getDate("lot_expiration");
                    this.currentLot = res.getString("lot_number");
                }
            }
        } catch (SQLException ex) {
            log.error("SQL Exception occurred loading lot history.", ex);
        }
        return retval;
    }

    /**
     * Copies the replenishment row's drug and canister columns, then loads pharmacy details, sets
     * the default expiry from the current time and attaches the fill request that util reports as
     * current. It returns true when there is no current fill request or when that request's data
     * loads. It logs and returns false when that load fails or anything throws.
     */
    private boolean loadCanisterDrugProperties(ResultSet res) {
        boolean retval = false;
        int fillReqId;
        try {
            this.canisterId = res.getString("serial_number");
            this.drugNumber = res.getString("ndc11");
            this.drugName = res.getString("drug_name");
            this.drugStrength = res.getString("strength");
            this.drugUnit = res.getString("unit");
            this.drugDosageForm = res.getString("form");
            this.drugColor = res.getString("color");
            this.drugShape = res.getString("shape");
            this.drugManufacturer = res.getString("manufacturer");
            this.drugImprintFront = res.getString("imprint_front");
            this.drugImprintBack = res.getString("imprint_back");
            this.drugBarcode = res.getString("barcode");
            if (res.getBoolean("black_box_warning") == true) {
                this.blackBoxWarning = "TRUE";
            } else {
                this.blackBoxWarning = "FALSE";
            }
            // This replenDate stays as the printed value on the getLabelData path, which later
            // reads only staff names from its replenishment queries.
            this.replenDate = res.getDate("replenishment_date");
            // Pharmacy details are reloaded on every drug load, not reused from an earlier one.
            this.pharmacyInfo.getPharmacyLabelInfo();
            setDefaultExpDate();
            fillReqId = util.getCurrentFillReq();
            // A zero or negative id means nothing is ready to be labelled. That still counts as
            // success, so the label prints with the unloaded fill request.
            if (fillReqId > 0) {
                this.fillRequestId = String.valueOf(fillReqId);
                if (this.currFillReq.getFillReqData(fillReqId)) {
                    retval = true;
                } else {
                    retval = false;
                    log.error("An error occurred trying to get current fill request data.");
                }
            } else {
                log.debug("No current Fill Request Item that is ready to be labelled.");
                retval = true;
            }
        } catch (Exception e) {
            log.error("Unexpected Error.", e);
        }
        return retval;
    }

    /**
     * Variant for a completed fill. The row already carries the fill id and fill date, so the fill
     * request comes from the row instead of util, and the default expiry counts from the fill
     * date. The barcode is read by the caller instead of here.
     */
    private boolean loadCanisterDrugFillProperties(ResultSet res) {
        boolean retval = false;
        int fillId;
        try {
            this.canisterId = res.getString("serial_number");
            this.drugNumber = res.getString("ndc11");
            this.drugName = res.getString("drug_name");
            this.drugStrength = res.getString("strength");
            this.drugUnit = res.getString("unit");
            this.drugDosageForm = res.getString("form");
            this.drugColor = res.getString("color");
            this.drugShape = res.getString("shape");
            this.drugManufacturer = res.getString("manufacturer");
            this.drugImprintFront = res.getString("imprint_front");
            this.drugImprintBack = res.getString("imprint_back");
            if (res.getBoolean("black_box_warning") == true) {
                this.blackBoxWarning = "TRUE";
            } else {
                this.blackBoxWarning = "FALSE";
            }
            this.pharmacyInfo.getPharmacyLabelInfo();
            // getTimestamp keeps the time of day. A NULL fill_date gives null, and
            // setDefaultExpDate then counts from now.
            java.util.Date printDate = res.getTimestamp("fill_date");
            this.setDefaultExpDate(printDate);
            // getInt returns 0 for SQL NULL, so a missing fill id takes the debug branch and still
            // counts as success.
            fillId = res.getInt("fill_id");
            if (fillId > 0) {
                this.fillRequestId = String.valueOf(fillId);
                if (this.currFillReq.getFillReqData(fillId)) {
                    retval = true;
                } else {
                    retval = false;
                    log.error("An error occurred trying to get fill request data.");
                }
            } else {
                log.debug("No Fill Request Item found.");
                retval = true;
            }
        } catch (Exception e) {
            log.error("Unexpected Error.", e);
        }
        return retval;
    }

    /**
     * The month count comes from defaultPrepackExpireMonths. Null, empty, non-integer and
     * non-positive values all fall back to 12. Example: "6" gives six months from now, while "0",
     * "-2", "abc" or " 6" give twelve, because the leading space makes Integer.valueOf throw.
     */
    private void setDefaultExpDate() {
        int monthAdd;
        Calendar cal;
        String monthsToAdd = util.getParameter("defaultPrepackExpireMonths");
        try {
            if (monthsToAdd == null) {
                monthsToAdd = "12";
            } else if (monthsToAdd.length() <= 0) {
                monthsToAdd = "12";
            } else if (Integer.valueOf(monthsToAdd) <= 0) {
                monthsToAdd = "12";
            }
        } catch (NumberFormatException ex) {
            monthsToAdd = "12";
        }
        // Every path above leaves a positive integer string here, so this parse cannot throw.
        monthAdd = Integer.valueOf(monthsToAdd);
        cal = Calendar.getInstance();
        // Calendar.add rolls the year over and clamps the day, so the 31st plus one month lands on
        // the last day of a 30-day month.
        cal.add(Calendar.MONTH, monthAdd);
        this.defaultExpDate = cal.getTime();
    }

    /**
     * Uses the same month rule as the no-argument version, but counts from printDate when one is
     * given, so the result depends on the fill time rather than the print time. A null printDate
     * counts from now.
     */
    private void setDefaultExpDate(java.util.Date printDate) {
        int monthAdd;
        Calendar cal;
        String monthsToAdd = util.getParameter("defaultPrepackExpireMonths");
        try {
            if (monthsToAdd == null) {
                monthsToAdd = "12";
            } else if (monthsToAdd.length() <= 0) {
                monthsToAdd = "12";
            } else if (Integer.valueOf(monthsToAdd) <= 0) {
                monthsToAdd = "12";
            }
        } catch (NumberFormatException ex) {
            monthsToAdd = "12";
        }
        monthAdd = Integer.valueOf(monthsToAdd);
        cal = Calendar.getInstance();
        // Without this guard, Calendar.getInstance keeps the current time as the base.
        if (printDate != null) {
            cal.setTime(printDate);
        }
        cal.add(Calendar.MONTH, monthAdd);
        this.defaultExpDate = cal.getTime();
    }

    /**
     * Minimal load for canister-map labels. Only the serial, name, strength, unit and black-box
     * flag are read. Pharmacy, fill request, lot and expiry fields keep whatever they held before,
     * which is null or empty on a fresh instance.
     */
    private boolean loadCanisterDrugMapProperties(ResultSet res) {
        boolean retval = false;
        try {
            this.canisterId = res.getString("serial_number");
            this.drugName = res.getString("drug_name");
            this.drugStrength = res.getString("strength");
            this.drugUnit = res.getString("unit");
            if (res.getBoolean("black_box_warning") == true) {
                this.blackBoxWarning = "TRUE";
            } else {
                this.blackBoxWarning = "FALSE";
            }
            retval = true;
        } catch (Exception e) {
            log.error("Unexpected Error.", e);
        }
        return retval;
    }

    /**
     * With a positive cardId, the data is tied to that card's completed fill. The drug row, aux
     * warnings, requesting staff, order type, replenishment staff and the card's lots are loaded
     * in that order, and the steps after the aux warnings run only if the drug row loaded. With
     * cardId zero or negative, it loads the canister's current replenishment data, aux warnings
     * and lots. Any exception yields false.
     */
    public boolean getReturnToShelfLabelData(String canisterId, int cardId) {
        boolean retval = false;
        Statement sql;
        ResultSet res;
        String query;
        int currInstId;
        try {
            // Scroll-insensitive so that loadLotHistory and the replenishment-staff step can move
            // backwards and rewind. This one statement is reused for every query below.
            sql = this.dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Both parameter values are set on either branch, so they print on every label this
            // method loads.
            this.dosisSerialNum = util.getParameter("dosisSerialNum");
            this.robotId = util.getParameter("robotIdLabel");
            // In this branch the canister id goes into the queries as a number; in the other it
            // goes in as a quoted string.
            if (cardId > 0) {
                // This query goes against the fill process, to grab the data that corresponds to the fill request.
                query = "SELECT\tcanisters.serial_number, drug_number || package_code AS ndc11,"
                        + "drug_name,strength,unit,form,color,shape,manufacturer,imprint_front,"
                        + "imprint_back,barcode,black_box_warning,fill_request.id AS fill_id,"
                        + "fill_request.complete_timestamp AS fill_date, drug_schema_view.instance_id "
                        + "FROM drug_schema_view INNER JOIN replenishment_view ON (drug_schema_view.instance_id = replenishment_view.instance_id) "
                        + "INNER JOIN canisters ON (replenishment_view.canister_id = canisters.id) "
                        + "LEFT JOIN fill_request ON (fill_request.canister_id = canisters.id) "
                        + "LEFT JOIN request_fill ON (fill_request.id = request_fill.fill_request_id) "
                        + "WHERE request_fill.card_instance_id = " + cardId + " AND "
                        + "fill_request.canister_id = " + numericLiteral(canisterId) + " AND "
                        + "replenishment_view.replenishment_date <= fill_request.complete_timestamp "
                        + "ORDER BY replenishment_date DESC LIMIT 1";
                // The query keeps only the newest replenishment that started no later than the
                // fill's completion (DESC with LIMIT 1), which describes the canister's contents
                // at fill time. Example: replenishments on days 2 and 9 and a fill completed on
                // day 7 select day 2.
                res = sql.executeQuery(query);
                currInstId = 0;
                if (res != null) {
                    if (res.next()) {
                        // Barcode and instance id are read here because
                        // loadCanisterDrugFillProperties does not read them. The instance id is
                        // taken even if that load then fails, so aux warnings can still be added.
                        this.drugBarcode = res.getString("barcode");
                        currInstId = res.getInt("instance_id");
                        if (this.loadCanisterDrugFillProperties(res)) {
                            retval = true;
                        }
                    }
                }
                res.close();
                // An instance id of 0 means no row or a NULL id, so the aux lookup is skipped.
                if (currInstId > 0) {
                    query = "SELECT message, aux_counter FROM instance_aux_messages WHERE instance_id = "
                            + String.valueOf(currInstId);
                    res = sql.executeQuery(query);
                    if (res != null) {
                        // Every message row is appended without de-duplication. Two rows with the
                        // same aux_counter later share one map key, and the later message wins.
                        while (res.next()) {
                            DrugAuxWarning tmpAux = new DrugAuxWarning();
                            tmpAux.warnCount = res.getInt("aux_counter");
                            tmpAux.warnText = res.getString("message");
                            this.auxWarnList.add(tmpAux);
                        }
                    }
                    res.close();
                }
                // The card lookups run only after the fill row loaded. Otherwise the method
                // returns false with just the drug fields and aux warnings set.
                if (retval == true) {
                    query = "SELECT * FROM get_batch_request_user(" + String.valueOf(cardId) + ")";
                    res = sql.executeQuery(query);
                    if (res != null) {
                        if (res.next()) {
                            // Each group is copied only if its key value (username or initials) is
                            // non-empty, so blank results keep the earlier values instead of
                            // overwriting them.
                            if (res.getString("username") != null) {
                                if (!res.getString("username").isEmpty()) {
                                    this.requestUser = res.getString("username");
                                }
                            }
                            if (res.getString("tech_initials") != null) {
                                if (!res.getString("tech_initials").isEmpty()) {
                                    this.requestTechInitials = res.getString("tech_initials");
                                    this.requestTechFirstName = res.getString("tech_first_name");
                                    this.requestTechLastName = res.getString("tech_last_name");
                                }
                            }
                            if (res.getString("rph_initials") != null) {
                                if (!res.getString("rph_initials").isEmpty()) {
                                    this.requestRphInitials = res.getString("rph_initials");
                                    this.requestRphFirstName = res.getString("rph_first_name");
                                    this.requestRphLastName = res.getString("rph_last_name");
                                }
                            }
                        }
                    }
                    res.close();
                    // LEFT JOINs keep the card row when it has no order type or order. Those
                    // columns then come back NULL and are skipped below.
                    query = "SELECT request_order_types.description AS order_type, "
                            + "request_order_priority.description AS order_priority "
                            + "FROM card_instance "
                            + "LEFT JOIN request_order_types ON (card_instance.request_type_id"
                            + " =request_order_types.id) "
                            + "LEFT JOIN request_orders ON (card_instance.request_order_id = "
                            + "request_orders.id) "
                            + "LEFT JOIN request_order_priority ON (request_orders.priority_id = "
                            + "request_order_priority.id) "
                            + "WHERE card_instance.id = " + String.valueOf(cardId);
                    res = sql.executeQuery(query);
                    if (res != null) {
                        if (res.next()) {
                            if (res.getString("order_type") != null && !res.getString("order_type").isEmpty()) {
                                this.orderRequestType = res.getString("order_type");
                            }
                            if (res.getString("order_priority") != null && !res.getString("order_priority").isEmpty()) {
                                this.requestPriority = res.getString("order_priority");
                            }
                        }
                    }
                    res.close();
                    // Finds the replenishment period that contains the fill's completion time:
                    // started at or before it, and emptied at or after it or still open.
                    query = "SELECT " 
                            + "replenishment_view.replenishment_date,"
                            + "techusr.initials AS tech_initials,"
                            + "rphusr.initials AS rph_initials,"
                            + "techusr.first_name AS tech_first_name,"
                            + "techusr.last_name AS tech_last_name,"
                            + "rphusr.first_name AS rph_first_name,"
                            + "rphusr.last_name AS rph_last_name "
                            + "FROM card_instance "
                            + "LEFT JOIN request_fill ON (card_instance.id = request_fill.card_instance_id) "
                            + "LEFT JOIN fill_request ON (request_fill.fill_request_id = fill_request.id) "
                            + "LEFT JOIN replenishment_view ON (fill_request.canister_id = replenishment_view.canister_id "
                            + "AND fill_request.instance_id = replenishment_view.instance_id) "
                            + "LEFT JOIN app_users techusr ON (replenishment_view.tech_id = techusr.id) "
                            + "LEFT JOIN app_users rphusr ON (replenishment_view.rph_id = rphusr.id) "
                            + "WHERE replenishment_view.canister_id = " + numericLiteral(canisterId) + " "
                            + "AND card_instance.id = " + cardId + " AND fill_request.complete_timestamp >= "
                                + "replenishment_view.replenishment_date "
                                + "AND (fill_request.complete_timestamp <= replenishment_view.empty_date OR "
                                + "replenishment_view.empty_date IS null)"
                            + "ORDER BY replenishment_date ASC"; 
                    res = sql.executeQuery(query);
                    if (res != null) {
                        // Rows are sorted oldest first. The first next() only checks that at least
                        // one row exists; afterLast plus previous then jumps to the newest row for
                        // the staff names.
                        if (res.next()) {
                            res.afterLast();
                            if (res.previous()) {
                                if (res.getString("tech_initials") != null) {
                                    this.replenTechInitials = res.getString("tech_initials");
                                    this.replenTechFirstName = res.getString("tech_first_name");
                                    this.replenTechLastName = res.getString("tech_last_name");
                                }
                                if (res.getString("rph_initials") != null) {
                                    this.replenRphInitials = res.getString("rph_initials");
                                    this.replenRphFirstName = res.getString("rph_first_name");
                                    this.replenRphLastName = res.getString("rph_last_name");
                                }
                            }
                            // Rewinds to the oldest matching row for replenDate, so the staff and
                            // the date can come from different rows when several periods match.
                            res.beforeFirst();
                            if (res.next()) {
                                this.replenDate = res.getDate("replenishment_date");
                            }
                        }
                    }
                    res.close();
                    // Lots limited to this canister and card, with both ids passed as numbers.
                    query = "SELECT * FROM get_canister_card_drug_lots(" + numericLiteral(canisterId) + "," + cardId + ")";
                    res = sql.executeQuery(query);
                    if (res != null) {
                        if (this.loadLotHistory(res)) {
                            retval = true;
                        }
                    }
                    res.close();
                    if (this.lotHistory != null) {
                        if (this.lotHistory.size() <= 0) {
                            retval = true;
                        }
                    }
                }
            } else {
                // This query goes against the replenishment process
                query = "SELECT * FROM get_canister_drug_replenishment_data('" + escapeSqlLiteral(canisterId) + "')";
                // The serial is passed as a quoted string, so leading zeros stay as typed.
                res = sql.executeQuery(query);
                currInstId = 0;
                if (res != null) {
                    if (res.next()) {
                        // Here the instance id is read only after the drug properties load, so a
                        // failed load also skips the aux warnings.
                        if (this.loadCanisterDrugProperties(res)) {
                            currInstId = res.getInt("instance_id");
                            retval = true;
                        }
                    }
                }
                res.close();
                if (currInstId > 0) {
                    query = "SELECT message, aux_counter FROM instance_aux_messages WHERE instance_id = "
                            + String.valueOf(currInstId);
                    res = sql.executeQuery(query);
                    if (res != null) {
                        while (res.next()) {
                            DrugAuxWarning tmpAux = new DrugAuxWarning();
                            tmpAux.warnCount = res.getInt("aux_counter");
                            tmpAux.warnText = res.getString("message");
                            this.auxWarnList.add(tmpAux);
                        }
                    }
                    res.close();
                }
                if (retval == true) {
                    // Lots for the whole canister, not for a card. Their row order decides
                    // lotHistory and the current lot through the two print parameters.
                    query = "SELECT * FROM get_canister_drug_lots('" + escapeSqlLiteral(canisterId) + "')";
                    res = sql.executeQuery(query);
                    if (res != null) {
                        if (this.loadLotHistory(res)) {
                            retval = true;
                        }
                    }
                    res.close();
                }
            }
        } catch (SQLException ex) {
            log.error("SQL Error occurred.", ex);
            retval = false;
        } catch (Exception e) {
            log.error("Unexpected Error.", e);
            retval = false;
        }
        return retval;
    }

    /**
     * With replen false, it prints a canister-map label from map data only. With replen true, it
     * loads the current replenishment and aux warnings. With a positive cardId it then adds
     * request staff, order type, the card's fill request, replenishment staff and card lots,
     * falling back to the canister's current replenishment staff and lots when the card has none.
     * With no card it loads those current values directly. Any exception yields false.
     */
    public boolean getLabelData(String canisterId, int cardId, boolean replen) {
        boolean retval = false;
        Statement sql;
        ResultSet res;
        String query;
        int currInstId;
        int fillId;
        try {
            sql = this.dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            this.dosisSerialNum = util.getParameter("dosisSerialNum");
            this.robotId = util.getParameter("robotIdLabel");
            // The map branch runs one query and leaves lots, aux warnings, pharmacy details and
            // expiry dates unloaded.
            if (!replen) {
                query = "SELECT * FROM get_canister_drug_map_data('" + escapeSqlLiteral(canisterId) + "')";
                res = sql.executeQuery(query);
                if (res != null) {
                    if (res.next()) {
                        if (this.loadCanisterDrugMapProperties(res)) {
                            retval = true;
                        }
                    }
                }
                res.close();
            } else {
                query = "SELECT * FROM get_canister_drug_replenishment_data('" + escapeSqlLiteral(canisterId) + "')";
                res = sql.executeQuery(query);
                currInstId = 0;
                if (res != null) {
                    if (res.next()) {
                        if (this.loadCanisterDrugProperties(res)) {
                            currInstId = res.getInt("instance_id");
                            retval = true;
                        }
                    }
                }
                res.close();
                // Failure is only logged here. The later steps are gated on retval or currInstId,
                // so they are skipped.
                if (!retval) {
                    log.debug("Lookup of Replen Data failed. get_canister_drug_replenishment_data query did not return anything.");
                }
                if (currInstId > 0) {
                    query = "SELECT message, aux_counter FROM instance_aux_messages WHERE instance_id = "
                            + String.valueOf(currInstId);
                    res = sql.executeQuery(query);
                    if (res != null) {
                        while (res.next()) {
                            DrugAuxWarning tmpAux = new DrugAuxWarning();
                            tmpAux.warnCount = res.getInt("aux_counter");
                            tmpAux.warnText = res.getString("message");
                            this.auxWarnList.add(tmpAux);
                        }
                    }
                    res.close();
                }
                // All card steps run only when the replenishment row loaded.
                if (cardId > 0) {
                    if (retval == true) {
                        query = "SELECT * FROM get_batch_request_user(" + String.valueOf(cardId) + ")";
                        res = sql.executeQuery(query);
                        if (res != null) {
                            if (res.next()) {
                                if (res.getString("username") != null) {
                                    if (!res.getString("username").isEmpty()) {
                                        this.requestUser = res.getString("username");
                                    }
                                }
                                if (res.getString("tech_initials") != null) {
                                    if (!res.getString("tech_initials").isEmpty()) {
                                        this.requestTechInitials = res.getString("tech_initials");
                                        this.requestTechFirstName = res.getString("tech_first_name");
                                        this.requestTechLastName = res.getString("tech_last_name");
                                    }
                                }
                                if (res.getString("rph_initials") != null) {
                                    if (!res.getString("rph_initials").isEmpty()) {
                                        this.requestRphInitials = res.getString("rph_initials");
                                        this.requestRphFirstName = res.getString("rph_first_name");
                                        this.requestRphLastName = res.getString("rph_last_name");
                                    }
                                }
                            }
                        }
                        res.close();
                        query = "SELECT request_order_types.description AS order_type, "
                                + "request_order_priority.description AS order_priority "
                                + "FROM card_instance "
                                + "LEFT JOIN request_order_types ON (card_instance.request_type_id"
                                + " =request_order_types.id) "
                                + "LEFT JOIN request_orders ON (card_instance.request_order_id = "
                                + "request_orders.id) "
                                + "LEFT JOIN request_order_priority ON (request_orders.priority_id = "
                                + "request_order_priority.id) "
                                + "WHERE card_instance.id = " + String.valueOf(cardId);
                        res = sql.executeQuery(query);
                        if (res != null) {
                            if (res.next()) {
                                if (res.getString("order_type") != null && !res.getString("order_type").isEmpty()) {
                                    this.orderRequestType = res.getString("order_type");
                                }
                                if (res.getString("order_priority") != null && !res.getString("order_priority").isEmpty()) {
                                    this.requestPriority = res.getString("order_priority");
                                }
                            }
                        }
                        res.close();
                        // Takes the first fill request row linked to the card; any further rows
                        // for the same card are ignored.
                        query = "SELECT fill_request.id FROM fill_request LEFT JOIN request_fill ON (fill_request.id"
                                + " = request_fill.fill_request_id) WHERE request_fill.card_instance_id = " + cardId;
                        res = sql.executeQuery(query);
                        if (res != null) {
                            if (res.next()) {
                                fillId = res.getInt("id");
                                if (fillId > 0) {
                                    this.fillRequestId = String.valueOf(fillId);
                                    // Loaded into a separate object so that a failed load keeps
                                    // the fill request already set by loadCanisterDrugProperties.
                                    FillRequestItem reprintFillReq = new FillRequestItem(this.dbConnection);
                                    if (reprintFillReq.getFillReqData(fillId)) {
                                        this.currFillReq = reprintFillReq;
                                        log.debug("Reprinting batch label. Pulling original fill req data");
                                    }
                                }
                            }
                        }
                        res.close();
                        // Uses the same period-containing query as the return-to-shelf path, but
                        // only staff names are read; replenDate keeps the value from the
                        // replenishment data row.
                        query = "SELECT " 
                                + "replenishment_view.replenishment_date,"
                                + "techusr.initials AS tech_initials,"
                                + "rphusr.initials AS rph_initials,"
                                + "techusr.first_name AS tech_first_name,"
                                + "techusr.last_name AS tech_last_name,"
                                + "rphusr.first_name AS rph_first_name,"
                                + "rphusr.last_name AS rph_last_name "
                                + "FROM card_instance "
                                + "LEFT JOIN request_fill ON (card_instance.id = request_fill.card_instance_id) "
                                + "LEFT JOIN fill_request ON (request_fill.fill_request_id = fill_request.id) "
                                + "LEFT JOIN replenishment_view ON (fill_request.canister_id = replenishment_view.canister_id "
                                + "AND fill_request.instance_id = replenishment_view.instance_id) "
                                + "LEFT JOIN app_users techusr ON (replenishment_view.tech_id = techusr.id) "
                                + "LEFT JOIN app_users rphusr ON (replenishment_view.rph_id = rphusr.id) "
                                + "WHERE replenishment_view.canister_id = " + numericLiteral(canisterId) + " "
                                + "AND card_instance.id = " + cardId 
                                    + " AND fill_request.complete_timestamp >= "
                                    + "replenishment_view.replenishment_date "
                                    + "AND (fill_request.complete_timestamp <= replenishment_view.empty_date OR "
                                    + "replenishment_view.empty_date IS null)"
                                + "ORDER BY replenishment_date ASC"; 
                        res = sql.executeQuery(query);
                        if (res != null) {
                            if (res.next()) {
                                res.afterLast();
                                if (res.previous()) {
                                    if (res.getString("tech_initials") != null) {
                                        this.replenTechInitials = res.getString("tech_initials");
                                        this.replenTechFirstName = res.getString("tech_first_name");
                                        this.replenTechLastName = res.getString("tech_last_name");
                                    }
                                    if (res.getString("rph_initials") != null) {
                                        this.replenRphInitials = res.getString("rph_initials");
                                        this.replenRphFirstName = res.getString("rph_first_name");
                                        this.replenRphLastName = res.getString("rph_last_name");
                                    }
                                }
                            }
                        }
                        res.close();
                        // Card-specific lots come first. If none qualify, the block below falls
                        // back to the canister's current replenishment.
                        query = "SELECT * FROM get_canister_card_drug_lots(" + numericLiteral(canisterId) + "," + cardId + ")";
                        res = sql.executeQuery(query);
                        if (res != null) {
                            if (this.loadLotHistory(res)) {
                                retval = true;
                            }
                        }
                        res.close();
                        // With no card lots, staff are read again from current_replenishment_view
                        // and lots from the whole canister. Staff found above are replaced only
                        // where the current view has non-null initials.
                        if (this.lotHistory != null) {
                            if (this.lotHistory.size() <= 0) {
                                query = "SELECT " 
                                + "replenishment_date,"
                                + "techusr.initials AS tech_initials,"
                                + "rphusr.initials AS rph_initials,"
                                + "techusr.first_name AS tech_first_name,"
                                + "techusr.last_name AS tech_last_name,"
                                + "rphusr.first_name AS rph_first_name,"
                                + "rphusr.last_name AS rph_last_name "
                                + "FROM current_replenishment_view "
                                + "LEFT JOIN app_users techusr ON (current_replenishment_view.tech_id = techusr.id) "
                                + "LEFT JOIN app_users rphusr ON (current_replenishment_view.rph_id = rphusr.id) "
                                + "WHERE canister_id = " + numericLiteral(canisterId)
                                + " ORDER BY replenishment_date ASC"; 
                                    res = sql.executeQuery(query);
                                    if (res != null) {
                                        if (res.next()) {
                                            res.afterLast();
                                            if (res.previous()) {
                                                if (res.getString("tech_initials") != null) {
                                                    this.replenTechInitials = res.getString("tech_initials");
                                                    this.replenTechFirstName = res.getString("tech_first_name");
                                                    this.replenTechLastName = res.getString("tech_last_name");
                                                }
                                                if (res.getString("rph_initials") != null) {
                                                    this.replenRphInitials = res.getString("rph_initials");
                                                    this.replenRphFirstName = res.getString("rph_first_name");
                                                    this.replenRphLastName = res.getString("rph_last_name");
                                                }
                                            }
                                        }
                                    }
                                    res.close();
                                    query = "SELECT * FROM get_canister_drug_lots('" + escapeSqlLiteral(canisterId) + "')";
                                    res = sql.executeQuery(query);
                                    if (res != null) {                                        
                                        if (this.loadLotHistory(res)) {
                                            retval = true;
                                        }
                                    }
                                    res.close();
                            }
                        }
                    }
                } else {
                    if (retval == true) {
                        // Without a card, staff and lots describe the canister's current
                        // replenishment. The newest row is again reached through afterLast and
                        // previous.
                        query = "SELECT " 
                                + "replenishment_date,"
                                + "techusr.initials AS tech_initials,"
                                + "rphusr.initials AS rph_initials,"
                                + "techusr.first_name AS tech_first_name,"
                                + "techusr.last_name AS tech_last_name,"
                                + "rphusr.first_name AS rph_first_name,"
                                + "rphusr.last_name AS rph_last_name "
                                + "FROM current_replenishment_view "
                                + "LEFT JOIN app_users techusr ON (current_replenishment_view.tech_id = techusr.id) "
                                + "LEFT JOIN app_users rphusr ON (current_replenishment_view.rph_id = rphusr.id) "
                                + "WHERE canister_id = " + numericLiteral(canisterId)
                                + " ORDER BY replenishment_date ASC"; 
                        res = sql.executeQuery(query);
                        if (res != null) {
                            if (res.next()) {
                                res.afterLast();
                                if (res.previous()) {
                                    if (res.getString("tech_initials") != null) {
                                        this.replenTechInitials = res.getString("tech_initials");
                                        this.replenTechFirstName = res.getString("tech_first_name");
                                        this.replenTechLastName = res.getString("tech_last_name");
                                    }
                                    if (res.getString("rph_initials") != null) {
                                        this.replenRphInitials = res.getString("rph_initials");
                                        this.replenRphFirstName = res.getString("rph_first_name");
                                        this.replenRphLastName = res.getString("rph_last_name");
                                    }
                                }
                            }
                        }
                        res.close();
                        // Lots for the whole canister by serial string, as in the return-to-shelf
                        // path without a card.
                        query = "SELECT * FROM get_canister_drug_lots('" + escapeSqlLiteral(canisterId) + "')";
                        res = sql.executeQuery(query);
                        if (res != null) {
                            if (this.loadLotHistory(res)) {
                                retval = true;
                            }
                        }
                        res.close();
                    }
                }
            }
        } catch (SQLException ex) {
            log.error("SQL Error occurred.", ex);
            retval = false;
        } catch (Exception e) {
            log.error("Unexpected Error.", e);
            retval = false;
        }
        return retval;
    }

    /**
     * Moves a date to the last day of its month and keeps the time of day. getActualMaximum
     * accounts for month length and leap years, so a February date goes to the 28th or the 29th.
     * Calendar.getInstance uses the default time zone and locale.
     */
    private java.util.Date setLastDayMonth(java.util.Date expDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(expDate);
        cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
        return cal.getTime();
    }

    /**
     * <p>
     * This function generates a HashMap that holds all of the labels names and
     * corresponding values in HashMap~IString/Object~
     * </p>
     *
     * @return is the HashMap that contains all of the label data to be printed
     * on the PharmacyLabel
     */
    public HashMap<String, Object> getHashMap() {
        HashMap<String, Object> root = new HashMap<String, Object>();
        // Month/year for lot and drug expirations, full date for computed expiries and
        // replenishment, and time only for the issued timestamp.
        Format dateFormatter = new SimpleDateFormat("MM/yyyy");
        Format fullDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
        Format issuedDateFormatter = new SimpleDateFormat("HH:mm:ss");
        root.put("fillRequestId", stringValOrEmpty(fillRequestId));
        root.put("canisterId", stringValOrEmpty(this.canisterId));
        root.put("drugNumber", stringValOrEmpty(this.drugNumber));
        root.put("drugName", stringValOrEmpty(this.drugName));
        root.put("drugStrength", stringValOrEmpty(this.drugStrength));
        root.put("drugUnit", stringValOrEmpty(this.drugUnit));
        root.put("drugForm", stringValOrEmpty(this.drugDosageForm));
        root.put("blackBoxWarning", stringValOrEmpty(blackBoxWarning));
        root.put("drugManufacturer", stringValOrEmpty(this.drugManufacturer));
        root.put("drugShape", stringValOrEmpty(this.drugShape));
        root.put("drugColor", stringValOrEmpty(this.drugColor));
        root.put("drugImprintFront", stringValOrEmpty(this.drugImprintFront));
        root.put("drugImprintBack", stringValOrEmpty(this.drugImprintBack));
        root.put("drugBarcode", stringValOrEmpty(this.drugBarcode));
        // Each date is null-checked first because Format.format throws IllegalArgumentException on
        // null.
        root.put("drugExpirationDate", (this.drugExpirationDate != null) 
                ? stringValOrEmpty(dateFormatter.format(this.drugExpirationDate)) : "");
        // The full form moves the month-level expiration to the month's last day, so an expiration
        // stored as the 1st of a month prints as that month's final day.
        root.put("drugFullExpirationDate", (this.drugExpirationDate != null) 
                ? stringValOrEmpty(fullDateFormatter.format(this.setLastDayMonth(this.drugExpirationDate))) 
                : "");
        root.put("currentLot", stringValOrEmpty(this.currentLot));
        root.put("currentExpDate", (this.currentExpDate != null) 
                ? stringValOrEmpty(dateFormatter.format(this.currentExpDate)) : "");   
        root.put("currentFullExpDate", (this.currentExpDate != null) 
                ? stringValOrEmpty(fullDateFormatter.format(this.setLastDayMonth(this.currentExpDate))) 
                : "");
        root.put("defaultExpDate", (this.defaultExpDate != null)
                ? stringValOrEmpty(fullDateFormatter.format(this.defaultExpDate)) : "");
        // labelExpDate prints the earlier of two expiries: the current lot's month-end when the
        // default expiry falls after it, otherwise the default expiry. With no current lot it is
        // the default, and with no default it is empty even if a lot date exists. Example: a
        // default twelve months out and a lot ending in six months print the lot's month-end.
        root.put("labelExpDate", (this.currentExpDate != null && this.defaultExpDate != null 
                && this.defaultExpDate.compareTo(this.setLastDayMonth(this.currentExpDate)) > 0)
                ? stringValOrEmpty(fullDateFormatter.format(this.setLastDayMonth(this.currentExpDate)))
                : (this.defaultExpDate != null)
                ? stringValOrEmpty(fullDateFormatter.format(this.defaultExpDate))
                : "");
        // issuedDate shows only the time of day at which the fill request was issued.
        root.put("issuedDate", (this.currFillReq.issuedTimestamp != null)
                ? stringValOrEmpty(issuedDateFormatter.format(this.currFillReq.issuedTimestamp)) 
                : "");
        root.put("fillStatus", stringValOrEmpty(this.currFillReq.fillStatus));
        root.put("fillStatusLabel", stringValOrEmpty(this.currFillReq.fillStatusLabel));
        root.put("canisterPosition", stringValOrEmpty(this.currFillReq.canisterPosition));
        // String.valueOf never returns null, so these entries always print the value's text form
        // rather than an empty string.
        root.put("requestedQuantity", stringValOrEmpty(String.valueOf(this.currFillReq.reqQuantity)));
        root.put("dispensedQuantity", stringValOrEmpty(String.valueOf(this.currFillReq.dispQuantity)));
        root.put("pillsPerBlister", stringValOrEmpty(String.valueOf(this.currFillReq.pillsPerBlister)));
        root.put("pharmacyName", stringValOrEmpty(this.pharmacyInfo.pharmacyName));
        root.put("pharmacyAddress", stringValOrEmpty(this.pharmacyInfo.pharmacyAddress));
        root.put("pharmacyCityStateZip", stringValOrEmpty(this.pharmacyInfo.pharmacyCityStateZip));
        root.put("pharmacyPhone", stringValOrEmpty(this.pharmacyInfo.pharmacyPhone));
        root.put("pharmacyDEA", stringValOrEmpty(this.pharmacyInfo.pharmacyDEA));
        root.put("requestOrderType", stringValOrEmpty(this.orderRequestType));
        root.put("requestOrderPriority", stringValOrEmpty(this.requestPriority));
        root.put("dosisSerialNum", stringValOrEmpty(this.dosisSerialNum));
        root.put("robotId", stringValOrEmpty(this.robotId));
        // Always writes exactly six lotNumberN and lotExpirationN pairs (N from 1 to 6), so the
        // template can reference each one. Lots beyond the sixth are left out and absent ones
        // print empty. Example: three lots fill keys 1 to 3, and keys 4 to 6 get empty strings.
        for (int i = 0; i < 6; i++) {
            if (i < this.lotHistory.size()) {
                if (this.lotHistory.get(i) != null) {
                    root.put("lotNumber" + String.valueOf(i + 1), stringValOrEmpty(this.lotHistory.get(i).lotNumber));
                    if (this.lotHistory.get(i).expDate != null) {
                        root.put("lotExpiration" + String.valueOf(i + 1),
                                stringValOrEmpty(dateFormatter.format(this.lotHistory.get(i).expDate)));
                    } else {
                        root.put("lotExpiration" + String.valueOf(i + 1), "");
                    }
                } else {
                    root.put("lotNumber" + String.valueOf(i + 1), "");
                    root.put("lotExpiration" + String.valueOf(i + 1), "");
                }
            } else {
                root.put("lotNumber" + String.valueOf(i + 1), "");
                root.put("lotExpiration" + String.valueOf(i + 1), "");
            }
        }
        root.put("requestUser", stringValOrEmpty(this.requestUser));
        root.put("requestTechInitials", stringValOrEmpty(this.requestTechInitials));
        root.put("requestTechFirstName", stringValOrEmpty(this.requestTechFirstName));
        root.put("requestTechLastName", stringValOrEmpty(this.requestTechLastName));
        root.put("requestRphInitials", stringValOrEmpty(this.requestRphInitials));
        root.put("requestRphFirstName", stringValOrEmpty(this.requestRphFirstName));
        root.put("requestRphLastName", stringValOrEmpty(this.requestRphLastName));
        root.put("replenTechInitials", stringValOrEmpty(this.replenTechInitials));
        root.put("replenTechFirstName", stringValOrEmpty(this.replenTechFirstName));
        root.put("replenTechLastName", stringValOrEmpty(this.replenTechLastName));
        root.put("replenRphInitials", stringValOrEmpty(this.replenRphInitials));
        root.put("replenRphFirstName", stringValOrEmpty(this.replenRphFirstName));
        root.put("replenRphLastName", stringValOrEmpty(this.replenRphLastName));
        // Replenishment prints as a full date, unlike lot expirations, which print as month/year.
        root.put("replenDate", (this.replenDate != null) 
                ? stringValOrEmpty(fullDateFormatter.format(this.replenDate)) 
                : "");
        // The only value that is not a string: a Date of the moment the map is built, left for the
        // template to format.
        root.put("timestamp", new java.util.Date());
        // Comes from the fill request object, so it is empty when no fill request was loaded.
        root.put("completeTimestamp", (this.currFillReq.completeTimestamp != null)
                ? stringValOrEmpty(fullDateFormatter.format(this.currFillReq.completeTimestamp)) 
                : "");
        // Keys use each warning's own counter, not its list position. Counters 1 and 3 give
        // drugAuxLabel1 and drugAuxLabel3 with no key 2, and a repeated counter keeps the later
        // message.
        for (int i = 0; i < this.auxWarnList.size(); i++) {
            DrugAuxWarning tmpAux = this.auxWarnList.get(i);
            root.put("drugAuxLabel" + String.valueOf(tmpAux.warnCount), (tmpAux.warnText != null) 
                    ? tmpAux.warnText : "");
        }
        return root;
    }

    @Override
    public String toString() {
        String ret = "";
        return ret;
    }
}
