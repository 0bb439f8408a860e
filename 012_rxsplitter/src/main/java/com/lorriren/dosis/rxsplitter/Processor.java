/*
 * Routes queued split prescription requests to dosis machines and sends them over sockets. A timer
 * calls procQueue every 2000 ms: it checks database notifications, reconnects machines, picks a
 * target machine for each pending request and adds the request to an in-memory transmit queue. A
 * second 2000 ms timer runs sendTrx, which sends one queued request at a time over the target
 * machine's socket. Replies arrive in msgReceived, which parses HL7 or pipe-delimited
 * acknowledgements, records the result on the request in flight and clears it so the next one can
 * go. procQueue and sendTrx share the machine list, transmit queue and current request under the
 * Processor monitor. An optional third timer copies site drug lists between connected machines.
 */
package com.lorriren.dosis.rxsplitter;

import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.comm.ClientSocket;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.comm.Io;
import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DbMultiNotifyListener;
import com.lorriren.dosis.util.data.DbUtil;
import com.lorriren.dosis.util.data.DrugInventoryDemand;
import com.lorriren.dosis.util.data.Machine;
import com.lorriren.dosis.util.data.MachineInventory;
import com.lorriren.dosis.util.data.MachineRequest;
import com.lorriren.dosis.util.data.Notify;
import com.lorriren.dosis.util.data.SiteDrug;
import com.lorriren.dosis.util.data.SplitRequest;
import com.lorriren.dosis.util.data.SplitRxUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Implements Io.recMsgCallback so each ClientSocket created here can pass received data to
 * msgReceived; the constructor runs init, so building a Processor starts all of its timers.
 */
public class Processor implements Globals, Io.recMsgCallback {
  /**
   * Notification names registered with the database listener; procQueue checks both on every pass,
   * reloading all machines or syncing drug lists when one has fired.
   */
  private static final String NOTIFY_RELOAD_MACHINES = "reloadmachinelist";
  private static final String NOTIFY_SYNC_DRUGS = "syncsitedrugs";
  private static Logger log;
  private DbMultiNotifyListener listenSplitter;
  private ArrayList<Notify> notifyList;
  /**
   * Both intervals are parsed with Integer.valueOf in init and used as delay and period in
   * milliseconds, so text that is not numeric would throw during construction.
   */
  private String dbPollTime = "2000";
  private String trxPollTime = "2000";
  private Timer rxPollTimer = new Timer();
  private Timer siteDrugSyncTimer = new Timer();
  private SplitRxUtil rxUtil;
  private ArrayList<Machine> dosisList;
  private ArrayList<MachineRequest> transmitQueue;
  /**
   * The one request sent and awaiting a reply; sendTrx sends nothing new while it is set, and a
   * reply, a send failure or the wait timeout clears it.
   */
  private MachineRequest currentReq = null;
  private Timer reqTransmitTimer = new Timer();
  private DbUtil dbUtil;
  /**
   * Counts sendTrx ticks since currentReq was sent: 1 right after a successful send, 0 when no
   * reply is being timed.
   */
  private int waitCounter = 0;
  /**
   * Any value other than "Drug" turns on filtering by traffic type in procQueue; syncType chooses
   * the drug sync period.
   */
  private String splitType = "Drug";
  private String syncType = "None";
  /**
   * Time in milliseconds when a machine database was first seen down; 0 means no outage is being
   * timed. It is static, so every instance shares it.
   */
  private static long inactiveTimeout = 0;
  /**
   * Sockets handed back by machines dropped during a reload, kept so connectNetwork can give them
   * a new address instead of creating new sockets.
   */
  private LinkedBlockingQueue<ClientSocket> netQueue;
  /**
   * Re-entry guards: a tick that finds its flag set returns at once instead of waiting for the
   * monitor. They are plain statics, set and checked outside the synchronized block.
   */
  private static boolean isInProcQueueFunction = false;
  private static boolean isInSendTrxFunction = false;
	 
  public Processor() {
    log = Logger.getLogger(this.getClass()
        .getName());  
    init();
  }
	 
