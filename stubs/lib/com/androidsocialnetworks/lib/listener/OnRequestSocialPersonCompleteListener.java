/*
 * Stand-in for the social sign-in library (not served): a request listener.
 */
package com.androidsocialnetworks.lib.listener;

import com.androidsocialnetworks.lib.SocialPerson;

public interface OnRequestSocialPersonCompleteListener extends SocialNetworkListener {
    void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson);
}
