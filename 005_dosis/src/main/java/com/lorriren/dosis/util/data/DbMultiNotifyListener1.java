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
     * Listens through the native library thread. Entries are keyed by the raw notifyName, while
     * the reader methods look up the generated notification string, so the two match only when
     * those strings are equal.
     */
    public DbMultiNotifyListener1(DbConn dbConn, ArrayList<Notify> listenList) throws SQLException {
        super("app_name");


        // add to hash only for quick hash lookup
        notifyList = new HashMap<>();
        for (Notify notify : listenList) {
            addListen(notify.notifyName);
            notifyList.put(notify.notifyName, notify);
        }
    }

    public void checkNotifies() throws SQLException {
    }

    @Override
    public void callback(String notification, String payload) {
        log.info("MyDbNotify::callback notification: " + notification + ", with payload: " + payload);

        if (notifyList.containsKey(notification)) //we've found the notification message we are looking for                        
        {
            notifyList.get(notification).notified = true;
            notifyList.get(notification).payload = payload;
        }

    }

    /*
     Note, this will look up notifications by the string DOSIS generates,
     you can specify just the label and it will prepend everything needed
     for you.
     */
    public boolean readNotified(String notifyName) {
        boolean retval = false;
        // dosisSql is never assigned in this class, so this line throws a NullPointerException.
        String name = dosisSql.getDbconn().makeNotificationString(notifyName);
        if (notifyList.containsKey(name)) {
            retval = notifyList.get(name).notified;
            notifyList.get(name).notified = false;
        }
        return retval;
    }

    public String getNotifyPayload(String notifyName) {
        String name = dosisSql.getDbconn().makeNotificationString(notifyName);
        if (notifyList.containsKey(name) && notifyList.get(name).notified) {
            notifyList.get(name).notified = false;
            return notifyList.get(name).payload;
        } else {
            return null;
        }
    }
}
