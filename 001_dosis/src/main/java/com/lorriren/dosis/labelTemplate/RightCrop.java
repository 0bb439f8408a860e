package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * FreeMarker method taking a string and a character count; returns the tail of the string,
 * widening the count by each &amp;, &gt; or &lt; entity before that position so each counts as one
 * character and the cut never splits one.
 */
public class RightCrop implements TemplateMethodModelEx 
{
    @Override
    public TemplateModel exec(List args) throws TemplateModelException
    {
        String retVal = "";

        if (args.size()!=2)
            {
                throw new TemplateModelException("Wrong arguments");
            }
        
        String strVal = args.get(0).toString().trim();
        // Throws NumberFormatException, not TemplateModelException, when the second argument is
        // not an integer.
        int numChars = Integer.valueOf(args.get(1).toString().trim());
        // A count of zero or less, or one at least the string length, returns the whole trimmed
        // string.
        if (numChars < strVal.length()  && numChars > 0 )
        {
            // the numChars position may be past an &amp; in the string, and we don't want to truncate the &amp; sequence,
            // so move up the numChars position to accomodate, then apply the truncation                        
            if (strVal.contains("&amp;"))
            {
                int lastIndex = 0;
                while ( lastIndex != -1)
                {
                    lastIndex = strVal.indexOf("&amp;",lastIndex);
                    // Only entities starting before the cut at numChars-1 widen it; each match adds
                    // the entity length minus one, so "&amp;" adds 4.
                    if (lastIndex != -1 && lastIndex < numChars-1)
                    {
                        if ( lastIndex != -1)
                            numChars+=4;
                        // Skips past the matched entity so the next indexOf finds the following
                        // occurrence instead of looping on the same one.
                        lastIndex += 5;
                    }
                    else if ( lastIndex != -1)
                        lastIndex += 5;
                }
            }                
            if (strVal.contains("&gt;"))
            {
                int lastIndex = 0;
                while ( lastIndex != -1)
                {
                    lastIndex = strVal.indexOf("&gt;",lastIndex);
                    if (lastIndex != -1 && lastIndex < numChars-1)
                    {
                        if ( lastIndex != -1)
                            numChars+=3;
                        lastIndex += 4;
                    }
                    else if ( lastIndex != -1)
                        lastIndex += 4;
                }
            }                
            if (strVal.contains("&lt;"))
            {
                int lastIndex = 0;
                while ( lastIndex != -1)
                {
                    lastIndex = strVal.indexOf("&lt;",lastIndex);
                    if (lastIndex != -1 && lastIndex < numChars-1)
                    {
                        if ( lastIndex != -1)
                            numChars+=3;
                        lastIndex += 4;
                    }
                    else if ( lastIndex != -1)
                        lastIndex += 4;
                }
            }                
        
            // Widening can push numChars to or beyond the length, in which case nothing is cut.
            if ( numChars >= strVal.length())
            {
                retVal = strVal;
            }
            else
            {
                // Keeps characters from index numChars-1 to the end, so numChars 3 on "abcdef"
                // gives "cdef".
                retVal = strVal.substring(numChars-1);
            }            
        }
        else
        {
            retVal = strVal;            
        }
        return new SimpleScalar(retVal);
    }

}
