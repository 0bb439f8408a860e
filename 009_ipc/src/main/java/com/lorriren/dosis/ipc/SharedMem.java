/*
 * Wraps native shared-memory IPC libraries, loaded through JNA, behind one Java object. The
 * constructor uses the process type to load one device library (blister feeder, label sealer or
 * label printer) and then create or attach to that device's shared segment. After that it loads
 * the common javaIPC library for every process type. When creating, it also writes a default
 * record into the device segment. System-state getters and signal senders go through the common
 * library and work in any process. The device getters and setters go through that device's handle,
 * which is loaded only when the process type matches.
 */
package com.lorriren.dosis.ipc;

import com.lorriren.dosis.extipc.BlisterFeederIPCCalls;
import com.lorriren.dosis.extipc.DosisLibIPCCalls;
import com.lorriren.dosis.extipc.LabelPrinterIPCCalls;
import com.lorriren.dosis.extipc.LabelSealerIPCCalls;
import com.lorriren.dosis.util.Globals;
import com.sun.jna.Native;

import org.apache.log4j.Logger;

/** <pre>
 * <b><u>SharedMem</u></b>
 * <b>Description: Generic wrapper to call static functions in appropriate
 *  shared memory library calls.
 * </b>
 * </pre> */

public class SharedMem implements IPCConst, Globals  {
    /**
     * Static but reassigned by every constructor, so all instances share the logger created most
     * recently.
     */
    static Logger log;
    
    /**
     * Loaded for every process type, so the system-state and signal methods below do not depend on
     * procType.
     */
    private DosisLibIPCCalls        dosisIpc;
    /**
     * Of the three device handles, at most the one matching procType is loaded; the other two stay
     * null.
     */
    private BlisterFeederIPCCalls   bsfIpc;
    private LabelSealerIPCCalls     lsuIpc;
    private LabelPrinterIPCCalls    labelPrinterIpc;               
    
    /**
     * Drives the switches in loadNativeLibs, initIPCVals and cleanupSharedMem; it is set once in
     * the constructor and never changed.
     */
    private int procType;
    
    /**
     * A true value means this process holds a usable device segment. initIPCVals reads these flags
     * before writing defaults.
     */
    public boolean bsfSharedMemLoaded = false;
    public boolean lsuSharedMemLoaded = false;
    public boolean lblSharedMemLoaded = false;
    
    /**
     * Libraries must be loaded before initIPCVals runs, because it uses the device handles and the
     * loaded flags that loadNativeLibs sets. With create false, this constructor can block in the
     * connect retry loop.
     */
    public SharedMem(int proc, boolean create) {
        log = Logger.getLogger(this.getClass().getName());
        procType = proc;
        loadNativeLibs(create);
        if (create) { initIPCVals(); }
    }
   
