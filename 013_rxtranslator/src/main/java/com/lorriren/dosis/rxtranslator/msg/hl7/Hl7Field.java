package com.lorriren.dosis.rxtranslator.msg.hl7;

/**
 * A field of an HL7 segment, and also the type of its repetitions, components and
 * subcomponents. getRep, getComp and getSubcomp count from 1; parts past the end read as "".
 * Changing a part writes it back into the field it came from.
 */
public class Hl7Field {

    /**
     * The raw text of this part; changeField keeps it and every parent above it in step.
     */
    private String field;
    private String[] seps;
    private Hl7Field parent;  // the field this part was taken from, null for a segment field
    private int sepIdx;       // index in seps of the separator that split it out of parent
    private int partIdx;      // 0-based position in parent

    public Hl7Field(String newField, String[] newSeps) {
        this.field = newField;
        this.seps = newSeps;
    }

    /**
     * Split with limit -1 so trailing empty parts keep their positions. An index of 0 or below
     * gives partIdx below 0, and such a part is never written back.
     */
    private Hl7Field part(int sep, int idx) {
        String[] parts = field.split(seps[sep], -1);
        Hl7Field p = new Hl7Field((idx >= 1 && idx <= parts.length) ? parts[idx - 1] : "", seps);
        p.parent = this;
        p.sepIdx = sep;
        p.partIdx = idx - 1;
        return p;
    }

    public int getRepCount() {
        // Limit -1 counts "a~" as two repetitions; an empty field still counts as one.
        return field.split(seps[2], -1).length;
    }

    public Hl7Field getRep(int rep) {
        return part(2, rep);
    }

    public Hl7Field getComp(int comp) {
        return part(1, comp);
    }

    public Hl7Field getSubcomp(int subcomp) {
        return part(3, subcomp);
    }

    /**
     * Rejoins the parent with the raw separator at seps[sepIdx + 4], since seps[0-3] are split
     * patterns. A position past the end is padded: setting component 4 of "A^B" to "X" gives
     * "A^B^^X". The change then climbs to the segment field.
     */
    public void changeField(String newField) {
        this.field = newField;
        if (parent != null && partIdx >= 0) {
            String[] parts = parent.field.split(seps[sepIdx], -1);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Math.max(parts.length, partIdx + 1); i++) {
                if (i > 0) {
                    sb.append(seps[sepIdx + 4]);
                }
                sb.append(i == partIdx ? newField : (i < parts.length ? parts[i] : ""));
            }
            parent.changeField(sb.toString());
        }
    }

    @Override
    public String toString() {
        return field;
    }
}
