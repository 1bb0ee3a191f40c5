/*
 * Stand-in for the social sign-in library (not served): the retained fragment that holds the
 * networks. It is initialized in its onCreate; a listener set on a manager that is already
 * initialized is told at once.
 */
package com.androidsocialnetworks.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocialNetworkManager extends Fragment {
    private static final int TWITTER = 1;
    private static final int LINKEDIN = 2;
    private static final int GOOGLE_PLUS = 3;
    private static final int FACEBOOK = 4;

    private final Map<Integer, SocialNetwork> mSocialNetworks = new LinkedHashMap<>();
    private boolean mInitialized;
    private OnInitializationCompleteListener mOnInitializationCompleteListener;

    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mInitialized = true;
        if (mOnInitializationCompleteListener != null) {
            mOnInitializationCompleteListener.onSocialNetworkManagerInitialized();
        }
    }

    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        mOnInitializationCompleteListener = listener;
        if (mInitialized && listener != null) {
            listener.onSocialNetworkManagerInitialized();
        }
    }

    public List<SocialNetwork> getInitializedSocialNetworks() {
        return mInitialized ? new ArrayList<>(mSocialNetworks.values()) : new ArrayList<>();
    }

    public SocialNetwork getSocialNetwork(int id) {
        SocialNetwork socialNetwork = mSocialNetworks.get(id);
        if (socialNetwork == null) {
            throw new SocialNetworkException("Social network with id = " + id + " not found");
        }
        return socialNetwork;
    }

    public SocialNetwork getTwitterSocialNetwork() {
        return getSocialNetwork(TWITTER);
    }

    public SocialNetwork getLinkedInSocialNetwork() {
        return getSocialNetwork(LINKEDIN);
    }

    public SocialNetwork getFacebookSocialNetwork() {
        return getSocialNetwork(FACEBOOK);
    }

    public static class Builder {
        private final SocialNetworkManager mManager = new SocialNetworkManager();

        public static Builder from(Context context) {
            return new Builder();
        }

        /**
         * Both keys are ignored here, so any values give a working network, while the library
         * signs in to Twitter with them.
         */
        public Builder twitter(String consumerKey, String consumerSecret) {
            return add(TWITTER, "twitter");
        }

        /**
         * The keys and permissions are ignored here, while the library uses them to sign in to
         * LinkedIn.
         */
        public Builder linkedIn(String consumerKey, String consumerSecret, String permissions) {
            return add(LINKEDIN, "linkedin");
        }

        public Builder googlePlus() {
            return add(GOOGLE_PLUS, "google");
        }

        public Builder facebook() {
            return add(FACEBOOK, "facebook");
        }

        public SocialNetworkManager build() {
            return mManager;
        }

        private Builder add(int id, String name) {
            mManager.mSocialNetworks.put(id, new SocialNetwork(id, name));
            return this;
        }
    }
}
