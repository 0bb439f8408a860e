/*
 * Decides how a printing task is labelled and which label format a printer uses, by building SQL
 * over the orders, equipment and printers schemas and running it through a DosisSql opened for
 * each query. The work order lookups run in two steps: the first maps a task id to its work order
 * and picks an RX or shelf label from the order type, and the second scans that order's automatic
 * fill tasks and switches to a shelf label if any has a bad status. The lookup methods catch their
 * own errors and return a default value instead of throwing. Every string argument that reaches
 * the SQL passes through escapeSql.
 */
package com.lorriren.dosis.util.data;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This class defines an interface for printing labels
 */
public class DbLabelPrinter {

    /**
     * Static, so all instances share one logger; each constructor sets it again to a logger named
     * after the runtime class.
     */
    static Logger log = null;
    DbConn dbconn;
    /**
     * Per-DAFE setting reader, used only by getLabelTypeForWorkorder to read
     * FILL_WARNING_USE_SHELF_LABEL.
     */
    DbSettingUtil dbset = null;

    /**
     * Leaves dbconn and dbset null; the lookup methods read both, and only the DbConn constructor
     * sets them.
     */
    public DbLabelPrinter()
    {
        log = Logger.getLogger(getClass().getName());
    
    }
    
    public DbLabelPrinter(DbConn dbconn)
    {
        log = Logger.getLogger(getClass().getName());
        this.dbconn = dbconn;
        // The setting helper works over the same connection as this object.
        dbset = new DbSettingUtil(dbconn);
    }

