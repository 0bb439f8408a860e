/*
 * FreeMarker method that keeps the first N characters of a trimmed string, widening the cut for
 * each &amp;, &gt; or &lt; entity that starts before it, so an entity counts as one character.
 * Arguments are the string and N; an N of zero or less, or not below the string's length, returns
 * the whole trimmed string.
 */
package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class LeftCrop implements TemplateMethodModel {

    @Override
    public TemplateModel exec(List args) throws TemplateModelException {
        String retVal = "";
        // Exactly two arguments are required; a non-numeric count makes Integer.valueOf throw
        // NumberFormatException.
        if (args.size() != 2) {
            throw new TemplateModelException("Wrong arguments");
        }
        String strVal = args.get(0).toString().trim();
        int numChars = Integer.valueOf(args.get(1).toString().trim()).intValue();
        // This check uses the count before any widening, so a count of 0 returns everything rather
        // than an empty string.
        if ((numChars >= strVal.length()) || (numChars <= 0)) {
            retVal = strVal;
        } else {
            if (strVal.contains("&amp;")) {
                int lastIndex = 0;
                // Each "&amp;" starting before the cut widens it by 4 so the entity counts as one
                // character. For example, "A&amp;B" with 2 gives "A&amp;" rather than "A&".
                while (lastIndex != -1) {
                    lastIndex = strVal.indexOf("&amp;", lastIndex);
                    if (lastIndex != -1) {
                        if (lastIndex < numChars) {
                            numChars += 4;
                        }
                        // Moves past the matched entity so the same match is not found again.
                        lastIndex += 5;
                    }
                }
            }
            // Runs after the "&amp;" pass, so the cut it compares against already includes that
            // widening.
            if (strVal.contains("&gt;")) {
                int lastIndex = 0;
                while (lastIndex != -1) {
                    lastIndex = strVal.indexOf("&gt;", lastIndex);
                    if (lastIndex != -1) {
                        if (lastIndex < numChars) {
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
                        if (lastIndex < numChars) {
                            numChars += 3;
                        }
                        lastIndex += 4;
                    }
                }
            }
            // Widening can push the cut to or past the end; for example "&lt;" with 1 becomes 4,
            // equal to the length, so the whole string is returned.
            if (numChars >= strVal.length()) {
                retVal = strVal;
            } else {
                retVal = strVal.substring(0, numChars);
            }
        }
        return new SimpleScalar(retVal);
    }
}
