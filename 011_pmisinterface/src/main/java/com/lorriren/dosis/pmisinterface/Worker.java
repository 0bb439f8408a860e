/*
 * Opens every interface configured in the database and routes its traffic. The constructor runs
 * initInterfaces, which builds the shared static DbInterface from Main.db and marks all interfaces
 * closed. It then creates a HostParser and/or HostRelease context for each InterfaceSettings and
 * opens the Io that its conn_type selects, adding it to commList and recording the interface
 * state. Each Io calls back with its context object: msgReceived for inbound text, timerEvent for
 * periodic ticks and the filepoll methods for file events, and the context's class decides which
 * branch runs. closeComm closes every Io in commList and sets all interfaces CLOSED.
 */
package com.lorriren.dosis.pmisinterface;

import com.lorriren.dosis.pmisinterface.data.CommSettings;
import com.lorriren.dosis.pmisinterface.data.DbInterface;
import com.lorriren.dosis.pmisinterface.data.ExtdbToD2db;
import com.lorriren.dosis.pmisinterface.data.InterfaceAction;
import com.lorriren.dosis.pmisinterface.data.InterfaceSettings;
import com.lorriren.dosis.pmisinterface.data.InterfaceState;
import com.lorriren.dosis.pmisinterface.data.InterfaceTask;
import com.lorriren.dosis.pmisinterface.data.PmsRequestAction;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.exception.ParsingException;
import com.lorriren.dosis.pmisinterface.exception.RetrieveException;
import com.lorriren.dosis.pmisinterface.exception.RulesException;
import com.lorriren.dosis.pmisinterface.exception.TranslationException;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.comm.ClientSocket;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.comm.FilePoll;
import com.lorriren.dosis.util.comm.Io;
import com.lorriren.dosis.util.comm.Serial;
import com.lorriren.dosis.util.comm.ServerSocket;
import com.lorriren.dosis.util.comm.TimerClientSocket;
import com.lorriren.dosis.util.comm.TimerIoTask;
import com.lorriren.dosis.util.comm.TimerIoTaskInterface;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * Opens the configured interfaces and handles their messages and events.
 */
public class Worker implements Globals, Io.recMsgCallback, Io.fileEvents, TimerIoTaskInterface
{

  private static final int TEST_POLL_INTERVAL = 1000;
  /**
   * Static but assigned in the constructor, so it is null until the first Worker is built.
   */
  static Logger log;
  /**
   * Supplies the 60-second pause between server-socket retries in initConnection.
   */
  private ThreadUtil ipReleaseWait;
  /**
   * Every Io kept by initConnection; closeComm closes each one. Serial ports and file polls are
   * added whatever open reported, sockets and timer tasks only when open succeeds.
   */
  public ArrayList<Io> commList = new ArrayList<Io>();

  private Timer testPollTimer = new Timer();
  /**
   * Static and created in initInterfaces; closeComm and all callbacks go through it, so they need
   * initInterfaces to have reached an open connection first.
   */
  public static DbInterface dbInterface;
  private boolean bRunning = true;
  private ExtdbToD2db extdb_requests;
  
  // Construcutor
  public Worker()
  {
    log = Logger.getLogger(this.getClass().getName());

    ipReleaseWait = new ThreadUtil();

    try
    {
      // All interfaces are opened inside the constructor, so it returns only after every interface
      // has been tried; errors are logged and the Worker is still handed back to Main.
      startupWorker();      
      
    } catch (Exception ex)
    {
      log.error("Unhandled exception initiating comms.", ex);
    }
  }

  private void resetWorker()
  {
    bRunning = false;
  }

  /**
   * Primary startup of Worker Instance
   */
  private void startupWorker()
  {
    initInterfaces();
  }

