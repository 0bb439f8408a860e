/*
 * Builds the key-value maps used to print labels from a workorder task id, a canister id and an
 * order request id. getLabelHashMap is the entry point: it parses the ids, finds the work order
 * with getWorkOrderFromTaskId, and fills common fields and related task ids with getGlobalInfo. It
 * then checks the given task with isExtPrintTaskType and hands off to one per-label-type helper,
 * which sets missing ids to "0" and, for Rx labels, rereads request id and package count from a
 * chosen task. The helpers that take the map change it in place and return it, and every query
 * reads live and archived tables together. getTestHashMap builds a fixed map without database
 * access.
 */
package com.lorriren.dosis.util.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Holds one database connection and turns ids into label parameter maps; each query opens its own
 * DosisSql in a try-with-resources block, so it is closed when that block ends.
 */
public class DbLabelData
{
    /**
     * Static, so every instance shares it; each constructor reassigns it from the runtime class
     * name, so the logger in use is the one set by the most recent construction.
     */
    static Logger log;
    public static final String EMPTY_STRING = "";
    /**
     * Connection handed to every DosisSql this class creates; only the one-argument constructor
     * sets it and nothing here reassigns it.
     */
    private DbConn dbconn;

    /**
     * Leaves dbconn null, so the lookup methods pass null to DosisSql; if that throws, their
     * catch(Exception) blocks log it and the methods return their defaults.
     */
    public DbLabelData()
    {
        log = Logger.getLogger(this.getClass().getName());
    }

    /**
     * The only constructor that sets the connection used by all lookups.
     */
    public DbLabelData(DbConn conn)
    {
        log = Logger.getLogger(this.getClass().getName());
	this.dbconn = conn;
    }

    //method to use to make sure we don't have null values when creating the str value...
    private String stringValOrEmpty(String val)
    {
        // Rejects both a real null and the text "null", because callers pass String.valueOf of map
        // values and String.valueOf(Object) turns a null reference, such as a missing key, into
        // "null". For int input the digits come back unchanged, so 0 stays "0".
        if( (val != null) && (!val.equals("null")) )
        {
            return val;
        }
        return EMPTY_STRING;
    }

    /**
     * Returns true if the type of this wo task is one of the external print,
     * additional label or info sheet print task types.
     */
    private boolean isExtPrintTaskType(String woTaskId)
    {
        boolean retval = false;
        // A null or empty id skips the query and the answer is false; an id of "0" is still
        // queried.
        if(woTaskId != null && woTaskId.length() > 0)
        {
            // The inner result set is closed before this DosisSql, since try-with-resources closes
            // resources in reverse order.
            try (DosisSql sql = new DosisSql(this.dbconn))
            {
                // The id is concatenated into the SQL text, so it is expected to be numeric. Live
                // and archived tasks are unioned and sorted newest first, so if the id appears in
                // both tables the newer row's tag decides.
                String query = "SELECT orders.workorder_task_types.tag, orders.workorder_tasks.dts_create " +
                               "FROM orders.workorder_tasks " +
                               "LEFT JOIN orders.workorder_task_types ON (orders.workorder_tasks.task_type_id = orders.workorder_task_types.id) " +
                               "WHERE orders.workorder_tasks.wo_task_id = " + woTaskId + " " +
                               "UNION " +
                               "SELECT orders.workorder_task_types.tag, orders.workorder_tasks_arch.dts_create " +
                               "FROM orders.workorder_tasks_arch " +
                               "LEFT JOIN orders.workorder_task_types ON (orders.workorder_tasks_arch.task_type_id = orders.workorder_task_types.id) " +
                               "WHERE orders.workorder_tasks_arch.wo_task_id = " + woTaskId + " " +
                               "ORDER BY dts_create DESC";
                // A null result set is tolerated and leaves the answer false.
                try (ResultSet res = sql.executeQuery(query))
                {
                    if(res != null)
                    {
                        if(res.next())
                        {
                            // Only the first row is checked. These eight tags are the same set the
                            // external print query in getGlobalInfo uses; adding a print task type
                            // means changing both places.
                            if( (res.getString("tag").equals("TASK_EXT_PRINT")) ||
                                (res.getString("tag").equals("TASK_EXT_PRINT_PREPACK")) ||
                                (res.getString("tag").equals("TASK_PRINT_ADD_LBL_AT_REQUEST")) ||
                                (res.getString("tag").equals("TASK_PRINT_ADD_LBL_AT_FILLING")) ||
                                (res.getString("tag").equals("TASK_PRINT_INFO_SHEET_AT_REQUEST")) ||
                                (res.getString("tag").equals("TASK_PRINT_INFO_SHEET_AT_FILLING")) ||
                                (res.getString("tag").equals("TASK_EXT_PRINT_RX_AUX")) ||
                                (res.getString("tag").equals("TASK_EXT_PRINT_SUB_PACKAGE"))
                              )
                            {
                                retval = true;
                            }
                        }
                    }
                }
                catch(SQLException ex)
                {
                    log.error("Error loading workorder label info.",ex);
                }
            }
            catch(Exception ex)
            {
                // Catches everything else, including failures while opening DosisSql; the method
                // then answers false as if the task were not a print type.
                log.error("Unexpected error loading workorder label info.",ex);
            }
        }
        return retval;
    }

