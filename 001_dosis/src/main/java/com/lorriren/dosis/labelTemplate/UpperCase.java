package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * FreeMarker method upper-casing one string argument while keeping the &amp;, &gt; and &lt;
 * entities lower case.
 */
public class UpperCase implements TemplateMethodModelEx {

    @SuppressWarnings("rawtypes")
	@Override
    public TemplateModel exec(List args) throws TemplateModelException {
        String retVal = "";

        if (args.size() != 1) {
            throw new TemplateModelException("Wrong arguments");
        }

        String strVal = args.get(0).toString().trim();
            // Upper-casing turns entities into "&AMP;" and the like, so they are mapped back
            // afterwards.
            retVal = strVal.toUpperCase().replace("&AMP;","&amp;").replace("&GT;","&gt;").replace("&LT;","&lt;");

        return new SimpleScalar(retVal);
    }
}
