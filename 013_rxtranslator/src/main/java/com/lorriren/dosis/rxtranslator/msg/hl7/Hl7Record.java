/*
 * Holds an HL7 message both as raw text and as a list of Hl7Segment objects that is built on first
 * use. Separators are read from the MSH header whenever the text is set. Edits go to the segment
 * list, and rebuild then turns that list back into text and clears the list so it is parsed again.
 * Field lookups are handed to FieldMatch, and cleanString pulls a message out of surrounding text.
 */
package com.lorriren.dosis.rxtranslator.msg.hl7;

import com.lorriren.dosis.rxtranslator.msg.hl7util.FieldMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Hl7Record {
    static final String sep0 = "\r";
    /**
     * Matches an MSH line ending in a carriage return, then one or more lines each starting with
     * three capitals or digits and also ending in a carriage return.
     */
    static final Pattern hl7match = Pattern.compile("(MSH[^\\r]+\\r(?:[A-Z0-9]{3}[^\\r]*\\r)+)");
    String[] seps;
    String record;
    List<Hl7Segment> segs;

    public Hl7Record(String newRecord) {
        this.record = newRecord;
        setSeparators(this.record);
        this.segs = null;
    }

    /**
     * For {"MSH","PID"} this builds "MSH|^~\&|\rPID|\r". The first header must be MSH, or
     * setSeparators throws.
     */
    public Hl7Record(String[] segHeaders) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < segHeaders.length; i++) {
            sb.append(segHeaders[i] + "|");
            if (i == 0) {
                sb.append("^~\\&|");
            }
            sb.append(sep0);
        }
        this.record = sb.toString();
        setSeparators(this.record);
        this.segs = null;
    }

    public Hl7Record(String[] segHeaders, String delims) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < segHeaders.length; i++) {
            // The first character of delims is the field separator; the rest is written only after
            // the first header, as the encoding characters.
            sb.append(segHeaders[i] + delims.substring(0,1));
            if (i == 0) {
                sb.append(delims.substring(1));
            }
            sb.append(sep0);
        }
        this.record = sb.toString();
        setSeparators(this.record);
        this.segs = null;
    }

    private void setSeparators(String record) throws IllegalArgumentException {
        // The text needs at least 8 characters, because offsets 3 to 7 are read.
        if(!record.startsWith("MSH")) {
                throw new IllegalArgumentException("Record not HL7");
        }
        seps = new String[8];

        // Slots 0 to 3 are regex character classes used for splitting, and slots 4 to 7 are the
        // raw characters. Offset 6 is skipped. For "MSH|^~\&" this gives "[|]", "[^]", "[~]",
        // "[&]", then "|", "^", "~", "&".
        seps[0] = "[" + record.substring(3,4) + "]";
        seps[1] = "[" + record.substring(4,5) + "]";
        seps[2] = "[" + record.substring(5,6) + "]";
        seps[3] = "[" + record.substring(7,8) + "]";
        seps[4] = record.substring(3,4);
        seps[5] = record.substring(4,5);
        seps[6] = record.substring(5,6);
        seps[7] = record.substring(7,8);

        /** convert escaped character(s) */
        for(int i = 0; i < 4; i++) {
            // Turns "[^]" into "[\^]"; without the escape the class would read as a negation.
            seps[i] = seps[i].replaceAll("[\\^]","\\\\^");
        }
     }

    public String[] getSeparators() {
        return seps;
    }

    public List listSegments() {
        List<String> l = new ArrayList<String>();

        if(segs == null) {
            makeSegments();
        }
        for(int i = 0; i < segs.size(); i++) {
            l.add(segs.get(i).getId());
        }
        return l;
    }

    private void makeSegments() throws IllegalArgumentException {
        segs = new ArrayList<Hl7Segment>();
        String[] segments = record.split(sep0);
        for(int i = 0; i < segments.length; i++) {
            // Pieces of two characters or fewer, such as the empty piece after a trailing carriage
            // return, are dropped.
            if(segments[i].length() > 2) {
                segs.add(new Hl7Segment(segments[i], getSeparators()));
            }
        }
    }

    /**
     * Builds the segments first if needed, since segs is filled lazily.
     */
    public int size() {
        if(segs == null) { this.makeSegments(); }
        return this.segs.size();
    }

    public void append(String segHeader) {
        if(segs == null) { this.makeSegments(); }
        // The new segment holds only its header and a "|"; rebuild then rewrites the text and
        // clears segs.
        segs.add(new Hl7Segment(segHeader + "|", seps));
        rebuild();
    }

    public void add(int position, String segHeader) {
        if(segs == null) { this.makeSegments(); }
        this.segs.add(position, new Hl7Segment(segHeader + "|", seps));
        rebuild();
    }

    public Hl7Segment get(String id) {
        return this.get(id, 1);
    }

    public Hl7Segment get(String id, int count) {
        int found = 0;

        if(segs == null) {
            this.makeSegments();
        }

        for(int i = 0; i < segs.size(); i++) {
            if(id.equals(segs.get(i).getId())) {
                // count is 1-based: 2 returns the second segment with this id. A count below 1, or
                // more than the number of matches, returns null.
                if(++found == count) {
                    return segs.get(i);
                }
            }
        }
        return null;
    }

    public Hl7Segment get(int id) {
        if(segs == null) {
            this.makeSegments();
        }
        // Positions are 1-based, so 1 is the MSH segment; positions out of range throw from
        // List.get.
        return segs.get(id - 1);
    }

    public Hl7Segment[] getAll() {
        if(segs == null) {
            this.makeSegments();
        }
        // A new array holding the same segment objects, so changes made through them affect this
        // record.
        Hl7Segment[] segments = new Hl7Segment[segs.size()];

        for(int i = 0; i < segs.size(); i++) {
            segments[i] = segs.get(i);
        }
        return segments;
    }

    public static String cleanString(String dirty) {
        if(dirty == null) {
            return null;
        }

        String record = null;

        Matcher m = hl7match.matcher(dirty);

        // Only the first matching message is returned; null means none was found.
        if (m.find()) {
            record = m.group();
        }
        return record;
    }

    public void changeRecord(String newRecord) {
        this.record = newRecord;
        setSeparators(this.record);
        this.segs = null;
    }

    public String rebuild() {
        StringBuffer newRecord = new StringBuffer();
        // Reads segs directly, so the list must already be built, as append and add ensure.
        // Segment objects fetched before this call are no longer part of the record afterwards.
        for (int i = 0; i < segs.size(); i++) {
            newRecord.append(segs.get(i).rebuild() + sep0);
        }
        changeRecord(newRecord.toString());
        return newRecord.toString();
    }

    public String getField(String fieldDef) {
        return this.getFieldObj(fieldDef).toString();
    }

    public Hl7Field getFieldObj(String fieldDef) {
        // verifyFields returns null for a fieldDef it can't parse, and that null is passed back to
        // the caller.
        FieldMatch fm = FieldMatch.verifyFields(fieldDef);

        if(fm == null) {
            return null;
        }

        return fm.getFieldObj(this);
    }

    public void setField(String fieldDef, String newValue) {
        this.getFieldObj(fieldDef).changeField(newValue);
    }

   @Override
   public String toString() {
        return record;
   }
}
