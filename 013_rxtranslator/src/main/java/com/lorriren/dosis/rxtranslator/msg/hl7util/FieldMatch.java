package com.lorriren.dosis.rxtranslator.msg.hl7util;

import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Field;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Record;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Segment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A field address in HL7 notation: SEG-field[.component[.subcomponent]], e.g. "PID-5.1", with an
 * optional repetition "PID-3(2)". Fields are numbered as in HL7, so MSH-3 is the sending
 * application.
 */
public class FieldMatch {

    private static final Pattern FIELD_DEF =
            Pattern.compile("([A-Z0-9]{3})(?:\\((\\d+)\\))?-(\\d+)(?:\\((\\d+)\\))?(?:\\.(\\d+))?(?:\\.(\\d+))?");
    private String segId;
    private int segNum, field, rep, comp, subcomp;

    /**
     * Returns null when fieldDef is not a field address.
     */
    public static FieldMatch verifyFields(String fieldDef) {
        // Null and padded input are matched as "" and trimmed text; no match gives null.
        Matcher m = FIELD_DEF.matcher(fieldDef == null ? "" : fieldDef.trim());
        if (!m.matches()) {
            return null;
        }
        FieldMatch fm = new FieldMatch();
        fm.segId = m.group(1);
        // A missing segment occurrence means the first; a missing rep, comp or subcomp reads as 0,
        // meaning the whole part.
        fm.segNum = num(m.group(2), 1);
        fm.field = num(m.group(3), 0);
        fm.rep = num(m.group(4), 0);
        fm.comp = num(m.group(5), 0);
        fm.subcomp = num(m.group(6), 0);
        return fm;
    }

    private static int num(String s, int dflt) {
        // A digit run beyond int range makes parseInt throw NumberFormatException.
        return s == null ? dflt : Integer.parseInt(s);
    }

    /**
     * Returns null when the record has no such segment.
     */
    public Hl7Field getFieldObj(Hl7Record rec) {
        Hl7Segment seg = rec.get(segId, segNum);
        if (seg == null) {
            return null;
        }
        // In MSH the field separator is MSH-1 and is not split out, so MSH-3 sits at split index
        // 2.
        Hl7Field f = seg.field(segId.equals("MSH") ? field - 1 : field);
        // Steps run rep, comp, subcomp, each splitting the previous part. Without a rep,
        // components are split from the whole field text, repetitions included.
        if (rep > 0) {
            f = f.getRep(rep);
        }
        if (comp > 0) {
            f = f.getComp(comp);
        }
        if (subcomp > 0) {
            f = f.getSubcomp(subcomp);
        }
        return f;
    }
}
