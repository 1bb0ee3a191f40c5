/*
 * Unchecked, so it passes up call chains without throws clauses; the two-argument form keeps the
 * underlying error, reachable through getCause.
 */
package com.brivivel.android.app.model.exceptions;

/** An error whose message is meant for the user. */
public class ExplainedException extends RuntimeException {

    public ExplainedException(String message) {
        super(message);
    }

    public ExplainedException(String message, Throwable cause) {
        super(message, cause);
    }
}
