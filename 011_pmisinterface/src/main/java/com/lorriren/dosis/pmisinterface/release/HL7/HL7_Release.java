/*
 * Drives HL7 software release: getReleaseMessage pulls the next pending release message from the
 * database through the DbParser, and parseReleaseResponse reads the peer's reply and marks the
 * request released only on an accept code. Database errors are logged, not thrown, so neither
 * method passes a DbParserSQLException on to its caller. checkReleases, the database-polling path,
 * is not available here and always throws.
 */
package com.lorriren.dosis.pmisinterface.release.HL7;

import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.data.InterfaceSettings;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.release.PmisRelease;
import com.lorriren.dosis.util.comm.CommHelper;

import org.apache.log4j.Logger;

public class HL7_Release implements PmisRelease {
    
    private final InterfaceSettings interface_settings;
    private final DbParser dbParser;
    private final Logger log = Logger.getLogger( getClass().getName() );

    public HL7_Release(InterfaceSettings interface_settings, DbParser dbParser) {
        
        this.interface_settings = interface_settings;
        this.dbParser = dbParser;
        
    }

    @Override
    public String getReleaseMessage(String payload) {
        
        // Left empty when the lookup throws, so a database error reaches the caller as an empty
        // message.
        String releaseMessage = "";
        try {
            releaseMessage = dbParser.getNextRequestToRelease("pms.get_next_release_hl7");
        } catch (DbParserSQLException ex) {
            log.error("dbParser.getNextRequestToRelease threw:", ex);
        }
        
        
        return releaseMessage;
                    
    }
    
    @Override
    public String parseReleaseResponse(String msg) {

        log.debug("HL7_Release Ack/Nack received: '" + CommHelper.convertFromNonPrintableChars(msg) + "'");
        
        String status = "NACK";

        // Looks for the HL7 acknowledgement code AA (application accept) between field separators:
        // 'MSA|AA|42' matches but 'MSA|AE|42' does not. If marking the request released fails, the
        // method still falls through and returns NACK.
        if ( msg.contains("|AA|") ) {
            
            log.debug("HL7_Release Ack received");
            
            try {
                dbParser.markRequestAsReleased();
                return "ACK";
            } catch (DbParserSQLException ex) {
                log.error("Exception during call to:parseReleaseResponse()", ex);
            }
            
        }

        log.debug("Assume NAck received"); 
      
        return status;
    }

    @Override
    public void checkReleases(String payload) {
      
        throw new UnsupportedOperationException(dbParser + "Not supported for HL7");
    }
    

}
