/*
 * Checked exception, optionally carrying a message, with no state of its own.
 */
package com.lorriren.dosis.labelsealer;

public class DeadBlisterException extends Exception {
	public DeadBlisterException() {
		super();
	}

	public DeadBlisterException(String msg) {
		super(msg);
	}
}
