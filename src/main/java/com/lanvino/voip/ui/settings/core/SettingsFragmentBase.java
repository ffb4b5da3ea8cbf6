package com.lanvino.voip.ui.settings.core;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.InputType;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.util.BriaSendLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A preference page over a set of settings: each preference whose key is the pref name of a GUI
 * key edits the setting that the key tags. The page hides and locks preferences by the GUI
 * visibilities, shows the values when connected, and writes the values the user changed when it
 * stops.
 */
public abstract class SettingsFragmentBase extends PreferenceFragment implements Preference.OnPreferenceClickListener {

	private static final String TAG = SettingsFragmentBase.class.getSimpleName();

	protected IUIController mUiController;
	protected ISettingsUiCtrlActions mSettingsUiCtrl;

	/** Preference key to the setting it edits, in the page's order. */
	private final Map<String, Object> mBoundSettings = new LinkedHashMap<String, Object>();
	/** Preference to the group that holds it, so that a hidden one can be shown again. */
	private final Map<Preference, PreferenceGroup> mParents = new HashMap<Preference, PreferenceGroup>();
	/** Preference key to the value it showed when loaded. */
	private final Map<String, Object> mLoadedValues = new HashMap<String, Object>();

	protected abstract int getPreferencesXmlResId();

	/**
	 * @return the visibilities of the GUI keys of the page, or null when there are none
	 */
	protected abstract Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities();

	protected abstract String getStringValue(Object settingsObject, String linkID);

	protected abstract boolean getBoolValue(Object settingsObject, String linkID);

	protected abstract void setStringValue(Object settingsObject, String linkID, String value);

	protected abstract void setBoolValue(Object settingsObject, String linkID, boolean value);

	/**
	 * Looks up the page's preferences, once they are inflated.
	 */
	protected abstract void init();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getPreferencesXmlResId());
		init();
		onConnected(((MainActivity) getActivity()).getUIController());
	}

	/**
	 * Binds the page to the settings: hides and locks by visibility, then shows the values.
	 */
	protected void onConnected(IUIController controller) {
		mUiController = controller;
		mSettingsUiCtrl = controller.getSettingsUICBase().getUICtrlEvents();
		mBoundSettings.clear();
		mParents.clear();
		bind(getPreferenceScreen());

		Map<IGuiKey, EGuiVisibility> visibilities = getPreferenceVisibilities();
		if (visibilities != null) {
			for (Map.Entry<IGuiKey, EGuiVisibility> entry : visibilities.entrySet()) {
				if (entry.getKey() == null || entry.getKey().getPrefName() == null) {
					continue;
				}
				Preference pref = findPreference(entry.getKey().getPrefName());
				if (pref == null) {
					continue;
				}
				if (entry.getValue() == EGuiVisibility.Hidden) {
					hidePreference(pref);
				} else if (entry.getValue() == EGuiVisibility.Readonly) {
					pref.setEnabled(false);
				}
			}
		}
		updateValues();
	}

	private void bind(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			mParents.put(pref, group);
			if (pref.getKey() != null) {
				IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(pref.getKey());
				if (guiKey != null && guiKey.getTag() != null && !(pref instanceof PreferenceGroup)) {
					mBoundSettings.put(pref.getKey(), guiKey.getTag());
				}
			}
			if (pref instanceof PreferenceGroup) {
				bind((PreferenceGroup) pref);
			}
		}
	}

	/**
	 * Shows the current value of each bound preference.
	 */
	protected void updateValues() {
		mLoadedValues.clear();
		for (Map.Entry<String, Object> entry : mBoundSettings.entrySet()) {
			Preference pref = findBound(entry.getKey());
			if (pref instanceof CheckBoxPreference) {
				boolean value = getBoolValue(entry.getValue(), entry.getKey());
				((CheckBoxPreference) pref).setChecked(value);
				mLoadedValues.put(entry.getKey(), value);
			} else if (pref instanceof EditTextPreference) {
				String value = getStringValue(entry.getValue(), entry.getKey());
				EditTextPreference editPref = (EditTextPreference) pref;
				editPref.setText(value);
				int variation = editPref.getEditText().getInputType() & InputType.TYPE_MASK_VARIATION;
				if (variation != InputType.TYPE_TEXT_VARIATION_PASSWORD && variation != InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
					editPref.setSummary(value);
				}
				mLoadedValues.put(entry.getKey(), value);
			} else if (pref instanceof ListPreference) {
				String value = getStringValue(entry.getValue(), entry.getKey());
				((ListPreference) pref).setValue(value);
				pref.setSummary(((ListPreference) pref).getEntry());
				mLoadedValues.put(entry.getKey(), value);
			}
		}
	}

	/**
	 * Writes the values that the user changed on an enabled preference.
	 */
	protected void storeValues() {
		for (Map.Entry<String, Object> entry : mBoundSettings.entrySet()) {
			Preference pref = findBound(entry.getKey());
			Object loaded = mLoadedValues.get(entry.getKey());
			if (pref == null || !pref.isEnabled() || loaded == null) {
				continue;
			}
			if (pref instanceof CheckBoxPreference) {
				boolean value = ((CheckBoxPreference) pref).isChecked();
				if (!loaded.equals(value)) {
					setBoolValue(entry.getValue(), entry.getKey(), value);
					mLoadedValues.put(entry.getKey(), value);
				}
			} else if (pref instanceof EditTextPreference || pref instanceof ListPreference) {
				String value = pref instanceof EditTextPreference ? ((EditTextPreference) pref).getText() : ((ListPreference) pref).getValue();
				if (value != null && !loaded.equals(value)) {
					setStringValue(entry.getValue(), entry.getKey(), value);
					mLoadedValues.put(entry.getKey(), value);
				}
			}
		}
	}

	/**
	 * @return the bound preference of the key while it is shown, or null
	 */
	private Preference findBound(String key) {
		for (Map.Entry<Preference, PreferenceGroup> entry : mParents.entrySet()) {
			if (key.equals(entry.getKey().getKey())) {
				return entry.getValue().findPreference(key) == entry.getKey() ? entry.getKey() : null;
			}
		}
		return null;
	}

	@Override
	public void onStop() {
		if (mSettingsUiCtrl != null) {
			storeValues();
		}
		super.onStop();
	}

	/**
	 * @return the settings that the page's preferences edit
	 */
	protected Set<Object> getAllSettings() {
		return new HashSet<Object>(mBoundSettings.values());
	}

	protected void hidePreference(Preference pref) {
		PreferenceGroup parent = mParents.get(pref);
		if (parent != null) {
			parent.removePreference(pref);
		}
	}

	/**
	 * Shows a hidden preference again, and enables it.
	 */
	protected void EnablePreference(Preference pref) {
		PreferenceGroup parent = mParents.get(pref);
		if (parent != null && parent.findPreference(pref.getKey()) == null) {
			parent.addPreference(pref);
		}
		pref.setEnabled(true);
	}

	protected void setClickablePreferences(int[] prefKeyIds) {
		for (int prefKeyId : prefKeyIds) {
			Preference pref = findPreference(getText(prefKeyId));
			if (pref != null) {
				pref.setOnPreferenceClickListener(this);
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Log.d(TAG, "onPreferenceClick " + preference.getKey());
		return false;
	}

	/**
	 * Hands the log sender to the status bar controller, which reports its result.
	 */
	protected void setBriaSendLog(BriaSendLog sendLog) {
		mUiController.getStatusBarUICBase().getUICtrlEvents().setBriaSendLog(sendLog);
	}
}
