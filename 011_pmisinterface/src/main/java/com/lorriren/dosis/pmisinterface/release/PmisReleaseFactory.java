/*
 * Chooses the PmisRelease implementation from the DbParser's software release type. HL7 gets an
 * HL7_Release, and MSSQL gets an MSSQL_Release built from the given address and port. ACS throws
 * UnsupportedOperationException, and any other value returns null, so callers must handle null.
 */
package com.lorriren.dosis.pmisinterface.release;

import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.data.InterfaceSettings;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.release.HL7.HL7_Release;
import com.lorriren.dosis.pmisinterface.release.HL7.MSSQL_Release;

public class PmisReleaseFactory {
    
    public static PmisRelease createRelease(InterfaceSettings interface_settings, DbParser dbParser, String ipAddress, int port) throws DbParserSQLException {
       
        switch ( dbParser.getSoftware_release_type() ) {
            case "HL7": return new HL7_Release( interface_settings, dbParser );
            case "MSSQL": return new MSSQL_Release( dbParser, ipAddress, port );
            case "ACS": throw new UnsupportedOperationException("Not supported yet.");
        }
        
        return null;
    }
    
}
