/*
 * Looks up per-dafe setting values by setting tag from a database view and returns them as text,
 * boolean or int. The boolean and int readers both go through getDafeSetting. A missing setting, a
 * null argument or a failed query therefore yields an empty string there, false from the boolean
 * reader or 0 from the int reader.
 */
package com.lorriren.dosis.util.data;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbSettingUtil {

   private DbConn        dbConn;
   static Logger log;

   public DbSettingUtil(DbConn dbConn) {
      log = Logger.getLogger(this.getClass().getName());
      this.dbConn = dbConn;

   }

   public boolean getDafeSettingBool(String dafeTag, String setting) {
      boolean retval = false;
      String tmpVal = this.getDafeSetting(dafeTag, setting);
      // Only a value equal to TRUE, ignoring case, gives true. Values such as 1, yes, an empty
      // string or null all give false.
      if ("TRUE".equalsIgnoreCase(tmpVal)) {
         retval = true;
      }

      return retval;
   }

   public int getDafeSettingInt(String dafeTag, String setting) {
      int retval = 0;
      String tmpVal = this.getDafeSetting(dafeTag, setting);
      try {
         // A null, empty or padded value such as " 7" makes valueOf throw NumberFormatException.
         // Such values, like missing settings, therefore read as 0, which cannot be told apart
         // from a stored 0.
         retval = Integer.valueOf(tmpVal);
      } catch (NumberFormatException ex) {
         retval = 0;
      }

      return retval;
   }

   public String getDafeSetting(String dafeTag, String setting) {

      // Returned unchanged when either argument is null, no row matches or the query fails. A NULL
      // setting_value in the view comes back as null instead.
      String retval = "";

      if (dafeTag != null && setting != null) {
         try (final DosisSql sql = new DosisSql(this.dbConn);) {
            final String query = "SELECT setting_value "
                  + "FROM equipment.view_dafe_settings "
                  + "WHERE setting_tag = '" + setting.replace("'", "''") + "' AND dafe_tag = '" + dafeTag.replace("'", "''") + "'";
            try (final ResultSet res = sql.executeQuery(query)) {
               if (res != null) {
                  // Only the first matching row is read.
                  if (res.next()) {

                     retval = res.getString("setting_value");

                  }
               }

            } catch (final SQLException ex) {
               log.error("Error loading dafe setting info.", ex);
            }
         } catch (Exception ex) {
            log.error("Unexpected error loading dafe setting info.", ex);
         }

      }

      return retval;
   }

}
