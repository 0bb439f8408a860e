package com.lorriren.dosis.blisterfeeder;

import com.lorriren.dosis.TestSupport;
import com.lorriren.dosis.extipc.BlisterFeederIPCCalls;
import com.lorriren.dosis.ipc.SharedMem;
import com.sun.jna.Native;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The blister feeder started by its main (-cfgdir etc/), its motor H on the simulated motor bus (a stack of cards
 * with its top at 4 inches, cards of 84 ticks) reached through the serial stand-in, driven through the IPC stand-in
 * the way the fill coordinator and the alert monitor drive it.
 */
public class BlisterFeederTest {

    private static final String PORT = "22001";
    private static final File FEEDER_LOG = TestSupport.log("blisterfeeder");
    private static final File MOTOR_LOG = TestSupport.log("blisterfeeder-motors");
    /**
     * The feeder logs this line each time it is idle and waiting for a request; tests wait for it
     * repeatedly to know a cycle finished.
     */
    private static final String READY = "Waiting for 0 or 30";

    private final TestSupport.IpcStub stub = TestSupport.ipcStub();
    /**
     * Native library used to send commands and read shared feeder data in-process, the way other
     * programs drive the feeder.
     */
    private final BlisterFeederIPCCalls bsf = Native.load("blisterFeederIPC", BlisterFeederIPCCalls.class);
    private Process motors;
    private Process feeder;
    private SharedMem shared;

    @Before
    public void freshIpc() throws Exception {
        TestSupport.loadSchema();
        stub.stubRemoveIPC();
    }

    @After
    public void stopAll() throws Exception {
        // The feeder is stopped before the motor bus it talks to, and IPC state is removed last so
        // the next test's feeder starts without leftovers.
        TestSupport.stop(feeder);
        TestSupport.stop(motors);
        stub.stubRemoveIPC();
    }

    @Test
    public void startUpHomesFindsTheStackAndReportsReady() throws Exception {
        startFeeder(3);
        // Expected motor commands during start-up, in order; waitInOrder only needs each one to
        // appear after the previous one, so other log lines may sit between them.
        waitInOrder(MOTOR_LOG, "H HM 1", "H MA -409", "H S2=2,0,0", "H MA 24576", "H MA 16793", "H MA 1024");
        assertTrue(shared.getBSFHasBlisters());
        assertFalse(shared.getBSFLowBlisters());
        assertTrue(shared.getBSFSafeTravel());
        assertTrue(shared.getBSFDoorSafe());
        assertFalse(shared.getBSFInMaintenance());
        // Reads the flags from equipment.dafe_status_flags; a missing row would show as "none" and
        // fail the comparison.
        assertEquals("true false", status("HAS_BLISTERS") + " " + status("LOW_BLISTERS"));
    }

    @Test
    public void aBlisterCycleHandsOneCardToTheArm() throws Exception {
        startFeeder(3);
        bsf.blisterFeederCommand(0);
        ipc("javaFillCoordinatorCommand 8");
        waitInOrder(MOTOR_LOG, "H O4 1", "H MA 16793", "H MA 2048");
        bsf.blisterFeederCommand(1);
        ipc("javaFillCoordinatorCommand 12");
        // The motor reports "2 left" because the stack started with 3 cards and one was handed
        // over.
        waitInOrder(MOTOR_LOG, "H MA 1639", "H O4 0", "H: card handed over, 2 left", "H MA 1024");
        bsf.blisterFeederCommand(2);
        waitInOrder(FEEDER_LOG, READY, "EOAT disengaged", READY);
    }

    @Test
    public void theLastCardGoneIsFatalAndStopsInMaintenance() throws Exception {
        // Only one card, so the first cycle empties the stack and the second pick in this test
        // meets an empty stack.
        startFeeder(1);
        bsf.blisterFeederCommand(0);
        ipc("javaFillCoordinatorCommand 8");
        bsf.blisterFeederCommand(1);
        ipc("javaFillCoordinatorCommand 12");
        bsf.blisterFeederCommand(2);
        waitInOrder(FEEDER_LOG, "EOAT disengaged", READY);

        bsf.blisterFeederCommand(0);
        ipc("alertMonitorMessageFatal 50005");
        ipc("javaFillCoordinatorCommand 9");
        waitInOrder(FEEDER_LOG, "going into Maintenance mode");
        assertTrue(shared.getBSFInMaintenance());
        assertFalse(shared.getBSFHasBlisters());
        assertEquals("false", status("HAS_BLISTERS"));
    }

