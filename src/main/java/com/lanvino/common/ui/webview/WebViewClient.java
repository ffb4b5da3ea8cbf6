/*
 * Routes page loads for an app WebView: http(s) navigation is intercepted and fetched through the
 * shared HttpRequestManager, whose success, error and redirect listeners pass results back to the
 * hosting WebView through loadDataWithBaseURL. Links with other schemes go to the system as
 * ACTION_VIEW intents. Failures converge on showErrorPage: lost connectivity, load errors,
 * rejected SSL certificates, empty responses and failed 4xx retries. showErrorPage lets the
 * WebView handle the error first, and otherwise renders an asset template or an inline fallback
 * page. refreshUrl, destroy and navigation all dereference the controller, so it must come from
 * the constructor or setController before they run.
 */
package com.lanvino.common.ui.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.CustomX509TrustManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.common.util.http.RedirectHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Locale;

public class WebViewClient extends android.webkit.WebViewClient {
	private IController mController;
	/**
	 * Read once from the VerifyHttpsCert setting; it stays null until a controller is supplied and
	 * is only re-read by setController.
	 */
	private Boolean           mVerifySsl;
	private Context           mContext;
	private WebView mWebView;	
	/**
	 * Set only when showErrorPage renders its own page, and cleared by a successful response or a
	 * new intercepted navigation; onPageFinished checks it.
	 */
	private boolean mShowingErrorPage = false;
	/**
	 * Substituted for ${PAGE_TITLE} in the asset error template.
	 */
	private String  mPageTitle = "";
	/**
	 * Last URL requested; showErrorPage uses it as the retry target when the WebView has no URL.
	 */
	private String mUrl;
	