    // Doubles single quotes so a value can sit inside an SQL string literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Reads one DAFE setting through the database function equipment.get_setting, passing the DAFE
     * id found by its tag and the setting tag. Returns the empty string when either argument is
     * null, no row comes back, or an error is logged; a null ret_value column comes back as null.
     */
    public String getEquipmentSettingValue(String dafeTag, String settingTag)
    {
        String retval = "";
        if ((dafeTag != null) && (settingTag != null))
        {
            try{
                // The DosisSql is closed by try-with-resources after each lookup, and exceptions
                // from opening or closing it reach the outer catch.
                try(DosisSql sql = new DosisSql(dbconn)) {
                    String query = "SELECT * from equipment.get_setting("
                        + "(SELECT id FROM equipment.dafe WHERE tag = '" + escapeSql(dafeTag) + "'),'"
                        + escapeSql(settingTag) + "')";
                    try (ResultSet res = sql.executeQuery(query)) {
                        if (res != null) {
                            // Only the first row is read.
                            if (res.next()) {
                                retval = res.getString("ret_value");
                            }
                        }
                    } catch (SQLException ex) {
                        log.error("SQL Error looking up setting.", ex);
                    }
                }
            } catch (Exception ex) {
                log.error("Unexpected Error looking up setting.", ex);
            }
        }
        return retval;
    }
        
    
    /**
     * Returns DOSIS_RX or SHELF for the work order that owns the given task. Example: an ORDER_RX
     * order whose fill tasks are all NORMAL gives DOSIS_RX; if one task is FILL_WARNING it stays
     * DOSIS_RX unless that task's DAFE has FILL_WARNING_USE_SHELF_LABEL on, in which case it
     * becomes SHELF.
     */
    public PrinterTaskType getLabelTypeForWorkorder(String workOrderTaskId)
    {
        // if even one fill task has a non-normal status, then we
        // need to label the shelf label..
        PrinterTaskType retval = PrinterTaskType.UNKNOWN;
        String woType = "";
        // Stays 0 when the task is not found, when wo_id is NULL (getInt reads it as 0), or when
        // the first query fails before wo_id is read; each of these sends the method to the SHELF
        // default below.
        int workorderId = 0;
        
        
        try{
            try(DosisSql sql = new DosisSql(dbconn)) {
                String query = "SELECT orders.workorders.wo_id, orders.workorder_types.tag "
                    + "FROM orders.workorder_tasks "
                    + "LEFT JOIN orders.workorders ON "
                    + "(orders.workorder_tasks.wo_id = orders.workorders.wo_id) "
                    + "LEFT JOIN orders.workorder_types ON (orders.workorders.current_type_id "
                    + "= orders.workorder_types.id) WHERE "
                    + "orders.workorder_tasks.wo_task_id = "
                    + (workOrderTaskId == null ? "null" : "'" + escapeSql(workOrderTaskId) + "'");
                try (ResultSet res = sql.executeQuery(query)) {
                    if (res != null) {
                        if (res.next()) {
                            woType = res.getString("tag");
                            // wo_id is read before the tag test, so a null tag, which makes
                            // startsWith throw into the outer catch, still lets the fill-task scan
                            // run with retval left UNKNOWN.
                            workorderId = res.getInt("wo_id");
                            // Any order type tag beginning with ORDER_RX counts as a prescription
                            // order; every other tag starts as a shelf label.
                            if (woType.startsWith("ORDER_RX")) {
                                retval = PrinterTaskType.DOSIS_RX;
                            } else {
                                retval = PrinterTaskType.SHELF;
                            }
                        }
                    }
                } catch (SQLException ex) {
                    log.error("SQL Error looking up work order type.", ex);
                }
            }
        } catch (Exception ex) {
            log.error("Unexpected Error looking up work order type.", ex);
        }
        
        // The second query runs only for a real work order id, and it can only turn the result
        // into SHELF, never back to RX.
        if (workorderId > 0)
        {
            try{
                try(DosisSql sql = new DosisSql(dbconn)) {
                    // Selects every TASK_FILL_AUTO task of the work order with its status tag and
                    // DAFE tag; the id is an int, so it is concatenated without quotes.
                    String query = "SELECT orders.workorder_tasks.wo_task_id, "
                        + " orders.workorder_status.tag AS status, "
                        + "equipment.dafe.tag AS dafe_tag "
                        + "FROM orders.workorder_tasks LEFT JOIN orders.workorders ON "
                        + "(orders.workorder_tasks.wo_id = orders.workorders.wo_id) "
                        + "LEFT JOIN orders.workorder_status ON "
                        + "(orders.workorder_tasks.task_status_id = orders.workorder_status.id) "
                        + "LEFT JOIN equipment.dafe ON (orders.workorder_tasks.dafe_id = equipment.dafe.id) "
                        + "WHERE orders.workorders.wo_id = " + String.valueOf(workorderId)
                        + " AND orders.workorder_tasks.task_type_id = (SELECT id from "
                        + "orders.workorder_task_types WHERE tag = 'TASK_FILL_AUTO')";
                    try (ResultSet res = sql.executeQuery(query)) {
                        if (res != null) {
                            // The loop visits every row even after SHELF is chosen, so each bad
                            // status is logged; once set, SHELF is never reset.
                            while (res.next()) {
                                String status = res.getString("status");
                                String dafeTag = res.getString("dafe_tag");
                                
                                // if we are in fill warning mode, don't label
                                // unless it's something bad.
                                if (dbset.getDafeSettingBool(dafeTag, 
                                                             "FILL_WARNING_USE_SHELF_LABEL")) 
                                {
                                    // The status comes from a LEFT join and can be null; a null
                                    // status counts as not normal.
                                    if (!"NORMAL".equals(status))
                                    {
                                        retval = PrinterTaskType.SHELF;
                                        log.debug("Non Normal Fill status detected: "
                                                  + status + ". Setting to shelf labelling.");
                                    }
                                } else {
                                    
                                    // Without the setting, FILL_WARNING is tolerated like NORMAL;
                                    // any other status, or a null one, forces SHELF.
                                    if (!("NORMAL".equals(status) 
                                        || "FILL_WARNING".equals(status)))
                                    {
                                        retval = PrinterTaskType.SHELF;
                                        log.debug("Non Normal Fill status or warning status detected: "
                                                  + status + ". Setting to shelf labelling.");
                                    }
                                }
                            }
                        }
                    } catch (SQLException ex) {
                        log.error("SQL Error looking up work order type.", ex);
                    }
                }
            } catch (Exception ex) {
                log.error("Unexpected Error looking up work order type.", ex);
            }
        } else {
            // No work order id was found, so the shelf label is used.
            retval = PrinterTaskType.SHELF;
        }
        
        return retval;
    }
    
    
    
