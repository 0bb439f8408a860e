/*
 * Loads the motion settings of one axis on one dafe from the equipment.view_dafe_axis_settings
 * view and keeps them as fields behind getters. loadAxisSettings() reads every row for the axis
 * and dafe tags given at construction and dispatches on each row's setting tag. It stores each
 * value in one of three forms: raw text, a scaled decimal string from convertInchVal, or a
 * boolean. A getter returns null for any text setting that was never loaded, so values are only
 * meaningful after a successful loadAxisSettings() call.
 */
package com.lorriren.dosis.util.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.log4j.Logger;

public class AxisSettings 
{
    /**
     * Logs errors raised while loadAxisSettings() reads the settings.
     */
    static Logger log = Logger.getLogger(AxisSettings.class);
    private String motorName;
    private String inchConversion;
    private boolean positiveTravel;
    private String acceleration;
    private String runCurrent;
    private String holdCurrent;
    private String deceleration;
    private String stallFactor;
    private String rotorStall;
    private String maxVelocity;
    private String initialVelocity;
    private String homingMaxVelocity;
    private String homingCreepVelocity;
    private String homingBumpDistance;
    private String homingBackoffDistance;
    private boolean homingUseMidSensor;
    private String indexingMaxVelocity;
    private String indexingCreepVelocity;
    private String indexingBumpDistance;
    private String encoderDeadband;
    private String IO1;
    private String IO2;
    private String IO3;
    private String IO4;
    private String axisTag;
    private String dafeTag;
    private DbConn dbConn;
    
    /**
     * Package-private and built per instance with the ROOT locale, so the decimal separator is
     * always a dot, no grouping separators appear and at most four fraction digits are kept.
     */
    DecimalFormat convFormatter;
    
