/*
 * Logs how Splitter splits a comma list with '{' as escape: cc{,cc stays one part with the '{'
 * kept, and trailing empty parts count, giving ten parts.
 */
package com.lorriren.dosis.pmisinterface.parser.HL7;

import com.lorriren.dosis.pmisinterface.HostParser;

import org.apache.log4j.Logger;

class Test {
    private static final Logger log = Logger.getLogger(HostParser.class.getName());
    static String str = "aaaaas,bbbbb,cc{,cc,dddddd,,,hhhhh,,,";

    public static void main(String[] args) {
        Splitter splitter = new Splitter(",", "{");
        log.debug(splitter.split(str));
        int i = 0;
        for (String part : splitter.split(str)) {
            log.debug("part[" + i++ + "]:" + part);
        }
    }
}
