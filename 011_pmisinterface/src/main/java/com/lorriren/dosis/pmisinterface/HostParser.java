package com.lorriren.dosis.pmisinterface;

import com.lorriren.dosis.pmisinterface.data.CommSettings;
import com.lorriren.dosis.pmisinterface.data.D2dbToExtdb;
import com.lorriren.dosis.pmisinterface.data.DbD2ExtDb;
import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.data.DbStoreAndForward;
import com.lorriren.dosis.pmisinterface.data.ExtdbRequestData;
import com.lorriren.dosis.pmisinterface.data.ExtdbToD2db;
import com.lorriren.dosis.pmisinterface.data.InterfaceSettings;
import com.lorriren.dosis.pmisinterface.data.InterfaceTask;
import com.lorriren.dosis.pmisinterface.data.MessageAcceptanceCheck;
import com.lorriren.dosis.pmisinterface.data.PmsRequestAction;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.exception.ParsingException;
import com.lorriren.dosis.pmisinterface.exception.RetrieveException;
import com.lorriren.dosis.pmisinterface.exception.RulesException;
import com.lorriren.dosis.pmisinterface.exception.TranslationException;
import com.lorriren.dosis.pmisinterface.parser.PmisParser;
import com.lorriren.dosis.pmisinterface.parser.PmisParserFactory;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.comm.ClientSocket;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.comm.Io;
import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DosisConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.log4j.Logger;

/**
 * Handles Parser functions
 *
 */
public class HostParser implements Io.recMsgCallback {

    /**
     * Every HostParser writes to the root log4j logger, so its output carries no per-interface
     * category and is told apart only by the message text.
     */
    private static final Logger log = Logger.getRootLogger();
    /**
     * The release loops stop after this many extra passes even while rows remain; the scheduler's
     * next run picks up the rest.
     */
    private static final int EXTDB_COMPLETE_MAX_LOOPS = 10;
    private static final int EXTDB_BYPASSED_MAX_LOOPS = 100;
    private static final int EXTDB_QUEUED_MAX_LOOPS = 100;

    /**
     * PMIS Database connection
     */
    private DbConn db = null;

    /**
     * PMIS Parser instance
     */
    private DbParser dbParser = null;

    /**
     * PMIS Parser instance
     */
    private PmisParser pmisParser = null;

    /**
     * Interface Name of object
     */
    private String interface_name = "";

    /**
     * Interface id of object
     */
    private int interface_id = 0;

    /**
     * Raw incoming message string
     */
    private String raw_message;

    /**
     * Preprocessed raw incoming message string
     */
    private String preprocessed_raw_message;

    /**
     * Cross check message type with protocol_message_types table
     */
    private final MessageAcceptanceCheck messageAcceptanceCheck = new MessageAcceptanceCheck();

    // Timestamps for batching/timeout/failsafe
    private static long batchTimestamp = 0; // The timestamp of the last batch 
    /**
     * Both batch timestamps are static, so all HostParser instances in the JVM share them; a
     * record on one interface renews the timers of every other interface.
     */
    private static long failsafeTimestamp = 0; // The timestamp of the last failsafe renewal

    private ExtdbToD2db extdbToD2db;
    private final D2dbToExtdb d2dbToExtdb_received;
    private final D2dbToExtdb d2dbToExtdb_complete;
    private final D2dbToExtdb d2dbToExtdb_bypassed;
    private final D2dbToExtdb d2dbtoextdb_replenishment;

    private InterfaceSettings interface_settings;

    /**
     * Compared against the parser's maximum in isMaxConsecutiveExceptions; callers raise, lower
     * and clear it through the public methods below.
     */
    private int consecExceptions = 0; // counts the number of consecutive exceptions

    private boolean loggedException = false; // Has logged exception

    /**
     * Indicates that this exception has been logged once to the DB
     * Used to make sure failure errors do not overflow the log file
     * if they repeat every packet
     *
     * @return Is logged?
     */
    public boolean hasLoggedException() {
        // The first call returns false and every later call returns true, so only the first
        // failure is written out.
        boolean le = loggedException;
        loggedException = true;
        return le;
    }

    public boolean isMaxConsecutiveExceptions() {

        // A maximum of zero or less turns the check off; otherwise the count must go strictly
        // above it, so with a maximum of 3 the fourth consecutive exception trips it.
        return (dbParser.getMaxConsecutiveExceptions() > 0) && (consecExceptions > dbParser.getMaxConsecutiveExceptions());
    }

