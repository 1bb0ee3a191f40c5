/*
 * Stand-in for the social sign-in library (not served): a request listener.
 */
package com.androidsocialnetworks.lib.listener;

public interface OnCheckIsFriendCompleteListener extends SocialNetworkListener {
    void onCheckIsFriendComplete(int socialNetworkID, String userID, boolean isFriend);
}
