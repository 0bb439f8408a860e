package com.lorriren.dosis.labelTemplate;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * FreeMarker method that upper-cases a trimmed string while leaving the escapes for &, > and <
 * lower-case.
 */
public class UpperCase implements TemplateMethodModel {

    @Override
    public TemplateModel exec(List args) throws TemplateModelException {
        String retVal = "";
        if (args.size() != 1) {
            throw new TemplateModelException("Wrong arguments");
        }
        String strVal = args.get(0).toString().trim();
        // Upper-casing also changes the escapes, so they are turned back. Text that already read
        // "&AMP;" comes out as "&amp;" too.
        retVal = strVal.toUpperCase().replace("&AMP;", "&amp;").replace("&GT;", "&gt;").replace("&LT;", "&lt;");
        return new SimpleScalar(retVal);
    }
}
