package com.lorriren.dosis.util.data;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DbMultiNotifyListener1 extends DbNotifyThread {

    private static final Logger log = Logger.getLogger(DbMultiNotifyListener1.class.getName());

    private DosisSql dosisSql;
    private HashMap<String, Notify> notifyList;

    /**
     * Listens through the native library thread. Entries are keyed by the notification string
     * DOSIS generates from each notifyName, the key the reader methods look up.
     */
    public DbMultiNotifyListener1(DbConn dbConn, ArrayList<Notify> listenList) throws SQLException {
        super("app_name");
        dosisSql = new DosisSql(dbConn);

        // add to hash only for quick hash lookup
        notifyList = new HashMap<>();
        for (Notify notify : listenList) {
            addListen(notify.notifyName);
            notifyList.put(dbConn.makeNotificationString(notify.notifyName), notify);
        }
        // listen from construction on, as its callers poll right away
        listen();
    }

    public void checkNotifies() throws SQLException {
    }

    @Override
    public synchronized void callback(String notification, String payload) {
        log.info("MyDbNotify::callback notification: " + notification + ", with payload: " + payload);

        String name = dosisSql.getDbconn().makeNotificationString(notification);
        if (notifyList.containsKey(name)) //we've found the notification message we are looking for                        
        {
            notifyList.get(name).notified = true;
            notifyList.get(name).payload = payload;
        }

    }

    /*
     Note, this will look up notifications by the string DOSIS generates,
     you can specify just the label and it will prepend everything needed
     for you.
     */
    public synchronized boolean readNotified(String notifyName) {
        boolean retval = false;
        String name = dosisSql.getDbconn().makeNotificationString(notifyName);
        if (notifyList.containsKey(name)) {
            retval = notifyList.get(name).notified;
            notifyList.get(name).notified = false;
        }
        return retval;
    }

    public synchronized String getNotifyPayload(String notifyName) {
        String name = dosisSql.getDbconn().makeNotificationString(notifyName);
        if (notifyList.containsKey(name) && notifyList.get(name).notified) {
            notifyList.get(name).notified = false;
            return notifyList.get(name).payload;
        } else {
            return null;
        }
    }
}
