/*
 * Moves a date given as MM/dd/yy by a signed number of years, days or months using Calendar, and
 * returns the new date to the FreeMarker template in the same MM/dd/yy form.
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

public class DateAdd implements TemplateMethodModelEx {

    @SuppressWarnings("rawtypes")
    @Override
    public TemplateModel exec(List args) throws TemplateModelException {

        String retVal = "";
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");

        if (args.size() != 3) {
            throw new TemplateModelException("Wrong arguments");
        }

        String dateVal = args.get(0).toString().trim();
        String datePart = args.get(1).toString().trim();
        // Parsed without trimming, so the count must be a bare integer such as "-3"; anything else
        // throws NumberFormatException out of exec.
        int addvalue = Integer.valueOf(args.get(2).toString());
        Calendar cal = Calendar.getInstance();

        try {
            Date date = formatter.parse(dateVal);
            cal.setTime(date);

            // Unit letters match in any case, and any other letter leaves the date unchanged.
            // Month steps clamp to the month end: "01/31/24", "M", 1 gives "02/29/24".
            if (datePart.toUpperCase().equals("Y")) {
                cal.add(Calendar.YEAR, addvalue);
            }
            if (datePart.toUpperCase().equals("D")) {
                cal.add(Calendar.DAY_OF_YEAR, addvalue);
            }
            if (datePart.toUpperCase().equals("M")) {
                cal.add(Calendar.MONTH, addvalue);
            }

            retVal = formatter.format(cal.getTime());
            return new SimpleScalar(retVal);
        } catch (ParseException ex) {
            ex.printStackTrace();
            return new SimpleScalar("");
        }

    }

}
