/*
 * Stand-in for the social sign-in library (not served): a request listener.
 */
package com.androidsocialnetworks.lib.listener;

public interface OnPostingCompleteListener extends SocialNetworkListener {
    void onPostSuccessfully(int socialNetworkID);
}
