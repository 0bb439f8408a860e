package com.lorriren.dosis.util.data;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.postgresql.PGNotification;

/**
 * This class holds a list of different Notify objects so that we
 * can check to see if any of them have arrived.
 */
public class DbMultiNotifyListener {

    private static final Logger log = Logger.getLogger(DbMultiNotifyListener.class.getName());

    private DosisSql dosisSql;
    private HashMap<String, Notify> notifyList;

    /**
     * Builds the lookup map keyed by the lowercased notification string and issues LISTEN for each
     * one. The keys are lowercased so they match the names reported back by getNotifications. A
     * duplicate name in listenList replaces the earlier Notify object.
     */
    public DbMultiNotifyListener(DbConn dbConn, ArrayList<Notify> listenList) throws SQLException {
        notifyList = new HashMap<>();
        dosisSql = new DosisSql(dbConn);
        dbConn.getConn().createStatement();

        // add to hash only for quick hash lookup
        for (int i = 0; i < listenList.size(); i++) {
            String notifyStr = dbConn.makeNotificationString(listenList.get(i).notifyName).toLowerCase();
            notifyList.put(notifyStr, listenList.get(i));
        }
        loadNotifies();

    }

    /**
     * Clears each flag along with the LISTEN. This also runs after a reconnect, so any
     * notification raised while the session was down is lost.
     */
    private void loadNotifies() throws SQLException {
        // Start listening for these events, and initialize the setting.
        for (String notifyStr : notifyList.keySet()) {
            dosisSql.execute("LISTEN " + notifyStr);
            log.info("LISTEN " + notifyStr);
            notifyList.get(notifyStr).notified = false;
        }
    }

    public void checkNotifies() throws SQLException {
        // LISTEN registrations belong to a database session, so they must be issued again on a new
        // connection before polling.
        if (dosisSql.hasReconnect()) {
            log.debug("in checkNotifies - reloading notifies");
            loadNotifies();
            dosisSql.setHasReconnect(false);
        }
        // issue a dummy query to contact
        // the backend and receive any pending notifications.
        dosisSql.executeQuery("SELECT 1");

        PGNotification[] notifications = dosisSql.getDbconn().getPgConn().getNotifications();
        if (notifications != null) {
            log.debug("in checkNotifies - got notification list. size: " + String.valueOf(notifications.length));
            for (int i = 0; i < notifications.length; i++) {
                String name = notifications[i].getName();
                log.debug("in checkNotifies - notification received was: " + name);
                if (notifyList != null) {
                    log.debug("in checkNotifies - notifyList contents: " + Arrays.asList(notifyList));
                }
                if (notifyList.containsKey(name)) //we've found the notification message we are looking for                        
                {
                    log.debug("in checkNotifies - notify found.");
                    // The flag and payload are overwritten, so if the same name arrives twice
                    // between reads, only the latest payload is kept.
                    notifyList.get(notifications[i].getName()).notified = true;
                    notifyList.get(notifications[i].getName()).payload = notifications[i].getParameter();
                }
            }
        }
    }

    /*
     Note, this will look up notifications by the string DOSIS generates,
     you can specify just the label and it will prepend everything needed
     for you.
     */
    public boolean readNotified(String notifyName) {
        boolean retval = false;
        String name = dosisSql.getDbconn().makeNotificationString(notifyName).toLowerCase();
        if (notifyList.containsKey(name)) {
            retval = notifyList.get(name).notified;
            notifyList.get(name).notified = false;
        }
        return retval;
    }

    /**
     * Returns the payload only once per notification, and reading it clears the flag. Because of
     * that, calling readNotified first would make this return null.
     */
    public String getNotifyPayload(String notifyName) {
        boolean retval = false;
        String name = dosisSql.getDbconn().makeNotificationString(notifyName).toLowerCase();
        if (notifyList.containsKey(name) && notifyList.get(name).notified) {
            notifyList.get(name).notified = false;
            return notifyList.get(name).payload;
        } else {
            return null;
        }
    }
}