    /**
     * Method to return the work order id associated to this workorder task id
     */
    private int getWorkOrderFromTaskId(String taskId)
    {
        // 0 is the not-found result: no row, a SQL NULL wo_id (JDBC getInt returns 0 for it), or a
        // logged error.
        int retval = 0;
        try (DosisSql sql = new DosisSql(this.dbconn))
        {
            // Archived tasks are joined to archived work orders and live tasks to live ones; after
            // the union the row with the newest work order creation time wins.
            String query = "SELECT orders.workorders.wo_id, orders.workorders.dts_create " +
                           "FROM orders.workorder_tasks " +
                           "LEFT JOIN orders.workorders ON (orders.workorder_tasks.wo_id = orders.workorders.wo_id) " +
                           "WHERE orders.workorder_tasks.wo_task_id = " + taskId + " " +
                           "UNION " +
                           "SELECT orders.workorders_arch.wo_id, orders.workorders_arch.dts_create " +
                           "FROM orders.workorder_tasks_arch " +
                           "LEFT JOIN orders.workorders_arch ON (orders.workorder_tasks_arch.wo_id = orders.workorders_arch.wo_id) " +
                           "WHERE orders.workorder_tasks_arch.wo_task_id = " + taskId + " " +
                           "ORDER BY dts_create DESC";
            try (ResultSet res = sql.executeQuery(query))
            {
                if(res != null)
                {
                    if(res.next())
                    {
                        retval = res.getInt("wo_id");
                    }
                }
            }
            catch(SQLException ex)
            {
                log.error("Error loading workorder label info.",ex);
            }
        }
        catch(Exception ex)
        {
            log.error("Unexpected error loading workorder label info.",ex);
        }
        return retval;
    }

