/*
 * Holds the motion configuration of one labelling and sealing unit, chosen by a tag, and keeps it
 * in step with an equipment database. The constructor builds seven AxisSettings objects for AXIS_A
 * to AXIS_G and calls reloadProperties. That method reads boolean, integer and text flags through
 * DbSettingUtil, has each axis object load itself, and then reads per-axis settings and named
 * positions into AxisPosition fields. Stored inch values are integers that convertInchVal divides
 * by 1000 on load and convInchToInt multiplies back on save. Each public position setter changes
 * the in-memory AxisPosition and writes that one row at once, while storeProperties rewrites every
 * loaded row in one pass.
 */
package com.lorriren.dosis.labelsealer;

import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.data.AxisPosition;
import com.lorriren.dosis.util.data.AxisSettings;
import com.lorriren.dosis.util.data.DbConn;
import com.lorriren.dosis.util.data.DbSettingUtil;
import com.lorriren.dosis.util.data.DosisSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Every AxisPosition field below starts null and is filled only by a matching database row during
 * load. While it is null, its int getter returns 0, its inch getter returns "0", and both of its
 * setters return without writing anything.
 */
public class DbConfig implements Globals {

    /**
     * Static, but reassigned by every constructor, so all instances log through the logger named
     * after the class of the most recently built one.
     */
    static Logger log;

    /**
     * Used by the single-value setters, by storeProperties and by both load passes; each of those
     * opens its own DosisSql on it.
     */
    private DbConn dbConn;
    /**
     * Tag that selects this unit's rows. It is placed inside quotes in every query and update, and
     * when it is null the position load and all writes are skipped.
     */
    private String dafeTag;
    /**
     * Used only in reloadProperties, to read the per-unit flags and numbers by name.
     */
    private DbSettingUtil dbUtil;
    /**
     * Seven axis objects, AXIS_A to AXIS_G in declaration order, all built on the same connection
     * and unit tag. reloadProperties loads them in this order and stops at the first one that
     * fails.
     */
    private AxisSettings trolleyFBAxis;
    private AxisSettings trolleyLRAxis;
    private AxisSettings trolleyUDAxis;
    private AxisSettings lidRollerAxis;
    private AxisSettings lidSliderAxis;
    private AxisSettings labelFlipperAxis;
    private AxisSettings blisterSealerAxis;

    /**
     * Set true only at the end of a reloadProperties run in which every step reported success.
     */
    private boolean propsLoaded;

    /**
     * Flags and numbers filled by reloadProperties from named unit settings. This class only reads
     * them back and never writes them to the database.
     */
    private boolean lsuHasLidWiper;
    private boolean lsuDoLabelSwipe;
    private boolean lsuUseRestHoldCurrent;
    private boolean lsuUseLRPickupValue;
    private int lsuTakeupTimeout;
    private boolean lsuTurnOffLabelPumpEarly;
    private boolean lsuDisableLabelPrinting;
    private boolean lsuTrolleyUseModifiedHome;
    private boolean lsuUsePumpsForHandoff;
    private boolean lsuUseCardScanner;
    private boolean lsuHasPrinterPowerSwitch;
    private boolean lsuHasSTPC;
    private boolean lsuTrolleyLiftAfterLidIndex;
    private boolean lsuDeadBlisterAlignmentLabel;
    private boolean lsuHasLsuHardware;
    private boolean lsuSTPCCanDisablePrint;
    private boolean lsuPrintSTPCLidEnabled;
    private boolean lsuSkipSealAndLabel;
    private boolean lsuTakeupBeforePrint;
    /**
     * Text of CARD_SCANNER_COMM_SETTINGS exactly as returned, with no parsing in this class.
     */
    private String lsuScannerCommSettings;
    private int lsuTrolleyPumpPause;
    private int lsuFlipperPumpPause;
    private int lsuFlipperPreMovePause;
    private int lsuTrolleyPumpSealerPause;
    private int lsuSTPCDebugImageLimit;
    private int lsuSTPCCycleTestPause;
    private int lsuSTPCPeelPause;
    private int lsuSTPCPrintPresentPause;
    private int lsuBlisterCrunchStallFactor;

    /**
     * Axis A values. The first five come from the settings view under HOME_OFFSET, MIN_TRAVEL,
     * MAX_TRAVEL, SMOOTH_DISTANCE and LID_DISTANCE_FROM_SENSOR; the other six are named positions
     * from the positions view.
     */
    private AxisPosition trolleyFBMinSafeTravel;
    private AxisPosition trolleyFBMaxSafeTravel;
    private AxisPosition trolleyFBHome;
    private AxisPosition trolleyFBSmoothDistance;
    private AxisPosition trolleyFBLidDistanceFromSensor;
    private AxisPosition trolleyFBLidRollPickup;
    private AxisPosition trolleyFBSealerDropoff;
    private AxisPosition trolleyFBLidDropoff;
    private AxisPosition trolleyFBBlisterPickup;
    private AxisPosition trolleyFBLabelBrush;
    private AxisPosition trolleyFBOutputDropoff;

    /**
     * Axis B values. Min and max travel, home and lid distance from sensor come from settings
     * rows; the other seven AxisPosition fields are named positions.
     */
    private AxisPosition trolleyLRMinSafeTravel;
    private AxisPosition trolleyLRMaxSafeTravel;
    private AxisPosition trolleyLRHome;
    private AxisPosition trolleyLRLidRoll;
    private AxisPosition trolleyLRSealerDropoff;
    private AxisPosition trolleyLRLidDropoff;
    private AxisPosition trolleyLRBlisterPickup;
    private AxisPosition trolleyLROutputDropoff;
    private AxisPosition trolleyLROutputFinishDropoff;
    /**
     * Read from the IDLE_ON_OUTPUT_BIN settings row as a flag. It stays false when that row is
     * absent and is never saved.
     */
    private boolean trolleyLRIdleOnOutputBin;
    private AxisPosition trolleyLRLidDistanceFromSensor;
    private AxisPosition trolleyLRLidWiperPosition;

    /**
     * Axis C values. Min and max travel and home come from settings rows; the eleven other
     * AxisPosition fields are named positions.
     */
    private AxisPosition trolleyUDMinSafeTravel;
    private AxisPosition trolleyUDMaxSafeTravel;
    private AxisPosition trolleyUDHome;
    private AxisPosition trolleyUDHandoffHold;
    private AxisPosition trolleyUDLidRoll;
    private AxisPosition trolleyUDBlisterHandoff;
    private AxisPosition trolleyUDOutputDropoffLift;
    private AxisPosition trolleyUDSealerDropoff;
    private AxisPosition trolleyUDLidDropoff;
    private AxisPosition trolleyUDBlisterPickup;
    private AxisPosition trolleyUDLabelBrush;
    private AxisPosition trolleyUDOutputDropoff;
    /**
     * Raw text from the PUSHING_HOLD_CURRRENT settings row, kept without conversion. It has no
     * setter and is not saved.
     */
    private String trolleyUDPushingHoldCurrent;
    private AxisPosition trolleyUDLidRollIndexSensor;
    private AxisPosition trolleyUDLidWiper;

    /**
     * Axis D has only travel limits as settings and one position, LID_ROLL_PRESENT_MAX; this class
     * keeps no home value for it.
     */
    private AxisPosition lidRollerMinSafeTravel;
    private AxisPosition lidRollerMaxSafeTravel;
    private AxisPosition lidRollerPresentLid;

    /**
     * Axis E: home and travel limits are settings; the retracted value is a positions row tagged
     * SLIDER_RETRACTED.
     */
    private AxisPosition lidSliderMinSafeTravel;
    private AxisPosition lidSliderMaxSafeTravel;
    private AxisPosition lidSliderHome;
    private AxisPosition lidSliderRetracted;

    /**
     * Axis F: home and travel limits are settings; pickup and stick are positions tagged
     * LABEL_PICKUP and LABEL_STICK.
     */
    private AxisPosition labelFlipperMinSafeTravel;
    private AxisPosition labelFlipperMaxSafeTravel;
    private AxisPosition labelFlipperHome;
    private AxisPosition labelFlipperLabelPickup;
    private AxisPosition labelFlipperLabelStick;
    /**
     * Raw text of the NORMAL_REST_HOLD_CURRENT settings row, read on load only.
     */
    private String labelFlipperRestHoldCurrent;

    /**
     * Axis G: home and travel limits are settings; seal-to-label, label brush and finish seal are
     * positions.
     */
    private AxisPosition sealerMinSafeTravel;
    private AxisPosition sealerMaxSafeTravel;
    private AxisPosition sealerHome;
    private AxisPosition sealerSealToLabel;
    private AxisPosition sealerLabelBrush;
    private AxisPosition sealerFinishSeal;

    /**
     * Used by convertInchVal for every loaded value, so it has to exist before the first load
     * runs.
     */
    DecimalFormat convFormatter;

    /**
     * The order of assignments matters here. reloadProperties reads dafeTag, opens DosisSql on
     * dbConn and formats through convFormatter, so all of these, and the seven axis objects it
     * loads, are set up before the call at the end.
     */
    public DbConfig(DbConn conn, String dafe) {
        this.propsLoaded = false;
        log = Logger.getLogger(this.getClass().getName());
        // Built from the conn argument. The dbConn field is assigned further down, still ahead of
        // reloadProperties, which is the first code that needs it.
        dbUtil = new DbSettingUtil(conn);

        // Create our axis objects
        trolleyFBAxis = new AxisSettings("AXIS_A",dafe,conn);
        trolleyLRAxis = new AxisSettings("AXIS_B",dafe,conn);
        trolleyUDAxis = new AxisSettings("AXIS_C",dafe,conn);
        lidRollerAxis = new AxisSettings("AXIS_D",dafe,conn);
        lidSliderAxis = new AxisSettings("AXIS_E",dafe,conn);
        labelFlipperAxis = new AxisSettings("AXIS_F",dafe,conn);
        blisterSealerAxis = new AxisSettings("AXIS_G",dafe,conn);

        // Locale.ROOT fixes the decimal mark to '.', so the text made here parses again with
        // Float.valueOf in convInchToInt whatever the default locale is. The pattern keeps at
        // least one integer digit and up to four fraction digits and drops trailing zeros: 1.25f
        // prints as "1.25" and 3.0f as "3".
        convFormatter = new DecimalFormat("####0.####", DecimalFormatSymbols.getInstance(Locale.ROOT));

        // Both are assigned before reloadProperties: the position load opens DosisSql on dbConn,
        // and every flag read and query uses dafeTag.
        this.dbConn = conn;
        this.dafeTag = dafe;

        // Runs the whole load at once. reloadProperties catches its own exceptions, so a failed
        // load shows only through isPropsLoaded and does not stop construction.
        reloadProperties();
    }

    /**
     * Writes every non-null axis setting and position of this unit back in one pass. Errors are
     * logged, not thrown, so the caller gets no sign that a row failed. Each write is an UPDATE,
     * so a row that does not already exist is not created.
     */
    public void storeProperties() {
        saveLsuAxisPositions(dafeTag);
    }

    //Useful utility methods
    private int getIntFromSetting(String val) {
        // Null or non-integer text gives 0. For example, "42" gives 42, while "4.2" and "" give 0,
        // so a stored zero cannot be told apart from a bad value.
        int retval = 0;

        if (val != null) {
            try {
                // Integer.valueOf rejects decimals, blanks and null with NumberFormatException,
                // which the catch turns into 0.
                retval = Integer.valueOf(val);
            }
            catch (NumberFormatException ex) {
                retval = 0;
            }
        }
        return retval;
    }

    /**
     * Turns a stored integer in thousandths into decimal text: "1250" becomes 1250 / 1000 = 1.25
     * and is formatted as "1.25"; "-500" gives "-0.5". Text that is not an integer, including null
     * or a decimal such as "1.5", becomes "0".
     */
    private String convertInchVal(String inchVal) {
        String retval = "";
        int intVal;

        try {
            intVal = Integer.valueOf(inchVal);
        }
        catch (NumberFormatException ex) {
            intVal = 0;
        }

        // Both operands are float, so the division is done in float; for a stored 12345 the value
        // is 12.345 before formatting.
        float realVal = (float) intVal / (float) 1000.0;
        retval = convFormatter.format(realVal);
        return retval;
    }

    /**
     * Inverse of convertInchVal, used for writes. "1.25" times 1000 is 1250 after Math.round and
     * is returned as "1250"; "2.5" gives "2500". Non-numeric text such as "abc" or "" becomes "0".
     * Rounding to the nearest integer drops anything below half a thousandth, e.g. "0.0004" gives
     * "0".
     */
    private String convInchToInt(String inchVal) {
        String retval = "";
        float realVal;

        try {
            realVal = Float.valueOf(inchVal) * (float) 1000.0;
        }
        catch (NumberFormatException ex) {
            realVal = (float) 0.0;
        }
        // Math.round on a float yields an int, so the result never carries a decimal point and can
        // go unquoted into the position update.
        retval = String.valueOf(Math.round(realVal));
        return retval;
    }

