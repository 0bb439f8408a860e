/*
 * Parses an HL7 location string such as SEG.field.component.subcomponent-fieldIndex-segmentIndex
 * into its numbers. It also acts as a mutable cursor that Message and Segment update through
 * setters while walking a parsed message. SubComponent turns it back into a map key with toString,
 * whose format depends on the condensed and showIndexes flags. Stored values are 1-relative, and
 * several getters subtract one.
 */
package com.lorriren.dosis.pmisinterface.parser.HL7;

/**
 * This class represents an HL7 position, parsed from a string
 * message position values include:
 * Segment
 * SegmentIndex
 * Field
 * FieldRepeat
 * Component
 * Subcomponent
 * Valid
 */
public class Position {
    private String position;
    private String segment;
    /**
     * setPosition forces both indexes to at least 1, but the setters may store 0, which the
     * condensed toString treats as absent.
     */
    private int segmentIndex;
    private int fieldIndex;
    private int field;
    private int component;
    private int subcomponent;
    /**
     * Shown only in the non-condensed toString; setPosition leaves it unchanged.
     */
    private int formattedIndex;
    private boolean valid;
    private boolean condensed = false;
    private boolean showIndexes = true;

    public boolean isCondensed() {
        return condensed;
    }

    public void setCondensed(boolean condensed) {
        this.condensed = condensed;
    }

    public Position(String position) {
        this(position, 0, 0);
    }

    public Position(String position, int fieldIndex) {
        this(position, fieldIndex, 0);
    }

    public Position(String position, int fieldIndex, int segmentIndex) {
        setPosition(position, fieldIndex, segmentIndex);
    }

    public final void setPosition(String position) {
        setPosition(position, 0, 0);
    }

    public final void setPosition(String position, int fieldIndex) {
        setPosition(position, fieldIndex, 0);
    }

    /**
     * Resets the parsed parts, then reads the indexes after each '-' and the dotted parts before
     * the first '-'. For example, PID.3.1-2-1 gives segment PID, field 3, component 1, fieldIndex
     * 2, segmentIndex 1 and valid true. Non-numeric parts make Integer.parseInt throw.
     */
    public final void setPosition(String position, int fieldIndex, int segmentIndex) {
        this.position = position;
        this.fieldIndex = fieldIndex;
        this.segmentIndex = segmentIndex;
        segment = "";
        field = 0;
        component = 0;
        subcomponent = 0;
        valid = false;

        String[] indexes = position.split("-");
        switch (indexes.length) {
            // Falls through, so three parts set both indexes and two parts set only fieldIndex,
            // overriding the arguments.
            case 3:
                this.segmentIndex = Integer.parseInt(indexes[2]);
            case 2:
                this.fieldIndex = Integer.parseInt(indexes[1]);
                break;
            default:
                break;
        }
        // Because of this, Position("") from Message starts with both indexes at 1 until setters
        // change them.
        if (this.fieldIndex <= 0)
            this.fieldIndex = 1; //change zero relative

        if (this.segmentIndex <= 0)
            this.segmentIndex = 1; //change zero relative

        String[] parts = indexes[0].split("\\.");
        // Cases fall through from the deepest part, and valid is set only when a field number
        // follows the segment, so PID alone is invalid.
        switch (parts.length) {
            case 4:
                subcomponent = Integer.parseInt(parts[3]);
            case 3:
                component = Integer.parseInt(parts[2]);
            case 2:
                field = Integer.parseInt(parts[1]);
                valid = true; //wait until we have field valid
            case 1:
                segment = parts[0];
                break;
            default:
                break;
        }
    }

    public boolean isValid() {
        return valid;
    }

    public String getPosition() {
        return position;
    }

    public String getSegment() {
        return segment;
    }

    public int getSegmentIndexValue() {
        return segmentIndex; //1-relative
    }

    /**
     * A stored 1 and a stored 0 both give 0 here; getSegmentIndexValue returns the stored number.
     */
    public int getSegmentIndex() {
        if (segmentIndex > 0)
            return segmentIndex - 1; //change to 0-relative
        else
            return segmentIndex; //pass 0 back for index value
    }

    public int getFieldIndex() {
        if (fieldIndex > 0)
            return fieldIndex - 1; //change to 0-relative
        else
            return fieldIndex; //pass 0 back for index value
    }

    public int getField() {
        return field; //returns 1-relative
    }

    /**
     * Gives -1 when no component was parsed, and getSubcomponent does the same, so check the
     * Requested methods first.
     */
    public int getComponent() {
        return component - 1; //returns 0-relative
    }

    public int getSubcomponent() {
        return subcomponent - 1; //returns 0-relative
    }

    public boolean fieldIndexRequested() {
        return (fieldIndex > 0);
    }

    public boolean fieldRequested() {
        return (true); //TODO if field 0 then we have segment only
    }

    public boolean componentRequested() {
        return (component > 0);
    }

    public boolean subcomponentRequested() {
        return (subcomponent > 0);
    }

    public void setComponent(int component) {
        this.component = component;
    }

    public void setField(int field) {
        this.field = field;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    public void setSubcomponent(int subcomponent) {
        this.subcomponent = subcomponent;
    }

    public int getFormattedIndex() {
        return formattedIndex;
    }

    public void setFormattedIndex(int formattedIndex) {
        this.formattedIndex = formattedIndex;
    }

    public boolean isShowIndexes() {
        return showIndexes;
    }

    public void setShowIndexes(boolean showIndexes) {
        this.showIndexes = showIndexes;
    }

    @Override
    public String toString() {
        String strVal = segment + "." + field; //use field not fieldIndex

        if (condensed) {
            // Condensed keys drop zero components and subcomponents: segment PID, field 3,
            // component 1, fieldIndex 2 and segmentIndex 0 give PID.3.1-2.
            strVal = strVal + (component == 0 ? "" : "." + component) + (subcomponent == 0 ? "" : "." + subcomponent);

            if (showIndexes) {
                strVal = strVal + ((fieldIndex == 0 && segmentIndex == 0) ? "" : "-" + fieldIndex) +
                        (segmentIndex == 0 ? "" : "-" + segmentIndex);
            }
        } else {
            // Full keys carry every number, for example PID.3.1.0.0-2-1 with formattedIndex 0;
            // Message.createDataMap uses this form.
            strVal = strVal + "." + component + "." + subcomponent + "." + formattedIndex;
            if (showIndexes) {
                strVal = strVal + "-" + fieldIndex + "-" + segmentIndex;
            }
        }
        return strVal;
    }

}
