/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging, which no
 * registry serves). Only what the app calls: the message types and the type of a received
 * com.google.android.c2dm.intent.RECEIVE intent, read from its "message_type" extra (a message
 * when there is none), and registration, which asks the InstanceID stand-in for a token of the
 * senders.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        return InstanceID.getInstance(mContext).getToken(TextUtils.join(",", senderIds), "GCM");
    }

    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
            return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
