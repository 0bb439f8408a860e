/*
 * Lists the states a label queue entry can be in.
 */
package com.lorriren.dosis.util.data;

public enum LabelQueueStatus {
    UNKNOWN,
    DOSIS_BATCH_PENDING,
    DOSIS_QUEUE,
    DOSIS_QUEUE_PROCESSING,
    DOSIS_QUEUE_REJECTED,
    CUPS,
    CUPS_REJECTED,
    CUPS_COMPLETE;
}