    /**
     * Gives the text "true" or "false" for a boolean.
     */
    private String convBoolToString(boolean boolVal) {
        String retval = "false";

        if (boolVal) {
            retval = "true";
        }
        return retval;
    }

    /**
     * Updates one row of equipment.dafe_positions, setting pos_inch and pos_encoder on the row
     * whose unit, axis and location ids are found by nested subqueries from the dafe, axis and tag
     * strings. The axis id is looked up within the unit's own dafe_type_id, so the same axis tag
     * on another unit type does not match. The inch and enc values go in unquoted, so both are
     * expected as numeric text such as "1250" and "3400". If no row matches, nothing changes and
     * nothing is inserted.
     */
    private void storeLsuAxisPositionValue(DosisSql sql, String axis, String dafe, String inch, String enc, String tag) {
        // Tests the field dafeTag rather than the dafe argument; every caller passes the field's
        // value as dafe.
        if (dafeTag != null) {
            try {
                //Create the query
                String updQueryStart = "UPDATE equipment.dafe_positions SET pos_inch = ";
                String updQueryMid = ", pos_encoder = ";
                String updQueryEnd = " WHERE dafe_id = " +
                        "(SELECT id FROM equipment.dafe WHERE tag = '" + dafe + "') " +
                        "AND axis_id = (SELECT id FROM equipment.dafe_axis WHERE tag = '" + axis +
                        "' AND dafe_type_id = (SELECT dafe_type_id FROM equipment.dafe " +
                        "WHERE tag = '" + dafe + "')) " +
                        "AND location_id = (SELECT id FROM equipment.dafe_locations WHERE tag = '";

                // Example: for axis AXIS_A, location LID_DROPOFF, inch "1250" and encoder "3400",
                // the statement begins "UPDATE equipment.dafe_positions SET pos_inch = 1250,
                // pos_encoder = 3400 WHERE dafe_id = ..." and ends with the location subquery
                // closed by "')".
                String currQuery = updQueryStart + inch + updQueryMid + enc + updQueryEnd + tag + "')";

                // Runs on the caller's DosisSql, which lets saveLsuAxisPositions issue many
                // updates on one object; this method never closes it.
                sql.executeUpdate(currQuery);
            }
            catch (SQLException ex) {
                // A failed update is logged and swallowed, so the caller goes on to its next row
                // while the in-memory value stays changed.
                log.error("Error saving axis setting info.",ex);
            }
            catch (Exception ex) {
                log.error("Unexpected error saving axis setting info.",ex);
            }
        }
    }

    /**
     * Same shape as storeLsuAxisPositionValue, but it targets equipment.dafe_axis_settings and
     * matches the axis_setting_type tag instead of a location. The inch value goes into
     * value_character inside quotes, so the column receives text such as '1250', while
     * value_encoder stays unquoted.
     */
    private void storeLsuAxisSettingValue(DosisSql sql, String axis, String dafe, String inch, String enc, String tag) {
        if (dafeTag != null) {
            try {
                //Create the query
                String updQueryStart = "UPDATE equipment.dafe_axis_settings SET value_character = '";
                String updQueryMid = "', value_encoder = ";
                String updQueryEnd = " WHERE dafe_id = " +
                        "(SELECT id FROM equipment.dafe WHERE tag = '" + dafe + "') " +
                        "AND axis_id = (SELECT id FROM equipment.dafe_axis WHERE tag = '" + axis +
                        "' AND dafe_type_id = (SELECT dafe_type_id FROM equipment.dafe " +
                        "WHERE tag = '" + dafe + "')) " +
                        "AND axis_setting_type_id = " +
                        "(SELECT id FROM equipment.dafe_axis_setting_types WHERE tag = '";

                // Example: for AXIS_B MIN_TRAVEL with inch "500" and encoder "-20", the statement
                // starts "UPDATE equipment.dafe_axis_settings SET value_character = '500',
                // value_encoder = -20 WHERE ..." and closes the setting-type subquery with "')".
                String currQuery = updQueryStart + inch + updQueryMid + enc + updQueryEnd + tag + "')";

                sql.executeUpdate(currQuery);
            }
            catch (SQLException ex) {
                // As with positions, the error is only logged, so the caller carries on and the
                // in-memory value is not rolled back.
                log.error("Error saving axis setting info.",ex);
            }
            catch (Exception ex) {
                log.error("Unexpected error saving axis setting info.",ex);
            }
        }
    }

    /**
     * Writes a single axis setting for one setter call. It opens its own DosisSql, converts the
     * AxisPosition inch text back to thousandths, and hands both numbers to
     * storeLsuAxisSettingValue; the try-with-resources closes the DosisSql after that one update.
     */
    private void storeLsuSetting(String dafe, String axis, AxisPosition axisPos, String tag) {
        if (dafeTag != null) {
            try (DosisSql sql = new DosisSql(dbConn)) {

                // Both the inch and encoder parts are written even when the caller changed only
                // one, so the row always mirrors the whole in-memory AxisPosition.
                storeLsuAxisSettingValue(sql, axis, dafe,
                        convInchToInt(axisPos.getInchPosition()),
                        String.valueOf(axisPos.getEncoderPosition()), tag);
            }
            catch (SQLException ex) {
                // Reached when opening or closing the DosisSql fails; failures of the update
                // itself are already caught one level down.
                log.error("Error saving axis setting info.",ex);
            }
            catch (Exception ex) {
                log.error("Unexpected error saving axis setting info.",ex);
            }
        }
    }

    /**
     * Position counterpart of storeLsuSetting, used by the setters of named locations. It writes
     * to the positions table through storeLsuAxisPositionValue, with its own DosisSql per call.
     */
    private void storeLsuPosition(String dafe, String axis, AxisPosition axisPos, String tag) {
        if (dafeTag != null) {
            try (DosisSql sql = new DosisSql(dbConn)) {

                // The inch text is again multiplied by 1000 and rounded, so "2.5" is stored as
                // 2500 next to the encoder count.
                storeLsuAxisPositionValue(sql, axis, dafe,
                        convInchToInt(axisPos.getInchPosition()),
                        String.valueOf(axisPos.getEncoderPosition()), tag);
            }
            catch (SQLException ex) {
                log.error("Error saving axis setting info.",ex);
            }
            catch (Exception ex) {
                log.error("Unexpected error saving axis setting info.",ex);
            }
        }
    }

