package com.lorriren.dosis.rxtranslator.parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helpers the parser library shares: date and number text conversions, US state abbreviations
 * and the database look-ups for warning label text, the default month-end type and the end of a
 * label batch.
 */
public class ParserLibs {

    static Logger log = Logger.getLogger(ParserLibs.class.getName());
    /** Channel notified when a batch of labels has finished uploading. */
    public static final String BATCH_LABELS_NOTIFY = "batchlabelsdone";
    private static final String DEFAULT_MONTH_END_TYPE = "EOM";
    private static final Map<String, String> STATES = new HashMap<String, String>();
    static {
        // Name and abbreviation alternate, so the loop steps by two.
        String[] s = { "ALABAMA", "AL", "ALASKA", "AK", "ARIZONA", "AZ", "ARKANSAS", "AR", "CALIFORNIA", "CA",
            "COLORADO", "CO", "CONNECTICUT", "CT", "DELAWARE", "DE", "DISTRICT OF COLUMBIA", "DC", "FLORIDA", "FL",
            "GEORGIA", "GA", "HAWAII", "HI", "IDAHO", "ID", "ILLINOIS", "IL", "INDIANA", "IN", "IOWA", "IA",
            "KANSAS", "KS", "KENTUCKY", "KY", "LOUISIANA", "LA", "MAINE", "ME", "MARYLAND", "MD",
            "MASSACHUSETTS", "MA", "MICHIGAN", "MI", "MINNESOTA", "MN", "MISSISSIPPI", "MS", "MISSOURI", "MO",
            "MONTANA", "MT", "NEBRASKA", "NE", "NEVADA", "NV", "NEW HAMPSHIRE", "NH", "NEW JERSEY", "NJ",
            "NEW MEXICO", "NM", "NEW YORK", "NY", "NORTH CAROLINA", "NC", "NORTH DAKOTA", "ND", "OHIO", "OH",
            "OKLAHOMA", "OK", "OREGON", "OR", "PENNSYLVANIA", "PA", "RHODE ISLAND", "RI", "SOUTH CAROLINA", "SC",
            "SOUTH DAKOTA", "SD", "TENNESSEE", "TN", "TEXAS", "TX", "UTAH", "UT", "VERMONT", "VT", "VIRGINIA", "VA",
            "WASHINGTON", "WA", "WEST VIRGINIA", "WV", "WISCONSIN", "WI", "WYOMING", "WY", "PUERTO RICO", "PR" };
        for (int i = 0; i < s.length; i += 2) {
            STATES.put(s[i], s[i + 1]);
        }
    }

    /**
     * Returns null when the text does not match the format.
     */
    public Date convStringToDate(String date, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Non-lenient parsing rejects out-of-range values such as month 13. parse can still
            // stop early, so trailing text after a match is ignored. A bad format pattern throws
            // IllegalArgumentException, which is not caught.
            sdf.setLenient(false);
            return sdf.parse(date.trim());
        } catch (ParseException | NullPointerException ex) {
            return null;
        }
    }

    /** "000120" gives "120"; all zeros give "0". */
    public String trimLeadingZeros(String num) {
        String s = num.replaceFirst("^0+", "");
        // "0.5" loses its zero to the regex and gets it back here.
        return (s.length() == 0 || s.startsWith(".")) ? "0" + s : s;
    }

    /** Leading zeros and the zeros after the decimal point: "0030.500" gives "30.5", "0030.00" gives "30". */
    public String trimZeros(String num) {
        String s = num.trim();
        // Trailing zeros come off only after a decimal point, so "1200" keeps them; "0.000" gives
        // "0".
        if (s.contains(".")) {
            s = s.replaceFirst("0+$", "").replaceFirst("\\.$", "");
        }
        return trimLeadingZeros(s);
    }

    public Date addOneYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar clamps the day, so February 29 moves to February 28.
        cal.add(Calendar.YEAR, 1);
        return cal.getTime();
    }

    /** The two-letter abbreviation of a US state name; other text is returned as it is. */
    public String getStateAbbr(String stateName) {
        String abbr = STATES.get(stateName.trim().toUpperCase());
        // On no match the text comes back untrimmed and in its own case.
        return abbr == null ? stateName : abbr;
    }

    /** Tells listeners that a batch of labels has finished uploading. */
    public void signalBatchLabels(Connection conn) {
        // If conn is in a transaction, PostgreSQL delivers the notification only at commit.
        // Failures are logged, not thrown.
        try (PreparedStatement ps = conn.prepareStatement("SELECT pg_notify(?, '')")) {
            ps.setString(1, BATCH_LABELS_NOTIFY);
            ps.execute();
        } catch (SQLException ex) {
            log.error("Could not signal the end of the label batch.", ex);
        }
    }

    /** The full text of a warning label by its id; the id itself when it is not on file. */
    public String getWarningText(String id, Connection conn) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT full_text FROM rxtranslator.warning_text WHERE warning_id = ?")) {
            ps.setString(1, id);
            // Closing the statement also closes this ResultSet. Only the first row is used.
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
            log.warn("No warning label text on file for " + id);
        } catch (SQLException ex) {
            log.error("Could not read warning label text for " + id, ex);
        }
        return id;
    }

    public String getDefaultMonthEndType(Connection conn) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT setting_value FROM rxtranslator.parser_settings WHERE setting_id = ?")) {
            ps.setString(1, "defaultMonthEndType");
            ResultSet rs = ps.executeQuery();
            // A null setting_value also falls back to the default.
            if (rs.next() && rs.getString(1) != null) {
                return rs.getString(1);
            }
        } catch (SQLException ex) {
            log.error("Could not read the default month end type.", ex);
        }
        return DEFAULT_MONTH_END_TYPE;
    }
}
