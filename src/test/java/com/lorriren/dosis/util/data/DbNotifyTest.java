/*
 * Exercises PostgreSQL notifications through the native dbnotify library in two ways. The first
 * test starts TestDbMultiNotifyListener1 in its own JVM and reads the payload back from its log.
 * The second builds a DbMultiNotifyListener1 in this JVM after copying the PostgreSQL connection
 * variables into the C environment. awaitListen polls pg_stat_activity so each NOTIFY is sent only
 * after the listener's LISTEN has run, since PostgreSQL does not deliver notifications sent before
 * LISTEN.
 */
package com.lorriren.dosis.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorriren.dosis.TestSupport;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Database notifications through the native dbnotify library (stubs/ipc/dbnotify.c). */
public class DbNotifyTest {

    /**
     * JNA mapping of the C library's setenv. Java cannot change its own environment, but variables
     * set this way are seen by native code in the same process.
     */
    interface LibC extends Library {
        int setenv(String name, String value, int overwrite);
    }

    @BeforeClass
    public static void schema() throws Exception {
        // Loads the schema once for the whole class.
        TestSupport.loadSchema();
    }

    /** The test listener started by its main logs a NOTIFY new_rx from the database. */
    @Test
    public void testListenerMainHearsNewRx() throws Exception {
        Process p = TestSupport.start("dbnotify-listener", new String[] {"-Dlog4j.configuration=file:etc/dbnotify_log4j.xml"},
                TestDbMultiNotifyListener1.class.getName());
        try (Connection c = TestSupport.db(); Statement st = c.createStatement()) {
            // That process's session is named DbNotify-TestApp, and rx_complete is the last
            // channel it runs LISTEN on.
            awaitListen(c, "DbNotify-TestApp", "rx_complete");
            st.execute("NOTIFY new_rx, 'rx 42'");
            TestSupport.waitFor(TestSupport.log("dbnotify-listener"),
                    "callback notification: new_rx, with payload: rx 42", 10000);
        } finally {
            TestSupport.stop(p);
        }
    }

    /** DbMultiNotifyListener1 reports a notification it heard once, and gives its payload. */
    @Test
    public void testMultiListenerReadsBackHandoff() throws Exception {
        LibC libc = Native.load("c", LibC.class);
        for (Map.Entry<String, String> e : TestSupport.pgEnv().entrySet()) {
            // The last argument, 1, overwrites any variable that is already set.
            libc.setenv(e.getKey(), e.getValue(), 1);
        }
        ArrayList<Notify> names = new ArrayList<>();
        names.add(new Notify("quit"));
        names.add(new Notify("handoff"));
        DbMultiNotifyListener1 mnl = new DbMultiNotifyListener1(new DbConn(TestSupport.config()), names);
        try (Connection c = TestSupport.db(); Statement st = c.createStatement()) {
            // The in-process listener's session is named app_name, and handoff is the last of its
            // two channels.
            awaitListen(c, "app_name", "handoff");
            st.execute("NOTIFY handoff, 'x'");
            boolean heard = false;
            for (int i = 0; i < 50 && !heard; i++) {
                Thread.sleep(200);
                // Polled 50 times, 200 ms apart, because the notification arrives asynchronously.
                heard = mnl.readNotified("handoff");
            }
            assertTrue(heard);
            // A notification is reported only once, and quit was never sent.
            assertFalse(mnl.readNotified("handoff"));
            assertFalse(mnl.readNotified("quit"));

            st.execute("NOTIFY handoff, 'x'");
            String payload = null;
            for (int i = 0; i < 50 && payload == null; i++) {
                Thread.sleep(200);
                payload = mnl.getNotifyPayload("handoff");
            }
            assertEquals("x", payload);
            // The payload is also given only once, and null afterwards.
            assertEquals(null, mnl.getNotifyPayload("handoff"));
        }
    }

    /** Waits until the listener session of app has run its LISTEN on its last channel. */
    private static void awaitListen(Connection c, String app, String lastChannel) throws Exception {
        // Matches idle sessions of app whose last statement was exactly LISTEN followed by the
        // quoted channel name.
        PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM pg_stat_activity"
                + " WHERE datname = current_database() AND application_name = ? AND query = ? AND state = 'idle'");
        ps.setString(1, app);
        ps.setString(2, "LISTEN \"" + lastChannel + "\"");
        // Tries 100 times, 100 ms apart, then fails with the app and channel named in the message.
        for (int i = 0; i < 100; i++) {
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                if (rs.getInt(1) > 0) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(app + " did not LISTEN to " + lastChannel);
    }
}
