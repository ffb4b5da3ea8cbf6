/*
 * Call log events relayed by CallLogUiCtrl, each from the log in use only: list, filter, missed
 * count and cursor refresh.
 */
package com.lanvino.voip.uicontroller.calllog;

import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface ICallLogUiCtrlObserver extends IUICtrlObserver {

	public void onLogListUpdated();

	public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType filterType);

	public void onMissedCallListUpdated(int missedCallCount);

	public void onCallLogCursorRefreshed();
}
