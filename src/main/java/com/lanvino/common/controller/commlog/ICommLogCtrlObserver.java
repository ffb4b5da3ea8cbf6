/*
 * Callbacks the call-log controllers send when the list changes, is reloaded, the new-missed count
 * changes, or the filter changes.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Call log events.
 */
public interface ICommLogCtrlObserver extends IRealCtrlObserver {

	void onLogListUpdated();

	void onCallLogCursorRefreshed();

	void onMissedCallListUpdated(int aMissedCallCount);

	void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType aFilterType);
}