	public WebViewClient( IController aController, WebView aWebView, Context aContext ) {
		mController = aController;
		mContext = aContext;
		mWebView = aWebView;
		
	    if( mController != null ) {
			mVerifySsl = ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.VerifyHttpsCert);
	    }
	}

	public void setController( IController aController ) {
		mController = aController;
		mVerifySsl = ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.VerifyHttpsCert);
	}

	public void setPageTitle(String aTitle)
	{
		mPageTitle = aTitle;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void refreshUrl(String aUrl) {
		mUrl = aUrl;
		
        //See if there's currently a request for this URL
        HttpRequestManager.CachedRequest cr = HttpRequestManager.getInstance(mController).cachedStringRequest(aUrl);
        // A request still in flight for the same URL is reused, so two quick refreshes send one
        // GET; a new one goes out only when none is cached or the cached one already delivered.
        if( cr == null || cr.mRequest == null || cr.mRequest.hasHadResponseDelivered() ) {
			HttpRequestManager.getInstance(mController).newRequest(
					HttpRequestManager.newGetParams(aUrl, ERequestPriority.UIForeground),
	        		SuccessListener(aUrl), ErrorListener(aUrl), RedirectListener() );
        }
	}
	
	/**
	 * Detaches this client's callbacks from a pending request for mUrl so a late response cannot
	 * reach a torn-down WebView; the request itself keeps running.
	 */
	public void destroy() {
        //See if there's currently a request for this URL
        HttpRequestManager.CachedRequest cr = HttpRequestManager.getInstance(mController).cachedStringRequest(mUrl);
        if( cr != null && cr.mRequest != null ) {
        	cr.mSuccessListener.setListener(null);
        	cr.mErrorListener.setListener(null);
        }
	}	
	
	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String aUrl) {
		boolean
			bRet = mWebView.shouldOverrideUrlLoading(aUrl);
		if( bRet ) // The hosting WebView handled the URL itself
			return bRet;
		if( aUrl == null )
			return false;
		
		// If it's not http/https/file, hand it to the system
		Uri uriUrl = Uri.parse(aUrl);
		// Scheme is lowercased before matching, so "HTTPS" passes, while "mailto" or "tel" starts
		// with neither prefix and goes to the system.
		if( !uriUrl.getScheme().toLowerCase(Locale.getDefault()).startsWith("http") && 
			!uriUrl.getScheme().toLowerCase(Locale.getDefault()).startsWith("file") ) 
		{
			Intent i = new Intent(Intent.ACTION_VIEW, uriUrl);
			try {
				mContext.startActivity(i);
			} catch( ActivityNotFoundException e ) {
				Log.e("CustomWebViewClient", "No app can open link!", e);
			}
			// True even when no app could open the link, so the WebView never tries to load it
			// itself.
			return true;
		}
		
		// Verify connection has not gone away - if it has show our custom error page
		mUrl = aUrl;
		// A null connection type means no network, so the error page is shown without sending a
		// request.
		if( ((INetworkCtrlEvents)mController.getNetworkCtrl().getEvents()).getConnectivityCtrl().getConnectionType() == null ) {
			showErrorPage(view);
			return true;
		}
		
		// Reports early progress before the request is queued, since the page itself only arrives
		// later through SuccessListener.
		mWebView.fireOnPageLoadProgress(15);
        // Load http(s) pages through our own HTTP request manager
        if( uriUrl.getScheme().toLowerCase(Locale.getDefault()).startsWith("http") ) {

        	HttpRequestManager.getInstance(mController).newRequest(
        		HttpRequestManager.newGetParams(mUrl, ERequestPriority.UIForeground),
        		SuccessListener(aUrl), ErrorListener(aUrl), RedirectListener() );

        }
        else mWebView.loadUrl(mUrl);
        // Cleared on every handled http or file navigation, so the next onPageFinished is reported
        // normally.
        mShowingErrorPage = false;
        return true;
    } 

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
    	Log.d("CustomWebViewClient", "Page Started: url: " + url);
    	mWebView.fireOnPageStarted(url);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
    	showErrorPage( view );
    }
    
    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
    	Log.d("CustomWebViewClient", "Page Finished: url: " + url);
    	// While the error page is up, its finish is not reported as a normal page load.
    	if( !mShowingErrorPage )
    		mWebView.fireOnPageFinished(url, view.getTitle());
    }
    
    @Override
    public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {    	
    	Log.d("CustomWebViewClient", "onReceivedSslError 1");
    	boolean bProceed = true;
    	if( mVerifySsl ) {
    		bProceed = false;
    		Log.d("CustomWebViewClient", "onReceivedSslError 2");
    		// With verification on, only SSL_UNTRUSTED errors can still pass, and only when the
    		// certificate matches locally held keys; any other primary error cancels the load and
    		// shows the error page.
    		if( SslError.SSL_UNTRUSTED == error.getPrimaryError() ) {
    			Log.d("CustomWebViewClient", "onReceivedSslError 3");
    			bProceed = CustomX509TrustManager.serverCertMatchedLocalKeys(error.getCertificate());
    			if( bProceed ) {
    				Log.d("CustomWebViewClient", "onReceivedSslError 4");
    			}
    		}
    	}

    	if( !bProceed ) {
    		handler.cancel();
    		showErrorPage(view);
    	}
    	else handler.proceed();
    }
    
    //---------------------------------
    // Helpers
    //
    
    /*
     * Read the contents of an input stream into a single string.
     */
    private String readStreamToString(InputStream aIn) throws Exception {
    	String sRet = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(aIn));
		StringBuilder out = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			out.append(line);
		}
		aIn.close();
		sRet = out.toString();
		return sRet;
    }    
    
    /*
     * Loads a custom error page
     */
    public void showErrorPage( android.webkit.WebView aWebView ) {
		// A true return means the WebView dealt with the error itself, so no page is rendered
		// here.
		if( !mWebView.fireOnPageError() ) {
			Log.d("CustomWebViewClient", "Displaying custom WebView error page");
			mShowingErrorPage = true;
			String sUrl = null;
			// Inline fallback, used with a null base URL when the asset template cannot be read.
			String sData = "<html><body>Could not access url: " + TextUtils.htmlEncode(String.valueOf(aWebView.getUrl())) + "<br><a href=\"" + TextUtils.htmlEncode(String.valueOf(aWebView.getUrl())) + "\">RETRY</a></body></html>";
			try {
				InputStream in = aWebView.getContext().getResources().getAssets().open("customwebview/AndroidBRIAClientErrorPage.html");
				sData = readStreamToString(in);
				sData = sData.replace("${PAGE_TITLE}", mPageTitle);
				// The retry link prefers the WebView's current URL and falls back to mUrl.
				if( aWebView != null && aWebView.getUrl() != null ) {
					sData = sData.replace("${RETRY_URL}", TextUtils.htmlEncode(aWebView.getUrl()));
				}
				else sData = sData.replace("${RETRY_URL}", TextUtils.htmlEncode(mUrl));
				// Set only after the template loads, so its relative resources resolve from the
				// customwebview asset folder.
				sUrl = "file:///android_asset/customwebview/";
			}
			catch( Exception e ) {
				Log.e("CustomWebViewClient", "Cannot retrieve error page, exception: " + e.getMessage());
			}
			// The WebView's current URL is passed as the history URL.
			aWebView.loadDataWithBaseURL(sUrl, sData, "text/html", "utf-8", aWebView.getUrl());
		}
    }
	//---------------------------------
	// Inner listener classes
	//

	/*
   	 * Shows the error page when the authenticated retry fails.
   	 */
    private Response.ErrorListener AuthErrorListener() {  
        return new Response.ErrorListener() {  
            @Override  
            public void onErrorResponse(VolleyError error) {  
        		// Used only for the credentialed retry, so a second failure shows the error page
        		// instead of asking for credentials again.
        		if( !mWebView.isDestroyed() ) 
        			showErrorPage(mWebView);
            }  
          };  
    } 
    
    /*
     * Listens for a success request to refreshUrl. We must return the page data
     * to the WebView.
     */
    private Response.Listener<String> SuccessListener( final String aUrl ) {
    	return new Response.Listener<String>() {
    		// Captures this request's URL, shadowing the outer mUrl, so a response to an older
    		// request loads with its own base URL.
    		private String mUrl = aUrl;
    		@Override
    		public void onResponse(String response) {
    			// An empty body counts as a failure and shows the error page.
    			if( !TextUtils.isEmpty(response) ) {
    				if( !mWebView.isDestroyed() ) 
    					mWebView.loadDataWithBaseURL(mUrl, response, "text/html", "UTF-8", mUrl);
    				mShowingErrorPage = false;
    			}
    			else showErrorPage(mWebView);
    		}
    	};
    }

    /*
     * Listens for error request to refreshUrl. On a 4xx response the WebView is asked
     * for authentication parameters and the request is retried with them.
     */
    private Response.ErrorListener ErrorListener( final String aUrl ) {  
        return new Response.ErrorListener() {
        	private String mUrl = aUrl;
            @Override  
            public void onErrorResponse(VolleyError error) {  
            	// Integer division groups by status class: 401/100 and 404/100 both give 4, the
            	// same as 400/100, so any 4xx is retried; a 503 gives 5 and falls through to the
            	// error page.
            	if( error.networkResponse != null && error.networkResponse.statusCode/100 == HttpURLConnection.HTTP_BAD_REQUEST/100 ) {  
        			// Returns credentialed request parameters, or null when none are available.
        			HttpRequestParams newParams = mWebView.handleHTTPAuth(mUrl);
        			if( newParams != null ) {
        	        	HttpRequestManager.getInstance(mController).newRequest(
        	        		newParams,
        	        		SuccessListener(aUrl), AuthErrorListener(), RedirectListener() );
        			}
        			else if( !mWebView.isDestroyed() ) {
        				showErrorPage(mWebView);
        			}
            	} else if( !mWebView.isDestroyed() ) {
        			showErrorPage(mWebView);
            	}
            }  
        };  
    }

    /*
     * Listens for redirected URLs.
     */
    private RedirectHandler RedirectListener() {  
        return new RedirectHandler() {  
            @Override  
            public void urlUpdated(String aNewUrl) {  
            	// Redirect targets are passed to the WebView only while it is still alive.
            	if( !mWebView.isDestroyed() )
            		mWebView.onUrlRedirect(aNewUrl);
            }  
            };  
    } 
}
