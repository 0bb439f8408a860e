/*
 * Decides, when a handoff or sealed notification arrives, which label to queue for the fill
 * request that has just been sealed, and records which fill now sits in the packaging unit. The
 * fill request's status picks the path: a handoff status above zero only asks for the next fill; a
 * Normal status, or a Ran Empty one whose quantity was met, queues the prepared label; every other
 * case queues a shelf label for the sealed canister. After that, if a label object was built, the
 * current fill id moves into AlertLogger's pack id when that slot is empty.
 */
package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.dbio.DbConnection;
import com.lorriren.dosis.dbio.DbFillRequestStatus;
import com.lorriren.dosis.dbio.DbFillRequestUtil;
import com.lorriren.dosis.dbio.DbNextPrescriptionToLabel;
import com.lorriren.dosis.dbio.DbPrinterLabelType;
import com.lorriren.dosis.dbio.DbPrinterQueueStatus;
import com.lorriren.dosis.dbio.DbSendNotify;
import com.lorriren.dosis.dbio.PrintQueue;
import com.lorriren.dosis.ipc.AlertLogger;

import org.apache.log4j.Logger;

public class HandoffToLsuTriggerHandler implements ITriggerHandler {
    private static final Logger log =
        Logger.getLogger(HandoffToLsuTriggerHandler.class.getName());
    private DbConnection dbConnection = null;
    private DbNextPrescriptionToLabel dbNextPrescritionToLabel = null;
    private DbFillRequestUtil dbFillUtil = null;

    /**
     * Both database helpers are built on the same connection taken from dbConnection, so
     * dbConnection must already hold that connection at this point.
     */
    public HandoffToLsuTriggerHandler(DbConnection dbConnection) {
        this.dbConnection = dbConnection;
        dbNextPrescritionToLabel =
                new DbNextPrescriptionToLabel(dbConnection.getConn());
        dbFillUtil = new DbFillRequestUtil(dbConnection.getConn());
    }

