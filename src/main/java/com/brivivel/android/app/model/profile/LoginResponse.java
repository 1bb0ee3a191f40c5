/*
 * With Jackson's default enum handling, the action string maps to the lower-case constants by
 * exact name.
 */
package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The answer to a sign-in: whether a new account was registered or an existing one logged in. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {
    public enum Action {
        register, login
    }

    public Action action;
}