    public int getMaxConsecutiveExceptions() {

        return dbParser.getMaxConsecutiveExceptions();
    }

    public void incConsecutiveExceptions() {

        consecExceptions++;
    }

    public void decConsecutiveExceptions() {

        consecExceptions--;
    }

    public void clrConsecutiveExceptions() {

        consecExceptions = 0;
    }

    /**
     * Raw incoming message string
     *
     * @return raw_message
     */
    public String getRaw_message() {
        return raw_message;
    }

    /**
     * Getter for property interface_name.
     *
     * @return the interface_name
     */
    public String getInterface_name() {
        return interface_name;
    }

    /**
     *
     * @return the dbParser
     */
    public DbParser getDbParser() {
        return dbParser;
    }

    /**
     * Interface id, same for Parse and Request processes
     *
     * @return interface id
     */
    public int getInterface_id() {
        return interface_id;
    }

    /**
     * does the interface require an ack
     *
     * @return ackhostreq
     */
    public boolean isAckHostRequired() {
        return dbParser.isAck_host_required();
    }

    /**
     * is the response complete
     *
     * @return is complete
     */
    public boolean isRequestComplete() {
        return (pmisParser.isRequestComplete());
    }

    /**
     * Setter for property, new_interface_name
     *
     * @param new_interface_name new property value
     * @throws DbParserSQLException Catches all exceptions
     */
    public final void setInterface_name(String new_interface_name) throws DbParserSQLException {

        // This only logs the change and never assigns the field, so interface_name keeps the value
        // set by the constructor.
        if ((new_interface_name != null) && (new_interface_name.equals(interface_name) == false)) {

            // Interface name has been switched... 
            log.debug("Switching To Interface:" + interface_name);
        }
    }

    /**
     * Constructor, switch between multiple interfaces
     *
     * @param interface_settings
     * @param dosisCfg
     * @throws DbParserSQLException Catches DBException
     */
    public HostParser(InterfaceSettings interface_settings, DosisConfig dosisCfg)
            throws DbParserSQLException, ParsingException {

        // The settings are kept because setupStoreAndForwardTimer later reads the PARSE comm
        // settings from them.
        this.interface_settings = interface_settings;

        this.interface_name = interface_settings.interface_name;

        this.interface_id = interface_settings.id;

        //
        // Create dbParser
        //
        dosisCfg.setDBAppname("pmisInterface-" + this.interface_name);
        // The app name is set just before each DbConn is built, so every connection below is
        // tagged with its own role; the same DosisConfig object is changed in place each time.
        this.db = new DbConn(dosisCfg);
        this.dbParser = new DbParser(db, interface_name, InterfaceTask.PARSE);

        // Create the pmisParser
        pmisParser = PmisParserFactory.createParser(dbParser, interface_settings);

        // Called once the parser exists; since the name equals the field it only compares and logs
        // nothing.
        setInterface_name(this.interface_name);

        // Load the message type acceptance lookup defined in the protocol_message_types table
        dbParser.loadMessageAcceptanceLookup(messageAcceptanceCheck);
        log.debug(messageAcceptanceCheck);

        // Start batch timers
        setupBatchTimer();

        //
        // Create dbStore and d2dbToExtdb Objects
        //
        // Retrieve Data
        dosisCfg.setDBAppname("pmisInterface-EXTDB_SELECT_DATA");
        // Each extract and release helper gets its own connection, so the scheduler threads never
        // share one with the parse path.
        extdbToD2db = new ExtdbToD2db("EXTDB_SELECT_DATA",
                new DbD2ExtDb(new DbConn(dosisCfg), interface_id));


        // RECEIVED
        dosisCfg.setDBAppname("pmisInterface-EXTDB_UPDATE_RELEASE_RECEIVED");
        d2dbToExtdb_received = new D2dbToExtdb("EXTDB_UPDATE_RELEASE_RECEIVED",
                new DbD2ExtDb(new DbConn(dosisCfg), interface_id));
        //
        // COMPLETE
        dosisCfg.setDBAppname("pmisInterface-EXTDB_UPDATE_RELEASE_COMPLETE");
        d2dbToExtdb_complete = new D2dbToExtdb("EXTDB_UPDATE_RELEASE_COMPLETE",
                new DbD2ExtDb(new DbConn(dosisCfg), interface_id));
        //
        // BYPASSED
        dosisCfg.setDBAppname("pmisInterface-EXTDB_UPDATE_RELEASE_BYPASS");
        d2dbToExtdb_bypassed = new D2dbToExtdb("EXTDB_UPDATE_RELEASE_BYPASS",
                new DbD2ExtDb(new DbConn(dosisCfg), interface_id));

        // REPLENISHMENT
        dosisCfg.setDBAppname("pmisInterface-EXTDB_UPDATE_RELEASE_REPLENISHMENT");
        d2dbtoextdb_replenishment = new D2dbToExtdb("EXTDB_UPDATE_RELEASE_REPLENISHMENT",
                new DbD2ExtDb(new DbConn(dosisCfg), interface_id));

        // Start all release timers
        setupDbQueuedReleaseTimer();
        // These timers start before REQ_RULE_USE_QUOTE_LITERAL is set below, and each scheduler's
        // first run happens one second after it starts.
        setupDbReleaseTimer();
        setupStoreAndForwardTimer();

        // Uses the same release check interval as the COMPLETE timer, not the queued interval.
        setupDbReplenismentReleaseTimer();

        // for exudb select and release SQL rules - needed for SQLServer backend
        ExtdbRequestData.setUse_quote_literal(
                dbParser.retrieveAttributeBoolean("REQ_RULE_USE_QUOTE_LITERAL", false));
    }

