/*
 * Builds "first middle-initial last" within a character width. When the full form doesn't fit, the
 * first name is shortened to fNameShortWidth characters, and the last name is then cut if it still
 * doesn't fit.
 */
package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class FormatName implements TemplateMethodModelEx {

	@SuppressWarnings("rawtypes")
	@Override
	public TemplateModel exec(List args) throws TemplateModelException {

		String retVal = "";

		if (args.size() != 5) {
			throw new TemplateModelException("Wrong arguments");
		}

		String fName = args.get(0).toString().trim();
		String mName = args.get(1).toString().trim();
		String lName = args.get(2).toString().trim();
		int width = Integer.valueOf(args.get(3).toString());
		int fNameShortWidth = Integer.valueOf(args.get(4).toString());

		// One column is reserved for the space after the first name, and two more for a middle
		// initial and its space.
		width--;
		if (mName.length() > 0) {
			width = width - 2;
			mName = mName.substring(0, 1) + " ";
		}

		if (fName.length() > 0) {
			// Example: "Jonathan", "", "Smith", width 12, short width 1. Width becomes 11, and 8 +
			// 5 = 13 exceeds it, so the result is "J Smith".
			if (fName.length() + lName.length() > width) {
				if (lName.length() <= width - fNameShortWidth) {
					retVal = fName.substring(0, Math.min(fNameShortWidth, fName.length())) + " " + mName + lName;
				} else {
					retVal = fName.substring(0, Math.min(fNameShortWidth, fName.length())) + " " + mName + lName.substring(0, width - fNameShortWidth);
				}
			} else {
				retVal = fName + " " + mName + lName;
			}
		} else {
			// Without a first name, the middle initial is dropped and only the last name, cut to
			// width, is returned.
			if (lName.length() > 0) {
				if (lName.length() > width) {
					retVal = lName.substring(0, width);
				} else {
					retVal = lName;
				}
			} else {
				retVal = "";
			}
		}

		return new SimpleScalar(retVal);
	}

}