  /**
   * Order matters: the machine list and its connections must exist before the first direct
   * procQueue call, and resetSendingTrx runs before that pass, as it does again after a reload.
   * Only then do the timers start, with their first ticks 2000 ms later.
   */
  private void init() {
    rxUtil = new SplitRxUtil(Main.db.conn);
    dbUtil = new DbUtil(Main.db.conn);
    splitType = dbUtil.getParameterSplit("trxSplitType");
    // An empty parameter falls back to the default; no other check is made, so any non-empty text
    // other than "Drug" turns on traffic filtering.
    if (splitType.length() <= 0) {
      splitType = "Drug";
    }
    syncType = dbUtil.getParameterSplit("siteDrugSyncType");
    if (syncType.length() <= 0) {
      syncType = "None";
    }
    transmitQueue = new ArrayList<MachineRequest>();
    netQueue = new LinkedBlockingQueue<ClientSocket>();
    loadMachineList();
    log.info("Machine List Loaded.");
    setupNotifys();
    
    rxUtil.resetSendingTrx();
	  
    procQueue();
    rxPollTimer.schedule(new TimerTask() {
	public void run() {
	  procQueue();
	}
    }, Integer.valueOf(dbPollTime).intValue(),
    Integer.valueOf(dbPollTime).intValue());
    
    reqTransmitTimer.schedule(new TimerTask() {
	public void run() {
	  sendTrx();
	}
    }, Integer.valueOf(trxPollTime).intValue(),
    Integer.valueOf(trxPollTime).intValue());
    
    setupSiteDrugSyncTimer();
  }
  
  /**
   * Only "Hourly" (3,600,000 ms) and "Daily" (86,400,000 ms) set a period, and the first sync
   * fires 1000 ms after setup; "None", in any letter case, schedules nothing.
   */
  private void setupSiteDrugSyncTimer() {
    int syncInterval = 0;
    if (!syncType.equalsIgnoreCase("None")) {
      if (syncType.equalsIgnoreCase("Hourly")) {
        syncInterval = 60 * 60 * 1000;
      }
      if (syncType.equalsIgnoreCase("Daily")) {
        syncInterval = 60 * 60 * 24 * 1000;
      }
    
      siteDrugSyncTimer.schedule(new TimerTask() {
        public void run() {
          syncSiteDrugs();
        }
      }, 1000, syncInterval);
    }
  }
  
  /**
   * Each active machine with a connected database pushes every site drug it lists onto every other
   * active, connected machine. With three such machines each list goes to two others, six pushes
   * in all. machineList is the same list object as dosisList, not a copy. Because the method is
   * synchronized, it runs from its own timer and also from inside procQueue, which already holds
   * the monitor.
   */
  private synchronized void syncSiteDrugs() {
    log.debug("Synchronizing site drug lists among dosis machines...");
    ArrayList<Machine> machineList = dosisList;
    for (Machine dosis : dosisList) {
      if (dosis.active.equalsIgnoreCase("TRUE")) {
        if (dosis.dbConnectionStatus.equalsIgnoreCase(String.valueOf(Machine.CONNECTION_STATUS_CONNECTED))) {
          ArrayList<SiteDrug> dosisDrugList = dosis.getSiteDrugList();
          for (Machine syncDos : machineList) {
            if (syncDos.active.equalsIgnoreCase("TRUE")) {
              if (syncDos.dbConnectionStatus.equalsIgnoreCase(String.valueOf(Machine.CONNECTION_STATUS_CONNECTED))) {
                // A machine's drugs are never pushed back onto itself.
                if (!syncDos.id.equalsIgnoreCase(dosis.id)) {
                  for (SiteDrug dosisDrug : dosisDrugList) {
                    syncDos.addSiteDrug(dosisDrug);
                  }
                }
              }
            }
          }
        }
      }
    }
    log.debug("Finished Synchronizing site drug lists among all machines.");
  }
  
  private void setupNotifys() {
    notifyList = new ArrayList<Notify>();
    notifyList.add(new Notify(NOTIFY_RELOAD_MACHINES));
    notifyList.add(new Notify(NOTIFY_SYNC_DRUGS));
    try {
      // If the listener cannot be created, the error is logged and construction continues with
      // listenSplitter unset.
      listenSplitter = new DbMultiNotifyListener(Main.db.conn, notifyList);  
    } catch (SQLException ex) {
      log.error("A SQL Exception occurred setting up the splitter notify listeners", ex);
    }
  }
  
  /**
   * Returns true only when the parameter is non-zero and numeric, an outage start has been
   * recorded, and more than that many minutes have passed since then. For example, "5" gives
   * 300,000 ms, so an outage recorded at time T expires once the clock passes T + 300,000. A
   * parameter that is not numeric leaves the result false.
   */
  private boolean isInactiveTimeoutExpired() {
    boolean retval = false;
    String timeoutVal = dbUtil.getParameterSplit("inactiveTimeout");
    if (!timeoutVal.equalsIgnoreCase("0")) {
      if (inactiveTimeout > 0) {
        try {
          int timeout = Integer.valueOf(timeoutVal).intValue() * 1000 * 60; // Minutes
          if ((inactiveTimeout + timeout) < System.currentTimeMillis()) {
            retval = true;
          }          
        } catch (NumberFormatException ex) {
        
        }
      }
    }    
    return retval;
  }
  
