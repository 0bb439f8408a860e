/*
 * Standalone program that polls two notification channels, "quit" and "new_rx", through
 * DbMultiNotifyListener1 on a connection built from the configuration directory. It prints a line
 * when quit was received and prints any new_rx payload, then sleeps three seconds. The constructor
 * takes its arguments but stores nothing.
 */
package com.lorriren.dosis.util.data;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.apache.log4j.Logger;

class TstDbMultiNotifyListener1 {

    private static final Logger log = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
    
    public TstDbMultiNotifyListener1(DbConn dbConn, ArrayList<String> listenMap) {
    }

    public static void main(String[] args) throws InterruptedException {
        DbConn dbConn = new DbConn(new DosisConfig("/opt/dosis2/etc/"));
        
        ArrayList<Notify> notfies = new ArrayList<>();
        notfies.add(new Notify("quit"));
        notfies.add(new Notify("new_rx"));
        
        try {
            DbMultiNotifyListener1 mnl = new DbMultiNotifyListener1(dbConn, notfies);
            log.info("Now Listening...");
            // The loop has no exit; receiving quit only prints a line, so "Finished" is logged
            // only after a SQLException leaves the loop.
            while (true) {
                mnl.checkNotifies();
                if (mnl.readNotified("quit")) {
                    System.out.println("QUIT RCVD");
                }
                String payload = mnl.getNotifyPayload("new_rx");
                if ( payload != null) {
                    System.out.println("new_rx:"+payload);
                }
                try {
                    Thread.sleep(3000);
                    System.out.println("Looping...");
                } catch (InterruptedException ex) {
                }
            }
        } catch (SQLException ex) {
            // This error goes through java.util.logging, not the log4j logger used elsewhere in
            // the class.
            java.util.logging.Logger.getLogger(TstDbMultiNotifyListener1.class.getName()).log(Level.SEVERE, null, ex);
        }
        log.info("Finished");
    }
}
