/*
 * Posts request data taken from an external database lookup instead of from the incoming message.
 * The constructor builds an ExtdbToD2db on the interface's database connection, logs an error when
 * no lookup entries exist, and loads the field mappings. parse ignores its argument and stores
 * whatever retrieveAndCommit returns. validate, hasRequestMessage and insertParsedMessages then
 * read that stored result, so parse must run before them. Acknowledgements are fixed strings and
 * do not depend on the data.
 */
package com.lorriren.dosis.pmisinterface.parser.function;

import com.lorriren.dosis.pmisinterface.HostParser;
import com.lorriren.dosis.pmisinterface.data.DbD2ExtDb;
import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.data.ExtdbRequestData;
import com.lorriren.dosis.pmisinterface.data.ExtdbToD2db;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.exception.ParsingException;
import com.lorriren.dosis.pmisinterface.exception.RetrieveException;
import com.lorriren.dosis.pmisinterface.exception.RulesException;
import com.lorriren.dosis.pmisinterface.parser.Mapping;
import com.lorriren.dosis.pmisinterface.parser.PmisParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;

/**
 * Function Parser retrieves request data from the external database request
 * lookup and commits it like a parsed source message.
 */
public class Function_Parser implements PmisParser {

    /**
     * Log4j logger shared under another class's name; the catch blocks in parse report through
     * java.util.logging instead.
     */
    private static final Logger log = Logger.getLogger(HostParser.class.getName());
    private final DbParser dbParser;

    private String[] mappings;

    private final LinkedHashMap<String, Mapping> map_list = new LinkedHashMap<>();  // mapping list (mapping.mapping to Mapping Object)
    private final LinkedHashMap<String, Mapping> tag_list = new LinkedHashMap<>();  // tag list (tag to Mapping Object)

    private String[] headers;

    private ExtdbToD2db extdbSelectRequest;
    /**
     * Result of the latest parse; null when retrieval threw. Package-private.
     */
    ExtdbRequestData extdbRequestData;

    public Function_Parser(DbParser dbParser) throws DbParserSQLException {
        this.dbParser = dbParser;

        extdbSelectRequest = new ExtdbToD2db("EXTDB_SELECT_REQUEST",
                new DbD2ExtDb(dbParser.getDbSql().getDbconn(), dbParser.getInterface_id()));

        // A missing lookup configuration is only logged. Construction still succeeds, and the
        // problem shows up when parse retrieves.
        if ((extdbSelectRequest == null) || !(extdbSelectRequest.hasRequestsDefined())) {
            log.error("This is a Function_Parser but there aren't any pms.pms_extdb_request_lookup entries"
                    + " for GET_FW_NEXT_REQUEST");
        }

        dbParser.retrieveParserMappings(map_list, tag_list);

    }

    @Override
    public void parse(String raw_message) {
        try {
            // the request data is fetched from the external database, the raw message is not used
            extdbRequestData = null;
            // Resetting first means a failed retrieval leaves null rather than the previous
            // request's data. Exceptions are logged and not rethrown, so callers see the failure
            // only through the null field.
            extdbRequestData = extdbSelectRequest.retrieveAndCommit(0);
        } catch (DbParserSQLException ex) {
            java.util.logging.Logger.getLogger(Function_Parser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(Function_Parser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParsingException ex) {
            java.util.logging.Logger.getLogger(Function_Parser.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public boolean validate() {
        // Unlike hasRequestMessage, this has no null check and needs a parse whose retrieval
        // succeeded.
        return !extdbRequestData.isEmpty();
    }

    @Override
    public void commitParsed() throws DbParserSQLException {
        this.insertParsedMessages();
    }

    @Override
    public boolean applyRules() throws RulesException {
        return true;
    }

    @Override
    public String ack() {
        return "ACK";
    }

    @Override
    public boolean isAckString(String ackString) {
        return "ACK".equals(ackString);
    }

    @Override
    public String nack() {
        return "NACK";
    }

    @Override
    public String nackBadMsg() {
        return "NACK_BAD_MSG";
    }

    @Override
    public boolean hasRequestMessage() {
        return (extdbRequestData != null) && !extdbRequestData.isEmpty();
    }

    public void insertParsedMessages() throws DbParserSQLException {

        if (extdbRequestData == null) {
            throw new DbParserSQLException("", "no request data retrieved");
        }
        // The posted map is a new LinkedHashMap copy of the retrieved data.
        dbParser.commitDataMap(map_list, new LinkedHashMap<>(extdbRequestData)); // do not carry over requestId for every posting
    }

    @Override
    public void commitRaw(String raw_message) throws DbParserSQLException {
        // no raw message is generated here; an empty one is stored so the order has a raw message to associate with
        if (dbParser != null) {
            // create runs before the empty raw message is inserted, the same order the other
            // parsers use.
            dbParser.create();
            String raw_encoded_message = "";
            dbParser.insertRawMessage(raw_encoded_message);

        } else {
            log.fatal("dbParser is NULL, Something has gone terribly ary!");
            throw new DbParserSQLException("", "dbParser is NULL");
        }
    }

    @Override
    public void retrieveData() throws RetrieveException {
    }

    @Override
    public String getValueFromTag(String tag) {
        log.error("Not supported yet.");
        return null;
    }

    @Override
    public void setValueFromTag(String tag, String value) {
        log.error("Not supported yet.");
    }

    @Override
    public boolean isRequestComplete() {
        return true;
    }

}
