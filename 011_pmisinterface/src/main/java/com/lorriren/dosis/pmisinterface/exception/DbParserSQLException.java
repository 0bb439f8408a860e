/*
 * Carries the failing SQL query and, when a column lookup failed, the column name; both are folded
 * into the exception message.
 */
package com.lorriren.dosis.pmisinterface.exception;

import java.sql.SQLException;

public class DbParserSQLException extends SQLException {

    private String column_name;
    private String query;

    public DbParserSQLException(String column_name, String query) 

    {
        super("Unable to retrieve column:'"+column_name+"', from SQL Query:<"+query+">");
        this.column_name = column_name;
        this.query = query;
    }
         
    /**
     * column_name stays null on this path.
     */
    public DbParserSQLException(String query,Throwable ex) {
        super("Error with SQL Query:<"+query+">",ex);

        this.query = query;
    }
}
