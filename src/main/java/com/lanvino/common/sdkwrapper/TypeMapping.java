/*
 * Translates the app's account and controller settings, presence states and codec names into the
 * SDK's settings objects and integer codes, and maps SDK integers back to the app's enums. Every
 * method is static and keeps no state: each either builds a fresh SDK object from Account getters
 * and ISettings, or switches on a value and returns a constant. The three settings builders take
 * Wi-Fi and VPN flags, so the same account yields different keep-alive, STUN, ICE and registration
 * values per network. Codec names are matched against the private CodecMapping regex table, and
 * the first entry that matches wins.
 */
package com.lanvino.common.sdkwrapper;

import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.pb.Account.AccountSettings;
import com.rendator.sdk.pb.Account.SipParameterType;
import com.rendator.sdk.pb.Account.SipResponseType;
import com.rendator.sdk.pb.Account.TunnelConfig;
import com.rendator.sdk.pb.Audio.AudioCodecInfo;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Conversation.ConversationSettings;
import com.rendator.sdk.pb.Video.VideoCodecInfo;
import com.rendator.sdk.pb.Xmpp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeMapping {
    private static final String LOG_TAG = TypeMapping.class.getSimpleName();

	/**
	 * Pairs each app codec type with a regex that is searched for inside the SDK's free-text codec
	 * name. Declaration order matters, because mapCodecType walks values() and returns on the
	 * first hit.
	 */
	private enum CodecMapping {
		ILBC	(ECodecType.ILBC	, "ilbc"			    ),
		G711u	(ECodecType.G711u	, "g\\.?711.*u"		    ),
		G711a	(ECodecType.G711a	, "g\\.?711.*a"			),
		G722	(ECodecType.G722	, "g\\.?722"			),
		G729	(ECodecType.G729	, "g\\.?729"			),
		AMRWB	(ECodecType.AMRWB	, "amr wideband"	    ),
		SILKNB	(ECodecType.SILKNB	, "silk narrowband"	    ),
		SILKWB	(ECodecType.SILKWB	, "silk wideband"	    ),
		SILKHD	(ECodecType.SILKHD	, "silk super-wideband" ),
		OPUSFB	(ECodecType.OPUSFB	, "opus"			    ),
		SPEEXNB	(ECodecType.SPEEXNB	, "speex narrowband"    ),
		SPEEXWB	(ECodecType.SPEEXWB	, "speex wideband"	    ),
		GSM		(ECodecType.GSM		, "GSM"				    ),
		H264	(ECodecType.H264	, "h.264"				),
		VP8		(ECodecType.VP8		, "vp8"				    );

		public final ECodecType type;
		private final String pattern;

		CodecMapping(ECodecType codecType, String pattern){
			this.pattern = pattern;
			this.type = codecType;
		}

		/**
		 * Compiles the pattern on every call and uses find(), so a match anywhere in the name
		 * counts and case is ignored. For example, "G.711 u-law" matches G711u because "g\.?711"
		 * finds "G.711" and ".*u" finds the later "u". A dot left unescaped in a pattern, as in
		 * "h.264", matches any one character.
		 */
		public boolean match(AudioCodecInfo codecInfo){
			Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(codecInfo.getCodecName());
			return m.find();
		}
		/**
		 * Same regex search as the audio overload, applied to the video codec's name.
		 */
		public boolean match(VideoCodecInfo codecInfo){
			Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(codecInfo.getCodecName());
			return m.find();
		}
	}

	
	/**
	 * Maps sdk value of call state to sip enum
	 */
	public static ECallStates mapCallState(int sdkValue) {
		// The initial value is overwritten on every path; the default branch is what returns
		// STATE_NULL for any SDK value not listed below.
		ECallStates toReturn = ICallStateObserver.ECallStates.STATE_NULL;
		switch (sdkValue) {
		case 1000: //state-calling
		case 1020: //state proceeding
			toReturn = ECallStates.STATE_CALLING;
			break;
		case 1010: // state-early
		case 1030: // state proceeding
		case 1050: //state-m_early-media
			toReturn = ECallStates.STATE_EARLY;
			break;
		case 1040: // state-confirmed 
			toReturn = ECallStates.STATE_CONFIRMED;
			break;
		default:
			toReturn = ECallStates.STATE_NULL;
			break;
		}
		return toReturn;
	}
	
	
	/**
	 * 
	 * Maps SDK's string represented codecs to enum ECodecTypes seeking for 
	 * pattern defined in CodecMapping definition
	 * @param ai
	 * @return ECodecType matched to given codecInfo
	 */
    public static ECodecType mapCodecType(AudioCodecInfo ai) {
		// Tries the entries in declaration order and returns the first match. "SILK Wideband"
		// skips SILKNB and matches SILKWB; "silk super-wideband" does not contain "silk wideband",
		// so it falls through to SILKHD.
		for(CodecMapping c: CodecMapping.values())
			if(c.match(ai)) 
				return c.type;
		
		// Null means no pattern matched, so callers receive null for any unrecognised codec name.
		return null;
	}
	
	/**
	 * @see #mapCodecType(AudioCodecInfo)
	 * @param vi - video codec info
	 */
	public static ECodecType mapCodecType(VideoCodecInfo vi){
		// Uses the same ordered first-match search as the audio overload, so video names are also
		// tried against the audio patterns.
		for(CodecMapping c: CodecMapping.values())
			if(c.match(vi)) 
				return c.type;
		
		return null;
	}
	
	
	/**
	 * Maps account and controller settings to {@link AccountSettings} 
	 */
    public static AccountSettings mapAccountSettings(com.lanvino.common.controller.accounts.Account account, ISettings<ESetting> ctrlSettings, boolean isWifi, boolean isVpn) {
		
		// Fills a fresh AccountSettings step by step. Per-network choices are made with isWifi;
		// isVpn only affects whether STUN is used for SIP further down.
		AccountSettings acc = new AccountSettings();
	//KeepAlive:
		ESipTransportType ttype = account.getEnum(EAccSetting.SipTransport, ESipTransportType.class); 
		
		// The keep-alive interval goes only to the keep-alive field of the chosen transport. UDP
		// sets the UDP value, TCP and TLS set the TCP value, and any other transport type sets
		// both. Wi-Fi and mobile read separate keep-alive and registration-interval settings.
		if(isWifi){
			if (ttype == ESipTransportType.UDP)	
				acc.setUdpKeepAliveTime(account.getInt(EAccSetting.KeepAliveWifi));
			else if(ttype == ESipTransportType.TCP || ttype == ESipTransportType.TLS)
				acc.setTcpKeepAliveTime(account.getInt(EAccSetting.KeepAliveWifi));
			else { // auto
				acc.setTcpKeepAliveTime(account.getInt(EAccSetting.KeepAliveWifi));
				acc.setUdpKeepAliveTime(account.getInt(EAccSetting.KeepAliveWifi));
			}
			acc.setRegistrationIntervalSeconds(account.getInt(EAccSetting.RegInterval));
		}else{
			if (ttype == ESipTransportType.UDP)
				acc.setUdpKeepAliveTime(account.getInt(EAccSetting.KeepAlive3G));
			else if(ttype == ESipTransportType.TCP || ttype == ESipTransportType.TLS)
				acc.setTcpKeepAliveTime(account.getInt(EAccSetting.KeepAlive3G));
			else {	// auto
				acc.setTcpKeepAliveTime(account.getInt(EAccSetting.KeepAlive3G));
				acc.setUdpKeepAliveTime(account.getInt(EAccSetting.KeepAlive3G));
			}
			acc.setRegistrationIntervalSeconds(account.getInt(EAccSetting.RegIntervalMobile));
		}
		
	//UserName, DisplayName, Domain:
		if(account.getStr(EAccSetting.AuthName).length() > 0)
			acc.setAuthUsername(account.getStr(EAccSetting.AuthName));
		// Each string is copied only when non-empty, so blank settings leave the SDK field unset
		// rather than setting it to "". length() is called directly on the getter's result.
		if(account.getStr(EAccSetting.UserName).length() > 0)
			acc.setUsername(account.getStr(EAccSetting.UserName));
		if(account.getStr(EAccSetting.DisplayName).length() > 0)
			acc.setDisplayName(account.getStr(EAccSetting.DisplayName));
		if(account.getStr(EAccSetting.Domain).length() > 0)
			acc.setDomain(account.getStr(EAccSetting.Domain));
		if(account.getStr(EAccSetting.OutProxy).length() > 0)
			acc.setOutboundProxy(account.getStr(EAccSetting.OutProxy));
		if(account.getStr(EAccSetting.Password).length() > 0)
			acc.setPassword(account.getStr(EAccSetting.Password));
		
		// Registration with the registrar follows the AllowIncomingCalls setting.
		acc.setUseRegistrar(account.getBool(EAccSetting.AllowIncomingCalls));
		
	//Session timer settings
		acc.setSessionTimeSeconds(1800);
		// The session time is fixed at 1800 seconds. Only the timer mode varies, 1 when
		// PassiveSessionTimer is set and 2 otherwise.
		if(account.getBool(EAccSetting.PassiveSessionTimer)){
			acc.setSessionTimerMode(1);
		}
		else {
			acc.setSessionTimerMode(2);
		}
		// set selected transport
		int minSipPort;
		int maxSipPort;
		// Transport codes: UDP 2, TCP 3, TLS 4, and 1 for any other value. Only TLS sets
		// certificate checking here, as the inverse of VerifyTlsCert.
		switch (ttype) {
		case TCP:
			acc.setSipTransportType(3);
			break;
		case TLS:
			acc.setIgnoreCertVerification(!account.getBool(EAccSetting.VerifyTlsCert));
			acc.setSipTransportType(4);
			break;
		case UDP:
			acc.setSipTransportType(2);
			break;
		default:
			acc.setSipTransportType(1);
			break;
		}
		
		//transport security
		ESslTransportType sslTransportType = account.getEnum(EAccSetting.SSlTransport, ESslTransportType.class); 
		// SSL codes run 0 to 5 in the order SslNone, SslV2, SslV3, SslV1_0, TlsV1_1, TlsV1_2. Any
		// other enum value sends 1000.
		switch (sslTransportType) {
		case SslNone:
			acc.setSSLVersion(0);
			break;
		case SslV2:
			acc.setSSLVersion(1);
			break;
		case SslV3:
			acc.setSSLVersion(2);
			break;
		case SslV1_0:
			acc.setSSLVersion(3);
			break;
		case TlsV1_1:
			acc.setSSLVersion(4);
			break;
		case TlsV1_2:
			acc.setSSLVersion(5);
			break;
		default:
			acc.setSSLVersion(1000);
			break;	
		}
		
		// instance-id settings
		acc.setUseInstanceId(account.getBool(EAccSetting.UseInstanceId));
		// useRinstance is written straight onto the object returned by getNano() rather than
		// through a setter on acc.
		acc.getNano().useRinstance = account.getBool(EAccSetting.UseRinstance);
		
		// NAT keep alive setting
		if(isWifi){
			// rport and outbound connection reuse each have separate Wi-Fi and mobile settings.
			acc.setUseRport(account.getBool(EAccSetting.RPortWifi));
			acc.setUseOutbound(account.getBool(EAccSetting.ConnectionReuseWifi));
		}else{
			acc.setUseRport(account.getBool(EAccSetting.RPortMobile));
			acc.setUseOutbound(account.getBool(EAccSetting.ConnectionReuseMobile));
		}
		// custom sip headers
		final List<Map<ESipHeaderElem, Variant>> listCustomHdrs = ctrlSettings.getList(ESetting.SipCustomHeaders, Map.class);
		if(listCustomHdrs != null && listCustomHdrs.size() > 0) {
			for(int i = 0; i < listCustomHdrs.size(); ++i) {
				
					// Integer.parseInt throws NumberFormatException for a non-numeric Methods,
					// Headers or Action string, and that exception leaves this method.
					final Map<ESipHeaderElem, Variant> hdrElements = listCustomHdrs.get(i);
					final String sHdrName	 = hdrElements.get( ESipHeaderElem.Name ).getString( );
					final String sHdrValue	 = hdrElements.get( ESipHeaderElem.Value ).getString( );
					final int    nMethods	 = Integer.parseInt(hdrElements.get( ESipHeaderElem.Methods ).getString());
					final int    nReq	 = Integer.parseInt(hdrElements.get( ESipHeaderElem.Headers ).getString());
					final int    nAction = Integer.parseInt(hdrElements.get( ESipHeaderElem.Action ).getString());
					// A header qualifies when Action is 0 or 3 and bit 0 is set in both the
					// Headers and Methods masks. For example, Action 3, Headers "5" and Methods
					// "1" qualify, since 5 & 1 == 1.
					if((nAction == 3 || nAction == 0) && (nReq & 0x01) == 0x01 && (nMethods & 0x01) == 0x01){
						SipParameterType param = new SipParameterType();
						param.setName(sHdrName).setValue(sHdrValue);
						acc.addAdditionalFromParameters(param);
						// The break stops at the first qualifying header, so at most one From
						// parameter is added even if later entries also qualify.
						break;
					}
			}
				
		}
		
		// When '#' encoding is turned off, '#' is passed to the SDK as a character to leave
		// unescaped in URIs.
		if( !ctrlSettings.getBool(ESetting.EncodeHashInUri)	)
		{
			acc.setOtherNonEscapedCharsInUri("#");
		}
		
		final String sBrandedSipUA = LocalString.getBrandedString( ctrlSettings.getStr( ESetting.SipUserAgent ));
		final String  sSipUaPrefix = ctrlSettings.getStr( ESetting.SipUserAgentPrefix );
		// The prefix and the branded agent string are joined with one space, or the branded string
		// is used alone when the prefix is empty. For example, prefix "Pre" and agent "Phone/2"
		// give "Pre Phone/2".
		acc.setUserAgent(	 TextUtils.isEmpty( sSipUaPrefix )? 
							 sBrandedSipUA:
							 sSipUaPrefix + " " + sBrandedSipUA	 );
		
		boolean useIms = account.getBool(EAccSetting.EnableIMS);
		acc.setUseImsAuthHeader(useIms);
	
		// The tunnel is used only when both the global feature flag and the per-account flag are
		// on. In that case the else branch is skipped entirely, so STUN, auth realm,
		// always-route-via-proxy, SIP QoS and name servers are not set on acc.
		if( ctrlSettings.getBool( ESetting.FeatureTsmTunnel ) &&
			account.getBool( EAccSetting.UseTsmAcc ) ) {
	
			final String sTsmSrvAcc = account.getStr( EAccSetting.TsmSrvAcc ); 
			final ETsmTransportType eTsmTransport = account.getEnum( EAccSetting.TsmTransportAcc, ETsmTransportType.class ); 
			int nTscfMediaRedundancyFactorAcc = account.getInt( EAccSetting.TscfMediaRedundancyFactorAcc ); 
			// The redundancy factor must be 0, 1 or 2. Any other value, such as 5 or -1, is logged
			// and replaced by 0.
			if( nTscfMediaRedundancyFactorAcc < 0 || nTscfMediaRedundancyFactorAcc > 2 ) {
				// Out of range: log it and fall back to 0.
				Log.e( LOG_TAG, "Invalid value of tscfMediaRedundancyFactor " + nTscfMediaRedundancyFactorAcc );
				nTscfMediaRedundancyFactorAcc = 0;
			}
			final boolean bTscfMediaUseBalancingAcc = account.getBool( EAccSetting.TscfMediaUseBalancingAcc );
			final boolean bTscfUseNagleAcc = account.getBool( EAccSetting.TscfUseNagleAcc );
			
			TunnelConfig tunnel = new TunnelConfig();
			// The transport type is sent as the enum ordinal, so reordering the ETsmTransportType
			// constants changes the value the SDK receives. The Nagle flag is inverted because the
			// SDK field disables Nagle while the setting enables it.
			tunnel.setServer(sTsmSrvAcc).
				   setUseTunnel(true).
				   setTransportType(eTsmTransport.ordinal()).
				   setRedundancyFactor( nTscfMediaRedundancyFactorAcc ).
				   setDisableNagleAlgorithm( !bTscfUseNagleAcc ).
				   setDoLoadBalancing( bTscfMediaUseBalancingAcc ).
				   setIgnoreCertVerification(!account.getBool(EAccSetting.VerifyTlsCert));
			
			acc.setTunnelConfig(tunnel);
		} else {

			// STUN for SIP is never allowed on VPN. Otherwise it follows the Wi-Fi or mobile flag
			// for the current network.
			final boolean bAllowStunSip = !isVpn && (isWifi ? account.getBool(EAccSetting.UseStunSipWifi) : account.getBool(EAccSetting.UseStunSipMobile)); 

			// STUN applies only to UDP or AUTO transport. Source 1 means the server comes from DNS
			// SRV, 2 means the StunTurnSrv string is used, and 0 turns STUN off.
			if((	ttype == ESipTransportType.UDP  || 
					ttype == ESipTransportType.AUTO	) && 
					bAllowStunSip)
			{	
				acc.setStunServerSource(account.getBool(EAccSetting.UseDnsSrv) ? 1 : 2);
				acc.setStunServer(account.getStr(EAccSetting.StunTurnSrv));
			} else {
				acc.setStunServerSource(0);
			}
			if(account.getStr(EAccSetting.AuthRealm).length() > 0)
			   acc.setAuthRealm(account.getStr(EAccSetting.AuthRealm));
			
			acc.setAlwaysRouteViaOutboundProxy(account.getBool(EAccSetting.AlwaysRouteViaOutboundProxy));
			// The DSCP value is sent only when QoS is enabled; otherwise 0 is sent.
			acc.setSipQosSettings(ctrlSettings.getBool(ESetting.Qos) ? ctrlSettings.getInt(ESetting.QosSipDscpValue) : 0);

			String	dns1 = account.getStr(EAccSetting.CustomDns1),
							dns2 = account.getStr(EAccSetting.CustomDns2),
							dns3 = account.getStr(EAccSetting.CustomDns3),
							dns4 = account.getStr(EAccSetting.CustomDns4);
			Log.d(LOG_TAG, "dns1: " + dns1 + ", dns2: " + dns2 + ", dns3: " + dns3 + ", dns4: " + dns4);
			// Up to four custom DNS servers are added in slot order, and empty slots are skipped.
			// For example, only dns2 and dns4 set gives the list [dns2, dns4].
			if (!TextUtils.isEmpty(dns1)) {
				acc.addNameServers(dns1);
			}
			if (!TextUtils.isEmpty(dns2)) {
				acc.addNameServers(dns2);
			}
			if (!TextUtils.isEmpty(dns3)) {
				acc.addNameServers(dns3);
			}
			if (!TextUtils.isEmpty(dns4)) {
				acc.addNameServers(dns4);
			}
			// With no custom server, two fixed addresses go into the additional-name-servers list,
			// not the primary list. A custom server suppresses them.
			if (0 == acc.getNameServersCount()) {
				acc.addAdditionalNameServers("8.8.8.8");
				acc.addAdditionalNameServers("8.8.4.4");
			}
		}
		// The SIP port range comes from controller settings on both the tunnel and non-tunnel
		// paths and is passed through unchecked.
		minSipPort = ctrlSettings.getInt(ESetting.SIPPortStart);
		maxSipPort = ctrlSettings.getInt(ESetting.SIPPortEnd);
		acc.setMinSipPort(minSipPort);
		acc.setMaxSipPort(maxSipPort);
		// Adds three fixed capability parameters when AddCapabilities is set. The mobility value
		// keeps its literal double quotes.
		if( account.getBool(EAccSetting.AddCapabilities)	 ){
			acc.addCapabilities(new SipParameterType().setName("urn:urn-7:3gpp-service.ims.icsi.mmtel"));
			acc.addCapabilities(new SipParameterType().setName("mobility").setValue("\"fixed\""));
			acc.addCapabilities(new SipParameterType().setName("video"));
		}
		if(	!TextUtils.isEmpty( account.getSourceAddress() )	 ){
			acc.setSourceAddress(account.getSourceAddress());
		}
		// The response-code list is cleared first so that only the entries below are present,
		// whatever acc held before.
		acc.setAutoRetryOnTransportDisconnect(true);
		// With Utils.isBofA() true, REGISTER, INVITE and REFER re-register on 407, 408, 503 and
		// 504, and SUBSCRIBE on 407, 503 and 504 only. Otherwise only REGISTER gets those four
		// codes.
		if(Utils.isBofA()){
			acc.clearReRegisterOnResponseTypes();
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REGISTER").setResponseCode(407));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REGISTER").setResponseCode(408));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REGISTER").setResponseCode(503));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REGISTER").setResponseCode(504));
			
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("INVITE").setResponseCode(407));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("INVITE").setResponseCode(408));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("INVITE").setResponseCode(503));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("INVITE").setResponseCode(504));
			
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("SUBSCRIBE").setResponseCode(407));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("SUBSCRIBE").setResponseCode(503));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("SUBSCRIBE").setResponseCode(504));
			
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REFER").setResponseCode(407));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REFER").setResponseCode(408));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REFER").setResponseCode(503));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REFER").setResponseCode(504));
			
		}else{
			acc.clearReRegisterOnResponseTypes();
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REGISTER").setResponseCode(407));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REGISTER").setResponseCode(408));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REGISTER").setResponseCode(503));
			acc.addReRegisterOnResponseTypes(new SipResponseType().setMethod("REGISTER").setResponseCode(504));
		}
		
		// Reg-event deregistration and the P-Asserted-Identity preference come from controller
		// settings, not the account.
		acc.setEnableRegeventDeregistration(ctrlSettings.getBool(ESetting.EnableRegEventDeregistration));
		acc.setPreferPAssertedIdentity(ctrlSettings.getBool(ESetting.PreferPAssertedIdentity));

