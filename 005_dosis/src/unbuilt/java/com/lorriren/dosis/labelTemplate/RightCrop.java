/*
 * Takes a 1-based start position N and returns the trimmed string from there to the end. An N of
 * zero or less, or at least the string length, returns the whole string, as does widening that
 * pushes N to the length or beyond.
 */
package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * FreeMarker method that crops a trimmed string from a start position, adjusting the position for
 * escaped entities that fall before it.
 */
public class RightCrop implements TemplateMethodModel {

    @Override
    public TemplateModel exec(List args) throws TemplateModelException {
        String retVal = "";
        // Exactly two arguments: the string and the start position as text.
        if (args.size() != 2) {
            throw new TemplateModelException("Wrong arguments");
        }
        String strVal = args.get(0).toString().trim();
        int numChars = Integer.valueOf(args.get(1).toString().trim()).intValue();
        // For "ABCDE" with 3 the result is substring(2), "CDE"; with 5, equal to the length, the
        // whole string is returned rather than "E".
        if ((numChars >= strVal.length()) || (numChars <= 0)) {
            retVal = strVal;
        } else {
            if (strVal.contains("&amp;")) {
                int lastIndex = 0;
                while (lastIndex != -1) {
                    lastIndex = strVal.indexOf("&amp;", lastIndex);
                    if (lastIndex != -1) {
                        // Only entities starting before the current position widen it. Each pass
                        // sees the position as already moved by the earlier passes.
                        if (lastIndex < numChars - 1) {
                            numChars += 4;
                        }
                        lastIndex += 5;
                    }
                }
            }
            if (strVal.contains("&gt;")) {
                int lastIndex = 0;
                while (lastIndex != -1) {
                    lastIndex = strVal.indexOf("&gt;", lastIndex);
                    if (lastIndex != -1) {
                        if (lastIndex < numChars - 1) {
                            numChars += 3;
                        }
                        lastIndex += 4;
                    }
                }
            }
            if (strVal.contains("&lt;")) {
                int lastIndex = 0;
                while (lastIndex != -1) {
                    lastIndex = strVal.indexOf("&lt;", lastIndex);
                    if (lastIndex != -1) {
                        if (lastIndex < numChars - 1) {
                            numChars += 3;
                        }
                        lastIndex += 4;
                    }
                }
            }
            if (numChars >= strVal.length()) {
                retVal = strVal;
            } else {
                // Converts the 1-based position to a 0-based index; for example "&amp;XY" with 2
                // has the entity at 0 below 1, so N becomes 6 and the result is substring(5),
                // "XY".
                retVal = strVal.substring(numChars - 1);
            }
        }
        return new SimpleScalar(retVal);
    }
}
