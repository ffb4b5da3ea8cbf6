/*
 * Builds every key once in the constructor, in a fixed order, and afterwards only answers lookups.
 * The two private add overloads register each key in up to three indexes: by name with insertion
 * order kept, by pref name for preferences and groups, and by string resource id for keys built
 * from resources. The helpers key, group, accountGroup and pref choose the key type and pass the
 * parent group. A parent must therefore be created before its children. Lookups by an unknown
 * name, pref name or id return null.
 */
package com.lanvino.voip.uicontroller.settings;

import android.content.Context;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The GUI keys of the app: the groups and preferences of the settings screens, each bound to the
 * ESetting or EAccSetting it edits, and the other elements whose visibility the branding and
 * provisioning control. A key's name is the value of its *_GuiKey / *_PrefKey string; a
 * preference's pref name is the same value.
 */
public class GuiKeyMap implements IGuiKeyMap {

	/**
	 * Immutable holder of one key's name, type, tag, pref name and parent group. Since equals and
	 * hashCode are not overridden, two keys are equal only when they are the same object.
	 */
	private static class GuiKey implements IGuiKey {
		private final String mName;
		private final EGuiKeyType mType;
		/**
		 * The ESetting or EAccSetting the preference edits. It is null for groups, plain elements
		 * and preferences bound to no setting, such as SendLog_PrefKey.
		 */
		private final Object mTag;
		/**
		 * Null for plain elements. For preferences and groups it is equal to the name.
		 */
		private final String mPrefName;
		/**
		 * Parent group. It is null for keys at the top of a tree, which getGlobalRoots picks from.
		 */
		private final IGuiKey mGroup;

		GuiKey(String name, EGuiKeyType type, Object tag, String prefName, IGuiKey group) {
			mName = name;
			mType = type;
			mTag = tag;
			mPrefName = prefName;
			mGroup = group;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public EGuiKeyType getType() {
			return mType;
		}

		@Override
		public Object getTag() {
			return mTag;
		}

		@Override
		public String getPrefName() {
			return mPrefName;
		}

		@Override
		public IGuiKey getGroup() {
			return mGroup;
		}

		@Override
		public String toString() {
			// Gives the bare name, so a key prints as its *_GuiKey or *_PrefKey value.
			return mName;
		}
	}

	private final Context mContext;
	/**
	 * LinkedHashMap keeps construction order, so getGuiKeys, getGuiKeysByType and getGlobalRoots
	 * return keys in the order the constructor adds them. A repeated name would replace the
	 * earlier key but keep the earlier position.
	 */
	private final Map<String, IGuiKey> mKeysByName = new LinkedHashMap<String, IGuiKey>();
	/**
	 * Holds only keys added with a pref name, so the elements from key() and the hard-coded name
	 * list are absent.
	 */
	private final Map<String, IGuiKey> mKeysByPrefName = new HashMap<String, IGuiKey>();
	/**
	 * Holds only keys built from a string resource. The hard-coded names and the
	 * ImAndPresenceCateg group are absent, so getGuiKey cannot find them.
	 */
	private final Map<Integer, IGuiKey> mKeysByResId = new HashMap<Integer, IGuiKey>();

