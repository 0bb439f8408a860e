/*
 * Connects a Java process to the native messaging libraries through JNA and turns incoming native
 * messages into calls on a MessageQueCallback. The constructor loads the library for this process
 * (blister feeder or label sealer) plus the javaIPC library, so the send and bit-monitor methods
 * work as soon as the object exists, before the thread is started. Once started, run enters the
 * wait loop for procType. That loop reads each message's type first, re-reads the message as the
 * matching structure and then calls back. When the native exit flag reads true the loop ends and
 * the callback receives QueueShutdown.
 */
package com.lorriren.dosis.ipc;

import com.lorriren.dosis.extipc.BlisterFeederIPCCalls;
import com.lorriren.dosis.extipc.DosisLibIPCCalls;
import com.lorriren.dosis.extipc.LabelSealerIPCCalls;
import com.lorriren.dosis.util.Globals;
import com.sun.jna.Native;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class MessageQue extends Thread implements IPCConst, Globals
{
  static Logger log;
  
  /**
   * Receives every decoded message, and its methods run on this thread, so the next message is not
   * taken until a callback returns.
   */
  private final MessageQueCallback quecallback;
  
  private DosisLibIPCCalls dosisIpc;
  private BlisterFeederIPCCalls bsfIpc;
  private LabelSealerIPCCalls lsuIpc;
  /**
   * Chooses which native library is loaded, which wait loop run enters and which subsystem alerts
   * are reported under.
   */
  private int procType;

  // Constructor
  public MessageQue(MessageQueCallback callback, int proc)
  {
    quecallback = callback;
    log = Logger.getLogger(this.getClass().getName()); 
    procType = proc;
    // Loading happens on the constructing thread, so a library that cannot be loaded makes the
    // constructor throw rather than run.
    loadNativeLibs();
  }
  
  @Override
  public void run() 
  {
    try
    {
      // For an unknown process type no loop is entered and the thread ends right after logging.
      switch(procType)
      {
        case BLISTER_FEEDER_PROCESS:
          log.debug("Going into Wait for BSF Messages.");
          waitBSFMessages();
          break;
        case LABEL_SEALER_PROCESS:
          log.debug("Going into Wait for LSU Messages.");
          waitLSUMessages();
          break;
        default:
          log.error("Unknown Process type. Message que will not wait for messages.");
      }
    }
    catch (Exception e)
    {
      log.error("Unexpected error in MessageQue run.", e);
    }
  }//run method

  /**
   * Goes straight to javaIPC, which the constructor loads for either process type, so the
   * bit-monitor and fill-coordinator senders need no running thread.
   */
  public void sendFillCoordinatorMessage(int cmd)
  {
    dosisIpc.javaFillCoordinatorCommand(cmd);
  }
  public void setBitMonitorBit(int cmd, boolean bval)
  {
    dosisIpc.javaBitMonitorOutput(cmd, bval);
  }
  
  public void sendBitMonitorLsfDoorCommandMessage(int cmd)
  {
    dosisIpc.javaBitMonitorLsfDoorCommand(cmd);
  }
  public void sendBitMonitorBsfDoorCommandMessage(int cmd)
  {
    dosisIpc.javaBitMonitorBsfDoorCommand(cmd);
  }
  public void sendBitMonitorEStopCommandMessage(int cmd)
  {
    dosisIpc.javaBitMonitorEStopCommand(cmd);
  }
  /**
   * Reports an error number to the alert monitor as the process that owns this queue. The alert
   * logger is set up for that subsystem on first use.
   */
  public void sendAlertMonitorFatalMessage(int errorNum)
  {
    if (setupAlertLogger())
    {
      AlertLogger.fatal(errorNum);
    }
  }
  public void sendAlertMonitorWarnMessage(int errorNum)
  {
    if (setupAlertLogger())
    {
      AlertLogger.warn(errorNum);
    }
  }
  private boolean setupAlertLogger()
  {
    // Any procType other than BLISTER_FEEDER_PROCESS, including an unknown one, is reported as the
    // label sealer process. When setup returns false the fatal or warn call is skipped and the
    // error number is dropped.
    return AlertLogger.setupAlertLogger(procType == BLISTER_FEEDER_PROCESS ? AlertMonitorIPCConst.BLISTER_FEEDER_PROCESS : AlertMonitorIPCConst.LABEL_SEALER_PROCESS);
  }
  /**
   * The value read from the native side is only logged, and nothing reaches the caller.
   */
  public void readBitMonitorBit(int cmd)
  {
    int retval = -1;
    retval = dosisIpc.javaBitMonitorInput(cmd);
    log.debug("BitMonitorInput returned " + String.valueOf(retval));
  }
  
  private void loadNativeLibs()
  {
    //Load in our C libs
    log.debug("Loading C libraries.");
    // Only the library for this process is loaded. For an unknown type bsfIpc and lsuIpc stay
    // null, and run then enters no loop that would use them.
    switch(procType)
    {
      case BLISTER_FEEDER_PROCESS:
        bsfIpc = Native.loadLibrary("blisterFeederIPC", BlisterFeederIPCCalls.class);
        bsfIpc.initBlisterFeederIPC();
        log.debug("BlisterFeederIPC loaded");
      break;
      case LABEL_SEALER_PROCESS:
        lsuIpc  = Native.loadLibrary("labelSealerIPC",  LabelSealerIPCCalls.class);
        lsuIpc.initLabelSealerIPC();
        log.debug("LabelSealerIPC loaded");
      break;
      default:
        log.error("Unknown process. Will not load C library.");
    }
    // Loaded after the switch for each process type, including an unknown one, because the send
    // methods depend on it.
    dosisIpc   = Native.loadLibrary("javaIPC", DosisLibIPCCalls.class);
    dosisIpc.initIPC();
    log.debug("javaIPC loaded");
  }

  public String byteMessageToString(byte[] message)
  {
     try {
        // The whole array is decoded, so any bytes after the text in a fixed-size buffer stay in
        // the String. A null array throws NullPointerException, which a wait loop catches and
        // logs, and the alert callback is then not made.
        return new String(message, 0, message.length, "UTF8");
     } catch (UnsupportedEncodingException ex) {
        log.error("Can't Convert AlertMonitor Message", ex);
        return null;
     }
  }

  private void waitBSFMessages()
  {
    try
    {
      // This instance is replaced by the first value from waitBSFMessage before it is read.
      BlisterFeederIPCCalls.blisterFeederMessage_t message = new BlisterFeederIPCCalls.blisterFeederMessage_t();
      
      // The flag is checked before each wait, and a message already returned is still dispatched
      // before the next check.
      while(bsfIpc.getBlisterFeederExitFlag() == false)
      {
        try
        {
          message = bsfIpc.waitBSFMessage();
          
          message.setType(BlisterFeederIPCCalls.Message.class); //always read in a generic message first so we can get the messagetype.
          message.read();
       		
          // Each case selects the union member for its type and calls read again so the
          // type-specific fields are filled. A type with no case is dropped without any log entry.
          switch (message.msg.mtype)
          {
              case BLISTER_FEEDER_MESSAGE:	
                message.setType(BlisterFeederIPCCalls.commandMessage_t.class);
                message.read();
                quecallback.BSFcommandMessageReceived(message.cmd.command);
              break;
              case BSF_DATA_MESSAGE:	
                message.setType(BlisterFeederIPCCalls.dataMessage_t.class);
                message.read();
                quecallback.BSFdataMessageReceived(message.dataCmd.command, message.dataCmd.data);
              break;
              case BSF_MOVE_DATA_MESSAGE:	
                message.setType(BlisterFeederIPCCalls.moveDataMessage_t.class);
                message.read();
                quecallback.BSFmoveDataMessageReceived(message.moveCmd.command, message.moveCmd.data);
                break;              
              case 123123:	
                message.setType(BlisterFeederIPCCalls.alertMessage_t.class);
                message.read();
                quecallback.AlertMessageReceived(message.alert.alertNumber, byteMessageToString(message.alert.alertMessage));
              break;
              case BSF_BITMONITOR_MESSAGE:
                message.setType(BlisterFeederIPCCalls.bitResponseMessage_t.class);
                message.read();
                quecallback.BitMonitorResponseReceived(message.bitresp.command, message.bitresp.state);
              break;
          }//switch
        }
        catch(NullPointerException ex)
        {
          log.error("Null Pointer exception while waiting for messages.", ex);
        }
      }//while
      // The flag is read again here, and QueueShutdown is sent only when it reads true.
      if(bsfIpc.getBlisterFeederExitFlag() == true)
      {
        log.error("BSF Message Queue gone. Shutting down...");
        quecallback.QueueShutdown();
      }
    }
    catch (Exception ex)
    {
      log.error("Unexpected error waiting for messages.", ex);
    }
  }//waitBSFMessages method
  
  private void waitLSUMessages()
  {
    try
    {
      LabelSealerIPCCalls.labelSealerMessage_t message = new LabelSealerIPCCalls.labelSealerMessage_t();
      
      while(lsuIpc.getLabelSealerExitFlag() == false)
      {
        try
        {
          message =   lsuIpc.waitLabelSealerMessage();
          
          message.setType(LabelSealerIPCCalls.Message.class); //always read in a generic message first so we can get the messagetype.
          message.read();
       		
          // Uses the same two-step read as the blister feeder loop. The label sealer has no
          // move-data case, and its data message carries an axis id and a double value.
          switch (message.msg.mtype)
          {
              case LABEL_SEALER_MESSAGE:	
                message.setType(LabelSealerIPCCalls.commandMessage_t.class);
                message.read();
                log.info("in waitLSUMessages, an LSU command message was received." + String.valueOf(message.cmd.command) );
                quecallback.LSUcommandMessageReceived(message.cmd.command);
              break;
              case LSU_DATA_MESSAGE:	
                message.setType(LabelSealerIPCCalls.dataMessage_t.class);
                message.read();
                log.info("in waitLSUMessages, an LSU data message was received." + String.valueOf(message.data.command) + " | axis=" + String.valueOf(message.data.axisid) + " | data=" + String.valueOf(message.data.data));
                quecallback.LSUdataMessageReceived(message.data.command, message.data.axisid, message.data.data);
              break;
              case 123123:	
                message.setType(LabelSealerIPCCalls.alertMessage_t.class);
                message.read();
                quecallback.AlertMessageReceived(message.alert.alertNumber, byteMessageToString(message.alert.alertMessage));
              break;
              case LSU_BITMONITOR_MESSAGE:
                message.setType(LabelSealerIPCCalls.bitResponseMessage_t.class);
                message.read();
                quecallback.BitMonitorResponseReceived(message.bitresp.command, message.bitresp.state);
              break;
          }//switch
        }
        catch(NullPointerException ex)
        {
          log.error("Null Pointer exception while waiting for messages.", ex);
        }
      }//while
      if(lsuIpc.getLabelSealerExitFlag() == true)
      {
        log.error("LSU Message Queue Gone. Shutting down...");
        quecallback.QueueShutdown();
      }
    }
    catch (Exception ex)
    {
      log.error("Unexpected error waiting for messages.", ex);
    }
  }//waitLSUMessages method

  /**
   * Implemented by the owner of the queue, and each method runs on the MessageQue thread. The BSF
   * and LSU methods come only from their own loop, while AlertMessageReceived,
   * BitMonitorResponseReceived and QueueShutdown can come from either loop.
   */
  public interface MessageQueCallback
  {
    public void BSFcommandMessageReceived(int command);
    public void BSFdataMessageReceived(int command, int data);
    public void BSFmoveDataMessageReceived(int command, float data);
    public void LSUcommandMessageReceived(int command);
    public void LSUdataMessageReceived(int command, int axisid, double data);
    public void AlertMessageReceived(int alert, String message);
    public void BitMonitorResponseReceived(int command, boolean state);
    public void QueueShutdown();
  }
}