    /**
     * Method to load information common to all labels
     */
    private HashMap<String, Object> getGlobalInfo(HashMap<String, Object> lblMap, int workOrderId, int canisterId, int requestId, DbPrinter printer)
    {
        //general common fields
        HashMap<String, Object> retval = lblMap;
        // Common fields are written before any query, so they are present even if every lookup
        // below fails. Ids are stored as strings: canisterId 7 becomes "7" and 0 becomes "0".
        retval.put("timestamp", new Date());
        retval.put("canisterId", stringValOrEmpty(String.valueOf(canisterId)));
        retval.put("orderRequestId", stringValOrEmpty(String.valueOf(requestId)));
        // Without a printer none of the three printer keys is added, so the map then lacks them.
        if(printer != null)
        {
            retval.put("printerTag", stringValOrEmpty(printer.getTag()));
            retval.put("printerDafeTag", stringValOrEmpty(printer.getDafeTag()));
            retval.put("printerLabelDesc", stringValOrEmpty(printer.getLabelDescription()));
        }
        //work order related fields
        retval.put("workOrderId", stringValOrEmpty(String.valueOf(workOrderId)));
        // With no work order every task key below is left out; the per-label helpers called
        // afterwards set the ones they use to "0".
        if(workOrderId > 0)
        {
            // One DosisSql serves all three queries. Each query has its own SQLException catch, so
            // a failure in one is logged and the next still runs. Each union branch is in
            // parentheses so its LIMIT 1 applies to that branch alone, giving at most one live and
            // one archived row, newest first.
            try (DosisSql sql = new DosisSql(this.dbconn))
            {
                //get filling workorder task id
                String query = "(SELECT orders.workorder_tasks.wo_task_id, orders.workorder_tasks.req_id, orders.workorder_tasks.package_count, orders.workorder_tasks.dts_create " +
                                "FROM orders.workorder_tasks " +
                                "LEFT JOIN orders.workorders ON (orders.workorder_tasks.wo_id = orders.workorders.wo_id) " +
                                "WHERE orders.workorders.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks.task_type_id = (SELECT id from orders.workorder_task_types WHERE tag = 'TASK_FILL_AUTO') LIMIT 1) " +
                                "UNION " +
                                "(SELECT orders.workorder_tasks_arch.wo_task_id, orders.workorder_tasks_arch.req_id, orders.workorder_tasks_arch.package_count, orders.workorder_tasks_arch.dts_create " +
                                "FROM orders.workorder_tasks_arch " +
                                "LEFT JOIN orders.workorders_arch ON (orders.workorder_tasks_arch.wo_id = orders.workorders_arch.wo_id) " +
                                "WHERE orders.workorders_arch.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks_arch.task_type_id = (SELECT id from orders.workorder_task_types WHERE tag = 'TASK_FILL_AUTO') LIMIT 1) " +
                                "ORDER BY dts_create DESC";
                try (ResultSet res = sql.executeQuery(query))
                {
                    if(res != null)
                    {
                        // Only the first, newest row is used; with no auto fill task, neither
                        // fillingWorkOrderTaskId nor packageCount is written, and the request id
                        // is not overridden.
                        if(res.next())
                        {
                            //only fill if we have a source workorder_task_id.
                            retval.put("fillingWorkOrderTaskId", stringValOrEmpty(String.valueOf(res.getInt("wo_task_id"))));
                            retval.put("packageCount", stringValOrEmpty(String.valueOf(res.getInt("package_count"))));
                            //use the task's order request id if none was passed in
                            if(requestId <= 0)
                            {
                                // A caller-supplied request id wins; only when it is 0 or negative
                                // does the fill task's req_id replace it. Example: requestId 0 and
                                // req_id 55 give "55"; requestId 12 keeps "12".
                                retval.put("orderRequestId", stringValOrEmpty(String.valueOf(res.getInt("req_id"))));
                            }
                        }
                    }
                }
                catch(SQLException ex)
                {
                    log.error("Error loading workorder label info.",ex);
                }
                //get packaging work order task id (may not have one)
                query = "(SELECT orders.workorder_tasks.wo_task_id, orders.workorder_tasks.dts_create " +
                                "FROM orders.workorder_tasks " +
                                "LEFT JOIN orders.workorders ON (orders.workorder_tasks.wo_id = orders.workorders.wo_id) " +
                                "WHERE orders.workorders.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks.task_type_id = (SELECT id from orders.workorder_task_types WHERE tag = 'TASK_PACKAGE_AUTO') LIMIT 1) " +
                                "UNION " +
                                "(SELECT orders.workorder_tasks_arch.wo_task_id, orders.workorder_tasks_arch.dts_create " +
                                "FROM orders.workorder_tasks_arch " +
                                "LEFT JOIN orders.workorders_arch ON (orders.workorder_tasks_arch.wo_id = orders.workorders_arch.wo_id) " +
                                "WHERE orders.workorders_arch.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks_arch.task_type_id = (SELECT id from orders.workorder_task_types WHERE tag = 'TASK_PACKAGE_AUTO') LIMIT 1) " +
                                "ORDER BY dts_create DESC";
                // The packing id is written only if an auto package task exists; otherwise the key
                // stays absent.
                try (ResultSet res = sql.executeQuery(query))
                {
                    if(res != null)
                    {
                        if(res.next())
                        {
                            //only fill if we have a source workorder_task_id.
                            retval.put("packingWorkOrderTaskId", stringValOrEmpty(String.valueOf(res.getInt("wo_task_id"))));
                        }
                    }
                }
                catch(SQLException ex)
                {
                    log.error("Error loading workorder label info.",ex);
                }
                //get external print work order task id (may not have one)
                query = "(SELECT orders.workorder_tasks.wo_task_id, orders.workorder_tasks.dts_create " +
                                "FROM orders.workorder_tasks " +
                                "LEFT JOIN orders.workorders ON (orders.workorder_tasks.wo_id = orders.workorders.wo_id) " +
                                "WHERE orders.workorders.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks.task_type_id in (SELECT id from orders.workorder_task_types WHERE tag in ('TASK_EXT_PRINT', 'TASK_PRINT_ADD_LBL_AT_REQUEST', 'TASK_PRINT_ADD_LBL_AT_FILLING','TASK_EXT_PRINT_PREPACK', 'TASK_PRINT_INFO_SHEET_AT_REQUEST', 'TASK_PRINT_INFO_SHEET_AT_FILLING','TASK_EXT_PRINT_RX_AUX','TASK_EXT_PRINT_SUB_PACKAGE')) LIMIT 1) " +
                                "UNION " +
                                "(SELECT orders.workorder_tasks_arch.wo_task_id, orders.workorder_tasks_arch.dts_create " +
                                "FROM orders.workorder_tasks_arch " +
                                "LEFT JOIN orders.workorders_arch ON (orders.workorder_tasks_arch.wo_id = orders.workorders_arch.wo_id) " +
                                "WHERE orders.workorders_arch.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks_arch.task_type_id in (SELECT id from orders.workorder_task_types WHERE tag in ('TASK_EXT_PRINT', 'TASK_PRINT_ADD_LBL_AT_REQUEST', 'TASK_PRINT_ADD_LBL_AT_FILLING','TASK_EXT_PRINT_PREPACK', 'TASK_PRINT_INFO_SHEET_AT_REQUEST', 'TASK_PRINT_INFO_SHEET_AT_FILLING','TASK_EXT_PRINT_RX_AUX','TASK_EXT_PRINT_SUB_PACKAGE')) LIMIT 1) " +
                                "ORDER BY dts_create DESC";
                // Finds a task of any of the eight print tag types on this work order;
                // getLabelHashMap may later overwrite this key with the caller's own task id.
                try (ResultSet res = sql.executeQuery(query))
                {
                    if(res != null)
                    {
                        if(res.next())
                        {
                            //only fill if we have a source workorder_task_id.
                            retval.put("extPrintWorkOrderTaskId", stringValOrEmpty(String.valueOf(res.getInt("wo_task_id"))));
                        }
                    }
                }
                catch(SQLException ex)
                {
                    log.error("Error loading workorder label info.",ex);
                }
            }
            catch(Exception ex)
            {
                log.error("Unexpected error loading workorder label info.",ex);
            }
        }
        return retval;
    }

