package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.dbio.DbConnection;
import com.lorriren.dosis.ipc.AlertLogger;
import com.lorriren.dosis.util.data.DbUtil;

import org.apache.log4j.Logger;

/**
 * Handles rx_complete: logs the script as complete and clears the tracked fill and pack ids.
 */
public class LabeledSealedDeliveredTriggerHandler implements ITriggerHandler {
    private static final Logger log = Logger.getLogger(LabeledSealedDeliveredTriggerHandler.class.getName());
    private DbConnection dbConnection = null;
    private DbUtil dbRxUtil = null;

    public LabeledSealedDeliveredTriggerHandler(DbConnection dbConnection) {
        this.dbConnection = dbConnection;
        dbRxUtil = new DbUtil(dbConnection.getConn());
    }

    /**
     * Logs the completed script and clears the fill/pack ids of the
     * delivered blister.
     */
    @Override
    public void handleTrigger() {
        try {
            log.info("has received a Trigger");
            dbRxUtil.logScriptComplete();
            AlertLogger.getAlertMonitorFillID();
            // The blister in the Packaging Unit has been delivered; if no
            // newer fill was started, the fill id is cleared as well.

            if (AlertLogger.getAlertMonitorFillID() ==
                    AlertLogger.getAlertMonitorPackID()) {
                log.info("After Delivery, fillID is still same as PackID, calling AlertLogger.clearAlertMonitorFillID()");
                AlertLogger.clearAlertMonitorFillID();
            }
            log.info("After Delivery... calling AlertLogger.clearAlertMonitorPackID()");
            // The pack id is always cleared, even when logging the completion fails silently
            // inside logScriptComplete.
            AlertLogger.clearAlertMonitorPackID();
        } catch (Exception ex) {
            log.error("An unexpected error occurred logging script complete:",
                ex);
        }
    }
}
