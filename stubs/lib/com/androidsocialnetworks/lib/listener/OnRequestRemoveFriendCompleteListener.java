/*
 * Stand-in for the social sign-in library (not served): a request listener.
 */
package com.androidsocialnetworks.lib.listener;

public interface OnRequestRemoveFriendCompleteListener extends SocialNetworkListener {
    void onRequestRemoveFriendComplete(int socialNetworkID, String userID);
}