  /**
   * Close the communications ports
   */
  public void closeComm()
  {    
    if (!commList.isEmpty())
    {
      for (int i = 0; i < commList.size(); i++)
      {
        commList.get(i).close();
      }
    }
    try
    {
      // Runs even when commList is empty, setting every interface CLOSED with a success-disconnect
      // action.
      dbInterface.setAllInterfaceState(InterfaceState.CLOSED,InterfaceAction.INTERFACE_SUCCESS_DISCONNECT,"Closed");
    } catch (DbParserSQLException ex)
    {
      log.error("Failed to set interface to CLOSED", ex);
    }
  }

  public void initInterfaces()
  {
    try
    {
      // Main constructs a Worker only when db.conn is non-null, so this check catches a connection
      // that has since closed.
      if (!Main.db.conn.isClosed())
      {
          // This instance becomes the static DbInterface used by every callback for the life of
          // the process.
          dbInterface = new DbInterface(Main.db);
            
          // set all the interfaces back to CLOSED
          dbInterface.setAllInterfacesClosed();
          
          // Set once any settings row is seen, even one whose initialization threw, so the error
          // below reports only an empty interface table.
          boolean b_interface = false;

        // create the interface
        // -------------------------------------------------------------
        // Interface queries to load table of pms.Interfaces for use
        // -------------------------------------------------------------
        for (InterfaceSettings interfaceSetting :dbInterface.getInterfaceSettings())
        {
          try
          {
            // Parser and SQL errors are caught per interface so one bad row does not stop the
            // rest; any other exception from initInterface ends the loop and reaches the
            // constructor's catch.
            initInterface(interfaceSetting);
          } catch (DbParserSQLException ex)
          {
            log.error("DbParserSQLException occurred initializing interface " + interfaceSetting.interface_name + ": " + ex.getMessage(),ex);
          } catch (ParsingException ex)
          {
            log.error("ParsingException occurred initializing interface " + interfaceSetting.interface_name + ": " + ex.getMessage(),ex);
          }
            b_interface = true;
        }
        
        if (!b_interface)
          log.error("There are no interfaces installed for the PmisInterface program. See pms.interfaces.");
          
      } else
      {
        log.error("Database connection not available. Closed for unknown reasons");
      }

    } catch (ParseException ex)
    {
      // These catches cover errors thrown outside the per-interface catch, such as from the
      // connection check, setAllInterfacesClosed or getInterfaceSettings, and they abandon the
      // remaining interfaces.
      log.error("ParseException occurred during interface initialization:" + ex.getMessage(),ex);
    } catch (DbParserSQLException ex)
    {
      log.error("DbParserSQLException occurred during interface initialization: " + ex.getMessage(),ex);
    } catch (SQLException ex)
    {
      log.error("SQLException occurred during interface initialization: " + ex.getMessage(),ex);
    }

  }

 

  /**
   * A positive parse_release_type_id switches on that side, so one interface can have a parser, a
   * release, both or neither, and each side gets its own connection from its own comm settings.
   */
  public void initInterface(InterfaceSettings interfaceSettings) throws DbParserSQLException, ParsingException
  { 
   
    // -------------------------------------------------------------
    // Create the parser and release objects if configured
    // -------------------------------------------------------------
    if (interfaceSettings.getParserCommsettings().parse_release_type_id > 0)
    {
        // The context object is handed to the Io and comes back in every callback, which is how
        // msgReceived and timerEvent tell a parser from a release.
        Object ioContext = new HostParser(interfaceSettings, Main.cfg.dosisSet);
        initConnection(interfaceSettings, ioContext, InterfaceTask.PARSE);
    }
    if (interfaceSettings.getReleaseCommsettings().parse_release_type_id > 0)
    {
        Object ioContext = new HostRelease(interfaceSettings,Main.cfg.dosisSet);
        initConnection(interfaceSettings, ioContext, InterfaceTask.RELEASE);
    }
    
  }