    /**
     * Preprocess the raw message and run the parser on it
     *
     * @param raw_message raw_message
     * @throws ParsingException Catches ParsingException
     * @throws DbParserSQLException Catches DBException
     */
    public void parseMessage(String raw_message)
            throws ParsingException, DbParserSQLException {

        // The raw text is kept unchanged in raw_message for commitRaw, while the parser only sees
        // the preprocessed form.
        log.debug("parseMessage");

        // Set the raw message var
        this.raw_message = raw_message;

        // filters and transforms raw string, stores result in this.preprocessed_raw_message
        preprocessed_raw_message = dbParser.preprocess_raw_message(raw_message);

        // run the parser
        pmisParser.parse(preprocessed_raw_message);
    }

    /**
     * Commit Raw message
     *
     * @throws DbParserSQLException
     */
    public void commitRaw(String raw_message) throws DbParserSQLException {

        pmisParser.commitRaw(raw_message);
    }

    /**
     * Compare request types versus defined addedrequest rules
     *
     * @return true if rules have an effect
     */
    public boolean applyRules() throws RulesException {

        log.debug("applyRules Enter:");

        return pmisParser.applyRules();
    }

    /**
     * Commit Parsed Requests
     *
     * @throws DbParserSQLException
     */
    public void commitParsed() throws DbParserSQLException {

        log.debug("commitParsed Enter:");
        // modify status in messages table

        // Instead of commitParsed() removing objects from the transparray,
        // we simply commit to msgs table
        commitRaw(raw_message);
        // The raw message is committed before the parsed requests, and the success action is
        // recorded only if both commits return without throwing.
        pmisParser.commitParsed();
        dbParser.addRequestAction(PmsRequestAction.REQUEST_SUCCESS_PARSED, "");
    }

    /**
     * Check if it is ok to post to worklist via EOF/TIMEOUT
     *
     * @param isEOF isEOF?
     * @throws DbParserSQLException Catches DBException
     */
    public void checkToPost(boolean isEOF) throws DbParserSQLException {

        log.debug("CheckToPost");

        dbParser.checkToPost(isEOF);

    }

    /**
     * Retreive data Select Rule
     *
     * @throws RetrieveException Catches exceptions
     */
    public void retrieveData()
            throws RetrieveException, DbParserSQLException {

        // Does nothing when there is no current request id (0) or no extract helper.
        if ((extdbToD2db != null) && (dbParser.getRequest_id() != 0)) {

            try {
                extdbToD2db.retrieveAndCommit(dbParser.getRequest_id());
            } catch (IOException ex) {
                // IOException and ParsingException are both wrapped in RetrieveException;
                // DbParserSQLException passes through unchanged.
                throw new RetrieveException("retrieveData() Failed with IOException", ex);
            } catch (ParsingException ex) {
                throw new RetrieveException("retrieveData() Failed with ParsingException", ex);
            }

        }

    }

