/*
 * Each flag turns on one login, sharing, connection or content option. Jackson sets only the flags
 * present in the JSON, so any option left out stays off.
 */
package com.brivivel.android.app.model.requestademo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Which social features the application offers; all off by default. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SocialSettings {
    public boolean twitterLogin;
    public boolean facebookLogin;
    public boolean googleLogin;
    public boolean linkedinLogin;
    public boolean twitterSharing;
    public boolean facebookSharing;
    public boolean linkedinSharing;
    public boolean twitterConnections;
    public boolean linkedinConnections;
    public boolean recentTweets;
    public boolean recentNews;
}
