package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IUICtrlObserver;

import java.util.Set;

public interface ISettingsUiObserver extends IUICtrlObserver {

	/**
	 * Gets the settings of the observed groups that changed.
	 */
	public void onSettingsChanged(Set<ESetting> changedSettings);
}
