/*
 * Carries one label queue entry as a plain mutable bean whose getters and setters Lombok generates
 * for every field; the no-argument constructor leaves dbconn null, while the other stores the
 * connection passed in.
 */
package com.lorriren.dosis.util.data;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class LabelQueueItem {
    private long labelQueueId;
    private long workOrderTaskId;
    private int canisterId;
    private long reqId;
    private DbPrinter printer;
    private LabelFormat format;
    private PrinterTaskType labelType;
    private LabelQueueStatus queueStatus;
    private Date labelTimestamp;
    private DbConn dbconn;

    public LabelQueueItem() {
    }

    public LabelQueueItem(DbConn dbconn) {
        this.dbconn = dbconn;
    }
}
