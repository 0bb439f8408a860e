/*
 * Holds one fill request's values as plain int fields with getters and setters, with no checks, so
 * any int, including a negative one, is stored as given. toString gives a one-line summary of five
 * of the fields.
 */
package com.lorriren.dosis.dbio;

public class FillRequest {

    private int id;
    private int cabinetLocation;
    private int cabinetId;
    private int canisterId;
    private int requestedQuantity;
    private int dispensedQuantity;
    private int statusId;
    private int prescriptionRequestId;
    private int startDay;
    private int maxMonthDay;
    private int pillsPerBlister;
    private int requestTypeId;
    

    /**
     * Sets nine fields to 0 explicitly. startDay, maxMonthDay and pillsPerBlister are left at
     * Java's default, also 0, so a new instance has every field at 0.
     */
    public FillRequest() {
        this.setId(0);
        this.setCabinetId(0);
        this.setCabinetLocation(0);
        this.setCanisterId(0);
        this.setRequestedQuantity(0);
        this.setDispensedQuantity(0);
        this.setStatusId(0);
        this.setPrescriptionRequestId(0);
        this.setRequestTypeId(0);
    }

    @Override
    public String toString() {
        // Shows canister, requested quantity, cabinet id, cabinet location and status id, and
        // leaves out id, dispensed quantity and the rest. A new instance prints
        // NextPrescriptionToFill< CanisterID#:0, Qty:0, CabinetID:0, CabinetLocation:0,
        // StatusID:0>.
        return "NextPrescriptionToFill< CanisterID#:" + getCanisterId()
                + ", Qty:" + getRequestedQuantity()
                + ", CabinetID:" + getCabinetId()
                + ", CabinetLocation:" + getCabinetLocation()
                + ", StatusID:" + getStatusId()
                + ">";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCabinetLocation() {
        return cabinetLocation;
    }

    public void setCabinetLocation(int cabinetLocation) {
        this.cabinetLocation = cabinetLocation;
    }

    public int getCabinetId() {
        return cabinetId;
    }

    public void setCabinetId(int cabinetId) {
        this.cabinetId = cabinetId;
    }

    public int getCanisterId() {
        return canisterId;
    }

    public void setCanisterId(int canisterId) {
        this.canisterId = canisterId;
    }

    public int getRequestedQuantity() {
        return requestedQuantity;
    }

    /**
     * The parameter is named requested_quantity but sets requestedQuantity; the value is not range
     * checked.
     */
    public void setRequestedQuantity(int requested_quantity) {
        this.requestedQuantity = requested_quantity;
    }

    public int getDispensedQuantity() {
        return dispensedQuantity;
    }

    /**
     * Stored as given; nothing compares it with requestedQuantity.
     */
    public void setDispensedQuantity(int dispensed_quantity) {
        this.dispensedQuantity = dispensed_quantity;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getPrescriptionRequestId() {
        return prescriptionRequestId;
    }

    public void setPrescriptionRequestId(int prescriptionRequestId) {
        this.prescriptionRequestId = prescriptionRequestId;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public int getMaxMonthDay() {
        return maxMonthDay;
    }

    public void setMaxMonthDay(int maxMonthDay) {
        this.maxMonthDay = maxMonthDay;
    }

    public int getPillsPerBlister() {
        return pillsPerBlister;
    }

    public void setPillsPerBlister(int pillsPerBlister) {
        this.pillsPerBlister = pillsPerBlister;
    }

    public int getRequestTypeId() {
        return requestTypeId;
    }

    public void setRequestTypeId(int requestTypeId) {
        this.requestTypeId = requestTypeId;
    }
}
