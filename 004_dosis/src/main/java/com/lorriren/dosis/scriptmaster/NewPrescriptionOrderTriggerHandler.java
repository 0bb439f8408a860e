/*
 * Starts the next prescription fill when a new_rx or cabinetrownotify notification arrives.
 * handleTrigger goes ahead only while RunState is NORMAL and the fill system reports it is not
 * busy; it then fetches the next fill request and submits it. After a successful submit the
 * AlertLogger ids shift, so the previous fill, if any, becomes the pack id and the new request
 * becomes the fill id.
 */
package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.dbio.DbConnection;
import com.lorriren.dosis.dbio.DbIsFillSysBusy;
import com.lorriren.dosis.dbio.DbNextPrescriptionToFill;
import com.lorriren.dosis.dbio.DbPrescriptionRequestUtil;
import com.lorriren.dosis.dbio.FillRequest;
import com.lorriren.dosis.ipc.AlertLogger;

import org.apache.log4j.Logger;

public class NewPrescriptionOrderTriggerHandler
    implements IFillRequestTriggerHandler {
    private static final Logger log =
        Logger.getLogger(NewPrescriptionOrderTriggerHandler.class.getName());
    private DbNextPrescriptionToFill dbNextPrescription = null;
    private DbIsFillSysBusy dbIsFillSysReady = null;
    private DbConnection dbConnection = null;
    private DbPrescriptionRequestUtil dbRxUtil = null;

    /** Creates a new instance of NewPrescriptionOrderTriggerHandler */
    public NewPrescriptionOrderTriggerHandler(DbConnection dbConnection) {
        // All three database helpers share the connection taken from dbConnection.
        this.dbConnection = dbConnection;
        dbNextPrescription = new DbNextPrescriptionToFill(dbConnection.getConn());
        dbIsFillSysReady = new DbIsFillSysBusy(dbConnection.getConn());
        dbRxUtil = new DbPrescriptionRequestUtil(dbConnection.getConn());
    }

    /**
     * Submits the next fill request when ScriptMaster is running and the
     * fill system is ready.
     */
    @Override
    public void handleTrigger() {
        log.debug("NewPrescriptionOrderTriggerHandler has received a Trigger...");
        
        // Check RunState to see if we are running (0), in which case,
        // perform the rest of the trigger code. Otherwise, ignore 
        // NewScript alerts.
        if (RunState.getCurrentState() == RunStateValues.NORMAL) {
            log.debug("NewPrescriptionOrderTriggerHandler RunState is Normal");

            boolean fillSysReady =
                isFillSysReady();
            if (fillSysReady) {
                log.debug("NewPrescriptionOrderTriggerHandler FillSys is Ready");
                // May be null when nothing is waiting; submitFillRequest then returns without
                // doing anything.
                FillRequest fillRequest = getNextFillRequest();
                log.debug("NewPrescriptionOrderTriggerHandler getNextFillRequest returned");
                submitFillRequest(fillRequest);
                log.debug("NewPrescriptionOrderTriggerHandler submitFillRequest returned");
            } else {
                log.debug("... But FILLSYS is BUSY");
            }
        } else {
            log.debug("... But ScriptMaster is currently in the " +
                RunStateValues.getStateName(RunState.getCurrentState()) +
                "");
        }

    }

    @Override
    public void submitFillRequest(FillRequest fillRequest) {
        if (fillRequest == null) {
            log.debug("Null fillRequest, nothing being sent");
            return;
        }

        log.info("NewPrescriptionOrderTriggerHandler setAlertMonitorFillID returned");
        // The AlertLogger ids change only when submit reports success; on failure they stay as
        // they were.
        if (dbNextPrescription.submit(fillRequest)) {
            // Example: fill id 17 still set and new request 18 give pack id 17 and fill id 18;
            // with fill id -1 the pack id is left alone and only the fill id becomes 18.
            if (AlertLogger.getAlertMonitorFillID() != -1) {
                // A filled blister is still in the Packaging Unit. So take to
                // print queue to be delivered to LSU
                log.info("Setting setAlertMonitorPackID to fillID");
                AlertLogger.setAlertMonitorPackID(AlertLogger.getAlertMonitorFillID());
            }
            AlertLogger.setAlertMonitorFillID(fillRequest.getId());
            log.info("NewScriptTrigger:: Request submitted to FillSys - fill_id: " + fillRequest.getId());
        }
    }

    @Override
    public FillRequest getNextFillRequest() {
        return dbNextPrescription.get();
    }

    @Override
    public boolean isFillSysReady() {
        // Inverts checkForBusy, so true means the fill system is free.
        return !dbIsFillSysReady.checkForBusy();
    }
}
