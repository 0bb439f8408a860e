/*
 * Mutes a NetLabelPrinter stub on port 23113 under its own label printer process, queues one shelf
 * label for fill 502, and checks that resetprinter is notified, that the newest queue row keeps
 * status_ptr 1 and that the fill stays Sealed; it reuses LabelPrinterTest's helpers after setting
 * their shared db.
 */
package com.lorriren.dosis.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorriren.dosis.TestSupport;
import com.lorriren.dosis.stubs.NetLabelPrinter;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

/**
 * A printer that stops answering: the queued label goes back to the queue (1) and resetprinter is notified.
 */
public class PrinterGoneTest {

    @Test
    public void queueItemBackAndResetPrinterNotified() throws Exception {
        TestSupport.loadSchema();
        // LabelPrinterTest's sql and value read this static field, so it must be set before the
        // helpers are used.
        LabelPrinterTest.db = TestSupport.db();
        NetLabelPrinter printer = new NetLabelPrinter(23113, LabelPrinterTest.record("lp-gone"));
        Process proc = LabelPrinterTest.startLabelPrinter("labelprinter-gone",
                LabelPrinterTest.makeCfgDir("lp-gone", 23113, ""));
        try (Connection listener = TestSupport.db(); Statement st = listener.createStatement()) {
            // LISTEN is issued before the job is queued so the resetprinter notification is not
            // missed.
            st.execute("LISTEN resetprinter");
            // Muted before queueing so the stub never answers the print job.
            printer.mute = true;
            LabelPrinterTest.queueShelfLabel(502);
            LabelPrinterTest.sql("NOTIFY printlabel");
            assertTrue(LabelPrinterTest.notified(listener, "resetprinter"));
            // The newest queue row is the one queueShelfLabel just added.
            assertEquals("1", LabelPrinterTest.value("SELECT status_ptr FROM labeller.internal_print_queue "
                    + "ORDER BY id DESC LIMIT 1"));
            assertEquals("Sealed", LabelPrinterTest.value("SELECT state FROM fill_view WHERE id = 502"));
        } finally {
            TestSupport.stop(proc);
            printer.close();
            // The leftover queue rows and fill 502 are removed because LabelPrinterTest also uses
            // fill id 502.
            LabelPrinterTest.sql("DELETE FROM labeller.internal_print_queue WHERE status_ptr = 1");
            LabelPrinterTest.sql("DELETE FROM fill_request WHERE id = 502");
            LabelPrinterTest.db.close();
        }
    }
}
