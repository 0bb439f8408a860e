/*
 * Static helpers that turn PDX text into numbers, booleans and dates, returning 0, false or null
 * instead of throwing on bad input.
 */
package com.lorriren.dosis.rxtranslator.msg.pdx;

import com.lorriren.dosis.util.Globals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PDXFuncs implements Globals {

    public static float tryParseFloat(String fl) {
        try {
            return Float.parseFloat(fl);
        } catch (NumberFormatException ex) {
            // Only NumberFormatException is caught, so text such as "1.2.3" becomes 0f.
            return 0f;
        }
    }

    public static int tryParseInt(String in) {
        try {
            return Integer.parseInt(in);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static boolean convYNtoBool(String yn) {
        boolean val = false;
        // Only "Y" in either case gives true; "YES" and "" give false.
        if (yn.equalsIgnoreCase("Y")) {
            val = true;
        }
        return val;
    }

    public static Date convertPDXDate(String convDate, String format) {
        Date date = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            date = sdf.parse(convDate);
        } catch (ParseException ex) {
            date = null;
        }

        return date;
    }
}