    /**
     * Queues a prescription or shelf label for the sealed fill request,
     * depending on its fill status.
     */
    @Override
    public void handleTrigger() {
        log.info("Has received a Trigger");
        PrintQueue labelToPrint = null;
        // This path creates no label, so labelToPrint stays null and the closing block only logs
        // that there is nothing to print.
        if (dbFillUtil.getHandoffFillStatus() > 0) {
            DbSendNotify.notifySelfToGetNextFillRequest(dbConnection);
            dbNextPrescritionToLabel.notifySelfToGetNextFillRequest();
        } else if (dbFillUtil.getSealedFillStatus() ==
                DbFillRequestStatus.getValue("Normal")) {
            log.info("fill_request in Sealed state has Normal Status..." +
                "prescription labelling.");
            labelToPrint = dbNextPrescritionToLabel.get();
            // A label that was found keeps the Prescription type if it has it, and any other type
            // is turned into Shelf; the label is then marked Queued and submitted.
            if (labelToPrint != null) {
                if (labelToPrint.getLabel_type_ptr() ==
                        DbPrinterLabelType.getValue("Prescription")) {
                    labelToPrint.setLabel_type_ptr(DbPrinterLabelType.getValue("Prescription"));
                } else {
                    labelToPrint.setLabel_type_ptr(DbPrinterLabelType.getValue("Shelf"));
                }
                labelToPrint.setStatus_ptr(DbPrinterQueueStatus.getValue("Queued"));
                dbNextPrescritionToLabel.submit(labelToPrint);

            } else {
                // With no prepared label, a shelf label pointing at the sealed canister is queued
                // instead.
                log.warn("NOTHING FOUND TO LABEL!!!!");
                int sealedCanister = dbFillUtil.getSealedCanisterID();
                // A canister id of zero or less means none could be picked, so nothing is queued
                // and labelToPrint stays null.
                if (sealedCanister > 0) {
                    labelToPrint = new PrintQueue();
                    labelToPrint.setLabel_type_ptr(DbPrinterLabelType.getValue("Shelf"));
                    labelToPrint.setLabel_view_ptr(sealedCanister);
                    labelToPrint.setStatus_ptr(DbPrinterQueueStatus.getValue("Queued"));
                    dbNextPrescritionToLabel.submit(labelToPrint);
                } else {
                    log.warn("Could not get a canister id for the current " +
                        "sealed fill request. MULTIPLE RECORDS found.");
                }
            }
        } else if (dbFillUtil.getSealedFillStatus() ==
                DbFillRequestStatus.getValue("RanEmpty") || dbFillUtil.getSealedFillStatus() ==
                DbFillRequestStatus.getValue("Ran Empty No Pill Flow")) {
            log.info("fill_request in Handoff state has Ran Empty status. " +
                "Checking quantity dispensed.");
            // When the requested quantity was still reached, the run is treated like a Normal one,
            // with the same prescription-then-shelf fallback.
            if (dbFillUtil.isSealedRequestedQuantitySatisfied()) {
                log.info("Fill request marked ran empty, but card was " +
                    "satisfied. Prescription labelling.");
                labelToPrint = dbNextPrescritionToLabel.get();
                if (labelToPrint != null) {
                    if (labelToPrint.getLabel_type_ptr() ==
                            DbPrinterLabelType.getValue("Prescription")) {
                        labelToPrint.setLabel_type_ptr(DbPrinterLabelType.getValue("Prescription"));
                    } else {
                        labelToPrint.setLabel_type_ptr(DbPrinterLabelType.getValue("Shelf"));
                    }
                    labelToPrint.setStatus_ptr(DbPrinterQueueStatus.getValue("Queued"));
                    dbNextPrescritionToLabel.submit(labelToPrint);

                } else {
                    log.warn("NOTHING FOUND TO LABEL!!!!");
                    int sealedCanister = dbFillUtil.getSealedCanisterID();
                    if (sealedCanister > 0) {
                        labelToPrint = new PrintQueue();
                        labelToPrint.setLabel_type_ptr(DbPrinterLabelType.getValue("Shelf"));
                        labelToPrint.setLabel_view_ptr(sealedCanister);
                        labelToPrint.setStatus_ptr(DbPrinterQueueStatus.getValue("Queued"));
                        dbNextPrescritionToLabel.submit(labelToPrint);
                    } else {
                        log.warn("Could not get a canister id for the " +
                            "current sealed fill request. MULTIPLE RECORDS found.");
                    }
                }
            } else {
                // If the quantity was not met, only a shelf label for the sealed canister is
                // queued, never the prescription label.
                log.info("fill_request in Handoff state has NON-Normal " +
                    "Status, shelf labelling.");
                int sealedCanister = dbFillUtil.getSealedCanisterID();
                if (sealedCanister > 0) {
                    labelToPrint = new PrintQueue();
                    labelToPrint.setLabel_type_ptr(DbPrinterLabelType.getValue("Shelf"));
                    labelToPrint.setLabel_view_ptr(dbFillUtil.getSealedCanisterID());
                    labelToPrint.setStatus_ptr(DbPrinterQueueStatus.getValue("Queued"));
                    dbNextPrescritionToLabel.submit(labelToPrint);
                } else {
                    log.warn("Could not get a canister id for the current " +
                        "sealed fill request. MULTIPLE RECORDS found.");
                }
            }
        } else {
            // Any status not matched above ends here and gets the same shelf-label handling.
            log.info("fill_request in Handoff state has NON-Normal Status, shelf labelling.");
            int sealedCanister = dbFillUtil.getSealedCanisterID();
            if (sealedCanister > 0) {
                labelToPrint = new PrintQueue();
                labelToPrint.setLabel_type_ptr(DbPrinterLabelType.getValue("Shelf"));
                labelToPrint.setLabel_view_ptr(dbFillUtil.getSealedCanisterID());
                labelToPrint.setStatus_ptr(DbPrinterQueueStatus.getValue("Queued"));
                dbNextPrescritionToLabel.submit(labelToPrint);
            } else {
                log.warn("Could not get a canister id for the current sealed " +
                    "fill request. MULTIPLE RECORDS found.");
            }
        }
        // labelToPrint is set only when a label object was built and passed to submit; the result
        // of submit plays no part in this test.
        if (labelToPrint != null) {
            log.info("There is a label to print");
            // Example: fill id 42 with pack id -1 makes the pack id 42; if the pack id already
            // holds a fill, both ids stay as they are. NewPrescriptionOrderTriggerHandler sets the
            // fill id, and the rx_complete handler clears the pack id.
            if (AlertLogger.getAlertMonitorPackID() == -1) {
                // Packaging Unit is currently empty.  Move fill which was just 
                // moved to Hand off into the Packaging Unit
                AlertLogger.setAlertMonitorPackID(AlertLogger.getAlertMonitorFillID());
                log.info("fillid/packid: " +
                    AlertLogger.getAlertMonitorPackID() +
                    " of the blister in the packaging unit");
            } else {
                log.info("No change to AlertLogger IDs...");
            }
        } else {
            log.info("There is NO label to print");
        }
    }
}
