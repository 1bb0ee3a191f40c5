/*
 * Stand-in for the push service client (not served): register() makes a registration id for
 * this app and its sender ids, and getMessageType() answers for the intents it is given.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // Each call makes a new client, unlike the library, which hands back one shared instance.
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String seed = mContext.getPackageName() + "/" + String.join(",", senderIds);
        // The id is made locally from the package and the senders, while the library registers
        // over the network.
        return "reg-" + UUID.nameUUIDFromBytes(seed.getBytes("UTF-8"));
    }

    /** A push arrives as a RECEIVE intent; its "message_type" extra names the other kinds. */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
