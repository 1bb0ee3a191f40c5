/*
 * Stand-in for the social sign-in library (not served): a request listener.
 */
package com.androidsocialnetworks.lib.listener;

public interface OnRequestAddFriendCompleteListener extends SocialNetworkListener {
    void onRequestAddFriendComplete(int socialNetworkID, String userID);
}
