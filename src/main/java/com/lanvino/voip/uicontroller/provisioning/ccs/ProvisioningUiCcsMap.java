/*
 * Fills the provisioning UI tables inherited from ProvisioningUiMap for this customized build.
 * initMap first builds per-profile visibility tables through initUserProfileVisibilities. It then
 * registers each provisioning path against the IGuiKey that mGuiKeyMap resolves from an R.string
 * id, or against null; a path is either a screen name or a screen name plus "/" and a field.
 * initUserProfileVisibilities gives the SOLO and MANAGED user types one table each over the same
 * 39 resource ids, and the two differ only in which entries are Hidden. Both methods write only
 * into the inherited mProvUiMap and mUserProfileVisibilities, and they read keys only through
 * mGuiKeyMap.
 */
package com.lanvino.voip.uicontroller.provisioning.ccs;

import com.lanvino.common.controller.provisioning.EUserType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiMap;
import com.good.gd.R;

import java.util.HashMap;
import java.util.Map;

/**
 * ###ccs customized ProvisioningUiCcsMap
 */
public class ProvisioningUiCcsMap extends ProvisioningUiMap {

	/**
	 * The key map goes to the superclass unchanged. Every R.string id in initMap and
	 * initUserProfileVisibilities is resolved through the inherited mGuiKeyMap, so the map given
	 * here decides which IGuiKey each path and each visibility entry gets.
	 */
	public ProvisioningUiCcsMap(IGuiKeyMap aGuiKeyMap) {
		super(aGuiKeyMap);
	}

