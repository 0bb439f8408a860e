package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class FormatName implements TemplateMethodModel {

	public TemplateModel exec(List arg) throws TemplateModelException {
		String retVal="";
		if (arg.size()!=5) 
		{
			throw new TemplateModelException("Wrong arguments");
		}
		
		// parse the arguments
		String fName = arg.get(0).toString().trim();
		String mName = arg.get(1).toString().trim();
		String lName = arg.get(2).toString().trim();
		int width = Integer.valueOf(arg.get(3).toString());
		int fNameShortWidth = Integer.valueOf(arg.get(4).toString());
		// Keeps one column for the space between first and last name. A middle initial takes two
		// more for "X ".
		width--;
		
		// format the middle name
		if (mName.length()>0) {
			width-=2;
			mName = mName.substring(0, 1) + " ";
		}
		
		// join it all together
		if (fName.length()>0) {
			// Compares against width because the separating space is already deducted.
			if (fName.length() + lName.length() > width) {
				// name too long
				String fNameShort = fName.substring(0, Math.min(fNameShortWidth, fName.length()));
				// The last name is cut to whatever room the shortened first name leaves. If
				// fNameShortWidth exceeds the remaining width, substring gets a negative end and
				// throws.
				if (lName.length()<=width - fNameShortWidth) {
					retVal = fNameShort + " " + mName + lName; 
				} else {
					retVal = fNameShort + " " + mName + lName.substring(0, width - fNameShortWidth); 
				}
			} else {
				// name short enough - use the normal method
				retVal = fName + " " + mName + lName; 
			}
		} else {
			if (lName.length()>0) {
				// no first name. just add the last name.
				if (lName.length()>width) {
					retVal = lName.substring(0, width);
				} else {
					retVal = lName;
				}
			} else {
				// no name given
				retVal = ""; 				
			}	
		}
		return new SimpleScalar(retVal);

	}

}