    private HashMap<String, Object> getCanisterHashMap(HashMap<String, Object> lblMap)
    {
        // Changes and returns the map it is given. Canister and replenishment labels use only
        // these two ids, so only they are set to "0" when missing.
        HashMap<String, Object> retval = lblMap;
        // A missing key makes get() return null, String.valueOf turns that into "null",
        // stringValOrEmpty into "", and the length test below into "0"; a present value such as
        // "42" passes through unchanged and is stored back as a String.
        String printTaskId = stringValOrEmpty(String.valueOf(retval.get("extPrintWorkOrderTaskId")));
        String canisterId = stringValOrEmpty(String.valueOf(retval.get("canisterId")));
        if(printTaskId.length() <= 0) printTaskId = "0";
        if(canisterId.length() <= 0) canisterId = "0";
        retval.put("extPrintWorkOrderTaskId", printTaskId);
        retval.put("canisterId", canisterId);
        return retval;
    }

    private HashMap<String, Object> getShelfHashMap(HashMap<String, Object> lblMap)
    {
        HashMap<String, Object> retval = lblMap;
        // Same missing-to-"0" handling as getCanisterHashMap, extended to the fill task id that
        // shelf and return labels also use.
        String fillTaskId = stringValOrEmpty(String.valueOf(retval.get("fillingWorkOrderTaskId")));
        String printTaskId = stringValOrEmpty(String.valueOf(retval.get("extPrintWorkOrderTaskId")));
        String canisterId = stringValOrEmpty(String.valueOf(retval.get("canisterId")));
        if(fillTaskId.length() <= 0) fillTaskId = "0";
        if(printTaskId.length() <= 0) printTaskId = "0";
        if(canisterId.length() <= 0) canisterId = "0";
        retval.put("fillingWorkOrderTaskId", fillTaskId);
        retval.put("extPrintWorkOrderTaskId", printTaskId);
        retval.put("canisterId", canisterId);
        return retval;
    }

