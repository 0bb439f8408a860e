/*
 * Holds one '|'-delimited segment and splits it into PDXField objects only when a field is first
 * asked for. Field 0 is the segment ID. rebuild joins the fields back and drops the list, so the
 * next field call reparses.
 */
package com.lorriren.dosis.rxtranslator.msg.pdx;

import java.util.ArrayList;
import java.util.List;

/**
 * An object representing a segment in the PDX message.
 *
 */
public class PDXSegment {

  // Data
  private static final String FIELD_SEP = "|"; // field separator
  private String segment;
  private String id;
  private List<PDXField> fields; // Fields of this segment

  /**
   * Create a new PDX segment from a well-formatted segment string.
   *
   */
  public PDXSegment(String mySegment) {
    this.segment = mySegment;
    // Text under three characters throws here; PDXRecord only passes segments longer than two.
    this.id = this.segment.substring(0, 3);
    this.fields = null;
  }

  /**
   * Retrieve the ID of this segment.
   *
   * @return The ID.
   */
  public String getId() {
    return this.id;
  }

  @Override
  public String toString() {

    return segment;
  }

  private void makeFields() {

    this.fields = new ArrayList<>();
    // The bracketed pipe is literal in the regex, and limit -1 keeps trailing empties, so
    // "RSP|a||" splits into RSP, a, "", "" and rebuilds unchanged.
    String[] fieldList = this.segment.split("[" + FIELD_SEP + "]", -1);
    for (int i = 0; i < fieldList.length; i++) {
      fields.add(new PDXField(fieldList[i]));
    }
  }

  public PDXField field(int fieldId) {
    if (this.fields == null) {
      this.makeFields();
    }
    // Pads with empty fields up to fieldId so callers can set fields past the end. A negative
    // fieldId skips padding; get then throws and null is returned.
    if (fieldId >= this.fields.size()) {
      for (int i = this.fields.size(); i <= fieldId; i++) {
        this.fields.add(new PDXField(""));
      }
    }
    try {
      return this.fields.get(fieldId);
    } catch (java.lang.IndexOutOfBoundsException e) {
      return null;
    }
  }

  public void changeSegment(String newSegment) {
    this.segment = newSegment;
    this.fields = null;
  }

  public String rebuild() {
    if (this.fields == null) {
      return this.segment;
    }
    StringBuilder newSegment = new StringBuilder();
    for (int i = 0; i < this.fields.size(); i++) {
      if (i > 0) {
        newSegment.append(PDXSegment.FIELD_SEP);
      }
      newSegment.append(this.fields.get(i).rebuild());
    }

    this.changeSegment(newSegment.toString());
    return newSegment.toString();
  }
}
