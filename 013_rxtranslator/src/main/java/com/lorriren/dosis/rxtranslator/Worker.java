/*
 * Handles the message side of RxTranslator. It opens each configured channel (TCP server or
 * client, serial port or file poll), passing itself as the receive callback, and hands each
 * received message to a parser. The parser is loaded by class name or compiled at runtime from the
 * configured source directory. Before every message or test request it asks Config whether the
 * base file changed and, if so, reloads the properties and rebuilds the parser. A timer polls a
 * database notification channel every second to run parser tests, and sendMsgToAll pushes outbound
 * text to the client and serial channels.
 */
package com.lorriren.dosis.rxtranslator;

import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.rxtranslator.parser.Parser;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.comm.ClientSocket;
import com.lorriren.dosis.util.comm.FilePoll;
import com.lorriren.dosis.util.comm.Io;
import com.lorriren.dosis.util.comm.Serial;
import com.lorriren.dosis.util.comm.ServerSocket;
import com.lorriren.dosis.util.data.CommSettings;
import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DbListener;
import com.lorriren.dosis.util.data.DbUtil;
import com.lorriren.dosis.util.dynacode.DynaCode;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class Worker implements Globals, Io.recMsgCallback {

    private static final int TEST_POLL_INTERVAL = 1000;
    private static final int QUEUE_CHECK_INTERVAL = 1000;
    //Utilities
    static Logger log;
    Parser msgParser;
    private DbListener listenTestMessage;
    private SharedMem sharedMem;
    private ThreadUtil concur;
    public DbUtil util;
    public DbUtil queueUtil;
    /**
     * A TCP server that never bound is left out; client, serial and file-poll channels are added
     * whatever open did.
     */
    public ArrayList<Io> commList = new ArrayList<Io>();
    private Timer testPollTimer = new Timer();
    private Timer queueCheckTimer = new Timer();
    private boolean doingQueueCheck = false;
    private int emptyQueueCtr = 0;

    /**
     * Creates a new instance of worker
     */
    public Worker() {
        log = Logger.getLogger(getClass().getName());

        concur = new ThreadUtil();
        Main.testMsgConn = new DbConn(Main.cfg.dosisSet.getDBName(), Main.cfg.dosisSet.getDBUsername(), Main.cfg.dosisSet.getDBPassword());

        try {
            // Listens on the main connection for the parsertest notification that checkNotify
            // polls; on failure the shared main connection is replaced.
            listenTestMessage = new DbListener(Main.db.conn, "parsertest");
        } catch (SQLException sqlex) {
            log.error("An Error occurred setting up the Database Listeners.", sqlex);
            Main.resetDbConn();
        }

        String secDBAddress = Main.cfg.getSecondaryDBAddress();

        // Any address containing NONE disables the secondary database, leaving Main.secDb null.
        if (!secDBAddress.contains("NONE")) {
            log.info("Opening connection to secondary remote database.");
            Main.secDb = new DbConn(Main.cfg.dosisSet.getDBName(), Main.cfg.dosisSet.getDBUsername(), Main.cfg.dosisSet.getDBPassword(), secDBAddress, Main.cfg.getSecondaryDBPort());
        }

        if (!Main.standalone) {
            sharedMem = new SharedMem(4, false);
        }

        try {
            startupWorker();
        } catch (Exception ex) {
            log.error("Unhandled exception initiating comms.", ex);
        }

        if (!Main.standalone) {
            // Sent only after startupWorker returns, so the supervisor is signalled once channels
            // and parser are set up, even if channel setup logged errors.
            sharedMem.sendInitializedSignal(Main.superMonPid);
        }

        // First run after one second, then every second, on the Timer's background thread.
        testPollTimer.schedule(new TimerTask() { @Override
        public void run() {
            checkNotify();
        } }, TEST_POLL_INTERVAL, TEST_POLL_INTERVAL);
    }

    private void resetWorker() {
        //Obtain the proxy instance
        msgParser = null;
        // Only properties and parser are refreshed; channels already in commList keep the settings
        // read at startup.
        Main.cfg.reloadProperties();
        msgParser = getParser();
    }

    /**
     * startupWorker, starts worker process
     */
    private void startupWorker() {
        // Channels open before the parser exists, so a message arriving in between finds msgParser
        // null, is logged and is answered with an empty string.
        initComm();

        //Obtain the proxy instance
        msgParser = getParser();
    }

    /**
     * checkNotify, check for db notification. Used for test message processing.
     */
    private void checkNotify() {
        try {
            if (listenTestMessage.checkNotify()) {
                log.info("Received parsertest notify. Sending test message to parser.");

                // A changed config is applied first so the test runs against the current parser.
                if (Main.cfg.isChanged()) {
                    resetWorker();
                }

                if (msgParser != null) {
                    msgParser.processTestMessage();
                } else {
                    log.error("No parser loaded. Check parser file for errors.");
                }
            }
        } catch (SQLException ex) {
            log.error("A database error occurred trying to check for test message notifies.", ex);
            // Recovery replaces the shared main connection and registers a new listener on it,
            // since the old listener belongs to the replaced connection.
            Main.resetDbConn();
            try {
                listenTestMessage = new DbListener(Main.db.conn, "parsertest");
            } catch (SQLException sqlex) {
                log.error("An Error occurred setting up the Database Listeners.", sqlex);
            }
        }
    }

    public void closeComm() {
        if (!commList.isEmpty()) {
            for (int i = 0; i < commList.size(); i++) {
                commList.get(i).close();
            }
        }
    }

    public void initComm() {
        try {
            // Channel setup is skipped entirely when the main connection is closed; util is bound
            // to the connection current at this moment.
            if (!Main.db.conn.isClosed()) {
                util = new DbUtil(Main.db.conn);
                ArrayList<CommSettings> comSet = Main.cfg.getCommSettings();

                for (int i = 0; i < comSet.size(); i++) {
                    // Reset for each channel, so every server socket gets its own three retries.
                    int retries = 3;
                    switch (comSet.get(i).commType) {
                    case 1: // TCP
                        //Check if Client or Server
                        if (comSet.get(i).socketDirection == 1) {
                            ServerSocket svr;
                            // Framing is chosen in priority order: a TRUE prefixed-string flag
                            // uses headerLength, then a non-empty messageLength gives fixed-length
                            // messages, then a non-DEFAULT encoding, else terminator plus buffer
                            // delimiters; length values must parse as integers.
                            if (comSet.get(i).prefixedString.equalsIgnoreCase("TRUE")) {
                                svr = new ServerSocket(this, comSet.get(i).ipPort, true, Integer.valueOf(comSet.get(i).headerLength).intValue());
                            } else if (comSet.get(i).messageLength.length() > 0) {
                                svr = new ServerSocket(this, comSet.get(i).ipPort, Integer.valueOf(comSet.get(i).messageLength).intValue());
                            } else if (!(comSet.get(i).charEncoding.equals("DEFAULT"))) {
                                //Non-default character set encoding
                                svr = new ServerSocket(this, comSet.get(i).ipPort, comSet.get(i).messageTerminator, comSet.get(i).charEncoding);
                            } else { //use message terminator with buffer start and end delimiters
                                svr = new ServerSocket(this, comSet.get(i).ipPort, comSet.get(i).messageTerminator, comSet.get(i).bufferStart, comSet.get(i).bufferEnd);
                            }

                            //Retry opening until the port is free
                            while (!(svr.open()) && (retries > 0)) {
                                // Each failed attempt closes the socket before pausing; with three
                                // retries there are at most four open attempts and three 60-second
                                // pauses, all inside the Worker constructor.
                                svr.close();
                                log.error("Socket error. Pausing for release of address and retrying.");
                                retries--;
                                concur.myPause(60000);
                            }

                            if (svr.isServerConnected()) {
                                commList.add(svr);
                            }else{
                                log.error("Unable to open service socket on port "+comSet.get(i).ipPort);
                            }
                        } else if (comSet.get(i).socketDirection == 2) {
                            ClientSocket cli = new ClientSocket(this, comSet.get(i).ipAddress, comSet.get(i).ipPort, comSet.get(i).messageTerminator);
                            cli.open();
                            commList.add(cli);
                        }
                        break;

                    case 2: // Serial
                        Serial comm = new Serial(this, comSet.get(i).serialPort, comSet.get(i).baudRate, comSet.get(i).dataBits, comSet.get(i).stopBits, comSet.get(i).parity, comSet.get(i).messageTerminator);
                        comm.open();
                        commList.add(comm);
                        break;

                    case 3: // File Poll
                        FilePoll poll = new FilePoll(this, comSet.get(i).directory, comSet.get(i).fileExtension, comSet.get(i).pollInterval, comSet.get(i).xmlEncoding, comSet.get(i).autofsMount, comSet.get(i).sendSingleRecord, comSet.get(i).sendEOFMarker);

                        // The archive path is one global setting shared by all file-poll channels
                        // and is set before open.
                        poll.setArchivePath(Main.cfg.getArchiveDir());

                        poll.open();
                        commList.add(poll);
                        break;
                    default:

                        break;
                    }
                }
            } else {
                log.error("Database connection not available.");
            }
        } catch (SQLException sex) {
            log.error("SQL Error occurred", sex);
        }
    }

    /**
     * msgReceived, act on received message
     */
    public String msgReceived(String msg) {
        // Returned to the channel that called in; stays empty when no parser is loaded or
        // processing throws.
        String retMsg = "";
        try {
            log.info("Message Received: " + msg);

            if (Main.cfg.isChanged()) {
                resetWorker();
            }

            if (msgParser != null) {
                // testMode is fixed at startup from the Testing Mode setting and a config reload
                // does not change it.
                retMsg = msgParser.processMessage(msg, Main.testMode);
            } else {
                log.error("No parser loaded. Check parser file for errors.");
            }

        } catch (Exception ex) {
            log.error("Unexpected error.", ex);
        }
        return retMsg;
    }

    private static Parser getParser() {
        //If there is a debug parser class instantiate it and return
        if (Main.debugParser.length() > 0) {
            Class prsr = null;

            try {
                prsr = Class.forName(Main.debugParser);
            } catch (ClassNotFoundException ex) {
                log.error("Could not load debug parser class!", ex);
            }

            Parser retval = null;
            try {
                retval = (Parser) prsr.newInstance();
            } catch (InstantiationException ex) {
                log.error("Could not instantiate debug parser class!", ex);
            } catch (IllegalAccessException ex) {
                log.error("Illegal Access on debug parser class!", ex);
            }

            return retval;
        }

        DynaCode dynacode = new DynaCode();
        dynacode.addSourceDir(new File(Main.cfg.getParserSourceDir()));

        // The configured parser name is looked up inside the siteparsers package.
        return (Parser) dynacode.newProxyInstance(Parser.class, "siteparsers." + Main.cfg.getParserName());
    }

    public void sendMsgToAll(String msg) {
        if (!commList.isEmpty()) {
            for (int i = 0; i < commList.size(); i++) {
                // Only client sockets and serial ports receive outbound messages; server sockets
                // and file polls are skipped, and one log line is written per channel sent to.
                if (commList.get(i) instanceof ClientSocket || commList.get(i) instanceof Serial) {
                    commList.get(i).sendMsg(msg);
                    log.info("Message Sent: " + msg);
                }
            }
        }
    }
}