    public AxisSettings(String axis, String dafe, DbConn conn) {
        this.axisTag = axis;
        this.dafeTag = dafe;
        this.dbConn = conn;
        this.convFormatter = new DecimalFormat("####0.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    /**
     * Treats the stored value as thousandths: it parses an integer, divides by 1000 in float, then
     * formats. Example: "12345" prints "12.345" and "1500" prints "1.5". A null or non-integer
     * input such as "1.5" falls back to 0 and returns "0".
     */
    private String convertInchVal(String inchVal) {
        String retval = "";
        
        int intVal = 0;
        try {
            intVal = Integer.valueOf(inchVal);
        } catch (NumberFormatException ex) {
            intVal = 0;
        }
        float realVal = (float)intVal/1000;
        retval = convFormatter.format(realVal);
        
        return retval;
    }
    
    /**
     * Null or non-integer text yields 0, so a blank ROTATION_DIRECTION value reads as not 1.
     */
    private int getIntFromSetting(String val) {
        int retval = 0;
        if (val != null) {
            try {
                retval = Integer.valueOf(val);
            } catch (NumberFormatException ex) {
                retval = 0;
            }
        }
        return retval;
    }
    
    /**
     * Returns false without querying when either tag is null, and false when the query fails or
     * throws. It returns true once the result set has been read, even if no rows matched, and any
     * field with no matching row keeps its earlier value.
     */
    public boolean loadAxisSettings() {
        boolean retval = false;
        if (dafeTag != null && axisTag != null) {
            // Try-with-resources closes the DosisSql helper whatever happens inside. The outer
            // catch turns any non-SQL exception, such as a runtime error while reading a row, into
            // a logged false result.
            try (DosisSql sql = new DosisSql(dbConn)) {
                // Single quotes are doubled so the tags stay inside the SQL string literals
                String query = 
                    "SELECT "
                    + "axis_setting_tag, "
                    + "axis_setting_value_type, "
                    + "axis_setting_value, "
                    + "axis_setting_encoder "
                    + "FROM equipment.view_dafe_axis_settings "
                    + "WHERE axis_tag = '" + axisTag.replace("'", "''") + "' " 
                    + "AND dafe_tag = '" + dafeTag.replace("'", "''") + "'";

                // The ResultSet is closed on exit too; a null result counts as failure because
                // retval stays false.
                try (ResultSet res = sql.executeQuery(query)) {

                    if (res != null) {
                        // Each row is tested against every known tag independently, and tags not
                        // listed are ignored. When two rows share a tag, the later row wins.
                        while (res.next()) {
                            res.getString("axis_setting_tag");
                            if (res.getString("axis_setting_tag").equals("AXIS_NAME"))
                                this.motorName = res.getString("axis_setting_value");
                            if (res.getString("axis_setting_tag").equals("RATIO"))
                                this.inchConversion = convertInchVal(res.getString("axis_setting_value"));
                            // Only the exact integer 1 means positive travel; 0, -1, blank or
                            // non-numeric values all set it to false.
                            if (res.getString("axis_setting_tag").equals("ROTATION_DIRECTION"))
                                if (getIntFromSetting(res.getString("axis_setting_value")) == 1)
                                    positiveTravel = true;
                                else
                                    positiveTravel = false;
                            if (res.getString("axis_setting_tag").equals("NORMAL_ACCELERATION"))
                                this.acceleration = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("NORMAL_RUN_CURRENT"))
                                this.runCurrent = res.getString("axis_setting_value");
                            if (res.getString("axis_setting_tag").equals("NORMAL_HOLD_CURRENT"))
                                this.holdCurrent = res.getString("axis_setting_value");
                            if (res.getString("axis_setting_tag").equals("NORMAL_DECELERATION"))
                                this.deceleration = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("NORMAL_STALL_FACTOR"))
                                this.stallFactor = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("NORMAL_ROTOR_STALL"))
                                this.rotorStall = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("NORMAL_VELOCITY_MAX"))
                                this.maxVelocity = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("NORMAL_VELOCITY_INITIAL"))
                                this.initialVelocity = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("HOMING_VELOCITY_MAX"))
                                this.homingMaxVelocity = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("HOMING_VELOCITY_CREEP"))
                                this.homingCreepVelocity = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("HOMING_BUMP_DISTANCE"))
                                this.homingBumpDistance = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("HOMING_BACKOFF_DISTANCE"))
                                this.homingBackoffDistance = convertInchVal(res.getString("axis_setting_value"));
                            // Any value other than TRUE in any letter case, such as "1" or "yes",
                            // leaves the flag false.
                            if (res.getString("axis_setting_tag").equals("HOMING_USE_MID_SENSOR")) {
                                homingUseMidSensor = false;
                                if (res.getString("axis_setting_value").equalsIgnoreCase("TRUE")) 
                                    homingUseMidSensor = true;
                            }

                            if (res.getString("axis_setting_tag").equals("INDEXING_VELOCITY_MAX"))
                                this.indexingMaxVelocity = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("INDEXING_VELOCITY_CREEP"))
                                this.indexingCreepVelocity = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("INDEXING_BUMP_DISTANCE"))
                                this.indexingBumpDistance = convertInchVal(res.getString("axis_setting_value"));
                            if (res.getString("axis_setting_tag").equals("INDEXING_BUMP_DISTANCE"))
                                this.indexingBumpDistance = convertInchVal(res.getString("axis_setting_value"));

                            if (res.getString("axis_setting_tag").equals("NORMAL_DEADBAND"))
                                this.encoderDeadband = convertInchVal(res.getString("axis_setting_value"));
                            // IO settings are copied as stored, with no scaling.
                            if (res.getString("axis_setting_tag").equals("IO_1"))
                                this.IO1 = res.getString("axis_setting_value");
                            if (res.getString("axis_setting_tag").equals("IO_2"))
                                this.IO2 = res.getString("axis_setting_value");
                            if (res.getString("axis_setting_tag").equals("IO_3"))
                                this.IO3 = res.getString("axis_setting_value");    
                            if (res.getString("axis_setting_tag").equals("IO_4"))
                                this.IO4 = res.getString("axis_setting_value");
                        }
                        retval = true;
                    }
                } catch (SQLException ex) {
                    log.error("Error loading axis setting info.", ex);
                }
            } catch (Exception ex) {
                log.error("Unexpected error loading axis setting info.", ex);
            }
        }
        return retval;
    }

    public String getMotorName() {
        return motorName;
    }

    public String getInchConversion() {
        return inchConversion;
    }

    public boolean isPositiveTravel() {
        return positiveTravel;
    }

    public String getAcceleration() {
        return acceleration;
    }

    public String getRunCurrent() {
        return runCurrent;
    }

    public String getHoldCurrent() {
        return holdCurrent;
    }

    public String getDeceleration() {
        return deceleration;
    }

    public String getStallFactor() {
        return stallFactor;
    }

    public String getRotorStall() {
        return rotorStall;
    }

    public String getMaxVelocity() {
        return maxVelocity;
    }

    public String getInitialVelocity() {
        return initialVelocity;
    }

    public String getHomingMaxVelocity() {
        return homingMaxVelocity;
    }

    public String getHomingCreepVelocity() {
        return homingCreepVelocity;
    }

    public String getHomingBumpDistance() {
        return homingBumpDistance;
    }

    public String getEncoderDeadband() {
        return encoderDeadband;
    }

    public String getIO1() {
        return IO1;
    }

    public String getIO2() {
        return IO2;
    }

    public String getIO3() {
        return IO3;
    }

    public String getIO4() {
        return IO4;
    }

    public String getHomingBackoffDistance() {
        return homingBackoffDistance;
    }

    public boolean isHomingUseMidSensor() {
        return homingUseMidSensor;
    }

    public String getIndexingMaxVelocity() {
        return indexingMaxVelocity;
    }

    public String getIndexingCreepVelocity() {
        return indexingCreepVelocity;
    }

    public String getIndexingBumpDistance() {
        return indexingBumpDistance;
    }
}
