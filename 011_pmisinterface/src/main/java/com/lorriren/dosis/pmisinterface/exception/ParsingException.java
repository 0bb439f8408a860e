/*
 * Checked exception whose message wraps the description as "Parsing Exception:<description>", with
 * an optional cause.
 */
package com.lorriren.dosis.pmisinterface.exception;

public class ParsingException extends Exception {

    public ParsingException(String description, Throwable ex) {
        super("Parsing Exception:<"+description+">",ex);
    }

    public ParsingException(String description) {
        super("Parsing Exception:<"+description+">");
    }
}
