/*
 * Declares the operations each message-format parser offers: parsing a received message,
 * retrieving data, committing raw and parsed results, applying rules, building acknowledgements,
 * and reading or writing values by tag. PmisParserFactory returns implementations of it, and
 * MessageAcceptanceCheck reads tag values through getValueFromTag.
 */
package com.lorriren.dosis.pmisinterface.parser;

import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.exception.ParsingException;
import com.lorriren.dosis.pmisinterface.exception.RetrieveException;
import com.lorriren.dosis.pmisinterface.exception.RulesException;

public interface PmisParser {

    public abstract void parse(String msg_received) throws ParsingException;

    public abstract void retrieveData() throws RetrieveException;

    /**
     * Failures in either commit method are reported as DbParserSQLException.
     */
    public abstract void commitRaw(String msg_status) throws DbParserSQLException;

    public abstract void commitParsed() throws DbParserSQLException;

    public abstract boolean applyRules() throws RulesException;

    public abstract boolean isRequestComplete() ;

    public abstract String ack() ;

    public abstract boolean isAckString(String msg);

    public abstract String nack() ;
    
    public abstract String nackBadMsg();
    
    public abstract boolean hasRequestMessage() ;

    /**
     * May return null for an unknown tag; MessageAcceptanceCheck then skips that lookup.
     */
    public abstract String getValueFromTag(String tag);

    public abstract void setValueFromTag(String tag, String value);

}
