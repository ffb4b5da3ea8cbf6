/*
 * Actions for showing, reloading and clearing call management web pages; the activity arguments
 * give the screens to act on, and the item arguments pick which page to act on or to skip.
 */
package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.voip.ui.MainActivity;

/**
 * The web pages of the call management items, one web view each.
 */
public interface IWebViewUICtrlEvents extends IUICtrlEvents {

	public void showWebView(MainActivity activity, CallManagementItem item);

	public void refreshCallManagementWebView(CallManagementItem item);

	public void refreshAllCallManagementWebViewsExceptCurrent(CallManagementItem current);

	public void refreshAllCallManagementWebViews();

	public void clearWebViews(MainActivity activity);
}
