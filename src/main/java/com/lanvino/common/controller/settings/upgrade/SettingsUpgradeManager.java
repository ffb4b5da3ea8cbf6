package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Brings stored settings up to the current revision (ESetting.getSettingsVersion,
 * EAccSetting.getAccSettingsVersion) and applies what the branding forces. The stored revisions
 * and build revision are read when the manager is created; with nothing stored, the current
 * revisions count as found.
 */
public class SettingsUpgradeManager {

	private final Branding mBranding;
	private final int mOldSettingsRevision;
	private final int mOldAccSettingsRevision;
	private final boolean mNewBuildRevision;

	public SettingsUpgradeManager(Context context, Branding branding) {
		mBranding = branding;
		mOldSettingsRevision = readStoredInt(ESetting.SettingsRevision, ESetting.getSettingsVersion());
		mOldAccSettingsRevision = readStoredInt(ESetting.AccSettingsRevision, EAccSetting.getAccSettingsVersion());
		ArrayList<String> build = SettingsPersister.isPersisted(ESetting.BuildRevision)
				? SettingsPersister.readRaw(ESetting.BuildRevision) : new ArrayList<String>();
		mNewBuildRevision = build.isEmpty() || !build.get(0).equals(Utils.getRevision());
	}

	private static int readStoredInt(ESetting setting, int fallback) {
		if (!SettingsPersister.isPersisted(setting))
			return fallback;
		ArrayList<String> data = SettingsPersister.readRaw(setting);
		return data.isEmpty() ? fallback : Integer.parseInt(data.get(0));
	}

	public int getOldSettingsRevision() {
		return mOldSettingsRevision;
	}

	public int getOldAccSettingsRevision() {
		return mOldAccSettingsRevision;
	}

	public int getNewSettingsRevision() {
		return ESetting.getSettingsVersion();
	}

	public int getNewAccSettingsRevision() {
		return EAccSetting.getAccSettingsVersion();
	}

	/**
	 * True when the stored build revision differs from this build's, or none is stored.
	 */
	public boolean isNewBuildRevision() {
		return mNewBuildRevision;
	}

	/**
	 * Rewrites the raw stored strings of a setting of an older revision, returning true when it
	 * changed them. Revision 1 is the first, so no stored data needs rewriting yet.
	 */
	public boolean upgradeSettingOnRead(ESetting setting, ArrayList<String> data) {
		return false;
	}

	public void upgradeSettings(ISettings<ESetting> updates) {
		updates.set(ESetting.SettingsRevision, getNewSettingsRevision());
	}

	public void upgradeAccounts(ISettings<ESetting> updates) {
		updates.set(ESetting.AccSettingsRevision, getNewAccSettingsRevision());
	}

	/**
	 * Branding values marked forced replace whatever is stored.
	 */
	public void applyForcedSettingValuesFromBranding(ISettings<ESetting> updates) {
		for (ESetting setting : mBranding.getForcedSettings())
			updates.set(setting, mBranding.getSettingValue(setting).clone());
	}

	public void addMissingAccSettingDefaultValuesFromBranding(ISettings<ESetting> updates) {
		addMissingAccSettingDefaultValuesFromBranding(updates, false);
	}

	/**
	 * Gives each stored account the settings it lacks, with the values of its type's generic
	 * template. Without force this runs only for accounts stored by an older revision.
	 */
	public void addMissingAccSettingDefaultValuesFromBranding(ISettings<ESetting> settings, boolean force) {
		if (!force && mOldAccSettingsRevision >= getNewAccSettingsRevision())
			return;

		for (int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++) {
			ESetting slot = ESetting.valueOf("Account" + i);
			EnumMap<EAccSetting, SimpleSettingValue> account = readAccount(settings, slot);
			if (account == null)
				continue;

			AccTemplate generic = mBranding.getGenericTemplate(accountType(account));
			boolean changed = false;
			for (EAccSetting setting : EAccSetting.values()) {
				if (!account.containsKey(setting)) {
					account.put(setting, generic.getSettingValue(setting).clone());
					changed = true;
				}
			}
			if (changed)
				settings.set(slot, account);
		}
	}

	/**
	 * Settings the branding forces in a generic template replace those of every account of its
	 * type.
	 */
	public void applyForcedAccountSettingValuesFormBranding(ISettings<ESetting> updates) {
		for (int i = 0; i < updates.getInt(ESetting.MaxAccounts); i++) {
			ESetting slot = ESetting.valueOf("Account" + i);
			EnumMap<EAccSetting, SimpleSettingValue> account = readAccount(updates, slot);
			if (account == null)
				continue;

			AccTemplate generic = mBranding.getGenericTemplate(accountType(account));
			if (generic.getForcedSettings().isEmpty())
				continue;

			for (EAccSetting setting : generic.getForcedSettings())
				account.put(setting, generic.getSettingValue(setting).clone());
			updates.set(slot, account);
		}
	}

	@SuppressWarnings("unchecked")
	private static EnumMap<EAccSetting, SimpleSettingValue> readAccount(ISettings<ESetting> settings, ESetting slot) {
		SettingValue value = settings.getSettingValue(slot);
		return value == null ? null : (EnumMap<EAccSetting, SimpleSettingValue>) value.convert(null, (Type[]) null);
	}

	private static EAccountType accountType(Map<EAccSetting, SimpleSettingValue> account) {
		SimpleSettingValue type = account.get(EAccSetting.Type);
		return type == null ? EAccountType.Sip : (EAccountType) type.convert(EAccountType.Sip, EAccountType.class);
	}
}
