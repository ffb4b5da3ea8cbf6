package com.lanvino.voip.ui.settings.screen;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.SettingsScreen;

/**
 * The former More tab: the settings hub under its older screen id.
 */
@Deprecated
public class MainMoreScreen extends SettingsScreen {

	public MainMoreScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.MainMoreScreen;
	}
}
