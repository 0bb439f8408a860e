package com.lorriren.dosis.util.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

    private final BlockingQueue<String> got = new ArrayBlockingQueue<String>(10);

    private final Io.recMsgCallback callback = new Io.recMsgCallback() {
        public String msgReceived(String msg) {
            got.add(msg);
            return "";
        }
    };

    private File drop(String content) throws Exception {
        File f = new File(tmp.getRoot(), "order.rx");
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void aDroppedFileArrivesWholeAndIsRemoved() throws Exception {
        FilePoll poll = new FilePoll(callback, tmp.getRoot().getPath(), "rx", 100, "", false, false, false);
        File f = drop("MSH|1\nPID|2\n");
        poll.open();
        try {
            assertEquals("MSH|1\nPID|2\n", got.poll(10, TimeUnit.SECONDS));
            Thread.sleep(300);
            assertFalse(f.exists());
        } finally {
            poll.close();
        }
    }

    @Test
    public void singleRecordModeSendsLineByLineWithTheEndMarkerOnTheLast() throws Exception {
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
}
