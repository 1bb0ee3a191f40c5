/*
 * Stand-in for the analytics client (not served): thrown when the client can't be set up.
 */
package io.keen.client.android.exceptions;

public class KeenInitializationException extends KeenException {
    public KeenInitializationException(String message) {
        super(message);
    }
}
