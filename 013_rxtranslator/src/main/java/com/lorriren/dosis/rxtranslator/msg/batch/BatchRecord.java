package com.lorriren.dosis.rxtranslator.msg.batch;

public class BatchRecord {
    private String record;
    /**
     * Default is a regex, so the pipe is escaped; a separator passed to the constructor is also
     * used as a regex.
     */
    private String separator = "\\|";
    private String[] fields = null;

    public BatchRecord(String rec) {
        this.record = rec;
    }

    public BatchRecord(String rec, String sep){
        this.record = rec;
        if (sep != null){
            this.separator = sep;
    	}
    }

    public int size() {
        // Fields are split lazily, here as in field().
        if(fields == null) {
            initFields();
        }
        return fields.length;
    }

    /**
     * Provides a method to return a field from within the record. This method
     * starts numbering fields at 1, not 0. Pipes are the default separators.
     * If no value is found at the given location it returns an empty string.
     * If an invalid fieldnum is supplied, it will return field one. Currently
     * using String.split() to separate fields. Probably needs to be replaced
     * eventually to allow for null fields and multi-byte separators.
     * 
     * @param fieldnum
     * @return 
     */
    public String field(int fieldnum) {
        String retval = "";

        if(fields == null) {
            initFields();
        }

        // Zero or negative numbers fall back to field one.
        if(fieldnum < 1) {
            fieldnum = 1;
        }

        if(fields.length >= fieldnum) {
            retval = fields[fieldnum - 1];
        }

        return retval;
    }

    /**
     * Splits the record into an array, using the private member for the value
     * of the separator. Defaults to pipe.
     */
    private void initFields() {
        // String.split drops trailing empty fields, so "a|b||" yields two fields and field(3)
        // returns "".
        fields = record.split(separator);
    }
}
