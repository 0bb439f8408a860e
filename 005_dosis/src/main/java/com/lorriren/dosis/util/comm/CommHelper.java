/*
 * Static string helpers. One pair turns control characters into readable "<0xHH>" tokens for logs
 * and turns such tokens back into characters for sending. The others escape &, < and > for HTML,
 * either in one string or across the values of a map of FreeMarker models.
 */
package com.lorriren.dosis.util.comm;

import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateModelException;

import java.util.HashMap;
import java.util.Map;

/**
 * Common helper functions for communications components.
 */
public class CommHelper {
    /**
     * Converts non-printable characters to text so that they will be displayed on a GUI or log.
     * Characters below 0x20 will be displayed in hex like this: "<0x00>", all others
     * will be left unchanged.
     */
    public static String convertFromNonPrintableChars(String conv) {
        String tmpConv = "";
        char tmpChr = 0;
        
        // Null in, null out; an empty string returns empty.
        if (conv == null) {
            return null;
        }

        for (int i = 0; i < conv.length(); i++) {
            tmpChr = conv.charAt(i);
            if (tmpChr < 0x20) {
                // OR-ing with 0x100 forces three hex digits so substring(1) keeps a leading zero.
                // For carriage return, 0x0D becomes 0x10D, then "10d", "0d" and finally "<0x0D>".
                // Characters at or above 0x20, DEL included, pass through unchanged.
                tmpConv = tmpConv + "<0x" + Integer.toHexString(0x100 | tmpChr).substring(1).toUpperCase() + ">";
            } else {
                tmpConv = tmpConv + String.valueOf(tmpChr);
            }
        }
        return tmpConv;
    }
    
    public static String htmlEscapeString(String conv) {
        String retVal = conv;

        // & is replaced first so the & inside the later &gt; and &lt; is not escaped again; a null
        // argument throws NullPointerException.
        retVal = retVal.replace("&","&amp;").replace(">","&gt;").replace("<","&lt;");
        return retVal;
    }   
    
    /**
     * Rewrites the values of the given map in place and returns that same map. Null values and
     * types other than String, SimpleScalar and SimpleSequence are left as they are, and scalars
     * become plain Strings.
     */
    public static HashMap<String, Object> htmlEscapeMap(HashMap<String, Object> lblMap) {
        HashMap<String, Object> retVal = lblMap;
        for (Map.Entry<String,Object> entry: lblMap.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                if ((value instanceof String)) {
                    entry.setValue(htmlEscapeString((String)value));
                }  else if ((value instanceof SimpleScalar)) {
                    entry.setValue(htmlEscapeString(((SimpleScalar) value).getAsString())); 
                }  else if ((value instanceof SimpleSequence)) {
                    SimpleSequence tempVal = (SimpleSequence)value;
                    SimpleSequence newVal = new SimpleSequence();
                    for (int i = 0; i < tempVal.size(); i++) {
                        String convVal = "";
                        // An element that is null, or whose get throws TemplateModelException,
                        // becomes an empty string, so the new sequence keeps the original length.
                        try {
                            if (tempVal.get(i) != null) {
                                convVal = tempVal.get(i).toString();
                            } else {
                                convVal = "";
                            }
                        } catch (TemplateModelException e) {
                        }
                        newVal.add(htmlEscapeString(convVal));
                    }
                    entry.setValue(newVal);
                }
            } 
        }
        
        return retVal;
    }    

    /**
     * Converts non-printable characters from text so that they will be sent to 
     * a port.  Characters specified with "<0xxx>" will be converted to
     * their non-printable equivalent.
     */
    public static String convertToNonPrintableChars(String conv) {
        int idx = 0;
        String retVal = conv;
        String chrConv = "";
        int chrVal = 0;
        
        if (retVal != null) {
            idx = retVal.indexOf("<0x");
            while (idx >=  0) {
                // The two characters after "<0x" are parsed as hex. Non-hex text throws
                // NumberFormatException, and a token cut off at the end of the string throws
                // StringIndexOutOfBoundsException, both to the caller.
                chrConv = retVal.substring(idx+3, idx+5);
                chrVal = Integer.parseInt(chrConv,16);

                // Only a token closed by ">" right after the two digits is replaced; otherwise the
                // search resumes one character later. For example, "A<0x0D>B" finds index 1,
                // parses 13 and becomes "A\rB".
                if (retVal.startsWith(">", idx+5)) {
                    chrConv = "" + ((char)chrVal);
                    retVal = retVal.substring(0, idx) + chrConv + retVal.substring(idx+6);
                    // The search resumes at the replaced character's position, so later tokens are
                    // still found.
                    idx = retVal.indexOf("<0x", idx);
                } else {
                    idx = retVal.indexOf("<0x", idx+1);
                }
            }
        }
        return retVal;
    } 
}
