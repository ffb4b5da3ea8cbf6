/*
 * Stand-in for com.google.android.gms.iid.InstanceID (Google's instance ID service, which no
 * registry serves and which can't be reached here). Gives this app instance a random ID, kept in its
 * own preferences, and a token per sender and scope made from it; a token asked for with no sender
 * fails as the service's would.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static InstanceID sInstance;
    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null)
            sInstance = new InstanceID(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return sInstance;
    }

    private synchronized String id() {
        String id = mPrefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            mPrefs.edit().putString("id", id).apply();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope))
            throw new IOException("INVALID_PARAMETERS");
        return id() + ":" + authorizedEntity + ":" + scope;
    }
}
