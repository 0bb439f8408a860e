/*
 * Loads and saves the settings of a blister feeder from a database, keyed by one dafe tag: two
 * flags, a card thickness, an AxisSettings object for axis "AXIS_H", and six named positions, each
 * an inch string plus an encoder count. The constructor calls reloadProperties, which reads the
 * flags through DbSettingUtil and then runs loadAxisSettings and loadAxisPositions. propsLoaded is
 * set only when both of those return true. Getters and setters work on the in-memory positions,
 * and storeProperties writes them back through saveAxisPositions. Inches are stored in the
 * database as integer thousandths and held in memory as decimal strings.
 */
package com.lorriren.dosis.blisterfeeder;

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

public class DbConfig implements Globals {
	/**
	 * Static, but reassigned by every constructor call, so all instances share the last logger
	 * set.
	 */
	static Logger log;
	private DbConn dbConn;
	/**
	 * Matched against equipment.dafe.tag in every query this class builds, and passed to
	 * DbSettingUtil for the flag lookups.
	 */
	private String dafeTag;
	private DbSettingUtil dbUtil;

	private boolean bumpUpBeforeExtend;
	private boolean useIAxis;
	private String blisterCardThickness;

	private AxisSettings bsfAxisSettings;

	private AxisPosition bsfMinSafeTravel;
	private AxisPosition bsfMaxSafeTravel;
	private AxisPosition bsfHome;
	private AxisPosition bsfStackPushDistance;
	private AxisPosition bsfBlisterHandoff;
	private AxisPosition bsfBlisterLow;

	/**
	 * Prints at most four fraction digits and drops trailing zeros, so 1.25f gives "1.25" and 2.0f
	 * gives "2".
	 */
	DecimalFormat convFormatter;

	/**
	 * Set by reloadProperties only; it stays false if any load step returns false or throws.
	 */
	private boolean propsLoaded = false;