  /**
   * Chooses the Io class from conn_type and then client_server; string switches are
   * case-sensitive, so any other spelling falls to the default branch. Only the server case
   * retries a failed open.
   */
  public void initConnection(InterfaceSettings interfaceSettings,Object ioContext, InterfaceTask interface_task) throws DbParserSQLException
  {
    CommSettings commSettings = interfaceSettings.getCommsettings(interface_task);
    // With a port that never frees up, the server gets four open attempts and three 60-second
    // pauses, about three minutes, before it is marked INACTIVE.
    int retries = 3;

        switch (commSettings.conn_type)
        {
          // ---------------------------------------------
          // NETWORK connection (Server/Client)
          // ---------------------------------------------
          case "NETWORK":

            // Set before either socket is built, so the row shows the interface waiting while the
            // open runs.
            dbInterface.setInterfaceState(interfaceSettings.id, InterfaceState.WAITING_SOCKET);

            switch (commSettings.client_server)
            {
              // **SERVER CONNECTION**
              case "SERVER":
                log.debug("Socket Server for interface: " + interfaceSettings.interface_name);
                ServerSocket svr;
                // Framing priority: a positive headerLength wins, then a positive messageLength,
                // otherwise the delimiter and buffer markers; e.g. headerLength 0 and
                // messageLength 256 gives fixed records of length 256.
                if (commSettings.headerLength > 0)
                {
                  // HL7 Message
                  svr = new ServerSocket(ioContext, this, commSettings.ipPort, true, commSettings.headerLength);
                }
                else if (commSettings.messageLength > 0) // Fixed record length
                  svr = new ServerSocket(ioContext, this, commSettings.ipPort, commSettings.messageLength);
                else
                {
                    svr = new ServerSocket(ioContext, this, commSettings.ipPort, 
                                           commSettings.decodeLineDelimiter, 
                                           commSettings.encodeLineDelimiter,
                                           commSettings.bufferStart,
                                           commSettings.bufferEnd, 
                                           commSettings.serverEOM,
                                           commSettings.charEncoding);
                    
                }

                svr.setIp_read_idle(commSettings.ip_read_idle);

                  // create the server socket.
                while (svr.open() == false && retries > 0)
                {
                  // The socket is closed before each retry, and the pause gives the operating
                  // system time to release the address.
                  svr.close();
                  log.error("Socket error. Pausing for release of address and retrying.");
                  retries--;
                  ipReleaseWait.myPause(60000);
                }

                // The final state comes from isServerConnected, not from the last open call.
                if (svr.isServerConnected())
                {
                  commList.add(svr);

                  dbInterface.setInterfaceState(interfaceSettings.id, InterfaceState.READY);
                  dbInterface.addInterfaceAction(interfaceSettings.id, InterfaceAction.INTERFACE_SUCCESS_LISTENING, "Listening on port..." + commSettings.ipPort);
                }
                else
                {

                  log.error("Unable to open service socket on port " + commSettings.ipPort);
                  dbInterface.setInterfaceState(interfaceSettings.id, InterfaceState.INACTIVE);
                  dbInterface.addInterfaceAction(interfaceSettings.id, InterfaceAction.INTERFACE_FAIL_CANT_LISTEN, "Unable to open socket-service on port:" + commSettings.ipPort);
                }

                break;

              // **CLIENT CONNECTION**
              case "CLIENT":
                // This Worker is passed twice, as message callback and as timer handler. An empty
                // bufferEnd makes the decode line delimiter the terminator, and the interval is
                // converted from seconds, e.g. 30 becomes 30000 ms.
                TimerClientSocket cli = new TimerClientSocket(ioContext, this, this,
                  commSettings.ipAddress,commSettings.ipPort, 
                  commSettings.bufferEnd.isEmpty() ? commSettings.decodeLineDelimiter  : commSettings.bufferEnd, 
                  commSettings.clientEOM,commSettings.client_timeout_event_interval * 1000);

                // The client is kept only if this single open succeeds; there is no retry loop as
                // for the server.
                if (cli.open())
                {
                  commList.add(cli);
                  dbInterface.setInterfaceState(interfaceSettings.id, InterfaceState.READY);
                } else{
                  dbInterface.setInterfaceState(interfaceSettings.id, InterfaceState.INACTIVE);
                }
                break;
            }
            // A client_server value other than SERVER or CLIENT matches neither case, leaving the
            // state at WAITING_SOCKET.
            break;

          // ---------------------------------------------
          // SERIAL CONNECTION
          // ---------------------------------------------
          case "SERIAL_TTY":

            Serial comm = new Serial(ioContext, this, commSettings.serialPort, commSettings.baudRate, commSettings.dataBits, commSettings.stopBits, commSettings.parity, commSettings.decodeLineDelimiter, commSettings.flowControl);
            // State follows the open result, but the port is kept in commList either way, so
            // closeComm still closes it.
            dbInterface.setInterfaceState(interfaceSettings.id, comm.open() ? InterfaceState.READY : InterfaceState.INACTIVE);
            commList.add(comm);
            break;

          // ---------------------------------------------
          // LOCAL_FILE  & REMOTE_FILE Connections handled the same
          // ---------------------------------------------
          case "LOCAL_FILE":
          case "REMOTE_FILE":

            dbInterface.setInterfaceState(interfaceSettings.id, InterfaceState.WAITING_FILE_SHARE);
            FilePoll poll = new FilePoll(ioContext, this, 
                                         commSettings.directory, 
                                         commSettings.fileExtension, 
                                         commSettings.pollInterval, 
                                         commSettings.bufferStart, 
                                         commSettings.bufferEnd, 
                                         commSettings.decodeLineDelimiter,
                                         commSettings.xmlEncoding);

            poll.setCharsetName(commSettings.charEncoding);
            poll.setSendEOFMarker(commSettings.sendEOFMarker);
            poll.setFileHeaderStartsWith(commSettings.startOfHeader);
            poll.setFileEventHandler(this);

            // The open result is ignored and the state becomes READY regardless; directory events
            // arrive later through the filepoll callbacks.
            poll.open();
            dbInterface.setInterfaceState(interfaceSettings.id, InterfaceState.READY);
            commList.add(poll);
            break;

          // ---------------------------------------------
          // MS_SQL Connection
          // ---------------------------------------------
          case "MS_SQL":
            // Uses the same seconds-to-milliseconds conversion as the client socket; ticks reach
            // timerEvent with this task's context.
            TimerIoTask timerTask = new TimerIoTask(ioContext, this, commSettings.ipAddress, commSettings.ipPort, commSettings.client_timeout_event_interval * 1000);
            if (timerTask.open())
            {
              commList.add(timerTask);
              dbInterface.setInterfaceState(interfaceSettings.id, InterfaceState.READY);
            } else{
              dbInterface.setInterfaceState(interfaceSettings.id, InterfaceState.INACTIVE);
            }
            break;

          // ---------------------------------------------
          // REST connection type
          // ---------------------------------------------
          case "REST":
            // No Io is created, so the interface keeps the CLOSED state set at startup.
            break;

          default:
            // Nothing is opened and no state is written for an unknown type.
            log.error("Unsupported pms.interfaces.conn_type: '" + commSettings.conn_type + "'");
            
        }  // switch conn type
  
  }


