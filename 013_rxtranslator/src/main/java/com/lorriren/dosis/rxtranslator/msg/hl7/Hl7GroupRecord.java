/*
 * Hl7Record subtype whose constructors pass straight to the parent; its validateRecord returns
 * false for any pattern.
 */
package com.lorriren.dosis.rxtranslator.msg.hl7;

public class Hl7GroupRecord extends Hl7Record {

    public Hl7GroupRecord(String newRecord) {
           super(newRecord);
    }

       public Hl7GroupRecord(String[] headers) {
           super(headers);
       }

       public Hl7GroupRecord(String[] headers, String delim) {
           super(headers, delim);
       }

    public boolean validateRecord(String pattern) {
        return false;
    }
}
