/*
 * Lists every per-account setting as an enum constant with three facts: a bit mask of the account
 * types it applies to, the SettingType that holds its value, and a default value. AccTemplate
 * walks values() and builds one value object per constant from getType().getInstance(), assigning
 * getDefaultValue() unless it is null. getAccountTypes turns the mask into an EnumSet of
 * EAccountType, so callers can tell whether a setting belongs to SIP accounts, XMPP accounts or
 * both.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.EPrackMode;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.types.SettingType;

import java.util.EnumSet;

/**
 * The settings of one account: each with the account types it applies to, its value type and
 * the default a generic template starts from.
 */
public enum EAccSetting {
	// @formatter:off
	AccountName(Applies.BOTH, SettingType.Str(), ""),
	/**
	 * Most constants apply to SIP accounts only; Applies.SIP is bit 1, so getAccountTypes yields
	 * just {Sip} for them.
	 */
	AddCapabilities(Applies.SIP, SettingType.Bool(), true),
	AllowIncomingCalls(Applies.SIP, SettingType.Bool(), true),
	AlwaysOfferVideo(Applies.SIP, SettingType.Bool(), false),
	AlwaysRouteViaOutboundProxy(Applies.SIP, SettingType.Bool(), false),
	AudioFixUIPresentedCell(Applies.SIP, SettingType.Bool(), false),
	AudioFixUIPresentedWifi(Applies.SIP, SettingType.Bool(), false),
	AuthName(Applies.SIP, SettingType.Str(), ""),
	AuthRealm(Applies.SIP, SettingType.Str(), ""),
	AutoSendVideo(Applies.SIP, SettingType.Bool(), false),
	AutoSpeakerOn(Applies.SIP, SettingType.Bool(), false),
	/**
	 * Like Password and TurnSrvPassword, this uses the EncryptedStr type rather than Str, while
	 * its default is still the empty string.
	 */
	BwPassword(Applies.SIP, SettingType.EncryptedStr(), ""),
	BwUserName(Applies.SIP, SettingType.Str(), ""),
	CallDisposition(Applies.SIP, SettingType.Enum(ECallDispositionMode.class), ECallDispositionMode.none),
	CallNumberDisplayBlocking(Applies.SIP, SettingType.Bool(), false),
	/**
	 * A null default means fillDefaults assigns nothing, so the value keeps whatever a fresh
	 * instance of the list type holds, and getDefaultValue returns null here.
	 */
	CertPublicKeysAccepted(Applies.SIP, SettingType.List(SettingType.Str()), null),
	CertPublicKeysRequired(Applies.SIP, SettingType.List(SettingType.Str()), null),
	ChairpersonPIN(Applies.SIP, SettingType.Str(), ""),
	ConnReuse(Applies.SIP, SettingType.Bool(), false),
	ConnectionReuseMobile(Applies.SIP, SettingType.Bool(), false),
	ConnectionReuseWifi(Applies.SIP, SettingType.Bool(), false),
	CustomDns1(Applies.SIP, SettingType.Str(), ""),
	CustomDns2(Applies.SIP, SettingType.Str(), ""),
	CustomDns3(Applies.SIP, SettingType.Str(), ""),
	CustomDns4(Applies.SIP, SettingType.Str(), ""),
	/**
	 * Each dial plan is a map from EDialPlanElem keys to strings with no default, so it starts as
	 * a fresh instance of its map type; all eight DialPlan constants share this exact type.
	 */
	DialPlan1(Applies.SIP, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.Str()), null),
	DialPlan2(Applies.SIP, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.Str()), null),
	DialPlan3(Applies.SIP, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.Str()), null),
	DialPlan4(Applies.SIP, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.Str()), null),
	DialPlan5(Applies.SIP, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.Str()), null),
	DialPlan6(Applies.SIP, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.Str()), null),
	DialPlan7(Applies.SIP, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.Str()), null),
	DialPlan8(Applies.SIP, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.Str()), null),
	/**
	 * Applies.BOTH has both bits set, so getAccountTypes returns {Sip, Xmpp} for this and every
	 * other BOTH setting.
	 */
	DisplayName(Applies.BOTH, SettingType.Str(), ""),
	Domain(Applies.BOTH, SettingType.Str(), ""),
	DtmfType(Applies.SIP, SettingType.Enum(EDtmfType.class), EDtmfType.RFC),
	EnableIMS(Applies.SIP, SettingType.Bool(), false),
	EnablePRACK(Applies.SIP, SettingType.Bool(), false),
	Enabled(Applies.BOTH, SettingType.Bool(), true),
	EncryptAudio(Applies.SIP, SettingType.Enum(EEncryptAudio.class), EEncryptAudio.Never),
	GenbandAccCCCDEnable(Applies.SIP, SettingType.Bool(), false),
	GenbandAccClidRestrictCode(Applies.SIP, SettingType.Str(), ""),
	GenbandAccDisableCallTransfer(Applies.SIP, SettingType.Bool(), false),
	GenbandAccDisableChangeMyStatus(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnableCMCS(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnableCMNone(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnableCMPromptMe(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnableCMVoIP(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnableCallBlocking(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnableCallGrabber(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnableClickToCall(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnableGlobalDirectorySearch(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnableMeetMeConference(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnablePersonalAddressBook(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnablePresenceWatcher(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnablePushToCell(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnableSingleStageDialing(Applies.SIP, SettingType.Bool(), false),
	GenbandAccEnableWifiCM(Applies.SIP, SettingType.Bool(), false),
	GenbandAccGrabCallEnabled(Applies.SIP, SettingType.Bool(), false),
	GenbandAccGrabCallSipUri(Applies.SIP, SettingType.Str(), ""),
	GenbandAccGrabberCSNumber(Applies.SIP, SettingType.Str(), ""),
	GenbandAccIgnoreSopiCertVerify(Applies.SIP, SettingType.Bool(), false),
	GenbandAccIgnoreWamCertVerify(Applies.SIP, SettingType.Bool(), false),
	GenbandAccImrnRealm(Applies.SIP, SettingType.Str(), ""),
	GenbandAccMeetMeAccessCode(Applies.SIP, SettingType.Str(), ""),
	GenbandAccMeetMeConferenceSipUri(Applies.SIP, SettingType.Str(), ""),
	GenbandAccPresentAllInCalls(Applies.SIP, SettingType.Bool(), false),
	GenbandAccSopiServer(Applies.SIP, SettingType.Str(), ""),
	GenbandAccWamUrl(Applies.SIP, SettingType.Str(), ""),
	/**
	 * These mode settings use the Int type with default 0 rather than an enum type.
	 */
	GenbandAccWifiCallingMode(Applies.SIP, SettingType.Int(), 0),
	GenbandIMMessageMode(Applies.SIP, SettingType.Int(), 0),
	GenbandImMessageKey(Applies.SIP, SettingType.Str(), ""),
	GenbandMobileDataCallingMode(Applies.SIP, SettingType.Int(), 0),
	GenbandMobileDn(Applies.SIP, SettingType.Str(), ""),
	GenbandPresenceListUri(Applies.SIP, SettingType.Str(), ""),
	GenbandPresenceMode(Applies.SIP, SettingType.Int(), 0),
	/**
	 * The default is the text "0", not the integer 0, because HandOffMethod is a Str setting.
	 */
	HandOffMethod(Applies.SIP, SettingType.Str(), "0"),
	HandOffNumber(Applies.SIP, SettingType.Str(), ""),
	HandleAutoAnswer(Applies.SIP, SettingType.Bool(), false),
	IsIMPresence(Applies.BOTH, SettingType.Bool(), false),
	IsPresenceAgent(Applies.SIP, SettingType.Bool(), false),
	IsSMS(Applies.SIP, SettingType.Bool(), false),
	/**
	 * Both keep-alive settings start at 30, while XmppKeepalive starts at 60.
	 */
	KeepAlive3G(Applies.SIP, SettingType.Int(), 30),
	KeepAliveWifi(Applies.SIP, SettingType.Int(), 30),
	MediaIce(Applies.SIP, SettingType.Bool(), false),
	MediaIce3G(Applies.SIP, SettingType.Bool(), false),
	MediaPrivateIP(Applies.SIP, SettingType.Bool(), false),
	MediaPrivateIP3G(Applies.SIP, SettingType.Bool(), false),
	/**
	 * Default Server agrees with the switch defaults: Server in ENatTravStrategy wants STUN and
	 * ICE off and DNS SRV on, and UseStunWifi, UseStunMobile, UseIceWifi and UseIceMobile default
	 * to false while UseDnsSrv defaults to true. A fresh template therefore passes AccTemplate's
	 * consistency check unchanged; changing any of those defaults alone would make that check
	 * select another strategy or Custom.
	 */
	NatTraversalStrategy(Applies.SIP, SettingType.Enum(ENatTravStrategy.class), ENatTravStrategy.Server),
	Nickname(Applies.BOTH, SettingType.Str(), ""),
	OutProxy(Applies.SIP, SettingType.Str(), ""),
	PassiveSessionTimer(Applies.SIP, SettingType.Bool(), false),
	Password(Applies.BOTH, SettingType.EncryptedStr(), ""),
	/**
	 * values()[0] picks whichever EPrackMode constant is declared first, so reordering that enum
	 * changes this default; SSlTransport, TscfMediaTransportAcc and TsmTransportAcc follow the
	 * same rule.
	 */
	PrackMode(Applies.SIP, SettingType.Enum(EPrackMode.class), EPrackMode.values()[0]),
	PreferredNetworkInterfaceType(Applies.SIP, SettingType.Enum(ENetworkInterfaceType.class), ENetworkInterfaceType.Default),
	/**
	 * PublishRefresh, RegInterval, RegIntervalMobile and SubscribeRefresh all default to 3600.
	 */
	PublishRefresh(Applies.SIP, SettingType.Int(), 3600),
	PullCallEnabled(Applies.SIP, SettingType.Bool(), false),
	RPortMobile(Applies.SIP, SettingType.Bool(), true),
	RPortWifi(Applies.SIP, SettingType.Bool(), true),
	RegInterval(Applies.SIP, SettingType.Int(), 3600),
	RegIntervalMobile(Applies.SIP, SettingType.Int(), 3600),
	RemoteSyncEnabled(Applies.BOTH, SettingType.Bool(), false),
	SSlTransport(Applies.SIP, SettingType.Enum(ESslTransportType.class), ESslTransportType.values()[0]),
	SingleReg(Applies.SIP, SettingType.Bool(), false),
	SipTransport(Applies.SIP, SettingType.Enum(ESipTransportType.class), ESipTransportType.UDP),
	SplitSMS(Applies.SIP, SettingType.Bool(), false),
	StunTurnSrv(Applies.SIP, SettingType.Str(), ""),
	SubscribeRefresh(Applies.SIP, SettingType.Int(), 3600),
	TelUri(Applies.SIP, SettingType.Bool(), false),
	/**
	 * The TemplateType and Type defaults are overwritten by AccTemplate's (name, accountType,
	 * templateType) constructor right after the defaults are filled.
	 */
	TemplateType(Applies.BOTH, SettingType.Enum(EAccTemplateType.class), EAccTemplateType.Generic),
	TscfMediaRedundancyFactorAcc(Applies.SIP, SettingType.Int(), 0),
	/**
	 * The first ETscfSocketTransportType constant is UDP, so as the enums stand this default is
	 * UDP.
	 */
	TscfMediaTransportAcc(Applies.SIP, SettingType.Enum(ETscfSocketTransportType.class), ETscfSocketTransportType.values()[0]),
	TscfMediaUseBalancingAcc(Applies.SIP, SettingType.Bool(), false),
	TscfUseNagleAcc(Applies.SIP, SettingType.Bool(), false),
	TsmSrvAcc(Applies.SIP, SettingType.Str(), ""),
	TsmTransportAcc(Applies.SIP, SettingType.Enum(ETsmTransportType.class), ETsmTransportType.values()[0]),
	TurnSrvPassword(Applies.SIP, SettingType.EncryptedStr(), ""),
	TurnSrvUsername(Applies.SIP, SettingType.Str(), ""),
	Type(Applies.BOTH, SettingType.Enum(EAccountType.class), EAccountType.Sip),
	/**
	 * Of the five NAT switches, UseDnsSrv is the only one defaulting to true, and it is the one
	 * Server turns on.
	 */
	UseDnsSrv(Applies.SIP, SettingType.Bool(), true),
	UseIceMobile(Applies.SIP, SettingType.Bool(), false),
	UseIceWifi(Applies.SIP, SettingType.Bool(), false),
	UseInstanceId(Applies.SIP, SettingType.Bool(), false),
	UsePushNotifications(Applies.SIP, SettingType.Bool(), false),
	UseRinstance(Applies.SIP, SettingType.Bool(), true),
	UseStunMobile(Applies.SIP, SettingType.Bool(), false),
	/**
	 * UseStunSipMobile and UseStunSipWifi are not among the ENatTravStrategyElem switches, so
	 * setting a NAT strategy leaves them unchanged.
	 */
	UseStunSipMobile(Applies.SIP, SettingType.Bool(), true),
	UseStunSipWifi(Applies.SIP, SettingType.Bool(), true),
	UseStunWifi(Applies.SIP, SettingType.Bool(), false),
	UseTsmAcc(Applies.SIP, SettingType.Bool(), false),
	UseTurnMobile(Applies.SIP, SettingType.Bool(), false),
	UseTurnWifi(Applies.SIP, SettingType.Bool(), false),
	UserName(Applies.BOTH, SettingType.Str(), ""),
	VMNumber(Applies.SIP, SettingType.Str(), ""),
	VerifyTlsCert(Applies.BOTH, SettingType.Bool(), true),
	VideoEnabled(Applies.SIP, SettingType.Bool(), true),
	/**
	 * The Xmpp-prefixed settings apply to XMPP accounts only (bit 2), so getAccountTypes gives
	 * {Xmpp}.
	 */
	XmppKeepAliveUsePing(Applies.XMPP, SettingType.Bool(), false),
	XmppKeepalive(Applies.XMPP, SettingType.Int(), 60),
	XmppPriority(Applies.XMPP, SettingType.Int(), 0),
	XmppResource(Applies.XMPP, SettingType.Str(), "softphone");
	// @formatter:on

	private static final int ACC_SETTINGS_VERSION = 1;

	/**
	 * The account types a setting applies to, as bits.
	 */
	private static final class Applies {
		/**
		 * The values are distinct bits so they can be ORed together; getAccountTypes tests each
		 * one with a bitwise AND.
		 */
		static final int SIP = 1;
		static final int XMPP = 2;
		/**
		 * BOTH is 1 | 2 = 3.
		 */
		static final int BOTH = SIP | XMPP;
	}

	/**
	 * Each constant passes SIP, XMPP or BOTH here.
	 */
	private final int mAccountTypes;
	private final SettingType mType;
	/**
	 * Null for the list and map settings, in which case AccTemplate leaves the value unassigned.
	 */
	private final Object mDefault;

	/**
	 * Enum constructors run once per constant when the class initialises, so these three fields
	 * are fixed from then on.
	 */
	EAccSetting(int accountTypes, SettingType type, Object defaultValue) {
		mAccountTypes = accountTypes;
		mType = type;
		mDefault = defaultValue;
	}

	/**
	 * Static and the same value for every constant.
	 */
	public static int getAccSettingsVersion() {
		return ACC_SETTINGS_VERSION;
	}

	/**
	 * name() is the Java identifier, for example "AccountName", so renaming a constant changes the
	 * string returned.
	 */
	public String getName() {
		return name();
	}

	public SettingType getType() {
		return mType;
	}

	public Object getDefaultValue() {
		return mDefault;
	}

	/**
	 * Builds a new EnumSet on each call, so callers may change it without affecting the constant.
	 * For example, BOTH = 3 passes both tests and gives {Sip, Xmpp}, while SIP = 1 passes only the
	 * first and gives {Sip}.
	 */
	public EnumSet<EAccountType> getAccountTypes() {
		EnumSet<EAccountType> types = EnumSet.noneOf(EAccountType.class);
		if ((mAccountTypes & Applies.SIP) != 0)
			types.add(EAccountType.Sip);
		if ((mAccountTypes & Applies.XMPP) != 0)
			types.add(EAccountType.Xmpp);
		return types;
	}
}
