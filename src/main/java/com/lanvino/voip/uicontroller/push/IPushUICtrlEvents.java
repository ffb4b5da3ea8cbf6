package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.uicf.IUICtrlEvents;

public interface IPushUICtrlEvents extends IUICtrlEvents {

	/**
	 * @return the saved registration id, or an empty string when none was saved for this app version
	 */
	public String getGcmRegistrationId(int appVersion);

	public void saveGcmRegistrationId(String regId, int appVersion);

	public void prepareAppShutdown();
}
