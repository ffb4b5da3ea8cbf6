/*
 * Callbacks for the stages of an SMS sync: started, paused, failed or succeeded.
 */
package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface ISmsSyncUICtrlObserver extends IUICtrlObserver {

	public void onSmsSyncStarted();

	public void onSmsSyncPaused();

	public void onSmsSyncFailed();

	public void onSmsSyncSucceeded();
}
