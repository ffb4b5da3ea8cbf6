package com.lanvino.voip.ui.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.good.gd.R;

/**
 * Shows the web page of the extra "webview_url"; links open in the same view.
 */
public class WebViewActivity extends Activity {

	/**
	 * The activity class that the intents to the web view name.
	 */
	public static Class<? extends Activity> getIntentClass() {
		return WebViewActivity.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);

		WebView webView = (WebView) findViewById(R.id.webview_activity_webview);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("webview_url"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (BriaVoipService.Instance() != null && BriaVoipService.Instance().getUiController() != null)
			BriaVoipService.Instance().getUiController().setStartedActivity(IUIController.EBriaActivity.WEB, getIntent().getAction());
	}
}
