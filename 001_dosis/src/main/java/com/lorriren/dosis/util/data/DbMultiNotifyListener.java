/*
 * Tracks PostgreSQL LISTEN/NOTIFY channels on one connection. The constructor issues LISTEN for
 * each entry in the caller's list and clears its flag. checkNotifies polls the driver and raises
 * the flag of each matching entry, and readNotified reports one flag and clears it. The Notify
 * objects belong to the caller's list, so their flags change in place and are visible to the
 * caller.
 */
package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

public class DbMultiNotifyListener {

    private Connection    conn;
    private PGConnection  pgconn;
    private ArrayList<Notify> notifyList;
    
    public DbMultiNotifyListener(Connection conn, ArrayList<Notify> listenList) throws SQLException{
        this.conn  = conn;
        this.pgconn = (PGConnection)conn;
        this.notifyList = listenList;
        Statement stmt = conn.createStatement();
        for (int i = 0; i < notifyList.size(); i++) {
            stmt.execute("LISTEN " + notifyList.get(i).notifyName);
            notifyList.get(i).notified = false;
        }
        stmt.close();
    }
    public void checkNotifies() throws SQLException {
        // issue a dummy query to contact the backend
        // and receive any pending notifications.
        Statement stmt = conn.createStatement();
        // The round trip lets the PostgreSQL driver take in notifications queued on the server,
        // because getNotifications returns only what has already arrived.
        ResultSet rs = stmt.executeQuery("SELECT 1");
        rs.close();
        stmt.close();
        
        PGNotification notifications[] = pgconn.getNotifications();    
		if (notifications != null){
			for (int i = 0; i < notifications.length; i++){
                            for (int j = 0; j < notifyList.size(); j++) {
                                // Names match case-insensitively. A notification for an unlisted
                                // channel is ignored, and repeated notifications leave the flag
                                // true.
                                if (notifications[i].getName().equalsIgnoreCase(notifyList.get(j).notifyName)){
                                    notifyList.get(j).notified = true;
                                }
                            }
                        }
		}
    }

    public boolean readNotified(String notifyName){
        // This is a read-and-clear check: it returns false when the name is unknown or when no
        // notification has come since the last read.
        boolean retval = false;
        for (int i = 0; i < notifyList.size(); i++) {
            if (notifyList.get(i).notifyName.equalsIgnoreCase(notifyName)){
                retval = notifyList.get(i).notified;
                notifyList.get(i).notified = false;
            }
        }
        return retval;
    }
    
}
