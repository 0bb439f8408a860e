package com.lorriren.dosis.rxtranslator.msg.pdx;

/**
 * A single field value; rebuild and toString both return the current text unchanged.
 */
public class PDXField {

    private String field;

    public PDXField(String newField) {
        this.field = newField;
    }

    /**
     * Change field to a new field.
     *
     * @param newField The new value for the field.
     */
    public void changeField(String newField) {
        this.field = newField;
    }

    /**
     * Returns the current value of the field.
     *
     * @return
     * <b>field</b>   a <b>String</b> of the field value
     */
    public String rebuild() {

        return field;
    }

    @Override
    public String toString() {
        
        return field;
    }
}
