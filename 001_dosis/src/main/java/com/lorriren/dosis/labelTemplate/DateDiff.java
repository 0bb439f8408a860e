/*
 * Counts how far a first MM/dd/yy date lies before a second one, in years, days or months. It
 * steps a Calendar forward one unit at a time until it is no longer before the end date, then
 * returns the number of steps to the FreeMarker template as a string.
 */
package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateDiff implements TemplateMethodModelEx {

    @SuppressWarnings("rawtypes")
    @Override
    public TemplateModel exec(List args) throws TemplateModelException {

        String retVal = "";
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");

        if (args.size() != 3) {
            throw new TemplateModelException("Wrong arguments");
        }

        String date1 = args.get(0).toString().trim();
        String date2 = args.get(1).toString().trim();
        // Here the unit letter is the third argument, whereas DateAdd takes it second.
        String datePart = args.get(2).toString().trim();
        Calendar calStart = Calendar.getInstance();
        Calendar calEnd = Calendar.getInstance();

        try {
            Date tmpdate = formatter.parse(date1);
            calStart.setTime(tmpdate);
            tmpdate = formatter.parse(date2);
            calEnd.setTime(tmpdate);

            long diffVal = 0;

            if (datePart.toUpperCase().equals("Y")) {
                // The loop counts steps, not completed units, so a partial last unit rounds up:
                // "01/01/20" to "01/02/21" in years gives 2.
                while (calStart.before(calEnd)) {
                    diffVal = diffVal + 1;
                    calStart.add(Calendar.YEAR, 1);
                }
            }

            if (datePart.toUpperCase().equals("D")) {
                while (calStart.before(calEnd)) {
                    diffVal = diffVal + 1;
                    calStart.add(Calendar.DAY_OF_YEAR, 1);
                }
            }

            if (datePart.toUpperCase().equals("M")) {
                while (calStart.before(calEnd)) {
                    diffVal = diffVal + 1;
                    calStart.add(Calendar.MONTH, 1);
                }
            }

            // A start on or after the end, or a unit letter other than Y, D or M, leaves the count
            // at 0.
            retVal = String.valueOf(diffVal);

            return new SimpleScalar(retVal);
        } catch (ParseException ex) {
            // An unparseable date yields an empty string.
            ex.printStackTrace();
            return new SimpleScalar("");
        }

    }

}