  /**
   * An existing socket is always closed first, but the field keeps it, so that same socket is
   * reopened with open() below. Only a machine without a socket takes one from netQueue, or gets a
   * new ClientSocket with this Processor as its receive callback. Every failure path marks the
   * machine not connected and starts its comm timeout, and nothing is tried while that timeout
   * runs.
   */
  private Machine connectNetwork(Machine dosis) {
    if (dosis.cliSock != null) {
      dosis.cliSock.close();
      log.debug("Closing socket connection for " + dosis.machineName);
    }
    if (!dosis.isInCommTimeout()) {
      if (dosis.cliSock == null) {
        try {
          // A pooled socket is preferred; resetAddress points it at this machine's address and
          // port before it is opened.
          if (netQueue.peek() != null) {
            dosis.cliSock = netQueue.poll();
            if (dosis.cliSock == null) {
              dosis.setCommTimeout();
              log.error("Unable to reset socket address for " + dosis.machineName);
              dosis.connectionStatus = String.valueOf(Machine.CONNECTION_STATUS_NOT_CONNECTED);
              return dosis;
            } else {
              if (!dosis.cliSock.resetAddress(dosis.ipAddress, Integer.valueOf(dosis.ipPort))) {
                dosis.setCommTimeout();
                log.error("Unable to reset socket address for " + dosis.machineName);
                dosis.connectionStatus = String.valueOf(Machine.CONNECTION_STATUS_NOT_CONNECTED);
                return dosis;
              }
              log.debug("Reusing client socket connection for " + dosis.machineName);
            }            
          } else {
            // ipPort is parsed here, so a port that is not numeric falls into the catch below and
            // counts as a connection failure.
            dosis.cliSock = new ClientSocket(this, dosis.ipAddress,
                                             Integer.valueOf(dosis.ipPort));
            log.debug("Creating new socket connection for " + dosis.machineName);
          }
        } catch (Exception ex) {
          dosis.setCommTimeout();
          log.error("Error opening client socket connection.", ex);
          dosis.connectionStatus = String.valueOf(Machine.CONNECTION_STATUS_NOT_CONNECTED);
          return dosis;
        }
      }
      if (dosis.cliSock.open()) {
        dosis.connectionStatus = String.valueOf(Machine.CONNECTION_STATUS_CONNECTED);
      } else {
        dosis.connectionStatus = String.valueOf(Machine.CONNECTION_STATUS_NOT_CONNECTED);
        log.debug("Could not connect to socket for " + dosis.machineName + ". Pausing before trying again.");
        dosis.setCommTimeout();
      }
    }
    return dosis;
  }
  
  /**
   * Skipped while the machine is in comm timeout. Otherwise any old connection is closed and a new
   * one is opened to the machine's "dosis" database with the configured credentials. A null
   * connection marks the database not connected and starts the comm timeout.
   */
  private Machine connectDb(Machine dosis) {
    if (!dosis.isInCommTimeout()) {
      try {
        if (dosis.dosisDb != null) {
          dosis.dosisDb.close();  
        }
      } catch (SQLException ex) {
        log.error("Error closing database connection for reconnect.", ex);  
      }    
      dosis.dosisDb = new DbConn("dosis", Main.cfg.dosisSet.getDBUsername(),
                                 Main.cfg.dosisSet.getDBPassword(), dosis.ipAddress,
                                 dosis.dbPort).conn;
      try {
        if (dosis.dosisDb != null) {
          dosis.dbConnectionStatus = String.valueOf(Machine.CONNECTION_STATUS_CONNECTED);
        } else {
          dosis.dbConnectionStatus = String.valueOf(Machine.CONNECTION_STATUS_NOT_CONNECTED); 
          dosis.setCommTimeout();
        }
      } catch (Exception ex) {
        log.error("Error occurred connecting to machine database", ex);  
      }
    }
    return dosis;
  }
  
