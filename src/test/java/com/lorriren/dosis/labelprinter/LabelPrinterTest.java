/*
 * Runs the label printer Main as its own process against two NetLabelPrinter stubs, one on the
 * internal port named in its settings folder and one on the external port stored in
 * labeller.printer row 1, and drives it only through queue rows and PostgreSQL NOTIFY commands.
 * Each stub writes the bytes it receives to a file under target/logs, so tests wait on that file
 * with TestSupport.waitFor for their label text and then poll the database for the queue status
 * and fill state. One process and one recording file serve every test, so each print test first
 * waits for the peeler to clear and looks for text that carries its own fill id. The static
 * helpers are shared with PrinterGoneTest and SealAndLabelTest, which must assign db before
 * calling them because sql and value read that field.
 */
package com.lorriren.dosis.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorriren.dosis.TestSupport;
import com.lorriren.dosis.stubs.NetLabelPrinter;
import com.lorriren.dosis.util.data.CanisterDrugItem;
import com.lorriren.dosis.util.data.OtherField;
import com.lorriren.dosis.util.data.PrescriptionLabelItem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

/**
 * The label printer's jobs: the program runs by its main (with the IPC stand-in, not standalone) against the
 * printer stand-in on an internal and an external port, and gets its input by NOTIFY and queue rows.
 */
public class LabelPrinterTest {
    /**
     * PORT goes into custom/labeller.xml as "Internal Printer IP Port"; EXT_PORT is the ip_port of
     * printer row 1 that startUp inserts.
     */
    static final int PORT = 23111;
    static final int EXT_PORT = 23112;
    /**
     * The settings folder the running process reads; imageLabelFromTemTemplate rewrites its
     * custom/labeller.xml and labelCountReset reads custom/labelcount.xml from it.
     */
    static File cfg;
    static NetLabelPrinter printer;
    static NetLabelPrinter extPrinter;
    /**
     * record runs in the static initializer, so recordings left by an earlier run are deleted
     * before any stub writes to them.
     */
    static File sent = record("lp-int");
    static File extSent = record("lp-ext");
    static Process proc;
    /**
     * Single shared connection used by sql and value; the other test classes assign it themselves
     * before they call these helpers.
     */
    static Connection db;

    @BeforeClass
    public static void startUp() throws Exception {
        TestSupport.loadSchema();
        db = TestSupport.db();
        // The external printer row exists before the process starts, and
        // externalPrintersProbedOnReload expects row 1 to be probed already without any reload.
        sql("INSERT INTO labeller.printer (id, description, ip_address, ip_port, printer_type_ptr, printer_purpose_ptr, "
                + "printer_name) VALUES (1, 'Shelf printer', '127.0.0.1', " + EXT_PORT + ", 1, 1, 'shelf1')");
        cfg = makeCfgDir("lp", PORT, "");
        // Both stubs must be listening before startLabelPrinter waits up to 30 s for "Printers
        // connected." in the process log.
        printer = new NetLabelPrinter(PORT, sent);
        extPrinter = new NetLabelPrinter(EXT_PORT, extSent);
        proc = startLabelPrinter("labelprinter", cfg);
    }

    @AfterClass
    public static void shutDown() throws Exception {
        // The process is stopped before the stubs and the database connection are closed.
        TestSupport.stop(proc);
        printer.close();
        extPrinter.close();
        db.close();
    }

