/*
 * Template method that shifts a date given as MM/dd/yy by a signed count of years, months or days
 * and returns the result in the same format, or an empty string if the date does not parse.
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

public class DateAdd implements TemplateMethodModel {

	public TemplateModel exec(List arg) throws TemplateModelException {
		String retVal="";
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");
		
		if (arg.size()!=3) 
		{
			throw new TemplateModelException("Wrong arguments");
		}
		
		// parse the arguments
		String dateVal = arg.get(0).toString().trim();
		String datePart = arg.get(1).toString().trim();
		// A non-numeric count throws NumberFormatException here, outside the ParseException
		// handler.
		int addvalue = Integer.valueOf(arg.get(2).toString());
		Calendar cal = Calendar.getInstance();
		
		try {
			Date date = (Date) formatter.parse(dateVal);
			cal.setTime(date);
			// The unit letter is matched case-insensitively, so "d", 5 turns 12/30/23 into
			// 01/04/24; any other letter returns the parsed date unchanged.
			if (datePart.toUpperCase().equals("Y")) {cal.add(Calendar.YEAR, addvalue);}
			if (datePart.toUpperCase().equals("D")) {cal.add(Calendar.DAY_OF_YEAR, addvalue);}
			if (datePart.toUpperCase().equals("M")) {cal.add(Calendar.MONTH, addvalue);}
			retVal = formatter.format(cal.getTime());
			return new SimpleScalar(retVal);
		} catch (ParseException e) {
			e.printStackTrace();
			return new SimpleScalar("");
		}

	}

}
