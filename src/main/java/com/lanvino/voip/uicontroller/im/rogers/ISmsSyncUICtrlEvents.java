/*
 * Declares the SMS sync UI states and the commands a screen can send to start, pause or query
 * syncing.
 */
package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.uicf.IUICtrlEvents;

public interface ISmsSyncUICtrlEvents extends IUICtrlEvents {

	public static enum ESmsSyncUIState {

		SmsSyncOff,
		SmsSync,
		SmsSyncFailed;

	}

	public void startSmsSync();

	public void pauseSmsSync();

	public boolean canRequestMoreMessages();

	public void onMainActStopped();
}
