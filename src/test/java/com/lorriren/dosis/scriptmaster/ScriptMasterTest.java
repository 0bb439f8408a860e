/*
 * Drives a ScriptMaster run as its own JVM from end to end. Each test recreates the database with
 * two canisters and two prescription orders, starts the process in target/ with target/stubs on
 * the JNA library path, and waits for its ready log line. Tests then send input as PostgreSQL
 * NOTIFY statements or as alerts and status values set through the IPC stub. They check the
 * results in database rows, in the process log, or in lines the process wrote over IPC. IPC is
 * removed before the process starts and again after it stops, so one test's IPC state does not
 * reach the next.
 */
package com.lorriren.dosis.scriptmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorriren.dosis.TestSupport;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ScriptMaster started by its main; input by NOTIFY and alerts on its IPC queue, results in rows and logs. */
public class ScriptMasterTest {

    /**
     * Static, so a single IPC stub serves every test in the class; setUp and tearDown both call
     * stubRemoveIPC on it.
     */
    private static final TestSupport.IpcStub IPC = TestSupport.ipcStub();
    /**
     * The process's merged output and error stream are written here, and tests search this file
     * with waitFor for ScriptMaster's log lines.
     */
    private static final File LOG = TestSupport.log("scriptmaster").getAbsoluteFile();
    private Connection db;
    private Process sm;