    /**
     * Writes one whole record per device, with safety flags false and supply flags pessimistic
     * (low true, has false). Readers in other processes therefore see the device as not ready
     * until its owner updates the fields. Any exception is logged and swallowed, so the
     * constructor still returns.
     */
    private void initIPCVals()
    {
        try
        {
            switch (procType) {
                
                case BLISTER_FEEDER_PROCESS: // blister feeder process
                      if (!bsfSharedMemLoaded) {
                          log.error("BSF Shared Memory not set up. Defaults will not be written.");
                          break;
                      }
                      log.info("Initializing BSF Shared Memory.");
                      // For example, a fresh blister feeder record reads doorSafe=false,
                      // moveSafe=false, lowBlisters=true, hasBlisters=false and
                      // inMaintenance=false.
                      BlisterFeederIPCCalls.bsfData_t bsfData = new BlisterFeederIPCCalls.bsfData_t();
                      bsfData.doorSafe = false; 
                      bsfData.moveSafe = false;
                      bsfData.lowBlisters = true;
                      bsfData.hasBlisters = false;
                      bsfData.inMaintenance = false;
                      bsfIpc.setSharedBlisterFeederData(bsfData);
                    break;
                 
                case LABEL_SEALER_PROCESS: // label sealer process
                      if (!lsuSharedMemLoaded) {
                          log.error("LSU Shared Memory not set up. Defaults will not be written.");
                          break;
                      }
                      log.info("Initializing LSU Shared Memory.");
                      LabelSealerIPCCalls.lsuData_t lsuData = new LabelSealerIPCCalls.lsuData_t();
                      lsuData.doorSafe = false; 
                      lsuData.moveSafe = false;
                      lsuData.lowLids = true;
                      lsuData.hasLids = false;
                      // Output bin full starts true, so the sealer reports as unable to accept
                      // output until the owner clears it.
                      lsuData.outputBinFull = true;
                      lsuData.inMaintenance = false;
                      lsuIpc.setSharedLabelSealerData(lsuData);
                    break;
                    
              case LABEL_PRINTER_PROCESS: // label printer process
                      if (!lblSharedMemLoaded) {
                          log.error("Label Printer Shared Memory not set up. Defaults will not be written.");
                          break;
                      }
                      log.info("Initializing Label Printer Shared Memory.");
                      LabelPrinterIPCCalls.labelPrinterData_t labelPrinterData = new LabelPrinterIPCCalls.labelPrinterData_t();
                        labelPrinterData.printerOK = false;
                        labelPrinterData.hasLabels = false;
                        labelPrinterData.labelPeelerClear = false;
                        // Both counters start at zero, and the setters below change them one field
                        // at a time.
                        labelPrinterData.labelsLeft = 0;
                        labelPrinterData.labelsPrinted = 0;
                        
                        // Each firmware field gets a new 16-byte array, which Java zero-fills,
                        // before the record is passed to the native setter.
                        labelPrinterData.firmwarePN = new byte[16]; 
                        labelPrinterData.firmwareRev = new byte[16]; 
                        labelPrinterData.firmwareDate = new byte[16]; 
                        labelPrinterData.firmwareTime = new byte[16];  
                      labelPrinterIpc.setSharedLabelPrinterData(labelPrinterData);
                    break;
                    
              // This process type has no device segment of its own, so there are no defaults to
              // write.
              case OTHER_JAVA_PROCESS: // other java process
                      log.debug("OTHER_JAVA_PROCESS ready to go.");    
                    break;

              default:
                   log.error("Unknown Process type. SharedMem will not initialize shared memory."); 
                    break;
            }
            
        } catch (Exception e) {
            log.error("Unexpected error in SharedMem run.", e);
        }
        
    }
    
    //
    // -- External IPC calls
    //
    public int getRowLockStatus() {
        // Returns the native int unchanged, with no range check or mapping.
        int retval = 0;
        retval = dosisIpc.javaGetRowLock();
        return retval;
    }
      
    public boolean getSysPowerUp() {
        boolean retval = false;
        // Like the other system-state getters below, this one reads a single flag through the
        // common library. The false starting value is always overwritten by the native result.
        retval = dosisIpc.javaGetSysPowerUp();
        return retval;
    }
    
    public boolean getSysStartup() {
        boolean retval = false;
        retval = dosisIpc.javaGetSysStartup();
        return retval;
    }
    
    public boolean getSysRunning() {
        boolean retval = false;
        retval = dosisIpc.javaGetSysRunning();
        return retval;
    }
    
    public boolean getSysShutdown() {
        boolean retval = false;
        retval = dosisIpc.javaGetSysShutdown();
        return retval;
    }
    
    public boolean getSysStop() {
        boolean retval = false;
        retval = dosisIpc.javaGetSysStop();
        return retval;
    }
    
    public boolean getSysPause() {
        boolean retval = false;
        retval = dosisIpc.javaGetSysPause();
        return retval;
    }
    
    public boolean getSysInitializing() {
        boolean retval = false;
        retval = dosisIpc.javaGetSysInitializing();
        return retval;
    }
    
    public boolean getSysAllStopped() {
        boolean retval = false;
        retval = dosisIpc.javaGetSysAllStopped();
        return retval;
    }
        
    public boolean getEOATMoveSafe() {
        boolean retval = false;
        // Delegates to the native call named for EOAT safe travel, although this wrapper is named
        // for move safety.
        retval = dosisIpc.javaGetEOATSafeTravel();
        return retval;
    }
    
