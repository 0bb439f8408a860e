/*
 * Gives a Java process access, through JNA, to native shared-memory areas that hold blister
 * feeder, label sealer and label printer status. It also gives access to system-wide status and
 * signals from the javaIPC library. The constructor loads the library only for procType 1, 2 or 3
 * and either creates that area or attaches to it. A creating process then writes default values,
 * while an attaching process waits and retries until the creator has set the area up. javaIPC is
 * loaded for each process type, so its getters and signal methods work everywhere, whereas each
 * group of subsystem accessors needs the matching procType; cleanupSharedMem releases the area
 * this process loaded.
 */
package com.lorriren.dosis.ipc;

import com.lorriren.dosis.extipc.BlisterFeederIPCCalls;
import com.lorriren.dosis.extipc.DosisLibIPCCalls;
import com.lorriren.dosis.extipc.LabelPrinterIPCCalls;
import com.lorriren.dosis.extipc.LabelSealerIPCCalls;
import com.lorriren.dosis.util.Globals;
import com.sun.jna.Native;

import org.apache.log4j.Logger;

public class SharedMem implements IPCConst, Globals 
{
  static Logger log;

  private DosisLibIPCCalls dosisIpc;
  private BlisterFeederIPCCalls bsfIpc;
  private LabelSealerIPCCalls lsuIpc;
  private LabelPrinterIPCCalls labelPrinterIpc;
  private int procType;
  /**
   * Set true before the create-or-attach attempt and set back to false only when a creating
   * process fails. An attaching process does not get past the constructor until attachment
   * succeeds, so for it the flag ends true.
   */
  public boolean bsfSharedMemLoaded = false;
  public boolean lsuSharedMemLoaded = false;
  public boolean lblSharedMemLoaded = false;

  public SharedMem(int proc, boolean create)
  {
    log = Logger.getLogger(this.getClass().getName()); 
    procType = proc;
    loadNativeLibs(create);
    // Worked cases: with create true, procType 4 passes through procType > 3 and initIPCVals only
    // logs. procType 0 passes through procType < 1 and reaches the default error. procType 1
    // passes only if bsfSharedMemLoaded stayed true. With create false nothing is written, so an
    // attaching process never overwrites the creator's values.
    if(create && (procType < 1 || procType > 3 || bsfSharedMemLoaded || lsuSharedMemLoaded || lblSharedMemLoaded)) //if this is the process where the data is created, go ahead and init values. 
      initIPCVals();
  }

  private void initIPCVals()
  {
    try
    {
      // Each area starts with its door-safe and move-safe flags false, its has-supplies flag false
      // and its low or full flags true, until the owning process writes real states. Any exception
      // is logged and the constructor still completes.
      switch(procType)
      {
        case 1:
          log.info("Initializing BSF Shared Memory.");
          BlisterFeederIPCCalls.bsfData_t bsfData = new BlisterFeederIPCCalls.bsfData_t();  
          bsfData.doorSafe = false;
          bsfData.moveSafe = false;
          bsfData.lowBlisters = true;
          bsfData.hasBlisters = false;
          bsfData.inMaintenance = false;
          // The whole default structure is written in one native call rather than through the
          // individual setters below.
          bsfIpc.setSharedBlisterFeederData(bsfData);
          break;
        case 2:
          log.info("Initializing LSU Shared Memory.");
          LabelSealerIPCCalls.lsuData_t lsuData = new LabelSealerIPCCalls.lsuData_t();  
          lsuData.doorSafe = false;
          lsuData.moveSafe = false;
          lsuData.lowLids = true;
          lsuData.hasLids = false;
          lsuData.outputBinFull = true;
          lsuData.inMaintenance = false;
          lsuIpc.setSharedLabelSealerData(lsuData);
          break;
        case 3:
          log.info("Initializing Label Printer Shared Memory.");
          
          LabelPrinterIPCCalls.labelPrinterData_t labelPrinterData = new LabelPrinterIPCCalls.labelPrinterData_t();  
          labelPrinterData.printerOK = false;
          labelPrinterData.hasLabels = false;
          labelPrinterData.labelPeelerClear = false;
          labelPrinterData.labelsLeft = 0;
          labelPrinterData.labelsPrinted = 0;
          // The four firmware fields get zero-filled 16-byte buffers, and both label counts start
          // at 0.
          labelPrinterData.firmwarePN = new byte[16];
          labelPrinterData.firmwareRev = new byte[16];
          labelPrinterData.firmwareDate = new byte[16];
          labelPrinterData.firmwareTime = new byte[16];
          labelPrinterIpc.setSharedLabelPrinterData(labelPrinterData);
          break;
        case 4:
          log.debug("OTHER_JAVA_PROCESS ready to go.");
          break;
        default:
          log.error("Unknown Process type. SharedMem will not initialize shared memory.");
      }
    }
    catch (Exception e)
    {
      log.error("Unexpected error in SharedMem run.", e);
    }
  }

