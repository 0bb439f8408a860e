package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A LISTEN on one channel, polled with checkNotify.
 */
public class DbListener extends DbMultiNotifyListener {

    private String notifyName;

    /**
     * Registers exactly one channel with the base class. checkNotify later reads the flag back
     * under this same name.
     */
    public DbListener(Connection conn, String notifyName) throws SQLException {
        super(conn, listOf(notifyName));
        this.notifyName = notifyName;
    }

    private static ArrayList<Notify> listOf(String notifyName) {
        ArrayList<Notify> list = new ArrayList<Notify>();
        list.add(new Notify(notifyName));
        return list;
    }

    /**
     * True once for each time the channel fired since the last call.
     */
    public boolean checkNotify() throws SQLException {
        checkNotifies();
        return readNotified(notifyName);
    }
}
