/*
 * Wraps one JDBC connection supplied by the caller and runs the SQL for a labelling and fill
 * workflow. It reads and claims print-queue rows, moves fill requests between named states,
 * records printer status, and reads or writes rows of a settings table. Most database methods open
 * their own Statement, log any exception and return a default value instead of throwing, so
 * callers can only spot failure through those defaults (-1, an empty list, null, false or true).
 * Batch labels go from getBatchLabelQueue into SortLabelQueueItem wrappers that carry per-order
 * sort values from interface.label_sort; nested comparators order the wrappers, which are then
 * unwrapped back into LabelQueueItem lists.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.CaseInsensitiveComparator;
import com.lorriren.dosis.util.CboItem;
import com.lorriren.dosis.util.CompositeComparator;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.LabelQueueComparator;
import com.lorriren.dosis.util.comm.SerialUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.apache.mina.transport.serial.SerialAddress;

/**
 * Each instance holds its own connection, while all instances share the static logger.
 */
public class DbUtil implements Globals {

    /**
     * Static, so every instance logs through the same Logger; it stays null until the first DbUtil
     * is constructed, and each later construction reassigns it.
     */
    static Logger log = null;
    
    /**
     * Used by every query except the overloads that take an explicit Connection. Nothing in this
     * class closes it, so its lifetime stays with whoever passed it in.
     */
    private Connection dbConnection = null;

    public DbUtil(Connection conn) {
        // The logger is set here rather than at declaration, so a static use of log before any
        // instance exists would meet null.
        log = Logger.getLogger(this.getClass().getName());
        dbConnection = conn;
    }

    /**
     * This and the next three translators pass their argument unchanged to the matching
     * SerialUtils method and return its result, so code holding a DbUtil can convert stored serial
     * settings without calling SerialUtils itself.
     */
    public SerialAddress.DataBits translateIntToDataBits(int val) {
        return SerialUtils.xlateIntToDataBits(val);
    }

    public SerialAddress.StopBits translateIntToStopBits(int val) {
        return SerialUtils.xlateIntToStopBits(val);
    }

    public SerialAddress.Parity translateStringToParity(String val) {
        return SerialUtils.xlateStringToParity(val);
    }

    public SerialAddress.FlowControl translateStringToFlowControl(String val) {
        return SerialUtils.xlateStringToFlowControl(val);
    }