    @Test
    public void inMaintenanceTheMotorIsJoggedSharedAndItsHandoffStored() throws Exception {
        startFeeder(3);
        stub.stubSendAlert(1, 7, "stop");
        waitInOrder(FEEDER_LOG, "going into Maintenance mode", "Serial Data Written: HDE 0");
        assertTrue(shared.getBSFInMaintenance());

        bsf.blisterFeederMoveDataCommand(1, 0.5f);// half an inch up from home (1024)
        waitInOrder(MOTOR_LOG, "H MA -1024");
        bsf.blisterFeederCommand(31);
        BlisterFeederIPCCalls.bsfData_t data = new BlisterFeederIPCCalls.bsfData_t();
        // Polls up to 50 times at 100 ms (about 5 s), because the shared data is updated by the
        // feeder asynchronously after command 31.
        for (int i = 0; i < 50 && data.motorHPosition != -1024; i++) {
            Thread.sleep(100);
            bsf.getSharedBlisterFeederData(data);
        }
        assertEquals(-1024, data.motorHPosition);

        bsf.blisterFeederCommand(19);
        assertHandoffTaughtThenRestore();
    }

    @Test
    public void aCommaDecimalLocaleStoresTheTaughtHandoffInThousandths() throws Exception {
        startFeeder(3, "-Duser.language=de", "-Duser.country=DE");
        jogAndTeachTheHandoff();
    }

    @Test
    public void aUnitLackingItsStackPushRowStillStoresTheTaughtHandoff() throws Exception {
        // The row is moved away before the feeder starts so it reads its settings without it;
        // finally moves it back even if the test fails.
        moveStackPushRowTo("SYSTEM");
        try {
            startFeeder(3);
            jogAndTeachTheHandoff();
        } finally {
            moveStackPushRowTo("DAFE1");
        }
    }

    @Test
    public void eStopAndDoorAlertsAreAnsweredAndResumeServesAgain() throws Exception {
        startFeeder(3);
        stub.stubSendAlert(1, 8, "e-stop");
        ipc("javaBitMonitorEStopCommand 3");
        stub.stubSendAlert(1, 9, "door");
        ipc("javaBitMonitorLsfDoorCommand 4");
        ipc("javaBitMonitorBsfDoorCommand 4");

        stub.stubSendAlert(1, 1, "resume");
        waitInOrder(FEEDER_LOG, "going into Maintenance mode", READY);
        bsf.blisterFeederCommand(0);
        ipc("javaFillCoordinatorCommand 8");
    }

    @Test
    public void picksThatCannotReachTheStackEndInAReadyNackAfterTheLastTry() throws Exception {
        startFeeder(3);
        // With this status set to 0, the pick that follows logs the safe-travel retry instead of
        // moving.
        stub.stubSetStatus("EOATSafeTravel", 0);
        bsf.blisterFeederCommand(0);
        waitInOrder(FEEDER_LOG, READY, "Trying to see if it is safe to move.");
        stub.stubSendAlert(1, 9, "door");
        ipc("javaFillCoordinatorCommand 9");
        ipc("javaBitMonitorBsfDoorCommand 4");
    }

    /** Starts the motor bus with cards on the stack, then the feeder; returns once the feeder waits for requests. */
    private void startFeeder(int cards, String... jvmArgs) throws Exception {
        // Stack spec for motor H: 16384 ticks is the stack top (4 inches per the class comment, so
        // 4096 ticks per inch), then the card count and 84 ticks per card.
        motors = TestSupport.start("blisterfeeder-motors", "stubs.motor.MotorBus", PORT, "H:stack:16384:" + cards
                + ":84");
        TestSupport.waitFor(MOTOR_LOG, "listening", 20000);
        // Copies the caller's JVM arguments into an array one longer and appends the property that
        // routes the serial device /dev/ttyM0 to the motor bus's TCP port.
        String[] jvm = Arrays.copyOf(jvmArgs, jvmArgs.length + 1);
        jvm[jvmArgs.length] = "-Dgnu.io.tcp./dev/ttyM0=" + PORT;
        feeder = TestSupport.start("blisterfeeder", jvm,
                "com.lorriren.dosis.blisterfeeder.Main", "-cfgdir", "etc/");
        waitInOrder(FEEDER_LOG, READY);
        // Shared memory is opened only after the ready line is logged, so reads in the tests come
        // after the feeder's start-up.
        shared = new SharedMem(1, false);
    }

    private void ipc(String line) throws Exception {
        TestSupport.waitForIpcLine(line, feeder.pid(), 20000);
    }

