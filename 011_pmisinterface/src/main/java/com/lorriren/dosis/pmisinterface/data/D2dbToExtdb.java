/*
 * Runs one pass of a chained transfer for one request type. The configured requests are fetched,
 * and each one's local SQL runs with values from the running result filled in. That result then
 * shapes the external query, and the external query's values are merged back so that later
 * requests can use them. The chain stops at the first request that yields no data. Repeated empty
 * passes are logged with a doubling gap.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;

import org.apache.log4j.Logger;

public class D2dbToExtdb {
  
  private final DbD2ExtDb dbD2ExtDb;
  private final Logger log = Logger.getLogger(getClass().getName());
  private final String request_type; 
  private int log_delay = 1;
  private int log_delay_cntr = 1;
  private static final int max_log_delay = 360;

  public D2dbToExtdb(
          String request_type,
          DbD2ExtDb dbD2ExtDb
  ) {
    this.dbD2ExtDb = dbD2ExtDb;
    this.request_type = request_type; 
  }
  
  /**
   * Runs the request lookup each time it is called, with request id 0, the same as
   * retrieveAndCommit.
   */
  public boolean hasRequestsDefined() throws DbParserSQLException {
    return (!dbD2ExtDb.getExtdbRequests(request_type, 0).isEmpty());
  }

  public boolean retrieveAndCommit() throws DbParserSQLException  {
    boolean did_update = false;

    try {

      ExtdbRequestDataList extdbRequestDataList = dbD2ExtDb.getExtdbRequests(request_type, 0);

      // This map carries values from one request to the next. A request with no d2db_sql reuses it
      // unchanged, so if the first request has no SQL, the map is still empty and the loop stops.
      ExtdbRequestData d2dbRequestResultData = new ExtdbRequestData();
      String pg_query = null;
      for (ExtdbRequestData extdbRequestData : extdbRequestDataList) {
        String log_pg_query = "";
        if (extdbRequestData.get("d2db_sql") == null || extdbRequestData.get("d2db_sql").isEmpty()) {
          //empty
        } else {
          pg_query = extdbRequestData.formatDbSql(d2dbRequestResultData, "extdb_fields", "extdb_fields", "d2db_sql");
          
          // Only the first line of the query is kept for logging.
          int cutoff_index = (pg_query.indexOf("\n") < 0) ? pg_query.length() : pg_query.indexOf("\n");
          log_pg_query = pg_query.substring(0, cutoff_index);
          if (log_delay_cntr >= log_delay)
            log.debug("About to execute pg_query:\"" + log_pg_query + "\"");
          
          d2dbRequestResultData = dbD2ExtDb.executeQuery(pg_query, ExtDbConn.pgArrayToStringArray(extdbRequestData.get("d2db_fields")));
        }

        if (!d2dbRequestResultData.isEmpty()) {
          log.debug("pg_query:\"" + log_pg_query + "\" returned:" + d2dbRequestResultData.toString());

          // extdb_sql is rewritten in place with the values just returned, before the connection
          // for this request is created.
          extdbRequestData.put("extdb_sql", extdbRequestData.formatDbSql(d2dbRequestResultData, "d2db_fields", "extdb_fields", "extdb_sql"));
          
          ExtDbConn extDbMSSqlConn = ExtDbConn.getInstance(extdbRequestData);
          extDbMSSqlConn.setResultData(d2dbRequestResultData);
          // The external results are merged into the running data, so the next request's SQL can
          // refer to them.
          d2dbRequestResultData.putAll(extDbMSSqlConn.query());
          log.debug("MSSQL:" + extDbMSSqlConn.getQuery());
          did_update = true;
        
          log_delay = 1; // after a successful request reset the log delay
          log_delay_cntr = 1;
        } else {
          // Logs once every log_delay empty passes, doubling the gap each time. Empty passes 1, 3,
          // 7 and 15 are logged, and the gap stops at 360, since 256 doubled to 512 is capped. A
          // successful request resets both counters to 1.
          if (log_delay_cntr >= log_delay) {
            log.debug("Query did not return data(" + log_delay_cntr + "):" + log_pg_query);
            log_delay = log_delay *2;
            if (log_delay > max_log_delay)
              log_delay = max_log_delay;
            log_delay_cntr = 1;
          } else
            log_delay_cntr++;
          // stop at the first request that returns no data
          break;
        }
      }
    } catch (Exception ex) {
      // Every exception, including DbParserSQLException from the calls above, is logged and
      // swallowed here. The method then returns whatever did_update had reached.
      log.error("Unhandled exception during retrieveAndCommit.", ex);
    }
    return did_update;
  }

  public String populatePgFromPgResults(String pg_query, ExtdbRequestData d2dbRequestResultData) {
    return pg_query;
  }
}
