package com.lorriren.dosis.rxtranslator.msg.hl7;

import java.util.ArrayList;
import java.util.List;

/**
 * An object representing a segment in the HL7 message, built like PDXSegment. seps holds the
 * split patterns in 0-3 (field, component, repetition, subcomponent) and the raw characters in
 * 4-7, as Hl7Record.setSeparators makes them.
 */
public class Hl7Segment {

    private String segment;
    private String id;
    private String[] seps;
    private List<Hl7Field> fields; // Fields of this segment

    public Hl7Segment(String mySegment, String[] mySeps) {
        this.segment = mySegment;
        this.seps = mySeps;
        // A segment shorter than three characters makes substring throw.
        this.id = this.segment.substring(0, 3);
        // Fields are split only on the first call to field().
        this.fields = null;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return segment;
    }

    private void makeFields() {
        this.fields = new ArrayList<Hl7Field>();
        // Limit -1 keeps trailing empty fields, so rebuild gives them back.
        String[] fieldList = this.segment.split(seps[0], -1);
        for (int i = 0; i < fieldList.length; i++) {
            fields.add(new Hl7Field(fieldList[i], seps));
        }
    }

    /**
     * Field 0 is the segment id itself (for MSH field 1 holds the encoding characters). Asking
     * past the end pads with empty fields.
     */
    public Hl7Field field(int fieldId) {
        if (this.fields == null) {
            this.makeFields();
        }
        // Padding stays in the list, so reading past the end lengthens the rebuilt segment.
        for (int i = this.fields.size(); i <= fieldId; i++) {
            this.fields.add(new Hl7Field("", seps));
        }
        return this.fields.get(fieldId);
    }

    /**
     * Dropping the field list makes the next field() split the new text. Hl7Field objects taken
     * before this no longer reach the segment.
     */
    public String rebuild() {
        if (this.fields == null) {
            return this.segment;
        }
        StringBuilder newSegment = new StringBuilder();
        for (int i = 0; i < this.fields.size(); i++) {
            if (i > 0) {
                // seps[4] is the raw field separator, not the split pattern in seps[0].
                newSegment.append(seps[4]);
            }
            newSegment.append(this.fields.get(i).toString());
        }
        this.segment = newSegment.toString();
        this.fields = null;
        return this.segment;
    }
}