	/* (non-Javadoc)
	 * @see com.lanvino.voip.uicontroller.provisioning.ProvisioningUiMap#initMap()
	 */
	@Override
	protected void initMap(){
		// Runs before any path is registered. The visibility tables read only mGuiKeyMap and never
		// mProvUiMap, so they do not depend on the path entries below.
		initUserProfileVisibilities();

		// Paths take the form screen or screen/field: "GuiViewLogin/host" names the host field of
		// the login view and resolves to ProvServerUrl_GuiKey, the same key that both visibility
		// tables below mark Hidden.
		mProvUiMap.put("GuiViewLogin/host", 			mGuiKeyMap.getGuiKey(R.string.ProvServerUrl_GuiKey));
		// A null value keeps the path in the table without a GUI key. With get, such a path
		// returns null just as an unregistered one would, so telling the two apart needs
		// containsKey.
		mProvUiMap.put("GuiViewLogin/remember", 		null);
		// AutoLogin_PrefKey is also registered under "GuiViewPreferences/autoLogin", so two paths
		// resolve to one key and a reverse lookup from key to path is not unique.
		mProvUiMap.put("GuiViewLogin/autoLogin", 		mGuiKeyMap.getGuiKey(R.string.AutoLogin_PrefKey));

		// preferences screen (prefscreen)
		mProvUiMap.put("GuiViewPreferences", mGuiKeyMap.getGuiKey(R.string.UserPrefsScreen_PrefKey));


		// Entries under GuiViewPreferences pair each field with its preference key; the screen
		// entry itself resolves to UserPrefsScreen_PrefKey, which both profiles mark Enabled.
		mProvUiMap.put("GuiViewPreferences/allow3g", 		mGuiKeyMap.getGuiKey(R.string.Allow3gCalls_PrefKey));
		// wifiRadio resolves to WifiLock_PrefKey, which is Enabled for SOLO and Hidden for MANAGED
		// in the visibility tables.
		mProvUiMap.put("GuiViewPreferences/wifiRadio", 		mGuiKeyMap.getGuiKey(R.string.WifiLock_PrefKey));
		mProvUiMap.put("GuiViewPreferences/callPlay", 		mGuiKeyMap.getGuiKey(R.string.PlayRingtone_PrefKey));
		mProvUiMap.put("GuiViewPreferences/callVibrate",	mGuiKeyMap.getGuiKey(R.string.Vibrate_PrefKey));
		mProvUiMap.put("GuiViewPreferences/callRingtone", 	mGuiKeyMap.getGuiKey(R.string.Ringtone_PrefKey));
		mProvUiMap.put("GuiViewPreferences/callHeads", 		mGuiKeyMap.getGuiKey(R.string.UseCallHeads_PrefKey));
		mProvUiMap.put("GuiViewPreferences/callContactImage", 		mGuiKeyMap.getGuiKey(R.string.ContactImage_PrefKey) );
		// This entry and the next two map to null and so carry no key, unlike the call fields just
		// above.
		mProvUiMap.put("GuiViewPreferences/callBackgroundImage", 		null);
		mProvUiMap.put("GuiViewPreferences/callAlertAnswer", 		null);
		mProvUiMap.put("GuiViewPreferences/showMissedAlert", 		null);
		mProvUiMap.put("GuiViewPreferences/singleClick",	mGuiKeyMap.getGuiKey(R.string.SingleTouchtoCall_PrefKey));

		mProvUiMap.put("GuiViewPreferences/colors",			mGuiKeyMap.getGuiKey(R.string.CustomColor_PrefKey));
		mProvUiMap.put("GuiViewPreferences/forward", 		mGuiKeyMap.getGuiKey(R.string.ForwardCalls_PrefKey));
		mProvUiMap.put("GuiViewPreferences/forwardNumber", 	mGuiKeyMap.getGuiKey(R.string.ForwardToNumber_PrefKey));
		mProvUiMap.put("GuiViewPreferences/showUriDomain", 	mGuiKeyMap.getGuiKey(R.string.ShowUriDomain_PrefKey));
		mProvUiMap.put("GuiViewPreferences/imMessagingSMS", mGuiKeyMap.getGuiKey(R.string.GlobalSMS_PrefKey));
		// imMessagingIM resolves to GlobalIMPres_PrefKey, which the MANAGED table hides while SOLO
		// keeps it Enabled; GlobalSMS_PrefKey on the line above is not listed in either table
		// built here.
		mProvUiMap.put("GuiViewPreferences/imMessagingIM", 	mGuiKeyMap.getGuiKey(R.string.GlobalIMPres_PrefKey));
		mProvUiMap.put("GuiViewPreferences/imViewStyle", 	null);
		mProvUiMap.put("GuiViewPreferences/imPlay", 		mGuiKeyMap.getGuiKey(R.string.ImAlertSound_PrefKey));
		mProvUiMap.put("GuiViewPreferences/imVibrate", 		mGuiKeyMap.getGuiKey(R.string.ImAlertVibration_PrefKey));
		// imRingtone and alertTextTone further down both resolve to ImAlertTextTone_PrefKey.
		mProvUiMap.put("GuiViewPreferences/imRingtone", 	mGuiKeyMap.getGuiKey(R.string.ImAlertTextTone_PrefKey));
		mProvUiMap.put("GuiViewPreferences/presenceGroups", null);

		// enableVideo resolves to VideoEnabled_PrefKey, which is Hidden for MANAGED; the
		// videoQuality and videoLandscape keys are not listed in either visibility table built
		// here.
		mProvUiMap.put("GuiViewPreferences/enableVideo", mGuiKeyMap.getGuiKey(R.string.VideoEnabled_PrefKey));
		mProvUiMap.put("GuiViewPreferences/videoQuality", mGuiKeyMap.getGuiKey(R.string.VideoQualityLevel_PrefKey));
		mProvUiMap.put("GuiViewPreferences/videoLandscape", mGuiKeyMap.getGuiKey(R.string.VideoSendLandscape_PrefKey));

		mProvUiMap.put("GuiViewPreferences/alertTextTone", 		mGuiKeyMap.getGuiKey(R.string.ImAlertTextTone_PrefKey));
		mProvUiMap.put("GuiViewPreferences/playKeypadTone", 	mGuiKeyMap.getGuiKey(R.string.PlayKeypadTone_PrefKey));
		mProvUiMap.put("GuiViewPreferences/autoStartOnBoot", 	mGuiKeyMap.getGuiKey(R.string.AutoStartOnBoot_PrefKey));
		// Second path for AutoLogin_PrefKey, after "GuiViewLogin/autoLogin". Both profiles mark
		// that key Enabled, and AutoLoginCateg_PrefKey as well.
		mProvUiMap.put("GuiViewPreferences/autoLogin", 			mGuiKeyMap.getGuiKey(R.string.AutoLogin_PrefKey));
		mProvUiMap.put("GuiViewPreferences/usePhoneticSorting", mGuiKeyMap.getGuiKey(R.string.UsePhoneticSorting_PrefKey));


		// advanced settings screen
		mProvUiMap.put("GuiViewAdvanced", 					mGuiKeyMap.getGuiKey(R.string.AdvancedSettingsGlobalScreen_PrefKey));
		// Advanced-screen fields. The screen entry above resolves to
		// AdvancedSettingsGlobalScreen_PrefKey, which is Enabled in both profiles.
		mProvUiMap.put("GuiViewAdvanced/useBluetooth", 		mGuiKeyMap.getGuiKey(R.string.UseBluetooth_PrefKey));
		mProvUiMap.put("GuiViewAdvanced/nrIn", 				mGuiKeyMap.getGuiKey(R.string.NoiseReduction_PrefKey));
		// qos resolves to Qos_PrefKey, which is Enabled for SOLO and Hidden for MANAGED, together
		// with the two DSCP value keys that appear only in the visibility tables.
		mProvUiMap.put("GuiViewAdvanced/qos",				mGuiKeyMap.getGuiKey(R.string.Qos_PrefKey));
		mProvUiMap.put("GuiViewAdvanced/portRtp", 			mGuiKeyMap.getGuiKey(R.string.RTPPortStart_PrefKey));
		// codecsCell and audioCodecsCell share CellCodecsScreen_PrefKey, and codecsWifi and
		// audioCodecsWifi share WiFiCodecsScreen_PrefKey, so each of these keys has two paths.
		mProvUiMap.put("GuiViewAdvanced/codecsCell", 		mGuiKeyMap.getGuiKey(R.string.CellCodecsScreen_PrefKey));
		mProvUiMap.put("GuiViewAdvanced/codecsWifi", 		mGuiKeyMap.getGuiKey(R.string.WiFiCodecsScreen_PrefKey));

		mProvUiMap.put("GuiViewAdvanced/audioCodecsCell",	mGuiKeyMap.getGuiKey(R.string.CellCodecsScreen_PrefKey));
		mProvUiMap.put("GuiViewAdvanced/audioCodecsWifi",	mGuiKeyMap.getGuiKey(R.string.WiFiCodecsScreen_PrefKey));
		
		// videoCodecs resolves to the category key VideoCodecOptionsCateg_PrefKey, which MANAGED
		// hides along with CodecOptionsCateg_PrefKey.
		mProvUiMap.put("GuiViewAdvanced/videoCodecs",		mGuiKeyMap.getGuiKey(R.string.VideoCodecOptionsCateg_PrefKey));
		// cert maps to null. TLSCertCateg_PrefKey and VerifyTLSCert_PrefKey appear only in the
		// visibility tables, Enabled for both profiles.
		mProvUiMap.put("GuiViewAdvanced/cert", 				null);
		mProvUiMap.put("GuiViewAdvanced/logging",			mGuiKeyMap.getGuiKey(R.string.ApplicationLogginCateg_PrefKey));
		mProvUiMap.put("GuiViewAdvanced/echoCancellation",	mGuiKeyMap.getGuiKey(R.string.EchoCancellation_PrefKey));
		// AutoGainControl_PrefKey and LowLatencyControl_PrefKey are also in both visibility
		// tables, Enabled for SOLO and MANAGED alike.
		mProvUiMap.put("GuiViewAdvanced/AutoGainControl",	mGuiKeyMap.getGuiKey(R.string.AutoGainControl_PrefKey));
		mProvUiMap.put("GuiViewAdvanced/LowLatencyControl",	mGuiKeyMap.getGuiKey(R.string.LowLatencyControl_PrefKey));

		// send and delete map to the log action keys; the logging entry above resolves to a
		// category key rather than a single setting.
		mProvUiMap.put("GuiViewAdvanced/send", 				mGuiKeyMap.getGuiKey(R.string.SendLog_PrefKey));
		mProvUiMap.put("GuiViewAdvanced/delete", 			mGuiKeyMap.getGuiKey(R.string.DeleteLog_PrefKey));
		// resetApply, and speakerphoneFix below, map to null.
		mProvUiMap.put("GuiViewAdvanced/resetApply", 		null);
		mProvUiMap.put("GuiViewAdvanced/microphoneGain", 	mGuiKeyMap.getGuiKey(R.string.MicrophoneGain_PrefKey));
		mProvUiMap.put("GuiViewAdvanced/speakerGain", 		mGuiKeyMap.getGuiKey(R.string.SpeakerGain_PrefKey));
		mProvUiMap.put("GuiViewAdvanced/speakerphoneFix", 	null);
		mProvUiMap.put("GuiViewAdvanced/showAlertWhenBg", 	mGuiKeyMap.getGuiKey(R.string.AlertInBG_PrefKey));
		// audioInputSource and playbackStream resolve to keys that both profiles keep Enabled, as
		// is DeviceHardwareCateg_PrefKey.
		mProvUiMap.put("GuiViewAdvanced/audioInputSource",	mGuiKeyMap.getGuiKey(R.string.AudioInputSource_PrefKey));
		mProvUiMap.put("GuiViewAdvanced/playbackStream",	mGuiKeyMap.getGuiKey(R.string.PlaybackStream_PrefKey));
		mProvUiMap.put("GuiViewAdvanced/stats", 			mGuiKeyMap.getGuiKey(R.string.CallStatistics_PrefKey));


		// accounts screen (accountsscreen)
		mProvUiMap.put("GuiViewAccount", 						mGuiKeyMap.getGuiKey(R.string.Accounts_GuiKey)); // general account settings
		// Account fields. The screen entry above resolves to Accounts_GuiKey, a GUI key rather
		// than a preference key, and AddAccountButton_GuiKey in the visibility tables is Hidden
		// only for MANAGED.
		mProvUiMap.put("GuiViewAccount/accountName", 			mGuiKeyMap.getGuiKey(R.string.Nickname_PrefKey));
		mProvUiMap.put("GuiViewAccount/username", 				mGuiKeyMap.getGuiKey(R.string.UserName_PrefKey));
		mProvUiMap.put("GuiViewAccount/password", 				mGuiKeyMap.getGuiKey(R.string.Password_PrefKey));
		mProvUiMap.put("GuiViewAccount/display", 				mGuiKeyMap.getGuiKey(R.string.DisplayName_PrefKey));
		mProvUiMap.put("GuiViewAccount/domain", 				mGuiKeyMap.getGuiKey(R.string.Domain_PrefKey));
		mProvUiMap.put("GuiViewAccount/vm",						mGuiKeyMap.getGuiKey(R.string.VMNumber_PrefKey));
		mProvUiMap.put("GuiViewAccount/dialplan", 				mGuiKeyMap.getGuiKey(R.string.PstNumberScreen_PrefKey));
		// "GuiViewAccount/advanced" and the GuiViewAccountAdvanced screen entry both resolve to
		// AccountAdvanced_PrefKey, so the entry on the account screen and the advanced screen
		// share one key.
		mProvUiMap.put("GuiViewAccount/advanced", 				mGuiKeyMap.getGuiKey(R.string.AccountAdvanced_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced", 				mGuiKeyMap.getGuiKey(R.string.AccountAdvanced_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/proxy", 			mGuiKeyMap.getGuiKey(R.string.OutProxy_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/authName", 		mGuiKeyMap.getGuiKey(R.string.AuthName_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/dtmf",			mGuiKeyMap.getGuiKey(R.string.Dtmf_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/globalIp",		mGuiKeyMap.getGuiKey(R.string.GlobalIP_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/globalIp3G",		mGuiKeyMap.getGuiKey(R.string.GlobalIP3G_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/singleRegister",	mGuiKeyMap.getGuiKey(R.string.SingleReg_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/connectionReuse",	mGuiKeyMap.getGuiKey(R.string.ConnReuse_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/passiveSessionTimer",mGuiKeyMap.getGuiKey(R.string.PassiveSessionTimer_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/telUri",			mGuiKeyMap.getGuiKey(R.string.TelUri_PrefKey));
		// presenceAgent is null here, while the same field name under GuiViewAccountFeatures
		// resolves to PresAgent_PrefKey, so the screen prefix decides the result.
		mProvUiMap.put("GuiViewAccountAdvanced/presenceAgent", 	null);
		mProvUiMap.put("GuiViewAccountAdvanced/transport", 		mGuiKeyMap.getGuiKey(R.string.SipTransport_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/encrypt",		mGuiKeyMap.getGuiKey(R.string.EncryptAudio_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/incoming", 		mGuiKeyMap.getGuiKey(R.string.AllowIncomingCalls_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/refresh", 		mGuiKeyMap.getGuiKey(R.string.RegInterval_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/refresh3G",		mGuiKeyMap.getGuiKey(R.string.RegIntervalMobile_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/kaCell", 		mGuiKeyMap.getGuiKey(R.string.UdpKeepalive3G_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/kaWifi", 		mGuiKeyMap.getGuiKey(R.string.UdpKeepaliveWifi_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/xmppResource",	mGuiKeyMap.getGuiKey(R.string.XmppResource_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/xmppPriority",	mGuiKeyMap.getGuiKey(R.string.XmppPriority_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/xmppUsePingForKeepAlive",mGuiKeyMap.getGuiKey(R.string.XmppKeepAliveUsePing_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/xmppKeepAliveInterval",mGuiKeyMap.getGuiKey(R.string.XmppKeepalive_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/mediaPrivateIp",	mGuiKeyMap.getGuiKey(R.string.MediaPrivateIP_PrefKey));
		mProvUiMap.put("GuiViewAccountAdvanced/mediaPrivateIp3G",mGuiKeyMap.getGuiKey(R.string.MediaPrivateIP3G_PrefKey));
		// Per-account feature entries. The screen resolves to
		// AccountSpecificFeaturesScreen_PrefKey.
		mProvUiMap.put("GuiViewAccountFeatures",				mGuiKeyMap.getGuiKey(R.string.AccountSpecificFeaturesScreen_PrefKey));
		// presence resolves to AccountIMPres_PrefKey, which is Enabled for SOLO and Hidden for
		// MANAGED.
		mProvUiMap.put("GuiViewAccountFeatures/presence", 		mGuiKeyMap.getGuiKey(R.string.AccountIMPres_PrefKey));
		mProvUiMap.put("GuiViewAccountFeatures/presenceAgent",	mGuiKeyMap.getGuiKey(R.string.PresAgent_PrefKey));
		mProvUiMap.put("GuiViewAccountFeatures/sms", 			mGuiKeyMap.getGuiKey(R.string.AccountSMS_PrefKey));
		mProvUiMap.put("GuiViewAccountFeatures/splitSms", 		mGuiKeyMap.getGuiKey(R.string.SplitSMS_PrefKey));
		mProvUiMap.put("GuiViewAccountFeatures/video", 			mGuiKeyMap.getGuiKey(R.string.AccVideoEnabled_PrefKey));
		mProvUiMap.put("GuiViewAccountFeatures/videoAlways", 	mGuiKeyMap.getGuiKey( R.string.AlwaysOfferVideo_PrefKey));
		mProvUiMap.put("GuiViewAccountFeatures/videoAutoSend",	mGuiKeyMap.getGuiKey(R.string.AutoSendVideo_PrefKey));
		mProvUiMap.put("GuiViewAccountFeatures/videoNoSpeaker",	mGuiKeyMap.getGuiKey(R.string.AutoSpeakerOn_PrefKey));


		//ldap settings screen
		mProvUiMap.put("GuiViewLdapSettings",					mGuiKeyMap.getGuiKey(R.string.LdapSettingsCateg_PrefKey));
		// Every LDAP field resolves to a key, and none of these keys appears in the visibility
		// tables built here.
		mProvUiMap.put("GuiViewLdapSettings/enabled",			mGuiKeyMap.getGuiKey(R.string.LdapEnabled_PrefKey));
		mProvUiMap.put("GuiViewLdapSettings/server",			mGuiKeyMap.getGuiKey(R.string.LdapServer_PrefKey));
		mProvUiMap.put("GuiViewLdapSettings/username",			mGuiKeyMap.getGuiKey(R.string.LdapUserName_PrefKey));
		mProvUiMap.put("GuiViewLdapSettings/password",			mGuiKeyMap.getGuiKey(R.string.LdapPassword_PrefKey));
		mProvUiMap.put("GuiViewLdapSettings/rootDN",			mGuiKeyMap.getGuiKey(R.string.LdapRootDN_PrefKey));
		mProvUiMap.put("GuiViewLdapSettings/searchBaseDN",		mGuiKeyMap.getGuiKey(R.string.LdapSearchBaseDN_PrefKey));
		mProvUiMap.put("GuiViewLdapSettings/searchScope",		mGuiKeyMap.getGuiKey(R.string.LdapSearchScope_PrefKey));
		mProvUiMap.put("GuiViewLdapSettings/searchFilter",		mGuiKeyMap.getGuiKey(R.string.LdapFilters_PrefKey));
		mProvUiMap.put("GuiViewLdapSettings/useSSL",			mGuiKeyMap.getGuiKey(R.string.LdapUseSSL_PrefKey));
		mProvUiMap.put("GuiViewLdapSettings/encryption",		mGuiKeyMap.getGuiKey(R.string.LdapEncryption_PrefKey));
		mProvUiMap.put("GuiViewLdapSettings/certStrategy",		mGuiKeyMap.getGuiKey(R.string.LdapCertStrategy_PrefKey));

		// help screen (helpscreen)
		mProvUiMap.put("GuiViewHelp",			mGuiKeyMap.getGuiKey(R.string.Help_GuiKey));
		// Every help subpath maps to null; only the GuiViewHelp screen entry carries a key,
		// Help_GuiKey.
		mProvUiMap.put("GuiViewHelp/account", 		null);
		mProvUiMap.put("GuiViewHelp/preferences", 	null);
		mProvUiMap.put("GuiViewHelp/calls", 		null);
		mProvUiMap.put("GuiViewHelp/imps",			null);
		mProvUiMap.put("GuiViewHelp/advanced", 		null);
		mProvUiMap.put("GuiViewHelp/troubleshoot", 	null);
		mProvUiMap.put("GuiViewHelp/newCount", 		null);
		mProvUiMap.put("GuiViewHelp/oldCount", 		null);
		mProvUiMap.put("GuiViewHelp/messages", 		null);

		// premium features screen (premiumfeaturesscreen)
		mProvUiMap.put("GuiViewPremium", 	mGuiKeyMap.getGuiKey(R.string.PremiumFeatures_GuiKey));
	}
	
	/**
	 * Configures map with visibilities of fields on user profile settings screen
	 */
	private void initUserProfileVisibilities() {
		// Both tables are new HashMaps keyed by the IGuiKey that mGuiKeyMap returns. If two ids
		// resolved to equal keys, a table would keep one entry, and the later put would win.
		Map<IGuiKey, EGuiVisibility> solo 			= new HashMap<IGuiKey, EGuiVisibility>();
		Map<IGuiKey, EGuiVisibility> cluster 		= new HashMap<IGuiKey, EGuiVisibility>();

		//SOLO PROFILE
		solo.put(mGuiKeyMap.getGuiKey(R.string.UserPrefsScreen_PrefKey), 		 	EGuiVisibility.Enabled);
		// SOLO marks every listed key Enabled except ProvServerUrl_GuiKey.
		solo.put(mGuiKeyMap.getGuiKey(R.string.AdvancedSettingsGlobalScreen_PrefKey), 		 EGuiVisibility.Enabled);

		solo.put(mGuiKeyMap.getGuiKey(R.string.MessagingCateg_PrefKey), 		 	EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.GlobalIMPres_PrefKey), 		 		EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.PhoneNumberCateg_PrefKey), 		 	EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.ShowUriDomain_PrefKey), 		 	EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.AdditionalGlobalCateg_PrefKey), 		EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.WifiLock_PrefKey),					EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.VideoEnabled_PrefKey),				EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.AutoLoginCateg_PrefKey), 			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.AutoLogin_PrefKey), 					EGuiVisibility.Enabled);
		// The provisioning server URL is Hidden even for SOLO. It is the only Hidden entry in this
		// table, and MANAGED hides it too.
		solo.put(mGuiKeyMap.getGuiKey(R.string.ProvServerUrl_GuiKey), 				EGuiVisibility.Hidden);
		solo.put(mGuiKeyMap.getGuiKey(R.string.ProvisionLogout_PrefKey), 			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.MediaOptionsCateg_PrefKey),			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.Qos_PrefKey),						EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.QosSipDscpValue_PrefKey),			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.QosRtpDscpValue_PrefKey),			EGuiVisibility.Enabled);
		// The SIP and RTP port range keys are Enabled here; MANAGED hides all six.
		solo.put(mGuiKeyMap.getGuiKey(R.string.SIPPortStart_PrefKey), 				EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.SIPPortEnd_PrefKey), 				EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.RTPPortVideoStart_PrefKey),			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.RTPPortVideoEnd_PrefKey),			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.RTPPortAudioStart_PrefKey),			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.RTPPortAudioEnd_PrefKey),			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.VariableBitrate_PrefKey), 			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.AdvancedMediaOptionsCateg_PrefKey), EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.AudioApiType_PrefKey), 				EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.AECMode_PrefKey), 					EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.AutoGainControl_PrefKey), 			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.LowLatencyControl_PrefKey),			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.TLSCertCateg_PrefKey), 				EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.VerifyTLSCert_PrefKey), 				EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.DeviceHardwareCateg_PrefKey), 		EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.AudioInputSource_PrefKey),			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.PlaybackStream_PrefKey),				EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.SipMiscellaneousCateg_PrefKey), 		EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.CodecOptionsCateg_PrefKey), 			EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.VideoCodecOptionsCateg_PrefKey), 	EGuiVisibility.Enabled);

		// The add-account button and AccountIMPres_PrefKey stay Enabled for SOLO.
		solo.put(mGuiKeyMap.getGuiKey(R.string.AddAccountButton_GuiKey), 		 	EGuiVisibility.Enabled);
		solo.put(mGuiKeyMap.getGuiKey(R.string.AccountIMPres_PrefKey), 		 		EGuiVisibility.Enabled);
		// The table is keyed by EUserType.SOLO.getXmlValue(), not by the enum constant, so a
		// lookup must use the same getXmlValue result.
		mUserProfileVisibilities.put(EUserType.SOLO.getXmlValue(), solo);

		//MANAGED PROFILE
		cluster.put(mGuiKeyMap.getGuiKey(R.string.UserPrefsScreen_PrefKey), 		 	EGuiVisibility.Enabled);
		// MANAGED lists the same 39 resource ids in the same order as SOLO. Here 19 stay Enabled
		// and 20 are Hidden; for example, Qos_PrefKey is Enabled in SOLO but Hidden here.
		cluster.put(mGuiKeyMap.getGuiKey(R.string.AdvancedSettingsGlobalScreen_PrefKey), 		 EGuiVisibility.Enabled);

		cluster.put(mGuiKeyMap.getGuiKey(R.string.MessagingCateg_PrefKey), 			EGuiVisibility.Enabled);
		// Global IM and presence, URI domain display, Wi-Fi lock and video enablement are Hidden
		// for this profile, while their categories stay Enabled.
		cluster.put(mGuiKeyMap.getGuiKey(R.string.GlobalIMPres_PrefKey),	 		EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.PhoneNumberCateg_PrefKey), 		EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.ShowUriDomain_PrefKey), 			EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.AdditionalGlobalCateg_PrefKey), 	EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.WifiLock_PrefKey),				EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.VideoEnabled_PrefKey),			EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.AutoLoginCateg_PrefKey), 			EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.AutoLogin_PrefKey), 				EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.ProvServerUrl_GuiKey), 			EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.ProvisionLogout_PrefKey), 		EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.MediaOptionsCateg_PrefKey),		EGuiVisibility.Enabled);
		// QoS, its two DSCP values, the SIP and RTP port ranges and VariableBitrate_PrefKey are
		// all Hidden, while MediaOptionsCateg_PrefKey stays Enabled.
		cluster.put(mGuiKeyMap.getGuiKey(R.string.Qos_PrefKey),						EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.QosSipDscpValue_PrefKey),			EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.QosRtpDscpValue_PrefKey),			EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.SIPPortStart_PrefKey), 			EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.SIPPortEnd_PrefKey), 				EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.RTPPortVideoStart_PrefKey),		EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.RTPPortVideoEnd_PrefKey),			EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.RTPPortAudioStart_PrefKey),		EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.RTPPortAudioEnd_PrefKey),			EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.VariableBitrate_PrefKey), 		EGuiVisibility.Hidden);
		// The advanced media, TLS certificate and device hardware entries keep the same Enabled
		// values as SOLO.
		cluster.put(mGuiKeyMap.getGuiKey(R.string.AdvancedMediaOptionsCateg_PrefKey),EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.AudioApiType_PrefKey), 			EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.AECMode_PrefKey), 				EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.AutoGainControl_PrefKey),			EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.LowLatencyControl_PrefKey),		EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.TLSCertCateg_PrefKey), 			EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.VerifyTLSCert_PrefKey), 			EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.DeviceHardwareCateg_PrefKey), 	EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.AudioInputSource_PrefKey),		EGuiVisibility.Enabled);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.PlaybackStream_PrefKey),			EGuiVisibility.Enabled);
		// SIP miscellaneous and both codec categories are Hidden, so "GuiViewAdvanced/videoCodecs"
		// resolves to a key this profile hides.
		cluster.put(mGuiKeyMap.getGuiKey(R.string.SipMiscellaneousCateg_PrefKey), 	EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.CodecOptionsCateg_PrefKey), 		EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.VideoCodecOptionsCateg_PrefKey), 	EGuiVisibility.Hidden);

		// The add-account button and AccountIMPres_PrefKey, which
		// "GuiViewAccountFeatures/presence" resolves to, are Hidden.
		cluster.put(mGuiKeyMap.getGuiKey(R.string.AddAccountButton_GuiKey), 		EGuiVisibility.Hidden);
		cluster.put(mGuiKeyMap.getGuiKey(R.string.AccountIMPres_PrefKey), 			EGuiVisibility.Hidden);

		
		// The table is stored under EUserType.MANAGED.getXmlValue(), the key a lookup for this
		// profile must use.
		mUserProfileVisibilities.put(EUserType.MANAGED.getXmlValue(), cluster);
	}

}
