package com.lanvino.common.ui.webview;

import com.lanvino.common.util.http.HttpRequestParams;

/**
 * Told by WebView how its pages load, and asked what to do with links, errors and HTTP
 * authentication.
 */
public interface IWebViewListener {
    public void onPageLoadProgress(int progress);

    public void onPageStarted(String url);

    public void onPageFinished(String url, String title);

    /**
     * @return true when the listener showed the error itself, false for the default error page.
     */
    public boolean onPageError();

    /**
     * @return the parameters of the request to retry with credentials, or null to give up.
     */
    public HttpRequestParams handleHTTPAuth(String url);

    /**
     * @return true when the listener handled the URL, so the web view doesn't load it.
     */
    public boolean shouldOverrideUrlLoading(String url);

    public void onRedirect(String url);
}