    public void sendDbNotify(String notifyMsg) {
        // Build and run the NOTIFY statement on the DB connection.
        try {
            Statement sqlExec = dbConnection.createStatement();
            // notifyMsg is appended verbatim after the keyword, so it must already be valid NOTIFY
            // syntax for the database, including any quoting of a payload.
            String execQuery = "NOTIFY " + notifyMsg;

            sqlExec.execute(execQuery);

            sqlExec.close();
        } catch (SQLException ex) {
            // Failures are only logged; the caller gets no signal that the notification was not
            // sent.
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
    }
    
    /**
     * Returns one CboItem per row of labeller.lu_label_type in id order. The first argument is the
     * numeric id turned into text (id 3 becomes "3") and the second is label_type.
     */
    public ArrayList<CboItem> getLabelTypes()
    {
        ArrayList<CboItem> labelTypeList = new ArrayList<CboItem>();
        
        try
        {
            Statement sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            String query = "SELECT * FROM labeller.lu_label_type ORDER BY id";
            ResultSet res = sql.executeQuery(query);

            if (res != null) {
                while (res.next()) {

                    CboItem tmp = new CboItem(String.valueOf(res.getInt("id")), res.getString("label_type"));
                    
                    labelTypeList.add(tmp);

                }

                res.close();
                res = null;
            }

            sql.close();
            sql = null;
        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        } finally
        {
            // The return inside finally makes the method hand back the list on every path,
            // including after a caught exception, with whatever rows were read before it (possibly
            // none).
            return labelTypeList;            
        }
    }
    
    public void updateExternalPrinterStatus(int printerId, int printerStatus) {

        // The update runs only when both values are positive, so 0 or a negative number can never
        // be written as a status and a zero id is ignored.
        if (printerId > 0 && printerStatus > 0) {
            try {

                Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                // Both ints are concatenated into the SQL text; String.valueOf keeps them plain
                // decimal numbers.
                String query = "UPDATE labeller.printer SET status_id = "+ String.valueOf(printerStatus) +" WHERE id = " + String.valueOf(printerId);

                sql.execute(query);
                sql.close();
                sql = null;

            } catch (SQLException ex) {
                log.error("SQL error occurred.", ex);
            } catch(Exception e)
            {
                log.error("Unhandled Exception occurred.", e);
            }
        }
        
    }
    
    public void updateExternalPrinterFirmware(int printerId, String firmwareRev) {

        // Only positive printer ids are updated. firmwareRev is bound as a parameter, while
        // printerId is concatenated.
        if (printerId > 0) {
            try {

                String query = "UPDATE labeller.printer SET firmware_rev = ? WHERE id = " + String.valueOf(printerId);
                PreparedStatement sql = dbConnection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                // A null firmwareRev is handed to setString as is and written as the column value.
                sql.setString(1, firmwareRev);

                log.debug("Updating External Printer Status. Query: " + query);
                
                sql.execute();
                sql.close();
                sql = null;

            } catch (SQLException ex) {
                log.error("SQL error occurred.", ex);
            } catch(Exception e)
            {
                log.error("Unhandled Exception occurred.", e);
            }
        }
        
    }
    
    public int getResultAction(int trxid) {
        
        // 1 is the result when no order row matches or the query fails, so callers cannot tell a
        // real result_action of 1 from a missing order.
        int retval = 1;
        
        try {

                Statement sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                String query = "SELECT result_action FROM interface.orders WHERE trxid = " + String.valueOf(trxid);
                ResultSet res = sql.executeQuery(query);

                if (res != null) {

                    // If several orders share the trxid, the loop keeps overwriting, and the value
                    // from the last row read is returned.
                    while (res.next()) {

                        retval = res.getInt("result_action");

                    }

                    res.close();
                    res = null;
                }

                sql.close();
                sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
        
        return retval;
    }
    
    /**
     * Collects trxids of interface orders whose joined status description is 'Record Received', in
     * ascending trxid order; an empty list means none were found or the query failed.
     */
    public ArrayList<Integer> getPendingInterfaceOrders()
    {
        ArrayList<Integer> retval = new ArrayList<Integer>();
        
        try
        {

                Statement sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // The LEFT JOIN keeps orders with no matching lookup row, but the WHERE test on
                // order_status_description then drops them, because their description is NULL.
                String query = "SELECT trxid FROM interface.orders LEFT JOIN interface.lu_order_status ON interface.orders.order_status = interface.lu_order_status.id WHERE order_status_description = 'Record Received' ORDER BY trxid";
                ResultSet res = sql.executeQuery(query);

                if (res != null) {

                    while (res.next()) {
                        retval.add(res.getInt("trxid"));
                    }

                    res.close();
                    res = null;
                }

                sql.close();
                sql = null;
            
        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
        
        return retval;
    }

    /**
     * Builds one PrinterSettings per printer row, joined to its type and purpose lookups and
     * ordered by printer id; on failure the list holds the printers read so far.
     */
    public ArrayList<PrinterSettings> getExternalPrinters()
    {
        ArrayList<PrinterSettings> retval = new ArrayList<PrinterSettings>();
        
        try
        {

                Statement sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                String query = "SELECT * FROM labeller.printer LEFT JOIN labeller.lu_printer_type ON labeller.printer.printer_type_ptr = labeller.lu_printer_type.id LEFT JOIN labeller.lu_printer_purpose ON labeller.printer.printer_purpose_ptr = labeller.lu_printer_purpose.id ORDER BY labeller.printer.id";
                ResultSet res = sql.executeQuery(query);

                if (res != null) {

                    while (res.next()) {

                        PrinterSettings tmp = new PrinterSettings();
                        tmp.printerId = res.getInt("id");
                        tmp.printerName = res.getString("description");
                        tmp.ipAddress = res.getString("ip_address");
                        // getInt returns 0 for SQL NULL, so an unset port, offset or darkness
                        // arrives as 0 rather than as a missing value.
                        tmp.ipPort = res.getInt("ip_port");
                        // printer_type and printer_purpose come from the joined lookup tables; a
                        // printer with no matching lookup row reads them as null.
                        tmp.printerType = res.getString("printer_type");
                        tmp.cupsPrinterName = res.getString("printer_name");
                        tmp.printerPurpose = res.getString("printer_purpose");
                        tmp.xOffset = res.getInt("x_offset");
                        tmp.yOffset = res.getInt("y_offset");
                        tmp.darkness = res.getInt("darkness");
                        tmp.printSpeed = res.getString("print_speed");
                        tmp.printHeadType = res.getString("printhead_type");
                        tmp.printDriverHeader = res.getString("driver_header");
                        tmp.printDriverFooter = res.getString("driver_footer");

                        retval.add(tmp);
                    }

                    res.close();
                    res = null;
                }

                sql.close();
                sql = null;
            
        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
        
        return retval;
    }
    
    /**
     * Claims the newest queued internal label. The first row in descending label_queue_timestamp
     * order is copied into the result and set to status 2, and every later queued row is set to
     * status 4. Returns null when nothing is queued; after an exception it returns the item as far
     * as it was filled.
     */
    public LabelQueueItem getCurrentInternalLabel()
    {
        LabelQueueItem retval = new LabelQueueItem();
        
        try
        {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // A second Statement is needed because running an update on sql would close the
            // ResultSet still being walked; updSql carries every status write in this method.
            Statement updSql = dbConnection.createStatement();
            String query = "SELECT * FROM labeller.vw_internal_print_queue WHERE status_name = 'Queued' ORDER BY label_queue_timestamp DESC";
            ResultSet res = sql.executeQuery(query);

            if (res != null) {

                if (res.next()) {
                    
                    retval.labelQueueId = res.getInt("id");
                    retval.canisterViewId = res.getString("canister_view_ptr");                    
                    retval.cardViewId = res.getInt("card_view_ptr");
                    retval.interfaceOrderViewId = res.getInt("interface_order_view_ptr");
                    retval.labelType = res.getInt("label_type_ptr");
                    retval.labelTimestamp = res.getDate("label_queue_timestamp");
                    
                    // The chosen row is updated before the older rows are walked, so it is marked
                    // even if a later update fails.
                    String updQuery = "UPDATE labeller.internal_print_queue SET status_ptr = " + String.valueOf(2) + " WHERE id = " + String.valueOf(retval.labelQueueId);

                    updSql.executeUpdate(updQuery);

                
                } else {
                    // retval becomes null, but the loop below still runs; with no first row,
                    // next() finds nothing further, so no row is touched.
                    retval = null;
                }
                
                // Any remaining queued entries are older ones; mark them as orphaned.
                while(res.next())
                {   
                    // Each older row's own id is read at the current cursor position, so every
                    // queued entry after the newest gets status 4 in one pass.
                    String updQuery = "UPDATE labeller.internal_print_queue SET status_ptr = " + String.valueOf(4) + " WHERE id = " + String.valueOf(res.getInt("id"));

                    updSql.executeUpdate(updQuery);
                }

                res.close();
                res = null;
            } else {
                // The null check on res only matters if the driver returned no ResultSet; then the
                // result is null as for an empty queue.
                retval = null;
            }

            sql.close();
            sql = null;

            updSql.close();
            updSql = null;
 
        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        } finally
        {
            return retval;
        }
    }

    /**
     * Calls the database function update_fill_request_to_labeled with the sealed fill request's id
     * and card_instance_id. Returns false only when an exception is caught, not when the function
     * changes nothing.
     */
    public boolean updateFillRequestToLabeled(int card_instance_id) 
    {
        boolean retval = true;
        
        try {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // getSealedFillReq runs its query here and again for the trace line, so two lookups
            // happen. When no request is Sealed, -1 is passed to the function.
            String query = "SELECT * FROM update_fill_request_to_labeled("+ String.valueOf(getSealedFillReq()) +","+ String.valueOf(card_instance_id) +")";
           
            log.debug("Updating Fill Request Status. Query: " + query);

            log.info("RX-TRACE: Fill Request Id: " + String.valueOf(getSealedFillReq()) + " was tied to a Request Order with Card Instance Id: "+ String.valueOf(card_instance_id));
            
            sql.execute(query);
            sql.close();
            sql = null;

 
        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
            retval = false;
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
            retval = false;
        }
        
        return retval;
    }
    
    /**
     * Moves every fill_request whose state description equals oldStatus to the state described by
     * newStatus, in one UPDATE with both descriptions bound. If oldStatus names no state, the
     * subquery yields NULL and nothing matches; if newStatus names none, matched rows get a NULL
     * fill_state_id. Both cases still return true.
     */
    public boolean updateFillRequestStatus(String oldStatus, String newStatus)
    {
        boolean retval = true;
        
        try {

            String query = "UPDATE fill_request SET fill_state_id = (SELECT id FROM fill_state WHERE description=?) "; 
            query = query + "WHERE fill_state_id = (SELECT id FROM fill_state WHERE description=?)";
            PreparedStatement sql = dbConnection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // Parameter 1 is the SET value and parameter 2 the WHERE value, matching their order
            // in the SQL text rather than the method's argument order.
            sql.setString(1, newStatus);
            sql.setString(2, oldStatus);
            
            log.debug("Updating Fill Request Status. Query: " + query);

            sql.executeUpdate();
            sql.close();
            sql = null;

 
        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
            retval = false;
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
            retval = false;
        }
        
        return retval;
    }

    /**
     * Loads the most recently completed fill request through a FillRequestItem that shares this
     * connection, and writes all its fields as one RX-TRACE info line; when the load reports
     * false, only an error line is logged.
     */
    public void logScriptComplete()
    {
        FillRequestItem currFillReq = new FillRequestItem(dbConnection);
     
        if (currFillReq.getLastCompletedFillReqData())
        {
            log.info("RX-TRACE: Fill Request Complete FillID: " + String.valueOf(currFillReq.id) + ", CanisterId: " + String.valueOf(currFillReq.canisterId) + ", CanisterPosition: " + String.valueOf(currFillReq.canisterPosition) + ", InstancePackagingId: " + String.valueOf(currFillReq.instancePackagingId) + ", IssuedTimestamp: " + currFillReq.issuedTimestamp + ", FillingTimestamp: " + currFillReq.fillingTimestamp + ", CompleteTimestamp: " + currFillReq.completeTimestamp + ", ReqQuantity: " + String.valueOf(currFillReq.reqQuantity) + ", DispQuantity: " + String.valueOf(currFillReq.dispQuantity) + ", FillType: " + String.valueOf(currFillReq.fillType) + ", FillState: " + String.valueOf(currFillReq.fillState) + ", FillStatus: " + currFillReq.fillStatus + ", PackStatus: " + currFillReq.packStatus);    
        }
        else
        {
            log.error("An error occurred trying to get current fill request data for logging Completion status");
        }
    }

    /**
     * Sets every fill_request in Handoff, Sealed or Labeled to Complete in one statement and gives
     * each the pack_status whose description equals packStatus. An unknown packStatus leaves
     * pack_status_id NULL on those rows. Returns false only on a caught exception.
     */
    public boolean completeFillRequest(String packStatus) 
    {
        boolean retval = true;
        
        try {
            String query = "UPDATE fill_request ";
            query = query + "SET fill_state_id = (SELECT id FROM fill_state WHERE description='Complete'), pack_status_id = (SELECT id FROM pack_status WHERE description = ?) ";
            query = query + "WHERE fill_state_id = (SELECT id FROM fill_state WHERE description='Handoff')";
            query = query + " OR fill_state_id = (SELECT id FROM fill_state WHERE description='Sealed')";
            query = query + " OR fill_state_id = (SELECT id FROM fill_state WHERE description='Labeled')"; 
            PreparedStatement sql = dbConnection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            sql.setString(1, packStatus);

            log.debug("Updating Fill Request Status. Query: " + query);

            sql.executeUpdate();

            sql.close();
            sql = null;
 
        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
            retval = false;
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
            retval = false;
        }
        
        return retval;
    }
    
    /**
     * Returns the id of a fill_view row in state 'Sealed', or -1 when none exists or the query
     * fails. The query has no ORDER BY, so with several Sealed rows the database decides which id
     * comes first.
     */
    public int getSealedFillReq()
    {
        int retval = -1;        

        try {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            String query = "SELECT * FROM fill_view WHERE state = 'Sealed'";

            ResultSet res = sql.executeQuery(query);

            if (res != null) {

                if (res.next()) {
                    retval = res.getInt("id");
                }

                res.close();
                res = null;
            }

            sql.close();
            sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
        
        return retval;
    }

    /**
     * Same lookup as getSealedFillReq but for state 'Labeled', with the same -1 default and no
     * check for multiple rows.
     */
    public int getLabeledFillReq()
    {
        int retval = -1;        

        try {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            String query = "SELECT * FROM fill_view WHERE state = 'Labeled'";

            ResultSet res = sql.executeQuery(query);

            if (res != null) {

                if (res.next()) {
                    retval = res.getInt("id");
                }

                res.close();
                res = null;
            }

            sql.close();
            sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
        
        return retval;
    }
    
    /**
     * Unlike the Sealed and Labeled lookups, this one treats more than one Handoff row as an error
     * and returns -1 for it.
     */
    public int getHandoffFillReq()
    {
        int retval = -1;
        
        try
        {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            String query = "SELECT * FROM fill_view WHERE state = 'Handoff'";
            ResultSet res = sql.executeQuery(query);


            if (res != null) {

                if (res.next()) {
                    retval = res.getInt("id");
                }

                // A second row makes the handoff ambiguous. For example, rows 12 and 15 in Handoff
                // log an error naming 12 and 15 and return -1, the same value as for no row.
                if (res.next())
                {
                    log.error("In getHandoffFillReq there were MULTIPLE records in Handoff state. Found fill ids " + String.valueOf(retval) + " and " + String.valueOf(res.getInt("id")) + " in handoff state.");
                    retval = -1;
                }  
                
                res.close();
                res = null;
                
            }

            sql.close();
            sql = null;
            
        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
        
        return retval;
    }
    
    /**
     * Returns the first id among fill requests in Sealed or Handoff, or -1 if there are none or
     * the query fails. There is no multiple-row check, and with both states present either may be
     * returned.
     */
    public int getCurrentFillReq()
    {
        int retval = -1;
        
        try
        {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            String query = "SELECT * FROM fill_view WHERE state = 'Sealed' OR state = 'Handoff'"; 
            ResultSet res = sql.executeQuery(query);


            if (res != null) {

                if (res.next()) {
                    retval = res.getInt("id");
                }

                res.close();
                res = null;
            }

            sql.close();
            sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
        
        return retval;
    }
    
    /**
     * True when at least one fill_view row is Sealed; false when there is none or any exception
     * occurs, because the finally block returns the flag on every path.
     */
    public boolean isCurrentFillItemSealed()
    {
        boolean retval = false;
        
        try
        {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            String query = "SELECT * FROM fill_view WHERE state = 'Sealed'";
            ResultSet res = sql.executeQuery(query);

            

            if (res != null) {

                if (res.next()) {
                    retval = true;
                }

                res.close();
                res = null;
            }

            sql.close();
            sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        } finally
        {
            return retval;
        }
    }
    
    public boolean isLabelQueueEmpty()
    {

        // The flag starts true and only a found row clears it, so a failed query also reports the
        // external queue as empty.
        boolean retval = true;

        try {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            String query = "SELECT * FROM labeller.vw_external_print_queue WHERE status_name = 'Queued'";
            ResultSet res = sql.executeQuery(query);


            if (res != null) {

                if (res.next()) {
                    retval = false;

                }

                res.close();
                res = null;
            }

            sql.close();
            sql = null;

        } catch (SQLException ex) {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
        
        return retval;
    }

    /**
     * Reads every 'Queued' row of the external print queue view in id order and turns each into a
     * LabelQueueItem with its own PrinterSettings. Each row's print_queue status is set to 2 as it
     * is read. If an exception stops the walk, finally returns the items read so far; the last one
     * may lack its status write, since each item is added before its update runs.
     */
    public ArrayList<LabelQueueItem> updateLabelQueue()
    {
      
        ArrayList<LabelQueueItem> lblList = new ArrayList<LabelQueueItem>();
        
        try {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // Separate statement for the updates, for the same reason as in
            // getCurrentInternalLabel: sql's ResultSet must stay open during the loop.
            Statement updSql = dbConnection.createStatement();
            String query = "SELECT * FROM labeller.vw_external_print_queue WHERE status_name = 'Queued' ORDER BY id";
            ResultSet res = sql.executeQuery(query);

            if (res != null) {

                while (res.next()) {
                    LabelQueueItem tmp = new LabelQueueItem();
                    
                    tmp.labelQueueId = res.getInt("id");
                    tmp.canisterViewId = res.getString("canister_view_ptr");                    
                    tmp.cardViewId = res.getInt("card_view_ptr");
                    tmp.interfaceOrderViewId = res.getInt("interface_order_view_ptr");
                    tmp.labelType = res.getInt("label_type_ptr");
                    tmp.labelTimestamp = res.getDate("label_queue_timestamp");
                    tmp.cardNumber = res.getInt("card_number");
                    // Each item keeps this instance's connection, so later code working on the
                    // item uses the same database session.
                    tmp.dbConn = dbConnection;
                    
                    PrinterSettings prt = new PrinterSettings();

                    // The printer id is read from printer_ptr because the view's id column already
                    // serves as the queue row id.
                    prt.printerId = res.getInt("printer_ptr");
                    prt.printerName = res.getString("description");
                    prt.ipAddress = res.getString("ip_address");
                    prt.ipPort = res.getInt("ip_port");
                    prt.printerType = res.getString("printer_type");
                    prt.cupsPrinterName = res.getString("printer_name");
                    prt.printerPurpose = res.getString("printer_purpose");
                    prt.xOffset = res.getInt("x_offset");
                    prt.yOffset = res.getInt("y_offset");
                    prt.darkness = res.getInt("darkness");
                    prt.printSpeed = res.getString("print_speed");
                    prt.printHeadType = res.getString("printhead_type");
                    prt.printDriverHeader = res.getString("driver_header");
                    prt.printDriverFooter = res.getString("driver_footer");
                    
                    tmp.printer = prt;

                    lblList.add(tmp);

                    // Each row is claimed right after its item is built, in list order, so a
                    // second call does not return it again while its status stays 2.
                    String updQuery = "UPDATE labeller.print_queue SET status_ptr = " + String.valueOf(2) + " WHERE id = " + String.valueOf(tmp.labelQueueId);
                    updSql.executeUpdate(updQuery);
                }

                res.close();
                res = null;
            }

            sql.close();
            sql = null;
            updSql.close();
            updSql = null;

        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }finally
        {
            return lblList;
        }
    }
    
    public void updateLabelQueueItem(LabelQueueItem itm, int lblStatus, boolean internalItem)
    {
        // Overload that runs the update on this instance's connection.
        updateLabelQueueItem(itm, lblStatus, internalItem, dbConnection);
    }
    
    /**
     * Writes lblStatus as given to the row with itm.labelQueueId, in internal_print_queue when
     * internalItem is true and in print_queue otherwise. dbConn lets a caller run this on another
     * connection. A null itm or dbConn ends in the generic handler and is only logged.
     */
    public void updateLabelQueueItem(LabelQueueItem itm, int lblStatus, boolean internalItem, Connection dbConn)
    {
        try {

            Statement sql = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            String query;

            if (internalItem) {
                query = "UPDATE labeller.internal_print_queue ";
            } else {
                query = "UPDATE labeller.print_queue ";
            }

            query = query + "SET status_ptr = " + String.valueOf(lblStatus) + " WHERE id = " + String.valueOf(itm.labelQueueId);

            sql.executeUpdate(query);
            sql.close();
        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
    }    
    
    public void removeLabelQueueItem(LabelQueueItem itm, boolean internalItem)
    {
        // Overload that uses this instance's connection.
        removeLabelQueueItem(itm, internalItem, dbConnection);
    }
    
    /**
     * Does not delete anything: it writes status 3 into status_ptr for itm's id in the table
     * chosen by internalItem, and the row stays in place.
     */
    public void removeLabelQueueItem(LabelQueueItem itm, boolean internalItem, Connection dbConn)
    {
        try {

            Statement sql = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            String query;

            if (internalItem) {
                query = "UPDATE labeller.internal_print_queue SET status_ptr = " + String.valueOf(3);
            } else {
                query = "UPDATE labeller.print_queue SET status_ptr = " + String.valueOf(3);
            }

            query = query + " WHERE id = " + String.valueOf(itm.labelQueueId);

            sql.executeUpdate(query);
            sql.close();
        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
    }

    /**
     * Bulk form of the same status change: every internal queue row whose status_ptr is 1 is set
     * to 3 in one statement.
     */
    public void cleanInternalLabelQueue()
    {
        try {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            String query = "UPDATE labeller.internal_print_queue SET status_ptr = " + String.valueOf(3);
            query = query + " WHERE status_ptr = " + String.valueOf(1);

            sql.executeUpdate(query);
            sql.close();
        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }
    }
    
    /**
     * Returns the field_value strings of interface.label_sort for one order, sorted by field_order
     * so index 0 holds the first sort key. A NULL value becomes "" so each row keeps its slot;
     * rows with field_order 1 'B' and 2 NULL give ["B", ""]. trxid is concatenated into the SQL
     * text.
     */
    private ArrayList<String> getSortValues(String trxid)
    {
        ArrayList<String> retval = new ArrayList<String>();
        
        try
        {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            String query = "SELECT * FROM interface.label_sort WHERE order_trxid = " + trxid + " ORDER BY field_order ASC";
            ResultSet res = sql.executeQuery(query);


            if (res != null) {

                while (res.next()) {

                    if (res.getString("field_value") != null) {
                        
                        retval.add(res.getString("field_value"));
                        
                    } else {
                        retval.add("");
                    }
                    
                }

                res.close();
                res = null;
            }

            sql.close();
            sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        } finally
        {
            // Returning from finally gives the caller the values read so far, or an empty list,
            // after any failure.
            return retval;
        }
        
    }
    
    /**
     * Reads ascending_sort for one order and one field_order, which counts from 1. true is the
     * result when no row exists or the query fails, while getBoolean turns a SQL NULL into false.
     */
    private boolean isSortAscending(String trxid, int sortOrder)
    {
        boolean retval = true;
        
        try
        {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            String query = "SELECT * FROM interface.label_sort WHERE order_trxid = " + trxid + " AND field_order = " + String.valueOf(sortOrder);
            ResultSet res = sql.executeQuery(query);

            if (res != null) {

                if (res.next()) {
                    retval = res.getBoolean("ascending_sort");
                }

                res.close();
                res = null;
            }

            sql.close();
            sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        } finally
        {
            return retval;
        }
    }
    
    /**
     * Uses the same row-to-item mapping as updateLabelQueue, but for status 'Batch Process
     * Queued', and it writes no status back, so this method itself changes no rows.
     */
    public ArrayList<LabelQueueItem> getBatchLabelQueue()
    {
      
        ArrayList<LabelQueueItem> lblList = new ArrayList<LabelQueueItem>();
        
        try {

            Statement sql = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            String query = "SELECT * FROM labeller.vw_external_print_queue WHERE status_name = 'Batch Process Queued' ORDER BY id";
            ResultSet res = sql.executeQuery(query);

            if (res != null) {

                while (res.next()) {
                    LabelQueueItem tmp = new LabelQueueItem();
                    
                    tmp.labelQueueId = res.getInt("id");
                    tmp.canisterViewId = res.getString("canister_view_ptr");                    
                    tmp.cardViewId = res.getInt("card_view_ptr");
                    tmp.interfaceOrderViewId = res.getInt("interface_order_view_ptr");
                    tmp.labelType = res.getInt("label_type_ptr");
                    tmp.labelTimestamp = res.getDate("label_queue_timestamp");
                    tmp.cardNumber = res.getInt("card_number");
                    tmp.dbConn = dbConnection;
                    
                    PrinterSettings prt = new PrinterSettings();

                    prt.printerId = res.getInt("printer_ptr");
                    prt.printerName = res.getString("description");
                    prt.ipAddress = res.getString("ip_address");
                    prt.ipPort = res.getInt("ip_port");
                    prt.printerType = res.getString("printer_type");
                    prt.cupsPrinterName = res.getString("printer_name");
                    prt.printerPurpose = res.getString("printer_purpose");
                    prt.xOffset = res.getInt("x_offset");
                    prt.yOffset = res.getInt("y_offset");
                    prt.darkness = res.getInt("darkness");
                    prt.printSpeed = res.getString("print_speed");
                    prt.printHeadType = res.getString("printhead_type");
                    prt.printDriverHeader = res.getString("driver_header");
                    prt.printDriverFooter = res.getString("driver_footer");
                    
                    tmp.printer = prt;

                    lblList.add(tmp);

                }

                res.close();
                res = null;
            }

            sql.close();
            sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL error occurred.", ex);
        } catch(Exception e)
        {
            log.error("Unhandled Exception occurred.", e);
        }finally
        {
            return lblList;
        }
    }
    
    /**
     * Pairs two label comparators into a single CompositeComparator.
     */
    private CompositeComparator buildComparator(LabelQueueComparator comp1, LabelQueueComparator comp2)
    {
        return new CompositeComparator(comp1, comp2);
    }

    /**
     * Wraps each batch item with its sort values, then sorts the wrappers in place and returns
     * them. One case-insensitive comparator is made per sort index up to the largest count any
     * item has. The ascending flag for every index comes from the first item's order only. A
     * sorting exception is logged and the list is returned in whatever order it reached.
     */
    private ArrayList<SortLabelQueueItem> sortBatchQueue(ArrayList<LabelQueueItem> batchList)
    {

        ArrayList<SortLabelQueueItem> retval = new ArrayList<SortLabelQueueItem>();
        int sortCount = 0;
        CompositeComparator sorter = null;
        ArrayList<LabelQueueComparator> labelCompare = new ArrayList<LabelQueueComparator>();
        
        // This maps the sort values to each label queue entry in the batch
        
        for(int i=0;i<batchList.size();i++)
        {
            ArrayList<String> srt = getSortValues(String.valueOf(batchList.get(i).interfaceOrderViewId));
            
            // sortCount ends as the longest list; items with 2, 3 and 1 values give sortCount 3.
            if (sortCount < srt.size()) {
                sortCount = srt.size();
            }
            
            retval.add(new SortLabelQueueItem(batchList.get(i), srt));
        }
        
        // Determines the comparators for each of the sort parameters found in the batch queue.
        if (sortCount > 0) {
            
            for (int i=0; i<sortCount; i++)
            {
                
                boolean sortAscending = true;
                
                if (batchList.size() > 0) {
                
                    // i+1 because field_order in label_sort counts from 1, while comparator
                    // indexes count from 0.
                    if (isSortAscending(String.valueOf(batchList.get(0).interfaceOrderViewId), i+1) == false)
                    {
                        sortAscending = false;
                    }
                    
                }
                
                LabelQueueComparator tmp = new LabelQueueComparator(i, new CaseInsensitiveComparator(), sortAscending);
                
                labelCompare.add(tmp);
                
            }
            
        }
        
        log.debug("Batch list size to be printed is:" + String.valueOf(retval.size()));
        
        try
        {
            // Chain the comparators together and sort the batch list
            
            if (sortCount > 1) {

                // Builds the chain from the last two comparators outward. For sortCount 3 it
                // starts as C(c1, c2), and the loop wraps it once into C(c0, C(c1, c2)), so c0 is
                // outermost. For sortCount 2 the loop does not run and the pair is the sorter.
                CompositeComparator lastOne = new CompositeComparator(labelCompare.get(sortCount-2),labelCompare.get(sortCount-1));
                
                for (int i=sortCount-2; i>0; i--)
                {
                    lastOne = new CompositeComparator(labelCompare.get(i-1),lastOne);
                }
                
                sorter = lastOne;
                Collections.sort(retval, sorter);
                
            } else if (sortCount == 1) {
                
                // With one key the single comparator is used directly; with zero keys the list
                // stays in queue id order.
                Collections.sort(retval, labelCompare.get(0));
                
            }
            
        } catch (Exception ex) {
            log.error("Error occurred sorting label batch!", ex);
        }
        
        log.debug("Batch list is sorted.");
        
        return retval;
       
    }
    
    /**
     * Sorts the given list in place and returns that same list object. The key count comes from
     * the first element's sortVals, and every key sorts ascending, because the label_sort
     * direction flags are not read here. An empty list is returned untouched.
     */
    private ArrayList<SortLabelQueueItem> sortMultiBatchQueue(ArrayList<SortLabelQueueItem> sortList)
    {

        ArrayList<SortLabelQueueItem> retval = sortList;
        int sortCount = 0;
        CompositeComparator sorter = null;
        ArrayList<LabelQueueComparator> labelCompare = new ArrayList<LabelQueueComparator>();

           
        // Determines the comparators for each of the sort parameters found in the batch queue.
        if (retval.size() > 0) {

            ArrayList<String> srt = retval.get(0).sortVals;
            
            sortCount = srt.size();
                        
            if (sortCount > 0) {
            
                for (int i=0; i<sortCount; i++)
                {
                
                    boolean sortAscending = true;
                
                    LabelQueueComparator tmp = new LabelQueueComparator(i, new CaseInsensitiveComparator(), sortAscending);
               
                    labelCompare.add(tmp);
                
                }
            
            }
            
            log.debug("Batch list size to be printed is:" + String.valueOf(retval.size()));
        
            // Chain the comparators together and sort the batch list
            
            if (sortCount > 1) {

                // Same outward nesting as in sortBatchQueue: for three keys the sorter is C(c0,
                // C(c1, c2)).
                CompositeComparator lastOne = new CompositeComparator(labelCompare.get(sortCount-2),labelCompare.get(sortCount-1));
                
                for (int i=sortCount-2; i>0; i--)
                {
                    lastOne = new CompositeComparator(labelCompare.get(i-1),lastOne);
                }
                
                sorter = lastOne;
                Collections.sort(retval, sorter);
                
            } else if (sortCount == 1) {
                
                Collections.sort(retval, labelCompare.get(0));
                
            }
            
            log.debug("Batch list is sorted.");
        
        }
        
        return retval;
       
    }
    
    /**
     * Performs only the wrapping step of sortBatchQueue: one SortLabelQueueItem per item, in input
     * order, each with the sort values of its interfaceOrderViewId. The result is the input
     * getMultiSortedBatchList takes.
     */
    public ArrayList<SortLabelQueueItem> getBatchQueueSortVals(ArrayList<LabelQueueItem> batchList)
    {
        // This maps the sort values to each label queue entry in the batch
        ArrayList<SortLabelQueueItem> retval = new ArrayList<SortLabelQueueItem>();
        
        for(int i=0;i<batchList.size();i++)
        {
            ArrayList<String> srt = getSortValues(String.valueOf(batchList.get(i).interfaceOrderViewId));
            
            retval.add(new SortLabelQueueItem(batchList.get(i), srt));
        }
        
        return retval;
    }    
   
    /**
     * Sorts sortList in place through sortMultiBatchQueue and then unwraps it, returning the
     * labels in sorted order; the caller's sortList is reordered as a side effect.
     */
    public ArrayList<LabelQueueItem> getMultiSortedBatchList(ArrayList<SortLabelQueueItem> sortList)
    {
        ArrayList<LabelQueueItem> retval = new ArrayList<LabelQueueItem>();
        ArrayList<SortLabelQueueItem> sortedList = sortMultiBatchQueue(sortList);
        
        if (sortedList != null) {
        
            for (int i=0; i<sortedList.size(); i++)
            {
                retval.add(sortedList.get(i).label);
            }
        } else {
            for (int i=0; i<sortList.size(); i++)
            {
                retval.add(sortList.get(i).label);
            }
        }
        
        return retval;
        
    }
    
    /**
     * Full batch path: reads 'Batch Process Queued' rows, orders them by their label_sort values
     * with per-key direction, and returns plain LabelQueueItems. sortBatchQueue never returns
     * null, so the result is built from the sorted wrappers.
     */
    public ArrayList<LabelQueueItem> getSortedBatchList()
    {
        ArrayList<LabelQueueItem> retval = new ArrayList<LabelQueueItem>();
        ArrayList<LabelQueueItem> batchList = getBatchLabelQueue();
        ArrayList<SortLabelQueueItem> sortedList = sortBatchQueue(batchList);
        
        if (sortedList != null) {
        
            for (int i=0; i<sortedList.size(); i++)
            {
                retval.add(sortedList.get(i).label);
            }
        } else {
            retval = batchList;
        }
        
        batchList = null;
        sortedList = null;
        
        return retval;
        
    }
    
    public String paramQuery(String id)
    {
    
        String retval = new String();
        
        if (id != null && id.length()>0) {
            // Returns SQL text instead of running it; single quotes in id are doubled to stay
            // inside the literal, so id a'b gives where id = 'a''b'. A null or empty id returns an
            // empty string.
            retval = "SELECT value FROM settings where id = \'" + id.replace("'", "''") + "\'";
        }
        
        return retval;
    }
    
    
    /**
     * Returns the value column of the settings row with this id. The result is "" when id is null
     * or empty, no row exists, or a SQLException occurs, and null when the stored value is SQL
     * NULL. Only SQLException is caught, so other exceptions reach the caller.
     */
    public String getParameter(String id)
    {

        String retval = "";
        
        if (id == null || id.length() == 0) {
            return retval;
        }
        
        String query = "SELECT value FROM settings where id = ?";
        
        try
        {
            PreparedStatement sql = dbConnection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            sql.setString(1, id);

            ResultSet res = sql.executeQuery();

            // Short-circuit && means next() is called only on a non-null ResultSet, and only the
            // first matching row is read.
            if (res != null && res.next()) {
                retval = res.getString("value");
            }

            res.close();
            res = null;
            sql.close();
            sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL Error occurred.", ex);
            retval = "";
        }
        
        return retval;
        
    }   
    
    /**
     * Upsert in two steps: the SELECT decides between UPDATE and INSERT, each run on its own
     * PreparedStatement. The UPDATE binds value first and the INSERT binds id first, each matching
     * its own SQL text. Only SQLException is caught.
     */
    public void setParameter(String id, String value)
    {
        String query = "SELECT id FROM settings WHERE id = ?";
        
        try
        {
            PreparedStatement sql = dbConnection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            sql.setString(1, id);

            ResultSet res = sql.executeQuery();
            
            if (res != null) {

                if (res.next())
                {
                    query = "UPDATE settings SET value = ? WHERE id = ?";
                    PreparedStatement updSql = dbConnection.prepareStatement(query);
                    updSql.setString(1, value);
                    updSql.setString(2, id);
                    updSql.executeUpdate();
                    updSql.close();
                } else {
                    query = "INSERT INTO settings (id, value) VALUES (?,?)";
                    PreparedStatement updSql = dbConnection.prepareStatement(query);
                    updSql.setString(1, id);
                    updSql.setString(2, value);
                    updSql.executeUpdate();
                    updSql.close();
                }

                res.close();
                res = null;
            
            }

            sql.close();
            sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL Error occurred.", ex);
        }
    }
    
    
    public String paramQuerySplit(String id)
    {
    
        String retval = new String();
        
        if (id != null && id.length()>0) {
            // Same as paramQuery but for the setting_id and setting_value column names, with the
            // same quote doubling and empty result for a null or empty id.
            retval = "SELECT setting_value FROM settings where setting_id = \'" + id.replace("'", "''") + "\'";
        }
        
        return retval;
    }
    
    
    /**
     * Mirror of getParameter for the setting_id and setting_value columns, returning "" in the
     * same cases: null or empty id, no row, or a SQLException.
     */
    public String getParameterSplit(String id)
    {

        String retval = "";
        
        if (id == null || id.length() == 0) {
            return retval;
        }
        
        String query = "SELECT setting_value FROM settings where setting_id = ?";
        
        try
        {
            PreparedStatement sql = dbConnection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            sql.setString(1, id);

            ResultSet res = sql.executeQuery();

            if (res != null && res.next()) {
                retval = res.getString("setting_value");
            }

            res.close();
            res = null;
            sql.close();
            sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL Error occurred.", ex);
            retval = "";
        }
        
        return retval;
        
    }   
    
    /**
     * Mirror of setParameter for the setting_id and setting_value columns, with the same
     * select-then-update-or-insert order and the same parameter positions.
     */
    public void setParameterSplit(String id, String value)
    {
        String query = "SELECT setting_id FROM settings WHERE setting_id = ?";
        
        try
        {
            PreparedStatement sql = dbConnection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            sql.setString(1, id);

            ResultSet res = sql.executeQuery();
            
            if (res != null) {

                if (res.next())
                {
                    query = "UPDATE settings SET setting_value = ? WHERE setting_id = ?";
                    PreparedStatement updSql = dbConnection.prepareStatement(query);
                    updSql.setString(1, value);
                    updSql.setString(2, id);
                    updSql.executeUpdate();
                    updSql.close();
                } else {
                    query = "INSERT INTO settings (setting_id, setting_value) VALUES (?,?)";
                    PreparedStatement updSql = dbConnection.prepareStatement(query);
                    updSql.setString(1, id);
                    updSql.setString(2, value);
                    updSql.executeUpdate();
                    updSql.close();
                }

                res.close();
                res = null;
            
            }

            sql.close();
            sql = null;

        } catch(SQLException ex)
        {
            log.error("SQL Error occurred.", ex);
        }
    }
    
}
