/*
 * Holds one label queue entry: its queue, work order task, canister and request ids, the printer
 * and label format, the printer task type, the queue status, a timestamp and a connection. It runs
 * no queries; every member is a plain getter or setter over these fields. Nothing is validated, so
 * any combination of values can be set.
 */
package com.lorriren.dosis.util.data;

import java.util.Date;

public class LabelQueueItem {
    private int labelQueueId;
    private int workOrderTaskId;
    private int canisterId;
    private int reqId;
    private DbPrinter printer;
    private LabelFormat format;
    private PrinterTaskType labelType;
    private LabelQueueStatus queueStatus;
    private Date labelTimestamp;
    private DbConn dbconn;

    /**
     * Leaves every int id at 0 and every reference, including dbconn, null until a setter assigns
     * it.
     */
    public LabelQueueItem() {
    }

    public LabelQueueItem(DbConn dbconn) {
        this.dbconn = dbconn;
    }

    public int getLabelQueueId() {
        return this.labelQueueId;
    }

    public void setLabelQueueId(final int labelQueueId) {
        this.labelQueueId = labelQueueId;
    }

    public int getWorkOrderTaskId() {
        return this.workOrderTaskId;
    }

    public void setWorkOrderTaskId(final int workOrderTaskId) {
        this.workOrderTaskId = workOrderTaskId;
    }

    public DbPrinter getPrinter() {
        return this.printer;
    }

    public void setPrinter(final DbPrinter printer) {
        this.printer = printer;
    }

    public LabelFormat getFormat() {
        return this.format;
    }

    public void setFormat(final LabelFormat format) {
        this.format = format;
    }

    public LabelQueueStatus getQueueStatus() {
        return this.queueStatus;
    }

    public void setQueueStatus(final LabelQueueStatus queueStatus) {
        this.queueStatus = queueStatus;
    }

    public Date getLabelTimestamp() {
        return this.labelTimestamp;
    }

    /**
     * Stores the caller's Date object itself, so changing that Date later also changes this item's
     * timestamp.
     */
    public void setLabelTimestamp(final Date labelTimestamp) {
        this.labelTimestamp = labelTimestamp;
    }

    public DbConn getDbconn() {
        return this.dbconn;
    }

    public void setDbconn(final DbConn dbconn) {
        this.dbconn = dbconn;
    }

    public int getCanisterId() {
        return this.canisterId;
    }

    public void setCanisterId(final int canisterId) {
        this.canisterId = canisterId;
    }

    public PrinterTaskType getLabelType() {
        return this.labelType;
    }

    public void setLabelType(final PrinterTaskType labelType) {
        this.labelType = labelType;
    }

    public int getReqId() {
        return this.reqId;
    }

    public void setReqId(final int reqId) {
        this.reqId = reqId;
    }
}