  /**
   * Closes the database and socket of every active machine, ignoring errors, and puts each into
   * comm timeout. It then sleeps 6.1 s, but only when a machine list exists. Called from
   * procQueue, it holds the monitor the whole time.
   */
  private void closeAllConnections() {
    if (dosisList != null) {
      for (Machine dosis : dosisList) {
        if (dosis.active.equalsIgnoreCase("TRUE")) {
          if (dosis.dosisDb != null) {
            try {
              dosis.dosisDb.close();
            } catch (SQLException ex) {
            
            }
          }
          if (dosis.cliSock != null) {
            try {
              dosis.cliSock.close();
            } catch (Exception ex) {
            
            }
          }
          dosis.setCommTimeout();
        }
      }
      try {
        Thread.sleep(6100L);
      } catch (InterruptedException ex) {
        
      }
    }
  }
  
  /**
   * Before the list is replaced, each old machine's socket is put on netQueue for reuse while
   * entries are removed from the front one by one. Active machines in the new list then get a
   * network connection, plus a database connection where doDbConnect is TRUE, and each one's
   * status is written back.
   */
  private void loadMachineList() {
    if (dosisList != null) {
	  int loopSize = dosisList.size();
      for (int i = 0; i < loopSize; i++) {
        Machine delmach = dosisList.get(0);
        try {
          if (delmach.cliSock != null) {
            netQueue.put(delmach.cliSock);
          }
        } catch (InterruptedException ex) {
          log.error("Could not put socket back on net queue!", ex);
        }
        dosisList.remove(0);
      }
    }
    dosisList = rxUtil.getMachineList();
    // Assigning the result to the loop variable does not change the list; both connect methods
    // return the object they were given, so the list entry already carries the changes.
    for (Machine dosis : dosisList) {
      if (dosis.active.equalsIgnoreCase("TRUE")) {
        dosis = connectNetwork(dosis);
        if (dosis.doDbConnect.equalsIgnoreCase("TRUE")) {
          dosis = connectDb(dosis);
        }
        rxUtil.updateMachineStatus(dosis);
      }
    }      
  }
  
