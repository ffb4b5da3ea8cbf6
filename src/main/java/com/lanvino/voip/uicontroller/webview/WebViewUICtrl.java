package com.lanvino.voip.uicontroller.webview;

import android.webkit.WebView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.good.gd.R;

/**
 * Opens the web page of a call management item (CustomWebViewScreen shows the item opened last)
 * and reloads or clears that page when its rules change or the user logs out.
 */
public class WebViewUICtrl extends SpecUICtrl<IUICtrlObserver, IWebViewUICtrlEvents, IUIStateEnum>
						   implements IUIBaseType.WebViewUI, IWebViewUICtrlEvents {

	private UIController mUiController;

	public WebViewUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUiController = uiCtrl;
	}

	@Override
	public IWebViewUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void showWebView(MainActivity activity, CallManagementItem item) {
		activity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CustomWebViewScreen);
	}

	@Override
	public void refreshCallManagementWebView(CallManagementItem item) {
		if (item == getShownItem())
			reloadShownPage();
	}

	@Override
	public void refreshAllCallManagementWebViewsExceptCurrent(CallManagementItem current) {
		if (current != getShownItem())
			reloadShownPage();
	}

	@Override
	public void refreshAllCallManagementWebViews() {
		reloadShownPage();
	}

	@Override
	public void clearWebViews(MainActivity activity) {
		WebView webView = getShownWebView();
		if (webView != null) {
			webView.clearHistory();
			webView.clearCache(true);
			webView.reload();
		}
	}

	/** The item whose page the web view screen shows. */
	private CallManagementItem getShownItem() {
		return mUiController.getCallManagementUICBase().getUICtrlEvents().getCallManagementItem();
	}

	private void reloadShownPage() {
		WebView webView = getShownWebView();
		if (webView != null)
			webView.reload();
	}

	/** The web view of the call management page, while its screen is showing; null otherwise. */
	private WebView getShownWebView() {
		MainActivity activity = mUiController.getMainActivity();
		if (activity == null || activity.getScreenManager() == null
				|| !activity.getScreenManager().isScreenShowing(EScreenContainer.DetailsScreen, EScreen.CustomWebViewScreen))
			return null;
		return (WebView) activity.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout()
				.findViewById(R.id.custom_webview_screen_webview);
	}
}
