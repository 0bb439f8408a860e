/*
 * Checked exception whose message wraps the description as "Retrieve Exception:<description>",
 * with an optional cause.
 */
package com.lorriren.dosis.pmisinterface.exception;

public class RetrieveException extends Exception {

    public RetrieveException(String description, Throwable ex) {
        super("Retrieve Exception:<"+description+">",ex);
    }

    public RetrieveException(String description) {
        super("Retrieve Exception:<"+description+">");
    }
}
