/*
 * Public-field holder for a release request's packaging values, such as fill pattern and package
 * count; nothing is validated.
 */
package com.lorriren.dosis.pmisinterface.release;

public class ReleaseRequestPackageData {

    public int dosis_per_pkg;
    public int pills_per_dose;    
    public String fill_pattern;
    public int package_count;
    public String request_type;
    
}
