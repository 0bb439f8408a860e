/*
 * Crops a trimmed string to a count of visible characters for a FreeMarker template. When the
 * count lies strictly between zero and the length, it scans for &amp;, then &gt;, then &lt;. It
 * widens the cut by each entity's extra characters whenever the entity starts before the current
 * cut, then returns the prefix up to the widened cut.
 */
package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * Keeps the first numChars visible characters of a string, counting &amp;, &gt; and &lt; each as a
 * single character.
 */
public class LeftCrop implements TemplateMethodModelEx {

    @SuppressWarnings("rawtypes")
    @Override
    public TemplateModel exec(List args) throws TemplateModelException {

        String retVal = "";

        if (args.size() != 2) {
            throw new TemplateModelException("Wrong arguments");
        }

        String strVal = args.get(0).toString().trim();
        int numChars = Integer.valueOf(args.get(1).toString().trim());

        // A count of zero or less, or one at least as long as the string, returns the whole string
        // rather than cropping.
        if (!((numChars >= strVal.length()) || (numChars <= 0))) {
            // Widen the cut so each HTML entity before it counts as a single character
            if (strVal.contains("&amp;")) {
                int lastIndex = 0;
                while (lastIndex != -1) {
                    lastIndex = strVal.indexOf("&amp;", lastIndex);
                    if (lastIndex != -1) {
                        // Only an entity starting before the cut widens it. Example: "A&amp;B"
                        // with 2 becomes 6, giving "A&amp;".
                        if (lastIndex < numChars) {
                            numChars = numChars + 4;
                        }
                        // Moving past the five-character entity lets the next indexOf find a later
                        // one. Each later match is compared against the already widened cut, so
                        // "A&amp;&amp;B" with 3 becomes 11 and keeps "A&amp;&amp;".
                        lastIndex += 5;
                    }
                }
            }

            if (strVal.contains("&gt;")) {
                int lastIndex = 0;
                while (lastIndex != -1) {
                    lastIndex = strVal.indexOf("&gt;", lastIndex);
                    if (lastIndex != -1) {
                        if (lastIndex < numChars) {
                            // &gt; and &lt; are four characters long, so each one adds three to
                            // the cut, and the scan skips four.
                            numChars = numChars + 3;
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
                            numChars = numChars + 3;
                        }
                        lastIndex += 4;
                    }
                }
            }

            // The widened cut can reach or pass the end, in which case the whole string is
            // returned.
            if (numChars >= strVal.length()) {
                retVal = strVal;
            } else {
                retVal = strVal.substring(0, numChars);
            }
        } else {
            retVal = strVal;
        }

        return new SimpleScalar(retVal);

    }

}
