package com.lorriren.dosis.pmisinterface.parser.HL7;

import com.lorriren.dosis.pmisinterface.HostParser;

import org.apache.log4j.Logger;

class TestPosition {
    private static final Logger log = Logger.getLogger(HostParser.class.getName());

    public static void main(String[] args) {
        // "SEG1" has no field so it logs as invalid; the others print component and subcomponent
        // 0-relative, -1 when absent.
        String[] tests = {"SEG1", "SEG2.1", "SEG3.1.2", "SEG4.1.2.3"};
        for (String test : tests) {
            Position pos = new Position(test);
            if (pos.isValid()) {
                log.debug("Seg=" + pos.getSegment());
                log.debug("Field=" + pos.getField());
                log.debug("Component=" + pos.getComponent());
                log.debug("Subcomponent=" + pos.getSubcomponent());
            } else
                log.error("Position String:" + pos.getPosition() + " is invalid!");

        }
    }
}