//	Add cert public keys
		List<String> listRequiredKeys = account.getList(EAccSetting.CertPublicKeysRequired, String.class);
		if(listRequiredKeys != null && listRequiredKeys.size()>0){
			String []	requiredKeys = new String[listRequiredKeys.size()];
			for(int i = 0; i<listRequiredKeys.size(); i++)
				requiredKeys[i] = listRequiredKeys.get(i);
			acc.setRequiredCertPublicKeys(requiredKeys);
		}

		List<String> listAcceptedKeys = account.getList(EAccSetting.CertPublicKeysAccepted, String.class);
		if(listAcceptedKeys != null && listAcceptedKeys.size() > 0){
			String []	acceptedKeys = new String[listAcceptedKeys.size()];
			for(int i = 0; i<listAcceptedKeys.size(); i++)
				acceptedKeys[i] = listAcceptedKeys.get(i);
			acc.setAcceptedCertPublicKeys(acceptedKeys);
		}
		
		return acc;
	}


    /**
     * Builds XMPP settings from the same account, reusing its user name, domain, proxy, password,
     * DNS and certificate-key settings. Unlike the SIP builder, it takes no network flags and has
     * no tunnel path.
     */
    public static Xmpp.XmppAccountSettings mapXmppAccountSettings(com.lanvino.common.controller.accounts.Account account) {
        Xmpp.XmppAccountSettings xmpp = new Xmpp.XmppAccountSettings();
        // Stanza logging is always turned off here, whatever the account settings say.
        xmpp.setLogXmppStanzas(false);
        xmpp.setKeepAliveTime(account.getInt(EAccSetting.XmppKeepalive));
        xmpp.setUsePingKeepAlive(account.getBool(EAccSetting.XmppKeepAliveUsePing));
        if(account.getStr(EAccSetting.UserName).length() > 0)
            xmpp.setUsername(account.getStr(EAccSetting.UserName));
        xmpp.setPriority(account.getInt(EAccSetting.XmppPriority));
        if(account.getStr(EAccSetting.XmppResource).length() > 0)
            xmpp.setResource(account.getStr(EAccSetting.XmppResource));
        String domain = account.getStr(EAccSetting.Domain);
        // A domain of the form "host:port" is split at the first colon when the part after it is
        // all digits. For example, "chat.example.org:5222" sets port 5222 and domain
        // "chat.example.org". "host:abc" keeps the whole string as the domain and sets no port.
        // Digits beyond int range make parseInt throw NumberFormatException.
        if(domain.length() > 0){
            xmpp.setDomain(domain);
            if( domain.contains(":") ){
                // xmpp domain with port value ex:domain:5222.
                String strPort = domain.substring( domain.indexOf(":") +1);
                if( null != strPort && !strPort.equals("") &&
                        TextUtils.isDigitsOnly(strPort)  ) {
                    xmpp.setPort(Integer.parseInt(strPort));
                    // get domain from string if it contain given port .
                    xmpp.setDomain(domain.substring( 0, domain.indexOf(":")));
                }
            }
        }
        if(account.getStr(EAccSetting.OutProxy).length() > 0)
            xmpp.setProxy(account.getStr(EAccSetting.OutProxy));
        if(account.getStr(EAccSetting.Password).length() > 0)
            xmpp.setPassword(account.getStr(EAccSetting.Password));
        // Certificate checking is the inverse of VerifyTlsCert, as on the SIP path.
        xmpp.setIgnoreCertVerification(!account.getBool(EAccSetting.VerifyTlsCert));

        String	dns1 = account.getStr(EAccSetting.CustomDns1),
                dns2 = account.getStr(EAccSetting.CustomDns2),
                dns3 = account.getStr(EAccSetting.CustomDns3),
                dns4 = account.getStr(EAccSetting.CustomDns4);
        Log.d(LOG_TAG, "XMPP dns1: " + dns1 + ", dns2: " + dns2 + ", dns3: " + dns3 + ", dns4: " + dns4);

        String[] NameServers = null;
        // Collects the non-empty custom DNS slots in order. NameServers stays null when none is
        // set, and that null selects the fallback below.
        List<String> tmpArray = new ArrayList<String>();
        if (!TextUtils.isEmpty(dns1)) {
            tmpArray.add(dns1);
        }
        if (!TextUtils.isEmpty(dns2)) {
            tmpArray.add(dns2);
        }
        if (!TextUtils.isEmpty(dns3)) {
            tmpArray.add(dns3);
        }
        if (!TextUtils.isEmpty(dns4)) {
            tmpArray.add(dns4);
        }

        if (tmpArray.size() > 0) {
            NameServers = tmpArray.toArray(
                    new String[ tmpArray.size() ]
            );
        }

        // With no custom server, the same two fixed fallback addresses are set as additional name
        // servers. Otherwise only the custom list is set.
        if (null == NameServers) {
            xmpp.setAdditionalNameServers(new String[] {
                    "8.8.8.8","8.8.4.4"
            });
        } else {
            xmpp.setNameServers(NameServers);
        }

    //	Add cert public keys
        List<String> listRequiredKeys = account.getList(EAccSetting.CertPublicKeysRequired, String.class);
        if(listRequiredKeys != null && listRequiredKeys.size()>0){
            String []	requiredKeys = new String[listRequiredKeys.size()];
            for(int i = 0; i<listRequiredKeys.size(); i++)
                requiredKeys[i] = listRequiredKeys.get(i);
            xmpp.setRequiredCertPublicKeys(requiredKeys);
        }

        List<String> listAcceptedKeys = account.getList(EAccSetting.CertPublicKeysAccepted, String.class);
        if(listAcceptedKeys != null && listAcceptedKeys.size() > 0){
            String []	acceptedKeys = new String[listAcceptedKeys.size()];
            for(int i = 0; i<listAcceptedKeys.size(); i++)
                acceptedKeys[i] = listAcceptedKeys.get(i);
            xmpp.setAcceptedCertPublicKeys(acceptedKeys);
        }

        return xmpp;
    }

    /**
     * Builds per-call media settings: the NAT traversal mode and server, PRACK, RTP port ranges
     * and identity headers. isVpn only appears in the log line here.
     */
    public static Conversation.ConversationSettings mapConversationSettings(com.lanvino.common.controller.accounts.Account account, ISettings<ESetting> ctrlSettings, boolean isWifi, boolean isVpn) {
        ConversationSettings convSettings = new ConversationSettings();

        // The session name is a fixed literal, the same for every account.
        convSettings.setSessionName("Cpc session");

        // Check the networks's status
        boolean isIceOn = false;
        boolean isStunOn = false;
        boolean isTurnOn = false;
        // ICE, STUN and TURN each have separate Wi-Fi and mobile flags, picked by isWifi.
        if (isWifi) {
            isIceOn = account.getBool(EAccSetting.UseIceWifi);
        } else {
            isIceOn = account.getBool(EAccSetting.UseIceMobile);
        }
        if (isWifi) {
            isStunOn = account.getBool(EAccSetting.UseStunWifi);
        } else {
            isStunOn = account.getBool(EAccSetting.UseStunMobile);
        }
        if (isWifi) {
            isTurnOn = account.getBool(EAccSetting.UseTurnWifi);
        } else {
            isTurnOn = account.getBool(EAccSetting.UseTurnMobile);
        }

        // NAT Traversal mode. ICE has higher precedence than TURN.
        if (isIceOn) {
            convSettings.setNatTraversalMode(4);
        } else if (isTurnOn) {
            convSettings.setNatTraversalMode(3);
        } else if (isStunOn) {
            convSettings.setNatTraversalMode(2);
        } else {
            convSettings.setNatTraversalMode(0);
        }

        Log.d(LOG_TAG, "NAT Settings : Ice = " + (isIceOn ? "On" : "Off") +
                ", Stun = " + (isStunOn ? "On" : "Off") +
                ", Turn = " + (isTurnOn ? "On" : "Off") +
                ", Wifi = " + (isWifi ? "On" : "Off") +
                ", Vpn = " + (isVpn ? "On" : "Off") +
                ", DNS SRV = " + (account.getBool(EAccSetting.UseDnsSrv) ? "On" : "Off") );
        // Whenever any of the three is on, the server and the TURN credentials are sent, even when
        // only STUN is on. The server source uses the same 1 (DNS SRV), 2 (explicit server) and 0
        // (off) convention as the SIP STUN setting.
        if (isIceOn || isTurnOn || isStunOn) {
            convSettings.setNatTraversalServerSource(account.getBool(EAccSetting.UseDnsSrv) ? 1 : 2);
            convSettings.setNatTraversalServer(account.getStr(EAccSetting.StunTurnSrv));
            convSettings.setTurnUsername(account.getStr(EAccSetting.TurnSrvUsername));
            convSettings.setTurnPassword(account.getStr(EAccSetting.TurnSrvPassword));
        } else {
            convSettings.setNatTraversalServerSource(0);
        }
        // PRACK is sent as 3 when enabled and 0 otherwise; there is no in-between value.
        convSettings.setPrackMode(account.getBool(EAccSetting.EnablePRACK) ? 3 : 0);

        int minRtpPortVideo, maxRtpPortVideo;
        int minRtpPortAudio, maxRtpPortAudio;
        // The audio and video RTP port ranges come from controller settings and are passed through
        // without checking that start is not above end.
        minRtpPortVideo = ctrlSettings.getInt(ESetting.RTPPortVideoStart);
        maxRtpPortVideo = ctrlSettings.getInt(ESetting.RTPPortVideoEnd);
        minRtpPortAudio = ctrlSettings.getInt(ESetting.RTPPortAudioStart);
        maxRtpPortAudio = ctrlSettings.getInt(ESetting.RTPPortAudioEnd);
        convSettings.setMinRtpPortAudio(minRtpPortAudio);
        convSettings.setMaxRtpPortAudio(maxRtpPortAudio);
        convSettings.setMinRtpPortVideo(minRtpPortVideo);
        convSettings.setMaxRtpPortVideo(maxRtpPortVideo);
        convSettings.setIncludePAssertedIdentity(ctrlSettings.getBool(ESetting.IncludePAssertedIdentity));
        convSettings.setIncludePPreferredIdentity(ctrlSettings.getBool(ESetting.IncludePPreferredIdentity));
        return convSettings;
    }

    /**
     * Mapping of local {@link EPresenceStatus} to sdk specific online status value
     *
     * @return integer value of sdk online status
     */
    public static int mapPresenceStatus(EPresenceStatus presenceStatus) {
        // Several app states share one SDK code, so this mapping does not round-trip with
        // mapCannedStatus. eBeRightBack, eOnThePhone and eOnHoliday all send 1300, which comes
        // back as eOnThePhone. eAppearOffline sends 1600, which comes back as eOffline. States not
        // listed send 1800, which mapCannedStatus turns into eUnknown.
        int toReturn = 1000;
        switch (presenceStatus) {
            case eAway:
                toReturn = 1200;
                break;
            case eBusy:
                toReturn = 1100;
                break;
            case eBeRightBack:
            case eOnThePhone:
            case eOnHoliday:
                toReturn = 1300;
                break;
            case eOutToLunch:
                toReturn = 2000;
                break;
            case eOnVacation:
                toReturn = 2100;
                break;
            case eDoNotDisturb:
                toReturn = 1500;
                break;
            case eAvailable:
            case eConnected:
                toReturn = 1000;
                break;
            case eOffline:
            case eAppearOffline:
                toReturn = 1600;
                break;
            default:
                toReturn = 1800;
                break;
        }
        return toReturn;
    }

    /**
     * Maps sdk canned status to local {@link EPresenceStatus}
     *
     * @return mapped value
     */
    public static EPresenceStatus mapCannedStatus(int cannedStatus) {
        EPresenceStatus toReturn = EPresenceStatus.eUnknown;
        switch (cannedStatus) {
            case 1000:
                // Which state 1000 becomes depends on a flag read from the global Controllers
                // settings at call time, so the same code can map to eConnected or eAvailable.
                toReturn = Controllers.get().settings.genbandEnabled() ? EPresenceStatus.eConnected : EPresenceStatus.eAvailable;
                break;
            case 1100:
                toReturn = EPresenceStatus.eBusy;
                break;
            case 1200:
                toReturn = EPresenceStatus.eAway;
                break;
            case 1300:
                toReturn = EPresenceStatus.eOnThePhone;
                break;
            case 1400:
            // Both 1400 and 1500 map to eDoNotDisturb, but mapPresenceStatus only ever sends 1500.
            case 1500:
                toReturn = EPresenceStatus.eDoNotDisturb;
                break;
            case 1600:
                toReturn = EPresenceStatus.eOffline;
                break;
            case 2000:
                toReturn = EPresenceStatus.eOutToLunch;
                break;
            case 2100:
                toReturn = EPresenceStatus.eOnVacation;
                break;
            // Codes not listed, including 1800, map to eUnknown.
            default:
                toReturn = EPresenceStatus.eUnknown;
                break;
        }
        return toReturn;
    }

    /**
     * Maps account status from sdk to local {@link EAccountStatus}
     *
     * @param account sdk account status
     * @param reason sdk account status reason
     * @return {@link EAccountStatus}
     */
    public static EAccountStatus mapAccountStatus(int account, int reason) {
        // Stays null for any account code outside 1 to 7, so callers can receive null.
        EAccountStatus toReturn = null;

        // The reason code only matters for account codes 3 and 7; every other code maps on its
        // own.
        boolean isReasonError = (reason == 1) || (reason == 2);

        switch (account) {
            case 1:
                toReturn = EAccountStatus.Registered;
                break;
            case 2:
                toReturn = EAccountStatus.RegistrationFailed;
                break;
            case 3:
                // For code 3, reasons 1 or 2 give RegistrationFailed, reason 7 gives Deregistered,
                // and any other reason gives Unregistered. For example, (3, 7) yields Deregistered
                // and (3, 0) yields Unregistered.
                if (isReasonError) {
                    toReturn = EAccountStatus.RegistrationFailed;
                } else if (reason == 7) {
                    toReturn = EAccountStatus.Deregistered;
                } else {
                    toReturn = EAccountStatus.Unregistered;
                }
                break;
            case 5:
                toReturn = EAccountStatus.Unregistered;
                break;
            case 4:
                toReturn = EAccountStatus.TryingToRegister;
                break;
            case 6:
                toReturn = EAccountStatus.RegistrationFailed;
                break;
            case 7:
                // For code 7, reason 4 gives TryingToRegister, and any other reason gives
                // Registered.
                if (reason == 4) {
                    toReturn = EAccountStatus.TryingToRegister;
                } else {
                    toReturn = EAccountStatus.Registered;
                }
                break;
        }
        return toReturn;
    }
	
}