  /**
   * One routing pass. It is skipped entirely while more than 50 requests wait to be transmitted,
   * which also pauses notification checks and reconnects until sendTrx brings the queue down to
   * 50.
   */
  public void procQueue() {
    if (isInProcQueueFunction == false) {
      isInProcQueueFunction = true;
      synchronized(this) {
        // Process Queue
        boolean goNextItem = false;
        boolean allMachinesConnected = true;
        if (transmitQueue != null) {
          if (transmitQueue.size() <= 50) {
            try {
              listenSplitter.checkNotifies();
              // When the reload notification has fired, all connections are closed and rebuilt
              // from a fresh machine list.
              if (listenSplitter.readNotified(NOTIFY_RELOAD_MACHINES)) {
                log.info("Received reload machine list notify. Reloading machine list.");
                closeAllConnections();
                try {
                  // Together with the 6.1 s sleep in closeAllConnections, this holds the monitor
                  // for over a minute. During that time sendTrx blocks; msgReceived does not
                  // take the monitor and works on its own reference to the request in flight.
                  Thread.sleep(61000L);
                } catch (InterruptedException ex) {
                  
                }
                // The new list replaces the old one, so requests still waiting in it are dropped
                // from memory; currentReq is left as it is.
                transmitQueue = new ArrayList<MachineRequest>();
                loadMachineList();
                rxUtil.resetSendingTrx();
              }
              // The drug sync runs inside this pass; syncSiteDrugs can take the monitor again
              // because Java monitors are reentrant.
              if (listenSplitter.readNotified(NOTIFY_SYNC_DRUGS)) {
                log.info("Received sync drugs now notify. Syncing site drug list");
                syncSiteDrugs();
              }
            } catch (SQLException ex) {
              log.error("An Error Occurred trying to check notifications.", ex);
            }
            // Reconnect loop over every machine: network first, then database, each only for an
            // active machine that is not in comm timeout and is marked not connected. The timeout
            // is checked again before the database step because a failed network attempt may just
            // have started it. Status is written for every machine, active or not.
            for (Machine doscon : dosisList) {
              if (!doscon.isInCommTimeout()) {
                if ((doscon.active.equalsIgnoreCase("TRUE")) &&
                    (doscon.connectionStatus.equals(String.valueOf(Machine.CONNECTION_STATUS_NOT_CONNECTED)))) {
                  log.debug("Attempting to reconnect interface for " + doscon.machineName);
                  doscon = connectNetwork(doscon);
                }
              }
              if (!doscon.isInCommTimeout()) {
                if ((doscon.active.equalsIgnoreCase("TRUE")) &&
                    (doscon.dbConnectionStatus.equals(String.valueOf(Machine.CONNECTION_STATUS_NOT_CONNECTED)))) {
                  if (doscon.doDbConnect.equalsIgnoreCase("TRUE")) {
                    log.debug("Attempting to reconnect database for " + doscon.machineName);
                    try {
                      // The old connection is closed first; any exception, including one from a
                      // null connection, is ignored.
                      doscon.dosisDb.close();
                    } catch (Exception ex) {
                    
                    }
                    doscon = connectDb(doscon);
                  }
                }
              }
              rxUtil.updateMachineStatus(doscon);
            }
            ArrayList<SplitRequest> requestQueue = rxUtil.getRequestQueue();
            boolean dbDownlogged = false;
            log.debug("About to process the queue.");
            log.debug("Queue size: " + String.valueOf(requestQueue.size()));
            for(SplitRequest req : requestQueue) {
              // Each request builds its candidates from a copy of dosisList, so the removals below
              // never change the shared machine list.
              ArrayList<Machine> machineList = new ArrayList<Machine>(dosisList);
              Machine target = null;
              MachineInventory bestQue = null;
              boolean sendToPrimary = false;
              // With a split type other than "Drug", cycle-fill requests drop machines whose
              // trafficType is "Daily" and other requests drop "Cycle" machines; machines of any
              // other traffic type stay. The index steps back after each removal so the next
              // element is not skipped.
              if (!splitType.equalsIgnoreCase("Drug")) {
                for (int i = 0; i < machineList.size(); i++) {
                  if (req.isCycleFill) {
                    if (machineList.get(i).trafficType.equalsIgnoreCase("Daily")) {
                      machineList.remove(i);  
                      i--;
                    }                    
                  } else {
                    if (machineList.get(i).trafficType.equalsIgnoreCase("Cycle")) {
                      machineList.remove(i);
                      i--;
                    }                  
                  }
                }
              }
              // Make sure only active machines are considered.
              for (int i = 0; i < machineList.size(); i++) {
                if (!machineList.get(i).active.equalsIgnoreCase("TRUE")) {
                  machineList.remove(i);
                  i--;
                }
              }
              boolean presetTarget = false;
              int excludeMachine = 0;
              // targetMachine holds a machine id. A positive id presets the target, matched only
              // among the filtered active machines, so a preset machine that was filtered out
              // leaves target null. A negative value such as "-3" excludes machine id 3 from the
              // inventory search. Zero or text that is not numeric changes nothing.
              if ((req.targetMachine != null) && (req.targetMachine.length() > 0)) {
                try {
                  if (Integer.valueOf(req.targetMachine).intValue() > 0) {
                    presetTarget = true;
                    if (machineList.size() > 0) {
                      for (Machine dosis : machineList) {
                        if (dosis.id.equalsIgnoreCase(req.targetMachine)) {
                          target = dosis;
                          break;
                        }
                      }
                    }
                  } else {
                    if (Integer.valueOf(req.targetMachine).intValue() < 0) {
                      excludeMachine = Math.abs(Integer.valueOf(req.targetMachine).intValue());
                    }
                  }
                } catch (NumberFormatException ex) {
                
                }
              }
              if (presetTarget == false) {
                if (machineList.size() > 0) {
                  log.debug("Active machine List size: " + String.valueOf(machineList.size()));
                  // A single remaining machine is taken without checking inventory or the
                  // exclusion.
                  if (machineList.size() == 1) {
                    target = machineList.get(0);
                  } else {
                    ArrayList<MachineInventory> candidateList = new ArrayList<MachineInventory>();
                    int reqQty = 0;
                    // An empty or non-numeric quantity leaves reqQty at 0, which sends the request
                    // to the primary machine.
                    if ((req.quantity != null) && (req.quantity.length() > 0)) {
                      try {
                        reqQty = Integer.valueOf(req.quantity).intValue();
                      } catch (NumberFormatException ex) {
                      
                      }
                    }
                    if (reqQty > 0) {
                      if (req.drugNumber != null) {
                        if (req.drugNumber.length() > 0) {
                          for (Machine dosis : machineList) {
                            boolean skipThisMachine = false;
                            if (excludeMachine > 0) {
                              try {
                                if (excludeMachine == Integer.valueOf(dosis.id)) {
                                  skipThisMachine = true;
                                }
                              } catch (NumberFormatException ex) {
                                
                              }
                            }
                            if (skipThisMachine == false) {
                              // checkDrugForFill gives this machine's drugExists, drugInventory,
                              // currentDemand, inCabinet and dbConnDown values; only machines
                              // where the drug exists become candidates.
                              DrugInventoryDemand tmp = dosis.checkDrugForFill(req.drugNumber);
                              if (tmp.drugExists) {
                                MachineInventory newCandidate = new MachineInventory();
                                newCandidate.machine = dosis;
                                newCandidate.drugInventory = tmp;
                                candidateList.add(newCandidate);
                                log.debug("Drug found in machine: " + dosis.machineName + " - Current Inventory: " + tmp.drugInventory
                                    + " - Current Demand: " + tmp.currentDemand);
                              }
                              // A down database starts the outage clock if it is not already
                              // running and clears allMachinesConnected for the rest of this pass.
                              // The status becomes not connected when the connection is null or
                              // fails isConnectionAlive.
                              if (tmp.dbConnDown) {
                                if (inactiveTimeout <= 0) {
                                  inactiveTimeout = System.currentTimeMillis();
                                }
                                allMachinesConnected = false;
                                if (dosis.dosisDb != null) {
                                  if (!rxUtil.isConnectionAlive(dosis.dosisDb)) {
                                    if (dbDownlogged == false) {
                                      log.debug("Database Connection for machine " + dosis.machineName + " is down.");
                                      dbDownlogged = true;                                
                                    }
                                    dosis.dbConnectionStatus = String.valueOf(Machine.CONNECTION_STATUS_NOT_CONNECTED);
                                    rxUtil.updateMachineStatus(dosis);
                                  }
                                } else {
                                  if (dbDownlogged == false) {
                                    log.debug("Database Connection for machine " + dosis.machineName + " is down.");
                                    dbDownlogged = true;                                
                                  }
                                  dosis.dbConnectionStatus = String.valueOf(Machine.CONNECTION_STATUS_NOT_CONNECTED);
                                  rxUtil.updateMachineStatus(dosis);
                                }
                                // With holdTransactionsOnDisconnect TRUE and the outage younger
                                // than the inactiveTimeout minutes, goNextItem is set and the loop
                                // moves on to the next machine. Once the timeout has passed, the
                                // request is routed among the machines that are still connected.
                                if (dbUtil.getParameterSplit("holdTransactionsOnDisconnect").equalsIgnoreCase("TRUE")) {
                                  if (!isInactiveTimeoutExpired()) {
                                    // Hold the item in the queue instead of assigning a target.
                                    target = null;
                                    goNextItem = true;
                                    continue;
                                  } else {
                                    log.debug("Inactive timeout has passed. Will send to what is connected.");                                  
                                  }
                                }
                              }
                            }
                          }
                          // Only candidates with a connected database count. An inCabinet
                          // candidate always beats a best that is not inCabinet, and a candidate
                          // that is not inCabinet never replaces an inCabinet best. Within the
                          // same group, capacity is inventory minus demand, and a candidate
                          // replaces the best only if its capacity exceeds reqQty and either the
                          // best's does not or the best has higher demand. Example with reqQty 10:
                          // best has 15 and 8 (capacity 7), candidate has 30 and 12 (capacity 18),
                          // so the candidate wins.
                          for (MachineInventory candidate : candidateList) {
                            boolean machineAlive = true;
                            if (!candidate.machine.isDbConnected()) {
                              machineAlive = false;
                            }
                            if (machineAlive) {
                              if (bestQue == null) {
                                bestQue = candidate;
                              } else {
                                int bestCap = 0;
                                int curCap = 0;
                                bestCap = (bestQue.drugInventory.drugInventory
                                    - bestQue.drugInventory.currentDemand);
                                curCap = (candidate.drugInventory.drugInventory
                                    - candidate.drugInventory.currentDemand);
                                if (candidate.drugInventory.inCabinet) {
                                	if (!bestQue.drugInventory.inCabinet) {
                                		bestQue = candidate;
                                	} else {
	                                  if (curCap > reqQty) {
	                                    if (bestCap > reqQty) {
	                                      if (bestQue.drugInventory.currentDemand > candidate.drugInventory.currentDemand) {
	                                        bestQue = candidate;
	                                      }
	                                    } else {
	                                      bestQue = candidate;
	                                    }
	                                  }
                                	}
                                } else {
                                	if (!bestQue.drugInventory.inCabinet) {
	                                  if (curCap > reqQty) {
	                                    if (bestCap > reqQty) {
	                                      if (bestQue.drugInventory.currentDemand > candidate.drugInventory.currentDemand) {
	                                        bestQue = candidate;
	                                      }
	                                    } else {
	                                      bestQue = candidate;
	                                    }
	                                  }
                                	}
                                }
                              }
                            }
                          }
                        } else {
                          sendToPrimary = true;
                        }
                      } else {
                        sendToPrimary = true;
                      }
                    } else {
                      sendToPrimary = true;
                    }
                    // While goNextItem is set, no target is chosen here, so target stays null and
                    // the request is only logged as having no target.
                    if (!goNextItem) {
                      // Fallback: the first machine in the filtered list is taken, and each
                      // machine whose primary is TRUE then overrides it, so the last primary in
                      // list order wins. With no primary, the first machine is used. The exclusion
                      // does not apply here.
                      if ((sendToPrimary == true) || (bestQue == null)) {
                        log.debug("No valid target machine found. Sending to primary.");
                        for (Machine dosis : machineList) {
                          if (target == null) {
                            target = dosis;
                          } else {
                            if (dosis.primary.equalsIgnoreCase("TRUE")) {
                              target = dosis;
                            }
                          }
                        }
                      } else {
                        if (bestQue != null) {
                          target = bestQue.machine;
                        }
                      }
                    }
                  }
                }
              }
              // Only a target with a connected socket gets its id saved on the request, status 3
              // and a place at the end of the transmit queue; otherwise a reconnect is tried and
              // the request is not queued in this pass.
              if (target != null) {
                if (target.connectionStatus.equalsIgnoreCase(String.valueOf(Machine.CONNECTION_STATUS_CONNECTED))) {
                  req.status = String.valueOf(3);
                  req.targetMachine = target.id;
                  req.updateTargetMachine();
                  MachineRequest newTrx = new MachineRequest();
                  newTrx.machine = target;
                  newTrx.request = req;
                  transmitQueue.add(newTrx);
                  log.debug("Transaction " + newTrx.request.reqId + " Added to transmit queue.");
                } else {
                  target = connectNetwork(target);
                  rxUtil.updateMachineStatus(target);
                  
                }
              } else {
                log.debug("No target machine found for trx " + req.reqId);
              }
              // The outage clock is reset only while no down database has been seen earlier in
              // this pass.
              if (allMachinesConnected)
                inactiveTimeout = 0;
            }
          }
        }
      }
      // Cleared after the monitor is released; a tick that arrived while the flag was set skipped
      // its pass rather than waiting.
      isInProcQueueFunction = false;
    }
  }
  
