/*
 * Stand-in for the social sign-in library (not served): thrown when a request of the same kind
 * is still running.
 */
package com.androidsocialnetworks.lib;

public class SocialNetworkException extends RuntimeException {
    public SocialNetworkException(String message) {
        super(message);
    }
}