  // **Callback from the timer Event.**
  //  Handles both HostParser and HostRelease contexts.
  @Override
  public boolean timerEvent(ClientSocket clientSocket, Object ioContext, String payload)
  {
      // Stays false for an unknown context.
      boolean all_ok = false;

      // Only DbParserSQLException is caught here; any other exception leaves the method to the
      // timer's caller.
      try
      {
        // Handle the HostParser messages
        if (ioContext instanceof HostParser)
        {
          // Only a FUNCTION parser fetches its requests on the tick; the other parsers get theirs
          // from the host, and their hasRequestMessage() is always true.
          if ("FUNCTION".equals(((HostParser)ioContext).getDbParser().getSoftware_parser_type()))
          {
            log.debug("It's a HostParser TimerEvent Message, pass it on to message processing.");
            // The tick payload is processed once and then again for as long as the parser still
            // reports a request message, so several pending requests can be handled in one tick.
            msgReceived(ioContext,payload);
            while (((HostParser)ioContext).hasRequestMessage())
              msgReceived(ioContext,payload);
          }
          // A client socket is reopened only when its connection is gone.
          all_ok = (clientSocket == null) || clientSocket.isClientConnected();
        }
        else if (ioContext instanceof HostRelease) // Handle the HostRelease messages
        {
          HostRelease hostRelease = (HostRelease)ioContext;
          // outgoing messages only
          if (clientSocket != null)
          {
            // A null or empty release message means nothing to send and still counts as success,
            // as does the checkReleases path below.
            String msg = hostRelease.getReleaseMessage(payload);

            if (msg!=null && !msg.isEmpty() )
            {
              log.info("hostRelease.getReleaseMessage returned:" + msg);
              // Send the core Message
              all_ok = clientSocket.sendMsg(CommHelper.convertToNonPrintableChars(msg));
              log.info("hostRelease clientSocket.sendMsg returned:" + all_ok);
            }
            else
              all_ok = true;
          } 
          else // no client socket: check the releases directly
          {
            hostRelease.checkReleases(payload);
            all_ok = true;
          }
          
        }
        else
        {
          log.error("Context Obect:<"+ioContext.getClass().getName()+ "> passed in timerEvent callback IS NOT a <HostRelease>");
        }
      } catch (DbParserSQLException ex)
      {
        log.error(null, ex);
      }
    
    return all_ok;

  }

