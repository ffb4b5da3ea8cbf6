package com.lanvino.common.util.http;

import com.android.volley.Request;

/**
 * How urgent an HttpRequestManager request is, as the request queue's priority.
 */
public enum ERequestPriority {
    /** A page that the user is looking at. */
    UIForeground(Request.Priority.HIGH);

    private final Request.Priority mPriority;

    ERequestPriority(Request.Priority priority) {
        mPriority = priority;
    }

    public Request.Priority getPriority() {
        return mPriority;
    }
}