	public GuiKeyMap(Context context) {
		// From here on order matters. pref() reads the parent group's type, so each group, account
		// groups above all, must be built before the preferences that name it.
		mContext = context;

		// elements that are no preferences
		key(R.string.Accounts_GuiKey);
		key(R.string.AddAccountButton_GuiKey);
		key(R.string.Help_GuiKey);
		key(R.string.PremiumFeatures_GuiKey);
		key(R.string.ProvServerUrl_GuiKey);
		// These names have no string resource, so they are added by name only, with no pref name
		// and no resource id. They are reachable only through getGuiKeyByName and the collections.
		for (String name : new String[] { "ProvRememberMe", "ProvSkipButton", "ProvRegisterAcct", "ForgotUsername",
				"ForgotPassword", "DeleteSessionMenuItem", "CallStatisticsSystemMenu", "CallControlTransfer",
				"AboutAppendAppName", "AboutCopyRightsLicensors", "AboutCounterPathCopyRights",
				"AboutThirdPartyCredits", "CoBrandingLogo" })
			add(name, EGuiKeyType.GlobalPrefKey, null, null, null);

		// preferences screen
		IGuiKey prefs = group(R.string.UserPrefsScreen_PrefKey, null);
		// The variable group is reused for each category in turn. Every pref call takes the
		// category assigned to it most recently.
		IGuiKey group = group(R.string.MessagingCateg_PrefKey, prefs);
		pref(R.string.GlobalIMPres_PrefKey, ESetting.ImPresence, group);
		pref(R.string.GlobalSMS_PrefKey, ESetting.Sms, group);
		pref(R.string.ImAlertSound_PrefKey, ESetting.ImAlertSound, group);
		pref(R.string.ImAlertVibration_PrefKey, ESetting.ImAlertVibration, group);
		pref(R.string.ImAlertTextTone_PrefKey, ESetting.ImAlertTextTone, group);
		group = group(R.string.PhoneNumberCateg_PrefKey, prefs);
		pref(R.string.ShowUriDomain_PrefKey, ESetting.ShowUriDomain, group);
		pref(R.string.SingleTouchtoCall_PrefKey, ESetting.SingleTouchtoCall, group);
		pref(R.string.ForwardCalls_PrefKey, ESetting.ForwardCalls, group);
		pref(R.string.ForwardToNumber_PrefKey, ESetting.ForwardToNumber, group);
		group = group(R.string.AdditionalGlobalCateg_PrefKey, prefs);
		pref(R.string.Allow3gCalls_PrefKey, ESetting.Allow3gCall, group);
		pref(R.string.WifiLock_PrefKey, ESetting.WifiLock, group);
		pref(R.string.PlayRingtone_PrefKey, ESetting.PlayRingtone, group);
		pref(R.string.Vibrate_PrefKey, ESetting.Vibrate, group);
		pref(R.string.Ringtone_PrefKey, ESetting.Ringtone, group);
		pref(R.string.PlayKeypadTone_PrefKey, ESetting.PlayKeypadTone, group);
		pref(R.string.UseCallHeads_PrefKey, ESetting.UseCallHeads, group);
		pref(R.string.ContactImage_PrefKey, ESetting.ContactImage, group);
		// A null tag under a global group leaves the key a GlobalPrefKey bound to no setting.
		pref(R.string.CustomColor_PrefKey, null, group);
		pref(R.string.UsePhoneticSorting_PrefKey, ESetting.UsePhoneticSorting, group);
		pref(R.string.AutoStartOnBoot_PrefKey, ESetting.AutoStartOnBoot, group);
		pref(R.string.VideoEnabled_PrefKey, ESetting.VideoEnabled, group);
		pref(R.string.VideoQualityLevel_PrefKey, ESetting.VideoQualityLevel, group);
		pref(R.string.VideoSendLandscape_PrefKey, ESetting.SendLandscape, group);
		group = group(R.string.AutoLoginCateg_PrefKey, prefs);
		pref(R.string.AutoLogin_PrefKey, ESetting.ProvisioningAutoLogin, group);
		pref(R.string.ProvisionLogout_PrefKey, null, group);

		// advanced settings screen
		IGuiKey advanced = group(R.string.AdvancedSettingsGlobalScreen_PrefKey, null);
		group = group(R.string.CodecOptionsCateg_PrefKey, advanced);
		// Codecs nest one level deeper than other preferences: the advanced screen holds the codec
		// category, which holds a codec screen, which holds the codec preferences.
		IGuiKey codecs = group(R.string.CellCodecsScreen_PrefKey, group);
		pref(R.string.G729_PrefKey, ESetting.G729Cell, codecs);
		pref(R.string.AMRWB_PrefKey, ESetting.AMRWBCell, codecs);
		pref(R.string.OPUSFB_PrefKey, ESetting.OPUSFBCell, codecs);
		pref(R.string.SILKHD_PrefKey, ESetting.SILKHDCell, codecs);
		pref(R.string.SILKWB_PrefKey, ESetting.SILKWBCell, codecs);
		pref(R.string.SILK_PrefKey, ESetting.SILKNBCell, codecs);
		pref(R.string.ILBC_PrefKey, ESetting.ILBCCell, codecs);
		pref(R.string.GSM_PrefKey, ESetting.GSMCell, codecs);
		// Reassigning codecs keeps the same category as parent, so the Wi-Fi codec screen sits
		// beside the cell one.
		codecs = group(R.string.WiFiCodecsScreen_PrefKey, group);
		pref(R.string.G729_Wifi_PrefKey, ESetting.G729Wifi, codecs);
		pref(R.string.AMRWB_Wifi_PrefKey, ESetting.AMRWBWifi, codecs);
		pref(R.string.OPUSFB_Wifi_PrefKey, ESetting.OPUSFBWifi, codecs);
		pref(R.string.SILKHD_Wifi_PrefKey, ESetting.SILKHDWifi, codecs);
		pref(R.string.SILKWB_Wifi_PrefKey, ESetting.SILKWBWifi, codecs);
		pref(R.string.SILK_Wifi_PrefKey, ESetting.SILKNBWifi, codecs);
		pref(R.string.ILBC_Wifi_PrefKey, ESetting.ILBCWifi, codecs);
		pref(R.string.GSM_Wifi_PrefKey, ESetting.GSMWifi, codecs);
		group = group(R.string.VideoCodecOptionsCateg_PrefKey, advanced);
		codecs = group(R.string.VideoCodecsScreen_PrefKey, group);
		pref(R.string.VP8_PrefKey, ESetting.VP8, codecs);
		group = group(R.string.MediaOptionsCateg_PrefKey, advanced);
		pref(R.string.EchoCancellation_PrefKey, ESetting.EchoCancellation, group);
		pref(R.string.ForceSoftwareAEC_PrefKey, ESetting.ForceSoftwareAEC, group);
		pref(R.string.NoiseReduction_PrefKey, ESetting.NoiseReduction, group);
		pref(R.string.ForceSoftwareNS_PrefKey, ESetting.ForceSoftwareNS, group);
		pref(R.string.ForceAudioTrackApi_PrefKey, ESetting.ForceAudioTrackApi, group);
		pref(R.string.UseBluetooth_PrefKey, ESetting.UseBluetooth, group);
		pref(R.string.MicrophoneGain_PrefKey, ESetting.MicrophoneGain, group);
		pref(R.string.SpeakerGain_PrefKey, ESetting.SpeakerGain, group);
		group = group(R.string.AdvancedMediaOptionsCateg_PrefKey, advanced);
		pref(R.string.AudioApiType_PrefKey, ESetting.AudioApiType, group);
		pref(R.string.AECMode_PrefKey, ESetting.AECMode, group);
		pref(R.string.AutoGainControl_PrefKey, ESetting.AutoGainControl, group);
		pref(R.string.LowLatencyControl_PrefKey, ESetting.LowLatencyControl, group);
		pref(R.string.VariableBitrate_PrefKey, ESetting.VariableBitrate, group);
		group = group(R.string.DeviceHardwareCateg_PrefKey, advanced);
		pref(R.string.AudioInputSource_PrefKey, ESetting.AudioSource, group);
		pref(R.string.PlaybackStream_PrefKey, ESetting.PlaybackStream, group);
		group = group(R.string.SipMiscellaneousCateg_PrefKey, advanced);
		pref(R.string.Stun_PrefKey, ESetting.UseStun, group);
		pref(R.string.Stun3G_PrefKey, ESetting.UseStun3G, group);
		pref(R.string.StunSrv_PrefKey, ESetting.StunSrv, group);
		pref(R.string.SIPPortStart_PrefKey, ESetting.SIPPortStart, group);
		pref(R.string.SIPPortEnd_PrefKey, ESetting.SIPPortEnd, group);
		pref(R.string.RTPPortStart_PrefKey, ESetting.RTPPortStart, group);
		pref(R.string.RTPPortAudioStart_PrefKey, ESetting.RTPPortAudioStart, group);
		pref(R.string.RTPPortAudioEnd_PrefKey, ESetting.RTPPortAudioEnd, group);
		pref(R.string.RTPPortVideoStart_PrefKey, ESetting.RTPPortVideoStart, group);
		pref(R.string.RTPPortVideoEnd_PrefKey, ESetting.RTPPortVideoEnd, group);
		pref(R.string.Qos_PrefKey, ESetting.Qos, group);
		pref(R.string.QosSipDscpValue_PrefKey, ESetting.QosSipDscpValue, group);
		pref(R.string.QosRtpDscpValue_PrefKey, ESetting.QosRtpDscpValue, group);
		pref(R.string.DnsSrv_PrefKey, ESetting.UseDnsSrv, group);
		// The DNS servers form a nested group under the SIP category. The variable group still
		// points at that category afterwards.
		IGuiKey dns = group(R.string.DnsServers_PrefKey, group);
		pref(R.string.DnsServer3_PrefKey, ESetting.DnsServer3, dns);
		pref(R.string.DnsServer4_PrefKey, ESetting.DnsServer4, dns);
		group = group(R.string.TLSCertCateg_PrefKey, advanced);
		pref(R.string.VerifyTLSCert_PrefKey, ESetting.VerifyTlsCert, group);
		// Registered with no preferences under it. The return value is dropped because nothing
		// names it as parent.
		group(R.string.TsmCateg_PrefKey, advanced);
		group = group(R.string.ApplicationLogginCateg_PrefKey, advanced);
		pref(R.string.VerboseLogging_PrefKey, ESetting.VerboseLogging, group);
		pref(R.string.MaxLogging_PrefKey, ESetting.MaxLogging, group);
		pref(R.string.AlertInBG_PrefKey, null, group);
		pref(R.string.SendLog_PrefKey, null, group);
		pref(R.string.DeleteLog_PrefKey, null, group);
		pref(R.string.CallStatistics_PrefKey, null, group);
		group = group(R.string.LdapSettingsCateg_PrefKey, advanced);
		pref(R.string.LdapEnabled_PrefKey, ESetting.LdapEnabled, group);
		pref(R.string.LdapServer_PrefKey, ESetting.LdapServer, group);
		pref(R.string.LdapUserName_PrefKey, ESetting.LdapUserName, group);
		pref(R.string.LdapPassword_PrefKey, ESetting.LdapPassword, group);
		pref(R.string.LdapRootDN_PrefKey, ESetting.LdapRootDN, group);
		pref(R.string.LdapSearchBaseDN_PrefKey, ESetting.LdapSearchBaseDN, group);
		pref(R.string.LdapSearchScope_PrefKey, ESetting.LdapSearchScope, group);
		pref(R.string.LdapFilters_PrefKey, ESetting.LdapFilters, group);
		pref(R.string.LdapUseSSL_PrefKey, ESetting.LdapUseSSL, group);
		pref(R.string.LdapEncryption_PrefKey, ESetting.LdapEncryption, group);
		pref(R.string.LdapCertStrategy_PrefKey, ESetting.LdapCertStrategy, group);

		// account details screen
		pref(R.string.Nickname_PrefKey, EAccSetting.Nickname, null);
		pref(R.string.UserName_PrefKey, EAccSetting.UserName, null);
		pref(R.string.Password_PrefKey, EAccSetting.Password, null);
		pref(R.string.DisplayName_PrefKey, EAccSetting.DisplayName, null);
		pref(R.string.Domain_PrefKey, EAccSetting.Domain, null);
		pref(R.string.VMNumber_PrefKey, EAccSetting.VMNumber, null);
		// An account group with no parent and no children here.
		accountGroup(R.string.PstNumberScreen_PrefKey, null);
		group = accountGroup(R.string.AccountAdvanced_PrefKey, null);
		pref(R.string.OutProxy_PrefKey, EAccSetting.OutProxy, group);
		pref(R.string.AuthName_PrefKey, EAccSetting.AuthName, group);
		pref(R.string.Dtmf_PrefKey, EAccSetting.DtmfType, group);
		// GlobalIP and GlobalIP3G have null tags yet become account related, because their parent
		// is an account group.
		pref(R.string.GlobalIP_PrefKey, null, group);
		pref(R.string.GlobalIP3G_PrefKey, null, group);
		pref(R.string.SingleReg_PrefKey, EAccSetting.SingleReg, group);
		pref(R.string.ConnReuse_PrefKey, EAccSetting.ConnReuse, group);
		pref(R.string.PassiveSessionTimer_PrefKey, EAccSetting.PassiveSessionTimer, group);
		pref(R.string.TelUri_PrefKey, EAccSetting.TelUri, group);
		pref(R.string.SipTransport_PrefKey, EAccSetting.SipTransport, group);
		pref(R.string.EncryptAudio_PrefKey, EAccSetting.EncryptAudio, group);
		pref(R.string.AllowIncomingCalls_PrefKey, EAccSetting.AllowIncomingCalls, group);
		pref(R.string.RegInterval_PrefKey, EAccSetting.RegInterval, group);
		pref(R.string.RegIntervalMobile_PrefKey, EAccSetting.RegIntervalMobile, group);
		pref(R.string.UdpKeepalive3G_PrefKey, EAccSetting.KeepAlive3G, group);
		pref(R.string.UdpKeepaliveWifi_PrefKey, EAccSetting.KeepAliveWifi, group);
		pref(R.string.XmppResource_PrefKey, EAccSetting.XmppResource, group);
		pref(R.string.XmppPriority_PrefKey, EAccSetting.XmppPriority, group);
		pref(R.string.XmppKeepAliveUsePing_PrefKey, EAccSetting.XmppKeepAliveUsePing, group);
		pref(R.string.XmppKeepalive_PrefKey, EAccSetting.XmppKeepalive, group);
		pref(R.string.MediaPrivateIP_PrefKey, EAccSetting.MediaPrivateIP, group);
		pref(R.string.MediaPrivateIP3G_PrefKey, EAccSetting.MediaPrivateIP3G, group);
		IGuiKey features = accountGroup(R.string.AccountSpecificFeaturesScreen_PrefKey, null);
		// Built by name rather than from a resource, so it gets a pref name but no resource id. As
		// an AccountRelatedGroupKey it still makes its two preferences account related.
		group = add("ImAndPresenceCateg", EGuiKeyType.AccountRelatedGroupKey, null, "ImAndPresenceCateg", features);
		pref(R.string.AccountIMPres_PrefKey, EAccSetting.IsIMPresence, group);
		pref(R.string.PresAgent_PrefKey, EAccSetting.IsPresenceAgent, group);
		pref(R.string.AccountSMS_PrefKey, EAccSetting.IsSMS, features);
		pref(R.string.SplitSMS_PrefKey, EAccSetting.SplitSMS, features);
		pref(R.string.AccVideoEnabled_PrefKey, EAccSetting.VideoEnabled, features);
		pref(R.string.AlwaysOfferVideo_PrefKey, EAccSetting.AlwaysOfferVideo, features);
		pref(R.string.AutoSendVideo_PrefKey, EAccSetting.AutoSendVideo, features);
		pref(R.string.AutoSpeakerOn_PrefKey, EAccSetting.AutoSpeakerOn, features);
	}

