package com.lanvino.common.util.http;

import java.util.HashMap;
import java.util.Map;

/**
 * What HttpRequestManager is to request: the URL, the priority and the extra headers (such as
 * the Authorization header of an authenticated retry).
 */
public class HttpRequestParams {
    public final String mUrl;
    public final ERequestPriority mPriority;
    public final Map<String, String> mHeaders = new HashMap<String, String>();

    public HttpRequestParams(String url, ERequestPriority priority) {
        mUrl = url;
        mPriority = priority;
    }
}
