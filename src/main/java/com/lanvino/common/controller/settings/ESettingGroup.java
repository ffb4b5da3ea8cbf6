/*
 * Defines the tree of setting groups: each constant names its parent, or null for a top-level
 * group, and isSubgroupOf walks that parent chain. Seven constants are top-level and the rest sit
 * directly under GlobalSettings or AppStorage, so the tree is at most two levels deep. Every
 * constant gets SettingsPersister.DefaultPersister in the constructor, and no member here changes
 * it.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.persister.ISettingsPersister;
import com.lanvino.common.controller.settings.persister.SettingsPersister;

public enum ESettingGroup {
	// @formatter:off
    AppFeatures(null),
	GlobalSettings(null),
	
	/**
	 * Groups from here to CollaborationSettings are children of GlobalSettings, so
	 * isSubgroupOf(GlobalSettings) is true for each of them.
	 */
	LicenseSettings(GlobalSettings),
	ProvisioningSettings(GlobalSettings),
	ItspSettings(GlobalSettings),
	HelpSettings(GlobalSettings),
    EulaSettings(GlobalSettings),
	SipExtSettings(GlobalSettings),
	HttpSettings(GlobalSettings),
	AccountsSettings(GlobalSettings),
	MiscSettings(GlobalSettings),
	CallSettings(GlobalSettings),
	MessagingSettings(GlobalSettings),
	CustomColorsSettings(GlobalSettings),
	OtherSettings(GlobalSettings),
	OnboardingSettings(GlobalSettings),
	TravStrategySettings(GlobalSettings),
	MediaSettings(GlobalSettings),
	AudioCodecSettings(GlobalSettings),
	VideoCodecSettings(GlobalSettings),
	AccountRegIssues(GlobalSettings),
	SipSettings(GlobalSettings),
	LoggingSettings(GlobalSettings),
	VideoSettings(GlobalSettings),
	NotificationSettings(GlobalSettings),
	LdapSettings(GlobalSettings),
	CallForwarding(GlobalSettings),
	General(GlobalSettings),
	NabSyncSettings(GlobalSettings),
	SocialMediaShareSettings(GlobalSettings),
	RemoteDebuging(GlobalSettings),
    IMAPSyncSettings(GlobalSettings),
    AnalyticsSettings(GlobalSettings),
    CustomPrefixCalling(GlobalSettings),
    BriaXSettings(GlobalSettings),
    CollaborationSettings(GlobalSettings),

	AppStorage(null), 
	/**
	 * Groups from here to SsmSettings are children of AppStorage.
	 */
	LicenseData(AppStorage),
	MarketLicenseData(AppStorage),
    EulaData(AppStorage),
	BroadWorksData(AppStorage),
    PhytterData(AppStorage),
    GenbandData(AppStorage),
    CommLogData(AppStorage),
    RogersData(AppStorage),
    Billing(AppStorage),
    TravStrategyData(AppStorage), 
    AppRatingData(AppStorage),
	SettingsData(AppStorage), 
	AccountsData(AppStorage), 
	OtherData(AppStorage),
    ColorSettings(AppStorage),
	LdapMapListData(AppStorage),
	AccountTemplatesData(AppStorage),
	PushSettings(AppStorage),
	RcsData(AppStorage),
	ContactDiscoveryData(AppStorage),
	RuntimeBranding(AppStorage),
    SsmSettings(AppStorage),
        
	/**
	 * These four have no parent, so isSubgroupOf returns false for them whatever the argument.
	 */
	PhoneNumberFormatting(null),
	BlfData(null),
	ScaData(null),
	SettingsMigration(null)
	// @formatter:on
	;
	ESettingGroup(ESettingGroup parent) {
		mParent = parent;
		mPersister = SettingsPersister.DefaultPersister;
	}


	// private, set through cTor
	private ESettingGroup mParent;
	private ISettingsPersister mPersister;


	public ISettingsPersister getPersister() {
		return mPersister;
	}


	/**
	 * True only for strict descendants: LicenseSettings.isSubgroupOf(GlobalSettings) is true, but
	 * GlobalSettings.isSubgroupOf(GlobalSettings) is false because its parent is null. Each call
	 * moves up one parent, and the walk stops at a top-level group.
	 */
	public boolean isSubgroupOf(ESettingGroup other) {
		return mParent != null && (mParent == other || mParent.isSubgroupOf(other));
	}


}