    /** A settings folder: etc/ with the printer on this machine at port and extra custom settings. */
    static File makeCfgDir(String name, int port, String custom) throws Exception {
        // The folder is target/<name>-cfg/, so each caller with a different name gets its own
        // copy.
        File dir = new File("target/" + name + "-cfg/");
        new File(dir, "custom").mkdirs();
        // Only those of the four files that exist under etc/ are copied, and copies from an
        // earlier run are overwritten.
        for (String f : Arrays.asList("dosisConfig.xml", "labeller.xml", "labeller_log4j.xml", "custom/dosisConfig.xml")) {
            if (new File("etc/" + f).exists()) {
                Files.copy(new File("etc/" + f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Saved label counts from an earlier run are removed; labelCountReset relies on the file
        // appearing again only when the process writes it.
        new File(dir, "custom/labelcount.xml").delete();
        // The port entry always comes first, followed by the caller's entries; passing "" leaves
        // only the port.
        writeCustom(dir, "<entry key=\"Internal Printer IP Port\">" + port + "</entry>\n" + custom);
        return dir;
    }

    static void writeCustom(File dir, String entries) throws Exception {
        // The whole file is replaced on each call, so every caller must repeat the port entry
        // along with any other entries it needs.
        Files.write(new File(dir, "custom/labeller.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<config name='LabelPrinter'>\n" + entries + "</config>\n").getBytes(StandardCharsets.UTF_8));
    }

    static Process startLabelPrinter(String name, File cfgDir) throws Exception {
        // The config path gets a trailing slash appended, and the process is given the IPC id
        // 4242.
        Process p = TestSupport.start(name, "com.lorriren.dosis.labelprinter.Main", "-p", "4242",
                "-cfgdir", cfgDir.getPath() + "/");
        // Startup counts as finished only when the process log named after name holds "Printers
        // connected.", waiting up to 30000 ms.
        TestSupport.waitFor(TestSupport.log(name), "Printers connected.", 30000);
        return p;
    }

    static File record(String name) {
        // The recording lives at target/logs/<name>.bin; deleting any existing file gives the stub
        // an empty recording to write to.
        File f = new File("target/logs/" + name + ".bin");
        f.getParentFile().mkdirs();
        f.delete();
        return f;
    }

    static void sql(String statement) throws Exception {
        try (Statement st = db.createStatement()) {
            st.execute(statement);
        }
    }

    static String value(String query) throws Exception {
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(query)) {
            // Returns the first column of the first row as text, or null when the query returns no
            // rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static String waitForValue(String query, String expected) throws Exception {
        String v = null;
        // Polls at most 100 times, 200 ms apart, so about 20 s plus query time; a null or
        // different result keeps it polling because expected.equals(v) is false.
        for (int i = 0; i < 100 && !expected.equals(v = value(query)); i++) {
            Thread.sleep(200);
        }
        // Returns the last value read even when it never matched, so a caller's assertEquals fails
        // with the actual value shown.
        return v;
    }

    /** One canister with its drug, lot and position, a sealed fill of it and a queued label of type 2. */
    static void queueShelfLabel(int fillId) throws Exception {
        // The queue row refers to canister 1000123 created by addCanister, with card_view_ptr 0
        // because a shelf label is tied to no card.
        addCanister();
        fill(fillId, "Sealed");
        sql("INSERT INTO labeller.internal_print_queue (label_type_ptr, canister_view_ptr, card_view_ptr, status_ptr) "
                + "VALUES (2, 1000123, 0, 1)");
    }

    static void addCanister() throws Exception {
        // ON CONFLICT DO NOTHING lets every test call this; only the first call inserts the
        // canister.
        sql("INSERT INTO canisters (id, serial_number, position) VALUES (1000123, 'C1000123', 'A1') ON CONFLICT DO NOTHING");
        // The drug, position, replenishment and lot rows are inserted only while drug_schema_view
        // is still empty, so later calls skip them and avoid duplicates.
        if (value("SELECT count(*) FROM drug_schema_view").equals("0")) {
            sql("INSERT INTO canister_positions VALUES ('A1', 'Row A slot 1')");
            sql("INSERT INTO drug_schema_view (instance_id, drug_number, package_code, drug_name, strength, unit, form) "
                    + "VALUES (1, '123456789', '01', 'Lisinopril', '10', 'MG', 'TABLET')");
            sql("INSERT INTO replenishment_view (canister_id, instance_id) VALUES (1000123, 1)");
            // Lot expiry 2028-06-30 is what the shelf label tests expect to see printed as "EXP
            // 06/2028".
            sql("INSERT INTO canister_lots VALUES (1000123, 'LOT42', '2028-06-30')");
        }
    }

    static void fill(int fillId, String state) throws Exception {
        // The fill state id is looked up by its description, and requested and dispensed are both
        // 30, which is why the labels show "QTY 30".
        sql("INSERT INTO fill_request (id, canister_id, requested_quantity, dispensed_quantity, fill_state_id) "
                + "VALUES (" + fillId + ", 1000123, 30, 30, (SELECT id FROM fill_state WHERE description = '" + state + "'))");
    }

    /** An order for the canister of queueShelfLabel, its one card filled by a fill in state, and its label queued (type 1). */
    static void queuePrescriptionLabel(int fillId, String state) throws Exception {
        // fillId serves as the order trxid, rx number suffix, card id and fill id, so for 502 the
        // label shows "RX RX502" and the queue row has card_view_ptr 502.
        addCanister();
        sql("INSERT INTO interface.orders (trxid, rx_number, quantity, drug_name, pat_first_name, pat_last_name) "
                + "VALUES (" + fillId + ", 'RX" + fillId + "', 30, 'Lisinopril 10 MG TAB', 'Jane', 'Roe')");
        sql("INSERT INTO interface.sigs (order_trxid, sig_text, sig_number) VALUES (" + fillId + ", 'TAKE ONE DAILY', 1)");
        sql("INSERT INTO request_prescriptions (request_order_id, interface_orders_id) VALUES (" + fillId + ", " + fillId + ")");
        sql("INSERT INTO card_instance (id, request_order_id, card_number) VALUES (" + fillId + ", " + fillId + ", 1)");
        fill(fillId, state);
        sql("INSERT INTO request_fill (card_instance_id, fill_request_id) VALUES (" + fillId + ", " + fillId + ")");
        sql("INSERT INTO labeller.internal_print_queue (label_type_ptr, canister_view_ptr, card_view_ptr, status_ptr) "
                + "VALUES (1, 1000123, " + fillId + ", 1)");
    }

    /**
     * The listener must have run LISTEN before the action; each getNotifications(1000) waits up to
     * one second, so the channel has about 30 s to appear.
     */
    static boolean notified(Connection listener, String channel) throws Exception {
        for (int i = 0; i < 30; i++) {
            PGNotification[] n = listener.unwrap(PGConnection.class).getNotifications(1000);
            // Notifications on other channels are skipped, and a null array (nothing received)
            // simply leads to the next wait.
            for (int j = 0; n != null && j < n.length; j++) {
                if (n[j].getName().equals(channel)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until the last printed label has been reported on the peeler, as the flipper would take it. */
    static void peelerClear() throws Exception {
        // Waits at most 50 × 200 ms, about 10 s, and returns without failing if the label is still
        // on the peeler.
        for (int i = 0; i < 50 && printer.isLabelOnPeeler(); i++) {
            Thread.sleep(200);
        }
    }

    @Test
    public void prescriptionLabelForSealedFill() throws Exception {
        peelerClear();
        try (Connection listener = TestSupport.db(); Statement st = listener.createStatement()) {
            // LISTEN is issued before the label is queued so the "labeled" notification cannot
            // arrive before the listener is subscribed.
            st.execute("LISTEN labeled");
            queuePrescriptionLabel(502, "Sealed");
            sql("NOTIFY printlabel");
            // waitFor returns the recording, and the next assertions check the drug name and
            // patient name as two consecutive lines of it.
            String label = TestSupport.waitFor(sent, "T 7 0 10 70 RX RX502 QTY 30", 20000);
            assertTrue(label.contains("T 7 0 10 10 Lisinopril 10 MG TAB\nT 7 0 10 40 Jane Roe\n"));
            assertTrue(label.contains("TAKE ONE DAILY"));
            // Waits until the queue row for card 502 reaches status_ptr 3.
            assertEquals("3", waitForValue("SELECT status_ptr FROM labeller.internal_print_queue WHERE card_view_ptr = 502", "3"));
            assertEquals("Labeled", waitForValue("SELECT state FROM fill_view WHERE id = 502", "Labeled"));
            assertTrue(notified(listener, "labeled"));
        }
    }

    @Test
    public void shelfLabelForSealedFill() throws Exception {
        peelerClear();
        try (Connection listener = TestSupport.db(); Statement st = listener.createStatement()) {
            st.execute("LISTEN labeled");
            queueShelfLabel(501);
            sql("NOTIFY printlabel");
            // Fill id 501 is unique to this test, so the match cannot come from another label in
            // the shared recording.
            String label = TestSupport.waitFor(sent, "FILL 501 QTY 30", 20000);
            assertTrue(label.contains("T 7 0 10 10 Lisinopril 10 MG\n"));
            // The position is printed by its description from canister_positions, not by its code
            // 'A1'.
            assertTrue(label.contains("CANISTER C1000123 POSITION Row A slot 1"));
            // The lot expiry 2028-06-30 from addCanister is printed as month and year, 06/2028.
            assertTrue(label.contains("LOT LOT42 EXP 06/2028"));
            assertEquals("3", waitForValue("SELECT status_ptr FROM labeller.internal_print_queue WHERE label_type_ptr = 2", "3"));
            assertEquals("Labeled", waitForValue("SELECT state FROM fill_view WHERE id = 501", "Labeled"));
            assertTrue(notified(listener, "labeled"));
        }
    }

    @Test
    public void batchShelfLabelForCard() throws Exception {
        peelerClear();
        addCanister();
        // User 11 has only a username while 12 and 13 have only initials and names; the expected
        // label line shows "BY ksmith" for the user and initials for tech and rph.
        sql("INSERT INTO app_users (id, initials, first_name, last_name, username) VALUES (11, NULL, NULL, NULL, 'ksmith'), "
                + "(12, 'TT', 'Tom', 'Tech', NULL), (13, 'RP', 'Rita', 'Pharm', NULL)");
        // Request type and priority are looked up by the descriptions 'Batch' and 'Stat', which
        // are the words the label line expects at its start.
        sql("INSERT INTO request_orders (id, request_type_id, priority_id, user_id, tech_id, rph_id) SELECT 503, t.id, p.id, "
                + "11, 12, 13 FROM request_order_types t, request_order_priority p WHERE t.description = 'Batch' "
                + "AND p.description = 'Stat'");
        // The card takes its request_type_id from the order inserted just above.
        sql("INSERT INTO card_instance (id, request_order_id, card_number, request_type_id) "
                + "SELECT 503, 503, 1, request_type_id FROM request_orders WHERE id = 503");
        fill(503, "Sealed");
        sql("INSERT INTO request_fill (card_instance_id, fill_request_id) VALUES (503, 503)");
        sql("INSERT INTO labeller.internal_print_queue (label_type_ptr, canister_view_ptr, card_view_ptr, status_ptr) "
                + "VALUES (2, 1000123, 503, 1)");
        sql("NOTIFY printlabel");
        String label = TestSupport.waitFor(sent, "T 7 0 10 160 Batch Stat BY ksmith TECH TT RPH RP", 20000);
        // The fill line must be followed directly by the lot line.
        assertTrue(label.contains("FILL 503 QTY 30\nT 7 0 10 100 LOT LOT42 EXP 06/2028\n"));
        assertEquals("3", waitForValue("SELECT status_ptr FROM labeller.internal_print_queue WHERE card_view_ptr = 503", "3"));
        assertEquals("Labeled", waitForValue("SELECT state FROM fill_view WHERE id = 503", "Labeled"));
    }

    @Test
    public void batchShelfLabelForCardWithoutPriority() throws Exception {
        peelerClear();
        addCanister();
        // The order has no priority and no users; the test only checks that the label still prints
        // and that the queue row reaches status 3.
        sql("INSERT INTO request_orders (id, request_type_id) SELECT 504, id FROM request_order_types WHERE description = 'Batch'");
        sql("INSERT INTO card_instance (id, request_order_id, card_number, request_type_id) "
                + "SELECT 504, 504, 1, request_type_id FROM request_orders WHERE id = 504");
        fill(504, "Sealed");
        sql("INSERT INTO request_fill (card_instance_id, fill_request_id) VALUES (504, 504)");
        sql("INSERT INTO labeller.internal_print_queue (label_type_ptr, canister_view_ptr, card_view_ptr, status_ptr) "
                + "VALUES (2, 1000123, 504, 1)");
        sql("NOTIFY printlabel");
        TestSupport.waitFor(sent, "FILL 504 QTY 30", 20000);
        assertEquals("3", waitForValue("SELECT status_ptr FROM labeller.internal_print_queue WHERE card_view_ptr = 504", "3"));
    }

    @Test
    public void labelExpiryIsTheEarlierOfDefaultAndLotMonthEnd() throws Exception {
        // Default 06/15/2030 and lot 06/03/2030; the lot's month end is 06/30/2030, so the earlier
        // of the two, 06/15/2030, must come back from both item types.
        Date byDefault = new SimpleDateFormat("MM/dd/yyyy").parse("06/15/2030");
        Date lot = new SimpleDateFormat("MM/dd/yyyy").parse("06/03/2030");
        CanisterDrugItem shelf = new CanisterDrugItem(db);
        // The fields are set directly after construction, so no database lookup is needed to fill
        // them in.
        shelf.defaultExpDate = byDefault;
        shelf.currentExpDate = lot;
        assertEquals("06/15/2030", shelf.getHashMap().get("labelExpDate"));
        PrescriptionLabelItem rx = new PrescriptionLabelItem(db);
        rx.defaultExpDate = byDefault;
        rx.currentExpDate = lot;
        assertEquals("06/15/2030", rx.getHashMap().get("labelExpDate"));
    }

    @Test
    public void otherFieldWithoutPackCardGoesOnEveryCardLabel() throws Exception {
        PrescriptionLabelItem rx = new PrescriptionLabelItem(db);
        // The third argument is null, meaning no pack card, so getHashMap for card 2 must still
        // carry the field.
        rx.labelOrder.otherFields.add(new OtherField("roomNumber", "12B", null));
        assertEquals("12B", rx.getHashMap(2).get("roomNumber"));
    }

    @Test
    public void testLabelAndDeadBlisterLabel() throws Exception {
        // testlabel needs no queue rows; the process prints a label from its own sample data.
        sql("NOTIFY testlabel");
        String label = TestSupport.waitFor(sent, "T 7 0 10 10 Jelly Bean 30 MG", 20000);
        assertTrue(label.contains("U A50 (5,N,180) 560 187 TAKE AS NEEDED\n"));
        // The next NOTIFY is sent only after the whole test label, through its END, has been
        // recorded.
        TestSupport.waitFor(sent, "Example Pharmacy\nHALT\r\nEND", 5000);
        sql("NOTIFY deadblisterlabel");
        // The whole etc/labels/deadblister.lbl template, trimmed of surrounding whitespace, must
        // appear verbatim in the recording.
        TestSupport.waitFor(sent, new String(Files.readAllBytes(new File("etc/labels/deadblister.lbl")
                .toPath()), StandardCharsets.UTF_8).trim(), 20000);
    }

    @Test
    public void adjustInternalAndExternalPrinthead() throws Exception {
        // Settings rows are changed before the NOTIFY, and the expected command text carries the
        // new values 20 and 4.
        sql("UPDATE settings SET value = '20' WHERE id = 'internalPrinterTOF'");
        sql("UPDATE settings SET value = '4' WHERE id = 'internalPrinterShiftLeft'");
        sql("NOTIFY adjustprinthead");
        String cmds = TestSupport.waitFor(sent, "ALIGNMENT TOF 20 SHIFT LEFT 4", 20000);
        // The internal sequence writes TOF and shift left, then prints one label with INDEX.
        assertTrue(cmds.contains("! 0 0 0 0\r\nV TOF 20\r\nV SHIFT LEFT 4\r\nV WRITE\r\nEND\r\n! 0 100 200 1\r\nINDEX"));
        // Only the external TOF is changed; the external shift left keeps its existing setting,
        // which the expected text gives as 8.
        sql("UPDATE settings SET value = '16' WHERE id = 'externalPrinterTOF'");
        sql("NOTIFY adjustextprinthead");
        cmds = TestSupport.waitFor(extSent, "ALIGNMENT TOF 16 SHIFT LEFT 8", 20000);
        assertTrue(cmds.contains("V TOF 16\r\nV SHIFT LEFT 8\r\nV WRITE\r\nEND\r\n! 0 100 200 1\r\nINDEX"));
    }

    @Test
    public void labelCountReset() throws Exception {
        // makeCfgDir deleted this file, so its appearance shows that the reset wrote it.
        File counts = new File(cfg, "custom/labelcount.xml");
        sql("NOTIFY labelresetcount");
        String saved = TestSupport.waitFor(counts, "<entry key=\"Labels Printed Count\">0</entry>", 20000);
        // After a reset the printed count is 0 and the labels left on the roll are 1500.
        assertTrue(saved.contains("<entry key=\"Labels Left On Roll\">1500</entry>"));
    }

    @Test
    public void externalPrintersProbedOnReload() throws Exception {
        assertEquals("1", waitForValue("SELECT status_id FROM labeller.printer WHERE id = 1", "1"));
        // Row 1's firmware_rev must equal the firmware the stub reports.
        assertEquals(NetLabelPrinter.FIRMWARE, value("SELECT firmware_rev FROM labeller.printer WHERE id = 1"));
        // Both columns are cleared so the values asserted after the reload can only come from a
        // new probe.
        sql("UPDATE labeller.printer SET status_id = NULL, firmware_rev = NULL");
        sql("INSERT INTO labeller.printer (id, description, ip_address, ip_port, printer_type_ptr, printer_purpose_ptr) "
                + "VALUES (2, 'Gone', '127.0.0.2', 23119, 1, 1)");
        sql("NOTIFY reloadextprinter");
        assertEquals("3", waitForValue("SELECT status_id FROM labeller.printer WHERE id = 2", "3"));
        assertEquals("1", waitForValue("SELECT status_id FROM labeller.printer WHERE id = 1", "1"));
        assertEquals(NetLabelPrinter.FIRMWARE, value("SELECT firmware_rev FROM labeller.printer WHERE id = 1"));
        // Row 2 is removed so it does not stay in labeller.printer after this test.
        sql("DELETE FROM labeller.printer WHERE id = 2");
    }

    @Test
    public void imageLabelFromTemTemplate() throws Exception {
        peelerClear();
        // Both entries are written because writeCustom replaces the file; the script template must
        // take effect on the next testlabel.
        writeCustom(cfg, "<entry key=\"Internal Printer IP Port\">" + PORT + "</entry>\n"
                + "<entry key=\"Script Format Path\">etc/labels/script.TEM</entry>\n");
        try {
            sql("NOTIFY testlabel");
            TestSupport.waitFor(sent, "DELIMIT ~\r\nHALT\r\nEND", 20000);
        } finally {
            // The plain settings are restored even if the wait fails, so later tests print with
            // the normal template again.
            writeCustom(cfg, "<entry key=\"Internal Printer IP Port\">" + PORT + "</entry>\n");
        }
        // ISO_8859_1 maps each byte to one char, so string indexes equal byte offsets and the
        // bitmap bytes survive the round trip.
        String bytes = new String(Files.readAllBytes(sent.toPath()), StandardCharsets.ISO_8859_1);
        // 19 is the length of "GRAPHIC BMP 0 0\r\n\r\n", so bmp is the offset of the first bitmap
        // byte.
        int bmp = bytes.indexOf("GRAPHIC BMP 0 0\r\n\r\n") + 19;
        // The search starts at bmp so the trailer found is the one that follows the bitmap.
        int end = bytes.indexOf("\r\n!+ 0 100 400 1\r\nWIDTH 400\r\nDELIMIT ~\r\nHALT\r\nEND", bmp);
        assertTrue(bytes.substring(0, bmp).endsWith("VARIABLE DARKNESS 100\r\nEND\r\n! 0 100 400 0\r\nWIDTH 400\r\n"
                + "GRAPHIC BMP 0 0\r\n\r\n"));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes.substring(bmp, end)
                .getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(800, img.getWidth());
        assertEquals(400, img.getHeight());
        // The decoded bitmap must be 800 by 400 pixels at one bit per pixel.
        assertEquals(1, img.getColorModel().getPixelSize());
    }
}
