package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.util.Date;

/**
 * One print job in the label queue; the status and type constants are the stored integer codes.
 */
public class LabelQueueItem {
	public static final int QUEUE_STATUS_QUEUED = 1;
	public static final int QUEUE_STATUS_PROCESSING = 2;
	public static final int QUEUE_STATUS_PRINTED = 3;
	public static final int QUEUE_STATUS_CANCELLED = 4;
	public static final int QUEUE_STATUS_NO_LABEL_DEF = 5;
	public static final int QUEUE_STATUS_NO_PRINTER_DEF = 6;
	public static final int QUEUE_STATUS_BATCH_SCRIPT_QUEUED = 7;
	
	public static final int LABEL_TYPE_SCRIPT = 1;
	public static final int LABEL_TYPE_SHELF = 2;
	public static final int LABEL_TYPE_REPLENISHMENT = 3;
	public static final int LABEL_TYPE_CANISTER = 4;
	public static final int LABEL_TYPE_IMAGING = 5;
	public static final int LABEL_TYPE_INTERFACE_ORDER = 6;
	public static final int LABEL_TYPE_RETURN_TO_SHELF = 7;
	
	/**
	 * Fields are public and set directly; this class does no checks of its own.
	 */
	public int labelQueueId;          //label queue id
	public PrinterSettings printer;            //printer_settings
	public int labelType;       //label definition layout
	/**
	 * Holds a value only for canister labels; other label types leave it unset.
	 */
	public String canisterViewId;         //id of the canister if this is a canister label
	public int cardViewId;             //card id
	public int interfaceOrderViewId;
	public Date labelTimestamp;       //label queue timestamp
	public int queueStatus;              //label queue status
	public int cardNumber;                 //dispensing location number
	public Connection dbConn;
}
