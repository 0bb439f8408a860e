/*
 * Runs the database reads and writes for a label sealer station. Each method builds a SQL
 * statement from its string arguments, adds the station id from DbConn where needed, and sends it
 * through a DosisSql opened and closed within that call. Most methods that take an id parse it
 * first and skip the database for non-numeric or non-positive values. Failures are logged and
 * turned into a default return value: an empty string, UNKNOWN, false, or true for the lid check.
 * The only state kept between calls is the connection given to the constructor.
 */
package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DosisSql;
import com.lorriren.dosis.util.data.PrinterTaskType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbLabelSealer {

    /**
     * Static, yet reassigned by every constructor call; because each call passes this class's
     * name, every instance writes to the same logger.
     */
    static Logger log;
    DbConn dbconn;

    /**
     * Leaves dbconn null, so the methods that read dbconn.getDafeId() fail inside their own try
     * blocks and only log the error.
     */
    public DbLabelSealer(){
        log = Logger.getLogger(this.getClass().getName());
    }

    public DbLabelSealer(DbConn conn) {
        log = Logger.getLogger(this.getClass().getName());
        dbconn = conn;
    }

    /**
     * Follows the task to its work order and then to that order's current type, and returns the
     * type's tag from the first row. Returns "" when no row matches or on any error, and can
     * return null when the joined tag is SQL NULL, since getString gives null then. The id goes
     * into the query as given, so callers must parse it first.
     */
    private String getWorkOrderTypeFromTask(String workOrderTaskId) {

        String retval = "";

        try(DosisSql sql = new DosisSql(dbconn)) {
            String query = "SELECT orders.workorder_types.tag FROM orders.workorder_tasks " +
                    "LEFT JOIN orders.workorders ON (orders.workorder_tasks.wo_id = orders.workorders.wo_id) " +
                    "LEFT JOIN orders.workorder_types ON (orders.workorders.current_type_id = orders.workorder_types.id) " +
                    "WHERE orders.workorder_tasks.wo_task_id = " + workOrderTaskId;
            try(ResultSet res = sql.executeQuery(query)) {
                if(res != null) {
                    if(res.next()) {
                        retval = res.getString("tag");
                    }
                }
            } catch(SQLException ex) {
                log.error("SQL Error looking up work order type.", ex);
            }
        } catch(Exception ex) {
            log.error("Unexpected Error looking up work order type.", ex);
        }

        return retval;
    }

    /**
     * Maps the tag of the task's work order type to a printer task type by prefix: a tag of
     * "PREPACK_BOX" gives SHELF and "RX_DAILY" gives DOSIS_RX. Any other tag, an empty tag from a
     * failed lookup, or an id that is null, "0", "-3" or "abc" gives UNKNOWN.
     */
    public PrinterTaskType getLabelTypeForWorkorder(String workOrderTaskId) {

        PrinterTaskType retval = PrinterTaskType.UNKNOWN;

        if (workOrderTaskId != null) {
            try{
                // Parsing rejects non-numeric ids, which the catch below absorbs, and allows the
                // sign check; the query still receives the unparsed string, not woTaskId.
                int woTaskId = Integer.valueOf(workOrderTaskId);
                if (woTaskId > 0) {
                    String taskType = getWorkOrderTypeFromTask(workOrderTaskId);
                    // Guards against the null tag the lookup returns when the type column is SQL
                    // NULL.
                    if (taskType != null) {
                        if (taskType.startsWith("PREPACK")) {
                            retval = PrinterTaskType.SHELF;
                        } else if (taskType.startsWith("RX")) {
                            retval = PrinterTaskType.DOSIS_RX;
                        }
                    }
                }

            } catch(NumberFormatException e) {
                // Do Nothing, return Unknown
            }
        }

        return retval;
    }

    /**
     * Asks the database function orders.complete_packaging_task to close the task with the given
     * pack status, passing the station id first. Returns the function's ret_value. Returns false
     * when either argument is null, the id is empty, non-numeric or not positive, no row comes
     * back, or an exception occurs. A ret_code other than "ok" is logged together with ret_err_txt
     * but does not change the returned value.
     */
    public boolean completeFillRequest(String packStatus, String workOrderTaskId) {

        boolean retval = false;

        if ((packStatus != null) && (workOrderTaskId != null)) {
            try {
                // The length test lets an empty id fall through before Integer.valueOf runs, so no
                // parse error is logged for it.
                if ((workOrderTaskId.length() > 0) && (Integer.valueOf(workOrderTaskId) > 0)) {

                    try(DosisSql sql = new DosisSql(dbconn)) {
                        // Single quotes in packStatus are doubled so the status stays one SQL
                        // string literal; for example, O'K is sent as 'O''K'.
                        String query = "SELECT * FROM orders.complete_packaging_task(" + dbconn.getDafeId() + ", " + workOrderTaskId + ",'" + packStatus.replace("'", "''") + "')";
                        ResultSet res = sql.executeQuery(query);
                        if (res.next()) {
                            //Get values returned and log error
                            String ret_code = res.getString("ret_code");
                            retval = res.getBoolean("ret_value");
                            if (!ret_code.equals("ok")) {
                                log.error("orders.complete_packaging_task::ret_code:" + ret_code + ", ret_err_txt:" + res.getString("ret_err_txt"));
                            }
                        }
                    } catch(Exception ex) {

                        log.error("Unexpected Error completing fill request.", ex);

                    }

                }
            } catch (NumberFormatException ex) {
                log.error("Invalid work order task id passed.", ex);
            }
        }

        return retval;
    }

    /**
     * Returns true only when the task exists and the tag of its state begins with TASK_INPROCESS.
     * The LIKE condition in the WHERE clause drops rows whose state has no match, so the LEFT JOIN
     * acts as an inner join here. A null, non-numeric or non-positive id, or any error, gives
     * false.
     */
    public boolean isPackTaskProcessing(String packTaskId) {

        boolean retval = false;

        if(packTaskId != null) {
            try {
                if (Integer.valueOf(packTaskId) > 0) {
                    try(DosisSql sql = new DosisSql(dbconn)) {
                        String query = "SELECT wo_task_id FROM orders.workorder_tasks "+
                                "LEFT JOIN orders.workorder_states ON (orders.workorder_tasks.task_state_id = orders.workorder_states.id) "+
                                "WHERE orders.workorder_states.tag LIKE 'TASK_INPROCESS%' "+
                                "AND wo_task_id = " + packTaskId;
                        ResultSet res = sql.executeQuery(query);
                        if(res.next()) {
                            retval = true;
                        }
                    } catch (SQLException sqex) {
                        log.error("SQL Error checking processing status of pack id.", sqex);
                    } catch (Exception ex) {
                        log.error("Unexpected Error checking processing status of pack id.", ex);
                    }
                }

            } catch (NumberFormatException ex) {
                log.error("Invalid work order task id passed.", ex);
            }
        }

        return retval;
    }

    /**
     * Counterpart of completeFillRequest that calls orders.processing_packaging_task with only the
     * station and task ids, under the same return and logging rules. It has no empty-id precheck,
     * so "" reaches Integer.valueOf and is logged as an invalid id.
     */
    public boolean processingFillRequest(String workOrderTaskId) {

        boolean retval = false;

        if (workOrderTaskId != null) {
            try {
                if (Integer.valueOf(workOrderTaskId) > 0) {

                    try(DosisSql sql = new DosisSql(dbconn)) {
                        String query = "SELECT * FROM orders.processing_packaging_task(" + dbconn.getDafeId() + ", " + workOrderTaskId + ")";
                        ResultSet res = sql.executeQuery(query);
                        if (res.next()) {
                            //Get values returned and log error
                            String ret_code = res.getString("ret_code");
                            retval = res.getBoolean("ret_value");
                            if (!ret_code.equals("ok")) {
                                log.error("orders.processing_packaging_task::ret_code:"+ret_code+", ret_err_txt:"+res.getString("ret_err_txt"));
                            }
                        }
                    } catch(Exception ex) {

                        log.error("Unexpected Error completing fill request.", ex);

                    }

                }
            } catch (NumberFormatException ex) {
                log.error("Invalid work order task id passed.", ex);
            }
        }

        return retval;
    }

    /**
     * Returns the task's wo_id as text, or "" when no row matches or on any failure. There is no
     * sign check, so "-1" runs the query and finds nothing. A null or "abc" id makes parseInt
     * throw inside the outer try, which logs it as unexpected.
     */
    public String getWorkOrderIdFromTaskId(String workOrderTaskId) {
        String retval = "";
        try(DosisSql sql = new DosisSql(dbconn)) {
            String query = "SELECT wo_id FROM orders.workorder_tasks WHERE wo_task_id = " + Integer.parseInt(workOrderTaskId);
            try(ResultSet res = sql.executeQuery(query)) {
                if(res != null) {
                    if(res.next()) {
                        retval = res.getString("wo_id");
                    }
                }
            } catch(SQLException ex) {
                log.error("SQL Error looking up work order Id.", ex);
            }
        } catch(Exception ex) {
            log.error("Unexpected Error looking up work order Id.", ex);
        }

        return retval;
    }

    /**
     * Stores barcodeVal as the package_barcode of the work order. Skips without logging when
     * either argument is null or the id is not positive, while a non-numeric id is logged. Quotes
     * in the barcode are doubled, as with the pack status. The update count is not read, so a
     * missing work order goes unreported.
     */
    public void setWorkOrderPackageBarcode(String workOrderId, String barcodeVal) {

        try {
            if ((workOrderId != null) && (barcodeVal != null)) {
                if (Integer.valueOf(workOrderId) > 0) {
                    try(DosisSql sql = new DosisSql(dbconn)) {
                        String query = "UPDATE orders.workorders SET package_barcode = '"+barcodeVal.replace("'", "''")+"' WHERE wo_id = " + workOrderId;
                        sql.executeUpdate(query);
                    } catch(Exception ex) {
                        log.error("Unexpected Error completing fill request.", ex);
                    }
                }
            }
        } catch (NumberFormatException ex) {
            log.error("Invalid work order task id passed.", ex);
        }

    }

    /**
     * Calls equipment.update_dafe_status for this station with a tag and a flag. %B writes the
     * flag as TRUE or FALSE. A null tag is formatted by %s as the text null, so the database
     * receives the string 'null' rather than SQL NULL. The returned rows are not read.
     */
    public void updateDafeBooleanStatus(String status_tag, boolean status_value) {
        try(DosisSql sql = new DosisSql(dbconn)) {
            String safeTag = (status_tag == null) ? null : status_tag.replace("'", "''");
            String updateQuery = String.format("SELECT * FROM equipment.update_dafe_status(%d,'%s','%B')", dbconn.getDafeId(), safeTag, status_value);
            sql.executeQuery(updateQuery);
        } catch (SQLException ex) {
            log.error("Error during equipment.update_dafe_status.", ex);
        } catch (Exception ex) {
            log.error("Unexpected error during equipment.update_dafe_status.", ex);
        }
    }

    /**
     * Calls equipment.increment_stpc_cycle_test_counter for this station. %d needs getDafeId to
     * yield an integral value; otherwise String.format throws and the catch below logs it.
     */
    public void incrementSTPCCycleTestCount() {
        try(DosisSql sql = new DosisSql(dbconn)) {
            String updateQuery = String.format("SELECT * FROM equipment.increment_stpc_cycle_test_counter(%d)", dbconn.getDafeId());
            sql.executeQuery(updateQuery);
        } catch (SQLException ex) {
            log.error("Error during equipment.increment_stpc_cycle_test_counter.", ex);
        } catch (Exception ex) {
            log.error("Unexpected error during equipment.increment_stpc_cycle_test_counter.", ex);
        }
    }

    /**
     * Decides from the order's pharmacy whether the lid is printed. When the pharmacy's
     * use_facility_print_stpc_lid is set, the facility's print_stpc_lid decides; otherwise the
     * pharmacy's own print_stpc_lid does. For example, use true, pharmacy true and facility false
     * give false.
     */
    public boolean isLidPrintNeeded(String workOrderTaskId) {
        // Defaults to printing: no matching task, a null or non-numeric id, or a database error
        // all return true.
        boolean retval = true;
        try(DosisSql sql = new DosisSql(dbconn)) {
            String query = "SELECT site.pharmacy.use_facility_print_stpc_lid, site.pharmacy.print_stpc_lid AS pharmacy_print_lid, site.facility.print_stpc_lid AS facility_print_lid "+
                    "FROM orders.workorder_tasks "+
                    "LEFT JOIN orders.order_requests ON (orders.workorder_tasks.req_id = orders.order_requests.req_id) "+
                    "LEFT JOIN site.pharmacy ON (orders.order_requests.pharmacy_id = site.pharmacy.id) "+
                    "LEFT JOIN site.facility ON (orders.order_requests.facility_id = site.facility.id) "+
                    "WHERE orders.workorder_tasks.wo_task_id = " + Integer.parseInt(workOrderTaskId);
            try(ResultSet res = sql.executeQuery(query)) {
                if(res != null) {
                    if(res.next()) {
                        // getBoolean reads SQL NULL as false. A row whose joins found no pharmacy
                        // therefore gives use_facility false and pharmacy_print_lid false, and
                        // returns false rather than the default true.
                        boolean use_facility_setting = res.getBoolean("use_facility_print_stpc_lid");
                        boolean pharmacy_print_lid = res.getBoolean("pharmacy_print_lid");
                        boolean facility_print_lid = res.getBoolean("facility_print_lid");
                        if (use_facility_setting) {
                            retval = facility_print_lid;
                        } else {
                            retval = pharmacy_print_lid;
                        }
                    }
                }
            } catch(SQLException ex) {
                log.error("SQL Error looking up pharmacy/facility print lid setting.", ex);
            }
        } catch(Exception ex) {
            log.error("Unexpected Error looking up pharmacy/facility print lid setting.", ex);
        }
        return retval;
    }

}