    /**
     * Create Workorders/Translate
     *
     * @param isEOF isEOF?
     * @throws TranslationException
     */
    public boolean translate(boolean isEOF) throws TranslationException, DbParserSQLException {

        boolean ret = false;

        // The checks run in a fixed order: EOF batching on an EOF record first, then
        // batch-on-change, then timeout or plain mode. A true result means work orders were
        // created on this call.
        if ((dbParser.isSetBatchCompleteEof()) && isEOF) {
            // EOF detected, but no translation
            log.debug("translate::no translate because this is not a data record");
            // On an EOF record the batch is flushed without calling translate.
            dbParser.createWorkordersFromRequests();
            return true;
        } else if (dbParser.isSetBatchCompleteOnChange() == true) {
            // Batching mode 
            // Determine whether this was a batch terminator record
            log.debug("translate::isSetBatchCompleteOnChange() = TRUE");
            log.debug("translate:: running translate()");

            // Re-new the batch and failsafe timestamps
            synchronized (this) {
                // Written under this instance's lock, but the fields are static, so other
                // instances' timer threads lock on different objects.
                batchTimestamp = System.currentTimeMillis();
                failsafeTimestamp = System.currentTimeMillis();
            }

            if (dbParser.isBatchCompleteOnChange()) {
                // This record was considered a batch terminator
                // so run all of the finalized requests.  
                log.debug("translate::isBatchCompleteOnChange() = TRUE");
                log.debug("translate:: running createWorkordersFromRequests()");
                dbParser.createWorkordersFromRequests();
                // Here work orders are created before translate, so the terminator record's own
                // requests go into the next batch.
                dbParser.translate();
                return true;
            } else {
                dbParser.translate();
                log.debug("translate::isBatchCompleteOnChange() = FALSE");
                return false;
            }
        } else {
            // Normal, or batching on Timeout mode

            log.debug("translate::running translate()");
            boolean did_translate;
            did_translate = dbParser.translate();

            // EOF batching also waits here, because non-EOF records only translate and the EOF
            // branch above does the flush.
            if ((dbParser.isSetBatchCompleteTimeout()) || (dbParser.isSetBatchCompleteEof())) {
                // BATCHING ON TIMEOUT MODE
                log.debug("translate::Waiting on batch events to trigger workorder creation");
                return false;
            } else {
                // NOT batching on timeout
                if (did_translate) {
                    log.debug("translate::no batching; create workorders()");
                    dbParser.createWorkordersFromRequests();
                    ret = true;
                } else {
                    log.debug("translate::Skipping createWorkordersFromRequests because dbParser.translate() returned false");
                    ret = false;
                }
            }
            log.debug("translate:: ret:"+ret);
            return ret;
            

        }
    }

    /**
     * Optional ACK Host (derived from protocol)
     *
     * @return ack
     */
    public String ack() {

        // Returns null, meaning no reply, when the interface does not need acks.
        if (isAckHostRequired()) {
            return pmisParser.ack();
        }
        return null;
    }

    /**
     * Optional NACK Host (derived from protocol)
     *
     * @return nack string or null
     */
    public String nack() {

        /// Store Nack for this message
        /// -> This can cause ACKs.
        try {
            // The malformed mark is stored first because isNackMax below depends on that count; if
            // storing fails the error is logged and the reply is still built.
            dbParser.markRequestAsMalformed();
        } catch (DbParserSQLException ex) {
            log.error("nack: dbParser.markRequestAsMalformed() Failed", ex);
        }

        // Once the NACK limit is reached an ACK is sent so the host stops resending. That ACK is
        // still null if acks are not required.
        if (dbParser.isNackMax()) {
            /// NACK_Max has been reached for this packet -> Convert to ACK
            log.debug("Max NACKs have been sent, will ACK the message");
            return ack();
        } else if (isAckHostRequired()) {
            /// Nack_max hasn't been reached and ACKs are required
            /// convert to NACK
            return pmisParser.nack();
        }

        /// ACKs aren't required, return null
        return null;
    }

    /**
     * Optional NACK Host (for requests with malformed messages)
     *
     * @return nack string or null
     */
    public String nackBadMsg() {

        /// Store Nack for this message
        /// -> This can cause ACKs.
        try {
            // Same order as nack(): record the malformed request before checking the NACK limit.
            dbParser.markRequestAsMalformed();
        } catch (DbParserSQLException ex) {
            log.error("nackBadMsg: dbParser.markRequestAsMalformed() Failed", ex);
        }

        if (dbParser.isNackMax()) {
            /// NACK_Max has been reached for this packet -> Convert to ACK
            log.debug("Max NACKs have been sent, will ACK the message");
            return ack();
        } else if (isAckHostRequired()) {
            /// Nack_max hasn't been reached and ACKs are required
            /// convert to NACK
            return pmisParser.nackBadMsg();
        }

        /// ACKs aren't required, return null
        return null;
    }

