/*
 * Release handler for the MSSQL release type. At construction it loads the database name, user and
 * password attributes through the DbParser and logs the connection settings with the password
 * masked. checkReleases has an empty body here, while the message-based methods getReleaseMessage
 * and parseReleaseResponse always throw UnsupportedOperationException.
 */
package com.lorriren.dosis.pmisinterface.release.HL7;

import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.release.PmisRelease;

import org.apache.log4j.Logger;

public class MSSQL_Release implements PmisRelease {

    
    private DbParser dbParser;
    private Logger log = Logger.getLogger( getClass().getName() );
    private String dbHost;
    private int dbPort;
    private String dbName;
    private String dbUser;
    private String dbPassword;
    
    public MSSQL_Release(DbParser dbParser, String dbHost, int dbPort ) {
        
        this.dbParser = dbParser;
        this.dbHost = dbHost;        
        this.dbPort = dbPort;
        
        log.info( dbParser + "Starting...." );
        // Must run before the logging below, which prints the fields it fills.
        getAttributes();
        log.info( dbParser + "dbHost:" + this.dbHost );
        log.info( dbParser + "dbPort:" + this.dbPort );
        log.info( dbParser + "DB_NAME:" + this.dbName );
        log.info( dbParser + "DB_USER:" + this.dbUser );
        // Every character of the password becomes '*', so the log shows only its length; a null
        // password is logged as null.
        log.info( dbParser + "DB_PASSWORD:" + (this.dbPassword==null?null:this.dbPassword.replaceAll(".", "*"))); 
    }
    
    private void getAttributes( ) 
    {
        this.dbName = this.dbParser.retrieveAttributeText("DB_NAME", "dosis2" );
        this.dbUser = this.dbParser.retrieveAttributeText("DB_USER", "dosis" );
        this.dbPassword = this.dbParser.retrieveAttributePassword("DB_PASSWORD", "" );           
    }     

    @Override
    public void checkReleases(String payload) {

    }

    @Override
    public String parseReleaseResponse(String msg) {

        throw new UnsupportedOperationException(dbParser + "Not supported for MSSQL Release.");
    }

    @Override
    public String getReleaseMessage(String payload) {

        throw new UnsupportedOperationException(dbParser + "Not supported for MSSQL Release");
    }
    
}
