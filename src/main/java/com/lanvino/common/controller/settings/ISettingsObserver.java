/*
 * Observer interface whose single callback receives the set of changed global settings.
 */
package com.lanvino.common.controller.settings;

import java.util.Set;

public interface ISettingsObserver extends ISettingsCtrlObserver {

	void onSettingsChanged(Set<ESetting> changedSettings);
}
