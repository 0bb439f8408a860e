/*
 * Starts three processes in order: the label printer on a NetLabelPrinter stub, the SealerWorld
 * motor simulator given the stub's recording file, and the sealer Main reading a copy of etc with
 * "LSU No Printer No F Axis" turned to False. Tests run in name order against that one sealer and
 * drive it through the native labelSealerIPC library, as in handOff. Progress is measured by
 * counting lines in the IPC log that carry the sealer's pid and lines in the motor log, each
 * compared with the count taken before the command, so earlier tests' lines do not satisfy a wait.
 * Queue rows and fills are seeded with LabelPrinterTest's helpers through its shared db.
 */
package com.lorriren.dosis.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorriren.dosis.TestSupport;
import com.lorriren.dosis.extipc.LabelSealerIPCCalls;
import com.lorriren.dosis.labelsealer.LabelSealerTest;
import com.lorriren.dosis.stubs.NetLabelPrinter;
import com.sun.jna.Native;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The label sealer with its label printer ("LSU No Printer No F Axis" False): both started by their mains, the label
 * printer on the printer stand-in (port 30001), the sealer on the motor simulator (port 30002) whose flipper F takes
 * the labels that stand-in printed. The sealer is driven as the fill coordinator drives it, through the IPC stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SealAndLabelTest {
    static final int PRINTER_PORT = 30001;
    static final int MOTOR_PORT = 30002;
    static final String CFG = "target/lsup-etc/";
    /**
     * The same file is written by the printer stub and passed to SealerWorld as its second
     * argument.
     */
    static final File SENT = LabelPrinterTest.record("lsup-printer");
    static final File MOTORS = TestSupport.log("lsup-motors");
    /**
     * The line the sealer logs each time it reports running; startUp and handOff count it.
     */
    static final String RUNNING = "javaSendSystemRunningSignal 4242";
    static NetLabelPrinter printer;
    static Process labelPrinter;
    static Process world;
    static Process sealer;
    static LabelSealerIPCCalls lsu;
    static TestSupport.IpcStub stub;

    @BeforeClass
    public static void startUp() throws Exception {
        TestSupport.loadSchema();
        // LabelPrinterTest's helpers read this static field.
        LabelPrinterTest.db = TestSupport.db();
        stub = TestSupport.ipcStub();
        // IPC state is removed before the native library is loaded, and removed again in shutDown.
        stub.stubRemoveIPC();
        lsu = Native.load("labelSealerIPC", LabelSealerIPCCalls.class);
        printer = new NetLabelPrinter(PRINTER_PORT, SENT);
        labelPrinter = LabelPrinterTest.startLabelPrinter("lsup-labelprinter",
                LabelPrinterTest.makeCfgDir("lsup-lp", PRINTER_PORT, ""));
        LabelSealerTest.copyTree(Paths.get("etc"), Paths.get(CFG));
        // The copied custom labelsealer.xml is deleted so only the settings from the copy of etc
        // apply.
        new File(CFG + "custom/labelsealer.xml").delete();
        File dosis = new File(CFG + "dosisConfig.xml");
        // Only the exact text "\"LSU No Printer No F Axis\">True" is replaced; if it is absent the
        // file is written back unchanged.
        Files.write(dosis.toPath(), new String(Files.readAllBytes(dosis.toPath()), StandardCharsets.UTF_8).replace(
                "\"LSU No Printer No F Axis\">True", "\"LSU No Printer No F Axis\">False").getBytes(StandardCharsets.UTF_8));
        // Startup waits for "listening" in the motor log before the sealer is started.
        world = TestSupport.start("lsup-motors", "stubs.motor.SealerWorld", String.valueOf(MOTOR_PORT), SENT.getPath());
        TestSupport.waitFor(MOTORS, "listening", 10000);
        // The system property points the sealer's /dev/ttyM1 at MOTOR_PORT.
        sealer = TestSupport.start("lsup-sealer", new String[] {"-Dgnu.io.tcp./dev/ttyM1=" + MOTOR_PORT},
                "com.lorriren.dosis.labelsealer.Main", "-cfgdir", CFG, "-p", "4242");
        waitForIpc(RUNNING, 1);
    }

    @AfterClass
    public static void shutDown() throws Exception {
        // The sealer is stopped before the simulator and the label printer.
        TestSupport.stop(sealer);
        TestSupport.stop(world);
        TestSupport.stop(labelPrinter);
        printer.close();
        stub.stubRemoveIPC();
        LabelPrinterTest.db.close();
    }

    @Test
    public void a_sealJobEndsWithThePrintedLabelOnTheBlister() throws Exception {
        // The fill is created in state Handoff, and the prescription label for card 601 is queued
        // before the blister is handed over.
        LabelPrinterTest.queuePrescriptionLabel(601, "Handoff");
        handOff(2);
        // Only 1000 ms is allowed because handOff has already waited for the blister to reach the
        // output bin.
        TestSupport.waitFor(SENT, "T 7 0 10 70 RX RX601 QTY 30", 1000);
        TestSupport.waitFor(MOTORS, "label picked: 1", 1000);
        assertEquals("3", LabelPrinterTest.value("SELECT status_ptr FROM labeller.internal_print_queue WHERE card_view_ptr = 601"));
        // State and pack status are joined into one string, so both are checked at once.
        assertEquals("Complete Normal", LabelPrinterTest.value("SELECT state || ' ' || pack_status FROM fill_view WHERE id = 601"));
    }

    @Test
    public void b_deadBlisterGetsTheDeadBlisterLabelAndNoFill() throws Exception {
        try (Connection listener = TestSupport.db(); Statement st = listener.createStatement()) {
            // LISTEN is issued before the handoff so the sealer's deadblisterlabel notification is
            // caught.
            st.execute("LISTEN deadblisterlabel");
            handOff(3);
            assertTrue(LabelPrinterTest.notified(listener, "deadblisterlabel"));
        }
        TestSupport.waitFor(SENT, "DEAD BLISTER - DO NOT DISPENSE", 1000);
        // This is the second label the flipper picks, after the one from the first test.
        TestSupport.waitFor(MOTORS, "label picked: 2", 1000);
        // The dead blister has no fill, so the trace shows fill id -1.
        TestSupport.waitFor(TestSupport.log("lsup-sealer"), "RX-TRACE: [-1] has been dropped off in the output bin", 1000);
    }

    /** One blister from the robot arm: pickup (0), clear (1), then disengage (2) or dead blister (3). */
    static void handOff(int last) throws Exception {
        // Counts are taken before any command, so each wait looks for one more line than before,
        // whatever earlier tests left in the logs.
        int ack = countIpc("javaFillCoordinatorCommand 31");
        int clear = countIpc("javaFillCoordinatorCommand 32");
        int running = countIpc(RUNNING);
        // For example, with two "output bin:" lines already logged, the final wait looks for
        // "output bin: 3".
        int delivered = count(MOTORS, "output bin:", "");
        lsu.labelSealerCommand(0);
        waitForIpc("javaFillCoordinatorCommand 31", ack + 1);
        lsu.labelSealerCommand(1);
        waitForIpc("javaFillCoordinatorCommand 32", clear + 1);
        lsu.labelSealerCommand(last);
        waitForIpc(RUNNING, running + 1);
        TestSupport.waitFor(MOTORS, "output bin: " + (delivered + 1), 1000);
    }

    static int countIpc(String text) throws Exception {
        // The IPC log path comes from DOSIS_IPC_LOG; only lines ending with the sealer's pid
        // count, so other processes logging to the same file are not counted.
        return count(new File(System.getenv("DOSIS_IPC_LOG")), text, " pid=" + sealer.pid());
    }

    /** The lines of file that start with head and end with tail. */
    static int count(File file, String head, String tail) throws Exception {
        // A missing file counts as 0; otherwise the whole file is read into memory on each call.
        return !file.exists() ? 0 : (int) Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream()
                .filter(l -> l.startsWith(head) && l.endsWith(tail)).count();
    }

    static void waitForIpc(String text, int count) throws Exception {
        // Polls every 200 ms for up to 90 s, and fails early if the sealer process has exited.
        long end = System.currentTimeMillis() + 90000;
        while (countIpc(text) < count) {
            if (System.currentTimeMillis() > end || !sealer.isAlive()) {
                throw new AssertionError(count + " x \"" + text + "\" not in the IPC log; see target/logs/lsup-sealer.log");
            }
            Thread.sleep(200);
        }
    }
}
