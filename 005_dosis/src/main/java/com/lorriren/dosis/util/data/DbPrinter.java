/*
 * Holds one printer's configuration as plain fields, and fills or saves parts of it through SQL
 * run on a DbConn. The two lookup methods find a printer id for a dafe tag by printer type, then
 * pass it to loadPrinter, which copies every column of a joined printer row into the fields
 * through the setters. Until a load succeeds, the fields keep their declared defaults. The update
 * methods each write one column back to the row whose id the object currently holds, so id must be
 * set first, usually by a load. They change only the database, not the matching field.
 */
package com.lorriren.dosis.util.data;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbPrinter {

   /**
    * Connection that every query runs through. It stays null after the no-argument constructor
    * until setDbconn supplies one, and each load or update opens its own DosisSql on it.
    */
   private DbConn        dbconn;
   /**
    * Zero until a load or setId changes it. The update methods act only when it is above zero, so
    * a fresh object cannot write any row.
    */
   private int           id               = 0;
   private String        tag              = "";
   private String        description      = "";
   private String        dafeTag          = "";
   private String        cupsName         = "";
   /**
    * These defaults, and those below, last only until loadPrinter succeeds. That method overwrites
    * every field, with null where a joined tag or a text column is NULL, and with 0 where an
    * integer column is NULL, because getInt returns 0 for NULL.
    */
   private String        ipAddress        = "127.0.0.1";
   private int           ipPort           = 9100;
   private String        printerStatus    = "";
   private String        printerType      = "";
   private String        connType         = "";
   private int           xOffset          = 0;
   private int           yOffset          = 0;
   private int           darkness         = 0;
   private String        printSpeed       = "NORMAL";
   private String        orientation      = "NORMAL";
   private boolean       active           = true;
   private String        labelStock       = "";
   private String        printheadType    = "DT";
   private int topOfForm = 460;
   private int shiftLeft = 0;
   private String firmwareRev = "";
   /**
    * Unlike most fields, this one and the next two start as null rather than as an empty string.
    */
   private String printDriverHeader;
   private String printDriverFooter;
   private String labelDescription;
   private int risingEdge = 1350;
   private int fallingEdge = 725;
   private String serialPort = "/dev/ttyS0";
   private int baudRate = 9600;
   private int dataBits = 8;
   private String parity = "N";
   private int stopBit = 1;
   private String flowControl = "NONE";
   /**
    * Shared by all instances and reassigned by each constructor, so it is set once any DbPrinter
    * has been built.
    */
   static Logger log;

   public DbPrinter() {
      log = Logger.getLogger(this.getClass().getName());
   }

   public DbPrinter(DbConn conn) {
      log = Logger.getLogger(this.getClass().getName());
      this.dbconn = conn;
   }
   
   
   /**
    * Returns true only when an active printer tied to the given dafe tag has a type tag that
    * contains LX_RAW or starts with MCOM_RAW, and loadPrinter then loads that printer. A null tag,
    * no match or a failed lookup returns false without touching the fields.
    */
   public boolean loadInternalPrinter(String dafe){
      boolean retval = false;
      if (dafe != null) {
         try (final DosisSql sql = new DosisSql(this.dbconn);) {
            // Testing the dafe tag in WHERE drops rows where the left join found no dafe, so only
            // printers attached to a dafe qualify. Single quotes in the tag are doubled to keep it
            // inside the SQL literal: O'B becomes O''B.
            final String query = "SELECT "
                  + "printers.printer.id "
                  + "FROM printers.printer "
                  + "LEFT JOIN equipment.dafe ON (printers.printer.dafe_id = equipment.dafe.id) "
                  + "LEFT JOIN printers.printer_types ON (printers.printer.type_id = printers.printer_types.id) "
                  + "WHERE equipment.dafe.tag = '" + dafe.replace("'", "''") + "' "
                  + "AND (printers.printer_types.tag LIKE '%LX_RAW%' OR printers.printer_types.tag LIKE 'MCOM_RAW%') "
                  + "AND printers.printer.active = True";
            try (final ResultSet res = sql.executeQuery(query)) {

               if (res != null) {
                  // Only the first row is used. With no ORDER BY, the database decides which
                  // printer wins among several matches.
                  if (res.next()) {
                     int refid = res.getInt("id");
                     // loadPrinter opens a second DosisSql while this one is still open, and its
                     // result becomes this method's result.
                     retval = this.loadPrinter(refid);

                  }
               }

            } catch (final SQLException ex) {
               log.error("SQL error occurred.", ex);
            }
         } catch (Exception ex) {
            // Errors are logged and swallowed, so callers learn of them only through a false
            // return.
            log.error("Unexpected error occurred.", ex);
         }
      }
      return retval;
   }
   
   /**
    * Same flow as loadInternalPrinter, except the type tag must equal LOR_STP_300 exactly instead
    * of matching a pattern.
    */
   public boolean loadSTPCPrinter(String dafe){
      boolean retval = false;
      if (dafe != null) {
         try (final DosisSql sql = new DosisSql(this.dbconn);) {
            final String query = "SELECT "
                  + "printers.printer.id "
                  + "FROM printers.printer "
                  + "LEFT JOIN equipment.dafe ON (printers.printer.dafe_id = equipment.dafe.id) "
                  + "LEFT JOIN printers.printer_types ON (printers.printer.type_id = printers.printer_types.id) "
                  + "WHERE equipment.dafe.tag = '" + dafe.replace("'", "''") + "' "
                  + "AND printers.printer_types.tag = 'LOR_STP_300' "
                  + "AND printers.printer.active = True";
            try (final ResultSet res = sql.executeQuery(query)) {

               if (res != null) {
                  // As in loadInternalPrinter, only the first active match is loaded.
                  if (res.next()) {
                     int refid = res.getInt("id");
                     retval = this.loadPrinter(refid);

                  }
               }

            } catch (final SQLException ex) {
               log.error("SQL error occurred.", ex);
            }
         } catch (Exception ex) {
            log.error("Unexpected error occurred.", ex);
         }
      }
      return retval;
   }

   /**
    * Reads the printer row with the given id, joined to its dafe, status, type and label stock
    * tags, and copies it into this object. Returns true only when the row exists and every column
    * was read. A negative id, no row or an SQL error returns false.
    */
   public boolean loadPrinter(int printerId) {
      boolean retval = false;

      // Zero passes this check even though the update methods later refuse an id of 0.
      if (printerId >= 0) {
         try (final DosisSql sql = new DosisSql(this.dbconn);) {
            // printerId is an int, so it is appended unquoted. The four left joins keep the
            // printer row even when its dafe, status, type or stock is missing; those tags then
            // read as null.
            final String query = "SELECT "
                  + "printers.printer.id, "
                  + "printers.printer.tag, "
                  + "printers.printer.description,"
                  + "equipment.dafe.tag AS dafe_tag, "
                  + "printers.printer.cups_name, "
                  + "printers.printer.ip_address,"
                  + "printers.printer.ip_port, "
                  + "printers.printer_status.tag AS printer_status, "
                  + "printers.printer.conn_type, "
                  + "printers.printer_types.tag AS printer_type, "
                  + "x_offset, "
                  + "y_offset, "
                  + "darkness, "
                  + "print_speed,"
                  + "orientation, "
                  + "printers.printer.active, "
                  + "printers.label_stock.tag AS label_stock,"
                  + "printers.printer.printhead_type, "
                  + "printers.printer.firmware_rev, "
                  + "printers.printer.top_of_form,"
                  + "printers.printer.shift_left, "
                  + "printers.printer.driver_header, "
                  + "printers.printer.driver_footer,"
                  + "printers.printer.label_description, "
                  + "printers.printer.rising_edge, "
                  + "printers.printer.falling_edge,"
                  + "printers.printer.serial_port, "
                  + "printers.printer.baud_rate, "
                  + "printers.printer.data_bits, "
                  + "printers.printer.parity, "
                  + "printers.printer.stop_bit, "
                  + "printers.printer.flow_control "
                  + "FROM printers.printer "
                  + "LEFT JOIN equipment.dafe ON (printers.printer.dafe_id = equipment.dafe.id) "
                  + "LEFT JOIN printers.printer_status ON (printers.printer.status_id = printers.printer_status.id) "
                  + "LEFT JOIN printers.printer_types ON (printers.printer.type_id = printers.printer_types.id) "
                  + "LEFT JOIN printers.label_stock ON (printers.printer.stock_id = printers.label_stock.id) "
                  + "WHERE printers.printer.id = " + printerId;
            try (final ResultSet res = sql.executeQuery(query)) {
               if (res != null) {
                  // The id picks at most one row, and only the first row is read in any case.
                  if (res.next()) {

                     // Columns are copied in order. If a read throws partway, the fields set
                     // before it keep their new values, the rest keep their old ones, and the
                     // method returns false.
                     this.setId(res.getInt("id"));
                     this.setTag(res.getString("tag"));
                     this.setDescription(res.getString("description"));
                     this.setDafeTag(res.getString("dafe_tag"));
                     this.setCupsName(res.getString("cups_name"));
                     this.setIpAddress(res.getString("ip_address"));
                     this.setIpPort(res.getInt("ip_port"));
                     this.setPrinterStatus(res.getString("printer_status"));
                     this.setPrinterType(res.getString("printer_type"));
                     this.setConnType(res.getString("conn_type"));
                     this.setxOffset(res.getInt("x_offset"));
                     this.setyOffset(res.getInt("y_offset"));
                     this.setDarkness(res.getInt("darkness"));
                     this.setPrintSpeed(res.getString("print_speed"));
                     this.setOrientation(res.getString("orientation"));
                     // getBoolean returns false for a NULL active column, so such a printer loads
                     // as inactive.
                     this.setActive(res.getBoolean("active"));
                     this.setLabelStock(res.getString("label_stock"));
                     this.setPrintheadType(res.getString("printhead_type"));
                     this.setFirmwareRev(res.getString("firmware_rev"));
                     this.setTopOfForm(res.getInt("top_of_form"));
                     this.setShiftLeft(res.getInt("shift_left"));
                     this.setPrintDriverHeader(res.getString("driver_header"));
                     this.setPrintDriverFooter(res.getString("driver_footer"));
                     this.setLabelDescription(res.getString("label_description"));
                     this.setRisingEdge(res.getInt("rising_edge"));
                     this.setFallingEdge(res.getInt("falling_edge"));                    
                     this.setSerialPort(res.getString("serial_port"));
                     this.setBaudRate(res.getInt("baud_rate"));
                     this.setDataBits(res.getInt("data_bits"));
                     this.setParity(res.getString("parity"));
                     this.setStopBit(res.getInt("stop_bit"));
                     this.setFlowControl(res.getString("flow_control"));

                     // Set only after every column was copied, so true means the whole row reached
                     // the fields.
                     retval = true;
                  }
               }

            } catch (final SQLException ex) {
               log.error("SQL error occurred.", ex);
            }
         } catch (Exception ex) {
            log.error("Unexpected error occurred.", ex);
         }

      }

      return retval;
   }

   /**
    * Writes the given firmware string to this printer's row. Requires an id above zero and a
    * non-null string. The firmwareRev field is not changed, so callers must call setFirmwareRev or
    * reload to see the new value.
    */
   public boolean updateFirmwareRev(String firmware){
      boolean retval = false;
      if(this.id > 0 && firmware != null){
         try (final DosisSql sql = new DosisSql(this.dbconn);) {
            // Quotes are doubled, as in the lookups, so the value stays a single SQL literal.
            final String updquery = "UPDATE printers.printer "
                                  + "SET firmware_rev = '" + firmware.replace("'", "''") + "' "
                                  + "WHERE id = " + String.valueOf(this.id);
            try {
               final int resVal = sql.executeUpdate(updquery);
               // Any non-negative count means success, so an update that matched no row, for
               // example because no printer has this id, still returns true.
               if(resVal >= 0){
                  retval = true;
               }

            } catch (final SQLException ex) {
               log.error("SQL error occurred.", ex);
            }
         } catch (Exception ex) {
            log.error("Unexpected error occurred.", ex);
         }

      }

      return retval;
   }

   /**
    * Writes tof as top_of_form for the row with this id. It uses the same guard and return rules
    * as updateFirmwareRev, and the topOfForm field is left unchanged.
    */
   public boolean updateTopOfForm(int tof){
      boolean retval = false;
      if(this.id > 0){
         try (final DosisSql sql = new DosisSql(this.dbconn);) {
            final String updquery = "UPDATE printers.printer "
                                  + "SET top_of_form = " + String.valueOf(tof) + " "
                                  + "WHERE id = " + String.valueOf(this.id);
            try {
               final int resVal = sql.executeUpdate(updquery);
               if(resVal >= 0){
                  retval = true;
               }

            } catch (final SQLException ex) {
               log.error("SQL error occurred.", ex);
            }
         } catch (Exception ex) {
            log.error("Unexpected error occurred.", ex);
         }

      }

      return retval;
   }

   /**
    * Works like updateTopOfForm, but for shift_left. The parameter shadows the field, so the SQL
    * uses the argument and the shiftLeft field keeps its old value.
    */
   public boolean updateShiftLeft(int shiftLeft){
      boolean retval = false;
      if(this.id > 0){
         try (final DosisSql sql = new DosisSql(this.dbconn);) {
            final String updquery = "UPDATE printers.printer "
                                  + "SET shift_left = " + String.valueOf(shiftLeft) + " "
                                  + "WHERE id = " + String.valueOf(this.id);
            try {
               final int resVal = sql.executeUpdate(updquery);
               if(resVal >= 0){
                  retval = true;
               }

            } catch (final SQLException ex) {
               log.error("SQL error occurred.", ex);
            }
         } catch (Exception ex) {
            log.error("Unexpected error occurred.", ex);
         }

      }

      return retval;
   }
   
   
   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getTag() {
      return tag;
   }

   public void setTag(String tag) {
      this.tag = tag;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getDafeTag() {
      return dafeTag;
   }

   public void setDafeTag(String dafeTag) {
      this.dafeTag = dafeTag;
   }

   public String getCupsName() {
      return cupsName;
   }

   public void setCupsName(String cupsName) {
      this.cupsName = cupsName;
   }

   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }

   public int getIpPort() {
      return ipPort;
   }

   public void setIpPort(int ipPort) {
      this.ipPort = ipPort;
   }

   public String getPrinterStatus() {
      return printerStatus;
   }

   public void setPrinterStatus(String printerStatus) {
      this.printerStatus = printerStatus;
   }

   public String getPrinterType() {
      return printerType;
   }

   public void setPrinterType(String printerType) {
      this.printerType = printerType;
   }

   public int getxOffset() {
      return xOffset;
   }

   public void setxOffset(int xOffset) {
      this.xOffset = xOffset;
   }

   public int getyOffset() {
      return yOffset;
   }

   public void setyOffset(int yOffset) {
      this.yOffset = yOffset;
   }

   public int getDarkness() {
      return darkness;
   }

   public void setDarkness(int darkness) {
      this.darkness = darkness;
   }

   public String getPrintSpeed() {
      return printSpeed;
   }

   public void setPrintSpeed(String printSpeed) {
      this.printSpeed = printSpeed;
   }

   public String getOrientation() {
      return orientation;
   }

   public void setOrientation(String orientation) {
      this.orientation = orientation;
   }

   public boolean isActive() {
      return active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public String getLabelStock() {
      return labelStock;
   }

   public void setLabelStock(String labelStock) {
      this.labelStock = labelStock;
   }

   /**
    * Must be called before any load or update when the no-argument constructor was used; this
    * field has no matching getter.
    */
   public void setDbconn(DbConn dbconn) {
      this.dbconn = dbconn;
   }

   public String getPrintheadType() {
      return printheadType;
   }

   public void setPrintheadType(String printheadType) {
      this.printheadType = printheadType;
   }

   public int getTopOfForm() {
      return topOfForm;
   }

   public void setTopOfForm(int topOfForm) {
      this.topOfForm = topOfForm;
   }

   public int getShiftLeft() {
      return shiftLeft;
   }

   public void setShiftLeft(int shiftLeft) {
      this.shiftLeft = shiftLeft;
   }

   public String getFirmwareRev() {
      return firmwareRev;
   }

   public void setFirmwareRev(String firmwareRev) {
      this.firmwareRev = firmwareRev;
   }

   public String getPrintDriverHeader() {
      return printDriverHeader;
   }

   public void setPrintDriverHeader(String printDriverHeader) {
      this.printDriverHeader = printDriverHeader;
   }

   public String getPrintDriverFooter() {
      return printDriverFooter;
   }

   public void setPrintDriverFooter(String printDriverFooter) {
      this.printDriverFooter = printDriverFooter;
   }

   public String getLabelDescription() {
      return labelDescription;
   }

   public void setLabelDescription(String labelDescription) {
      this.labelDescription = labelDescription;
   }

   public int getRisingEdge() {
      return risingEdge;
   }

   public void setRisingEdge(int risingEdge) {
      this.risingEdge = risingEdge;
   }

   public int getFallingEdge() {
      return fallingEdge;
   }

   public void setFallingEdge(int fallingEdge) {
      this.fallingEdge = fallingEdge;
   }

   public int getBaudRate() {
      return baudRate;
   }

   public void setBaudRate(int baudRate) {
      this.baudRate = baudRate;
   }

   public int getDataBits() {
      return dataBits;
   }

   public void setDataBits(int dataBits) {
      this.dataBits = dataBits;
   }

   public String getParity() {
      return parity;
   }

   public void setParity(String parity) {
      this.parity = parity;
   }

   public int getStopBit() {
      return stopBit;
   }

   public void setStopBit(int stopBit) {
      this.stopBit = stopBit;
   }

   public String getSerialPort() {
      return serialPort;
   }

   public void setSerialPort(String serialPort) {
      this.serialPort = serialPort;
   }

   public String getConnType() { return connType; }

   public void setConnType(String connType) {
      this.connType = connType;
   }

   public String getFlowControl() {
      return flowControl;
   }

   public void setFlowControl(String flowControl) {
      this.flowControl = flowControl;
   }


}