    public boolean getBSFDoorClosed() {
        boolean retval = false;
        retval = dosisIpc.javaGetBSFDoorClosed();
        return retval;
    }
    
    public boolean getLSUDoorClosed() {
        boolean retval = false;
        retval = dosisIpc.javaGetLSUDoorClosed();
        return retval;
    }
    
    public boolean getSystemEStop() {
        boolean retval = false;
        retval = dosisIpc.javaGetSystemEStop();
        return retval;
    }
    
    public boolean getSystem48VStatus() {
        boolean retval = false;
        retval = dosisIpc.javaGetSystem48VStatus();
        return retval;
    }
    
    public DosisLibIPCCalls.latchStatus_t getLatchStatus() {
        // Returns the structure built by the native side directly, with no copy or null check
        // here.
        return dosisIpc.javaGetLatchStatus();
    }
    
    public DosisLibIPCCalls.lastErrors_t getLastErrors() {
        return dosisIpc.javaGetLastErrors();
    }
    
    
    public void sendInitializedSignal(int pid) {
        // A pid of zero or below is skipped without logging, so the native signal call only ever
        // receives positive pids. The other three senders follow the same rule.
        if (pid > 0) {
           dosisIpc.javaSendInitializedSignal(pid);
        }        
    }
    
    public void sendSystemRunningSignal(int pid) {
        if (pid > 0) {
           dosisIpc.javaSendSystemRunningSignal(pid);
        }            
    }
    
    public void sendSystemPauseSignal(int pid) {
        if (pid > 0) {
           dosisIpc.javaSendSystemPauseSignal(pid);
        }            
    }
    
    public void sendSystemStopSignal(int pid) {
        if (pid > 0) {
            dosisIpc.javaSendSystemStopSignal(pid);
        }            
    }
    