  /**
   * Returns the text to send back to the sender: empty for nothing, an ACK on success, a NACK on
   * failure. For a parser, incConsecutiveExceptions is called before parsing,
   * decConsecutiveExceptions only for an ACK-only message and clrConsecutiveExceptions only after
   * full success. The catch paths call none of them.
   */
  @Override
  public String msgReceived(Object iocontext, String msg)
  {
    // Records whether commitParsed already ran, so the error paths commit a message once and not
    // twice.
    boolean parsed_committed = false;
    HostParser hostParser = null;
    
    // Empty messages are dropped before the context is checked, with an empty reply.
    if (msg.isEmpty())
    {
      log.debug("0-Empty Message Received: ");
      return "";
    }
    log.debug("0-Message Received:");

    try
    {
    // Handle the HostParser messages
      if (iocontext instanceof HostParser) 
      {
        log.debug("1-It's a HostParser Message");
  
        hostParser = (HostParser)iocontext;

        try
        {
          // While this holds, messages are refused. The alert, state and action rows are written
          // only while hasLoggedException() is false. Each call then sleeps 60 seconds, blocking
          // the Io thread that delivered it, before returning an empty reply.
          if (hostParser.isMaxConsecutiveExceptions())
          {
           if (hostParser.hasLoggedException() == false)
            {
              dbInterface.addInterfaceAction(hostParser.getInterface_id(),InterfaceAction.INTERFACE_FAIL_EXCEPTION_MAX, "Interface has encountered "+hostParser.getMaxConsecutiveExceptions()+" Consecutive Exceptions. Disabling Interface.");
              dbInterface.setInterfaceState(hostParser.getInterface_id(),InterfaceState.MAX_CONSECUTIVE_EXCEPTIONS);
              dbInterface.insertAlert(hostParser.getInterface_id(),"PMIS_MAX_CONSECUTIVE_EXCEPTIONS","MAX_CONSECUTIVE_EXCEPTIONS: "+hostParser.getMaxConsecutiveExceptions());
            }
            log.info("Max Exceptions have occurred on the interface. No longer Servicing Request!!! Requires reboot");
            try
            {
              Thread.sleep(60000);
              return "";
            } catch (InterruptedException ex)
            {
              return "";
            }
          }

          // **skip parsing on EOF**
          boolean isEOF = msg.equals("<<<EOF>>>");

          // The EOF marker skips parsing but still reaches checkToPost and translate with the EOF
          // flag set.
          if (!isEOF)
          {
            // we're processing ...
            hostParser.incConsecutiveExceptions();
                        
            // Parse, Save parse data to tables: dbParser
            hostParser.parseMessage(msg);
            
            // no message to process, i.e. it's an ACK
            if (!hostParser.hasRequestMessage())
            {
              // An ACK-only message undoes the increment and gets no reply.
              log.debug("No Request Messages.");
              // no exception occurred.
              hostParser.decConsecutiveExceptions();
              return "";
            }
            else
            {
              log.debug("2-Parsed OK");
            }

            if (hostParser.isMessageAccepted())
            {
                log.debug("PMIS Message Data Accepted:");
                
                // Committed before retrieval and rules so that, if either throws, the catch blocks
                // see parsed_committed and do not commit again.
                hostParser.commitParsed();
                parsed_committed = true;
                log.debug("3-commitParsed OK");
                 

                // retrieveData and applyRules run only for an accepted message, in this order, and
                // either may throw to its matching catch below.
                hostParser.retrieveData();
                log.debug("4-retrieveData OK");
                
                hostParser.applyRules();
                log.debug("5-applyRules OK");

                // add action that we posted to WOrders
                hostParser.getDbParser().addRequestAction(PmsRequestAction.REQUEST_SUCCESS_POST_REQUEST,"");
            }
            else
            {
                // A rejected message is not committed here, yet it still goes through checkToPost
                // and translate below.
                log.debug("PMIS Message Data Not Accepted:"+CommHelper.convertFromNonPrintableChars(hostParser.getRaw_message()));
            }
          }
          
          // Check if time to post to orders, timeout or EOM
          hostParser.checkToPost(msg.equals("<<<EOF>>>"));
          log.debug("6-checkToPost OK");
          // The received workflow is updated only when translate returns true.
          boolean did_create_workorder = hostParser.translate(isEOF);
          
          if (did_create_workorder)
            hostParser.updateReceivedRxWorkflow();
          
          // no exception occurred.
          hostParser.clrConsecutiveExceptions();
          
          // Return the ACK on successful processing
          return hostParser.ack();  

        } catch (ParsingException ex)
        {
          // Every catch below commits the parse if not yet done, updates the RECEIVED workflow,
          // records a request action with the exception message and returns a NACK (nackBadMsg
          // only for a parse error). If commitParsed throws DbParserSQLException here, it escapes
          // to the outer catch, and the code after that tries the commit once more.
          log.error("PMIS Message Data ParsingException:"+CommHelper.convertFromNonPrintableChars(msg));
          log.error(ex);
          if (!parsed_committed) hostParser.commitParsed();
          hostParser.updateReceivedRxWorkflow(); // update the RECEIVED xactn only
          hostParser.getDbParser().addRequestAction(PmsRequestAction.REQUEST_FAIL_PARSE_BAD, ex.getMessage());
          return hostParser.nackBadMsg();
          
        } catch (RetrieveException ex) {
          log.error("3-RetrieveException", ex);
          if (!parsed_committed) hostParser.commitParsed();
          hostParser.updateReceivedRxWorkflow(); // update the RECEIVED xactn only
          hostParser.getDbParser().addRequestAction(PmsRequestAction.REQUEST_FAIL_RETRIEVE_DATA, ex.getMessage());
          return hostParser.nack();
          
        } catch (TranslationException ex) {
          log.error("4-TranslationException", ex);
          if (!parsed_committed) hostParser.commitParsed();
          hostParser.updateReceivedRxWorkflow(); // update the RECEIVED xactn only
          hostParser.getDbParser().addRequestAction(PmsRequestAction.REQUEST_FAIL_POSTING_TO_ORDERS, ex.getMessage());
          return hostParser.nack();

        } catch (RulesException ex) {
          log.error("5-RulesException", ex);
          if (!parsed_committed) hostParser.commitParsed();
          hostParser.updateReceivedRxWorkflow(); // update the RECEIVED xactn only
          hostParser.getDbParser().addRequestAction(PmsRequestAction.REQUEST_FAIL_POSTING_TO_ORDERS, ex.getMessage());
          return hostParser.nack();

        } catch (DbParserSQLException ex) {
          log.error("5-DbParserSQLException", ex);
          if (!parsed_committed) hostParser.commitParsed();
          hostParser.updateReceivedRxWorkflow(); // update the RECEIVED xactn only

          hostParser.getDbParser().addRequestAction(PmsRequestAction.REQUEST_FAIL_POSTING_TO_ORDERS, ex.getMessage());
          return hostParser.nack();

        } catch (Exception ex) {
          log.error("5-Exception", ex);
          if (!parsed_committed) hostParser.commitParsed();
          hostParser.updateReceivedRxWorkflow(); // update the RECEIVED xactn only
          hostParser.getDbParser().addRequestAction(PmsRequestAction.REQUEST_FAIL_POSTING_TO_ORDERS, ex.getMessage());
          return hostParser.nack();
          
        }

      }
      else if (iocontext instanceof HostRelease) // Handle the HostRelease messages
      {
        log.debug("1-It's a HostRelease Response Message (ACK/NACK)");

        HostRelease hostRelease = (HostRelease)iocontext;
        // A release context receives the host's ACK or NACK; whatever parseMessage returns becomes
        // the reply.
        return hostRelease.parseMessage(msg);
        
      } else {
        // hostParser is still null here, so the method ends with an empty reply.
        log.error("Context Obect:<"+iocontext.getClass().getName()+ "> passed in callback IS NOT a <HostParser> nor <HostRelease> Class:"+iocontext.getClass().getName());
      }

    } catch (DbParserSQLException ex)
    {
      log.error(null, ex);
    }
    
    // an error occurred while handling a HostParser message: commit what was parsed and NACK
    if (hostParser != null)
    {
      // update the status of the message 
      if (!parsed_committed)
        try
        {
          hostParser.commitParsed();
        } catch (DbParserSQLException ex)
        {
            log.error("Exception while commitParsed() during Exception", ex);
        }
      // Reached with a parser only through the outer catch, since every path inside the parser
      // branch returns; the reply is then a NACK.
      return hostParser.nack();
    }
    else
      return "";
    
  }

