/*
 * Checks FilePoll as it picks up .rx files dropped into a temporary folder and hands their
 * contents to a callback. Tests cover whole-file delivery and removal, line-by-line delivery with
 * an end marker, splitting on a start marker, and keeping a file whose charset cannot be loaded.
 * Callback replies decide a file's fate: a refused message moves the file into errors/ under the
 * next free numeric suffix. Delivered messages collect in a bounded queue, and each test waits up
 * to 10 seconds per message before closing the poller in finally.
 */
package com.lorriren.dosis.util.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilePollTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds at most 10 messages, more than any test receives; add would throw if it were full.
     */
    private final BlockingQueue<String> got = new ArrayBlockingQueue<String>(10);

    /**
     * Records every message and returns an empty reply. It is used by the first three tests.
     */
    private final Io.recMsgCallback callback = new Io.recMsgCallback() {
        public String msgReceived(String msg) {
            got.add(msg);
            return "";
        }
    };

    private File drop(String content) throws Exception {
        // Every test writes order.rx, whose extension matches the "rx" each poller is built with.
        File f = new File(tmp.getRoot(), "order.rx");
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void aDroppedFileArrivesWholeAndIsRemoved() throws Exception {
        FilePoll poll = new FilePoll(callback, tmp.getRoot().getPath(), "rx", 100, "", false, false, false);
        // The file exists before open, so the first scan already finds it.
        File f = drop("MSH|1\nPID|2\n");
        poll.open();
        try {
            assertEquals("MSH|1\nPID|2\n", got.poll(10, TimeUnit.SECONDS));
            // Removal may follow the callback, so the test waits 300 ms before checking that the
            // file is gone.
            Thread.sleep(300);
            assertFalse(f.exists());
        } finally {
            poll.close();
        }
    }

    @Test
    public void singleRecordModeSendsLineByLineWithTheEndMarkerOnTheLast() throws Exception {
        // With the last two flags set, each line arrives as its own message, and the last line
        // carries <<<EOF>>> before its newline.
        FilePoll poll = new FilePoll(callback, tmp.getRoot().getPath(), "rx", 100, "", false, true, true);
        drop("REC1\nREC2\n");
        poll.open();
        try {
            assertEquals("REC1\n", got.poll(10, TimeUnit.SECONDS));
            assertEquals("REC2<<<EOF>>>\n", got.poll(10, TimeUnit.SECONDS));
        } finally {
            poll.close();
        }
    }

    @Test
    public void aFileThatCannotBeReadIsKept() throws Exception {
        FilePoll poll = new FilePoll(null, callback, tmp.getRoot().getPath(), "rx", 100);
        // An unknown charset name means the file cannot be decoded; after a second of polling it
        // must still be in place.
        poll.setCharsetName("NO-SUCH-CHARSET");
        File f = drop("MSH|1\n");
        poll.open();
        try {
            Thread.sleep(1000);
            assertTrue(f.exists());
        } finally {
            poll.close();
        }
    }

    @Test
    public void withoutAnEndMarkerEachStartBeginsTheNextMessage() throws Exception {
        // Start marker "START", empty end marker and "\n" as separator: each START line begins a
        // new message, and the last message ends with the file.
        FilePoll poll = new FilePoll(null, callback, tmp.getRoot().getPath(), "rx", 100, "START", "", "\n");
        drop("START\nRX 1\nSTART\nRX 2\n");
        poll.open();
        try {
            assertEquals("START\nRX 1\n", got.poll(10, TimeUnit.SECONDS));
            assertEquals("START\nRX 2\n", got.poll(10, TimeUnit.SECONDS));
        } finally {
            poll.close();
        }
    }

    @Test
    public void aRefusedMessageMovesTheFileToErrorsDespiteTheEndMarker() throws Exception {
        File errors = tmp.newFolder("errors");
        FilePoll poll = new FilePoll(null, new Io.recMsgCallback() {
            public String msgReceived(Object ctx, String msg) {
                // Acknowledges only the bare end marker and refuses every record. Refusing "RX 1"
                // must send the file to errors even though the marker itself is acknowledged.
                return msg.equals("<<<EOF>>>") ? "ACK" : "NACK";
            }
        }, tmp.getRoot().getPath(), "rx", 100, "", "", "\n");
        // Makes FilePoll send the end marker as a separate message after the file's records.
        poll.setSendEOFMarker(true);
        drop("RX 1\n");
        poll.open();
        try {
            File moved = new File(errors, "order.rx.1");
            // Checks up to 100 times, 100 ms apart, for the file moved as order.rx.1.
            for (int i = 0; i < 100 && !moved.exists(); i++) {
                Thread.sleep(100);
            }
            assertTrue(moved.exists());
        } finally {
            poll.close();
        }
    }

    @Test
    public void aRefusedFileWithParenthesesGetsTheNextFreeVersion() throws Exception {
        File errors = tmp.newFolder("errors");
        // errors/ already holds version 1 of this name, so the refused file must get version 2,
        // even with parentheses in the name.
        Files.write(new File(errors, "order(1).rx.1").toPath(), "OLD".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(tmp.getRoot(), "order(1).rx").toPath(), "NEW\n".getBytes(StandardCharsets.UTF_8));
        FilePoll poll = new FilePoll(null, new Io.recMsgCallback() {
            public String msgReceived(Object ctx, String msg) {
                return "NACK";
            }
        }, tmp.getRoot().getPath(), "rx", 100, "", "", "\n");
        poll.open();
        try {
            File moved = new File(errors, "order(1).rx.2");
            for (int i = 0; i < 100 && !moved.exists(); i++) {
                Thread.sleep(100);
            }
            assertTrue(moved.exists());
            // The earlier version must keep its content "OLD" and must not be overwritten.
            assertEquals("OLD", new String(Files.readAllBytes(new File(errors, "order(1).rx.1").toPath()),
                    StandardCharsets.UTF_8));
        } finally {
            poll.close();
        }
    }
}