    @Before
    public void setUp() throws Exception {
        // Recreating the database from sql/dosis.sql before each test keeps rows made by one test,
        // such as fill_request or print queue rows, out of the next.
        TestSupport.createDatabase(TestSupport.config().getDBName(), "sql/dosis.sql");
        db = TestSupport.db();
        IPC.stubRemoveIPC();
        // canister 1 holds 100 pills, canister 2 none; orders 1 and 2 (prescriptions) want 30.9 and 14 from them
        sql("INSERT INTO canister_positions VALUES (3, 'Row 1 Col 3');"
                + "INSERT INTO canisters (position, quantity) VALUES (3, 100), (NULL, 0);"
                + "INSERT INTO order_request (type_id) VALUES (1), (1);"
                + "INSERT INTO prescription_request (order_request_id, canister_id, quantity) VALUES (1, 1, 30.9), (2, 2, 14)");
        // The log's directory may not exist yet, and redirectOutput needs it in order to open the
        // file.
        LOG.getParentFile().mkdirs();
        // ScriptMaster reads ../etc/scriptMaster_log4j.xml, so it runs in target/, beside etc/
        sm = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Djna.library.path=" + new File("target/stubs").getAbsolutePath(),
                ScriptMaster.class.getName(), "-c", "../etc").directory(new File("target"))
                .redirectErrorStream(true).redirectOutput(LOG).start();
        // Blocks for up to 30000 ms until ScriptMaster logs that it is waiting, so a test's first
        // NOTIFY is not sent before the process listens.
        TestSupport.waitFor(LOG, "ScriptMaster Waiting for notifications", 30000);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, including tests in which ScriptMaster has already exited.
        TestSupport.stop(sm);
        IPC.stubRemoveIPC();
        db.close();
    }

    @Test
    public void newRxIssuesFillRequestUnlessBusyAndResetEnds() throws Exception {
        // new_rx should give a single fill_request for canister 1, requested as 30 from order 1's
        // 30.9. Order 2's canister 2 holds 0, so the maximum canister_id stays 1, giving "1/1/30".
        sql("NOTIFY new_rx");
        // Waiting for ScriptMaster to write fill id 1 over IPC means the fill request has been
        // issued before the row is queried.
        ipcLine("setAlertMonitorFillId 1");
        assertEquals("1/1/30", query("SELECT count(*) || '/' || max(canister_id) || '/' || max(requested_quantity) FROM fill_request"));
        // While that fill is still out, a cabinet row notification only logs BUSY and leaves the
        // count at 1.
        sql("NOTIFY cabinetrownotify");
        TestSupport.waitFor(LOG, "FILLSYS is BUSY", 10000);
        assertEquals("1", query("SELECT count(*) FROM fill_request"));
        sql("NOTIFY reset_scriptmaster");
        assertEquals(0, exitCode());
    }

    @Test
    public void sealedQueuesPrescriptionLabelAndHandoffWithNothingToLabelAShelfLabel() throws Exception {
        sql("NOTIFY new_rx");
        ipcLine("setAlertMonitorFillId 1");
        // The fill is moved to state 4 before sealed is sent. Print queue row 1 is then expected
        // to be a Prescription label for canister 1 and card 1, with status Queued.
        sql("UPDATE fill_request SET fill_state_id = 4; NOTIFY sealed");
        assertEquals("Prescription/1/1/Queued", waitForLabel(1));
        // a sealed fill of a canister no order was released for
        sql("UPDATE fill_request SET canister_id = 2; NOTIFY handoff");
        // The second queue row is a Shelf label for canister 2 with card pointer 0.
        assertEquals("Shelf/2/0/Queued", waitForLabel(2));
    }

    @Test
    public void rxCompleteLogsTraceAndClearsIdsWebRequestLogsAndExitEnds() throws Exception {
        // Two completed fills (state 6) on canister 1, the first finished an hour earlier. The
        // trace waited for names FillID 2, the later one, and position 'Row 1 Col 3', found
        // through canister 1's position 3.
        sql("INSERT INTO fill_request (canister_id, requested_quantity, fill_state_id, complete_timestamp)"
                + " VALUES (1, 20, 6, now() - interval '1 hour'), (1, 30, 6, now())");
        // Both notifications go out in one statement, and each must produce its own log line.
        sql("NOTIFY rx_complete; NOTIFY Web_Request");
        TestSupport.waitFor(LOG, "RX-TRACE: Fill Request Complete FillID: 2, CanisterId: 1, CanisterPosition: Row 1 Col 3", 10000);
        TestSupport.waitFor(LOG, "WebInterfaceTriggerHandler has received a Trigger", 10000);
        // After rx_complete, ScriptMaster is expected to clear both the fill id and the pack id
        // over IPC.
        ipcLine("clearAlertMonitorFillId");
        ipcLine("clearAlertMonitorPackId");
        // exit_scriptmaster, like reset_scriptmaster, must end the process with exit code 0.
        sql("NOTIFY exit_scriptmaster");
        assertEquals(0, exitCode());
    }

    @Test
    public void statusThreadWritesOkThenEstopAndAttentionWhenNothingCanBeFilled() throws Exception {
        // With no statuses set, the overall status row must reach OK.
        assertEquals("OK", waitForOverall("OK"));
        // Startup and e-stop on with 48 V off must turn the overall status to ESTOP.
        IPC.stubSetStatus("SysStartup", 1);
        IPC.stubSetStatus("SystemEStop", 1);
        IPC.stubSetStatus("System48VStatus", 0);
        assertEquals("ESTOP", waitForOverall("ESTOP"));
        // Once these values are restored, emptying every canister leaves nothing to fill, and the
        // status must become ATTENTION.
        IPC.stubSetStatus("SysStartup", 0);
        IPC.stubSetStatus("SystemEStop", 0);
        IPC.stubSetStatus("System48VStatus", 1);
        sql("UPDATE canisters SET quantity = 0");
        assertEquals("ATTENTION", waitForOverall("ATTENTION"));
    }

    @Test
    public void alertStopNowBlocksNewRxNormalBringsItBackShutdownEnds() throws Exception {
        // Alert type 4 puts ScriptMaster into StopNow. In that state new_rx only logs and creates
        // no fill_request, as the next lines check.
        IPC.stubSendAlert(3, 4, "stop");
        TestSupport.waitFor(LOG, "Setting RunState to:StopNow", 10000);
        sql("NOTIFY new_rx");
        TestSupport.waitFor(LOG, "But ScriptMaster is currently in the StopNow", 10000);
        assertEquals("0", query("SELECT count(*) FROM fill_request"));
        // alert 1 sets Normal and sends new_rx itself
        IPC.stubSendAlert(3, 1, "go");
        // Fill id 1 appearing over IPC shows that alert 1's own new_rx issued a fill.
        ipcLine("setAlertMonitorFillId 1");
        // Alert type 5 must end the process with exit code 0.
        IPC.stubSendAlert(3, 5, "shutdown");
        assertEquals(0, exitCode());
    }

    private void sql(String sql) throws Exception {
        try (Statement st = db.createStatement()) {
            // A single call may carry several statements separated by semicolons, as setUp and the
            // tests use it.
            st.execute(sql);
        }
    }

    private String query(String sql) throws Exception {
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Gives the first column of the first row, or null when the query returns no rows; any
            // later rows are ignored.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private void ipcLine(String text) throws Exception {
        // Waits up to 10000 ms for this text among the IPC lines written by this ScriptMaster
        // process, found by its pid.
        TestSupport.waitForIpcLine(text, sm.pid(), 10000);
    }

    private int exitCode() throws Exception {
        // Fails with a message when the process has not ended within 15 seconds; exitValue would
        // throw on a process that is still running.
        assertTrue("ScriptMaster did not end", sm.waitFor(15, TimeUnit.SECONDS));
        return sm.exitValue();
    }

    /** label type/canister/card/status of print queue row id, once it is there */
    private String waitForLabel(int id) throws Exception {
        // Yields "type/canister/card/status" for queue row id. Because poll is called with wanted
        // null, the first non-null result ends the wait.
        return poll("SELECT t.label_type || '/' || q.canister_view_ptr || '/' || q.card_view_ptr || '/' || s.status_name"
                + " FROM labeller.internal_print_queue q JOIN labeller.lu_label_type t ON t.id = q.label_type_ptr"
                + " JOIN labeller.lu_queue_status s ON s.id = q.status_ptr WHERE q.id = " + id, null);
    }

    private String waitForOverall(String tag) throws Exception {
        // Polls until the overall status tag equals tag, and returns the last tag seen either way.
        return poll("SELECT t.tag FROM dafe_status s JOIN dafe_status_types t ON t.id = s.overall", tag);
    }

    /** Polls a query until it gives a row (and, if wanted is set, that value); returns the last value. */
    private String poll(String sql, String wanted) throws Exception {
        String value = null;
        // At most 50 tries, 200 ms apart, which is about 10 seconds. After the last try the last
        // value is still returned, so the caller's assertEquals shows what was actually seen.
        for (int i = 0; i < 50; i++) {
            value = query(sql);
            if (value != null && (wanted == null || wanted.equals(value))) {
                break;
            }
            Thread.sleep(200);
        }
        return value;
    }
}