  /**
   * Sends at most one request per tick, and only when no reply is awaited. The head of the
   * transmit queue is taken; after a failed send or a disconnected machine it goes back to the
   * end, so other queued requests are tried first. Any exception is caught and logged, which keeps
   * the Timer thread alive, since an exception escaping a TimerTask ends its Timer.
   */
  private void sendTrx() {
    // Process the transmit queue and send
    if (isInSendTrxFunction == false) {
      isInSendTrxFunction = true;
      synchronized(this) {
        try {
          if (currentReq == null) {
            if (transmitQueue != null) {
              if (transmitQueue.size() > 0) {
                currentReq = transmitQueue.get(0);
                log.debug("Current Req is " + currentReq.request.reqId);
                transmitQueue.remove(0);
                if (currentReq.machine.connectionStatus.equalsIgnoreCase(String.valueOf(Machine.CONNECTION_STATUS_CONNECTED))) {
                  log.debug("Sending req " + currentReq.request.reqId);
                  // rawMessage passes through CommHelper.convertToNonPrintableChars before
                  // sending; a true result starts the reply wait.
                  boolean success = currentReq.machine.cliSock.sendMsg(CommHelper
                      .convertToNonPrintableChars(currentReq.request.rawMessage));
                  if (success) {
                    log.debug("Request sent successfully. Id: " + currentReq.request.reqId);
                    waitCounter = 1;
                  } else {
                    currentReq.machine.connectionStatus = String.valueOf(Machine.CONNECTION_STATUS_NOT_CONNECTED);
                    rxUtil.updateMachineStatus(currentReq.machine);
                    log.debug("Target machine disconnected. Put back in queue.");
                    currentReq.machine.setCommTimeout();
                    transmitQueue.add(currentReq);
                    currentReq = null;
                    waitCounter = 0;
                  }
                } else {
                  log.debug("Target machine disconnected. Put back in queue.");
                  // A reconnect is tried here, but even if it succeeds the request waits at the
                  // end of the queue for a later tick.
                  currentReq.machine = connectNetwork(currentReq.machine);
                  rxUtil.updateMachineStatus(currentReq.machine);
                  transmitQueue.add(currentReq);
                  currentReq = null;
                  waitCounter = 0;
                }
              } else {
                log.debug("Transmit queue was empty.");
              }
            } else {
              log.debug("transmitQueue was null.");
            }
          } else {
            log.debug("currentReq was not null.");
            // The reply wait: the counter reaches 32 on the 31st tick after the send, about 62 s
            // at the 2000 ms poll. The machine is then marked not connected, put into comm timeout
            // and the request re-queued at the end. With waitCounter at 0, a set currentReq is
            // never timed out here.
            if (waitCounter > 0) {
              waitCounter++;
              if (waitCounter > 31) {
                log.debug("Target machine timeout. Put back in queue.");
                currentReq.machine.connectionStatus = String.valueOf(Machine.CONNECTION_STATUS_NOT_CONNECTED);
                currentReq.machine.setCommTimeout();
                rxUtil.updateMachineStatus(currentReq.machine);
                transmitQueue.add(currentReq);
                currentReq = null;
                waitCounter = 0;
              }
            }
          }          
        } catch (Exception ex) {
          log.error("Unexpected error sending transactions.", ex);
        }
      }
      isInSendTrxFunction = false;
    }
  }
  
