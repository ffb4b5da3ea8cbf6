/*
 * Declares what the settings controller offers beyond the typed reads inherited from
 * ISettings<ESetting>: observer registration, lookup of settings by group, feature checks, account
 * templates, branding and GUI visibility, defaults and reset, and update transactions. Callers
 * such as SnapshotCommand reach it by casting the settings controller's events object and must
 * handle a null result. The one-argument getBool(ESetting) they call is not declared here, so it
 * comes from the parent interface.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;

public interface ISettingsCtrlActions extends ISettings<ESetting> {

	/**
	 * Setting observers are attached together with the groups they cover, while controller-level
	 * observers use the one-argument overload and are removed with detachObserver.
	 */
	void attachObserver(ISettingsObserver observer, ESettingGroup... settings);


	void attachObserver(ISettingsCtrlObserver observer);


	void detachObserver(ISettingsCtrlObserver observer);

	public ESetting[] getSettings();

	public ESetting[] getSettingsByGroup(ESettingGroup grp); 
	public boolean checkAppFeature(ESetting setting) ;

	public boolean areSimplifiedServiceMessagesEnabled();
	public boolean callRecordingEnabled();
	public boolean genbandEnabled();

	public boolean isPrefixCallingEnabled();

	public void refreshItsp();

	public AccTemplate getProvisionedTemplate(EAccountType type);

	public AccTemplate getGenericTemplate(EAccountType type);

	public AccTemplate getAccountTemplate(Account account);

	public List<AccTemplate> getAccountTemplates();

	public List<AccTemplate> getAccountTemplates(EAccountType type, EAccTemplateType typeFilter);

	public List<AccTemplate> getAccountTemplates(EAccTemplateType... typeFilter);

	public Branding getBranding();

	public ISettingsReader<ESetting> getDefaultValues();

	public Account getBroadWorksAccount() throws BroadWorksException;

	public boolean isBroadworksEnabled();

	public boolean ldapEnabled();
	
	public boolean isCallParkEnabled();
	
    public boolean isCallbackEnabled();
    
    public boolean isPullCallEnabled();

	public boolean remoteDebugEnabled();

	public void initializeGuiKeys(IGuiKeyMap guiKeyMap);

	/**
	 * The list names settings kept out of the reset; the default values themselves are readable
	 * through getDefaultValues.
	 */
	public void resetToDefaults(List<ESetting> except);

	public boolean isItspRefreshed();

	public void scheduleItspRefresh();

	EGuiVisibility getGuiVisibility(IGuiKey guiKey);

	EGuiVisibility getGuiVisibility(int keyResId);

	EGuiVisibility getGuiVisibility(String keyString);

	public void setUser(String username);

	public SettingsUpgradeManager getSettingsUpgradeManager();
	
	/**
	 * Unlike the inherited reads by ESetting, these two take a string key plus an ESetting
	 * parameter named as the default.
	 */
	public String getStr(String pKey, ESetting pDefValue);
	
	public boolean getBool(String pKey, ESetting pDefValue);
	
	public SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();
}
