/*
 * Checked exception whose message wraps the description as "Translation Exception:<description>",
 * with an optional cause.
 */
package com.lorriren.dosis.pmisinterface.exception;

public class ValidationException extends Exception {

    public ValidationException(String description, Throwable ex) {
        super("Translation Exception:<"+description+">",ex);
    }

    public ValidationException(String description) {
        super("Translation Exception:<"+description+">");
    }
}
