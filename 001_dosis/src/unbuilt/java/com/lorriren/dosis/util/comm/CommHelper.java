/*
 * Static string helpers. One pair turns control characters into a visible <0xNN> form for logs and
 * back again; the others HTML-escape a string or the string-like values of a FreeMarker model map.
 */
package com.lorriren.dosis.util.comm;

import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateModelException;

import java.util.HashMap;
import java.util.Map;

public class CommHelper {

    public static String convertFromNonPrintableChars(String conv) {
        String tmpConv = "";
        char tmpChr = ' ';

        for (int i = 0; i < conv.length(); i++) {

            tmpChr = conv.charAt(i);

            if (tmpChr < ' ') {
                // Only chars below space are encoded; OR-ing with 256 forces three hex digits, so
                // substring(1) yields a zero-padded pair, e.g. newline (10) gives 10a, then 0a,
                // then <0x0A>.
                tmpConv += "<0x" + Integer.toHexString(256 | (int) tmpChr).substring(1).toUpperCase() + ">";
            } else {
                tmpConv += String.valueOf(tmpChr);
            }
        }

        return tmpConv;
    }

    public static String htmlEscapeString(String conv) {

        // & is replaced first, so the & in the entities added by the later replacements is not
        // escaped again; e.g. a<b gives a&lt;b.
        return conv.replace("&", "&amp;").replace(">", "&gt;").replace("<", "&lt;");
    }

    /**
     * Rewrites the map in place and returns the same instance; null values, and types other than
     * String, SimpleScalar and SimpleSequence, are left as they are.
     */
    public static HashMap<String, Object> htmlEscapeMap(HashMap<String, Object> lblMap) {
        Map.Entry entry;
        Object value;
        String convVal;

        for (Object entrySet : lblMap.entrySet()) {
            entry = (Map.Entry) entrySet;
            value = entry.getValue();

            if (value != null) {
                if (value instanceof String) {
                    entry.setValue(htmlEscapeString((String) value));
                } else if (value instanceof SimpleScalar) {
                    entry.setValue(htmlEscapeString(((SimpleScalar) value).getAsString()));
                } else if (value instanceof SimpleSequence) {
                    SimpleSequence tempVal = (SimpleSequence) value;
                    SimpleSequence newVal = new SimpleSequence();

                    for (int i = 0; i < tempVal.size(); i++) {
                        // Null items and items whose get throws become empty strings, so the new
                        // sequence keeps the original length.
                        convVal = "";

                        try {
                            if (tempVal.get(i) != null) {
                                convVal = tempVal.get(i).toString();
                            }
                        } catch (TemplateModelException ex) {
                        }

                        newVal.add(htmlEscapeString(convVal));
                    }

                    entry.setValue(newVal);
                }
            }
        }

        return lblMap;
    }

    /**
     * Reverses convertFromNonPrintableChars: each <0x with two hex digits and a closing > becomes
     * that char, e.g. A<0x0A>B gives A, newline, B. Without the closing >, the text is kept and
     * the search moves on one char; after a replacement it resumes at the inserted char.
     */
    public static String convertToNonPrintableChars(String conv) {
        int idx = 0;
        String chrConv;
        int chrVal;

        idx = conv.indexOf("<0x");

        while (idx >= 0) {
            chrConv = conv.substring(idx + 3, idx + 5);
            chrVal = Integer.parseInt(chrConv, 16);

            chrConv = "" + (char) chrVal;
            if (conv.startsWith(">", idx + 5)) {
                conv = conv.substring(0, idx) + chrConv + conv.substring(idx + 6);
                idx = conv.indexOf("<0x", idx);
            } else {
                idx = conv.indexOf("<0x", idx + 1);
            }
        }

        return conv;
    }

}
