/*
 * Template method that counts years, months or days between two MM/dd/yy dates by stepping the
 * first one unit at a time until it is no longer before the second; an unparseable date gives an
 * empty string.
 */
package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateDiff implements TemplateMethodModel {

	public TemplateModel exec(List arg) throws TemplateModelException {
		String retVal="";
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");
		
		if (arg.size()!=3) 
		{
			throw new TemplateModelException("Wrong arguments");
		}


		
		// parse the arguments
		String date1 = arg.get(0).toString().trim();
		String date2 = arg.get(1).toString().trim();
		String datePart = arg.get(2).toString().trim();
		Calendar calStart = Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();
		
		try {
			Date tmpdate = (Date) formatter.parse(date1);
			calStart.setTime(tmpdate);
			tmpdate = (Date) formatter.parse(date2);
			calEnd.setTime(tmpdate);

			long diffVal=0;
			// A partial unit counts as a whole one: 01/15/23 to 03/01/23 in "M" steps to Feb 15
			// and then Mar 15, giving 2. If the second date is not later, or the unit letter is
			// unknown, the result is "0".
			if (datePart.toUpperCase().equals("Y")) {while (calStart.before(calEnd)) {calStart.add(Calendar.YEAR,1); diffVal++;}}
			if (datePart.toUpperCase().equals("D")) {while (calStart.before(calEnd)) {calStart.add(Calendar.DAY_OF_YEAR, 1); diffVal++;}}
			if (datePart.toUpperCase().equals("M")) {while (calStart.before(calEnd)) {calStart.add(Calendar.MONTH, 1); diffVal++;}}
			retVal = String.valueOf(diffVal);
			return new SimpleScalar(retVal);
		} catch (ParseException e) {
			e.printStackTrace();
			return new SimpleScalar("");
		}

	}

}
