/*
 * Responds to a fill-request notification by having the database prepare the next fulfillment
 * task. When a task is created, it resends the newfill notification until that task leaves
 * FF_READY. handleTrigger is synchronized, so a second trigger waits until the current one
 * finishes, including its resend loop. The handler acts only when RunState reports state 1 and
 * DbDafeStatus says the fill system is ready. Negative results are logged, and logOccasionally
 * thins out repeated empty results from self triggers.
 */
package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.dbio.DbDafeStatus;
import com.lorriren.dosis.dbio.DbNextPrescriptionToFill;
import com.lorriren.dosis.dbio.DbSendNotify;
import com.lorriren.dosis.util.data.DbConn;

import org.apache.log4j.Logger;

public class NextFillingTaskTriggerHandler implements IFillRequestTriggerHandler {
    
    private static final Logger log = Logger.getLogger(NextFillingTaskTriggerHandler.class.getName());

    private DbNextPrescriptionToFill dbNextPrescription = null;
    private DbDafeStatus dafeStatus = null;
    private DbSendNotify dbSendNotify = null;
    
    
    /**
     * The counter and modulus used by logOccasionally; resetLogFreq restores only the modulus, and
     * the counter keeps growing.
     */
    private long loopcntr = 0;
    private long loopcntrFreq = 1;
    
    private int dafe_id;
    private String notification = null;
    
    

    public NextFillingTaskTriggerHandler(DbConn dbConnection, String notification) {
        this.dbNextPrescription = new DbNextPrescriptionToFill(dbConnection);
        this.dafeStatus = new DbDafeStatus(dbConnection);
        this.dbSendNotify = new DbSendNotify(dbConnection);
        this.dafe_id = dbConnection.getDafeId();
        this.notification = notification;
    }

    @Override
    public synchronized void handleTrigger(String payload) {
        // payload must not be null. A canister_reset wakes the status thread and then still goes
        // on to the fill check below.
        if (payload.equalsIgnoreCase("canister_reset"))
        {
            ScriptMaster.getScriptMaster().getSystemStatusThread().interrupt();
        }

        if (RunState.getCurrentState() == 1) {
            if (dafeStatus.isDafeFillsysReady()){
                // -3, -2 and -1 are the status codes handled below; any other value is treated as
                // the id of a newly created task.
                int task_id = prepareNextFillRequest();
                switch (task_id) {
                    case -3:
                        log.info("'" + notification + "' notify received. Error during call:");
                        break;
                    case -2:
                        log.info("'" + notification + "' notify received. THIS SHOULDN'T HAPPEN"
                                +"...Currently have an orders.workorder_fulfillment entry in FF_READY"
                                +"...FF_FF_FILLING STATE.");
                        break;
                    case -1:
                        // A self payload marks a failsafe retrigger, so its empty results are
                        // rate-limited instead of logged every time.
                        if (payload.equals("self")) {
                            logOccasionally("'" + notification + "/self' notify/payload received. No outstanding orders.requests"
                                + " which can be satisfied for filling");
                        } else {
                            log.info("'" + notification + "' notify received. No outstanding orders.requests"
                                + " which can be satisfied for filling");
                            
                        }
                        break;

                    default:
                        // A created task restarts the log thinning, so the next empty self result
                        // is logged at once.
                        resetLogFreq();
                        log.info("New workorder_fulfillment created. TaskId:" + task_id);
                        if (payload.equals("self")) {
                            log.warn("Failsafe self trigger caused New workorder_fulfillment to be created. TaskId:" + task_id);
                        }
                        try {
                            Thread.sleep(1000);
                            // Polls every 2 seconds and resends newfill_ plus the dafe id, with
                            // the task id, on each pass. An SQL error in hasTaskStarted reads as
                            // started and ends the loop, and so does an interrupt.
                            while(!dafeStatus.hasTaskStarted(task_id)){
                                log.warn("Resending 'newfill' notification. FillCoordinator has yet to start the task:"+task_id);
                                dbSendNotify.sendNotify("newfill_" + dafe_id, Integer.toString(task_id));
                                Thread.sleep(2000);
                            }
                        } catch (InterruptedException ex) {
                            // We don't want to wait(). Just break.
                        }
                        break;
                }
            } else {
                log.debug("'" + notification + "' notify received and ignored; FILLSYS is already BUSY");
            }
        }
    }
     
     
    private void logOccasionally(String message)
    {
        // On a fresh handler, calls 1, 3, 5, 9, 11, 21 and 31 are logged, because the modulus
        // grows 1, 2, 4, 8 and then stays at 10; the printed number is the call count.
        if ((loopcntr++ % loopcntrFreq) == 0)
        {
            log.info("(" + loopcntr + ")" + message);

            if (loopcntrFreq < 5) {
                loopcntrFreq *= 2;
            } else {
                loopcntrFreq = 10;
            }
        }
    }

    public void resetLogFreq()
    {
        loopcntrFreq = 1;
    }
    
    @Override
    public int prepareNextFillRequest() {
         // The value returned by DbNextPrescriptionToFill is used directly as the code that the
         // switch in handleTrigger tests.
         return dbNextPrescription.prepareNextFulfillment();
    }

}
