/*
 * Builds a string-keyed map of values for printing a label tied to a workorder task, a canister or
 * an order request. The public getLabelHashMap parses its string ids and resolves the workorder
 * from the task id. It then fills shared keys through getGlobalInfo and hands the same map to a
 * helper chosen by label type, which turns missing ids into "0" and, for Rx labels, looks up the
 * request id and package count. Every query unions the live and archive task tables, orders by
 * dts_create descending and reads only the first row. SQL and other exceptions are caught and
 * logged inside the query methods, so defaults stay in the map.
 */
package com.lorriren.dosis.util.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DbLabelData {

    /**
     * Static but assigned in each constructor, so all instances share whichever logger was set
     * last; both constructors use the same class name, so the value is the same.
     */
    static Logger log;

    public static final String EMPTY_STRING = "";

    /**
     * Stays null when the no-argument constructor is used; every query method passes it to
     * DosisSql as it is.
     */
    private DbConn dbconn;

    public DbLabelData() {
        log = Logger.getLogger(this.getClass().getName());
    }

    public DbLabelData(DbConn conn) {
        log = Logger.getLogger(this.getClass().getName());
        dbconn = conn;
    }

    /**
     * Needed because String.valueOf on a missing map entry gives the text "null", not null; for
     * example a map with no "canisterId" key yields "null" here, which becomes "".
     */
    private String stringValOrEmpty(String val) {
        if(val != null && !val.equals("null"))
            return val;

        return EMPTY_STRING;
    }

    /**
     * Returns false for a null, empty or non-numeric id; a non-numeric id makes parseLong throw,
     * and the outer catch logs it.
     */
    private boolean isExtPrintTaskType(String woTaskId) {
        boolean retval = false;
        if(woTaskId != null && woTaskId.length() > 0) {
            try (DosisSql sql = new DosisSql(dbconn)) {

                // only a numeric task id is put into the query
                long taskId = Long.parseLong(woTaskId);

                // The type tag is joined from both the live and the archive task tables, so a task
                // moved to the archive is still found; the newest row sorts first.
                String query = "SELECT orders.workorder_task_types.tag, orders.workorder_tasks.dts_create FROM orders.workorder_tasks LEFT JOIN orders.workorder_task_types ON (orders.workorder_tasks.task_type_id = orders.workorder_task_types.id) WHERE orders.workorder_tasks.wo_task_id = " + taskId
                        + " UNION SELECT orders.workorder_task_types.tag, orders.workorder_tasks_arch.dts_create FROM orders.workorder_tasks_arch LEFT JOIN orders.workorder_task_types ON (orders.workorder_tasks_arch.task_type_id = orders.workorder_task_types.id) WHERE orders.workorder_tasks_arch.wo_task_id = " + taskId
                        + " ORDER BY dts_create DESC";

                try (ResultSet res = sql.executeQuery(query)) {
                    if(res != null) {
                        // Only the newest row is tested, and the result is true only when its tag
                        // is one of the ten external-print tags listed here.
                        if(res.next())
                            retval = res.getString("tag").equals("TASK_EXT_PRINT") || res.getString("tag").equals("TASK_EXT_PRINT_PREPACK") ||
                                    res.getString("tag").equals("TASK_PRINT_ADD_LBL_AT_REQUEST") || res.getString("tag").equals("TASK_PRINT_ADD_LBL_AT_FILLING") || res.getString("tag").equals("TASK_PRINT_INFO_SHEET_AT_REQUEST") ||
                                    res.getString("tag").equals("TASK_PRINT_INFO_SHEET_AT_FILLING") || res.getString("tag").equals("TASK_EXT_PRINT_RX_AUX") ||
                                    res.getString("tag").equals("TASK_EXT_PRINT_SUB_PACKAGE") || res.getString("tag").equals("TASK_EXT_PRINT_JOB_TICKET") || res.getString("tag").equals("TASK_EXT_PRINT_SHELF") ;
                    }
                } catch (SQLException ex) {
                    log.error("Error loading workorder label info.", ex);
                }

            } catch (Exception ex) {
                log.error("Unexpected error loading workorder label info.", ex);
            }
        }

        return retval;
    }

    /**
     * Returns 0 when no row matches or the id cannot be parsed; a null or non-numeric id makes
     * parseLong throw, which is logged by the outer catch.
     */
    private long getWorkOrderFromTaskId(String taskId) {
        long retval = 0;
        try (DosisSql sql = new DosisSql(dbconn)) {

            // only a numeric task id is put into the query
            long woTaskId = Long.parseLong(taskId);

            // The workorder is joined from the task in each table, so the archive half finds
            // workorders whose tasks were archived.
            String query = "SELECT orders.workorders.wo_id, orders.workorders.dts_create FROM orders.workorder_tasks LEFT JOIN orders.workorders ON (orders.workorder_tasks.wo_id = orders.workorders.wo_id) WHERE orders.workorder_tasks.wo_task_id = " + woTaskId
                    + " UNION SELECT orders.workorders_arch.wo_id, orders.workorders_arch.dts_create FROM orders.workorder_tasks_arch LEFT JOIN orders.workorders_arch ON (orders.workorder_tasks_arch.wo_id = orders.workorders_arch.wo_id) WHERE orders.workorder_tasks_arch.wo_task_id = " + woTaskId
                    + " ORDER BY dts_create DESC";

            try (ResultSet res = sql.executeQuery(query)) {
                if(res != null) {
                    if(res.next())
                        retval = res.getLong("wo_id");
                }
            } catch (SQLException ex) {
                log.error("Error loading workorder label info.", ex);
            }

        } catch (Exception ex) {
            log.error("Unexpected error loading workorder label info.", ex);
        }

        return retval;
    }

    /**
     * Writes into and returns the caller's map rather than a copy. The id keys are set before any
     * query, so they exist even when workOrderId is 0 and the queries are skipped.
     */
    private HashMap<String, Object> getGlobalInfo(HashMap<String, Object> lblMap, long workOrderId, int canisterId, long requestId, DbPrinter printer) {
        HashMap<String, Object> retval = lblMap;
        retval.put("timestamp", new Date());
        // String.valueOf on an int never returns null or "null", so an id of 0 is stored as "0",
        // not as "".
        retval.put("canisterId", stringValOrEmpty(String.valueOf(canisterId)));
        retval.put("orderRequestId", stringValOrEmpty(String.valueOf(requestId)));
        if(printer != null) {
            retval.put("printerTag", stringValOrEmpty(printer.getTag()));
            retval.put("printerDafeTag", stringValOrEmpty(printer.getDafeTag()));
            retval.put("printerLabelDesc", stringValOrEmpty(printer.getLabelDescription()));
        }
        retval.put("workOrderId", stringValOrEmpty(String.valueOf(workOrderId)));

        // Without a positive workorder id, the fill, packing and external-print task keys are left
        // unset; the type helpers later default them to "0".
        if(workOrderId > 0) {
            try (DosisSql sql = new DosisSql(dbconn)) {

                // Each half has its own LIMIT 1, so the union gives at most two rows, one live and
                // one archived, and the ORDER BY picks the newer of them.
                String query = "(SELECT orders.workorder_tasks.wo_task_id, orders.workorder_tasks.req_id, orders.workorder_tasks.package_count, orders.workorder_tasks.dts_create FROM orders.workorder_tasks LEFT JOIN orders.workorders ON (orders.workorder_tasks.wo_id = orders.workorders.wo_id) WHERE orders.workorders.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks.task_type_id = (SELECT id from orders.workorder_task_types WHERE tag = 'TASK_FILL_AUTO') LIMIT 1)"
                        + " UNION (SELECT orders.workorder_tasks_arch.wo_task_id, orders.workorder_tasks_arch.req_id, orders.workorder_tasks_arch.package_count, orders.workorder_tasks_arch.dts_create FROM orders.workorder_tasks_arch LEFT JOIN orders.workorders_arch ON (orders.workorder_tasks_arch.wo_id = orders.workorders_arch.wo_id) WHERE orders.workorders_arch.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks_arch.task_type_id = (SELECT id from orders.workorder_task_types WHERE tag = 'TASK_FILL_AUTO') LIMIT 1)"
                        + " ORDER BY dts_create DESC";

                try (ResultSet res = sql.executeQuery(query)) {
                    if(res != null) {
                        if(res.next()) {
                            retval.put("fillingWorkOrderTaskId", stringValOrEmpty(String.valueOf(res.getLong("wo_task_id"))));
                            retval.put("packageCount", stringValOrEmpty(String.valueOf(res.getInt("package_count"))));
                            // The fill task's request id replaces the caller's value only when the
                            // caller passed none (0 or less). A null req_id reads as 0 through
                            // getLong, so it is stored as "0".
                            if(requestId <= 0)
                                retval.put("orderRequestId", stringValOrEmpty(String.valueOf(res.getLong("req_id"))));
                        }
                    }
                } catch (SQLException ex) {
                    log.error("Error loading workorder label info.", ex);
                }

                // Same two-table pattern as above, finding the first auto-packaging task of the
                // workorder.
                query = "(SELECT orders.workorder_tasks.wo_task_id, orders.workorder_tasks.dts_create FROM orders.workorder_tasks LEFT JOIN orders.workorders ON (orders.workorder_tasks.wo_id = orders.workorders.wo_id) WHERE orders.workorders.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks.task_type_id = (SELECT id from orders.workorder_task_types WHERE tag = 'TASK_PACKAGE_AUTO') LIMIT 1)"
                        + " UNION (SELECT orders.workorder_tasks_arch.wo_task_id, orders.workorder_tasks_arch.dts_create FROM orders.workorder_tasks_arch LEFT JOIN orders.workorders_arch ON (orders.workorder_tasks_arch.wo_id = orders.workorders_arch.wo_id) WHERE orders.workorders_arch.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks_arch.task_type_id = (SELECT id from orders.workorder_task_types WHERE tag = 'TASK_PACKAGE_AUTO') LIMIT 1)"
                        + " ORDER BY dts_create DESC";

                try (ResultSet res = sql.executeQuery(query)) {
                    if(res != null) {
                        if(res.next()) {
                            retval.put("packingWorkOrderTaskId", stringValOrEmpty(String.valueOf(res.getLong("wo_task_id"))));
                        }
                    }
                } catch (SQLException ex) {
                    log.error("Error loading workorder label info.", ex);
                }

                // Matches any of the same ten external-print tags that isExtPrintTaskType checks,
                // so both places must be kept in step when a tag is added.
                query = "(SELECT orders.workorder_tasks.wo_task_id, orders.workorder_tasks.dts_create FROM orders.workorder_tasks LEFT JOIN orders.workorders ON (orders.workorder_tasks.wo_id = orders.workorders.wo_id) WHERE orders.workorders.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks.task_type_id in (SELECT id from orders.workorder_task_types WHERE tag in ('TASK_EXT_PRINT', 'TASK_PRINT_ADD_LBL_AT_REQUEST', 'TASK_PRINT_ADD_LBL_AT_FILLING','TASK_EXT_PRINT_PREPACK', 'TASK_PRINT_INFO_SHEET_AT_REQUEST', 'TASK_PRINT_INFO_SHEET_AT_FILLING','TASK_EXT_PRINT_RX_AUX','TASK_EXT_PRINT_SUB_PACKAGE','TASK_EXT_PRINT_JOB_TICKET', 'TASK_EXT_PRINT_SHELF')) LIMIT 1)"
                        + " UNION (SELECT orders.workorder_tasks_arch.wo_task_id, orders.workorder_tasks_arch.dts_create FROM orders.workorder_tasks_arch LEFT JOIN orders.workorders_arch ON (orders.workorder_tasks_arch.wo_id = orders.workorders_arch.wo_id) WHERE orders.workorders_arch.wo_id = " + String.valueOf(workOrderId) + " AND orders.workorder_tasks_arch.task_type_id in (SELECT id from orders.workorder_task_types WHERE tag in ('TASK_EXT_PRINT', 'TASK_PRINT_ADD_LBL_AT_REQUEST', 'TASK_PRINT_ADD_LBL_AT_FILLING','TASK_EXT_PRINT_PREPACK', 'TASK_PRINT_INFO_SHEET_AT_REQUEST', 'TASK_PRINT_INFO_SHEET_AT_FILLING','TASK_EXT_PRINT_RX_AUX','TASK_EXT_PRINT_SUB_PACKAGE','TASK_EXT_PRINT_JOB_TICKET', 'TASK_EXT_PRINT_SHELF')) LIMIT 1)"
                        + " ORDER BY dts_create DESC";

                try (ResultSet res = sql.executeQuery(query)) {
                    if(res != null) {
                        if(res.next()) {
                            retval.put("extPrintWorkOrderTaskId", stringValOrEmpty(String.valueOf(res.getLong("wo_task_id"))));
                        }
                    }
                } catch (SQLException ex) {
                    log.error("Error loading workorder label info.", ex);
                }

            } catch (Exception ex) {
                log.error("Unexpected error loading workorder label info.", ex);
            }
        }

        return retval;
    }

    /**
     * Used for canister and replenishment labels; it only normalises values. For example a missing
     * extPrintWorkOrderTaskId becomes "null", then "", then "0".
     */
    private HashMap<String, Object> getCanisterHashMap(HashMap<String, Object> lblMap) {
        HashMap<String, Object> retval = lblMap;
        String printTaskId = stringValOrEmpty(String.valueOf(retval.get("extPrintWorkOrderTaskId")));
        String canisterId = stringValOrEmpty(String.valueOf(retval.get("canisterId")));

        if(printTaskId.length() <= 0)
            printTaskId = "0";
        if(canisterId.length() <= 0)
            canisterId = "0";

        retval.put("extPrintWorkOrderTaskId", printTaskId);
        retval.put("canisterId", canisterId);

        return retval;
    }

    /**
     * Same normalisation as the canister case, adding the fill task id; shelf, seal-shelf and
     * return labels use it.
     */
    private HashMap<String, Object> getShelfHashMap(HashMap<String, Object> lblMap) {
        HashMap<String, Object> retval = lblMap;
        String fillTaskId = stringValOrEmpty(String.valueOf(retval.get("fillingWorkOrderTaskId")));
        String printTaskId = stringValOrEmpty(String.valueOf(retval.get("extPrintWorkOrderTaskId")));
        String canisterId = stringValOrEmpty(String.valueOf(retval.get("canisterId")));

        if(fillTaskId.length() <= 0)
            fillTaskId = "0";
        if(printTaskId.length() <= 0)
            printTaskId = "0";
        if(canisterId.length() <= 0)
            canisterId = "0";

        retval.put("fillingWorkOrderTaskId", fillTaskId);
        retval.put("extPrintWorkOrderTaskId", printTaskId);
        retval.put("canisterId", canisterId);

        return retval;
    }

    /**
     * Normalises five ids to "0" when missing. It then queries the task chosen by lookupType for a
     * request id and package count, and writes every value back to the map.
     */
    private HashMap<String, Object> getRxHashMap(HashMap<String, Object> lblMap, String lookupType) {
        HashMap<String, Object> retval = lblMap;
        String fillTaskId = stringValOrEmpty(String.valueOf(retval.get("fillingWorkOrderTaskId")));
        String printTaskId = stringValOrEmpty(String.valueOf(retval.get("extPrintWorkOrderTaskId")));
        String canisterId = stringValOrEmpty(String.valueOf(retval.get("canisterId")));
        String packTaskId = stringValOrEmpty(String.valueOf(retval.get("packingWorkOrderTaskId")));
        String ordReqId = stringValOrEmpty(String.valueOf(retval.get("orderRequestId")));
        // The package count falls back to 1 whenever the query is skipped, finds no row or fails.
        String pkgCnt = "1";

        if(fillTaskId.length() <= 0)
            fillTaskId = "0";
        if(printTaskId.length() <= 0)
            printTaskId = "0";
        if(canisterId.length() <= 0)
            canisterId = "0";
        if(packTaskId.length() <= 0)
            packTaskId = "0";
        if(ordReqId.length() <= 0)
            ordReqId = "0";

        log.debug("Getting Rx Hashmap: fillTaskId: " + fillTaskId + " / printTaskId: " + printTaskId + " / canisterId: " + canisterId + " / packTaskId: " + packTaskId + " / orderReqId: " + ordReqId);

        // HOST_RX, RX_INFO, RX_AUX and RX_SUB_PACKAGE read from the external-print task; DOSIS_RX
        // and LOR_SEAL_RX fall to the packing task.
        String lookupTaskId = "0";
        if(lookupType.equals("HOST_RX") || lookupType.equals("RX_INFO") || lookupType.equals("RX_AUX") || lookupType.equals("RX_SUB_PACKAGE"))
            lookupTaskId = printTaskId;
        else
            lookupTaskId = packTaskId;

        // lookupTaskId is taken from map values, not parsed here; the Long.valueOf check below
        // throws for a non-numeric value before the query runs, and the outer catch logs it.
        String query = "SELECT orders.workorder_tasks.req_id, orders.workorder_tasks.package_count, orders.workorder_tasks.dts_create FROM orders.workorder_tasks WHERE orders.workorder_tasks.wo_task_id = " + lookupTaskId
                + " UNION SELECT orders.workorder_tasks_arch.req_id, orders.workorder_tasks_arch.package_count, orders.workorder_tasks_arch.dts_create FROM orders.workorder_tasks_arch WHERE orders.workorder_tasks_arch.wo_task_id = " + lookupTaskId
                + " ORDER BY dts_create DESC";
        try (DosisSql sql = new DosisSql(dbconn)) {

            // A zero task id means no such task was found for the workorder, so the request id
            // passed in or found earlier is kept as it is.
            if(Long.valueOf(lookupTaskId) <= 0) {
                log.debug("No workorder. Will do order req label lookup only.");
            }
            else {
                try (ResultSet res = sql.executeQuery(query)) {
                    if(res != null) {
                        if(res.next()) {
                            long rxReqId = res.getLong("req_id");
                            // A zero or null request id on the task never overwrites the value
                            // already gathered.
                            if(rxReqId > 0)
                                ordReqId = String.valueOf(rxReqId);
                            int rxPkgCnt = res.getInt("package_count");
                            // Order of fallbacks for the count: the task's own count if positive,
                            // else the fill task's packageCount if it is a positive integer, else
                            // 1. For example a count of 0 with packageCount "3" gives "3", and
                            // with no packageCount the text "null" fails to parse and gives "1".
                            if(rxPkgCnt <= 0) {
                                pkgCnt = String.valueOf(lblMap.get("packageCount"));
                                try {
                                    int pc = Integer.valueOf(pkgCnt);
                                    if(pc <= 0)
                                        pkgCnt = "1";
                                }
                                catch(NumberFormatException ex) {
                                    pkgCnt = "1";
                                }
                            }
                            else {
                                pkgCnt = String.valueOf(rxPkgCnt);
                            }
                        }
                    }
                } catch (SQLException ex) {
                    log.error("SQL Error loading workorder rx info for label.", ex);
                }
            }

        } catch (Exception ex) {
            log.error("Unexpected error loading workorder rx info for label.", ex);
        }

        retval.put("packageCount", stringValOrEmpty(pkgCnt));
        retval.put("fillingWorkOrderTaskId", fillTaskId);
        retval.put("extPrintWorkOrderTaskId", printTaskId);
        retval.put("canisterId", canisterId);
        retval.put("packingWorkOrderTaskId", packTaskId);
        retval.put("orderRequestId", ordReqId);

        return retval;
    }

    /**
     * Convenience overloads that pass "0" for the missing canister and request ids and a null
     * printer, which skips the printer keys.
     */
    public HashMap<String, Object> getLabelHashMap(String workOrderTaskId, PrinterTaskType lblType) {
        return getLabelHashMap(workOrderTaskId, "0", "0", lblType, null);
    }
    public HashMap<String, Object> getLabelHashMap(String workOrderTaskId, String canisterId, PrinterTaskType lblType) {
        return getLabelHashMap(workOrderTaskId, canisterId, "0", lblType, null);
    }
    public HashMap<String, Object> getLabelHashMap(String workOrderTaskId, String canisterId, String requestId, PrinterTaskType lblType) {
        return getLabelHashMap(workOrderTaskId, canisterId, requestId, lblType, null);
    }
    /**
     * Returns null when no usable id is given; otherwise the map holds the global keys, labelType
     * and the keys of the chosen type helper.
     */
    public HashMap<String, Object> getLabelHashMap(String workOrderTaskId, String canisterId, String requestId, PrinterTaskType lblType, DbPrinter printer)
    {
        HashMap<String, Object> retval = null;
        long workOrderTask = 0;
        // A null or non-numeric id counts as 0 here instead of throwing, so bad input only narrows
        // what is looked up.
        try{ workOrderTask = Long.valueOf(workOrderTaskId); } catch (NumberFormatException ex) { workOrderTask = 0; }
        int canister = 0;
        try{ canister = Integer.valueOf(canisterId); } catch (NumberFormatException ex) { canister = 0; }
        long request = 0;
        try{ request = Long.valueOf(requestId); } catch (NumberFormatException ex) { request = 0; }

        log.debug("Getting Label Hashmap for wo task id " + workOrderTaskId + " / canister id: " + canisterId + " / request id: " + requestId);

        // Any one positive id is enough. For example canister "12" with task "0" still builds a
        // map; the workorder lookup then finds no row and the workorder id stays 0.
        if(workOrderTask > 0 || canister > 0 || request > 0) {
            retval = new HashMap<String, Object>();
            long workOrder = 0;
            // Uses the raw string, not the parsed value, so a null or non-numeric task id is
            // logged inside the lookup and gives 0.
            workOrder = getWorkOrderFromTaskId(workOrderTaskId);

            retval = getGlobalInfo(retval, workOrder, canister, request, printer);
            // Placed after getGlobalInfo so that a passed task that is itself an external-print
            // task overrides the one found by the workorder query. It also comes before the
            // switch, because the helpers read this key.
            if(isExtPrintTaskType(workOrderTaskId))
                retval.put("extPrintWorkOrderTaskId", workOrderTaskId);

            // The label type is stored as its string form, next to the ids.
            retval.put("labelType", String.valueOf(lblType));

            switch(lblType) {
                case CANISTER:
                case REPLENISHMENT:
                    retval = getCanisterHashMap(retval);
                    break;
                case SHELF:
                case LOR_SEAL_SHELF:
                    retval = getShelfHashMap(retval);
                    break;
                case DOSIS_RX:
                    retval = getRxHashMap(retval, "DOSIS_RX");
                    break;
                case LOR_SEAL_RX:
                    retval = getRxHashMap(retval, "LOR_SEAL_RX");
                    break;
                case HOST_RX:
                    retval = getRxHashMap(retval, "HOST_RX");
                    break;
                // Return labels use the shelf mapping, so they get no request id or package count
                // lookup.
                case RX_RETURN:
                    retval = getShelfHashMap(retval);
                    break;
                case RX_INFO:
                    retval = getRxHashMap(retval, "RX_INFO");
                    break;
                case RX_SUB_PACKAGE:
                    retval = getRxHashMap(retval, "RX_SUB_PACKAGE");
                    break;
                case RX_AUX:
                    retval = getRxHashMap(retval, "RX_AUX");
                    break;
                // An unmatched type is only logged; the map is still returned with the global keys
                // and labelType.
                default:
                    log.error("Unkown label type passed: " + String.valueOf(lblType));
            }
        }

        return retval;
    }

    /**
     * Builds a fixed map for an alignment label without touching the database: all ids are 0 and
     * the package count is 1. Unlike getGlobalInfo, it sets no printerLabelDesc key.
     */
    public HashMap<String, Object> getTestHashMap(DbPrinter printer)
    {
        HashMap<String, Object> retval = null;
        long workOrderTask = 0;
        int canister = 0;
        long request = 0;
        retval = new HashMap<String, Object>();
        long workOrder = 0;
        retval.put("timestamp", new Date());
        retval.put("canisterId", stringValOrEmpty(String.valueOf(canister)));
        retval.put("orderRequestId", stringValOrEmpty(String.valueOf(request)));
        if(printer != null) {
            retval.put("printerTag", stringValOrEmpty(printer.getTag()));
            retval.put("printerDafeTag", stringValOrEmpty(printer.getDafeTag()));
        }
        retval.put("fillingWorkOrderTaskId", "0");
        retval.put("packageCount", "1");
        retval.put("packingWorkOrderTaskId", "0");
        retval.put("workOrderId", stringValOrEmpty(String.valueOf(workOrder)));
        // Holds the boxed long 0, where the other id keys hold strings.
        retval.put("extPrintWorkOrderTaskId", workOrderTask);
        retval.put("labelType", String.valueOf(PrinterTaskType.ALIGNMENT));
        return retval;
    }

}
