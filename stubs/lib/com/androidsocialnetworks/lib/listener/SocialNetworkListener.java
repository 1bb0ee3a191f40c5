/*
 * Stand-in for the social sign-in library (not served): the error callback every request
 * listener shares.
 */
package com.androidsocialnetworks.lib.listener;

public interface SocialNetworkListener {
    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
