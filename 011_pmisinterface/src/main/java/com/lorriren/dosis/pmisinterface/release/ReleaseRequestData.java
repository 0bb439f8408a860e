/*
 * Public-field holder for one release request's identifying values, with no behaviour.
 */
package com.lorriren.dosis.pmisinterface.release;

public class ReleaseRequestData {

    public int req_id;    
    public String rx_number;
    public int pms_id;
    public String drug_number;
}
