/*
 * Adds to the generic settings interface keyed by ESetting: observers registered per setting
 * group, defaults and reset, batched updates, account templates and GUI key visibilities. The keys
 * that getGuiKeyMap and the visibility methods work with come from an IGuiKeyMap such as
 * GuiKeyMap. Observers attached here receive only changes in the groups they named.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;
import java.util.Map;

/**
 * The settings as the screens see them: typed reads and writes, the feature checks, the branding's
 * GUI keys and their visibilities.
 */
public interface ISettingsUiCtrlActions extends IUICtrlEvents, ISettings<ESetting> {

	/**
	 * The observer hears of changes of the settings in the given groups.
	 */
	public void attachObserver(ISettingsUiObserver observer, ESettingGroup... groups);

	public void detachObserver(ISettingsUiObserver observer);

	public ISettingsReader<ESetting> getDefaultValues();

	/**
	 * Resets only the listed settings, and leaves the others as they are.
	 */
	public void resetToDefaults(List<ESetting> settings);

	public ESetting[] getSettingsByGroup(ESettingGroup group);

	/**
	 * Returns a SettingsCtrl transaction for grouping several writes into one update.
	 */
	public SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();

	public boolean checkAppFeature(ESetting feature);

	public boolean genbandEnabled();

	public boolean broadWorksEnabled();

	public boolean ldapEnabled();

	public boolean prefixCallingEnabled();

	public boolean remoteDebugEnabled();

	public boolean areSimplifiedServiceMessagesEnabled();

	/**
	 * The only method here with a checked exception, so callers must catch it or declare it.
	 */
	public Account getBroadWorksAccount() throws BroadWorksException;

	public AccTemplate getGenericTemplate(EAccountType type);

	public List<AccTemplate> getAccountTemplates();

	public IGuiKeyMap getGuiKeyMap();

	public EGuiVisibility getGuiVisibility(IGuiKey key);

	/**
	 * The map is keyed by IGuiKey objects. With GuiKeyMap keys, which do not override equals, a
	 * lookup must use the instances the key map hands out.
	 */
	public Map<IGuiKey, EGuiVisibility> getGuiVisibilities();

	/**
	 * Callers pass the same key instances held by the key map. A copied key with an equal name
	 * would not match.
	 */
	public void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> visibilities);
}
