package com.lorriren.dosis.ipc;

import com.lorriren.dosis.TestSupport;
import com.lorriren.dosis.extipc.BlisterFeederIPCCalls;
import com.lorriren.dosis.extipc.LabelSealerIPCCalls;
import com.sun.jna.Native;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The blister feeder's and label sealer's message queues, fed through the IPC stand-in the way the fill
 * coordinator, alert monitor and bit monitor feed them; and what they send to those processes.
 */
public class MessageQueTest {

    /**
     * Filled from the MessageQue delivery thread and read by the test thread; the blocking queue
     * hands strings across threads without further locking.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final TestSupport.IpcStub stub = TestSupport.ipcStub();

    @Before
    public void freshQueues() {
        stub.stubRemoveIPC();
    }

    @After
    public void removeQueues() {
        stub.stubRemoveIPC();
    }

    @Test
    public void blisterFeederQueueDeliversEachMessageAtItsCallback() throws Exception {
        // The second argument picks the queue: 1 receives blister feeder messages here and 2
        // receives label sealer messages below.
        MessageQue msgq = new MessageQue(new Recorder(), 1);
        msgq.start();
        BlisterFeederIPCCalls bsf = Native.load("blisterFeederIPC", BlisterFeederIPCCalls.class);

        bsf.blisterFeederCommand(30);
        assertEquals("BSFcommand 30", next());
        bsf.blisterFeederDataCommand(0, -125);
        assertEquals("BSFdata 0 -125", next());
        bsf.blisterFeederMoveDataCommand(1, 2.5f);
        assertEquals("BSFmoveData 1 2.5", next());
        stub.stubSendAlert(1, 4, "stop now");
        assertEquals("Alert 4 stop now", next());
        // The bit monitor answer comes back through BitMonitorResponseReceived, not as a return
        // value, so it is read from the queue like the other messages.
        msgq.setBitMonitorBit(0, true);
        msgq.readBitMonitorBit(1);
        assertEquals("BitMonitorResponse 1 true", next());

        // Removing the queues while the MessageQue waits on them must end with a QueueShutdown
        // callback.
        stub.stubRemoveIPC();
        assertEquals("QueueShutdown", next());
    }

    @Test
    public void labelSealerQueueDeliversEachMessageAtItsCallback() throws Exception {
        MessageQue msgq = new MessageQue(new Recorder(), 2);
        msgq.start();
        LabelSealerIPCCalls lsu = Native.load("labelSealerIPC", LabelSealerIPCCalls.class);

        lsu.labelSealerCommand(12);
        assertEquals("LSUcommand 12", next());
        // The sum is computed the same way on both sides, so the expected text uses the same
        // double rendering as the callback, 0.30000000000000004.
        lsu.labelSealerDataCommand(3, 5, 0.1 + 0.2);
        assertEquals("LSUdata 3 5 " + (0.1 + 0.2), next());
        stub.stubSendAlert(2, 5, "shutdown");
        assertEquals("Alert 5 shutdown", next());
        msgq.readBitMonitorBit(17);
        assertEquals("BitMonitorResponse 17 true", next());
    }

    @Test
    public void alertAndFillCoordinatorMessagesReachTheLog() throws Exception {
        // start() is never called here, because this test only sends and needs no receiving
        // thread.
        MessageQue msgq = new MessageQue(new Recorder(), 2);
        // waitForIpcLine accepts only lines ending in " pid=" plus this process id, so lines
        // written by other processes are ignored.
        long pid = ProcessHandle.current().pid();

        msgq.sendAlertMonitorFatalMessage(40002);
        TestSupport.waitForIpcLine("alertMonitorMessageFatal 40002 subsystem=8 ", pid, 5000);
        msgq.sendFillCoordinatorMessage(31);
        TestSupport.waitForIpcLine("javaFillCoordinatorCommand 31", pid, 5000);
    }

    /**
     * Returns a readable text instead of null after 5 s, so a missing message fails as a clear
     * assertion mismatch.
     */
    private String next() throws InterruptedException {
        String s = received.poll(5, TimeUnit.SECONDS);
        return s == null ? "nothing within 5 s" : s;
    }

    private class Recorder implements MessageQue.MessageQueCallback {
        public void BSFcommandMessageReceived(int command) {
            received.add("BSFcommand " + command);
        }

        public void BSFdataMessageReceived(int command, int data) {
            received.add("BSFdata " + command + " " + data);
        }

        public void BSFmoveDataMessageReceived(int command, float data) {
            received.add("BSFmoveData " + command + " " + data);
        }

        public void LSUcommandMessageReceived(int command) {
            received.add("LSUcommand " + command);
        }

        public void LSUdataMessageReceived(int command, int axisid, double data) {
            received.add("LSUdata " + command + " " + axisid + " " + data);
        }

        public void AlertMessageReceived(int alert, String message) {
            // Trimmed so whitespace around the alert text does not break the comparison with the
            // expected string.
            received.add("Alert " + alert + " " + message.trim());
        }

        public void BitMonitorResponseReceived(int command, boolean state) {
            received.add("BitMonitorResponse " + command + " " + state);
        }

        public void QueueShutdown() {
            received.add("QueueShutdown");
        }
    }
}