  /**
   * Receive callback from ClientSocket for any machine; a reply is applied to the request in
   * flight whichever machine sent it. Text starting with MSH is read as HL7 and anything else as
   * the file-based format. Either way the request in flight is cleared, even when the reply is
   * malformed. The return value is always an empty string.
   */
  public String msgReceived(String message) {
    String retval = "";
    log.debug("Data received from dosis machine: " + CommHelper.convertFromNonPrintableChars(message));
    // Replies that arrive while nothing is in flight are only logged. This runs on the socket
    // callback thread without the monitor used by sendTrx, so it works on its own reference to the
    // request in flight, which the timer may clear meanwhile.
    MachineRequest req = currentReq;
    if ((req != null) && (message != null) && (message.length() > 0)) {
      // Leading and trailing whitespace is trimmed before the format is detected.
      message = message.trim();
      if (message.startsWith("\n")) {
        message = message.substring(1);
      }
      if (message.startsWith("MSH")) {
        log.debug("HL7 ACK message returned.");
        // HL7 interface ACK message i.e, real message is in the second line being: MSA
        message = message.replace(String.valueOf(Character.toChars(0x0B)), "").replace(String.valueOf(Character.toChars(0x1C)), "");
        String[] args = message.split("\r");
        if (args.length >= 2) {
          String data = args[1];
          log.debug("MSA is:" + CommHelper.convertFromNonPrintableChars(data));
          // In the pipe-split segment, field 1 is the acknowledgement code. "AA" stores field 4,
          // when present, as targetTrxid, stamps timeSent and saves status 4 through
          // updateTransmit; any other code saves status 5 through updateStatus. Example:
          // MSA|AA|x|y|77 stores 77.
          String[] fields = data.split("\\|");
          if (fields.length >= 2) {
            if (fields[1].trim().equalsIgnoreCase("AA")) {
              if (fields.length >= 5) {
                req.request.targetTrxid = fields[4];
              }
              req.request.timeSent = new Date();
              req.request.status = String.valueOf(4);
              req.request.updateTransmit();
            } else {
              log.error("A NACK was received from the target machine. Message: " + data);
              req.request.status = String.valueOf(5);
              req.request.updateStatus();
            }
          } else {
            log.debug("ACK message not formatted properly. Not enough fields.");
          }
        } else {
          log.debug("ACK Message not formatted properly. Not enough segments.");
        }
        currentReq = null;
        waitCounter = 0;
      } else {
        log.debug("File Based ACK message returned.");
        // Otherwise, this is the ack message for file based interface
        if (message.contains("NACK")) {
          log.debug("Message NACKed. Check data to see where issue is.");
          req.request.status = String.valueOf(5);
          req.request.updateStatus();
        } else {
          if (message.startsWith("ACK")) {
            String[] args = message.split("\\|");
            if (args.length >= 2) {
              if (args[1].length() > 0) {
                req.request.targetTrxid = args[1];
              }
              req.request.timeSent = new Date();
              req.request.status = String.valueOf(4);
              req.request.updateTransmit();
            } else {
              log.error("A NACK was received from the target machine. Message: " + message);
              req.request.status = String.valueOf(5);
              req.request.updateStatus();
            }
          } else {
            log.debug("ACK message not formatted properly.");
          }
        }
        // Cleared on every path here, including unrecognized text, so any reply ends the wait for
        // the request in flight.
        currentReq = null;
        waitCounter = 0;
      }
    }
    return retval;
  }
}
