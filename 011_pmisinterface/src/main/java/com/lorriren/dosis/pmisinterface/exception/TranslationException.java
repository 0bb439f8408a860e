/*
 * Checked exception whose message wraps the description as "Translation Exception:<description>",
 * with an optional cause.
 */
package com.lorriren.dosis.pmisinterface.exception;

public class TranslationException extends Exception {

    public TranslationException(String description, Throwable ex) {
        super("Translation Exception:<"+description+">",ex);
    }

    public TranslationException(String description) {
        super("Translation Exception:<"+description+">");
    }
}