    private HashMap<String, Object> getRxHashMap(HashMap<String, Object> lblMap, String lookupType)
    {
        HashMap<String, Object> retval = lblMap;
        String fillTaskId = stringValOrEmpty(String.valueOf(retval.get("fillingWorkOrderTaskId")));
        String printTaskId = stringValOrEmpty(String.valueOf(retval.get("extPrintWorkOrderTaskId")));
        String canisterId = stringValOrEmpty(String.valueOf(retval.get("canisterId")));
        String packTaskId = stringValOrEmpty(String.valueOf(retval.get("packingWorkOrderTaskId")));
        String ordReqId = stringValOrEmpty(String.valueOf(retval.get("orderRequestId")));
        // Stays "1" unless a lookup row is found below; when the lookup is skipped or finds no
        // row, this "1" replaces the packageCount that getGlobalInfo stored.
        String pkgCnt = "1"; //default
        if(fillTaskId.length() <= 0) fillTaskId = "0";
        if(printTaskId.length() <= 0) printTaskId = "0";
        if(canisterId.length() <= 0) canisterId = "0";
        if(packTaskId.length() <= 0) packTaskId = "0";
        if(ordReqId.length() <= 0) ordReqId = "0";
        log.debug("Getting Rx Hashmap: fillTaskId: " + fillTaskId + " / printTaskId: " + printTaskId + " / canisterId: " + canisterId + " / packTaskId: " + packTaskId + " / orderReqId: " + ordReqId);
        //host, info, aux and sub package labels are looked up by the print task, all others by the packing task
        String lookupTaskId = "0";
        // lookupType is compared against fixed names, so callers must pass exactly these strings.
        // Example: HOST_RX with print task 42 and packing task 50 reads task 42; DOSIS_RX with the
        // same map reads task 50.
        if( (lookupType.equals("HOST_RX")) || (lookupType.equals("RX_INFO")) || (lookupType.equals("RX_AUX")) || (lookupType.equals("RX_SUB_PACKAGE")) )
        {
            lookupTaskId = printTaskId;
        }
        else
        {
            lookupTaskId = packTaskId;
        }
        // Built before the positivity check but only run when lookupTaskId is above 0; it reads
        // the newest of the live or archived rows for that task.
        String query = "SELECT orders.workorder_tasks.req_id, orders.workorder_tasks.package_count, orders.workorder_tasks.dts_create " +
                       "FROM orders.workorder_tasks " +
                       "WHERE orders.workorder_tasks.wo_task_id = " + lookupTaskId + " " +
                       "UNION " +
                       "SELECT orders.workorder_tasks_arch.req_id, orders.workorder_tasks_arch.package_count, orders.workorder_tasks_arch.dts_create " +
                       "FROM orders.workorder_tasks_arch " +
                       "WHERE orders.workorder_tasks_arch.wo_task_id = " + lookupTaskId + " " +
                       "ORDER BY dts_create DESC";
        try (DosisSql sql = new DosisSql(this.dbconn))
        {
            // Integer.valueOf throws NumberFormatException for non-numeric text; the outer catch
            // logs it and the defaults set above are kept.
            if(Integer.valueOf(lookupTaskId) > 0)
            {
                try (ResultSet res = sql.executeQuery(query))
                {
                    if(res != null)
                    {
                        if(res.next())
                        {
                            // A positive req_id from the chosen task overrides the request id
                            // gathered so far; 0, which includes SQL NULL, keeps it.
                            int rxReqId = res.getInt("req_id");
                            if(rxReqId > 0)
                            {
                                ordReqId = String.valueOf(rxReqId);
                            }
                            int rxPkgCnt = res.getInt("package_count");
                            // Package count falls back in order: the task's package_count if
                            // positive, else the packageCount already in the map if it parses to a
                            // positive number, else 1. Example: package_count 0 with map value "3"
                            // gives "3"; with the key missing, "null" fails to parse and gives
                            // "1".
                            if(rxPkgCnt <= 0)
                            {
                                //if we have a value from lbl data, use that, else use default(one)
                                pkgCnt = String.valueOf(lblMap.get("packageCount"));
                                try
                                {
                                    if(Integer.valueOf(pkgCnt) <= 0)
                                    {
                                        pkgCnt = "1";
                                    }
                                }
                                catch(NumberFormatException ex)
                                {
                                    pkgCnt = "1";
                                }
                            }
                            else
                            {
                                pkgCnt = String.valueOf(rxPkgCnt);
                            }
                        }
                    }
                }
                catch(SQLException ex)
                {
                    log.error("SQL Error loading workorder rx info for label.",ex);
                }
            }
            else
            {
                log.debug("No workorder. Will do order req label lookup only.");
            }
        }
        catch(Exception ex)
        {
            log.error("Unexpected error loading workorder rx info for label.",ex);
        }
        // All six keys are written back as strings whether or not the lookup ran, so Rx maps carry
        // each of them, with "0" for ids that were not found.
        retval.put("packageCount", stringValOrEmpty(pkgCnt));
        retval.put("fillingWorkOrderTaskId", fillTaskId);
        retval.put("extPrintWorkOrderTaskId", printTaskId);
        retval.put("canisterId", canisterId);
        retval.put("packingWorkOrderTaskId", packTaskId);
        retval.put("orderRequestId", ordReqId);
        return retval;
    }

