package com.lorriren.dosis.pmisinterface.release;

import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;

/**
 * Each implementation supports only part of this contract and throws UnsupportedOperationException
 * for the rest.
 */
public interface PmisRelease {
    
    /**
     * Get the relevant release message for the software or NULL for no release available
     */
    public String getReleaseMessage(String payload) throws DbParserSQLException;
   
    /**
     * Parse a tacular response and return an appropriate ACKNowledge or Not acknowledged 
     * message
     */
    public String parseReleaseResponse(String msg);
    
    /**
     * This is used for DB release and not HL7 release
     */
    public void checkReleases(String payload) throws DbParserSQLException;
  
}
