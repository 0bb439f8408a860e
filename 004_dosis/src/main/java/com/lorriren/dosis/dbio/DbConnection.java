/*
 * Holds the JDBC driver class name, URL, user and password, and turns them into one open
 * connection that the other database classes get through getConn. All four settings must be set
 * before connect runs. connect loads the driver class first and then asks DriverManager for the
 * connection. If either step fails, the whole process ends.
 */
package com.lorriren.dosis.dbio;

import com.lorriren.dosis.scriptmaster.ScriptMaster;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbConnection
{
	private String dbDriverName;
	private String dbUrl;
	private String dbUser;
	private String dbPassword;
	/**
	 * Null until connect succeeds or setConn is called.
	 */
	private Connection lConn;
	
	private static final org.apache.log4j.Logger log =  Logger.getLogger(ScriptMaster.class.getName());

	public  String getDbDriverName()
	{
		return dbDriverName;
	}
	public  void setDbDriverName(String dbDriverName)
	{
		this.dbDriverName = dbDriverName;
	}
	public  String getDbUrl()
	{
		return dbUrl;
	}
	public  void setDbUrl(String dbUrl)
	{
		this.dbUrl = dbUrl;
	}
	public  String getDbUser()
	{
		return dbUser;
	}
	public  void setDbUser(String dbUser)
	{
		this.dbUser = dbUser;
	}
	public  String getDbPassword()
	{
		return dbPassword;
	}
	public  void setDbPassword(String dbPassword)
	{
		this.dbPassword = dbPassword;
	}
	public  Connection getConn()
	{
		return lConn;
	}
	public  void setConn(Connection lConn)
	{
		this.lConn = lConn;
	}

	public void connect()
	{
		/*
		 * Setup the database driver
		 */
		log.debug("setupDatabase");
		try
		{
			// Loading the driver class by name before getConnection lets the driver register
			// itself with DriverManager.
			Class.forName(getDbDriverName());
		}
		catch (ClassNotFoundException ex)
		{
			log.error("ClassNotFoundException while loading database driver <" + getDbDriverName() + ">", ex);
			// Exit code 4 marks a missing driver and 5 below marks a failed connection, so connect
			// only returns once a connection is stored.
			System.exit(4);
		}
	
		/*
		 * Open the database connection
		 */
		try
		{
			setConn(DriverManager.getConnection(getDbUrl(), getDbUser(), getDbPassword()));
		}
		catch (SQLException ex)
		{
			log.error("SQLException while connecting to database <" + getDbUrl() + "> Using ID <" + getDbUser() + ">", ex);
			System.exit(5);
		}
	}
}
