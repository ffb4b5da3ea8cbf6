/*
 * Shows, inside the settings group, the portal page for the call management item the controller
 * holds. Each onStart reads that item, sets the toolbar title from the parallel KEYS and TITLES
 * arrays, and builds the URL from the portal base URL setting and the item key. The page is loaded
 * only when that URL differs from the last one loaded. No screen state is saved or restored.
 */
package com.lanvino.voip.ui.custom;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.good.gd.R;

import java.util.Arrays;

/**
 * Shows the portal page of the call management item opened last (do not disturb, forwarding,
 * ring my numbers, blocked numbers, 911 address): the portal base URL followed by the item's key.
 */
public class CustomWebViewScreen extends BaseScreen {

	/** The call management pages' keys, and their names as the settings rows that open them show them. */
	private static final String[] KEYS = { "call_management_DoNotDisturb", "call_management_CallForwarding", "call_management_RingMyNumbers",
			"call_management_BlockNumbers", "call_management_911" };
	/**
	 * Must keep the same length and order as KEYS, since a key's index selects its title.
	 */
	private static final int[] TITLES = { R.string.tDoNotDisturb, R.string.tForwardMyCalls, R.string.tRingMyNumbers,
			R.string.tBlockedNumbers, R.string.tE911Address };

	private final WebView mWebView;
	private String mUrl;

	public CustomWebViewScreen(MainActivity activity) {
		super(activity);
		mWebView = (WebView) getScreenLayout().findViewById(R.id.custom_webview_screen_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links followed in the page load in this WebView instead of
		// opening another app.
		mWebView.setWebViewClient(new WebViewClient());
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.custom_webview_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CustomWebViewScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	protected void onStart() {
		super.onStart();
		CallManagementItem item = getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents().getCallManagementItem();
		if (item == null) {
			return;
		}
		// indexOf gives -1 for an unknown key, and the title then falls back to the raw key.
		int page = Arrays.asList(KEYS).indexOf(item.getKey());
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(page >= 0 ? getMainActivity().getString(TITLES[page]) : item.getKey());
		String url = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.RogersPortalApiBaseURL)
				+ "/" + item.getKey();
		// Reloading only on a new URL keeps the page and its scroll position when the same item is
		// opened again.
		if (!url.equals(mUrl)) {
			mUrl = url;
			mWebView.loadUrl(url);
		}
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}
}