	/**
	 * Registers the key by name and, when prefName is given, by pref name. A duplicate replaces
	 * the earlier entry in each map it reaches.
	 */
	private IGuiKey add(String name, EGuiKeyType type, Object tag, String prefName, IGuiKey group) {
		IGuiKey key = new GuiKey(name, type, tag, prefName, group);
		mKeysByName.put(name, key);
		if (prefName != null)
			mKeysByPrefName.put(prefName, key);
		return key;
	}

	/**
	 * The resource's string becomes the name and, for preferences and groups, the pref name as
	 * well. The key is also indexed by resource id.
	 */
	private IGuiKey add(int resId, EGuiKeyType type, Object tag, boolean isPref, IGuiKey group) {
		// Context.getString throws for an id that has no string resource, which would abort
		// construction of the whole map.
		String name = mContext.getString(resId);
		IGuiKey key = add(name, type, tag, isPref ? name : null, group);
		mKeysByResId.put(resId, key);
		return key;
	}

	private IGuiKey key(int resId) {
		// A plain element: global, not a preference, and without a parent.
		return add(resId, EGuiKeyType.GlobalPrefKey, null, false, null);
	}

	private IGuiKey group(int resId, IGuiKey group) {
		// Unlike key(), it gets a pref name, so getGuiKeyByPrefName can find groups.
		return add(resId, EGuiKeyType.GlobalGroupKey, null, true, group);
	}

