/*
 * Stand-in for the social sign-in library (not served). Sign-in services are not rebuilt: a
 * login succeeds at once (answered on the main looper, as the real callbacks are), the current
 * person is made from the network itself, and posts and friend changes are kept in memory so
 * that a run can read them.
 */
package com.androidsocialnetworks.lib;

import android.os.Handler;
import android.os.Looper;

import com.androidsocialnetworks.lib.listener.OnCheckIsFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnPostingCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestAddFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestRemoveFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SocialNetwork {
    public static final String REQUEST_LOGIN = "SocialNetwork.REQUEST_LOGIN";
    public static final String REQUEST_GET_CURRENT_PERSON = "SocialNetwork.REQUEST_GET_CURRENT_PERSON";
    public static final String REQUEST_POST_MESSAGE = "SocialNetwork.REQUEST_POST_MESSAGE";
    public static final String REQUEST_POST_PHOTO = "SocialNetwork.REQUEST_POST_PHOTO";
    public static final String REQUEST_CHECK_IS_FRIEND = "SocialNetwork.REQUEST_CHECK_IS_FRIEND";
    public static final String REQUEST_ADD_FRIEND = "SocialNetwork.REQUEST_ADD_FRIEND";
    public static final String REQUEST_REMOVE_FRIEND = "SocialNetwork.REQUEST_REMOVE_FRIEND";

    /** What a run did through this network. */
    public final List<String> postedMessages = new ArrayList<>();
    public final List<File> postedPhotos = new ArrayList<>();
    public final Set<String> friends = new HashSet<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> mRunning = new HashMap<>();
    private final int mId;
    private final String mName;
    private boolean mConnected;
    private boolean mDelivering;
    private OnLoginCompleteListener mOnLoginCompleteListener;
    private OnRequestSocialPersonCompleteListener mOnRequestCurrentPersonCompleteListener;

    SocialNetwork(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getID() {
        return mId;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Only the connection flag is cleared here, while the library also drops the network's stored
     * sign-in, so a later login asks again.
     */
    public void logout() {
        mConnected = false;
    }

    public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
        mOnLoginCompleteListener = listener;
    }

    public void setOnRequestCurrentPersonCompleteListener(OnRequestSocialPersonCompleteListener listener) {
        mOnRequestCurrentPersonCompleteListener = listener;
    }

    public void requestLogin() {
        requestLogin(mOnLoginCompleteListener);
    }

    public void requestLogin(final OnLoginCompleteListener listener) {
        start(REQUEST_LOGIN, () -> {
            mConnected = true;
            if (listener != null) listener.onLoginSuccess(mId);
        });
    }

    public void cancelLoginRequest() {
        mRunning.remove(REQUEST_LOGIN);
    }

    public void requestCurrentPerson() {
        requestCurrentPerson(mOnRequestCurrentPersonCompleteListener);
    }

    public void requestCurrentPerson(final OnRequestSocialPersonCompleteListener listener) {
        start(REQUEST_GET_CURRENT_PERSON, () -> {
            if (listener == null) return;
            if (!mConnected) {
                listener.onError(mId, REQUEST_GET_CURRENT_PERSON, "not logged in", null);
            } else {
                listener.onRequestSocialPersonSuccess(mId, currentPerson());
            }
        });
    }

    public void cancelGetCurrentSocialPersonRequest() {
        mRunning.remove(REQUEST_GET_CURRENT_PERSON);
    }

    public void requestPostMessage(final String message, final OnPostingCompleteListener listener) {
        start(REQUEST_POST_MESSAGE, () -> {
            if (!mConnected) {
                listener.onError(mId, REQUEST_POST_MESSAGE, "not logged in", null);
                return;
            }
            postedMessages.add(message);
            listener.onPostSuccessfully(mId);
        });
    }

    public void requestPostPhoto(final File photo, final String message, final OnPostingCompleteListener listener) {
        start(REQUEST_POST_PHOTO, () -> {
            if (!mConnected) {
                listener.onError(mId, REQUEST_POST_PHOTO, "not logged in", null);
                return;
            }
            postedPhotos.add(photo);
            postedMessages.add(message);
            listener.onPostSuccessfully(mId);
        });
    }

    public void requestCheckIsFriend(final String userID, final OnCheckIsFriendCompleteListener listener) {
        start(REQUEST_CHECK_IS_FRIEND, () -> listener.onCheckIsFriendComplete(mId, userID, friends.contains(userID)));
    }

    public void cancelCheckIsFriendRequest() {
        mRunning.remove(REQUEST_CHECK_IS_FRIEND);
    }

    public void requestAddFriend(final String userID, final OnRequestAddFriendCompleteListener listener) {
        start(REQUEST_ADD_FRIEND, () -> {
            friends.add(userID);
            listener.onRequestAddFriendComplete(mId, userID);
        });
    }

    public void requestRemoveFriend(final String userID, final OnRequestRemoveFriendCompleteListener listener) {
        start(REQUEST_REMOVE_FRIEND, () -> {
            friends.remove(userID);
            listener.onRequestRemoveFriendComplete(mId, userID);
        });
    }

    /**
     * Drops the callbacks of every request still running; while a callback runs (its caller ends
     * and may chain the next request) nothing is dropped.
     */
    public void unregisterCallback() {
        if (!mDelivering) mRunning.clear();
    }

    /** The person signed in to this network: made from the network's own name. */
    private SocialPerson currentPerson() {
        // Only id, nickname, name, email and profileURL are set here; company, position and
        // avatarURL stay null, while the library fills them from the network's profile where it
        // has them.
        SocialPerson person = new SocialPerson();
        person.id = mName + "-user";
        person.nickname = mName + "_user";
        person.name = Character.toUpperCase(mName.charAt(0)) + mName.substring(1) + " User";
        person.email = person.nickname + "@" + mName + ".example";
        person.profileURL = "https://" + mName + ".example/" + person.nickname;
        return person;
    }

    private void start(String requestID, Runnable work) {
        if (mRunning.containsKey(requestID)) {
            throw new SocialNetworkException("Request is already running");
        }
        mRunning.put(requestID, work);
        mHandler.post(() -> {
            Runnable running = mRunning.remove(requestID);
            mDelivering = true;
            if (running != null) running.run();
            mDelivering = false;
        });
    }
}
