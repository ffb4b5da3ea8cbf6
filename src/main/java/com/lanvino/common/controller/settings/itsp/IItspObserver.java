/*
 * Settings observer that also gets each provider refresh outcome.
 */
package com.lanvino.common.controller.settings.itsp;

import com.lanvino.common.controller.settings.ISettingsCtrlObserver;

public interface IItspObserver extends ISettingsCtrlObserver {

	void onItspResult(EItspResult result);
}
