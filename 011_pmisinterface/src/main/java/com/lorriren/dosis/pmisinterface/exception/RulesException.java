/*
 * Checked exception whose message wraps the description as "Rules Exception:<description>", with
 * an optional cause.
 */
package com.lorriren.dosis.pmisinterface.exception;

public class RulesException extends Exception {

    public RulesException(String description, Throwable ex) {
        super("Rules Exception:<"+description+">",ex);
    }

    public RulesException(String description) {
        super("Rules Exception:<"+description+">");
    }
}