  /**
   * Reads through javaIPC, which is loaded for each process type, so this getter and the status
   * getters after it work whatever procType is. The native result is returned unchanged.
   */
  public int getRowLockStatus()
  {
    int retval = 0;
    retval = dosisIpc.javaGetRowLock();
    return retval;
  }
  
  public boolean getEOATMoveSafe()
  {
    boolean retval = false;
    retval = dosisIpc.javaGetEOATSafeTravel();
    return retval;
  }
  public boolean getBSFDoorClosed()
  {
    boolean retval = false;
    retval = dosisIpc.javaGetBSFDoorClosed();
    return retval;
  }
  public boolean getLSUDoorClosed()
  {
    boolean retval = false;
    retval = dosisIpc.javaGetLSUDoorClosed();
    return retval;
  }
  public boolean getSystemEStop()
  {
    boolean retval = false;
    retval = dosisIpc.javaGetSystemEStop();
    return retval;
  }
  public boolean getSystem48VStatus()
  {
    boolean retval = false;
    retval = dosisIpc.javaGetSystem48VStatus();
    return retval;
  }  
  
  public DosisLibIPCCalls.latchStatus_t getLatchStatus()
  {
    DosisLibIPCCalls.latchStatus_t retval = dosisIpc.javaGetLatchStatus();
    return retval;
  }
  
  public DosisLibIPCCalls.lastErrors_t getLastErrors()
  {
    DosisLibIPCCalls.lastErrors_t retval = dosisIpc.javaGetLastErrors();
    return retval;
  }

  /**
   * Nothing is sent for a pid of zero or below. The other signal methods keep the same guard, and
   * none of them returns a result.
   */
  public void sendInitializedSignal(int pid)
  {
    if(pid>0)
    {
      dosisIpc.javaSendInitializedSignal(pid);
    }
  }
  
  public void sendSystemRunningSignal(int pid)
  {
    if(pid>0)
    {
      dosisIpc.javaSendSystemRunningSignal(pid);
    }
  }
  
  public void sendSystemPauseSignal(int pid)
  {
    if(pid>0)
    {
      dosisIpc.javaSendSystemPauseSignal(pid);
    }
  }
  
  public void sendSystemStopSignal(int pid)
  {
    if(pid>0)
    {
      dosisIpc.javaSendSystemStopSignal(pid);
    }
  }
  