    /**
     * Every write shares one DosisSql. A field that is still null (its row was never loaded) is
     * skipped; the other writes go on.
     */
    private void saveLsuAxisPositions(String dafeTag) {
        // This parameter shadows the field of the same name; storeProperties passes the field, so
        // both hold the same tag.
        if (dafeTag != null) {
            // The outer catch blocks only see failures from opening or closing sql. Each single
            // update already catches its own errors.
            try (DosisSql sql = new DosisSql(dbConn)) {
                // Axis A: five settings rows first, written through storeLsuAxisSettingValue, then
                // six named positions through storeLsuAxisPositionValue. The tag strings match
                // those that setTrolleyFBAxisSetting and setTrolleyFBAxisPosition accept on load,
                // so each value goes back under the tag it was read from.
                String axisTag = "AXIS_A";

                if (trolleyFBHome != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyFBHome.getInchPosition()), String.valueOf(trolleyFBHome.getEncoderPosition()), "HOME_OFFSET");
                if (trolleyFBMinSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyFBMinSafeTravel.getInchPosition()), String.valueOf(trolleyFBMinSafeTravel.getEncoderPosition()),
                        "MIN_TRAVEL");
                if (trolleyFBMaxSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyFBMaxSafeTravel.getInchPosition()), String.valueOf(trolleyFBMaxSafeTravel.getEncoderPosition()),
                        "MAX_TRAVEL");
                if (trolleyFBSmoothDistance != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyFBSmoothDistance.getInchPosition()), String.valueOf(trolleyFBSmoothDistance.getEncoderPosition()),
                        "SMOOTH_DISTANCE");
                if (trolleyFBLidDistanceFromSensor != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyFBLidDistanceFromSensor.getInchPosition()), String.valueOf(trolleyFBLidDistanceFromSensor.getEncoderPosition()),
                        "LID_DISTANCE_FROM_SENSOR");

                // Positions start here. Picking the other store method for one of these would send
                // the update to the settings table instead.
                if (trolleyFBLidRollPickup != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyFBLidRollPickup.getInchPosition()), String.valueOf(trolleyFBLidRollPickup.getEncoderPosition()),
                        "LID_ROLL_PICKUP");
                if (trolleyFBBlisterPickup != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyFBBlisterPickup.getInchPosition()), String.valueOf(trolleyFBBlisterPickup.getEncoderPosition()),
                        "BLISTER_PICKUP");
                if (trolleyFBSealerDropoff != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyFBSealerDropoff.getInchPosition()), String.valueOf(trolleyFBSealerDropoff.getEncoderPosition()),
                        "SEALER_DROPOFF");
                if (trolleyFBLidDropoff != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyFBLidDropoff.getInchPosition()), String.valueOf(trolleyFBLidDropoff.getEncoderPosition()),
                        "LID_DROPOFF");
                if (trolleyFBOutputDropoff != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyFBOutputDropoff.getInchPosition()), String.valueOf(trolleyFBOutputDropoff.getEncoderPosition()),
                        "OUTPUT_DROPOFF");
                if (trolleyFBLabelBrush != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyFBLabelBrush.getInchPosition()), String.valueOf(trolleyFBLabelBrush.getEncoderPosition()),
                        "LABEL_BRUSH");

                // Axis B: home, travel limits and lid distance from sensor are settings rows.
                // trolleyLRIdleOnOutputBin is a flag with no AxisPosition and is not among the
                // writes.
                axisTag = "AXIS_B";

                if (trolleyLRHome != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyLRHome.getInchPosition()), String.valueOf(trolleyLRHome.getEncoderPosition()), "HOME_OFFSET");
                if (trolleyLRMinSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyLRMinSafeTravel.getInchPosition()), String.valueOf(trolleyLRMinSafeTravel.getEncoderPosition()),
                        "MIN_TRAVEL");
                if (trolleyLRMaxSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyLRMaxSafeTravel.getInchPosition()), String.valueOf(trolleyLRMaxSafeTravel.getEncoderPosition()),
                        "MAX_TRAVEL");
                if (trolleyLRLidDistanceFromSensor != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                       convInchToInt(trolleyLRLidDistanceFromSensor.getInchPosition()),
                       String.valueOf(trolleyLRLidDistanceFromSensor.getEncoderPosition()), "LID_DISTANCE_FROM_SENSOR");

                // trolleyLRLidRoll is saved under LID_ROLL_PICKUP, the same location tag the axis
                // A and C lid roll fields use; the axis tag keeps the rows apart.
                if (trolleyLRLidRoll != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyLRLidRoll.getInchPosition()), String.valueOf(trolleyLRLidRoll.getEncoderPosition()), "LID_ROLL_PICKUP");
                if (trolleyLRBlisterPickup != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyLRBlisterPickup.getInchPosition()), String.valueOf(trolleyLRBlisterPickup.getEncoderPosition()),
                        "BLISTER_PICKUP");
                if (trolleyLRSealerDropoff != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyLRSealerDropoff.getInchPosition()), String.valueOf(trolleyLRSealerDropoff.getEncoderPosition()),
                        "SEALER_DROPOFF");
                if (trolleyLRLidDropoff != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyLRLidDropoff.getInchPosition()), String.valueOf(trolleyLRLidDropoff.getEncoderPosition()),
                        "LID_DROPOFF");
                if (trolleyLROutputDropoff != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyLROutputDropoff.getInchPosition()), String.valueOf(trolleyLROutputDropoff.getEncoderPosition()),
                        "OUTPUT_DROPOFF");
                // OUTPUT_FINISH_DROPOFF exists only on axis B in this class.
                if (trolleyLROutputFinishDropoff != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyLROutputFinishDropoff.getInchPosition()),
                        String.valueOf(trolleyLROutputFinishDropoff.getEncoderPosition()), "OUTPUT_FINISH_DROPOFF");
                if (trolleyLRLidWiperPosition != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyLRLidWiperPosition.getInchPosition()), String.valueOf(trolleyLRLidWiperPosition.getEncoderPosition()),
                        "LID_WIPER");

                // Axis C: three settings rows. trolleyUDPushingHoldCurrent is plain text and is
                // not written back.
                axisTag = "AXIS_C";

                if (trolleyUDHome != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDHome.getInchPosition()), String.valueOf(trolleyUDHome.getEncoderPosition()), "HOME_OFFSET");
                if (trolleyUDMinSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDMinSafeTravel.getInchPosition()), String.valueOf(trolleyUDMinSafeTravel.getEncoderPosition()),
                        "MIN_TRAVEL");
                if (trolleyUDMaxSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDMaxSafeTravel.getInchPosition()), String.valueOf(trolleyUDMaxSafeTravel.getEncoderPosition()),
                        "MAX_TRAVEL");

                if (trolleyUDLidRoll != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDLidRoll.getInchPosition()), String.valueOf(trolleyUDLidRoll.getEncoderPosition()),
                        "LID_ROLL_PICKUP");
                if (trolleyUDBlisterHandoff != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDBlisterHandoff.getInchPosition()), String.valueOf(trolleyUDBlisterHandoff.getEncoderPosition()),
                        "BLISTER_HANDOFF");
                // The handoff hold field is saved under EOAT_HANDOFF_HOLD, the tag
                // setTrolleyUDAxisPosition maps to it on load.
                if (trolleyUDHandoffHold != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDHandoffHold.getInchPosition()), String.valueOf(trolleyUDHandoffHold.getEncoderPosition()),
                        "EOAT_HANDOFF_HOLD");
                if (trolleyUDBlisterPickup != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDBlisterPickup.getInchPosition()), String.valueOf(trolleyUDBlisterPickup.getEncoderPosition()),
                        "BLISTER_PICKUP");
                if (trolleyUDSealerDropoff != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDSealerDropoff.getInchPosition()), String.valueOf(trolleyUDSealerDropoff.getEncoderPosition()),
                        "SEALER_DROPOFF");
                if (trolleyUDLidDropoff != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDLidDropoff.getInchPosition()), String.valueOf(trolleyUDLidDropoff.getEncoderPosition()), "LID_DROPOFF");
                if (trolleyUDOutputDropoff != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDOutputDropoff.getInchPosition()), String.valueOf(trolleyUDOutputDropoff.getEncoderPosition()),
                        "OUTPUT_DROPOFF");
                if (trolleyUDOutputDropoffLift != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDOutputDropoffLift.getInchPosition()), String.valueOf(trolleyUDOutputDropoffLift.getEncoderPosition()),
                        "OUTPUT_DROPOFF_LIFT");
                if (trolleyUDLabelBrush != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDLabelBrush.getInchPosition()), String.valueOf(trolleyUDLabelBrush.getEncoderPosition()),
                        "LABEL_BRUSH");
                if (trolleyUDLidWiper != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDLidWiper.getInchPosition()), String.valueOf(trolleyUDLidWiper.getEncoderPosition()),
                        "LID_WIPER");
                if (trolleyUDLidRollIndexSensor != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(trolleyUDLidRollIndexSensor.getInchPosition()), String.valueOf(trolleyUDLidRollIndexSensor.getEncoderPosition()),
                        "LID_ROLL_INDEX_SENSOR");

                // Axis D: only the two travel limits as settings and one position, since this
                // class keeps no home value for the lid roller.
                axisTag = "AXIS_D";

                if (lidRollerMinSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(lidRollerMinSafeTravel.getInchPosition()), String.valueOf(lidRollerMinSafeTravel.getEncoderPosition()),
                        "MIN_TRAVEL");
                if (lidRollerMaxSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(lidRollerMaxSafeTravel.getInchPosition()), String.valueOf(lidRollerMaxSafeTravel.getEncoderPosition()),
                        "MAX_TRAVEL");

                if (lidRollerPresentLid != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(lidRollerPresentLid.getInchPosition()), String.valueOf(lidRollerPresentLid.getEncoderPosition()),
                        "LID_ROLL_PRESENT_MAX");

                // Axis E: home and travel limits as settings, then the retracted position.
                axisTag = "AXIS_E";

                if (lidSliderHome != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(lidSliderHome.getInchPosition()), String.valueOf(lidSliderHome.getEncoderPosition()), "HOME_OFFSET");
                if (lidSliderMinSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(lidSliderMinSafeTravel.getInchPosition()), String.valueOf(lidSliderMinSafeTravel.getEncoderPosition()),
                        "MIN_TRAVEL");
                if (lidSliderMaxSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(lidSliderMaxSafeTravel.getInchPosition()), String.valueOf(lidSliderMaxSafeTravel.getEncoderPosition()),
                        "MAX_TRAVEL");

                if (lidSliderRetracted != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(lidSliderRetracted.getInchPosition()), String.valueOf(lidSliderRetracted.getEncoderPosition()),
                        "SLIDER_RETRACTED");

                // Axis F: home and travel limits as settings, then pickup and stick positions;
                // labelFlipperRestHoldCurrent text is not written.
                axisTag = "AXIS_F";

                if (labelFlipperHome != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(labelFlipperHome.getInchPosition()), String.valueOf(labelFlipperHome.getEncoderPosition()), "HOME_OFFSET");
                if (labelFlipperMinSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(labelFlipperMinSafeTravel.getInchPosition()), String.valueOf(labelFlipperMinSafeTravel.getEncoderPosition()),
                        "MIN_TRAVEL");
                if (labelFlipperMaxSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(labelFlipperMaxSafeTravel.getInchPosition()), String.valueOf(labelFlipperMaxSafeTravel.getEncoderPosition()),
                        "MAX_TRAVEL");

                if (labelFlipperLabelPickup != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(labelFlipperLabelPickup.getInchPosition()), String.valueOf(labelFlipperLabelPickup.getEncoderPosition()),
                        "LABEL_PICKUP");
                if (labelFlipperLabelStick != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(labelFlipperLabelStick.getInchPosition()), String.valueOf(labelFlipperLabelStick.getEncoderPosition()),
                        "LABEL_STICK");

                // Axis G: LABEL_BRUSH here is a sealer position on AXIS_G, separate from the
                // trolley rows with the same tag on AXIS_A and AXIS_C.
                axisTag = "AXIS_G";

                if (sealerHome != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(sealerHome.getInchPosition()), String.valueOf(sealerHome.getEncoderPosition()), "HOME_OFFSET");
                if (sealerMinSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(sealerMinSafeTravel.getInchPosition()), String.valueOf(sealerMinSafeTravel.getEncoderPosition()),
                        "MIN_TRAVEL");
                if (sealerMaxSafeTravel != null) storeLsuAxisSettingValue(sql, axisTag, dafeTag,
                        convInchToInt(sealerMaxSafeTravel.getInchPosition()), String.valueOf(sealerMaxSafeTravel.getEncoderPosition()),
                        "MAX_TRAVEL");

                if (sealerLabelBrush != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(sealerLabelBrush.getInchPosition()), String.valueOf(sealerLabelBrush.getEncoderPosition()),
                        "LABEL_BRUSH");
                if (sealerSealToLabel != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(sealerSealToLabel.getInchPosition()), String.valueOf(sealerSealToLabel.getEncoderPosition()),
                        "SEALER_SEAL_TO_LABEL");
                if (sealerFinishSeal != null) storeLsuAxisPositionValue(sql, axisTag, dafeTag,
                        convInchToInt(sealerFinishSeal.getInchPosition()), String.valueOf(sealerFinishSeal.getEncoderPosition()),
                        "SEALER_FINISH_SEAL");
            }
            catch (SQLException ex) {
                log.error("Error saving axis setting info.",ex);
            }
            catch (Exception ex) {
                log.error("Unexpected error saving axis setting info.",ex);
            }
        }
    }

    /**
     * Called by loadLsuAxisPositions for each AXIS_A row of the settings view. Each known tag
     * replaces its field with a fresh AxisPosition built from the converted inch text and the
     * encoder count, e.g. val "1250" with encoder 3400 gives inch "1.25" and encoder 3400. Unknown
     * tags fall through the switch and are ignored, and when a tag appears twice the last row
     * wins.
     */
    private void setTrolleyFBAxisSetting(String setting, String val, int encoder) {
        switch (setting) {
            case "HOME_OFFSET":
                trolleyFBHome = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MIN_TRAVEL":
                trolleyFBMinSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MAX_TRAVEL":
                trolleyFBMaxSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "SMOOTH_DISTANCE":
                trolleyFBSmoothDistance = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "LID_DISTANCE_FROM_SENSOR":
                trolleyFBLidDistanceFromSensor = new AxisPosition(convertInchVal(val),encoder);
                break;
        }
    }

    /**
     * Same dispatch for AXIS_A rows of the positions view, covering the six named locations; other
     * location tags leave every field unchanged.
     */
    private void setTrolleyFBAxisPosition(String position, String val, int encoder) {
        switch (position) {
            case "LID_ROLL_PICKUP":
                trolleyFBLidRollPickup = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "BLISTER_PICKUP":
                trolleyFBBlisterPickup = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "SEALER_DROPOFF":
                trolleyFBSealerDropoff = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "LID_DROPOFF":
                trolleyFBLidDropoff = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "OUTPUT_DROPOFF":
                trolleyFBOutputDropoff = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "LABEL_BRUSH":
                trolleyFBLabelBrush = new AxisPosition(convertInchVal(val),encoder);
                break;
        }
    }

    /**
     * AXIS_B settings. Four tags build AxisPositions; IDLE_ON_OUTPUT_BIN is handled as a flag
     * instead.
     */
    private void setTrolleyLRAxisSetting(String setting, String val, int encoder) {
        switch (setting) {
            case "HOME_OFFSET":
                trolleyLRHome = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MIN_TRAVEL":
                trolleyLRMinSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MAX_TRAVEL":
                trolleyLRMaxSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "LID_DISTANCE_FROM_SENSOR":
                trolleyLRLidDistanceFromSensor = new AxisPosition(convertInchVal(val),encoder);
                break;
            // A flag rather than a position: the encoder count is ignored for this tag, and the
            // text compares case-insensitively, so "TRUE" or "true" gives true and any other text
            // gives false. Null text would throw from equalsIgnoreCase and end the settings pass
            // through the caller's outer catch.
            case "IDLE_ON_OUTPUT_BIN":
                // Reset first, so a reload whose text is no longer true clears an earlier true.
                trolleyLRIdleOnOutputBin = false;
                if (val.equalsIgnoreCase("TRUE")) {
                    trolleyLRIdleOnOutputBin = true;
                }
                break;
        }
    }

    /**
     * AXIS_B positions, seven location tags; LID_ROLL_PICKUP fills trolleyLRLidRoll and LID_WIPER
     * fills trolleyLRLidWiperPosition.
     */
    private void setTrolleyLRAxisPosition(String position, String val, int encoder) {
        switch (position) {
            case "LID_ROLL_PICKUP":
                trolleyLRLidRoll = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "BLISTER_PICKUP":
                trolleyLRBlisterPickup = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "SEALER_DROPOFF":
                trolleyLRSealerDropoff = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "LID_DROPOFF":
                trolleyLRLidDropoff = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "OUTPUT_DROPOFF":
                trolleyLROutputDropoff = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "OUTPUT_FINISH_DROPOFF":
                trolleyLROutputFinishDropoff = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "LID_WIPER":
                trolleyLRLidWiperPosition = new AxisPosition(convertInchVal(val),encoder);
                break;
        }
    }

    /**
     * AXIS_C settings: home and travel limits become AxisPositions, while the pushing hold current
     * is kept as text.
     */
    private void setTrolleyUDAxisSetting(String setting, String val, int encoder) {
        switch (setting) {
            case "HOME_OFFSET":
                trolleyUDHome = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MIN_TRAVEL":
                trolleyUDMinSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MAX_TRAVEL":
                trolleyUDMaxSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
            // Stored as raw text without convertInchVal, and the encoder count is ignored for this
            // tag.
            case "PUSHING_HOLD_CURRRENT":
                trolleyUDPushingHoldCurrent = val;
                break;
        }
    }

    /**
     * AXIS_C positions, the largest set with eleven location tags, each mapped to one AxisPosition
     * field.
     */
    private void setTrolleyUDAxisPosition(String position, String val, int encoder) {
        switch (position) {
            case "LID_ROLL_PICKUP":
                trolleyUDLidRoll = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "BLISTER_HANDOFF":
                trolleyUDBlisterHandoff = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "EOAT_HANDOFF_HOLD":
                trolleyUDHandoffHold = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "BLISTER_PICKUP":
                trolleyUDBlisterPickup = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "SEALER_DROPOFF":
                trolleyUDSealerDropoff = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "LID_DROPOFF":
                trolleyUDLidDropoff = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "OUTPUT_DROPOFF":
                trolleyUDOutputDropoff = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "OUTPUT_DROPOFF_LIFT":
                trolleyUDOutputDropoffLift = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "LABEL_BRUSH":
                trolleyUDLabelBrush = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "LID_WIPER":
                trolleyUDLidWiper = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "LID_ROLL_INDEX_SENSOR":
                trolleyUDLidRollIndexSensor = new AxisPosition(convertInchVal(val),encoder);
                break;
        }
    }

    /**
     * AXIS_D settings: only MIN_TRAVEL and MAX_TRAVEL are recognised, so a HOME_OFFSET row for
     * this axis is skipped.
     */
    private void setLidRollerAxisSetting(String setting, String val, int encoder) {
        switch (setting) {
            case "MIN_TRAVEL":
                lidRollerMinSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MAX_TRAVEL":
                lidRollerMaxSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
        }
    }

    /**
     * The single AXIS_D position, tagged LID_ROLL_PRESENT_MAX, fills lidRollerPresentLid.
     */
    private void setLidRollerAxisPosition(String position, String val, int encoder) {
        switch (position) {
            case "LID_ROLL_PRESENT_MAX":
                lidRollerPresentLid = new AxisPosition(convertInchVal(val),encoder);
                break;
        }
    }

    /**
     * AXIS_E settings: home and the two travel limits.
     */
    private void setLidSliderAxisSetting(String setting, String val, int encoder) {
        switch (setting) {
            case "HOME_OFFSET":
                lidSliderHome = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MIN_TRAVEL":
                lidSliderMinSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MAX_TRAVEL":
                lidSliderMaxSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
        }
    }

    /**
     * The single AXIS_E position, SLIDER_RETRACTED.
     */
    private void setLidSliderAxisPosition(String position, String val, int encoder) {
        switch (position) {
            case "SLIDER_RETRACTED":
                lidSliderRetracted = new AxisPosition(convertInchVal(val),encoder);
                break;
        }
    }

    /**
     * AXIS_F settings: home and travel limits as AxisPositions, plus the rest hold current as
     * text.
     */
    private void setLabelFlipperAxisSetting(String setting, String val, int encoder) {
        switch (setting) {
            case "HOME_OFFSET":
                labelFlipperHome = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MIN_TRAVEL":
                labelFlipperMinSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MAX_TRAVEL":
                labelFlipperMaxSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
            // Kept as the raw text of the row; the encoder count is ignored here.
            case "NORMAL_REST_HOLD_CURRENT":
                labelFlipperRestHoldCurrent = val;
                break;
        }
    }

    /**
     * AXIS_F positions: label pickup and label stick.
     */
    private void setLabelFlipperAxisPosition(String position, String val, int encoder) {
        switch (position) {
            case "LABEL_PICKUP":
                labelFlipperLabelPickup = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "LABEL_STICK":
                labelFlipperLabelStick = new AxisPosition(convertInchVal(val),encoder);
                break;
        }
    }

    /**
     * AXIS_G settings: home and the two travel limits.
     */
    private void setSealerAxisSetting(String setting, String val, int encoder) {
        switch (setting) {
            case "HOME_OFFSET":
                sealerHome = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MIN_TRAVEL":
                sealerMinSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "MAX_TRAVEL":
                sealerMaxSafeTravel = new AxisPosition(convertInchVal(val),encoder);
                break;
        }
    }

    /**
     * AXIS_G positions: label brush, seal to label and finish seal.
     */
    private void setSealerAxisPosition(String position, String val, int encoder) {
        switch (position) {
            case "LABEL_BRUSH":
                sealerLabelBrush = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "SEALER_SEAL_TO_LABEL":
                sealerSealToLabel = new AxisPosition(convertInchVal(val),encoder);
                break;
            case "SEALER_FINISH_SEAL":
                sealerFinishSeal = new AxisPosition(convertInchVal(val),encoder);
                break;
        }
    }
    
    /**
     * Reads this unit's rows in two passes, each with its own DosisSql: first the axis settings
     * view, then the positions view. Every row is dispatched by axis_tag to the matching per-axis
     * setter. Any SQLException or other exception in a pass is logged and makes the result false,
     * but the second pass still runs after a failed first pass.
     */
    private boolean loadLsuAxisPositions(String dafeTag) {

        // Starts true, so a null tag reads nothing and still counts as success here.
        boolean retval = true;
        
        if (dafeTag != null) {
            String query;
            String settingVal;
            int encoderVal;
            String settingTag;
            String axisTag;

            // Each row carries its setting tag, value, encoder count and axis tag;
            // axis_setting_value_type is selected but not read below.
            try (DosisSql sql = new DosisSql(dbConn)) {
                //Create the query
                query = "SELECT axis_setting_tag, axis_setting_value_type, "
                        + "axis_setting_value, axis_setting_encoder, axis_tag "
                        + "FROM equipment.view_dafe_axis_settings "
                        + "WHERE dafe_tag = '" + dafeTag + "'";

                // An SQLException from the query or from reading a row ends this pass at that row;
                // rows already dispatched keep their new values.
                try (ResultSet res = sql.executeQuery(query)){
                    // A null result set leaves every field unchanged and still counts as success.
                    if (res != null) {
                        while (res.next()) {
                            settingVal = res.getString("axis_setting_value");
                            // getInt returns 0 for an SQL NULL, so such a row still loads, with
                            // encoder 0.
                            encoderVal = res.getInt("axis_setting_encoder");
                            settingTag = res.getString("axis_setting_tag");
                            axisTag = res.getString("axis_tag");

                            // A null axis_tag makes this String switch throw NullPointerException,
                            // which the outer catch logs, ending the pass with a false result. An
                            // axis tag outside AXIS_A to AXIS_G is skipped.
                            switch (axisTag) {
                                case "AXIS_A":
                                    setTrolleyFBAxisSetting(settingTag, settingVal, encoderVal);
                                    break;
                                case "AXIS_B":
                                    setTrolleyLRAxisSetting(settingTag, settingVal, encoderVal);
                                    break;
                                case "AXIS_C":
                                    setTrolleyUDAxisSetting(settingTag, settingVal, encoderVal);
                                    break;
                                case "AXIS_D":
                                    setLidRollerAxisSetting(settingTag, settingVal, encoderVal);
                                    break;
                                case "AXIS_E":
                                    setLidSliderAxisSetting(settingTag, settingVal, encoderVal);
                                    break;
                                case "AXIS_F":
                                    setLabelFlipperAxisSetting(settingTag, settingVal, encoderVal);
                                    break;
                                case "AXIS_G":
                                    setSealerAxisSetting(settingTag, settingVal, encoderVal);
                                    break;
                            }
                        }
                    }
                }
                catch (SQLException ex) {
                    // Marks the load as failed but lets the position pass below run anyway.
                    log.error("Error loading axis setting info.", ex);
                    retval = false;
                }
            }
            catch (Exception ex) {
                log.error("Unexpected error loading axis setting info.", ex);
                retval = false;
            }

            // Second pass: same dispatch, for named positions. It reuses query, encoderVal and
            // axisTag from the first pass, each reassigned before use.
            try (DosisSql sql = new DosisSql(dbConn)) {
                //Create the query
                query = "SELECT location_tag, axis_position_inch, axis_position_encoder, axis_tag "
                        + "FROM equipment.view_dafe_positions "
                        + "WHERE dafe_tag = '" + dafeTag + "'";

                try (ResultSet res = sql.executeQuery(query)){
                    if (res != null) {
                        while (res.next()) {
                            // Kept as text and converted inside each setter, so a non-integer inch
                            // value loads as "0" rather than failing.
                            String inchVal = res.getString("axis_position_inch");
                            encoderVal = res.getInt("axis_position_encoder");
                            String locationTag = res.getString("location_tag");
                            axisTag = res.getString("axis_tag");

                            // As in the first pass, a null axis tag throws and ends this pass
                            // through the outer catch, and unknown tags are skipped.
                            switch (axisTag) {
                                case "AXIS_A":
                                    setTrolleyFBAxisPosition(locationTag, inchVal, encoderVal);
                                    break;
                                case "AXIS_B":
                                    setTrolleyLRAxisPosition(locationTag, inchVal, encoderVal);
                                    break;
                                case "AXIS_C":
                                    setTrolleyUDAxisPosition(locationTag, inchVal, encoderVal);
                                    break;
                                case "AXIS_D":
                                    setLidRollerAxisPosition(locationTag, inchVal, encoderVal);
                                    break;
                                case "AXIS_E":
                                    setLidSliderAxisPosition(locationTag, inchVal, encoderVal);
                                    break;
                                case "AXIS_F":
                                    setLabelFlipperAxisPosition(locationTag, inchVal, encoderVal);
                                    break;
                                case "AXIS_G":
                                    setSealerAxisPosition(locationTag, inchVal, encoderVal);
                                    break;
                            }
                        }
                    }
                }
                catch (SQLException ex) {
                    log.error("Error loading axis setting info.", ex);
                    retval = false;
                }
            }
            catch (Exception ex) {
                log.error("Unexpected error loading axis setting info.", ex);
                retval = false;
            }
        }
        // True only if neither pass caught an exception, or if there was no tag to load.
        return retval;
    }
    
    /**
     * Re-reads everything for dafeTag: unit flags and numbers through dbUtil, then the seven
     * AxisSettings objects, then this class's settings and positions. Values are overwritten in
     * place and never cleared first, so a row that is no longer in the database keeps the value
     * from an earlier load.
     */
    public void reloadProperties() {

        // Cleared first so that an exception or a false step anywhere below leaves isPropsLoaded
        // false.
        propsLoaded = false;

        try {
            // Flags are read one at a time; if any read throws, the rest keep their previous
            // values and the catch below runs.
            lsuHasLidWiper = dbUtil.getDafeSettingBool(dafeTag, "LSU_HAS_LID_WIPER");
            lsuDoLabelSwipe = dbUtil.getDafeSettingBool(dafeTag, "LSU_DO_LABEL_SWIPE");
            lsuUseRestHoldCurrent = dbUtil.getDafeSettingBool(dafeTag, "LSU_USE_REST_HOLD_CURRENT");
            lsuUseLRPickupValue = dbUtil.getDafeSettingBool(dafeTag, "LSU_USE_LR_PICKUP_VALUE");
            lsuTakeupTimeout = dbUtil.getDafeSettingInt(dafeTag, "LSU_TAKE_UP_TIMEOUT");
            lsuTrolleyPumpPause = dbUtil.getDafeSettingInt(dafeTag, "LSU_TROLLEY_PUMP_PAUSE");
            lsuFlipperPumpPause = dbUtil.getDafeSettingInt(dafeTag, "LSU_FLIPPER_PUMP_PAUSE");
            lsuFlipperPreMovePause = dbUtil.getDafeSettingInt(dafeTag, "LSU_FLIPPER_PRE_MOVE_PAUSE");
            lsuSTPCPeelPause = dbUtil.getDafeSettingInt(dafeTag, "STPC_PEEL_PAUSE");
            lsuSTPCPrintPresentPause = dbUtil.getDafeSettingInt(dafeTag, "STPC_PRINT_PRESENT_PAUSE");
            lsuTrolleyPumpSealerPause = dbUtil.getDafeSettingInt(dafeTag, "LSU_TROLLEY_PUMP_SEALER_PAUSE");
            lsuSTPCCycleTestPause = dbUtil.getDafeSettingInt(dafeTag, "STPC_CYCLE_TEST_PAUSE");
            lsuSTPCDebugImageLimit = dbUtil.getDafeSettingInt(dafeTag, "STPC_DEBUG_IMAGE_LIMIT");
            lsuBlisterCrunchStallFactor = dbUtil.getDafeSettingInt(dafeTag, "LSU_BLISTER_CRUNCH_SF");
            lsuTurnOffLabelPumpEarly = dbUtil.getDafeSettingBool(dafeTag, "LSU_TURN_OFF_LABEL_PUMP_EARLY");
            lsuDisableLabelPrinting = dbUtil.getDafeSettingBool(dafeTag, "LSU_DISABLE_LABEL_PRINTING");
            lsuTrolleyUseModifiedHome = dbUtil.getDafeSettingBool(dafeTag, "LSU_TROLLEY_MODIFIED_HOME");
            lsuUsePumpsForHandoff = dbUtil.getDafeSettingBool(dafeTag, "LSU_USE_PUMPS_FOR_HANDOFF");
            lsuUseCardScanner = dbUtil.getDafeSettingBool(dafeTag, "LSU_USE_CARD_SCANNER");
            lsuHasPrinterPowerSwitch = dbUtil.getDafeSettingBool(dafeTag, "LSU_HAS_PRINTER_POWER_SWITCH");
            lsuHasSTPC = dbUtil.getDafeSettingBool(dafeTag, "LSU_HAS_STPC");
            lsuTrolleyLiftAfterLidIndex = dbUtil.getDafeSettingBool(dafeTag, "LSU_TROLLEY_LIFT_AFTER_IDX_LID");
            lsuDeadBlisterAlignmentLabel = dbUtil.getDafeSettingBool(dafeTag, "DEAD_BLISTER_USE_ALIGNMENT_LABEL");
            // The only unit setting here that is read as raw text rather than as a bool or an int.
            lsuScannerCommSettings = dbUtil.getDafeSetting(dafeTag, "CARD_SCANNER_COMM_SETTINGS");
            lsuHasLsuHardware = dbUtil.getDafeSettingBool(dafeTag, "LSU_HAS_LSU_HARDWARE");
            lsuSTPCCanDisablePrint = dbUtil.getDafeSettingBool(dafeTag, "STPC_CAN_DISABLE_PRINTING");
            lsuPrintSTPCLidEnabled = dbUtil.getDafeSettingBool(dafeTag, "LSU_ENABLE_LID_PRINTING");
            lsuSkipSealAndLabel = dbUtil.getDafeSettingBool(dafeTag, "LSU_SKIP_SEAL_AND_LABEL");
            lsuTakeupBeforePrint = dbUtil.getDafeSettingBool(dafeTag, "LSU_TAKEUP_BEFORE_PRINT");

            // The && chain stops at the first step that returns false: if axis C fails, axes D to
            // G and loadLsuAxisPositions do not run, and their values stay as they were before.
            if (getTrolleyFBAxis().loadAxisSettings()
                    && getTrolleyLRAxis().loadAxisSettings()
                    && getTrolleyUDAxis().loadAxisSettings()
                    && getLidRollerAxis().loadAxisSettings()
                    && getLidSliderAxis().loadAxisSettings()
                    && getLabelFlipperAxis().loadAxisSettings()
                    && getBlisterSealerAxis().loadAxisSettings()
                    && loadLsuAxisPositions(dafeTag)) {

                // Reached only when every axis object and both position passes reported success.
                propsLoaded = true;
            }
        }
        catch (Exception ex) {
            // The flags read before the exception stay set even though propsLoaded is false.
            log.error("Unexpected error loading bsf settings.", ex);
            propsLoaded = false;
        }
    }

    /**
     * A false value means some getters may be reporting defaults, since unloaded positions read as
     * 0 and "0".
     */
    public boolean isPropsLoaded() {
        return propsLoaded;
    }

    /**
     * Each flag getter returns the value from the last reloadProperties; nothing in this class
     * changes these between reloads.
     */
    public boolean isLsuHasLidWiper() {
        return lsuHasLidWiper;
    }

    public boolean isLsuDoLabelSwipe() {
        return lsuDoLabelSwipe;
    }

    public boolean isLsuUseRestHoldCurrent() {
        return lsuUseRestHoldCurrent;
    }

    public boolean isLsuUseLRPickupValue() {
        return lsuUseLRPickupValue;
    }

    /**
     * Read with getDafeSettingInt from LSU_TAKE_UP_TIMEOUT at the last reload.
     */
    public int getLsuTakeupTimeout() {
        return lsuTakeupTimeout;
    }

    public boolean isLsuTurnOffLabelPumpEarly() {
        return lsuTurnOffLabelPumpEarly;
    }

    public boolean isLsuDisableLabelPrinting() {
        return lsuDisableLabelPrinting;
    }

    public boolean isLsuTrolleyUseModifiedHome() {
        return lsuTrolleyUseModifiedHome;
    }

    /**
     * Read from LSU_USE_PUMPS_FOR_HANDOFF at the last reload.
     */
    public boolean isLsuUsePumpsForHandoff() {
        return lsuUsePumpsForHandoff;
    }

    /**
     * Encoder count of the axis A MIN_TRAVEL setting; an unloaded setting and a stored 0 both give
     * 0.
     */
    public int getTrolleyFBMinSafeTravel() {
        if (trolleyFBMinSafeTravel != null) {
            return trolleyFBMinSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    /**
     * Inch text made by convertInchVal on load, e.g. "1.25" for a stored 1250; "0" when the
     * setting never loaded.
     */
    public String getTrolleyFBMinSafeTravelInch() {
        if (trolleyFBMinSafeTravel != null) {
            return trolleyFBMinSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Updates the encoder count on the loaded AxisPosition and at once writes its inch and encoder
     * parts to the AXIS_A MIN_TRAVEL settings row through storeLsuSetting. When the setting never
     * loaded, nothing changes and nothing is written, so a new row cannot be created from here.
     */
    public void setTrolleyFBMinSafeTravel(int pos) {
        if (trolleyFBMinSafeTravel != null) {
            trolleyFBMinSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_A", trolleyFBMinSafeTravel, "MIN_TRAVEL");
        }
    }

    /**
     * Replaces the inch text; for the write, convInchToInt multiplies it by 1000, so "1.25"
     * reaches the database as 1250 and text such as "abc" as 0.
     */
    public void setTrolleyFBMinSafeTravelInch(String inchPos) {
        if (trolleyFBMinSafeTravel != null) {
            trolleyFBMinSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_A", trolleyFBMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public int getTrolleyFBMaxSafeTravel() {
        if (trolleyFBMaxSafeTravel != null) {
            return trolleyFBMaxSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyFBMaxSafeTravelInch() {
        if (trolleyFBMaxSafeTravel != null) {
            return trolleyFBMaxSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Same as the minimum, but written to the AXIS_A MAX_TRAVEL settings row.
     */
    public void setTrolleyFBMaxSafeTravel(int pos) {
        if (trolleyFBMaxSafeTravel != null) {
            trolleyFBMaxSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_A", trolleyFBMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public void setTrolleyFBMaxSafeTravelInch(String inchPos) {
        if (trolleyFBMaxSafeTravel != null) {
            trolleyFBMaxSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_A", trolleyFBMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    /**
     * Encoder count of the axis A HOME_OFFSET setting, 0 when absent.
     */
    public int getTrolleyFBHome() {
        if (trolleyFBHome != null) {
            return trolleyFBHome.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyFBHomeInch() {
        if (trolleyFBHome != null) {
            return trolleyFBHome.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes to the HOME_OFFSET settings row, not to the positions table.
     */
    public void setTrolleyFBHome(int pos) {
        if (trolleyFBHome != null) {
            trolleyFBHome.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_A", trolleyFBHome, "HOME_OFFSET");
        }
    }

    public void setTrolleyFBHomeInch(String inchPos) {
        if (trolleyFBHome != null) {
            trolleyFBHome.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_A", trolleyFBHome, "HOME_OFFSET");
        }
    }

    public int getTrolleyFBSmoothDistance() {
        if (trolleyFBSmoothDistance != null) {
            return trolleyFBSmoothDistance.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyFBSmoothDistanceInch() {
        if (trolleyFBSmoothDistance != null) {
            return trolleyFBSmoothDistance.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes to the SMOOTH_DISTANCE settings row of axis A; this value exists only on axis A in
     * this class.
     */
    public void setTrolleyFBSmoothDistance(int pos) {
        if (trolleyFBSmoothDistance != null) {
            trolleyFBSmoothDistance.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_A", trolleyFBSmoothDistance, "SMOOTH_DISTANCE");
        }
    }

    public void setTrolleyFBSmoothDistanceInch(String inchPos) {
        if (trolleyFBSmoothDistance != null) {
            trolleyFBSmoothDistance.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_A", trolleyFBSmoothDistance, "SMOOTH_DISTANCE");
        }
    }

    public int getTrolleyFBLidDistanceFromSensor() {
        if (trolleyFBLidDistanceFromSensor != null) {
            return trolleyFBLidDistanceFromSensor.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyFBLidDistanceFromSensorInch() {
        if (trolleyFBLidDistanceFromSensor != null) {
            return trolleyFBLidDistanceFromSensor.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes to the axis A LID_DISTANCE_FROM_SENSOR settings row; axis B keeps a separate value
     * under the same tag.
     */
    public void setTrolleyFBLidDistanceFromSensor(int pos) {
        if (trolleyFBLidDistanceFromSensor != null) {
            trolleyFBLidDistanceFromSensor.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_A", trolleyFBLidDistanceFromSensor, "LID_DISTANCE_FROM_SENSOR");
        }
    }

    public void setTrolleyFBLidDistanceFromSensorInch(String inchPos) {
        if (trolleyFBLidDistanceFromSensor != null) {
            trolleyFBLidDistanceFromSensor.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_A", trolleyFBLidDistanceFromSensor, "LID_DISTANCE_FROM_SENSOR");
        }
    }

    /**
     * Encoder count of the axis A lid roll pickup location; 0 if the positions pass found no
     * LID_ROLL_PICKUP row for AXIS_A.
     */
    public int getTrolleyFBLidRollPickup() {
        if (trolleyFBLidRollPickup != null) {
            return trolleyFBLidRollPickup.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyFBLidRollPickupInch() {
        if (trolleyFBLidRollPickup != null) {
            return trolleyFBLidRollPickup.getInchPosition();
        }
        return "0";
    }

    /**
     * First axis A setter that goes to the positions table: storeLsuPosition updates the
     * LID_ROLL_PICKUP location row instead of a settings row.
     */
    public void setTrolleyFBLidRollPickup(int pos) {
        if (trolleyFBLidRollPickup != null) {
            trolleyFBLidRollPickup.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBLidRollPickup, "LID_ROLL_PICKUP");
        }
    }

    public void setTrolleyFBLidRollPickupInch(String inchPos) {
        if (trolleyFBLidRollPickup != null) {
            trolleyFBLidRollPickup.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBLidRollPickup, "LID_ROLL_PICKUP");
        }
    }

    public int getTrolleyFBSealerDropoff() {
        if (trolleyFBSealerDropoff != null) {
            return trolleyFBSealerDropoff.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyFBSealerDropoffInch() {
        if (trolleyFBSealerDropoff != null) {
            return trolleyFBSealerDropoff.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_A SEALER_DROPOFF positions row; the same location tag on AXIS_B and AXIS_C
     * is a separate row, told apart by the axis subquery.
     */
    public void setTrolleyFBSealerDropoff(int pos) {
        if (trolleyFBSealerDropoff != null) {
            trolleyFBSealerDropoff.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBSealerDropoff, "SEALER_DROPOFF");
        }
    }

    public void setTrolleyFBSealerDropoffInch(String inchPos) {
        if (trolleyFBSealerDropoff != null) {
            trolleyFBSealerDropoff.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBSealerDropoff, "SEALER_DROPOFF");
        }
    }

    public int getTrolleyFBLidDropoff() {
        if (trolleyFBLidDropoff != null) {
            return trolleyFBLidDropoff.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyFBLidDropoffInch() {
        if (trolleyFBLidDropoff != null) {
            return trolleyFBLidDropoff.getInchPosition();
        }
        return "0";
    }

    /**
     * Each call opens and closes its own DosisSql for the AXIS_A LID_DROPOFF row, whereas
     * storeProperties writes all rows on one.
     */
    public void setTrolleyFBLidDropoff(int pos) {
        if (trolleyFBLidDropoff != null) {
            trolleyFBLidDropoff.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBLidDropoff, "LID_DROPOFF");
        }
    }

    public void setTrolleyFBLidDropoffInch(String inchPos) {
        if (trolleyFBLidDropoff != null) {
            trolleyFBLidDropoff.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBLidDropoff, "LID_DROPOFF");
        }
    }

    public int getTrolleyFBBlisterPickup() {
        if (trolleyFBBlisterPickup != null) {
            return trolleyFBBlisterPickup.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyFBBlisterPickupInch() {
        if (trolleyFBBlisterPickup != null) {
            return trolleyFBBlisterPickup.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_A BLISTER_PICKUP positions row.
     */
    public void setTrolleyFBBlisterPickup(int pos) {
        if (trolleyFBBlisterPickup != null) {
            trolleyFBBlisterPickup.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBBlisterPickup, "BLISTER_PICKUP");
        }
    }

    public void setTrolleyFBBlisterPickupInch(String inchPos) {
        if (trolleyFBBlisterPickup != null) {
            trolleyFBBlisterPickup.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBBlisterPickup, "BLISTER_PICKUP");
        }
    }

    public int getTrolleyFBLabelBrush() {
        if (trolleyFBLabelBrush != null) {
            return trolleyFBLabelBrush.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyFBLabelBrushInch() {
        if (trolleyFBLabelBrush != null) {
            return trolleyFBLabelBrush.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_A LABEL_BRUSH positions row; the sealer axis G has its own LABEL_BRUSH row.
     */
    public void setTrolleyFBLabelBrush(int pos) {
        if (trolleyFBLabelBrush != null) {
            trolleyFBLabelBrush.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBLabelBrush, "LABEL_BRUSH");
        }
    }

    public void setTrolleyFBLabelBrushInch(String inchPos) {
        if (trolleyFBLabelBrush != null) {
            trolleyFBLabelBrush.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBLabelBrush, "LABEL_BRUSH");
        }
    }

    public int getTrolleyFBOutputDropoff() {
        if (trolleyFBOutputDropoff != null) {
            return trolleyFBOutputDropoff.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyFBOutputDropoffInch() {
        if (trolleyFBOutputDropoff != null) {
            return trolleyFBOutputDropoff.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_A OUTPUT_DROPOFF positions row.
     */
    public void setTrolleyFBOutputDropoff(int pos) {
        if (trolleyFBOutputDropoff != null) {
            trolleyFBOutputDropoff.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBOutputDropoff, "OUTPUT_DROPOFF");
        }
    }

    public void setTrolleyFBOutputDropoffInch(String inchPos) {
        if (trolleyFBOutputDropoff != null) {
            trolleyFBOutputDropoff.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_A", trolleyFBOutputDropoff, "OUTPUT_DROPOFF");
        }
    }

    /**
     * Axis B getters follow the axis A pattern: the encoder count or inch text of the loaded
     * value, or 0 and "0" when it is absent.
     */
    public int getTrolleyLRMinSafeTravel() {
        if (trolleyLRMinSafeTravel != null) {
            return trolleyLRMinSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyLRMinSafeTravelInch() {
        if (trolleyLRMinSafeTravel != null) {
            return trolleyLRMinSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_B MIN_TRAVEL settings row.
     */
    public void setTrolleyLRMinSafeTravel(int pos) {
        if (trolleyLRMinSafeTravel != null) {
            trolleyLRMinSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_B", trolleyLRMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public void setTrolleyLRMinSafeTravelInch(String inchPos) {
        if (trolleyLRMinSafeTravel != null) {
            trolleyLRMinSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_B", trolleyLRMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public int getTrolleyLRMaxSafeTravel() {
        if (trolleyLRMaxSafeTravel != null) {
            return trolleyLRMaxSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyLRMaxSafeTravelInch() {
        if (trolleyLRMaxSafeTravel != null) {
            return trolleyLRMaxSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_B MAX_TRAVEL settings row.
     */
    public void setTrolleyLRMaxSafeTravel(int pos) {
        if (trolleyLRMaxSafeTravel != null) {
            trolleyLRMaxSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_B", trolleyLRMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public void setTrolleyLRMaxSafeTravelInch(String inchPos) {
        if (trolleyLRMaxSafeTravel != null) {
            trolleyLRMaxSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_B", trolleyLRMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public int getTrolleyLRHome() {
        if (trolleyLRHome != null) {
            return trolleyLRHome.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyLRHomeInch() {
        if (trolleyLRHome != null) {
            return trolleyLRHome.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_B HOME_OFFSET settings row.
     */
    public void setTrolleyLRHome(int pos) {
        if (trolleyLRHome != null) {
            trolleyLRHome.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_B", trolleyLRHome, "HOME_OFFSET");
        }
    }

    public void setTrolleyLRHomeInch(String inchPos) {
        if (trolleyLRHome != null) {
            trolleyLRHome.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_B", trolleyLRHome, "HOME_OFFSET");
        }
    }

    public int getTrolleyLRLidRoll() {
        if (trolleyLRLidRoll != null) {
            return trolleyLRLidRoll.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyLRLidRollInch() {
        if (trolleyLRLidRoll != null) {
            return trolleyLRLidRoll.getInchPosition();
        }
        return "0";
    }

    /**
     * Stored under location LID_ROLL_PICKUP, the tag setTrolleyLRAxisPosition loads this field
     * from.
     */
    public void setTrolleyLRLidRoll(int pos) {
        if (trolleyLRLidRoll != null) {
            trolleyLRLidRoll.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLRLidRoll, "LID_ROLL_PICKUP");
        }
    }

    public void setTrolleyLRLidRollInch(String inchPos) {
        if (trolleyLRLidRoll != null) {
            trolleyLRLidRoll.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLRLidRoll, "LID_ROLL_PICKUP");
        }
    }

    public int getTrolleyLRSealerDropoff() {
        if (trolleyLRSealerDropoff != null) {
            return trolleyLRSealerDropoff.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyLRSealerDropoffInch() {
        if (trolleyLRSealerDropoff != null) {
            return trolleyLRSealerDropoff.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_B SEALER_DROPOFF positions row.
     */
    public void setTrolleyLRSealerDropoff(int pos) {
        if (trolleyLRSealerDropoff != null) {
            trolleyLRSealerDropoff.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLRSealerDropoff, "SEALER_DROPOFF");
        }
    }

    public void setTrolleyLRSealerDropoffInch(String inchPos) {
        if (trolleyLRSealerDropoff != null) {
            trolleyLRSealerDropoff.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLRSealerDropoff, "SEALER_DROPOFF");
        }
    }

    public int getTrolleyLRLidDropoff() {
        if (trolleyLRLidDropoff != null) {
            return trolleyLRLidDropoff.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyLRLidDropoffInch() {
        if (trolleyLRLidDropoff != null) {
            return trolleyLRLidDropoff.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_B LID_DROPOFF positions row.
     */
    public void setTrolleyLRLidDropoff(int pos) {
        if (trolleyLRLidDropoff != null) {
            trolleyLRLidDropoff.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLRLidDropoff, "LID_DROPOFF");
        }
    }

    public void setTrolleyLRLidDropoffInch(String inchPos) {
        if (trolleyLRLidDropoff != null) {
            trolleyLRLidDropoff.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLRLidDropoff, "LID_DROPOFF");
        }
    }

    public int getTrolleyLRBlisterPickup() {
        if (trolleyLRBlisterPickup != null) {
            return trolleyLRBlisterPickup.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyLRBlisterPickupInch() {
        if (trolleyLRBlisterPickup != null) {
            return trolleyLRBlisterPickup.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_B BLISTER_PICKUP positions row.
     */
    public void setTrolleyLRBlisterPickup(int pos) {
        if (trolleyLRBlisterPickup != null) {
            trolleyLRBlisterPickup.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLRBlisterPickup, "BLISTER_PICKUP");
        }
    }

    public void setTrolleyLRBlisterPickupInch(String inchPos) {
        if (trolleyLRBlisterPickup != null) {
            trolleyLRBlisterPickup.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLRBlisterPickup, "BLISTER_PICKUP");
        }
    }

    public int getTrolleyLROutputDropoff() {
        if (trolleyLROutputDropoff != null) {
            return trolleyLROutputDropoff.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyLROutputDropoffInch() {
        if (trolleyLROutputDropoff != null) {
            return trolleyLROutputDropoff.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_B OUTPUT_DROPOFF positions row.
     */
    public void setTrolleyLROutputDropoff(int pos) {
        if (trolleyLROutputDropoff != null) {
            trolleyLROutputDropoff.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLROutputDropoff, "OUTPUT_DROPOFF");
        }
    }

    public void setTrolleyLROutputDropoffInch(String inchPos) {
        if (trolleyLROutputDropoff != null) {
            trolleyLROutputDropoff.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLROutputDropoff, "OUTPUT_DROPOFF");
        }
    }

    public int getTrolleyLROutputFinishDropoff() {
        if (trolleyLROutputFinishDropoff != null) {
            return trolleyLROutputFinishDropoff.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyLROutputFinishDropoffInch() {
        if (trolleyLROutputFinishDropoff != null) {
            return trolleyLROutputFinishDropoff.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_B OUTPUT_FINISH_DROPOFF positions row, a location kept only for axis B.
     */
    public void setTrolleyLROutputFinishDropoff(int pos) {
        if (trolleyLROutputFinishDropoff != null) {
            trolleyLROutputFinishDropoff.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLROutputFinishDropoff, "OUTPUT_FINISH_DROPOFF");
        }
    }

    public void setTrolleyLROutputFinishDropoffInch(String inchPos) {
        if (trolleyLROutputFinishDropoff != null) {
            trolleyLROutputFinishDropoff.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLROutputFinishDropoff, "OUTPUT_FINISH_DROPOFF");
        }
    }

    /**
     * Flag from IDLE_ON_OUTPUT_BIN; false when the row is absent or holds anything other than
     * "true" in any letter case.
     */
    public boolean isTrolleyLRIdleOnOutputBin() {
        return trolleyLRIdleOnOutputBin;
    }

    public int getTrolleyLRLidDistanceFromSensor() {
        if (trolleyLRLidDistanceFromSensor != null) {
            return trolleyLRLidDistanceFromSensor.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyLRLidDistanceFromSensorInch() {
        if (trolleyLRLidDistanceFromSensor != null) {
            return trolleyLRLidDistanceFromSensor.getInchPosition();
        }
        return "0";
    }

    /**
     * A settings row, not a position: goes through storeLsuSetting to the AXIS_B
     * LID_DISTANCE_FROM_SENSOR row.
     */
    public void setTrolleyLRLidDistanceFromSensor(int pos) {
        if (trolleyLRLidDistanceFromSensor != null) {
            trolleyLRLidDistanceFromSensor.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_B", trolleyLRLidDistanceFromSensor, "LID_DISTANCE_FROM_SENSOR");
        }
    }

    public void setTrolleyLRLidDistanceFromSensorInch(String inchPos) {
        if (trolleyLRLidDistanceFromSensor != null) {
            trolleyLRLidDistanceFromSensor.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_B", trolleyLRLidDistanceFromSensor, "LID_DISTANCE_FROM_SENSOR");
        }
    }

    public int getTrolleyLRLidWiperPosition() {
        if (trolleyLRLidWiperPosition != null) {
            return trolleyLRLidWiperPosition.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyLRLidWiperPositionInch() {
        if (trolleyLRLidWiperPosition != null) {
            return trolleyLRLidWiperPosition.getInchPosition();
        }
        return "0";
    }

    /**
     * Positions row LID_WIPER on AXIS_B; the up-down axis keeps its own LID_WIPER row.
     */
    public void setTrolleyLRLidWiperPosition(int pos) {
        if (trolleyLRLidWiperPosition != null) {
            trolleyLRLidWiperPosition.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLRLidWiperPosition, "LID_WIPER");
        }
    }

    public void setTrolleyLRLidWiperPositionInch(String inchPos) {
        if (trolleyLRLidWiperPosition != null) {
            trolleyLRLidWiperPosition.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_B", trolleyLRLidWiperPosition, "LID_WIPER");
        }
    }

    /**
     * Axis C getters follow the same pattern, returning 0 or "0" for any value that never loaded.
     */
    public int getTrolleyUDMinSafeTravel() {
        if (trolleyUDMinSafeTravel != null) {
            return trolleyUDMinSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDMinSafeTravelInch() {
        if (trolleyUDMinSafeTravel != null) {
            return trolleyUDMinSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C MIN_TRAVEL settings row.
     */
    public void setTrolleyUDMinSafeTravel(int pos) {
        if (trolleyUDMinSafeTravel != null) {
            trolleyUDMinSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_C", trolleyUDMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public void setTrolleyUDMinSafeTravelInch(String inchPos) {
        if (trolleyUDMinSafeTravel != null) {
            trolleyUDMinSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_C", trolleyUDMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public int getTrolleyUDMaxSafeTravel() {
        if (trolleyUDMaxSafeTravel != null) {
            return trolleyUDMaxSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDMaxSafeTravelInch() {
        if (trolleyUDMaxSafeTravel != null) {
            return trolleyUDMaxSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C MAX_TRAVEL settings row.
     */
    public void setTrolleyUDMaxSafeTravel(int pos) {
        if (trolleyUDMaxSafeTravel != null) {
            trolleyUDMaxSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_C", trolleyUDMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public void setTrolleyUDMaxSafeTravelInch(String inchPos) {
        if (trolleyUDMaxSafeTravel != null) {
            trolleyUDMaxSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_C", trolleyUDMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public int getTrolleyUDHome() {
        if (trolleyUDHome != null) {
            return trolleyUDHome.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDHomeInch() {
        if (trolleyUDHome != null) {
            return trolleyUDHome.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C HOME_OFFSET settings row.
     */
    public void setTrolleyUDHome(int pos) {
        if (trolleyUDHome != null) {
            trolleyUDHome.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_C", trolleyUDHome, "HOME_OFFSET");
        }
    }

    public void setTrolleyUDHomeInch(String inchPos) {
        if (trolleyUDHome != null) {
            trolleyUDHome.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_C", trolleyUDHome, "HOME_OFFSET");
        }
    }

    public int getTrolleyUDHandoffHold() {
        if (trolleyUDHandoffHold != null) {
            return trolleyUDHandoffHold.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDHandoffHoldInch() {
        if (trolleyUDHandoffHold != null) {
            return trolleyUDHandoffHold.getInchPosition();
        }
        return "0";
    }

    /**
     * Stored under EOAT_HANDOFF_HOLD in the positions table, the tag this field is loaded from.
     */
    public void setTrolleyUDHandoffHold(int pos) {
        if (trolleyUDHandoffHold != null) {
            trolleyUDHandoffHold.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDHandoffHold, "EOAT_HANDOFF_HOLD");
        }
    }

    public void setTrolleyUDHandoffHoldInch(String inchPos) {
        if (trolleyUDHandoffHold != null) {
            trolleyUDHandoffHold.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDHandoffHold, "EOAT_HANDOFF_HOLD");
        }
    }

    public int getTrolleyUDLidRoll() {
        if (trolleyUDLidRoll != null) {
            return trolleyUDLidRoll.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDLidRollInch() {
        if (trolleyUDLidRoll != null) {
            return trolleyUDLidRoll.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C LID_ROLL_PICKUP positions row.
     */
    public void setTrolleyUDLidRoll(int pos) {
        if (trolleyUDLidRoll != null) {
            trolleyUDLidRoll.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDLidRoll, "LID_ROLL_PICKUP");
        }
    }

    public void setTrolleyUDLidRollInch(String inchPos) {
        if (trolleyUDLidRoll != null) {
            trolleyUDLidRoll.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDLidRoll, "LID_ROLL_PICKUP");
        }
    }

    public int getTrolleyUDBlisterHandoff() {
        if (trolleyUDBlisterHandoff != null) {
            return trolleyUDBlisterHandoff.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDBlisterHandoffInch() {
        if (trolleyUDBlisterHandoff != null) {
            return trolleyUDBlisterHandoff.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C BLISTER_HANDOFF positions row, a location kept only for axis C.
     */
    public void setTrolleyUDBlisterHandoff(int pos) {
        if (trolleyUDBlisterHandoff != null) {
            trolleyUDBlisterHandoff.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDBlisterHandoff, "BLISTER_HANDOFF");
        }
    }

    public void setTrolleyUDBlisterHandoffInch(String inchPos) {
        if (trolleyUDBlisterHandoff != null) {
            trolleyUDBlisterHandoff.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDBlisterHandoff, "BLISTER_HANDOFF");
        }
    }

    public int getTrolleyUDOutputDropoffLift() {
        if (trolleyUDOutputDropoffLift != null) {
            return trolleyUDOutputDropoffLift.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDOutputDropoffLiftInch() {
        if (trolleyUDOutputDropoffLift != null) {
            return trolleyUDOutputDropoffLift.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C OUTPUT_DROPOFF_LIFT positions row.
     */
    public void setTrolleyUDOutputDropoffLift(int pos) {
        if (trolleyUDOutputDropoffLift != null) {
            trolleyUDOutputDropoffLift.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDOutputDropoffLift, "OUTPUT_DROPOFF_LIFT");
        }
    }

    public void setTrolleyUDOutputDropoffLiftInch(String inchPos) {
        if (trolleyUDOutputDropoffLift != null) {
            trolleyUDOutputDropoffLift.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDOutputDropoffLift, "OUTPUT_DROPOFF_LIFT");
        }
    }

    public int getTrolleyUDSealerDropoff() {
        if (trolleyUDSealerDropoff != null) {
            return trolleyUDSealerDropoff.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDSealerDropoffInch() {
        if (trolleyUDSealerDropoff != null) {
            return trolleyUDSealerDropoff.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C SEALER_DROPOFF positions row.
     */
    public void setTrolleyUDSealerDropoff(int pos) {
        if (trolleyUDSealerDropoff != null) {
            trolleyUDSealerDropoff.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDSealerDropoff, "SEALER_DROPOFF");
        }
    }

    public void setTrolleyUDSealerDropoffInch(String inchPos) {
        if (trolleyUDSealerDropoff != null) {
            trolleyUDSealerDropoff.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDSealerDropoff, "SEALER_DROPOFF");
        }
    }

    public int getTrolleyUDLidDropoff() {
        if (trolleyUDLidDropoff != null) {
            return trolleyUDLidDropoff.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDLidDropoffInch() {
        if (trolleyUDLidDropoff != null) {
            return trolleyUDLidDropoff.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C LID_DROPOFF positions row.
     */
    public void setTrolleyUDLidDropoff(int pos) {
        if (trolleyUDLidDropoff != null) {
            trolleyUDLidDropoff.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDLidDropoff, "LID_DROPOFF");
        }
    }

    public void setTrolleyUDLidDropoffInch(String inchPos) {
        if (trolleyUDLidDropoff != null) {
            trolleyUDLidDropoff.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDLidDropoff, "LID_DROPOFF");
        }
    }

    public int getTrolleyUDBlisterPickup() {
        if (trolleyUDBlisterPickup != null) {
            return trolleyUDBlisterPickup.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDBlisterPickupInch() {
        if (trolleyUDBlisterPickup != null) {
            return trolleyUDBlisterPickup.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C BLISTER_PICKUP positions row.
     */
    public void setTrolleyUDBlisterPickup(int pos) {
        if (trolleyUDBlisterPickup != null) {
            trolleyUDBlisterPickup.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDBlisterPickup, "BLISTER_PICKUP");
        }
    }

    public void setTrolleyUDBlisterPickupInch(String inchPos) {
        if (trolleyUDBlisterPickup != null) {
            trolleyUDBlisterPickup.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDBlisterPickup, "BLISTER_PICKUP");
        }
    }

    public int getTrolleyUDLabelBrush() {
        if (trolleyUDLabelBrush != null) {
            return trolleyUDLabelBrush.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDLabelBrushInch() {
        if (trolleyUDLabelBrush != null) {
            return trolleyUDLabelBrush.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C LABEL_BRUSH positions row.
     */
    public void setTrolleyUDLabelBrush(int pos) {
        if (trolleyUDLabelBrush != null) {
            trolleyUDLabelBrush.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDLabelBrush, "LABEL_BRUSH");
        }
    }

    public void setTrolleyUDLabelBrushInch(String inchPos) {
        if (trolleyUDLabelBrush != null) {
            trolleyUDLabelBrush.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDLabelBrush, "LABEL_BRUSH");
        }
    }

    public int getTrolleyUDOutputDropoff() {
        if (trolleyUDOutputDropoff != null) {
            return trolleyUDOutputDropoff.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDOutputDropoffInch() {
        if (trolleyUDOutputDropoff != null) {
            return trolleyUDOutputDropoff.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C OUTPUT_DROPOFF positions row.
     */
    public void setTrolleyUDOutputDropoff(int pos) {
        if (trolleyUDOutputDropoff != null) {
            trolleyUDOutputDropoff.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDOutputDropoff, "OUTPUT_DROPOFF");
        }
    }

    public void setTrolleyUDOutputDropoffInch(String inchPos) {
        if (trolleyUDOutputDropoff != null) {
            trolleyUDOutputDropoff.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDOutputDropoff, "OUTPUT_DROPOFF");
        }
    }

    /**
     * Raw text; null until a PUSHING_HOLD_CURRRENT row for AXIS_C has loaded.
     */
    public String getTrolleyUDPushingHoldCurrent() {
        return trolleyUDPushingHoldCurrent;
    }

    public int getTrolleyUDLidRollIndexSensor() {
        if (trolleyUDLidRollIndexSensor != null) {
            return trolleyUDLidRollIndexSensor.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDLidRollIndexSensorInch() {
        if (trolleyUDLidRollIndexSensor != null) {
            return trolleyUDLidRollIndexSensor.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C LID_ROLL_INDEX_SENSOR positions row.
     */
    public void setTrolleyUDLidRollIndexSensor(int pos) {
        if (trolleyUDLidRollIndexSensor != null) {
            trolleyUDLidRollIndexSensor.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDLidRollIndexSensor, "LID_ROLL_INDEX_SENSOR");
        }
    }

    public void setTrolleyUDLidRollIndexSensorInch(String inchPos) {
        if (trolleyUDLidRollIndexSensor != null) {
            trolleyUDLidRollIndexSensor.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDLidRollIndexSensor, "LID_ROLL_INDEX_SENSOR");
        }
    }

    public int getTrolleyUDLidWiper() {
        if (trolleyUDLidWiper != null) {
            return trolleyUDLidWiper.getEncoderPosition();
        }
        return 0;
    }

    public String getTrolleyUDLidWiperInch() {
        if (trolleyUDLidWiper != null) {
            return trolleyUDLidWiper.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_C LID_WIPER positions row.
     */
    public void setTrolleyUDLidWiper(int pos) {
        if (trolleyUDLidWiper != null) {
            trolleyUDLidWiper.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDLidWiper, "LID_WIPER");
        }
    }

    public void setTrolleyUDLidWiperInch(String inchPos) {
        if (trolleyUDLidWiper != null) {
            trolleyUDLidWiper.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_C", trolleyUDLidWiper, "LID_WIPER");
        }
    }

    /**
     * Axis D getters: encoder count or inch text of the lid roller values, 0 or "0" when absent.
     */
    public int getLidRollerMinSafeTravel() {
        if (lidRollerMinSafeTravel != null) {
            return lidRollerMinSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getLidRollerMinSafeTravelInch() {
        if (lidRollerMinSafeTravel != null) {
            return lidRollerMinSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_D MIN_TRAVEL settings row.
     */
    public void setLidRollerMinSafeTravel(int pos) {
        if (lidRollerMinSafeTravel != null) {
            lidRollerMinSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_D", lidRollerMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public void setLidRollerMinSafeTravelInch(String inchPos) {
        if (lidRollerMinSafeTravel != null) {
            lidRollerMinSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_D", lidRollerMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public int getLidRollerMaxSafeTravel() {
        if (lidRollerMaxSafeTravel != null) {
            return lidRollerMaxSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getLidRollerMaxSafeTravelInch() {
        if (lidRollerMaxSafeTravel != null) {
            return lidRollerMaxSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_D MAX_TRAVEL settings row.
     */
    public void setLidRollerMaxSafeTravel(int pos) {
        if (lidRollerMaxSafeTravel != null) {
            lidRollerMaxSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_D", lidRollerMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public void setLidRollerMaxSafeTravelInch(String inchPos) {
        if (lidRollerMaxSafeTravel != null) {
            lidRollerMaxSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_D", lidRollerMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public int getLidRollerPresentLid() {
        if (lidRollerPresentLid != null) {
            return lidRollerPresentLid.getEncoderPosition();
        }
        return 0;
    }

    public String getLidRollerPresentLidInch() {
        if (lidRollerPresentLid != null) {
            return lidRollerPresentLid.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_D LID_ROLL_PRESENT_MAX positions row.
     */
    public void setLidRollerPresentLid(int pos) {
        if (lidRollerPresentLid != null) {
            lidRollerPresentLid.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_D", lidRollerPresentLid, "LID_ROLL_PRESENT_MAX");
        }
    }

    public void setLidRollerPresentLidInch(String inchPos) {
        if (lidRollerPresentLid != null) {
            lidRollerPresentLid.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_D", lidRollerPresentLid, "LID_ROLL_PRESENT_MAX");
        }
    }

    public int getLidSliderMinSafeTravel() {
        if (lidSliderMinSafeTravel != null) {
            return lidSliderMinSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getLidSliderMinSafeTravelInch() {
        if (lidSliderMinSafeTravel != null) {
            return lidSliderMinSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_E MIN_TRAVEL settings row.
     */
    public void setLidSliderMinSafeTravel(int pos) {
        if (lidSliderMinSafeTravel != null) {
            lidSliderMinSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_E", lidSliderMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public void setLidSliderMinSafeTravelInch(String inchPos) {
        if (lidSliderMinSafeTravel != null) {
            lidSliderMinSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_E", lidSliderMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public int getLidSliderMaxSafeTravel() {
        if (lidSliderMaxSafeTravel != null) {
            return lidSliderMaxSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getLidSliderMaxSafeTravelInch() {
        if (lidSliderMaxSafeTravel != null) {
            return lidSliderMaxSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_E MAX_TRAVEL settings row.
     */
    public void setLidSliderMaxSafeTravel(int pos) {
        if (lidSliderMaxSafeTravel != null) {
            lidSliderMaxSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_E", lidSliderMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public void setLidSliderMaxSafeTravelInch(String inchPos) {
        if (lidSliderMaxSafeTravel != null) {
            lidSliderMaxSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_E", lidSliderMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public int getLidSliderHome() {
        if (lidSliderHome != null) {
            return lidSliderHome.getEncoderPosition();
        }
        return 0;
    }

    public String getLidSliderHomeInch() {
        if (lidSliderHome != null) {
            return lidSliderHome.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_E HOME_OFFSET settings row.
     */
    public void setLidSliderHome(int pos) {
        if (lidSliderHome != null) {
            lidSliderHome.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_E", lidSliderHome, "HOME_OFFSET");
        }
    }

    public void setLidSliderHomeInch(String inchPos) {
        if (lidSliderHome != null) {
            lidSliderHome.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_E", lidSliderHome, "HOME_OFFSET");
        }
    }

    public int getLidSliderRetracted() {
        if (lidSliderRetracted != null) {
            return lidSliderRetracted.getEncoderPosition();
        }
        return 0;
    }

    public String getLidSliderRetractedInch() {
        if (lidSliderRetracted != null) {
            return lidSliderRetracted.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_E SLIDER_RETRACTED positions row.
     */
    public void setLidSliderRetracted(int pos) {
        if (lidSliderRetracted != null) {
            lidSliderRetracted.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_E", lidSliderRetracted, "SLIDER_RETRACTED");
        }
    }

    public void setLidSliderRetractedInch(String inchPos) {
        if (lidSliderRetracted != null) {
            lidSliderRetracted.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_E", lidSliderRetracted, "SLIDER_RETRACTED");
        }
    }

    public int getLabelFlipperMinSafeTravel() {
        if (labelFlipperMinSafeTravel != null) {
            return labelFlipperMinSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getLabelFlipperMinSafeTravelInch() {
        if (labelFlipperMinSafeTravel != null) {
            return labelFlipperMinSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_F MIN_TRAVEL settings row.
     */
    public void setLabelFlipperMinSafeTravel(int pos) {
        if (labelFlipperMinSafeTravel != null) {
            labelFlipperMinSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_F", labelFlipperMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public void setLabelFlipperMinSafeTravelInch(String inchPos) {
        if (labelFlipperMinSafeTravel != null) {
            labelFlipperMinSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_F", labelFlipperMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public int getLabelFlipperMaxSafeTravel() {
        if (labelFlipperMaxSafeTravel != null) {
            return labelFlipperMaxSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getLabelFlipperMaxSafeTravelInch() {
        if (labelFlipperMaxSafeTravel != null) {
            return labelFlipperMaxSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_F MAX_TRAVEL settings row.
     */
    public void setLabelFlipperMaxSafeTravel(int pos) {
        if (labelFlipperMaxSafeTravel != null) {
            labelFlipperMaxSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_F", labelFlipperMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public void setLabelFlipperMaxSafeTravelInch(String inchPos) {
        if (labelFlipperMaxSafeTravel != null) {
            labelFlipperMaxSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_F", labelFlipperMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public int getLabelFlipperHome() {
        if (labelFlipperHome != null) {
            return labelFlipperHome.getEncoderPosition();
        }
        return 0;
    }

    public String getLabelFlipperHomeInch() {
        if (labelFlipperHome != null) {
            return labelFlipperHome.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_F HOME_OFFSET settings row.
     */
    public void setLabelFlipperHome(int pos) {
        if (labelFlipperHome != null) {
            labelFlipperHome.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_F", labelFlipperHome, "HOME_OFFSET");
        }
    }

    public void setLabelFlipperHomeInch(String inchPos) {
        if (labelFlipperHome != null) {
            labelFlipperHome.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_F", labelFlipperHome, "HOME_OFFSET");
        }
    }

    public int getLabelFlipperLabelPickup() {
        if (labelFlipperLabelPickup != null) {
            return labelFlipperLabelPickup.getEncoderPosition();
        }
        return 0;
    }

    public String getLabelFlipperLabelPickupInch() {
        if (labelFlipperLabelPickup != null) {
            return labelFlipperLabelPickup.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_F LABEL_PICKUP positions row.
     */
    public void setLabelFlipperLabelPickup(int pos) {
        if (labelFlipperLabelPickup != null) {
            labelFlipperLabelPickup.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_F", labelFlipperLabelPickup, "LABEL_PICKUP");
        }
    }

    public void setLabelFlipperLabelPickupInch(String inchPos) {
        if (labelFlipperLabelPickup != null) {
            labelFlipperLabelPickup.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_F", labelFlipperLabelPickup, "LABEL_PICKUP");
        }
    }

    public int getLabelFlipperLabelStick() {
        if (labelFlipperLabelStick != null) {
            return labelFlipperLabelStick.getEncoderPosition();
        }
        return 0;
    }

    public String getLabelFlipperLabelStickInch() {
        if (labelFlipperLabelStick != null) {
            return labelFlipperLabelStick.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_F LABEL_STICK positions row.
     */
    public void setLabelFlipperLabelStick(int pos) {
        if (labelFlipperLabelStick != null) {
            labelFlipperLabelStick.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_F", labelFlipperLabelStick, "LABEL_STICK");
        }
    }

    public void setLabelFlipperLabelStickInch(String inchPos) {
        if (labelFlipperLabelStick != null) {
            labelFlipperLabelStick.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_F", labelFlipperLabelStick, "LABEL_STICK");
        }
    }

    public int getSealerMinSafeTravel() {
        if (sealerMinSafeTravel != null) {
            return sealerMinSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getSealerMinSafeTravelInch() {
        if (sealerMinSafeTravel != null) {
            return sealerMinSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_G MIN_TRAVEL settings row.
     */
    public void setSealerMinSafeTravel(int pos) {
        if (sealerMinSafeTravel != null) {
            sealerMinSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_G", sealerMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public void setSealerMinSafeTravelInch(String inchPos) {
        if (sealerMinSafeTravel != null) {
            sealerMinSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_G", sealerMinSafeTravel, "MIN_TRAVEL");
        }
    }

    public int getSealerMaxSafeTravel() {
        if (sealerMaxSafeTravel != null) {
            return sealerMaxSafeTravel.getEncoderPosition();
        }
        return 0;
    }

    public String getSealerMaxSafeTravelInch() {
        if (sealerMaxSafeTravel != null) {
            return sealerMaxSafeTravel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_G MAX_TRAVEL settings row.
     */
    public void setSealerMaxSafeTravel(int pos) {
        if (sealerMaxSafeTravel != null) {
            sealerMaxSafeTravel.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_G", sealerMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public void setSealerMaxSafeTravelInch(String inchPos) {
        if (sealerMaxSafeTravel != null) {
            sealerMaxSafeTravel.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_G", sealerMaxSafeTravel, "MAX_TRAVEL");
        }
    }

    public int getSealerHome() {
        if (sealerHome != null) {
            return sealerHome.getEncoderPosition();
        }
        return 0;
    }

    public String getSealerHomeInch() {
        if (sealerHome != null) {
            return sealerHome.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_G HOME_OFFSET settings row.
     */
    public void setSealerHome(int pos) {
        if (sealerHome != null) {
            sealerHome.setEncoderPosition(pos);

            storeLsuSetting(dafeTag, "AXIS_G", sealerHome, "HOME_OFFSET");
        }
    }

    public void setSealerHomeInch(String inchPos) {
        if (sealerHome != null) {
            sealerHome.setInchPosition(inchPos);

            storeLsuSetting(dafeTag, "AXIS_G", sealerHome, "HOME_OFFSET");
        }
    }

    public int getSealerSealToLabel() {
        if (sealerSealToLabel != null) {
            return sealerSealToLabel.getEncoderPosition();
        }
        return 0;
    }

    public String getSealerSealToLabelInch() {
        if (sealerSealToLabel != null) {
            return sealerSealToLabel.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_G SEALER_SEAL_TO_LABEL positions row.
     */
    public void setSealerSealToLabel(int pos) {
        if (sealerSealToLabel != null) {
            sealerSealToLabel.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_G", sealerSealToLabel, "SEALER_SEAL_TO_LABEL");
        }
    }

    public void setSealerSealToLabelInch(String inchPos) {
        if (sealerSealToLabel != null) {
            sealerSealToLabel.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_G", sealerSealToLabel, "SEALER_SEAL_TO_LABEL");
        }
    }

    public int getSealerLabelBrush() {
        if (sealerLabelBrush != null) {
            return sealerLabelBrush.getEncoderPosition();
        }
        return 0;
    }

    public String getSealerLabelBrushInch() {
        if (sealerLabelBrush != null) {
            return sealerLabelBrush.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_G LABEL_BRUSH positions row, separate from the trolley rows with the same
     * tag.
     */
    public void setSealerLabelBrush(int pos) {
        if (sealerLabelBrush != null) {
            sealerLabelBrush.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_G", sealerLabelBrush, "LABEL_BRUSH");
        }
    }

    public void setSealerLabelBrushInch(String inchPos) {
        if (sealerLabelBrush != null) {
            sealerLabelBrush.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_G", sealerLabelBrush, "LABEL_BRUSH");
        }
    }

    public int getSealerFinishSeal() {
        if (sealerFinishSeal != null) {
            return sealerFinishSeal.getEncoderPosition();
        }
        return 0;
    }

    public String getSealerFinishSealInch() {
        if (sealerFinishSeal != null) {
            return sealerFinishSeal.getInchPosition();
        }
        return "0";
    }

    /**
     * Writes the AXIS_G SEALER_FINISH_SEAL positions row.
     */
    public void setSealerFinishSeal(int pos) {
        if (sealerFinishSeal != null) {
            sealerFinishSeal.setEncoderPosition(pos);

            storeLsuPosition(dafeTag, "AXIS_G", sealerFinishSeal, "SEALER_FINISH_SEAL");
        }
    }

    public void setSealerFinishSealInch(String inchPos) {
        if (sealerFinishSeal != null) {
            sealerFinishSeal.setInchPosition(inchPos);

            storeLsuPosition(dafeTag, "AXIS_G", sealerFinishSeal, "SEALER_FINISH_SEAL");
        }
    }

    /**
     * Returns the same AxisSettings object that reloadProperties loads, so changes made through it
     * act on this configuration's axis.
     */
    public AxisSettings getTrolleyFBAxis() {
        return trolleyFBAxis;
    }

    public AxisSettings getTrolleyLRAxis() {
        return trolleyLRAxis;
    }

    public AxisSettings getTrolleyUDAxis() {
        return trolleyUDAxis;
    }

    public AxisSettings getLidRollerAxis() {
        return lidRollerAxis;
    }

    public AxisSettings getLidSliderAxis() {
        return lidSliderAxis;
    }

    public AxisSettings getLabelFlipperAxis() {
        return labelFlipperAxis;
    }

    /**
     * AXIS_G object, the last one loaded in reloadProperties before the position passes.
     */
    public AxisSettings getBlisterSealerAxis() {
        return blisterSealerAxis;
    }

    /**
     * Raw text of NORMAL_REST_HOLD_CURRENT for axis F; null until that row loads.
     */
    public String getLabelFlipperRestHoldCurrent() {
        return labelFlipperRestHoldCurrent;
    }

    /**
     * Read from LSU_USE_CARD_SCANNER at the last reload.
     */
    public boolean isLsuUseCardScanner() {
        return lsuUseCardScanner;
    }

    /**
     * Text as returned for CARD_SCANNER_COMM_SETTINGS at the last reload.
     */
    public String getLsuScannerCommSettings() {
        return lsuScannerCommSettings;
    }

    public boolean isLsuHasPrinterPowerSwitch() {
        return lsuHasPrinterPowerSwitch;
    }

    public boolean isLsuHasSTPC() {
        return lsuHasSTPC;
    }

    public boolean isLsuDeadBlisterAlignmentLabel() {
        return lsuDeadBlisterAlignmentLabel;
    }

    public boolean isLsuTrolleyLiftAfterLidIndex() {
        return lsuTrolleyLiftAfterLidIndex;
    }

    /**
     * Number from LSU_TROLLEY_PUMP_PAUSE as returned by getDafeSettingInt.
     */
    public int getLsuTrolleyPumpPause() {
        return lsuTrolleyPumpPause;
    }

    public int getLsuFlipperPumpPause() {
        return lsuFlipperPumpPause;
    }

    public int getLsuFlipperPreMovePause() {
        return lsuFlipperPreMovePause;
    }

    public int getLsuTrolleyPumpSealerPause() {
        return lsuTrolleyPumpSealerPause;
    }

    /**
     * Number from STPC_DEBUG_IMAGE_LIMIT at the last reload.
     */
    public int getLsuSTPCDebugImageLimit() {
        return lsuSTPCDebugImageLimit;
    }

    public boolean isLsuHasLsuHardware() {
        return lsuHasLsuHardware;
    }

    public boolean isLsuSTPCCanDisablePrint() {
        return lsuSTPCCanDisablePrint;
    }

    public boolean isLsuPrintSTPCLidEnabled() {
        return lsuPrintSTPCLidEnabled;
    }

    /**
     * Number from STPC_CYCLE_TEST_PAUSE at the last reload.
     */
    public int getLsuSTPCCycleTestPause() {
        return lsuSTPCCycleTestPause;
    }

    public int getLsuSTPCPeelPause() {
        return lsuSTPCPeelPause;
    }

    public int getLsuSTPCPrintPresentPause() {
        return lsuSTPCPrintPresentPause;
    }

    public boolean isLsuSkipSealAndLabel() {
        return lsuSkipSealAndLabel;
    }

    /**
     * Number from LSU_BLISTER_CRUNCH_SF at the last reload.
     */
    public int getLsuBlisterCrunchStallFactor() {
        return lsuBlisterCrunchStallFactor;
    }

    /**
     * Read from LSU_TAKEUP_BEFORE_PRINT at the last reload.
     */
    public boolean isLsuTakeupBeforePrint() {
        return lsuTakeupBeforePrint;
    }
}
