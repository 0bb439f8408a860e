/*
 * Loads a printer label format's size, resolution and related tags from the printers schema into
 * this object's fields. The two string-keyed loadFormat overloads each resolve a format id through
 * nested subqueries, one from a dafe tag and task type, the other from a printer tag and task
 * type. Both then pass that id to loadFormat(int), which reads the full row. Each query runs on a
 * fresh DosisSql over the shared dbconn and is closed by try-with-resources. Failures are logged
 * and reported as false rather than thrown.
 */
package com.lorriren.dosis.util.data;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class LabelFormat {
    /**
     * These defaults hold until a loadFormat call succeeds: id 0, empty strings, active true and
     * zero sizes.
     */
    private int id = 0;
    private String tag = "";
    private String description = "";
    private boolean active = true;
    private String taskGroup = "";
    private int inchesWidth = 0;
    private int inchesHeight = 0;
    private int dpiWidth = 0;
    private int dpiHeight = 0;
    private String labelDefnTag = "";
    /**
     * Connection reused by every query; set it through the constructor or setDbconn before calling
     * any loadFormat.
     */
    private DbConn dbconn;
    /**
     * Static logger shared by all instances; each constructor assigns it again.
     */
    static Logger log;

    public LabelFormat() {
        LabelFormat.log = Logger.getLogger(getClass().getName());
    }

    public LabelFormat(DbConn conn) {
        LabelFormat.log = Logger.getLogger(getClass().getName());
        this.dbconn = conn;
    }

    // Doubles single quotes so the value can sit inside a SQL string literal.
    private static String escapeLiteral(final String value) {
        // value must be non-null; every caller checks its arguments for null before building the
        // query.
        return value.replace("'", "''");
    }

    public boolean loadFormat(final String taskType, final String dafeTag) {
        boolean retval = false;
        // Null arguments return false without touching the database.
        if (taskType == null || dafeTag == null) {
            return retval;
        }
        try (final DosisSql sql = new DosisSql(this.dbconn);) {
            // Finds the format mapped to the given task type on the active, non-external printer
            // of the dafe whose tag matches; LIMIT 1 keeps the format subquery to a single row.
            final String query = "SELECT printers.printer_formats.id FROM printers.printer_formats WHERE printers.printer_formats.id = (SELECT format_id FROM printers.printer_task_format WHERE printer_id = (SELECT id FROM printers.printer WHERE printers.printer.is_external = False AND printers.printer.active = True AND dafe_id = (SELECT id FROM equipment.dafe where tag = '" + escapeLiteral(dafeTag) + "')) AND task_type_id = (SELECT id FROM printers.printer_task_types WHERE tag = '" + escapeLiteral(taskType) + "') LIMIT 1)";
            LabelFormat.log.debug("loadFormat query is " + query);
            // Closing this ResultSet here, and the DosisSql after it, releases both the result set
            // and its statement.
            try (final ResultSet res = sql.executeQuery(query);) {
                if (res != null && res.next()) {
                    // The lookup by id runs on its own DosisSql, so it does not close this one's
                    // statement and result set while they are still in use.
                    retval = this.loadFormat(res.getInt("id"));
                }
            }
            catch (SQLException ex) {
                LabelFormat.log.error("Error loading label format.", ex);
            }
        }
        catch (Exception ex2) {
            LabelFormat.log.error("Unexpected error loading label format.", ex2);
        }
        // False on any SQL or other error, which is logged.
        return retval;
    }

    /**
     * Same lookup keyed by printer tag instead of dafe, with no filter on the printer being active
     * or external.
     */
    public boolean loadFormat(final String printer, final String taskType, final String dafeTag) {
        boolean retval = false;
        if (printer == null || taskType == null || dafeTag == null) {
            return retval;
        }
        try (final DosisSql sql = new DosisSql(this.dbconn);) {
            final String query = "SELECT printers.printer_formats.id FROM printers.printer_formats WHERE printers.printer_formats.id = (SELECT format_id FROM printers.printer_task_format WHERE printer_id = (SELECT id FROM printers.printer WHERE tag = '" + escapeLiteral(printer) + "') AND task_type_id = (SELECT id FROM printers.printer_task_types WHERE tag = '" + escapeLiteral(taskType) + "') LIMIT 1)";
            LabelFormat.log.debug("loadFormat query is " + query);
            try (final ResultSet res = sql.executeQuery(query);) {
                if (res != null && res.next()) {
                    retval = this.loadFormat(res.getInt("id"));
                }
            }
            catch (SQLException ex) {
                LabelFormat.log.error("Error loading label format.", ex);
            }
        }
        catch (Exception ex2) {
            LabelFormat.log.error("Unexpected error loading label format.", ex2);
        }
        return retval;
    }

    public boolean loadFormat(final int formatId) {
        boolean retval = false;
        // Negative ids return false; zero is still queried.
        if (formatId < 0) {
            return retval;
        }
        try (final DosisSql sql = new DosisSql(this.dbconn);) {
            // LEFT JOINs keep a format that has no task group or label definition, with those two
            // columns read as null.
            final String query = "SELECT printers.printer_formats.id, printers.printer_formats.tag, printers.printer_formats.description, printers.printer_formats.active, printers.printer_task_group.tag AS task_group, width_in, height_in, dpi_width, dpi_height, file_name, printers.label_defn_name.tag AS label_defn_tag FROM printers.printer_formats LEFT JOIN printers.printer_task_group ON (printers.printer_formats.task_group_id = printers.printer_task_group.id) LEFT JOIN printers.label_defn_name ON (printers.printer_formats.label_defn_name_id = printers.label_defn_name.id) WHERE printers.printer_formats.id = " + String.valueOf(formatId);
            LabelFormat.log.debug("loadFormat Query with id is: " + query);
            try (final ResultSet res = sql.executeQuery(query);) {
                if (res != null && res.next()) {
                    // Fields are assigned one at a time, so an exception partway through leaves
                    // some updated and some old while the method returns false.
                    this.id = res.getInt("id");
                    this.tag = res.getString("tag");
                    this.description = res.getString("description");
                    this.active = res.getBoolean("active");
                    this.taskGroup = res.getString("task_group");
                    // getInt and getBoolean read SQL NULL as 0 and false, while the getString
                    // fields become null.
                    this.inchesWidth = res.getInt("width_in");
                    this.inchesHeight = res.getInt("height_in");
                    this.dpiWidth = res.getInt("dpi_width");
                    this.dpiHeight = res.getInt("dpi_height");
                    this.labelDefnTag = res.getString("label_defn_tag");
                    retval = true;
                }
            }
            catch (SQLException ex) {
                LabelFormat.log.error("Error loading label format.", ex);
            }
        }
        catch (Exception ex2) {
            LabelFormat.log.error("Unexpected error loading label format.", ex2);
        }
        return retval;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(final String tag) {
        this.tag = tag;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public String getTaskGroup() {
        return this.taskGroup;
    }

    public void setTaskGroup(final String taskGroup) {
        this.taskGroup = taskGroup;
    }

    public int getInchesWidth() {
        return this.inchesWidth;
    }

    public void setInchesWidth(final int inchesWidth) {
        this.inchesWidth = inchesWidth;
    }

    public int getInchesHeight() {
        return this.inchesHeight;
    }

    public void setInchesHeight(final int inchesHeight) {
        this.inchesHeight = inchesHeight;
    }

    public int getDpiWidth() {
        return this.dpiWidth;
    }

    public void setDpiWidth(final int dpiWidth) {
        this.dpiWidth = dpiWidth;
    }

    public int getDpiHeight() {
        return this.dpiHeight;
    }

    public void setDpiHeight(final int dpiHeight) {
        this.dpiHeight = dpiHeight;
    }

    public DbConn getDbconn() {
        return this.dbconn;
    }

    public void setDbconn(final DbConn dbconn) {
        this.dbconn = dbconn;
    }

    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public String getLabelDefnTag() {
        return this.labelDefnTag;
    }

    public void setLabelDefnTag(final String labelDefnTag) {
        this.labelDefnTag = labelDefnTag;
    }

}
