/*
 * Fixes the order of the rows of the settings list and gives each row a string resource for its
 * label and a drawable for its icon. Many rows share R.drawable.icon. getText() resolves the label
 * through LocalString on each call, while getIconId() returns the stored resource id.
 */
package com.lanvino.voip.ui.settings.core;

import com.lanvino.common.util.LocalString;
import com.good.gd.R;

/**
 * The rows of the settings list, each with its label and icon.
 */
public enum ESettingsListItemType {
	EXTRA_ITEM(R.string.tWebPage, R.drawable.more_broadband),
	ACCOUNTS(R.string.tAccounts, R.drawable.account_template_generic),
	PREFS(R.string.tPreferences, R.drawable.icon),
	ADVANCED(R.string.tAdvancedSettings, R.drawable.icon),
	BROADWORKS(R.string.tBroadWorksSettings, R.drawable.more_broadband),
	IN_APP(R.string.tPremiumFeatures, R.drawable.premium_features_imps),
	DND(R.string.tDoNotDisturb, R.drawable.presence_dnd),
	FWD(R.string.tForwardMyCalls, R.drawable.icon),
	RMN(R.string.tRingMyNumbers, R.drawable.icon),
	BLOCKED(R.string.tBlockedNumbers, R.drawable.presence_blocked),
	E911(R.string.tE911Address, R.drawable.icon),
	HELP(R.string.tHelp, R.drawable.icon),
	HELP_DESK(R.string.tHelpDeskAssistance, R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging),
	ABOUT(R.string.tAbout, R.drawable.icon),
	SHARE(R.string.tShare, R.drawable.icon),
	SIGN_OUT(R.string.tSignOut, R.drawable.icon),
	ANNOUNCMENTS(R.string.tAnnouncements, R.drawable.icon),
	DEVELOPER(R.string.tDeveloperOptions, R.drawable.icon);

	/**
	 * Both are resource ids, so they are resolved only when used.
	 */
	private final int mTextId;
	private final int mIconId;

	ESettingsListItemType(int textId, int iconId) {
		mTextId = textId;
		mIconId = iconId;
	}

	/**
	 * Looked up on each call rather than cached, so the label follows the strings in use at that
	 * moment.
	 */
	public String getText() {
		return LocalString.getStr(mTextId);
	}

	public int getIconId() {
		return mIconId;
	}
}
