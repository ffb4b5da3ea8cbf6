package com.lanvino.common.controller.provisioning.ccs;

import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The map of the CCS provisioning format. A data element is named by its section and its name
 * ("CoreData/...", "AppData/...", "GuiData/...", "GuiBehaviour/...", "LdapData/...",
 * "Account/..."); the name is the setting's own name, compared without case, except for the
 * entries listed below. Codecs are "CoreData/CodecWifi/<codec>" and "CoreData/CodecCell/<codec>".
 * GUI elements and views come from the UI's GUI key map ("GuiViewLogin/host").
 */
public class ProvisioningCcsMap extends ProvisioningMap {

	private static final String[] GLOBAL_SECTIONS = { "CoreData/", "AppData/", "GuiData/", "GuiBehaviour/", "LdapData/" };

	/** Every entry again under its lower-case name, for names that differ only in case. */
	private final Map<String, Object> mLowerCaseMap = new HashMap<String, Object>();

	public ProvisioningCcsMap(Map<String, IGuiKey> aGuiKeyMap) {
		for (ESetting setting : ESetting.values()) {
			for (String section : GLOBAL_SECTIONS) {
				put(section + setting.name(), setting);
			}
			// grouped settings also go by their name within the group: "LdapData/Server",
			// "CoreData/BLF/MonitoredLines", "AppData/broadworks_XsiServer"
			putInGroup(setting, "Ldap", "LdapData/");
			putInGroup(setting, "Blf", "CoreData/BLF/");
			putInGroup(setting, "Sca", "CoreData/SCA/");
			putInGroup(setting, "BroadWorks", "AppData/broadworks_");
		}
		// An account section names account settings first, then global ones of the same name.
		for (ESetting setting : ESetting.values()) {
			put("Account/" + setting.name(), setting);
		}
		for (EAccSetting accSetting : EAccSetting.values()) {
			put("Account/" + accSetting.name(), accSetting);
			if (!mMap.containsKey("AppData/" + accSetting.name())) {
				put("AppData/" + accSetting.name(), accSetting);
			}
		}
		for (ECodecType codec : ECodecType.values()) {
			put("CoreData/CodecWifi/" + codec.name(), codec.getWifiSetting());
			put("CoreData/CodecCell/" + codec.name(), codec.getCellSetting());
		}

		put("Account/accountName", EAccSetting.AccountName);
		put("Account/ignoreTlsCertVerify", EAccSetting.VerifyTlsCert);
		put("CoreData/ignoreTlsCertVerify", ESetting.VerifyTlsCert);
		for (int i = 1; i <= 4; i++) {
			put("Account/dnsServer" + i, EAccSetting.valueOf("CustomDns" + i));
		}
		for (int i = 1; i <= 8; i++) {
			put("Account/Rule" + i, EAccSetting.valueOf("DialPlan" + i));
		}
		put("Account/broadworks_userName", EAccSetting.BwUserName);
		put("Account/broadworks_password", EAccSetting.BwPassword);
		// the user traversal strategy's switches, gathered into one map by the XML handler
		for (String flag : new String[] { "customUseStun", "customUseICE", "customUseDns", "customUseICE3G", "customUseStun3G" }) {
			put("AppData/" + flag, ESetting.TravStrategyUser);
		}
		put("AppData/SopiClient_mobileDN", EAccSetting.GenbandMobileDn);
		put("AppData/SopiClient_mobileDataCallingMode", EAccSetting.GenbandMobileDataCallingMode);
		put("AppData/SopiClient_presenceMode", EAccSetting.GenbandPresenceMode);
		put("AppData/SopiClient_presenceListUri", EAccSetting.GenbandPresenceListUri);
		put("AppData/SopiClient_imMessageMode", EAccSetting.GenbandIMMessageMode);
		put("AppData/SopiClient_imMessageKey", EAccSetting.GenbandImMessageKey);

		if (aGuiKeyMap != null) {
			for (Map.Entry<String, IGuiKey> entry : aGuiKeyMap.entrySet()) {
				if (entry.getValue() != null) {
					put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	private void putInGroup(ESetting aSetting, String aGroupPrefix, String aSection) {
		if (aSetting.name().startsWith(aGroupPrefix) && aSetting.name().length() > aGroupPrefix.length()) {
			put(aSection + aSetting.name().substring(aGroupPrefix.length()), aSetting);
		}
	}

	private void put(String aName, Object aValue) {
		mMap.put(aName, aValue);
		mLowerCaseMap.put(aName.toLowerCase(Locale.US), aValue);
	}

	@Override
	public Object get(String aName) {
		if (aName == null) {
			return null;
		}
		Object value = mMap.get(aName);
		return value != null ? value : mLowerCaseMap.get(aName.toLowerCase(Locale.US));
	}
}