    // -- generic pause
    private void myPause(int mills){
        // An interrupt ends the sleep early. The exception is printed and execution goes on, so
        // the retry loop simply tries again sooner.
        try {
            Thread.sleep(mills);  
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
  
    
    /**
     * Each device case sets its loaded flag, loads the library by name, and calls its setup
     * function with the create flag. After the switch the common library is loaded for every
     * process type.
     */
    private void loadNativeLibs( boolean create) {
        log.debug("Loading C libraries.");
        
        switch (procType) {
            case BLISTER_FEEDER_PROCESS: // blister feeder process
                // The flag is set before the library loads. It is cleared when a creating setup
                // fails, or when the retry loop below ends without a connection.
                bsfSharedMemLoaded = true;
                // JNA's loadLibrary throws UnsatisfiedLinkError when the library cannot be found,
                // and nothing here catches it, so the error leaves the constructor.
                bsfIpc = Native.loadLibrary("blisterFeederIPC", BlisterFeederIPCCalls.class);
                // A retry happens only when attaching (create false). When creating, a failed
                // setup is not retried and the loaded flag is cleared.
                boolean bsfSetupOk = bsfIpc.setupBlisterFeederSharedMemory(create);
                // Clearing the flag makes initIPCVals log an error and skip writing defaults,
                // instead of writing into a segment that failed setup.
                if (!bsfSetupOk && create) {
                    log.error("Failed to create Blister Feeder Shared Mem.");
                    bsfSharedMemLoaded = false;
                }
                if (!bsfSetupOk && !create) {
                    log.error("Failed to connect to Blister Feeder Shared Mem. Pausing and trying again.");
                    boolean connected = false;
                    // The loop polls every 5000 ms and exits only after setup returns true, so the
                    // constructor blocks until the creating process is ready. If the creator
                    // finishes 12 seconds after the first failed attempt, the third retry succeeds
                    // at about 15 seconds.
                    while (!connected) {
                        myPause(5000);
                        if (bsfIpc.setupBlisterFeederSharedMemory(create) && !create) { connected = true; break; }
                    }
                    if (!connected) {
                        log.error("Unable to connect to Blister Feeder Shared Mem. Giving up.");
                        bsfSharedMemLoaded = false;
                    }
                }
                log.debug("BlisterFeederIPC loaded");
                break;
                
             case LABEL_SEALER_PROCESS: // label sealer process
                // Follows the same order as the blister feeder case: flag, load, setup, then
                // either clearing on a failed create or retrying on a failed attach.
                lsuSharedMemLoaded = true;
                lsuIpc = Native.loadLibrary("labelSealerIPC", LabelSealerIPCCalls.class);
                boolean lsuSetupOk = lsuIpc.setupLabelSealerSharedMemory(create);
                if (!lsuSetupOk && create) {
                    log.error("Failed to create Label Sealer Shared Mem.");
                    lsuSharedMemLoaded = false;
                }
                if (!lsuSetupOk && !create) {
                    log.error("Failed to connect to Label Sealer Shared Mem. Pausing and trying again.");
                    boolean connected = false;
                    while (!connected) {
                        myPause(5000);
                        // Each retry waits 5000 ms first, and the loop is left only when setup
                        // succeeds.
                        if (lsuIpc.setupLabelSealerSharedMemory(create) && !create) { connected = true; break; }
                    }
                    if (!connected) {
                        log.error("Unable to connect to Label Sealer Shared Mem. Giving up.");
                        lsuSharedMemLoaded = false;
                    }
                }
                log.debug("LabelSealerIPC loaded");
                break;
            case LABEL_PRINTER_PROCESS: // label printer process
                // Follows the same flag, load, setup and retry order as the other two device
                // cases.
                lblSharedMemLoaded = true;
                labelPrinterIpc = Native.loadLibrary("labelPrinterIPC", LabelPrinterIPCCalls.class);
                boolean lblSetupOk = labelPrinterIpc.setupLabelPrinterSharedMemory(create);
                if (!lblSetupOk && create) {
                    log.error("Failed to create Label Printer Shared Mem.");
                    lblSharedMemLoaded = false;
                }
                if (!lblSetupOk && !create) {
                    log.error("Failed to connect to Label Printer Shared Mem. Pausing and trying again.");
                    boolean connected = false;
                    while (!connected) {
                        myPause(5000);
                        // Each retry waits 5000 ms first, and the loop is left only when setup
                        // succeeds.
                        if (labelPrinterIpc.setupLabelPrinterSharedMemory(create) && !create) { connected = true; break; }
                    }
                    if (!connected) {
                        log.error("Unable to connect to Label Printer Shared Mem. Giving up.");
                        lblSharedMemLoaded = false;
                    }
                }
                log.debug("LabelPrinterIPC loaded");
                break;
                
            default:
                // No device handle is loaded here, so every device-specific getter or setter
                // called on this instance would dereference null.
                log.debug("Process does not have own shared memory. Loading external ipc only.");
            
        }
        
        // This runs after the switch whatever the device result, and initSharedMem is called
        // before any system-state getter can be used.
        dosisIpc = Native.loadLibrary("javaIPC", DosisLibIPCCalls.class);
        dosisIpc.initSharedMem();
        log.debug("javaIPC loaded");      
    }
    
    public void initIPC() {
        // The constructor never calls this, so callers that need it must invoke it themselves
        // after construction.
        dosisIpc.initIPC();     
    }
    
    public void cleanupSharedMem() {
       
        // Cleanup does not check the loaded flags, so the native cleanup runs even when setup
        // failed.
        switch (procType) {
            
            case BLISTER_FEEDER_PROCESS: // blister feeder process
                  log.info("Cleaning up Blister Feeder Shared mem.");
                  bsfIpc.cleanupBlisterFeederSharedMemory();    
                break;
            
            case LABEL_SEALER_PROCESS: // label sealer process
                  log.info("Cleaning up Label Sealer Shared mem.");
                  lsuIpc.cleanupLabelSealerSharedMemory();      
                break;
                
            case LABEL_PRINTER_PROCESS: // label printer process
                  log.info("Cleaning up Label Printer Shared mem.");
                  labelPrinterIpc.cleanupLabelPrinterSharedMemory();    
                break;
                
            default:
                // OTHER_JAVA_PROCESS also lands here and logs this error, because it owns no
                // device segment to clean up.
                log.error("Unknown process. Will not cleanup shared mem.");
        }
        
    }
    
    //
    //  -- BlisterFeedSystemState Calls --
    //    
    public void setBSFSafeTravel(boolean bVal) {
        // The blister feeder accessors below pass values straight through bsfIpc. They can be used
        // only in a BLISTER_FEEDER_PROCESS instance, because bsfIpc is null otherwise.
        bsfIpc.setBlisterFeederSafeTravel(bVal);
    }
    
    public boolean getBSFSafeTravel() {
        return bsfIpc.getBlisterFeederSafeTravel();
    }
    
    public void setBSFDoorSafe(boolean bVal) {
        bsfIpc.setBlisterFeederDoorSafe(bVal);
    }
    
    public boolean getBSFDoorSafe() {
        // Reads the door-safe field that initIPCVals sets to false when the segment is created.
        return bsfIpc.getBlisterFeederDoorSafe();
    }
    
    public void setBSFLowBlisters(boolean bVal) {
        bsfIpc.setBlisterFeederLowBlisters(bVal);
    }
    
    public boolean getBSFLowBlisters() {
        return bsfIpc.getBlisterFeederLowBlisters();
    }
    
    public void setBSFHasBlisters(boolean bVal) {
        bsfIpc.setBlisterFeederHasBlisters(bVal);
    }
    
    public boolean getBSFHasBlisters() {
        return bsfIpc.getBlisterFeederHasBlisters();
    }
    
    public void setBSFInMaintenance(boolean bVal) {
        bsfIpc.setBlisterFeederInMaintenance(bVal);
    }
    
    public boolean getBSFInMaintenance() {
        return bsfIpc.getBlisterFeederInMaintenance();
    }
    
    public void setBSFHPosition(int iVal) {
        // The position is passed unchanged to the native share call, and this class offers no
        // matching getter.
        bsfIpc.shareBlisterFeederPosition(iVal);
    }
    
    //
    //  -- LabelSealer Calls --
    //    
    public void setLSUSafeTravel(boolean bVal) {
        // The label sealer accessors pass values straight through lsuIpc and need a
        // LABEL_SEALER_PROCESS instance; otherwise lsuIpc is null.
        lsuIpc.setLabelSealerSafeTravel(bVal);
    }
    
    public boolean getLSUSafeTravel() {
        return lsuIpc.getLabelSealerSafeTravel();
    }
    
    public void setLSUDoorSafe(boolean bVal) {
        lsuIpc.setLabelSealerDoorSafe(bVal);
    }
    
    public boolean getLSUDoorSafe() {
        return lsuIpc.getLabelSealerDoorSafe();
    }
    
    public void setLSULowLids(boolean bVal) {
        lsuIpc.setLabelSealerLowLids(bVal);
    }
    
    public boolean getLSULowLids() {
        return lsuIpc.getLabelSealerLowLids();
    }
    
    public void setLSUHasLids(boolean bVal) {
        lsuIpc.setLabelSealerHasLids(bVal);
    }
    
    public boolean getLSUHasLids() {
        return lsuIpc.getLabelSealerHasLids();
    }
    
    public void setLSUOutputBinFull(boolean bVal) {
        // The output-bin flag is one of the two sealer fields that initIPCVals starts
        // pessimistically, set to true.
        lsuIpc.setLabelSealerOutputBinFull(bVal);
    }
    
    public boolean getLSUOutputBinFull() {
        return lsuIpc.getLabelSealerOutputBinFull();
    }
    
    public void setLSUInMaintenance(boolean bVal) {
        lsuIpc.setLabelSealerInMaintenance(bVal);
    }
    
    public boolean getLSUInMaintenance() {
        return lsuIpc.getLabelSealerInMaintenance();
    }
     
    ///////////////Label Printer Calls
    public void setLBLOKStatus(boolean bVal) {
        // The label printer accessors pass values through labelPrinterIpc and need a
        // LABEL_PRINTER_PROCESS instance.
        labelPrinterIpc.setLabelPrinterOKStatus(bVal);
    } 
    
    public boolean getLBLOKStatus() {
        return labelPrinterIpc.getLabelPrinterOKStatus();
    } 
    
    public void setLBLConnectedStatus(boolean bVal) {
        // The connected status is not in the default record written by initIPCVals, so it is only
        // changed through this setter.
        labelPrinterIpc.setLabelPrinterConnectedStatus(bVal);
    }    
    
    public boolean getLBLConnectedStatus() {
        return labelPrinterIpc.getLabelPrinterConnectedStatus();
    } 
    
    public void setLBLHasLabels(boolean bVal) {
        labelPrinterIpc.setLabelPrinterHasLabels(bVal);
    } 
    
    public boolean getLBLHasLabels() {
        return labelPrinterIpc.getLabelPrinterHasLabels();
    } 
    
    public void setLBLPeelerClear(boolean bVal) {
        labelPrinterIpc.setLabelPrinterPeelerClear(bVal);
    } 
    
    public boolean getLBLPeelerClear() {
        return labelPrinterIpc.getLabelPrinterPeelerClear();
    } 
    
    public void setLBLPrintHeadClosed(boolean bVal) {
        // The print-head flag is also outside the default record and is set only here.
        labelPrinterIpc.setLabelPrinterPrintHeadClosed(bVal);
    } 
    
    public boolean getLBLPrintHeadClosed() {
        return labelPrinterIpc.getLabelPrinterPrintHeadClosed();
    } 
    
    public void setLBLFirmwarePN(String sVal) {
        // The string and counter setters check the native boolean result and log the attempted
        // value on failure. The failure is not reported back, so callers cannot tell that the
        // write was rejected.
        if (!labelPrinterIpc.setLabelPrinterFirmwarePartNumber(sVal)) {
            log.error("Warning! SetLblFirmwarePN call failed. Value tried to set = " + sVal);
        }
    } 
    
    public String getLBLFirmwarePN() {
        // Returns whatever string the native side produces from the 16-byte firmware field, with
        // no trimming here.
        return labelPrinterIpc.getLabelPrinterFirmwarePartNumber();
    } 
    
    public void setLBLFirmwareRev(String sVal) {
        if (!labelPrinterIpc.setLabelPrinterFirmwareRevision(sVal)) {
            log.error("Warning! SetLblFirmwareRev call failed. Value tried to set = " + sVal);
        }
    } 
    
    public String getLBLFirmwareRev() {
        return labelPrinterIpc.getLabelPrinterFirmwareRevision();
    } 
    
    public void setLBLFirmwareDate(String sVal) {
       if (!labelPrinterIpc.setLabelPrinterFirmwareDate(sVal)) {
            log.error("Warning! SetLblFirmwareDate call failed. Value tried to set = " + sVal);
        }
    } 
    
    public String getLBLFirmwareDate() {
       return labelPrinterIpc.getLabelPrinterFirmwareDate();
    } 
    
    public void setLBLFirmwareTime(String sVal) {
        if (!labelPrinterIpc.setLabelPrinterFirmwareTime(sVal)) {
            log.error("Warning! SetLblFirmwareTime call failed. Value tried to set = " + sVal);
        }
    } 
    
    public String getLBLFirmwareTime() {
       return labelPrinterIpc.getLabelPrinterFirmwareTime();
    } 
    
    public void setLBLLabelsPrinted(int iVal) {
        // The count is passed unchanged, so zero or negative values go to the native setter, whose
        // result decides whether the failure is logged.
        if (!labelPrinterIpc.setLabelPrinterLabelsPrinted(iVal)) {
            log.error("Warning! SetLblLabelsPrinted call failed. Value tried to set = " + String.valueOf(iVal));
        }
    } 
    
    public int getLBLLabelsPrinted() {
        return labelPrinterIpc.getLabelPrinterLabelsPrinted();
    } 
    
    public void setLBLLabelsLeft(int iVal) {
        // Labels left follows the same rule: the value is passed unchanged and only a false native
        // result is logged.
        if (!labelPrinterIpc.setLabelPrinterLabelsLeft(iVal)) {
            log.error("Warning! SetLblLabelsLeft call failed. Value tried to set = " + String.valueOf(iVal));
        }
    } 
    
    public int getLBLLabelsLeft() {
        // Reads the count that starts at zero in a newly created segment.
        return labelPrinterIpc.getLabelPrinterLabelsLeft();
    } 
    
}
