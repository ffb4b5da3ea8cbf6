package com.lanvino.voip.ui.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.lanvino.common.util.Log;

import java.net.URL;

/**
 * What the onboarding page's scripts reach as "AndroidLink": opening a link in the browser,
 * outside the onboarding view. A relative link is taken against the onboarding page's address.
 */
public class JavaScriptInterface {

	private static final String LOG_TAG = JavaScriptInterface.class.getSimpleName();

	private Context mContext;
	private String mPageUrl;

	public JavaScriptInterface(Context context, String pageUrl) {
		mContext = context;
		mPageUrl = pageUrl;
	}

	@JavascriptInterface
	public void openLink(String link) {
		String url = link;
		try {
			url = new URL(new URL(mPageUrl), link).toString();
		} catch (Exception e) {
			Log.d(LOG_TAG, "openLink: " + link + " kept as it is: " + e.getMessage());
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "No app can open link!", e);
		}
	}
}