    /**
     * Does the message contain a valid acknnowldegment for a sent packet
     *
     * @param msg The message to inspect
     * @return Whether it is an ACK message
     */
    public boolean isAckMsg(String msg) {
        return pmisParser.isAckString(msg);
    }

    /**
     * Does the pmisParser have a valid request for processing
     *
     * @return does it have a valid request?
     */
    public boolean hasRequestMessage() {
        return pmisParser.hasRequestMessage();
    }

    /**
     * Ensure that the message format is acceptable according to the protocol
     * for this workflow
     *
     * @return valid message type?
     */
    public boolean isMessageAccepted() {
        return messageAcceptanceCheck.isMessageAccepted(pmisParser);
    }

    //
    //
    // Batch timout management
    //
    Timer batchTimer;

    // Create Timer instance and periodically check for batch completion
    private void setupBatchTimer() {

        // An interval of 0 disables batch timing completely: no Timer is created and batchTimer
        // stays null.
        if (dbParser.getBatchCheckInterval() == 0) {
            return;
        }

        batchTimer = new Timer();
        // The Timer thread is not a daemon, and it calls checkBatchFinished concurrently with the
        // parse thread. The first run waits one full interval; for example, 5 seconds gives a
        // period of 5000 ms.
        batchTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                checkBatchFinished();
            }
        }, dbParser.getBatchCheckInterval() * SECONDS_TO_MILLISECONDS,
                dbParser.getBatchCheckInterval() * SECONDS_TO_MILLISECONDS);
    }
    /**
     * Declared after its use; this is legal because it is a static constant.
     */
    private static final int SECONDS_TO_MILLISECONDS = 1000;

    // If I detect that the batch is finished i.e. I've not received anything
    // for the last x milliseconds THEN createWorkOrdersFromRequests
    private void checkBatchFinished() {

        long currentTime = System.currentTimeMillis();

        // Guard the shared batch timestamps
        synchronized (this) {
            try {
                // Is the current time outside of my timeout period?
                if (batchTimestamp > 0 && (currentTime - batchTimestamp) > dbParser.getBatchCompleteTimeout() * SECONDS_TO_MILLISECONDS) {
                    log.debug("checkBatchFinished::Batch Timeout has occured.");

                    // Time-out has occured since the last batch
                    if (dbParser.isFinishedSending()) {
                        // Since the current time is greater than a last posting
                        // then run workordercreation and reset nextpost to default 
                        log.debug("checkBatchFinished:: Last request was received longer ago than Batch Timeout");
                        log.debug("checkBatchFinished:: running createWorkordersFromRequests()");
                        dbParser.createWorkordersFromRequests();

                        // Reset the timestamps
                        batchTimestamp = 0;
                    }
                    // Re-new the failsafe timestamp to keep the time ticking
                    failsafeTimestamp = System.currentTimeMillis();

                }
                // Is the current time outside of my failsafe period?
                if (failsafeTimestamp > 0 && (currentTime - failsafeTimestamp) > dbParser.getBatchFailsafeTimeout() * SECONDS_TO_MILLISECONDS) {
                    // Batch Failsafe has triggered
                    // Force generation of new workorders despite batching needs
                    log.debug("checkBatchFinished:: Batch Failsafe engaged. -> running createWorkordersFromRequests()");
                    dbParser.createWorkordersFromRequests();

                    // Resets the failsafe timestamp
                    failsafeTimestamp = System.currentTimeMillis();

                }
            } catch (DbParserSQLException ex) {
                // This one error goes to java.util.logging, not log4j, so it does not appear in
                // the log4j output.
                java.util.logging.Logger.getLogger(HostParser.class.getName()).
                        log(Level.SEVERE, null, ex);
            }
        }

    }

    //
    //
    // ReleaseCheckTimer Methods
    //
    // Will perform a single synchronous release check
    public void updateReceivedRxWorkflow() {

        if (d2dbToExtdb_received != null) {
            try {

                // Runs synchronously only when no queued scheduler was started (interval 0), so
                // rows are never released by both paths at once.
                if (dbParser.getReleaseQueuedCheckInterval() == 0
                        && d2dbToExtdb_received.hasRequestsDefined()) {
                    try {
                        // This loop has no cap on passes; it repeats as long as retrieveAndCommit
                        // reports that it did work.
                        while (d2dbToExtdb_received.retrieveAndCommit()) {
                            // update released records
                            // modify request_status in pms_requests
                            // insert external db using rules for
                            // external db
                            log.debug("Checking for more pms requests which are not queued_released");
                        }
                    } catch (DbParserSQLException ex) {
                        log.error("d2dbToExtdb_received.retrieveAndCommit() Failed", ex);
                    }

                }
            } catch (DbParserSQLException ex) {
                log.error("updateReceivedRxWorkflow() threw error:"+ex);
            }
        }
    }

    /**
     * Shared by all instances; its pool threads are non-daemon and are never shut down here.
     */
    private static final ScheduledExecutorService queuedReleaseScheduler
            = Executors.newScheduledThreadPool(2);

    final Runnable dbQueuedReleaseCheck = new Runnable() {
        public void run() {

            try {
                int max_loops = EXTDB_QUEUED_MAX_LOOPS;
                // The max_loops-- check runs only after a successful retrieve, so a run can make
                // up to EXTDB_QUEUED_MAX_LOOPS + 1 calls.
                while (d2dbToExtdb_received.retrieveAndCommit() && max_loops-- > 0) {
                    // update released records
                    // modify request_status in pms_requests
                    // insert external db using rules for
                    // external db
                    log.debug("Looping for more rx_queued_requests.");
                }
            } catch (DbParserSQLException ex) {
                log.error("dbQueuedReleaseCheck()'s call to "
                        + "d2dbToExtdb_received.retrieveAndCommit() "
                        + "failed with DbParserSQLException", ex);
            } catch (Exception ex) {
                log.error("dbQueuedReleaseCheck()'s call to "
                        + "d2dbToExtdb_received.retrieveAndCommit()"
                        + " failed with exception", ex);
            }

        }
    };

    // Starts the queued releaseTimer
    private void setupDbQueuedReleaseTimer() {

        try {
            if (dbParser.getReleaseQueuedCheckInterval() != 0
                    && d2dbToExtdb_received.hasRequestsDefined()) {
                // Schedule arguments are initial delay 1 s, then a fixed delay of the interval in
                // seconds between the end of one run and the start of the next.
                queuedReleaseScheduler.scheduleWithFixedDelay(
                        dbQueuedReleaseCheck,
                        1, // Setup immediate release
                        dbParser.getReleaseQueuedCheckInterval(),
                        TimeUnit.SECONDS);
            } else {
                log.debug("ReleaseCheckInterval = 0 or no "
                        + "EXTDB_UPDATE_RELEASE_RECEIVED defined. "
                        + "Not starting queuedReleaseScheduler().");
            }
        } catch (DbParserSQLException ex) {
            log.error("DbParserSQLException during call to "
                    + "d2dbToExtdb_received.hasRequestsDefined()."
                    + " Will NOT start dbQueuedReleaseCheck", ex);
        }

    }
    //
    //
    // ReleaseCheckTimer Methods
    //
    private static final ScheduledExecutorService releaseScheduler
            = Executors.newScheduledThreadPool(2);

    final Runnable dbReleaseCheck = new Runnable() {
        public void run() {

            try {
                int max_loops = EXTDB_COMPLETE_MAX_LOOPS;
                while (d2dbToExtdb_complete.retrieveAndCommit() && max_loops-- > 0) {
                    // update released records
                    // modify request_status in pms_requests
                    // insert external db using rules for
                    // external db
                    log.debug("Looping for more rx_complete_requests.");
                }

                max_loops = EXTDB_BYPASSED_MAX_LOOPS;
                // The bypassed rows are reached only if the complete loop did not throw, since
                // both loops share one try block.
                while (d2dbToExtdb_bypassed.retrieveAndCommit() && max_loops-- > 0) {
                    // update released records
                    // modify request_status in pms_requests
                    // insert external db using rules for
                    // external db
                    log.debug("Looping for more rx_bypassed_requests.");
                }
            } catch (DbParserSQLException ex) {
                log.error(
                        "dbReleaseCheck()'s call to"
                        + " d2dbToExtdb_complete/bypassed.retrieveAndCommit() failed with exception", ex);
            } catch (Exception ex) {
                // Catching everything keeps the task scheduled; an uncaught exception would cancel
                // it silently.
                log.error(
                        "dbReleaseCheck()'s call to "
                        + "d2dbToExtdb_complete/bypassed.retrieveAndCommit() failed with exception", ex);
            }

        }
    };

    // Starts the releaseTimer
    private void setupDbReleaseTimer() {

        try {
            if (dbParser.getReleaseCheckInterval() == 0
                    || !d2dbToExtdb_complete.hasRequestsDefined()) {
                log.debug("ReleaseCheckInterval = 0 or no "
                        + "EXTDB_UPDATE_RELEASE_COMPLETE defined."
                        + " Not starting releaseScheduler().");
                return;
            }
        } catch (DbParserSQLException ex) {
            log.error("DbParserSQLException during call to"
                    + " d2dbToExtdb_complete.hasRequestsDefined()."
                    + " Will NOT start dbReleaseCheck", ex);
            return;
        }

        releaseScheduler.scheduleWithFixedDelay(
                dbReleaseCheck,
                1, // Setup immediate release
                dbParser.getReleaseCheckInterval(),
                TimeUnit.SECONDS);
    }

    //
    //
    // ReleaseReplenCheckTimer Methods
    //
    private static final ScheduledExecutorService releaseReplenScheduler
            = Executors.newScheduledThreadPool(2);
    final Runnable dbReleaseReplenCheck = new Runnable() {
        public void run() {

            try {
                int max_loops = EXTDB_COMPLETE_MAX_LOOPS;
                // Limited by the COMPLETE cap, not a separate replenishment cap; the log texts
                // below are shared with dbReleaseCheck.
                while (d2dbtoextdb_replenishment.retrieveAndCommit() && max_loops-- > 0) {
                    // update released records
                    // modify request_status in pms_requests
                    // insert external db using rules for
                    // external db
                    log.debug("Looping for more rx_complete_requests.");
                }

            } catch (DbParserSQLException ex) {
                log.error("dbReleaseCheck()'s call to"
                        + " d2dbToExtdb_complete/bypassed.retrieveAndCommit() failed with exception", ex);
            } catch (Exception ex) {
                log.error(
                        "dbReleaseCheck()'s call to"
                        + " d2dbToExtdb_complete/bypassed.retrieveAndCommit() failed with exception", ex);
            }

        }
    };

    // Starts the releaseTimer
    private void setupDbReplenismentReleaseTimer() {

        try {
            if (dbParser.getReleaseCheckInterval() == 0
                    || !d2dbtoextdb_replenishment.hasRequestsDefined()) {
                log.debug("ReleaseCheckInterval = 0 or no "
                        + "EXTDB_UPDATE_RELEASE_REPLENISHMENT defined."
                        + " Not starting releaseReplenScheduler().");
                return;
            }
        } catch (DbParserSQLException ex) {
            log.error("DbParserSQLException during call to"
                    + " d2dbToExtdb_complete.hasRequestsDefined()."
                    + " Will NOT start dbReleaseReplenCheck", ex);
            return;
        }

        releaseReplenScheduler.scheduleWithFixedDelay(
                dbReleaseReplenCheck,
                1, // Setup immediate release
                dbParser.getReleaseCheckInterval(),
                TimeUnit.SECONDS);
    }

    //
    //
    // Store and Forward methods
    //
    //  This list is used to convert from saf_id to a ClientSocket object
    Map<Integer, ClientSocket> storeAndForwardSockets = null;

    //
    //  This map is used to convert from saf_id to pms_id.  This is necessary because
    //   we might be servicing two or more PMS systems at the same time (multiple
    //   instances of the HostRequest/HostParser threads) so we have to keep the
    //   mapping of where the message came from.
    Map<Integer, Integer> pms_ids = new HashMap<Integer, Integer>();

    //
    //  DbStoreAndForward is the interface from DOSIS to the StoreAndForward buffer
    //     in the database
    DbStoreAndForward dbStoreAndForward = null;

    //
    //  The thread that keeps an eye on the pms_ext_requests table waiting for available
    //   rows to forward.
    Thread thrdSaf = null;

    final Runnable storeAndForwardCheck = new Runnable() {
        public void run() {

            log.debug("storeAndForwardCheck() starting...");
            Map<String, String> forward_request;

            // This loop never ends: each pass polls one request, then pauses for the
            // store-and-forward timeout. An interrupt from msgReceived is meant to cut that pause
            // short.
            while (true) {

                try {
                    // forward_request holds keys: saf_id, pms_id, raw, ret_code
                    forward_request = dbStoreAndForward.getNextRequestToForward();

                    if (forward_request != null) {
                        // Only rows whose ret_code is "ok" are sent; any other value is skipped
                        // until the next poll.
                        if (forward_request.get("ret_code").equals("ok")) {
                            // Send the 'raw' message to the appropriate DOSIS Socket
                            ClientSocket sock = storeAndForwardSockets.get(Integer.parseInt(forward_request.get("saf_id")));

                            // Save the pms and saf mapping for use in back-matching in the msgReceived()
                            pms_ids.put(Integer.parseInt(forward_request.get("saf_id")), Integer.parseInt(forward_request.get("pms_id")));

                            // Send the message, re-opening the socket per event
                            sock.close();
                            // The socket is closed and reopened for every message, so each forward
                            // uses a fresh connection.
                            sock.open();
                            log.debug("StoreAndForward:: Sending pms_id:" + forward_request.get("pms_id")
                                    + ", to IP/Port:" + sock.getIpAddress() + "/" + sock.getIpPort());
                            sock.sendMsg(CommHelper.convertToNonPrintableChars(forward_request.get("raw")));
                            // The row is not marked as forwarded here; only an ACK handled in
                            // msgReceived sets it to forwarded.
                            forward_request = null;

                        }
                    }
                } catch (Exception ex) {
                    // Any failure, such as an unknown saf_id or a send error, is logged and the
                    // loop goes on after the pause.
                    log.error("Thread storeAndForwardCheck() failed with exception", ex);
                }

                // Timeout - wait for more messages to forward
                ThreadUtil.myPause(dbParser.getStoreForwardTimeout());

            }
        }
    };

    // Starts the StoreAndForward Timer
    private void setupStoreAndForwardTimer() {

        // A null result means no forwards are configured, and no thread or sockets are created.
        Map<Integer, Map<String, Integer>> safs = dbParser.getStoreAndForwardConnections();

        if (safs == null) {
            // There are no storeandforwards defined for this interface
            log.info("No Store and Forward DB entries, not starting up thread.");
            return;
        }

        // Create the DbStoreAndForward instance on its own connection
        DosisConfig dosisCfg = dbParser.getDbSql().getDbconn().getDosisConfig();
        dosisCfg.setDBAppname("pmisInterface-StoreAndForward");
        // This replaces the db field, so from here on it holds the store-and-forward connection
        // and no longer the parser's connection.
        this.db = new DbConn(dosisCfg);
        try {
            this.dbStoreAndForward = new DbStoreAndForward(db, interface_id);
        } catch (DbParserSQLException ex) {
            log.error(" new DbStoreAndForward( )", ex);
        }

        storeAndForwardSockets = new HashMap<Integer, ClientSocket>();

        // Create a list of ClientSocket objects so store and forward can do its job
        for (Integer saf_id : safs.keySet()) {

            // Loop through the key/value pairs (there should only be one of each
            for (String forward_address : safs.get(saf_id).keySet()) {
                // Each forward socket uses the PARSE buffer end and end-of-message settings, and
                // passes this object as the receive callback.
                CommSettings commSettings =
                        this.interface_settings.getCommsettings(InterfaceTask.PARSE);

                // The key is saf_id, so if one saf_id has several addresses only the last one
                // survives.
                storeAndForwardSockets.put(saf_id,
                        new ClientSocket(saf_id,
                        this,
                        forward_address,
                        safs.get(saf_id).get(forward_address),
                        commSettings.bufferEnd,
                        commSettings.clientEOM));
            }
        }

        // Start the StoreAndForward Thread
        thrdSaf = new Thread(storeAndForwardCheck);
        // This is a plain non-daemon thread, so it keeps the JVM running.
        thrdSaf.start();

    }

    /**
     * This function will receive a sent packet for forwarding.  It makes the
     * assumption that the contents of msg are an ACK meaning that it was
     * received by a different system.  The saf_id can therefore be used to
     * select the pms_id in the pms_ext_requests buffer table. As long as the
     * function returns an empty string, the remote message will not be
     * fwd-acked .
     *
     * @param iocontext A reference number passed back to the calling function -
     * with ClientSocket, this is the saf_id
     * @param msg
     * @return
     */
    public String msgReceived(Object iocontext, String msg) {
        // iocontext is the saf_id that ClientSocket was built with; it is cast to Integer to look
        // up the saved pms_id.
        log.debug("StoreAndForward:: saf_id:" + (Integer) iocontext + ", pms_id:" + pms_ids.get((Integer) iocontext) + ", Received msg:" + msg);
        // Only ACK replies mark the row as forwarded and wake the sender; any other reply is just
        // logged.
        if (this.pmisParser.isAckString(msg)) {
            // The message has been received by the remote process.  
            // receipt is acknowledged, we can set the store and forward action to status=2, forwarded

            dbStoreAndForward.setRequestToForwarded(pms_ids.get((Integer) iocontext));
            this.thrdSaf.interrupt();
        }

        // Returning an empty string sends nothing back on the forward socket.
        return "";
    }

}
