package com.lorriren.dosis.util.motor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class contains any functions that are helpful when dealing with motors
 *
 */
public class MotorHelperFuncs {

    /**
     * Take a inches position and convert to ticks value which motor uses
     * @param inchesVal Inches value
     * @param distancePerRev Distance motor moves after single revolution
     * @return A ticks value
     */
    public static String convertInchesToTicks(String inchesVal, String distancePerRev) throws NumberFormatException {
        // Ticks per inch times inches, truncated toward zero. E.g. 1.5 inches at 0.5 per rev: 1.5
        // * 4096 = 6144.
        return String.valueOf((int)(Double.valueOf(inchesVal) * (MotorConst.ENCODER_STEPS_PER_REV/Float.valueOf(distancePerRev))));
    }

    /**
     * Convert ticks value to an inches value.
     * @param ticksVal Ticks value
     * @param distancePerRev Distance motor moves after single revolution
     * @return An inches value
     */
    public static String convertTicksToInches(String ticksVal, String distancePerRev) throws NumberFormatException {
        int tickVal = Integer.valueOf(ticksVal);
        double convVal = Double.valueOf(distancePerRev);

        DecimalFormat threePlaces = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.ROOT));

        // Three decimals, e.g. 1024 ticks at 0.5 per rev gives 0.5 * 0.5 = "0.250". A non-integer
        // ticks string throws NumberFormatException.
        return threePlaces.format((Double.valueOf(tickVal)/MotorConst.ENCODER_STEPS_PER_REV) * convVal);
    }

    /**
     * Convert revolutions per second to ticks value which is what motor requires.
     * @param revPerSec Revolutions per second
     * @return Ticks value
     */
    public static String convertRpsToTicks(String revPerSec) throws NumberFormatException {
        // Truncated, e.g. 2.5 rps gives 5120.
        return String.valueOf((int)(Double.valueOf(revPerSec) * (MotorConst.ENCODER_STEPS_PER_REV)));
    }

    /**
     * Take a value and return half of that value
     * @param inchesVal Inch value you need half of
     * @return A string representation of a rounded whole number
     */
    public static String halfValue(String inchesVal) throws NumberFormatException {
        // Rounded half up to a whole number, e.g. "3" gives 2 and "-3" gives -1.
        return String.valueOf(Math.round(Float.valueOf(inchesVal) / 2));
    }    

}