  /**
   * An interrupt only prints a stack trace and returns early. Since sleep clears the interrupt
   * status, the retry loops that use this go on waiting at full length.
   */
  private void myPause(int mills)
  {
    try
    {
      Thread.sleep(mills);
    } catch (InterruptedException ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Runs inside the constructor, so constructing an attaching instance takes as long as the
   * creating process needs to set up its area.
   */
  private void loadNativeLibs(boolean create)
  {
    log.debug("Loading C libraries.");
    switch(procType)
    {
      case 1:
        bsfSharedMemLoaded = true; //set this first. If we fail, set it false later... see below...
        bsfIpc = (BlisterFeederIPCCalls) Native.loadLibrary("blisterFeederIPC", BlisterFeederIPCCalls.class);
        // A consumer (create false) retries on a false result. A creating process that fails here
        // logs the error and sets the flag false, so initIPCVals writes no defaults.
        if(bsfIpc.setupBlisterFeederSharedMemory(create) == false)
        {
          if(create == false) //if we cannot connect to shared mem, wait and try again. Keep retrying until we are successful.
          {
            log.error("Failed to connect to Blister Feeder Shared Mem. Pausing and trying again.");
            boolean connected = false;
            // Retries every 5000 ms with no upper limit. The loop is left only after setup returns
            // true.
            while(connected == false)
            {
            myPause(5000); //we must wait until the creating process sets up the shared mem and initializes it.
                              //Until then queried values are not meaningful, so consumers of this class should not rely on them yet.
            if(bsfIpc.setupBlisterFeederSharedMemory(create))
            {
              connected = true;
              break;
            }
            }
            if(!connected)
            {
              log.error("Unable to connect to Blister Feeder Shared Mem. Giving up.");
              bsfSharedMemLoaded = false;
            }
          }
          else
          {
            log.error("Failed to create Blister Feeder Shared Mem.");
            bsfSharedMemLoaded = false;
          }
          
        }
        log.debug("BlisterFeederSharedMemory loaded");
        break;
      // Follows the same create-or-attach sequence as case 1, using the label sealer library.
      case 2:
        lsuSharedMemLoaded = true;
        lsuIpc  = (LabelSealerIPCCalls)  Native.loadLibrary("labelSealerIPC",  LabelSealerIPCCalls.class);
        if(lsuIpc.setupLabelSealerSharedMemory(create) == false)//try to init the mem. if we fail, and this is a consumer class, pause and try 
        {
          if(create == false)
          {
            log.error("Failed to connect to Label Sealer Shared Mem. Pausing and trying again.");
            boolean connected = false;
            while(connected == false)
            {
            myPause(5000);
            if(lsuIpc.setupLabelSealerSharedMemory(create))
            {
              connected = true;
              break;
            }
            }
            if(!connected)
            {
              log.error("Unable to connect to Label Sealer Shared Mem. Giving up.");
              lsuSharedMemLoaded = false;
            }
          }
          else
          {
            log.error("Failed to create Label Sealer Shared Mem.");
            lsuSharedMemLoaded = false;
          }
        }
        log.debug("LabelSealerIPC loaded");
        break;
      // Follows the same create-or-attach sequence as case 1, using the label printer library.
      case 3:
        lblSharedMemLoaded = true; 
        labelPrinterIpc = (LabelPrinterIPCCalls) Native.loadLibrary("labelPrinterIPC", LabelPrinterIPCCalls.class);
        if(labelPrinterIpc.setupLabelPrinterSharedMemory(create) == false)
        {
          if(create == false) 
          {
            log.error("Failed to connect to Label Printer Shared Mem. Pausing and trying again.");
            boolean connected = false;
            while(connected == false)
            {
            myPause(5000);
            if(labelPrinterIpc.setupLabelPrinterSharedMemory(create))
            {
              connected = true;
              break;
            }
            }
            if(!connected)
            {
              log.error("Unable to connect to Label Printer Shared Mem. Giving up.");
              lblSharedMemLoaded = false;
            }
          }
          else
          {
            log.error("Failed to create Label Printer Shared Mem.");
            lblSharedMemLoaded = false;
          }
        }
        log.debug("LabelPrinterIPC loaded");
        break;
      default:
        // Type 4 and unknown types get no subsystem area, so bsfIpc, lsuIpc and labelPrinterIpc
        // all stay null and each loaded flag stays false.
        log.debug("Process does not have own shared memory. Loading external ipc only.");
    }//switch
    
    // Loaded last, after any attach wait, and only initSharedMem is run on it here. javaIPC's own
    // IPC setup happens only through initIPC.
    dosisIpc = (DosisLibIPCCalls) Native.loadLibrary("javaIPC", DosisLibIPCCalls.class);
    dosisIpc.initSharedMem();
    log.debug("javaIPC loaded");
  }

  public void initIPC()
  {
    dosisIpc.initIPC();
  }
  
  public void cleanupSharedMem()
  {
    // Only the area for procType 1, 2 or 3 is released. Type 4 and unknown types only log an
    // error.
    switch(procType)
    {
      case 1:
        log.info("Cleaning up Blister Feeder Shared mem.");
        bsfIpc.cleanupBlisterFeederSharedMemory();
        break;
      case 2:
        log.info("Cleaning up Label Sealer Shared mem.");
        lsuIpc.cleanupLabelSealerSharedMemory();
        break;
      case 3:
        log.info("Cleaning up Label Printer Shared mem.");
        labelPrinterIpc.cleanupLabelPrinterSharedMemory();
        break;
      default:
        log.error("Unknown process. Will not cleanup shared mem.");
    }//switch
  }

  
  
  /**
   * Valid only when procType is 1, because otherwise bsfIpc is null and these calls throw
   * NullPointerException. No accessor checks the loaded flags, and each one reads or writes the
   * native area directly with no copy kept on the Java side.
   */
  public void setBSFSafeTravel(boolean bVal)
  {
    bsfIpc.setBlisterFeederSafeTravel(bVal);
  }
  public boolean getBSFSafeTravel()
  {
    return bsfIpc.getBlisterFeederSafeTravel();
  }
  public void setBSFDoorSafe(boolean bVal)
  {
    bsfIpc.setBlisterFeederDoorSafe(bVal);
  }
  public boolean getBSFDoorSafe()
  {
    return bsfIpc.getBlisterFeederDoorSafe();
  }
  public void setBSFLowBlisters(boolean bVal)
  {
    bsfIpc.setBlisterFeederLowBlisters(bVal);
  }
  public boolean getBSFLowBlisters()
  {
    return bsfIpc.getBlisterFeederLowBlisters();
  }
  public void setBSFHasBlisters(boolean bVal)
  {
    bsfIpc.setBlisterFeederHasBlisters(bVal);
  }
  public boolean getBSFHasBlisters()
  {
    return bsfIpc.getBlisterFeederHasBlisters();
  }
  public void setBSFInMaintenance(boolean bVal)
  {
    bsfIpc.setBlisterFeederInMaintenance(bVal);
  }
  public boolean getBSFInMaintenance()
  {
    return bsfIpc.getBlisterFeederInMaintenance();
  }
  /**
   * Publishes the position into shared memory, and this class has no matching getter.
   */
  public void setBSFHPosition(int iVal)
  {
    bsfIpc.shareBlisterFeederPosition(iVal);
  }
  //end bsf getter and setters  
 
  
  
  
  public void setLSUSafeTravel(boolean bVal)
  {
    // Label sealer accessors need procType 2, because otherwise lsuIpc is null and they throw
    // NullPointerException.
    lsuIpc.setLabelSealerSafeTravel(bVal);
  }
  public boolean getLSUSafeTravel()
  {
    return lsuIpc.getLabelSealerSafeTravel();
  }
  public void setLSUDoorSafe(boolean bVal)
  {
    lsuIpc.setLabelSealerDoorSafe(bVal);
  }
  public boolean getLSUDoorSafe()
  {
    return lsuIpc.getLabelSealerDoorSafe();
  }
  public void setLSULowLids(boolean bVal)
  {
    lsuIpc.setLabelSealerLowLids(bVal);
  }
  public boolean getLSULowLids()
  {
    return lsuIpc.getLabelSealerLowLids();
  }
  public void setLSUHasLids(boolean bVal)
  {
    lsuIpc.setLabelSealerHasLids(bVal);
  }
  public boolean getLSUHasLids()
  {
    return lsuIpc.getLabelSealerHasLids();
  }
  public void setLSUOutputBinFull(boolean bVal)
  {
    lsuIpc.setLabelSealerOutputBinFull(bVal);
  }
  public boolean getLSUOutputBinFull()
  {
    return lsuIpc.getLabelSealerOutputBinFull();
  }
  public void setLSUInMaintenance(boolean bVal)
  {
    lsuIpc.setLabelSealerInMaintenance(bVal);
  }
  public boolean getLSUInMaintenance()
  {
    return lsuIpc.getLabelSealerInMaintenance();
  }
  public void setLSUAPosition(int iVal)
  {
    // Axes A to G each have their own native share call, and none has a getter here.
    lsuIpc.shareAAxisPosition(iVal);
  }
  public void setLSUBPosition(int iVal)
  {
    lsuIpc.shareBAxisPosition(iVal);
  }
  public void setLSUCPosition(int iVal)
  {
    lsuIpc.shareCAxisPosition(iVal);
  }
  public void setLSUDPosition(int iVal)
  {
    lsuIpc.shareDAxisPosition(iVal);
  }
  public void setLSUEPosition(int iVal)
  {
    lsuIpc.shareEAxisPosition(iVal);
  }
  public void setLSUFPosition(int iVal)
  {
    lsuIpc.shareFAxisPosition(iVal);
  }
  public void setLSUGPosition(int iVal)
  {
    lsuIpc.shareGAxisPosition(iVal);
  }
  //end lsu getter and setters
  
  
  
  
    
  public void setLBLOKStatus(boolean bVal)
  {
    // Label printer accessors need procType 3, because labelPrinterIpc is null otherwise.
    labelPrinterIpc.setLabelPrinterOKStatus(bVal);
  }
  public boolean getLBLOKStatus()
  {
    return labelPrinterIpc.getLabelPrinterOKStatus();
  }
  public void setLBLConnectedStatus(boolean bVal)
  {
    labelPrinterIpc.setLabelPrinterConnectedStatus(bVal);
  }
  public boolean getLBLConnectedStatus()
  {
    return labelPrinterIpc.getLabelPrinterConnectedStatus();
  }
  public void setLBLHasLabels(boolean bVal)
  {
    labelPrinterIpc.setLabelPrinterHasLabels(bVal);
  }
  public boolean getLBLHasLabels()
  {
    return labelPrinterIpc.getLabelPrinterHasLabels();
  }
  public void setLBLPeelerClear(boolean bVal)
  {
    labelPrinterIpc.setLabelPrinterPeelerClear(bVal);
  }
  public boolean getLBLPeelerClear()
  {
    return labelPrinterIpc.getLabelPrinterPeelerClear();
  }
  public void setLBLPrintHeadClosed(boolean bVal)
  {
    labelPrinterIpc.setLabelPrinterPrintHeadClosed(bVal);
  }
  public boolean getLBLPrintHeadClosed()
  {
    return labelPrinterIpc.getLabelPrinterPrintHeadClosed();
  }
  public void setLBLFirmwarePN(String sVal)
  {
    // The native setter reports success as a boolean. A false result is only logged and the caller
    // gets no indication; the other firmware strings and both label counts follow the same
    // pattern.
    if(labelPrinterIpc.setLabelPrinterFirmwarePartNumber(sVal) == false)
      log.error("Warning! SetLblFirmwarePN call failed. Value tried to set = " + sVal);
  }
  public String getLBLFirmwarePN()
  {
    return labelPrinterIpc.getLabelPrinterFirmwarePartNumber();
  }
  public void setLBLFirmwareRev(String sVal)
  {
    if(labelPrinterIpc.setLabelPrinterFirmwareRevision(sVal) == false)
      log.error("Warning! SetLblFirmwareRev call failed. Value tried to set = " + sVal);
  }
  public String getLBLFirmwareRev()
  {
    return labelPrinterIpc.getLabelPrinterFirmwareRevision();
  }
  public void setLBLFirmwareDate(String sVal)
  {
    if(labelPrinterIpc.setLabelPrinterFirmwareDate(sVal) == false)
      log.error("Warning! SetLblFirmwareDate call failed. Value tried to set = " + sVal);
  }
  public String getLBLFirmwareDate()
  {
    return labelPrinterIpc.getLabelPrinterFirmwareDate();
  }
  public void setLBLFirmwareTime(String sVal)
  {
    if(labelPrinterIpc.setLabelPrinterFirmwareTime(sVal) == false)
      log.error("Warning! SetLblFirmwareTime call failed. Value tried to set = " + sVal);
  }
  public String getLBLFirmwareTime()
  {
    return labelPrinterIpc.getLabelPrinterFirmwareTime();
  }
  public void setLBLLabelsPrinted(int iVal)
  {
    if(labelPrinterIpc.setLabelPrinterLabelsPrinted(iVal) == false)
      log.error("Warning! SetLblLabelsPrinted call failed. Value tried to set = " + String.valueOf(iVal));
  }
  public int getLBLLabelsPrinted()
  {
    // Returns the count as read from shared memory at the time of the call.
    return labelPrinterIpc.getLabelPrinterLabelsPrinted();
  }
  public void setLBLLabelsLeft(int iVal)
  {
    if(labelPrinterIpc.setLabelPrinterLabelsLeft(iVal) == false)
      log.error("Warning! SetLblLabelsLeft call failed. Value tried to set = " + String.valueOf(iVal));
  }
  public int getLBLLabelsLeft()
  {
    return labelPrinterIpc.getLabelPrinterLabelsLeft();
  }
  //end label printer getters and setters
} //class
