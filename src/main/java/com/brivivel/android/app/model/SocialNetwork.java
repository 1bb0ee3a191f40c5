/*
 * Renaming a constant changes its server key, and moving it changes where its settings switch
 * appears.
 */
package com.brivivel.android.app.model;

/**
 * The networks an account can be linked to. name() is the server's key (profile.social,
 * "&lt;name&gt;_metadata", "disable_&lt;name&gt;"). The order is that of the settings switches.
 */
public enum SocialNetwork {
    brivivel, twitter, facebook, google, linkedin
}