    /**
     * Same two steps as getLabelTypeForWorkorder, but it returns the LOR_SEAL types and reads no
     * per-DAFE setting: FILL_WARNING never forces the shelf seal, while any other non-NORMAL or
     * null status does. Example: an ORDER_RX order with tasks NORMAL and FILL_WARNING gives
     * LOR_SEAL_RX; adding one task with any other status gives LOR_SEAL_SHELF.
     */
    public PrinterTaskType getLORLabelTypeForWorkorder(String workOrderTaskId)
    {
        // if even one fill task has a non-normal status, then we
        // need to label the shelf label..
        PrinterTaskType retval = PrinterTaskType.UNKNOWN;
        String woType = "";
        int workorderId = 0;
        
        
        try{
            try(DosisSql sql = new DosisSql(dbconn)) {
                String query = "SELECT orders.workorders.wo_id, orders.workorder_types.tag "
                    + "FROM orders.workorder_tasks "
                    + "LEFT JOIN orders.workorders ON "
                    + "(orders.workorder_tasks.wo_id = orders.workorders.wo_id) "
                    + "LEFT JOIN orders.workorder_types ON (orders.workorders.current_type_id "
                    + "= orders.workorder_types.id) WHERE "
                    + "orders.workorder_tasks.wo_task_id = "
                    + (workOrderTaskId == null ? "null" : "'" + escapeSql(workOrderTaskId) + "'");
                try (ResultSet res = sql.executeQuery(query)) {
                    if (res != null) {
                        if (res.next()) {
                            woType = res.getString("tag");
                            workorderId = res.getInt("wo_id");
                            if (woType.startsWith("ORDER_RX")) {
                                retval = PrinterTaskType.LOR_SEAL_RX;
                            } else {
                                retval = PrinterTaskType.LOR_SEAL_SHELF;
                            }
                        }
                    }
                } catch (SQLException ex) {
                    log.error("SQL Error looking up work order type.", ex);
                }
            }
        } catch (Exception ex) {
            log.error("Unexpected Error looking up work order type.", ex);
        }
        
        // As in the other method, a missing or zero work order id skips the scan and yields the
        // shelf seal.
        if (workorderId > 0)
        {
            try{
                try(DosisSql sql = new DosisSql(dbconn)) {
                    // No DAFE join here, because this method consults no per-DAFE setting.
                    String query = "SELECT orders.workorder_tasks.wo_task_id, "
                        + " orders.workorder_status.tag AS status "
                        + "FROM orders.workorder_tasks LEFT JOIN orders.workorders ON "
                        + "(orders.workorder_tasks.wo_id = orders.workorders.wo_id) "
                        + "LEFT JOIN orders.workorder_status ON "
                        + "(orders.workorder_tasks.task_status_id = orders.workorder_status.id) "
                        + "WHERE orders.workorders.wo_id = " + String.valueOf(workorderId)
                        + " AND orders.workorder_tasks.task_type_id = (SELECT id from "
                        + "orders.workorder_task_types WHERE tag = 'TASK_FILL_AUTO')";
                    try (ResultSet res = sql.executeQuery(query)) {
                        if (res != null) {
                            while (res.next()) {
                                String status = res.getString("status");
                                
                                if (!("NORMAL".equals(status) 
                                    || "FILL_WARNING".equals(status)))
                                {
                                    retval = PrinterTaskType.LOR_SEAL_SHELF;
                                    log.debug("Non Normal Fill status detected: "
                                              + status + ". Setting to shelf labelling.");
                                }
                            }
                        }
                    } catch (SQLException ex) {
                        log.error("SQL Error looking up work order type.", ex);
                    }
                }
            } catch (Exception ex) {
                log.error("Unexpected Error looking up work order type.", ex);
            }
        } else {
            retval = PrinterTaskType.LOR_SEAL_SHELF;
        }
        
        return retval;
    }
    
    
    
    /**
     * Finds the label definition tag for the active printer with printerTag on the DAFE with
     * dafeTag and the given task type, by walking printer, printer_task_format, printer_formats
     * and label_defn_name. Returns the empty string when taskType or dafeTag is null, when nothing
     * matches, or when any exception occurs, because both catch blocks drop the error without
     * logging it.
     */
    public String getInternalFormatTag(String taskType, String dafeTag, String printerTag)
    {
        String retval = "";
        
        // printerTag is not checked here; a null one goes into the literal as the text null.
        if ((taskType != null) && (dafeTag != null)) {
            try{
                try(DosisSql sql = new DosisSql(dbconn)) {
                    // LIMIT 1 keeps the format subquery to one id when a printer has several
                    // formats for the task type, so the outer equality gets a single value; with
                    // no ORDER BY, which one is picked is not defined.
                    String query = "SELECT printers.label_defn_name.tag "
                        + "FROM printers.label_defn_name "
                        + "LEFT JOIN printers.printer_formats "
                        + "ON (printers.printer_formats.label_defn_name_id = "
                        + "printers.label_defn_name.id) "
                        + "WHERE printers.printer_formats.id = "
                        + "(SELECT format_id FROM printers.printer_task_format "
                        + "WHERE printer_id = (SELECT id FROM printers.printer "
                        + "WHERE tag = '" + escapeSql(printerTag) + "' AND printers.printer.active = True "
                        + "AND dafe_id = (SELECT id FROM equipment.dafe where tag = '" 
                        + escapeSql(dafeTag) +"')) " 
                        + "AND task_type_id = (SELECT id FROM printers.printer_task_types "
                        + "WHERE tag = '" 
                        + escapeSql(taskType) +"') " 
                        + "LIMIT 1)";
                    // The full SQL text, escaped tags included, is logged at debug level.
                    log.debug("getInternalFormatTag query is " + query);
                    try (ResultSet res = sql.executeQuery(query)) {
                        if (res != null) {
                            if (res.next()) {
                                retval = res.getString("tag");
                            }
                        }
                    } catch (SQLException ex) {
                    }
                }
            } catch (Exception ex) {
            }            
        }
        return retval;
    }
}
