package com.lorriren.dosis.ipc;

import com.lorriren.dosis.TestSupport;
import com.lorriren.dosis.extipc.BlisterFeederIPCCalls;
import com.sun.jna.Native;

import org.junit.Test;

/**
 * The blister feeder's shared record and the system status, written by one process and read by another
 * (a child JVM, as the script master reads them).
 */
public class SharedMemTest {

    @Test
    public void anAttachedProcessSeesWhatTheCreatorSet() throws Exception {
        TestSupport.IpcStub stub = TestSupport.ipcStub();
        stub.stubRemoveIPC();
        // This JVM creates the segment (true); the child only attaches (false).
        SharedMem bsf = new SharedMem(1, true);
        bsf.setBSFHasBlisters(true);
        bsf.setBSFInMaintenance(true);
        bsf.setBSFHPosition(1234);
        // Sets the system status the child reads through SharedMem(4, false).getSystemEStop().
        stub.stubSetStatus("SystemEStop", 1);

        Process p = TestSupport.start("sharedmem-reader", SharedMemTest.class.getName());
        try {
            TestSupport.waitFor(TestSupport.log("sharedmem-reader"),
                    "hasBlisters=true lowBlisters=true inMaintenance=true position=1234 eStop=true", 20000);
        } finally {
            // In finally, so the child is stopped and the IPC removed even when the text never
            // appears.
            TestSupport.stop(p);
            stub.stubRemoveIPC();
        }
    }

    /** The reader: attaches as a consumer and prints what it sees. */
    public static void main(String[] args) {
        SharedMem bsf = new SharedMem(1, false);
        BlisterFeederIPCCalls.bsfData_t data = new BlisterFeederIPCCalls.bsfData_t();
        // The position comes from the feeder's shared record through its IPC library, not from
        // SharedMem.
        Native.load("blisterFeederIPC", BlisterFeederIPCCalls.class).getSharedBlisterFeederData(data);
        System.out.println("hasBlisters=" + bsf.getBSFHasBlisters() + " lowBlisters=" + bsf.getBSFLowBlisters()
                + " inMaintenance=" + bsf.getBSFInMaintenance() + " position=" + data.motorHPosition
                + " eStop=" + new SharedMem(4, false).getSystemEStop());
    }
}
