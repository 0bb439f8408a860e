/*
 * Carries one print queue entry's ids and queue timestamp as plain fields with getters and
 * setters. The *_ptr fields are int values that nothing here checks.
 */
package com.lorriren.dosis.dbio;

import java.util.Date;

public class PrintQueue {

    private int id;
    private int card_id;
    private int printer_ptr;
    private int label_type_ptr;
    private int label_view_ptr;
    private Date label_queue_timestamp;
    private int status_ptr;

    public PrintQueue() {
    }

    @Override
    public String toString() {
        // Shows only label type, label view and card id; a new instance prints <LabelType:0,
        // LabelView:0, CardId:0>.
        return "<LabelType:" + label_type_ptr + ", LabelView:" + label_view_ptr + ", CardId:" + card_id + ">";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPrinter_ptr() {
        return printer_ptr;
    }

    public void setPrinter_ptr(int printer_ptr) {
        this.printer_ptr = printer_ptr;
    }

    public int getLabel_type_ptr() {
        return label_type_ptr;
    }

    public void setLabel_type_ptr(int label_type_ptr) {
        this.label_type_ptr = label_type_ptr;
    }

    public int getLabel_view_ptr() {
        return label_view_ptr;
    }

    public void setLabel_view_ptr(int label_view_ptr) {
        this.label_view_ptr = label_view_ptr;
    }

    public Date getLabel_queue_timestamp() {
        return label_queue_timestamp;
    }

    /**
     * The Date is stored and returned by reference, so changes a caller makes to it show up in
     * this object.
     */
    public void setLabel_queue_timestamp(Date label_queue_timestamp) {
        this.label_queue_timestamp = label_queue_timestamp;
    }

    public int getStatus_ptr() {
        return status_ptr;
    }

    public void setStatus_ptr(int status_ptr) {
        this.status_ptr = status_ptr;
    }

    public int getCard_id() {
        return card_id;
    }

    /**
     * The parameter is named prescription_id but is stored as card_id.
     */
    public void setCard_id(int prescription_id) {
        this.card_id = prescription_id;
    }
}
