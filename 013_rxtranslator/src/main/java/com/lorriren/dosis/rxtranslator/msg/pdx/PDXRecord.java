package com.lorriren.dosis.rxtranslator.msg.pdx;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * An object representing a record in the PDX message.
 *
 */
public class PDXRecord {

  // Data
  String record;
  /**
   * Null until first access; every reader calls makeSegments first, and changeRecord resets it to
   * null.
   */
  List<PDXSegment> segs;
// The separators
  static final String sep0 = "\r";

  /**
   * Creates a record from a raw PDX message string.
   *
   */
  public PDXRecord(String newRecord) {
    this.record = newRecord;
    this.segs = null;
  }

  /** Make a list of the segments in this record.
   * 
   * @return A List of strings, one for each segment. */
  public List listSegments() {
    List<String> l = new ArrayList<>();
    if (this.segs == null) {
      this.makeSegments();
    }
    for (int i = 0; i < this.segs.size(); i++) {
      l.add((this.segs.get(i)).getId());
    }
    return l;
  }

  /**
   * A segment of two characters or fewer is only allowed as the last piece, for example a trailing
   * empty one. Anywhere else it throws, since PDXSegment takes a three-character id.
   */
  private void makeSegments() throws IllegalArgumentException {
    this.segs = new ArrayList<>();

    // String.split drops trailing empty strings, so a record ending in "\r" yields no empty last
    // piece.
    String[] segments = this.record.split(PDXRecord.sep0);
    for (int i = 0; i < segments.length; i++) {
      if (segments[i].length() > 2) // Protect from empty segs at end
      {
        this.segs.add(new PDXSegment(segments[i]));
      } else if (i != segments.length - 1) {
        throw new IllegalArgumentException("Too short segment received.");
      }
    }
  }



  /**
   * Return the number of segments in this message.
   *
   * @return number of segments in this message.
   */
  public int size() {
    if (this.segs == null) {
      this.makeSegments();
    }
    return this.segs.size();
  }

  /**
   * Retrieve the references to first segment with the specified ID.
   *
   * @param id The id of the desired segment(s).
   * @return The segment having the requested ID, or <b>null</b> if no such, or
   * at least no such counted one, has been found.
   */
  public PDXSegment get(String id) {
    return this.get(id, 1);
  }

  /**
   * Retrieve the references to a segment with the specified ID.
   *
   * @param id The id of the desired segment(s).
   * @param count The nth segment with this ID in this message. Start with 1 (!)
   * @return The segment having the requested ID, or <b>null</b> if no such, or
   * at least no such counted one, has been found.
   */
  public PDXSegment get(String id, int count) {
    // The count is 1-based: get("RSP", 2) returns the second RSP segment, and null is returned
    // when fewer exist.
    if (this.segs == null) {
      this.makeSegments();
    }
    int found = 0;
    for (int i = 0; i < this.segs.size(); i++) {
      if (id.equals(this.segs.get(i).getId())) {
        if (++found == count) {
          return this.segs.get(i);
        }
      }
    }
    return null;
  }

  /**
   * The position is 1-based; 0 or a value past the end throws IndexOutOfBoundsException.
   */
  public PDXSegment get(int id) {
    if (this.segs == null) {
      this.makeSegments();
    }
    return this.segs.get(id - 1);
  }

  /**
   * Return all segments. Useful for cross-check of contents when debugging or
   * tracing the system. Note that the internal list of segments is not
   * returned, rather, a new one is built.
   *
   * @return An array of the segments in this message.
   */
  public PDXSegment[] getAll() {
    if (this.segs == null) {
      this.makeSegments();
    }
    PDXSegment[] segments;
    segments = new PDXSegment[this.segs.size()];
    for (int i = 0; i < this.segs.size(); i++) {
      segments[i] = this.segs.get(i);
    }
    return segments;
  }

  public void changeRecord(String newRecord) {
    this.record = newRecord;
    this.segs = null;
  }

  /**
   * Assumes segments were already made, and throws NullPointerException otherwise. Every segment,
   * the last one included, ends with "\r". Resetting the record clears the segment list, so
   * earlier PDXSegment references no longer belong to the record.
   */
  public String rebuild() {
    StringBuilder newRecord = new StringBuilder();

    for (int i = 0; i < this.segs.size(); i++) {
      newRecord.append((this.segs.get(i)).rebuild()).append(PDXRecord.sep0);
    }
    this.changeRecord(newRecord.toString());
    return newRecord.toString();
  }

  @Override
  public String toString() {
    return this.record;
  }
}
