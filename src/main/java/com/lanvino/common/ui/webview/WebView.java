package com.lanvino.common.ui.webview;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.http.HttpRequestParams;

import java.util.Locale;

/**
 * Web view of the application's own pages: http(s) pages are fetched through WebViewClient (the
 * HTTP request manager, with its authentication and certificate rules); the load events go to
 * the IWebViewListener.
 */
public class WebView extends android.webkit.WebView {

    private final WebViewClient mClient;
    private IWebViewListener mListener;
    private boolean mDestroyed = false;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClient = new WebViewClient(null, this, context);
        setWebViewClient(mClient);
    }

    public void setController(IController controller) {
        mClient.setController(controller);
    }

    public void setWebViewListener(IWebViewListener listener) {
        mListener = listener;
    }

    /**
     * http(s) URLs are requested through the client, the rest are loaded by the view itself.
     */
    @Override
    public void loadUrl(String url) {
        if (url != null && url.toLowerCase(Locale.US).startsWith("http")) {
            mClient.refreshUrl(url);
        } else {
            super.loadUrl(url);
        }
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mClient.destroy();
        super.destroy();
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public boolean shouldOverrideUrlLoading(String url) {
        return mListener != null && mListener.shouldOverrideUrlLoading(url);
    }

    public void fireOnPageStarted(String url) {
        if (mListener != null) {
            mListener.onPageStarted(url);
        }
    }

    public void fireOnPageFinished(String url, String title) {
        if (mListener != null) {
            mListener.onPageFinished(url, title);
        }
    }

    public void fireOnPageLoadProgress(int progress) {
        if (mListener != null) {
            mListener.onPageLoadProgress(progress);
        }
    }

    /**
     * @return true when the listener showed the error itself.
     */
    public boolean fireOnPageError() {
        return mListener != null && mListener.onPageError();
    }

    public HttpRequestParams handleHTTPAuth(String url) {
        return mListener == null ? null : mListener.handleHTTPAuth(url);
    }

    public void onUrlRedirect(String url) {
        if (mListener != null) {
            mListener.onRedirect(url);
        }
    }
}
