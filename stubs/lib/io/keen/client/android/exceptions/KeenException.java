/*
 * Stand-in for the analytics client (not served): its checked exception.
 */
package io.keen.client.android.exceptions;

public class KeenException extends Exception {
    public KeenException(String message) {
        super(message);
    }
}
