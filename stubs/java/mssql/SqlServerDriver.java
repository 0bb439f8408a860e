package mssql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for an MS SQL Server: a JDBC driver for jdbc:sqlserver://host:port;databaseName=NAME URLs that hands the
 * connection on to the H2 TCP server at host:port, database mem:NAME, in MS SQL Server mode (SELECT TOP n,
 * GETDATE(), commit under autocommit). Tests start the H2 server and seed the same database.
 */
public class SqlServerDriver implements Driver {

    private static final String PREFIX = "jdbc:sqlserver:";

    static {
        try {
            DriverManager.registerDriver(new SqlServerDriver());
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The H2 URL of jdbc:sqlserver://host:port;databaseName=NAME;... */
    public static String h2Url(String url) {
        String[] parts = url.substring(PREFIX.length()).replaceFirst("^//", "").split(";");
        String dbName = "master";
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].toLowerCase().startsWith("databasename=")) {
                dbName = parts[i].substring("databasename=".length());
            }
        }
        return "jdbc:h2:tcp://" + parts[0] + "/mem:" + dbName
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return new org.h2.Driver().connect(h2Url(url), info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Empty here, whereas the SQL Server JDBC driver lists its connection properties.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Throws here, whereas the SQL Server JDBC driver returns its logger.
        throw new SQLFeatureNotSupportedException();
    }
}