	private IGuiKey accountGroup(int resId, IGuiKey group) {
		return add(resId, EGuiKeyType.AccountRelatedGroupKey, null, true, group);
	}

	/**
	 * A preference in an account group, or one bound to an account setting, is account related.
	 */
	private IGuiKey pref(int resId, Object tag, IGuiKey group) {
		// For example, GlobalIP_PrefKey has a null tag but its parent, AccountAdvanced, is an
		// account group, so it is account related. CustomColor_PrefKey has a null tag and a global
		// parent, so it is global. A null tag fails instanceof.
		boolean account = tag instanceof EAccSetting || (group != null && group.getType() == EGuiKeyType.AccountRelatedGroupKey);
		return add(resId, account ? EGuiKeyType.AccountRelatedPrefKey : EGuiKeyType.GlobalPrefKey, tag, true, group);
	}

	@Override
	public IGuiKey getGuiKey(int keyResId) {
		// The int is boxed, so the lookup is by value. An id that never went through add(int, ...)
		// returns null.
		return mKeysByResId.get(keyResId);
	}

	@Override
	public IGuiKey getGuiKeyByName(String name) {
		return mKeysByName.get(name);
	}

	@Override
	public IGuiKey getGuiKeyByPrefName(String prefName) {
		return mKeysByPrefName.get(prefName);
	}

	@Override
	public Collection<IGuiKey> getGuiKeys() {
		// A live view of the name map in construction order. Removing from it removes keys from
		// the name index, but not from the other two maps.
		return mKeysByName.values();
	}

	@Override
	public IGuiKey[] getGuiKeysByType(EGuiKeyType type) {
		// A linear scan in construction order. A type no key has gives an empty array, not null.
		List<IGuiKey> keys = new ArrayList<IGuiKey>();
		for (IGuiKey key : mKeysByName.values())
			if (key.getType() == type)
				keys.add(key);
		return keys.toArray(new IGuiKey[keys.size()]);
	}

	@Override
	public Collection<IGuiKey> getGlobalRoots() {
		List<IGuiKey> roots = new ArrayList<IGuiKey>();
		for (IGuiKey key : mKeysByName.values())
			if (key.getGroup() == null && (key.getType() == EGuiKeyType.GlobalPrefKey || key.getType() == EGuiKeyType.GlobalGroupKey))
				roots.add(key);
		// A new list on each call, not a view.
		return roots;
	}
}