    /** Waits until the texts appear in the file in this order. */
    private static void waitInOrder(File file, String... texts) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        String content = "";
        while (System.currentTimeMillis() < end) {
            // The whole file is reread on each pass; a file not yet created counts as empty.
            content = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            int at = 0;
            for (String text : texts) {
                // Each text is searched from just past the end of the previous match. Example: for
                // "A","B" in "xxAyB", "A" is found at 2 so at becomes 3, and "B" is found at 4 so
                // at becomes 5. Once any search gives -1, at stays -1 for the rest.
                at = at < 0 ? -1 : content.indexOf(text, at);
                at = at < 0 ? -1 : at + text.length();
            }
            if (at >= 0) {
                return;
            }
            Thread.sleep(200);
        }
        // After 30 s the error shows the last content read, so a failing run shows what was
        // logged.
        throw new AssertionError(String.join(" ... ", texts) + " did not appear in " + file + ":\n" + content);
    }

    private static String status(String tag) throws Exception {
        try (Connection c = TestSupport.db(); PreparedStatement st = c.prepareStatement(
                "SELECT value FROM equipment.dafe_status_flags WHERE tag = ?")) {
            st.setString(1, tag);
            try (ResultSet rs = st.executeQuery()) {
                // Returns "true" or "false" from the first row, or "none" when the tag has no row.
                return rs.next() ? String.valueOf(rs.getBoolean(1)) : "none";
            }
        }
    }

    /** Stops the feeder into maintenance, jogs it half an inch up from home and teaches the handoff there (19). */
    private void jogAndTeachTheHandoff() throws Exception {
        stub.stubSendAlert(1, 7, "stop");
        waitInOrder(FEEDER_LOG, "going into Maintenance mode", "Serial Data Written: HDE 0");
        bsf.blisterFeederMoveDataCommand(1, 0.5f);
        waitInOrder(MOTOR_LOG, "H MA -1024");
        bsf.blisterFeederCommand(19);
        assertHandoffTaughtThenRestore();
    }

    /** Waits for the handoff taught half an inch up (-250 thousandths, -1024 ticks), then restores the stored one. */
    private static void assertHandoffTaughtThenRestore() throws Exception {
        try (Connection c = TestSupport.db()) {
            String handoff = "";
            // Polls up to 5 s. -250 thousandths is a quarter inch, which at 4096 ticks per inch is
            // -1024 ticks, so both columns agree.
            for (int i = 0; i < 50 && !handoff.equals("-250 -1024"); i++) {
                Thread.sleep(100);
                handoff = handoff(c);
            }
            assertEquals("-250 -1024", handoff);
            try (PreparedStatement st = c.prepareStatement("UPDATE equipment.dafe_positions SET pos_inch = ?, "
                    + "pos_encoder = ? WHERE location_id = (SELECT id FROM equipment.dafe_locations WHERE tag = ?)")) {
                // Puts back half an inch (500 thousandths, 2048 ticks at 4096 per inch) for the
                // BLISTER_HANDOFF location.
                st.setInt(1, 500);
                st.setInt(2, 2048);
                st.setString(3, "BLISTER_HANDOFF");
                st.executeUpdate();
            }
        }
    }

    /** Gives the STACK_PUSH_DISTANCE axis setting row to the machine of the tag (DAFE1 has none while SYSTEM has it). */
    private static void moveStackPushRowTo(String dafe) throws Exception {
        try (Connection c = TestSupport.db(); PreparedStatement st = c.prepareStatement("UPDATE equipment.dafe_axis_settings "
                + "SET dafe_id = (SELECT id FROM equipment.dafe WHERE tag = ?) WHERE axis_setting_type_id = "
                + "(SELECT id FROM equipment.dafe_axis_setting_types WHERE tag = 'STACK_PUSH_DISTANCE')")) {
            st.setString(1, dafe);
            st.executeUpdate();
        }
    }

    private static String handoff(Connection c) throws Exception {
        try (PreparedStatement st = c.prepareStatement("SELECT axis_position_inch, axis_position_encoder FROM "
                + "equipment.view_dafe_positions WHERE location_tag = ? AND axis_tag = ?")) {
            st.setString(1, "BLISTER_HANDOFF");
            st.setString(2, "AXIS_H");
            try (ResultSet rs = st.executeQuery()) {
                // Gives "inch encoder" as one string, for example "-250 -1024", or "none" if the
                // view has no row for BLISTER_HANDOFF on AXIS_H.
                return rs.next() ? rs.getInt(1) + " " + rs.getInt(2) : "none";
            }
        }
    }
}