    /**
     * Simple method to allow single string param if we do not have canister or request
     * ids to pass in.
     *
     * @param workOrderTaskId
     * @param lblType
     * @return new label hashmap
     */
    public HashMap<String, Object> getLabelHashMap(String workOrderTaskId, PrinterTaskType lblType)
    {
        // Both absent ids become "0", which the main overload parses to 0, and no printer keys are
        // added.
        return getLabelHashMap(workOrderTaskId, "0", "0", lblType, null);
    }

    /**
     * Simple method to allow no param if we do not have printer object to pass in.
     *
     * @param workOrderTaskId
     * @param canisterId
     * @param lblType
     * @return new label hashmap
     */
    public HashMap<String, Object> getLabelHashMap(String workOrderTaskId, String canisterId, PrinterTaskType lblType)
    {
        return getLabelHashMap(workOrderTaskId, canisterId, "0", lblType, null);
    }

    /**
     * Simple method to allow no param if we do not have printer object to pass in.
     *
     * @param workOrderTaskId
     * @param canisterId
     * @param requestId
     * @param lblType
     * @return new label hashmap
     */
    public HashMap<String, Object> getLabelHashMap(String workOrderTaskId, String canisterId, String requestId, PrinterTaskType lblType)
    {
        return getLabelHashMap(workOrderTaskId, canisterId, requestId, lblType, null);
    }

