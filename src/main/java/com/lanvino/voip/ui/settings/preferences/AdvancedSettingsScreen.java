/*
 * Shows the advanced settings fragment in its container and adds one menu item, which asks that
 * fragment to reset its settings to the defaults.
 */
package com.lanvino.voip.ui.settings.preferences;

import android.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.good.gd.R;

/**
 * Hosts the advanced settings page while the screen is started; its menu resets them to the
 * defaults.
 */
public class AdvancedSettingsScreen extends AbstractSettingsScreen {

	public AdvancedSettingsScreen(MainActivity activity) {
		super(activity);
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tAdvancedSettings);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.advanced_settings_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AdvancedSettingsScreen;
	}

	@Override
	protected Fragment createFragment() {
		return new AdvancedSettingsPrefFragment();
	}

	@Override
	protected int getFragmentContainerId() {
		return R.id.advanced_settings_container;
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		// The item is added on each prepare, with the id that onOptionsItemSelected matches.
		menu.add(0, R.id.miResetToDefaults, 0, R.string.tResetToDefaults);
		return true;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		// getFragment() may be null, and then the item goes to the base class. The cast holds
		// because createFragment returns this type.
		if (item.getItemId() == R.id.miResetToDefaults && getFragment() != null) {
			((AdvancedSettingsPrefFragment) getFragment()).resetToDefaults();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
