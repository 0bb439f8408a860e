/*
 * Runs SQL through a DosisSql on one connection for one interface id. It lists the request rows
 * configured for a request type, and runs request SQL, returning the first row as named fields.
 * Each SQLException is rethrown as DbParserSQLException carrying the query text.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DosisSql;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbD2ExtDb {

  private static final Logger log = Logger.getLogger(DbD2ExtDb.class.getName());

  private final DosisSql dbSql;
  private int pms_request_id = 0;
  private int interface_id = 0;
  
  public DbD2ExtDb(DbConn dbconn, int interface_id){
    dbSql = new DosisSql(dbconn);
    this.interface_id = interface_id;
  }
  
  /**
   * Runs the statement and discards any rows it returns.
   */
  public void executeQuery(String sqlString) throws DbParserSQLException {
    try {
      dbSql.executeQuery(sqlString);
    } catch (SQLException ex) {
      throw new DbParserSQLException(dbSql.getQuery(),ex);
    }
  }
  public ExtdbRequestData executeQuery(String sqlString, String[] fields) throws DbParserSQLException {
    ExtdbRequestData extdbRequestData = new ExtdbRequestData();
    try {
      // The upper-cased prefix check works on the text as given. Only text that starts exactly
      // with SELECT or WITH is read as a query. Anything else runs as an update and returns an
      // empty map.
      if (sqlString.toUpperCase().startsWith("SELECT") || sqlString.toUpperCase().startsWith("WITH")) {
        dbSql.executeQuery(sqlString);
        // Only the first row is read. Any further rows are ignored.
        if (dbSql.next()) {
          for (String field : fields) {
            try {
              // Empty field names, null values and columns that do not exist (which throw
              // SQLException) are all left out. The result holds only the non-null fields that are
              // present.
              if(!field.isEmpty() && dbSql.getString(field)!=null)
                extdbRequestData.put(field, dbSql.getString(field));
            } catch (SQLException ex) {
              // Ignore
            }
          }
        }
      } else {
        dbSql.executeUpdate(sqlString);
      }
      return extdbRequestData;
    } catch (SQLException ex) {
      throw new DbParserSQLException(dbSql.getQuery(), ex);
    }
  }
  public ExtdbRequestDataList getExtdbRequests(String extdb_request_type, int pms_request_id) throws DbParserSQLException {
    
    ExtdbRequestDataList extdb_requests = new ExtdbRequestDataList();
    
    try {
      // quote characters are doubled so the value stays inside the SQL string literal
      String escaped_request_type = (extdb_request_type == null) ? null : extdb_request_type.replace("'", "''");
      // The interface id and request id are put straight into the call to pms.get_extdb_requests.
      // Each result row becomes one ExtdbRequestData, in the order the rows are returned.
      dbSql.executeQuery("SELECT * FROM pms.get_extdb_requests(" + interface_id + ", "+ pms_request_id +",'"+escaped_request_type+"')");
      while (dbSql.next()) {
        ExtdbRequestData extdb_request = new ExtdbRequestData();
        for (String field : extdb_request.getFieldList()){
          try {
            extdb_request.put(field, dbSql.getString(field));
          } catch (SQLException ex) {
            // A column missing from the result set is stored as an empty string, so each field in
            // getFieldList is always present.
            extdb_request.put(field, "");
          }
        }
        extdb_requests.add(extdb_request);
      }
      return extdb_requests;
    } catch (SQLException ex) {
      throw new DbParserSQLException(dbSql.getQuery(),ex);
    }
  }
}