    /**
     * This method returns a hashmap of all of the parameter values needed
     * for the requested label type.  Call this method with a valid
     * workorder task id to fill all data.
     * <br> If a printer object is passed in, its tag, dafe tag and
     * label description are added to the map.
     * <br>NOTE: for canister labels, you may not have a valid workorderTaskId...
     * in this case, pass a value of 0.
     * <br> returns null if none of the ids is greater than 0.
     *
     * @param workOrderTaskId
     * @param canisterId
     * @param requestId
     * @param lblType
     * @param printer
     * @return map
     */
    public HashMap<String, Object> getLabelHashMap(String workOrderTaskId, String canisterId, String requestId, PrinterTaskType lblType, DbPrinter printer)
    {
        // Each id is parsed on its own; null or non-numeric text makes Integer.valueOf throw
        // NumberFormatException and is treated as 0, while negative numbers pass through and then
        // fail the > 0 test.
        HashMap<String, Object> retval = null;
        int workOrderTask = 0;
        try
        {
            workOrderTask = Integer.valueOf(workOrderTaskId);
        }
        catch(NumberFormatException ex)
        {
            workOrderTask = 0;
        }
        int canister = 0;
        try
        {
            canister = Integer.valueOf(canisterId);
        }
        catch(NumberFormatException ex)
        {
            canister = 0;
        }
        int request = 0;
        try
        {
            request = Integer.valueOf(requestId);
        }
        catch(NumberFormatException ex)
        {
            request = 0;
        }
        log.debug("Getting Label Hashmap for wo task id " + workOrderTaskId + " / canister id: " + canisterId + " / request id: " + requestId);
        // At least one positive id is needed; otherwise no database access happens and null is
        // returned, so callers must check for null.
        if( (workOrderTask > 0) || (canister > 0) || (request > 0) )
        {
            retval = new HashMap<String, Object>();
            int workOrder = 0;
            //in case we have a valid workorder task id, find the workorder id
            workOrder = this.getWorkOrderFromTaskId(String.valueOf(workOrderTask));
            // Must run before the per-type helpers, which read and fill in the keys it writes.
            retval = this.getGlobalInfo(retval, workOrder, canister, request, printer);
            //if the workorder task is of an external print type, put its id in the extPrint field
            if(this.isExtPrintTaskType(String.valueOf(workOrderTask)))
            {
                // Stores the caller's original string, not the parsed number, replacing any print
                // task id getGlobalInfo found. Example: task "42" of type TASK_EXT_PRINT yields
                // "42" even if another print task on that work order is newer.
                retval.put("extPrintWorkOrderTaskId", workOrderTaskId);
            }
            // Holds the string form of the enum value.
            retval.put("labelType", String.valueOf(lblType));
            //now complete the global map with the appropriate values for our label requested.
            switch(lblType)
            {
                // Several types share a helper: canister and replenishment use the two-id form,
                // shelf-style and return labels the shelf form, and each Rx type passes its own
                // name so getRxHashMap can pick the print or the packing task.
                case CANISTER:
                case REPLENISHMENT:
                    retval = this.getCanisterHashMap(retval);
                    break;
                case SHELF:
                case LOR_SEAL_SHELF:
                    retval = this.getShelfHashMap(retval);
                    break;
                case DOSIS_RX:
                    retval = this.getRxHashMap(retval, "DOSIS_RX");
                    break;
                case LOR_SEAL_RX:
                    retval = this.getRxHashMap(retval, "LOR_SEAL_RX");
                    break;
                case HOST_RX:
                    retval = this.getRxHashMap(retval, "HOST_RX");
                    break;
                case RX_RETURN:
                    retval = this.getShelfHashMap(retval);
                    break;
                case RX_INFO:
                    retval = this.getRxHashMap(retval, "RX_INFO");
                    break;
                case RX_SUB_PACKAGE:
                    retval = this.getRxHashMap(retval, "RX_SUB_PACKAGE");
                    break;
                case RX_AUX:
                    retval = this.getRxHashMap(retval, "RX_AUX");
                    break;
                // Any other type is only logged; the map is still returned with the global fields
                // but without the "0" defaults the helpers add.
                default:
                    log.error("Unkown label type passed: " + String.valueOf(lblType));
                    break;
            }
        }
        return retval;
    }

    /**
     * This method returns a hashmap of all of the parameter values needed
     * for the test and alignment labels. all reference IDs are 0.
     * If a printer object is passed in, its tag and dafe tag are added.
     *
     * @param printer
     * @return test map
     */
    public HashMap<String, Object> getTestHashMap(DbPrinter printer)
    {
        HashMap<String, Object> retval = null;
        int workOrderTask = 0;
        int canister = 0;
        int request = 0;
        // Built by hand with no database access: every id is 0 and packageCount is "1", and unlike
        // getGlobalInfo no printerLabelDesc key is added.
        retval = new HashMap<String, Object>();
        int workOrder = 0;
        retval.put("timestamp", new Date());
        retval.put("canisterId", stringValOrEmpty(String.valueOf(canister)));
        retval.put("orderRequestId", stringValOrEmpty(String.valueOf(request)));
        if(printer != null)
        {
            retval.put("printerTag", stringValOrEmpty(printer.getTag()));
            retval.put("printerDafeTag", stringValOrEmpty(printer.getDafeTag()));
        }
        //work order related fields
        retval.put("fillingWorkOrderTaskId", "0");
        retval.put("packageCount", "1");
        retval.put("packingWorkOrderTaskId", "0");
        retval.put("workOrderId", stringValOrEmpty(String.valueOf(workOrder)));
        //generic or unique default fields
        retval.put("extPrintWorkOrderTaskId", workOrderTask);
        // Fixed at ALIGNMENT, since the method takes no label type.
        retval.put("labelType", String.valueOf(PrinterTaskType.ALIGNMENT));
        return retval;
    }
}
