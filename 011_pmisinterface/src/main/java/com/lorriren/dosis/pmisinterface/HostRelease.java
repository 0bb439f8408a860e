package com.lorriren.dosis.pmisinterface;

import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.data.InterfaceSettings;
import com.lorriren.dosis.pmisinterface.data.InterfaceTask;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.release.PmisRelease;
import com.lorriren.dosis.pmisinterface.release.PmisReleaseFactory;
import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DosisConfig;

import org.apache.log4j.Logger;

/**
 * Handles Release functions
 *
 * @see DbParser()
 * @see PmisParser()
 */
public class HostRelease {

    private static final Logger log = Logger.getRootLogger();

    /**
     * DOSIS Config instance
     */
    private DosisConfig dosisCfg = null;

    /**
     * PMIS Database connection
     */
    private DbConn db = null;

    /**
     * PMIS Release
     */
    private PmisRelease pmisRelease = null;

    /**
     * Interface Name of object
     */
    private String interface_name = "";

    /**
     * Getter for property interface_name.
     *
     * @return Value of property interface_name.
     */
    public String getInterface_name() {
        return interface_name;

    }

    /**
     * Constructor, switch between multiple interfaces
     *
     * @param interface_settings
     * @param dosisCfg
     * @throws DbParserSQLException Catches DBException
     */
    public HostRelease(InterfaceSettings interface_settings, DosisConfig dosisCfg)
            throws DbParserSQLException {

        // The same DosisConfig is changed in place by setDBAppname, so code that shares it
        // afterwards sees the HostRelease name.
        this.dosisCfg = dosisCfg;
        this.interface_name = interface_settings.interface_name;

        // Set dbAppnameValue
        // Create dbParser
        dosisCfg.setDBAppname("pmisInterface-HostRelease");
        // A DbParser for the RELEASE task is built on this connection, and the IP and port come
        // from the release comm settings.
        this.db = new DbConn(dosisCfg);

        // Create the pmisRelease
        this.pmisRelease = PmisReleaseFactory
                .createRelease(interface_settings,
                new DbParser(db, this.interface_name, InterfaceTask.RELEASE), interface_settings.getReleaseCommsettings().ipAddress,
                interface_settings.getReleaseCommsettings().ipPort);
    }

    /**
     * This method has no body, so calling it does not change the address that pmisRelease was
     * built with.
     */
    public void setIP(String ipAddress, int port) {
    }

    /**
     * Construct and return a release message.
     *
     * @param payload Table and where clause that will be used to generate the
     * release
     * @return The release message to send to remote process
     * @throws DbParserSQLException
     */
    public String getReleaseMessage(String payload) throws DbParserSQLException {
        return this.pmisRelease.getReleaseMessage(payload);

    }

    /**
     * Parse confirmation of application of the finish record for a message ID.
     * The default implementation can be overridden to reflect the protocol of
     * the remote process
     *
     * @param raw_message Confirmation from remote process
     * @return The type of message i.e. ACK/NACK
     * @throws DbParserSQLException
     */
    public String parseMessage(String raw_message)
            throws DbParserSQLException {

        // Passes the reply straight to the protocol-specific release, which decides whether it is
        // an ACK or a NACK.
        return this.pmisRelease.parseReleaseResponse(raw_message);

    }

    public void checkReleases(String payload) throws DbParserSQLException {

        // The payload is passed on unchanged; what is checked is decided by the PmisRelease made
        // by the factory.
        this.pmisRelease.checkReleases(payload);

    }
}
