/*
 * Starts SealerWorld on port 26001 and the sealer Main with a fresh copy of etc in target/lsu-etc,
 * then drives the sealer through the native labelSealerIPC library and IPC alert messages sent
 * through the stub. Because one sealer process serves every test, progress is measured by counting
 * lines in the IPC log that end with the sealer's pid and lines in the motor log, comparing each
 * count with the one taken before the command. Fills are inserted directly into fill_request in
 * state Handoff, and each test checks fill_view or the sealer log once the blister reaches the
 * output bin.
 */
package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.TestSupport;
import com.lorriren.dosis.extipc.LabelSealerIPCCalls;
import com.sun.jna.Native;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The label sealer started by its main (-cfgdir, -p 4242) on the motor bus simulator (SealerWorld, port 26001)
 * without the label printer, driven like the fill coordinator and alert monitor drive it through the IPC stand-in.
 * One sealer serves the tests in name order; each leaves it ready (waiting for a pickup request).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LabelSealerTest {

    /**
     * Every test reads or edits the copy in this folder; etc itself is left untouched.
     */
    private static final String CFG = "target/lsu-etc/";
    private static final File MOTORS = TestSupport.log("labelsealer-motors");
    private static final String RUNNING = "javaSendSystemRunningSignal 4242";
    private static Process world;
    private static Process sealer;
    private static LabelSealerIPCCalls lsu;
    private static TestSupport.IpcStub stub;

    @BeforeClass
    public static void startSealer() throws Exception {
        TestSupport.loadSchema();
        copyTree(Paths.get("etc"), Paths.get(CFG));
        // custom is created because the maintenance test waits for custom/labelsealer.xml to
        // appear there.
        new File(CFG + "custom").mkdirs();
        // Removing the custom settings makes the taught position in d_ the only thing that writes
        // this file.
        new File(CFG + "custom/labelsealer.xml").delete();
        stub = TestSupport.ipcStub();
        stub.stubRemoveIPC();
        lsu = Native.load("labelSealerIPC", LabelSealerIPCCalls.class);
        // Unlike SealAndLabelTest, the simulator gets no printer recording file here.
        world = TestSupport.start("labelsealer-motors", "stubs.motor.SealerWorld", "26001");
        TestSupport.waitFor(MOTORS, "listening", 10000);
        sealer = TestSupport.start("labelsealer", new String[] {"-Dgnu.io.tcp./dev/ttyM1=26001"},
                "com.lorriren.dosis.labelsealer.Main", "-cfgdir", CFG, "-p", "4242");
        // Startup counts as done at the first running signal from the sealer's pid.
        waitForIpc(RUNNING, 1);
    }

    @AfterClass
    public static void stopSealer() throws Exception {
        TestSupport.stop(sealer);
        TestSupport.stop(world);
        stub.stubRemoveIPC();
    }

    @Test
    public void a_startUpHomesEveryAxisAndWaitsReady() throws Exception {
        // The sealer log must reach "msg queue wait: waiting for 0", and it must also hold "LSU
        // Startup complete.".
        String log = TestSupport.waitFor(TestSupport.log("labelsealer"), "msg queue wait: waiting for 0", 10000);
        assertTrue(log.contains("LSU Startup complete."));
        String motors = TestSupport.waitFor(MOTORS, "G HM ", 1000);
        // Each of the six axes must get the profile S1=1,0,0, and every axis except D must also
        // get a homing command.
        for (String axis : new String[] {"A", "B", "C", "D", "E", "G"}) {
            assertTrue("profile of " + axis, motors.contains(axis + " S1=1,0,0"));
            assertTrue("homing of " + axis, axis.equals("D") || motors.contains(axis + " HM "));
        }
    }

    @Test
    public void b_sealJobCompletesTheFillInHandoff() throws Exception {
        try (Connection c = TestSupport.db(); Statement st = c.createStatement()) {
            // The fill has only an id and a Handoff state, which is enough for the seal job to
            // move it to Complete.
            st.execute("INSERT INTO fill_request (id, fill_state_id) SELECT 101, id FROM fill_state"
                    + " WHERE description = 'Handoff'");
        }
        // 2 ends the handoff with a disengage, the normal end of a seal job.
        handOff(2);
        try (Connection c = TestSupport.db(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT state, pack_status FROM fill_view WHERE id = 101")) {
            assertTrue(rs.next());
            assertEquals("Complete", rs.getString(1));
            assertEquals("Normal", rs.getString(2));
        }
        TestSupport.waitFor(TestSupport.log("labelsealer"), "RX-TRACE: [101] has been dropped off in the output bin", 1000);
    }

    @Test
    public void c_deadBlisterIsSealedWithoutAFill() throws Exception {
        // no fill is in Handoff; without the printer the sealer sends no NOTIFY deadblisterlabel
        handOff(3);
        String log = TestSupport.waitFor(TestSupport.log("labelsealer"),
                "RX-TRACE: [-1] has been dropped off in the output bin", 1000);
        // The sealer log must show that the blister took the dead blister path.
        assertTrue(log.contains("Dead blister. Labelling as such."));
    }

    @Test
    public void d_maintenanceTeachesAPositionAndJogsAnAxis() throws Exception {
        // Counts are taken before the alert so the wait needs one new pause signal.
        int paused = countIpc("javaSendSystemPauseSignal 4242");
        int running = countIpc(RUNNING);
        // The alert goes through the IPC stub; the wait below confirms the sealer has answered it
        // with a pause signal.
        stub.stubSendAlert(2, 6, "pause");
        waitForIpc("javaSendSystemPauseSignal 4242", paused + 1);
        Thread.sleep(2000);// the pause signal comes just before the state turns to MAINTENANCE

        lsu.labelSealerCommand(46);// teach the trolley home
        // The taught position is written under this key to custom/labelsealer.xml.
        TestSupport.waitFor(new File(CFG + "custom/labelsealer.xml"), "Trolley FB Home Position", 10000);

        lsu.labelSealerDataCommand(3, 0, 0.5);// axis A, 0.5 inch positive from home
        // The simulator logs the absolute move it received for axis A.
        TestSupport.waitFor(MOTORS, "A MA 1024", 10000);

        stub.stubSendAlert(2, 1, "resume");
        // Resuming must produce a new running signal, which leaves the sealer ready for the next
        // test.
        waitForIpc(RUNNING, running + 1);
    }

    @Test
    public void e_estopAndDoorAlertsAnswerTheBitMonitorAndResume() throws Exception {
        // Each alert must produce its own reply to the bit monitor, so the counts are taken before
        // the alerts are sent.
        int estop = countIpc("javaBitMonitorEStopCommand 1");
        int door = countIpc("javaBitMonitorLsfDoorCommand 3");
        int running = countIpc(RUNNING);
        stub.stubSendAlert(2, 8, "e-stop");
        waitForIpc("javaBitMonitorEStopCommand 1", estop + 1);
        stub.stubSendAlert(2, 9, "door");
        waitForIpc("javaBitMonitorLsfDoorCommand 3", door + 1);
        stub.stubSendAlert(2, 1, "resume");
        waitForIpc(RUNNING, running + 1);
    }

    @Test
    public void f_labelPrintingLeftOnWithoutThePrinterStillCompletesTheFill() throws Exception {
        int paused = countIpc("javaSendSystemPauseSignal 4242");
        int running = countIpc(RUNNING);
        stub.stubSendAlert(2, 6, "pause");
        waitForIpc("javaSendSystemPauseSignal 4242", paused + 1);
        Thread.sleep(2000);// the pause signal comes just before the state turns to MAINTENANCE
        // This edits the main copied labelsealer.xml, not the custom one, and turns "Disable Label
        // Printing" from True to False.
        Path settings = Paths.get(CFG + "labelsealer.xml");
        Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).replace(
                "<entry key=\"Disable Label Printing\">True</entry>",
                "<entry key=\"Disable Label Printing\">False</entry>").getBytes(StandardCharsets.UTF_8));
        lsu.labelSealerCommand(4);// reload the settings
        // The resume comes after the reload so the new setting is in force for the handoff below.
        stub.stubSendAlert(2, 1, "resume");
        waitForIpc(RUNNING, running + 1);

        try (Connection c = TestSupport.db(); Statement st = c.createStatement()) {
            st.execute("INSERT INTO fill_request (id, fill_state_id) SELECT 102, id FROM fill_state"
                    + " WHERE description = 'Handoff'");
        }
        // With label printing on but no label printer running, fill 102 must still reach Complete
        // with pack status Normal.
        handOff(2);
        TestSupport.waitFor(TestSupport.log("labelsealer"), "RX-TRACE: [102] has been dropped off in the output bin", 1000);
        try (Connection c = TestSupport.db(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT state, pack_status FROM fill_view WHERE id = 102")) {
            assertTrue(rs.next());
            assertEquals("Complete", rs.getString(1));
            assertEquals("Normal", rs.getString(2));
        }
    }

    /** One blister from the robot arm: pickup (0), clear (1), then disengage (2) or dead blister (3). */
    private static void handOff(int last) throws Exception {
        int ack = countIpc("javaFillCoordinatorCommand 31");
        int clear = countIpc("javaFillCoordinatorCommand 32");
        int running = countIpc(RUNNING);
        // The expected bin line is computed before any command, one past the number of deliveries
        // logged so far.
        String delivered = "output bin: " + (count(MOTORS, "output bin:", "") + 1);
        lsu.labelSealerCommand(0);
        waitForIpc("javaFillCoordinatorCommand 31", ack + 1);
        lsu.labelSealerCommand(1);
        waitForIpc("javaFillCoordinatorCommand 32", clear + 1);
        lsu.labelSealerCommand(last);
        waitForIpc(RUNNING, running + 1);
        TestSupport.waitFor(MOTORS, delivered, 1000);
    }

    private static int countIpc(String text) throws Exception {
        // The IPC log path comes from DOSIS_IPC_LOG, and a line counts only if it ends with this
        // sealer's pid.
        return count(new File(System.getenv("DOSIS_IPC_LOG")), text, " pid=" + sealer.pid());
    }

    /** The lines of file that start with head and end with tail. */
    private static int count(File file, String head, String tail) throws Exception {
        if (!file.exists()) {
            return 0;
        }
        // The lines are streamed and the stream is closed by try-with-resources.
        try (Stream<String> lines = Files.lines(file.toPath(), StandardCharsets.UTF_8)) {
            return (int) lines.filter(l -> l.startsWith(head) && l.endsWith(tail)).count();
        }
    }

    private static void waitForIpc(String text, int count) throws Exception {
        // Polls every 200 ms for up to 90 s, and fails early if the sealer process has exited.
        long end = System.currentTimeMillis() + 90000;
        while (countIpc(text) < count) {
            if (System.currentTimeMillis() > end || !sealer.isAlive()) {
                throw new AssertionError(count + " x \"" + text + "\" not in the IPC log; see target/logs/labelsealer.log");
            }
            Thread.sleep(200);
        }
    }

    /** Copies a folder with all it holds. */
    public static void copyTree(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            // Natural path order places each folder before its contents, because a parent path is
            // a prefix of its children, so createDirectories runs before files are copied into it.
            for (Path p : (Iterable<Path>) files.sorted(Comparator.naturalOrder())::iterator) {
                // The source root itself has an empty relative path and so maps to the target
                // root.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    // Existing files in the target are overwritten; files that exist only in the
                    // target are left in place.
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