   /** Begin Process directory */
  @Override
  public void filepollPollingDir(Object ioContext, String info)
  {
    // The file callbacks record actions only for a HostParser context.
    if (!(ioContext instanceof HostParser))
      return;
    dbInterface.addInterfaceAction(((HostParser)ioContext).getInterface_id(), InterfaceAction.INTERFACE_SUCCESS_POLLING_DIR,info);
  }

  @Override
  public void filepollOpenedFile(Object ioContext, String info)
  {
    if (!(ioContext instanceof HostParser))
      return;
    dbInterface.addInterfaceAction(((HostParser)ioContext).getInterface_id(), InterfaceAction.INTERFACE_SUCCESS_FILE_OPEN,info);
    // Opening a file moves the interface to PROCESSING, and filepollClosedFile moves it back to
    // READY.
    dbInterface.setInterfaceState(((HostParser)ioContext).getInterface_id(),InterfaceState.PROCESSING);
  }

  @Override
  public void filepollReadFile(Object ioContext, String info)
  {
      // Any call throws UnsupportedOperationException back into the FilePoll that raised the
      // event; the same holds for the error and stopped-polling callbacks below.
      throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void filepollClosedFile(Object ioContext, String info)
  {
    if (!(ioContext instanceof HostParser))
      return;
    dbInterface.addInterfaceAction(((HostParser)ioContext).getInterface_id(), InterfaceAction.INTERFACE_SUCCESS_FILE_CLOSED,info);
    dbInterface.setInterfaceState(((HostParser)ioContext).getInterface_id(),InterfaceState.READY);
  }

  @Override
  public void filepollErrorFile(Object ioContext, String info)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void filepollErrorDir(Object ioContext, String info)
  {
      throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void filepollStoppedPollingDir(Object ioContext, String info)
  {
      throw new UnsupportedOperationException("Not supported yet.");
  }
}
