/*
 * Fetches pages as text for callers through one Volley request queue, with a custom HTTP stack.
 * Each request sends the configured user agent and the cookies that CookieManager holds for its
 * URL. Each Set-Cookie header of a response is stored back into that cookie store. The stack
 * records the connection's final URL on the network thread, and the request reads that URL on
 * delivery: it goes to the redirect handler before the success listener runs. Listener proxies,
 * kept per URL, let a caller detach its listeners from a request already in flight.
 */
package com.lanvino.common.util.http;

import android.webkit.CookieManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads web pages for the in-app web views through one request queue (Volley): the branded user
 * agent, the web view's cookies both ways, the HTTPS validation of the settings, and a report of
 * the final URL when a request was redirected. The last request of each URL is kept
 * (cachedStringRequest), so that a caller can find a request in flight and detach its listeners.
 */
public class HttpRequestManager {
    private static final String TAG = HttpRequestManager.class.getSimpleName();

    /**
     * Created by the first getInstance call; the controller given to any later call is ignored.
     */
    private static HttpRequestManager sInstance;

    private final IController mController;
    private final RequestQueue mQueue;
    /**
     * One entry per URL: a newer request for the same URL replaces the older entry. Entries stay
     * after completion until clearCache.
     */
    private final Map<String, CachedRequest> mRequests = new HashMap<String, CachedRequest>();

    /**
     * A request with the listeners it delivers to; setting a listener to null drops the result.
     */
    public static class CachedRequest {
        public Request<String> mRequest;
        public SuccessListenerProxy mSuccessListener;
        public ErrorListenerProxy mErrorListener;
    }

    /**
     * Volley keeps a reference to the proxy, so setListener(null) makes onResponse a no-op without
     * touching the queued request.
     */
    public static class SuccessListenerProxy implements Response.Listener<String> {
        private Response.Listener<String> mListener;

        SuccessListenerProxy(Response.Listener<String> listener) {
            mListener = listener;
        }

        public void setListener(Response.Listener<String> listener) {
            mListener = listener;
        }

        @Override
        public void onResponse(String response) {
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }

    public static class ErrorListenerProxy implements Response.ErrorListener {
        private Response.ErrorListener mListener;

        ErrorListenerProxy(Response.ErrorListener listener) {
            mListener = listener;
        }

        public void setListener(Response.ErrorListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mListener != null) {
                mListener.onErrorResponse(error);
            }
        }
    }

    public static synchronized HttpRequestManager getInstance(IController controller) {
        if (sInstance == null) {
            sInstance = new HttpRequestManager(controller);
        }
        return sInstance;
    }

    public static HttpRequestParams newGetParams(String url, ERequestPriority priority) {
        return new HttpRequestParams(url, priority);
    }

    private HttpRequestManager(IController controller) {
        mController = controller;
        // The custom stack is what applies the certificate setting and records the final URL of
        // each request.
        mQueue = Volley.newRequestQueue(controller.getContext(), new Stack());
    }

    /**
     * Null for a URL never requested or requested only before the last clearCache.
     */
    public synchronized CachedRequest cachedStringRequest(String url) {
        return mRequests.get(url);
    }

    /**
     * Queues a GET of params' URL; the listeners are called on the main thread.
     */
    public synchronized void newRequest(HttpRequestParams params, Response.Listener<String> success,
            Response.ErrorListener error, RedirectHandler redirect) {
        CachedRequest cached = new CachedRequest();
        cached.mSuccessListener = new SuccessListenerProxy(success);
        cached.mErrorListener = new ErrorListenerProxy(error);
        PageRequest request = new PageRequest(params, cached.mSuccessListener, cached.mErrorListener, redirect);
        // The response is kept out of Volley's response cache, so every call reaches the network.
        request.setShouldCache(false);
        cached.mRequest = request;
        mRequests.put(params.mUrl, cached);
        Log.d(TAG, "newRequest: " + params.mUrl);
        mQueue.add(request);
    }

    /**
     * Cancels the requests in flight and forgets them.
     */
    public synchronized void clearCache() {
        for (CachedRequest cached : mRequests.values()) {
            // A cancelled Volley request delivers to neither listener.
            cached.mRequest.cancel();
        }
        mRequests.clear();
        // Also empties Volley's response cache, which newRequest itself never fills.
        mQueue.getCache().clear();
    }

    private String getUserAgent() {
        // The setting is read on every header build, so a change applies to the next request sent.
        return LocalString.getBrandedString(((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getStr(ESetting.HttpUserAgent));
    }

    private class PageRequest extends StringRequest {
        private final HttpRequestParams mParams;
        private final RedirectHandler mRedirectHandler;
        private volatile String mFinalUrl;

        PageRequest(HttpRequestParams params, Response.Listener<String> success, Response.ErrorListener error,
                RedirectHandler redirect) {
            super(Method.GET, params.mUrl, success, error);
            mParams = params;
            mRedirectHandler = redirect;
        }

        @Override
        public Priority getPriority() {
            return mParams.mPriority.getPriority();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // A copy, so the params' own map is left unchanged; the User-Agent put below replaces
            // any such header in the params.
            Map<String, String> headers = new HashMap<String, String>(mParams.mHeaders);
            headers.put("User-Agent", getUserAgent());
            // Cookies are looked up for the requested URL, not the final URL after a redirect.
            String cookies = CookieUtils.getCookies(getUrl());
            if (cookies != null) {
                headers.put("Cookie", cookies);
            }
            return headers;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Runs on the network thread after executeRequest, so mFinalUrl is already set when a
            // redirect happened.
            if (response.allHeaders != null) {
                for (Header header : response.allHeaders) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                        // one cookie with its attributes, stored whole in the shared cookie store
                        CookieManager.getInstance().setCookie(mFinalUrl != null ? mFinalUrl : getUrl(), header.getValue());
                    }
                }
            }
            return super.parseNetworkResponse(response);
        }

        @Override
        protected void deliverResponse(String response) {
            // The handler learns the new URL before the listener gets the page body.
            if (mFinalUrl != null && mRedirectHandler != null) {
                mRedirectHandler.urlUpdated(mFinalUrl);
            }
            super.deliverResponse(response);
        }
    }

    /**
     * HttpURLConnection stack that applies the HTTPS validation and notes where a request ended
     * up after the redirects that the connection followed.
     */
    private static class Stack extends HurlStack {
        /**
         * Per thread, because several network dispatcher threads share this stack; a request runs
         * from createConnection to the end of executeRequest on one thread.
         */
        private final ThreadLocal<HttpURLConnection> mConnection = new ThreadLocal<HttpURLConnection>();

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = super.createConnection(url);
            // Runs before the connection opens, so the check applies to the first handshake.
            BriaSslCertValidationManager.setVerifyHttpsCert(connection);
            mConnection.set(connection);
            return connection;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            HttpResponse response = super.executeRequest(request, additionalHeaders);
            HttpURLConnection connection = mConnection.get();
            // Cleared so that a later request on this thread never reads this connection.
            mConnection.remove();
            if (connection != null && request instanceof PageRequest) {
                String finalUrl = connection.getURL().toString();
                if (!finalUrl.equals(request.getUrl())) {
                    ((PageRequest) request).mFinalUrl = finalUrl;
                }
            }
            return response;
        }
    }
}
