/*
 * Places a PreferencesPrefFragment in the screen's container. The fragment reads each bound value
 * straight from the settings UI controller and collects the changes in an update transaction. Only
 * the custom colour preference is made clickable, and it opens the colour picker screen.
 */
package com.lanvino.voip.ui.settings.preferences;

import android.app.Fragment;
import android.preference.Preference;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.lanvino.voip.ui.settings.core.SettingsFragmentBase;
import com.good.gd.R;

import java.util.Map;

/**
 * Hosts the user preferences page (messaging, phone numbers, call forwarding, ringing, start on
 * boot, call heads, colours) while the screen is started.
 */
public class PreferencesScreen extends AbstractSettingsScreen {

	/**
	 * The preferences page: each preference edits the global setting of its GUI key; the changes
	 * are written in one transaction when the page stops.
	 */
	public static class PreferencesPrefFragment extends SettingsFragmentBase {

		/**
		 * Set only in onStop: created there before the base class stores the values, and null
		 * before the first stop.
		 */
		private SettingsCtrl.SettingsUpdateTransaction mTransaction;

		@Override
		protected int getPreferencesXmlResId() {
			return R.xml.preferences;
		}

		@Override
		protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
			return mSettingsUiCtrl.getGuiVisibilities();
		}

		@Override
		protected String getStringValue(Object settingsObject, String linkID) {
			// linkID is ignored; the GUI key's tag, cast to ESetting, selects the value.
			return mSettingsUiCtrl.getStr((ESetting) settingsObject);
		}

		@Override
		protected boolean getBoolValue(Object settingsObject, String linkID) {
			return mSettingsUiCtrl.getBool((ESetting) settingsObject);
		}

		@Override
		protected void setStringValue(Object settingsObject, String linkID, String value) {
			// Writes into the open transaction rather than into the settings directly, so these
			// setters work only while onStop runs.
			mTransaction.set((ESetting) settingsObject, value);
		}

		@Override
		protected void setBoolValue(Object settingsObject, String linkID, boolean value) {
			mTransaction.set((ESetting) settingsObject, value);
		}

		@Override
		protected void init() {
			setClickablePreferences(new int[] { R.string.CustomColor_PrefKey });
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			super.onPreferenceClick(preference);
			// Opening the colour picker returns true to mark the click as handled; any other key
			// returns false.
			if (preference.getKey().equals(getString(R.string.CustomColor_PrefKey))) {
				((MainActivity) getActivity()).getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ColorPickerScreen);
				return true;
			}
			return false;
		}

		@Override
		public void onStop() {
			// This must come before super.onStop(), whose storeValues calls the setters above;
			// without it they would use a null transaction. The commit follows, so all the changed
			// values are applied together.
			mTransaction = mSettingsUiCtrl.startUpdateTransaction();
			super.onStop();
			mTransaction.commitUpdates();
		}
	}

	public PreferencesScreen(MainActivity activity) {
		super(activity);
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tPreferences);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.preferences_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.PreferencesScreen;
	}

	@Override
	protected Fragment createFragment() {
		return new PreferencesPrefFragment();
	}

	@Override
	protected int getFragmentContainerId() {
		return R.id.preferences_container;
	}
}