	public DbConfig(DbConn conn, String dafe) {
		log = Logger.getLogger(this.getClass().getName());
		this.dbUtil = new DbSettingUtil(conn);
		this.bsfAxisSettings = new AxisSettings("AXIS_H", dafe, conn);
		// Locale.ROOT keeps '.' as the decimal separator on any default locale, so convInchToInt
		// can parse these strings back with Float.valueOf.
		this.convFormatter = new DecimalFormat("####0.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
		this.dbConn = conn;
		this.dafeTag = dafe;

		// Runs at construction. Load failures are only logged, so callers must check
		// isPropsLoaded.
		this.reloadProperties();
	}

	public void storeProperties() {
		// Writes only the six positions. The flags, the card thickness and bsfAxisSettings are not
		// saved here.
		this.saveAxisPositions(this.dafeTag, "AXIS_H");
	}

	/**
	 * A null or unparsable setting gives 0, so "12x" yields 0 rather than an exception.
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

	private String convertInchVal(String inchVal) {
		// Uses the default factor for thousandths: a stored "1250" becomes "1.25".
		return this.convertInchVal(inchVal, 1000);
	}

	/**
	 * Parses the integer, then divides as a float. A null or non-integer input counts as 0 and
	 * gives "0", and a decimal input such as "1.5" also fails the integer parse and gives "0".
	 */
	private String convertInchVal(String inchVal, int convFactor) {
		String retval = "";
		int intVal = 0;
		try {
			intVal = Integer.valueOf(inchVal);
		} catch (NumberFormatException ex) {
			intVal = 0;
		}
		float realVal = (float) intVal / convFactor;
		retval = this.convFormatter.format(realVal);
		return retval;
	}

	/**
	 * Reverses convertInchVal for saving. "1.25" becomes 1250.0 and then "1250", and Math.round
	 * rounds to the nearest thousandth, so "0.0004" gives "0". Unparsable text gives "0".
	 */
	private String convInchToInt(String inchVal) {
		String retval = "";
		float realVal = 0.0F;
		// first we convert the inches to thousandth
		try {
			realVal = Float.valueOf(inchVal) * 1000.0F;
		} catch (NumberFormatException ex) {
			realVal = 0.0F;
		}
		// then convert to int
		retval = String.valueOf(Math.round(realVal));
		return retval;
	}

	/**
	 * Nothing is written unless both tags are non-null. Four rows go to the axis settings table
	 * and two to the positions table, each matched by its setting or location tag. A position that
	 * was never loaded (its row is missing) is still null and is skipped. If an update throws, the
	 * error is only logged and the remaining updates are skipped.
	 */
	private void saveAxisPositions(String dafeTag, String axisTag) {
		if ((dafeTag != null) && (axisTag != null)) {
			try (DosisSql sql = new DosisSql(this.dbConn)) {
				// The query is built in three pieces, and each update appends its setting tag to
				// close the last sub-select. The axis is found by its tag together with the dafe's
				// type, so the same axis tag can belong to different dafe types.
				String updQueryStart = "UPDATE equipment.dafe_axis_settings SET value_character = '";
				String updQueryMid = "', value_encoder = ";
				String updQueryEnd = " WHERE dafe_id = (SELECT id FROM equipment.dafe WHERE tag = '"
						+ dafeTag + "') AND axis_id = (SELECT id FROM equipment.dafe_axis WHERE tag = '"
						+ axisTag + "' AND dafe_type_id = (SELECT dafe_type_id FROM equipment.dafe WHERE tag = '"
						+ dafeTag + "')) AND axis_setting_type_id = (SELECT id "
						+ "FROM equipment.dafe_axis_setting_types WHERE tag = '";
				String currQuery;
				if (bsfMinSafeTravel != null) {
					currQuery = updQueryStart + this.convInchToInt(bsfMinSafeTravel.getInchPosition()) +
							updQueryMid + String.valueOf(bsfMinSafeTravel.getEncoderPosition()) + updQueryEnd + "MIN_TRAVEL')";
					sql.executeUpdate(currQuery);
				}
				if (bsfMaxSafeTravel != null) {
					currQuery = updQueryStart + this.convInchToInt(bsfMaxSafeTravel.getInchPosition()) +
							updQueryMid + String.valueOf(bsfMaxSafeTravel.getEncoderPosition()) + updQueryEnd + "MAX_TRAVEL')";
					sql.executeUpdate(currQuery);
				}
				if (bsfHome != null) {
					currQuery = updQueryStart + this.convInchToInt(bsfHome.getInchPosition()) +
							updQueryMid + String.valueOf(bsfHome.getEncoderPosition()) + updQueryEnd + "HOME_OFFSET')";
					sql.executeUpdate(currQuery);
				}
				if (bsfStackPushDistance != null) {
					currQuery = updQueryStart + this.convInchToInt(bsfStackPushDistance.getInchPosition()) +
							updQueryMid + String.valueOf(bsfStackPushDistance.getEncoderPosition()) + updQueryEnd + "STACK_PUSH_DISTANCE')";
					sql.executeUpdate(currQuery);
				}
				// The second group targets the positions table, with inch and encoder columns, and
				// filters by location tag instead of setting type.
				updQueryStart = "UPDATE equipment.dafe_positions SET pos_inch = ";
				updQueryMid = ", pos_encoder = ";
				updQueryEnd = " WHERE dafe_id = (SELECT id FROM equipment.dafe WHERE tag = '"
						+ dafeTag + "') AND axis_id = (SELECT id FROM equipment.dafe_axis WHERE tag = '"
						+ axisTag + "' AND dafe_type_id = (SELECT dafe_type_id FROM equipment.dafe WHERE tag = '"
						+ dafeTag + "')) AND location_id = (SELECT id "
						+ "FROM equipment.dafe_locations WHERE tag = '";
				if (bsfBlisterHandoff != null) {
					currQuery = updQueryStart + this.convInchToInt(bsfBlisterHandoff.getInchPosition()) +
							updQueryMid + String.valueOf(bsfBlisterHandoff.getEncoderPosition()) + updQueryEnd + "BLISTER_HANDOFF')";
					sql.executeUpdate(currQuery);
				}
				if (bsfBlisterLow != null) {
					currQuery = updQueryStart + this.convInchToInt(bsfBlisterLow.getInchPosition()) +
							updQueryMid + String.valueOf(bsfBlisterLow.getEncoderPosition()) + updQueryEnd + "LOW')";
					sql.executeUpdate(currQuery);
				}
			} catch (SQLException ex) {
				log.error("Error saving axis setting info.", ex);
			} catch (Exception ex) {
				log.error("Unexpected error saving axis setting info.", ex);
			}
		}
	}

	/**
	 * Runs two independent queries, each with its own DosisSql, so a failure in the settings query
	 * does not stop the positions query. Returns false if either one logged an error, and true
	 * without querying when a tag is null. Rows with other tags are ignored. A tag with no row
	 * leaves its field as it was, so on a reload the earlier value is kept.
	 */
	private boolean loadAxisPositions(String dafeTag, String axisTag) {
		boolean retval = true;
		if ((dafeTag != null) && (axisTag != null)) {
			try (DosisSql sql = new DosisSql(this.dbConn)) {
				String query = "SELECT axis_setting_tag, axis_setting_value_type, axis_setting_value, axis_setting_encoder"
						+ " FROM equipment.view_dafe_axis_settings WHERE axis_tag = '" + axisTag
						+ "' AND dafe_tag = '" + dafeTag + "'";
				try (ResultSet res = sql.executeQuery(query)) {
					if (res != null) {
						while (res.next()) {
							// Each matching row replaces the position object outright, converting
							// stored thousandths to an inch string and the encoder text to an int.
							if (res.getString("axis_setting_tag").equals("MIN_TRAVEL")) {
								bsfMinSafeTravel = new AxisPosition(this.convertInchVal(res.getString("axis_setting_value")),
										this.getIntFromSetting(res.getString("axis_setting_encoder")));
							}
							if (res.getString("axis_setting_tag").equals("MAX_TRAVEL")) {
								bsfMaxSafeTravel = new AxisPosition(this.convertInchVal(res.getString("axis_setting_value")),
										this.getIntFromSetting(res.getString("axis_setting_encoder")));
							}
							if (res.getString("axis_setting_tag").equals("HOME_OFFSET")) {
								bsfHome = new AxisPosition(this.convertInchVal(res.getString("axis_setting_value")),
										this.getIntFromSetting(res.getString("axis_setting_encoder")));
							}
							if (res.getString("axis_setting_tag").equals("STACK_PUSH_DISTANCE")) {
								bsfStackPushDistance = new AxisPosition(this.convertInchVal(res.getString("axis_setting_value")),
										this.getIntFromSetting(res.getString("axis_setting_encoder")));
							}
						}
					}
				} catch (SQLException ex) {
					// Only SQLException is caught here. Other exceptions, including those thrown
					// while closing, reach the outer handler, which also sets the result to false.
					log.error("Error loading axis setting info.", ex);
					retval = false;
				}
			} catch (Exception ex) {
				log.error("Unexpected error loading axis setting info.", ex);
				retval = false;
			}
			// now load the positions
			try (DosisSql sql = new DosisSql(this.dbConn)) {
				String query = "SELECT location_tag, axis_position_inch, axis_position_encoder"
						+ " FROM equipment.view_dafe_positions WHERE axis_tag = '" + axisTag
						+ "' AND dafe_tag = '" + dafeTag + "'";
				try (ResultSet res = sql.executeQuery(query)) {
					if (res != null) {
						while (res.next()) {
							if (res.getString("location_tag").equals("BLISTER_HANDOFF")) {
								bsfBlisterHandoff = new AxisPosition(this.convertInchVal(res.getString("axis_position_inch")),
										this.getIntFromSetting(res.getString("axis_position_encoder")));
							}
							if (res.getString("location_tag").equals("LOW")) {
								bsfBlisterLow = new AxisPosition(this.convertInchVal(res.getString("axis_position_inch")),
										this.getIntFromSetting(res.getString("axis_position_encoder")));
							}
						}
					}
				} catch (SQLException ex) {
					log.error("Error loading axis setting info.", ex);
					retval = false;
				}
			} catch (Exception ex) {
				log.error("Unexpected error loading axis setting info.", ex);
				retval = false;
			}
		}
		return retval;
	}

	public void reloadProperties() {
		// Cleared first, so a throw part way through leaves it false rather than keeping the
		// result of an earlier load.
		this.propsLoaded = false;
		try {
			this.bumpUpBeforeExtend = dbUtil.getDafeSettingBool(this.dafeTag, "BSF_BUMP_UP_BEFORE_EXTEND");
			this.useIAxis = dbUtil.getDafeSettingBool(this.dafeTag, "BSF_USE_I_AXIS");
			// The thickness is stored in ten-thousandths of an inch, hence factor 10000: a stored
			// 125 gives "0.0125".
			this.blisterCardThickness = this.convertInchVal(String.valueOf(
					dbUtil.getDafeSettingInt(this.dafeTag, "BLISTER_CARD_THICKNESS")), 10000);
			// now load the various positions
			if (this.bsfAxisSettings.loadAxisSettings() && loadAxisPositions(this.dafeTag, "AXIS_H")) {
				this.propsLoaded = true;
			}
		} catch (Exception ex) {
			log.error("Unexpected error loading bsf settings.", ex);
			this.propsLoaded = false;
		}
	}

// getters / setters

	public boolean isBumpUpBeforeExtend() {
		return this.bumpUpBeforeExtend;
	}

	public boolean isUseIAxis() {
		return this.useIAxis;
	}

	public String getBlisterCardThickness() {
		return this.blisterCardThickness;
	}

	public AxisSettings getBsfAxisSettings() {
		return this.bsfAxisSettings;
	}

	/**
	 * Encoder count of the position, or 0 when the position was never loaded.
	 */
	public int getBsfMinSafeTravel() {
		if (this.bsfMinSafeTravel != null) {
			return this.bsfMinSafeTravel.getEncoderPosition();
		}
		return 0;
	}

	/**
	 * Inch string as loaded or last set, or "0" when the position was never loaded.
	 */
	public String getBsfMinSafeTravelInch() {
		if (this.bsfMinSafeTravel != null) {
			return this.bsfMinSafeTravel.getInchPosition();
		}
		return "0";
	}

	/**
	 * Has no effect until the position has been loaded. Changes stay in memory until
	 * storeProperties writes them.
	 */
	public void setBsfMinSafeTravel(int pos) {
		if (this.bsfMinSafeTravel != null) {
			this.bsfMinSafeTravel.setEncoderPosition(pos);
		}
	}

	public void setBsfMinSafeTravelInch(String inchPos) {
		if (this.bsfMinSafeTravel != null) {
			this.bsfMinSafeTravel.setInchPosition(inchPos);
		}
	}

	/**
	 * The same null-safe pattern as the minimum travel accessors: 0 or "0" when the position is
	 * missing, and setters do nothing.
	 */
	public int getBsfMaxSafeTravel() {
		if (this.bsfMaxSafeTravel != null) {
			return this.bsfMaxSafeTravel.getEncoderPosition();
		}
		return 0;
	}

	public String getBsfMaxSafeTravelInch() {
		if (this.bsfMaxSafeTravel != null) {
			return this.bsfMaxSafeTravel.getInchPosition();
		}
		return "0";
	}

	public void setBsfMaxSafeTravel(int pos) {
		if (this.bsfMaxSafeTravel != null) {
			this.bsfMaxSafeTravel.setEncoderPosition(pos);
		}
	}

	/**
	 * The string is stored as given. On save it passes through convInchToInt, so unparsable text
	 * is written as 0.
	 */
	public void setBsfMaxSafeTravelInch(String inchPos) {
		if (this.bsfMaxSafeTravel != null) {
			this.bsfMaxSafeTravel.setInchPosition(inchPos);
		}
	}

	public int getBsfHome() {
		if (this.bsfHome != null) {
			return this.bsfHome.getEncoderPosition();
		}
		return 0;
	}

	public String getBsfHomeInch() {
		if (this.bsfHome != null) {
			return this.bsfHome.getInchPosition();
		}
		return "0";
	}

	public void setBsfHome(int pos) {
		if (this.bsfHome != null) {
			this.bsfHome.setEncoderPosition(pos);
		}
	}

	public void setBsfHomeInch(String inchPos) {
		if (this.bsfHome != null) {
			this.bsfHome.setInchPosition(inchPos);
		}
	}

	/**
	 * Backed by the STACK_PUSH_DISTANCE setting row rather than the positions table, but saved and
	 * loaded the same way as the travel limits.
	 */
	public int getBsfStackPushDistance() {
		if (this.bsfStackPushDistance != null) {
			return this.bsfStackPushDistance.getEncoderPosition();
		}
		return 0;
	}

	public String getBsfStackPushDistanceInch() {
		if (this.bsfStackPushDistance != null) {
			return this.bsfStackPushDistance.getInchPosition();
		}
		return "0";
	}

	public void setBsfStackPushDistance(int pos) {
		if (this.bsfStackPushDistance != null) {
			this.bsfStackPushDistance.setEncoderPosition(pos);
		}
	}

	public void setBsfStackPushDistanceInch(String inchPos) {
		if (this.bsfStackPushDistance != null) {
			this.bsfStackPushDistance.setInchPosition(inchPos);
		}
	}

	/**
	 * Backed by the BLISTER_HANDOFF location in the positions table.
	 */
	public int getBsfBlisterHandoff() {
		if (this.bsfBlisterHandoff != null) {
			return this.bsfBlisterHandoff.getEncoderPosition();
		}
		return 0;
	}

	public String getBsfBlisterHandoffInch() {
		if (this.bsfBlisterHandoff != null) {
			return this.bsfBlisterHandoff.getInchPosition();
		}
		return "0";
	}

	public void setBsfBlisterHandoff(int pos) {
		if (this.bsfBlisterHandoff != null) {
			this.bsfBlisterHandoff.setEncoderPosition(pos);
		}
	}

	public void setBsfBlisterHandoffInch(String inchPos) {
		if (this.bsfBlisterHandoff != null) {
			this.bsfBlisterHandoff.setInchPosition(inchPos);
		}
	}

	/**
	 * Backed by the LOW location in the positions table, and 0 when that row was missing at load
	 * time.
	 */
	public int getBsfBlisterLow() {
		if (this.bsfBlisterLow != null) {
			return this.bsfBlisterLow.getEncoderPosition();
		}
		return 0;
	}

	public String getBsfBlisterLowInch() {
		if (this.bsfBlisterLow != null) {
			return this.bsfBlisterLow.getInchPosition();
		}
		return "0";
	}

	public void setBsfBlisterLow(int pos) {
		if (this.bsfBlisterLow != null) {
			this.bsfBlisterLow.setEncoderPosition(pos);
		}
	}

	public void setBsfBlisterLowInch(String inchPos) {
		if (this.bsfBlisterLow != null) {
			this.bsfBlisterLow.setInchPosition(inchPos);
		}
	}

	/**
	 * True only after the last reloadProperties loaded the axis settings and ran both position
	 * queries without error.
	 */
	public boolean isPropsLoaded() {
		return this.propsLoaded;
	}

	/**
	 * Calls the database function equipment.update_dafe_status with the connection's dafe id, the
	 * status tag and the value. %B prints the boolean as TRUE or FALSE. The function's result is
	 * not read, and errors are only logged, so callers get no signal of failure.
	 */
	public void updateDafeBooleanStatus(String status_tag, boolean status_value) {
		String updateQuery;
		try (DosisSql sql = new DosisSql(this.dbConn)) {
			updateQuery = String.format("SELECT * FROM equipment.update_dafe_status(%d,'%s','%B')",
					this.dbConn.getDafeId(), status_tag, status_value);
			sql.executeQuery(updateQuery);
		} catch (SQLException ex) {
			log.error("Error during equipment.update_dafe_status.", ex);
		} catch (Exception ex) {
			log.error("Unexpected error during equipment.update_dafe_status.", ex);
		}
	}

}
