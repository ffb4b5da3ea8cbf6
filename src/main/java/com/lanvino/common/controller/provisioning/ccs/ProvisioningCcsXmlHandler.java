/*
 * Builds a ProvisioningData object from provisioning XML by handling SAX events. Section elements
 * such as account, core_data_list, app_data_list or intercom set boolean flags in startElement and
 * clear them in endElement. A "data" element is routed by the first flag set, in a fixed priority
 * order, to the matching section of ProvisioningData under a key made of a path prefix and its
 * name. That key selects a setting from ProvisioningMap, whose type builds a value that is filled
 * either raw or through deserializeSimple, with some numeric values first turned into enum
 * constant names. Accounts, GUI views and intercom index maps are collected while their elements
 * are open and committed when those elements close.
 */
package com.lanvino.common.controller.provisioning.ccs;

import android.text.TextUtils;

import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ELdapSearchScope;
import com.lanvino.common.controller.settings.branding.EPrackMode;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProvisioningCcsXmlHandler extends DefaultHandler {

	public static int START_CODEC_PRIORITY = 300;
	/**
	 * Static, so it is shared by every handler instance; cleared when each cpc_mobile root starts
	 * and set when an account's ext supplies a non-empty value for the mobile-DN account setting.
	 */
	public static boolean GENMOBILEDN_CONFIGURED = false;

	private ProvisioningMap mProvMap;
	private Locator mLocator;
	private ProvisioningData mProvisioningData = null;
	/**
	 * Account being built while an account element is open; rules, DNS servers, certificate keys,
	 * SIP headers and data entries are appended to it, and endElement adds it to the accounts
	 * list.
	 */
	public ProvisioningData.AccountData mCurrentAccount = null;
	/**
	 * View created by each gui_view start; its elem children are appended to it, and it is added
	 * to the view list when gui_view ends.
	 */
	public ProvisioningData.GuiView mCurrentGuiView = null;

	// rules aren't required to have name so I have to increase rule number in
	// some other way
	public int mCurrentRule = 0;

	// xml tree level I want to stop and check.
	private boolean mParsingLoginResponse = false;
	private boolean mParsingRegisterResponse = false;
	/**
	 * Each of these flags is set at its element's start and cleared at its end; data elements read
	 * them in a fixed order, so an earlier branch wins when several are set.
	 */
	private boolean mParsingCoreData = false;
	private boolean mParsingWifiCodecs = false;
	private boolean mParsingCellCodecs = false;
	/**
	 * The plain codec_list_video element sets both video flags at once, and ends by clearing both.
	 */
	private boolean mParsingWifiVideoCodecs = false;
	private boolean mParsingCellVideoCodecs = false;
	private boolean mParsingAccount = false;
	private boolean mParsingExtList = false;
	private boolean mParsingExt = false;
	/**
	 * Reset to 1 at both start and end of each cert_public_key_list; it becomes 2 only when that
	 * list's type attribute equals "accepted", ignoring case.
	 */
	private int mCertListType = 1; // 1 - required / 2 - accepted
	private boolean mParsingAppData = false;
	private boolean mParsingGuiBehaviours = false;
	private boolean mParsingGuiData = false;
	private boolean mParsingGuiView = false;
	private boolean mParsingLdapData = false;
	private boolean mParsingLdapMap = false;
	private boolean mParsingDns = false;
	private boolean mParsingIntercom = false;
	private boolean mParsingIntercom1to1 = false;
	/**
	 * Pipe-separated "code:label" entries gathered from intercom_item elements; stored as the
	 * intercomIntercomIndexMap setting when the one-to-one list closes.
	 */
	private String mIntercom1to1 = "";
	private boolean mParsingIntercom1toN = false;
	/**
	 * Same format as the one-to-one string, but prefixed with the group service code and stored as
	 * intercomGroupIntercomIndexMap.
	 */
	private String mIntercom1toN = "";
	/**
	 * Taken from the serviceCode data inside intercom; while it is empty, intercom items with an
	 * extension are not added to the one-to-one string.
	 */
	private String mServiceCode = "";
	private String mGroupServiceCode = "";
	/**
	 * This flag and the next are only ever set to true in this class; unless both are true when
	 * intercom ends, the serviceCode setting is written again as empty.
	 */
	private boolean mIntercom1To1Supported = false;
	private boolean mDirectIntercomSupported = false;

	private boolean mParsingBlf = false;
	/**
	 * Which monitored-line list receives entries depends on whether remote_line_list opened inside
	 * busy_lamp_field or shared_call_appearance.
	 */
	private boolean mParsingBlfLines = false;

	private boolean mParsingSca = false;
	private boolean mParsingScaLines = false;

	/**
	 * Numbers dns elements from 1 within each dns_list; it is reset only when a dns_list starts.
	 */
	private int mDnsCount = 0;

	// name of the "ext" element currently being parsed
	private String parentNameContainer = "";

	// interfaces
	private ISettingsCtrlActions mSettingsCtrl;

	/**
	 * The data object may be null; a new one is created when cpc_mobile starts, so that root must
	 * come before any element that writes into it.
	 */
	public ProvisioningCcsXmlHandler(ProvisioningMap aProvMap,
			ProvisioningData rProvisioningData, ISettingsCtrlActions aSettingsCtrl) {
		super();

		mProvMap = aProvMap;
		mProvisioningData = rProvisioningData;
		mSettingsCtrl = aSettingsCtrl;
	}

	/**
	 * Kept so logError can report the line and column of the element being parsed.
	 */
	@Override
	public void setDocumentLocator(Locator locator) {
		mLocator = locator;
	}

	/**
	 * Dispatches on the element's local name, mostly ignoring case; "intercom_item" and "data" are
	 * matched case-sensitively. Section elements only toggle flags, while leaf elements write into
	 * mProvisioningData or the current account or view.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("cpc_mobile")) {
			if (mProvisioningData == null) {
				mProvisioningData = new ProvisioningData();
			}
			// Default intercom entries are added before any parsed ones, so entries parsed later
			// follow them in the core data list.
			resetSettingsBeforeProcessing();
			GENMOBILEDN_CONFIGURED = false;
			// Cleared so that a phone ID from register_response, or a userProfile data item, is
			// the only source of the value for this document.
			mProvisioningData.getLoginResponse().userProfile = null;
		} else if (localName.equalsIgnoreCase("login_response")) {
			mParsingLoginResponse = true;
		} else if (localName.equalsIgnoreCase("register_response")) {
			mParsingRegisterResponse = true;
		} else if (localName.equalsIgnoreCase("core_data_list")) {
			mParsingCoreData = true;
		} else if (localName.equalsIgnoreCase("codec_list_wifi") || localName.equalsIgnoreCase("codec_list_audio_wifi")) {
			mParsingWifiCodecs = true;
		} else if (localName.equalsIgnoreCase("codec_list_cell")  || localName.equalsIgnoreCase("codec_list_audio_cell")) {
			mParsingCellCodecs = true;
		} else if (localName.equalsIgnoreCase("codec_list_video_wifi")) {
			mParsingWifiVideoCodecs = true;
		} else if (localName.equalsIgnoreCase("codec_list_video_cell")) {
			mParsingCellVideoCodecs = true;
		} else if (localName.equalsIgnoreCase("codec_list_video")) {
			mParsingCellVideoCodecs = true;
			mParsingWifiVideoCodecs = true;
		} else if(localName.equalsIgnoreCase("intercom")) {
			mParsingIntercom = true;
		}else if(localName.equalsIgnoreCase("intercom_one_to_one_list")){
			mParsingIntercom1to1 = true;
			mIntercom1to1 = "";
		}else if(localName.equalsIgnoreCase("intercom_group_list")){
			mParsingIntercom1toN = true;
			mIntercom1toN = "";
		} else if (localName.equalsIgnoreCase("account_list") || localName.equalsIgnoreCase("bria_x_account_list")) {
			// An absent attribute gives false; a value the Variant cannot parse also ends up false
			// through the catch.
			String removeNonProvStr = attributes
					.getValue("remove_non_provisioned");
			try {
				mProvisioningData
						.setRemoveNonProvisionedAccounts(removeNonProvStr == null ? false
								: new Variant(Variant.EVariantType.eBoolean,
										removeNonProvStr).getBoolean());
			} catch (Exception e) {
				mProvisioningData.setRemoveNonProvisionedAccounts(false);
			}
		} else if (localName.equalsIgnoreCase("account")) {
			mParsingAccount = true;
			// A new account object per account element; the cert-key clearing below works on this
			// new instance.
			mCurrentAccount = mProvisioningData.new AccountData();
			resetAccountSettingsBeforeProcessing();
			EAccountType type = EAccountType.Sip;
			String strAccountType = attributes.getValue("protocol");
			try {
				// When the protocol attribute is missing or unknown the lookup throws, the error
				// is logged, and the account keeps the Sip default.
				type = EAccountType.valueOfIgnoreCase(strAccountType);
			} catch (Exception e) {
				logError("Invalid account type \""
						+ strAccountType
						+ "\". Defaulting to SIP.");
			}
			final SimpleSettingValue generalVal = EAccSetting.Type.getType().getInstance();
			generalVal.assign(type);
			// The type is always the first data entry of each account, ahead of any parsed data.
			mCurrentAccount.data.add(mProvisioningData.new Data("Account/type",
					generalVal));

		} else if (localName.equalsIgnoreCase("rule_list")) {
			// Rules are numbered from 1 in each list, and rulesListExist tells consumers a list
			// was present even if it is empty.
			mCurrentRule = 0;
			if(mCurrentAccount != null) {
				mCurrentAccount.rulesListExist = true;
			}
		} else if (localName.equalsIgnoreCase("cert_public_key_list")) {
			mCertListType = 1;
			final String type = attributes.getValue("type");
			// Any other or missing type keeps the list as "required".
			if (type != null && type.equalsIgnoreCase("accepted")) {
				mCertListType = 2;
			}

		} else if (localName.equalsIgnoreCase("ext_list")) {
			mParsingExtList = true;

		} else if (localName.equalsIgnoreCase("ext")) {
			mParsingExt = true;
			// Stored so data and rule elements inside this ext build keys of the form
			// "<extname>_<name>".
			parentNameContainer = attributes.getValue("name");
			// Both comparisons are case-sensitive, so enabled="TRUE" does not set the flag.
			if ("broadworks".equals(parentNameContainer) && "true".equals(attributes.getValue("enabled"))) {
				mProvisioningData.setBroadworksEnabled(true);
			}

		} else if (localName.equalsIgnoreCase("app_data_list")) {
			mParsingAppData = true;

		} else if (localName.equalsIgnoreCase("gui_behaviour_list")) {
			mParsingGuiBehaviours = true;

		} else if (localName.equalsIgnoreCase("gui_data_list")) {
			mParsingGuiData = true;

		} else if (localName.equalsIgnoreCase("ldap_data_list")) {
			mParsingLdapData = true;

		} else if (localName.equalsIgnoreCase("ldap_map_list")) {
			mParsingLdapMap = true;

		} else if (localName.equalsIgnoreCase("gui_view")) {
			mParsingGuiView = true;
			String origName = attributes.getValue("name");
			String hide = attributes.getValue("hide");
			// Account view names are collapsed to three map names: "GuiViewAccountAdvancedSip"
			// becomes "GuiViewAccountAdvanced". The longer prefixes are tested first because
			// "GuiViewAccount" is a prefix of both and would otherwise swallow them.
			String name = origName;
			if (name.startsWith("GuiViewAccountFeatures"))
				name = "GuiViewAccountFeatures";
			else if (name.startsWith("GuiViewAccountAdvanced"))
				name = "GuiViewAccountAdvanced";
			else if (name.startsWith("GuiViewAccount"))
				name = "GuiViewAccount";
			// The hide value is tri-state: null when the attribute is absent, otherwise its parsed
			// boolean.
			mCurrentGuiView = mProvisioningData.new GuiView(origName, name,
					hide != null ? new Variant(Variant.EVariantType.eBoolean,
							hide).getBoolean() : null);

		} else if (localName.equalsIgnoreCase("status")) {
			final String success = attributes.getValue("success");
			Log.d("ProvXmlHand", "success "+success);
			// The success value is recorded here so that a later wipeData data item can check it.
			mProvisioningData.getLoginResponse().success = new Variant(
					Variant.EVariantType.eBoolean, success).getBoolean();
			final String errorText = attributes.getValue("error_text");
			Log.d("ProvXmlHand", "error_text "+errorText);
			// errorText is left untouched when the attribute is absent.
			if (errorText != null) {
				mProvisioningData.getLoginResponse().errorText = new Variant(
						Variant.EVariantType.eString, errorText).getString();
			}
		} else if(localName.equals("intercom_item")){
			String value = attributes.getValue("value");
			if(value != null){
				// Values take the form "ext##dn": with serviceCode "*53", the value "101##Desk"
				// becomes "*53101:Desk", and each further item is appended after "|". A value
				// without "##" is ignored.
				int index = value.indexOf("##");
				if(index > -1){
					String ext = value.substring(0, index);
					if(!ext.equals("")){
						index += 2;
						String dn = value.substring(index);
						if(mParsingIntercom1to1 && !mServiceCode.equals("")){
							if(mIntercom1to1.equals("")){
								mIntercom1to1 = mServiceCode + ext + ":" + dn;
							}else{
								mIntercom1to1 += "|" + mServiceCode + ext + ":" + dn;
							}
						}else if(mParsingIntercom1toN && !mGroupServiceCode.equals("")){
							if(mIntercom1toN.equals("")){
								mIntercom1toN = mGroupServiceCode + ext + ":" + dn;
							}else{
								mIntercom1toN += "|" + mGroupServiceCode + ext + ":" + dn;
							}
						}
					}else{
						// An item with an empty extension, such as "##Desk", adds nothing and only
						// marks direct intercom as supported in the one-to-one list.
						if(mParsingIntercom1to1){
							mDirectIntercomSupported = true;
						}
					}
				}
			}else{
				// Items without a value attribute use service_code and label directly, giving
				// "code:label"; an empty or missing service_code skips the item.
				String code = attributes.getValue("service_code");
				String label = attributes.getValue("label");
				if(code != null && !code.equals("")){
					if(mParsingIntercom1to1){
						if(mIntercom1to1.equals("")){
							mIntercom1to1 = code + ":" + label;
						}else{
							mIntercom1to1 += "|" + code + ":" + label;
						}
					}else if(mParsingIntercom1toN){
						if(mIntercom1toN.equals("")){
							mIntercom1toN = code + ":" + label;
						}else{
							mIntercom1toN += "|" + code + ":" + label;
						}
					}
				}
			}
		} else if (localName.equals("data")) {
			// parse name, type, value and validation to ProvisioningData part
			final String name = attributes.getValue("name");
			// Reassigned below once preProcessSettingValue has turned an index into an enum name,
			// so error messages show the converted text.
			String attValue = attributes.getValue("value");

			if ( mParsingIntercom ) {
				// These three names are copied into fields for intercom_item handling and then
				// also stored through the generic setting lookup below.
				if(name.equalsIgnoreCase("serviceCode")){
					mServiceCode = attValue;
				}else if(name.equalsIgnoreCase("groupServiceCode")){
					mGroupServiceCode = attValue;
				}else if(name.equalsIgnoreCase("oneToOneIntercomAvailable")){
					if(attValue.equalsIgnoreCase("true")){
						mIntercom1To1Supported = true;
					}
				}
				final ESetting setting = mProvMap
						.getSetting("CoreData/Intercom/" + name);
				if (setting != null) {
					try {
						SimpleSettingValue value = setting.getType()
								.getInstance();
						attValue = preProcessSettingValue(setting, attValue);
						// Encrypted strings take the raw text; every other type parses it through
						// deserializeSimple, and a parse failure is only logged.
						if (value instanceof SettingEncryptedString) {
							value.assign(attValue);
						} else {
							value.deserializeSimple(attValue);
						}
						mProvisioningData.getCoreData().data
								.add(mProvisioningData.new Data(
						"CoreData/Intercom/" + name,
										value));
					} catch (Exception e) {
						logError("Invalid value (Intercom) \""
								+ attValue
								+ "\" for setting \"" + setting.getName()
								+ "\".");
					}
				}
			} else if ( mParsingBlf ) {
				final ESetting setting = mProvMap.getSetting("CoreData/BLF/" + name);
				if (setting != null) {
					try {
						final SimpleSettingValue value = setting.getType().getInstance();
						attValue = preProcessSettingValue(setting, attValue);
						if (value instanceof SettingEncryptedString) {
							value.assign(attValue);
						} else {
							value.deserializeSimple(attValue);
						}
						mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/BLF/"
								+ name, value));

					} catch (Exception e) {
						logError("Invalid value (BLF) \"" + attValue
								+ "\" for setting \"" + setting.getName()
								+ "\".");
					}
				}
			} else if ( mParsingSca ) {
				final ESetting setting = mProvMap.getSetting("CoreData/SCA/" + name);
				if (setting != null) {
					try {
						final SimpleSettingValue value = setting.getType().getInstance();
						attValue = preProcessSettingValue(setting, attValue);
						if (value instanceof SettingEncryptedString) {
							value.assign(attValue);
						} else {
							value.deserializeSimple(attValue);
						}
						mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/SCA/"
								+ name, value));

					} catch (Exception e) {
						logError("Invalid value (SCA) \"" + attValue
								+ "\" for setting \"" + setting.getName()
								+ "\".");
					}
				}
			}
			else if (mParsingLoginResponse) {
				// Login response names are matched ignoring case and go into typed fields instead
				// of the generic data list; unknown names are dropped.
				if (name.equalsIgnoreCase("licensekey")) {
					mProvisioningData.getLoginResponse().licenseKey = new Variant(
							Variant.EVariantType.eString, attValue).getString();
				} else if (name.equalsIgnoreCase("maximumSubscribers")) {
					mProvisioningData.getLoginResponse().maximumSubscribers = new Variant(
							Variant.EVariantType.eInt, attValue).getInt();
				} else if (name.equalsIgnoreCase("refreshTimeValue")) {
					mProvisioningData.getLoginResponse().refreshTimeValue = new Variant(
							Variant.EVariantType.eString, attValue).getString();
				} else if (name.equalsIgnoreCase("refreshURL")) {
					mProvisioningData.getLoginResponse().refreshUrl = new Variant(
							Variant.EVariantType.eString, attValue).getString();
				} else if (name.equalsIgnoreCase("loginURL")) {
					mProvisioningData.getLoginResponse().loginUrl = new Variant(
							Variant.EVariantType.eString, attValue).getString();
				} else if (name.equalsIgnoreCase("logoutOnRefreshFailure")) {
					mProvisioningData.getLoginResponse().logoutOnRefreshFailure = new Variant(
							Variant.EVariantType.eBoolean, attValue).getBoolean();
				} else if (name.equalsIgnoreCase("additionalFromParam")) {
					mProvisioningData.getLoginResponse().additionalFromParam = new Variant(
							Variant.EVariantType.eString, attValue).getString();
				} else if (name.equalsIgnoreCase("loginExpirationGracePeriod")) {
					mProvisioningData.getLoginResponse().loginExpirationGracePeriod = new Variant(
							Variant.EVariantType.eString, attValue).getString();
				} else if (name.equalsIgnoreCase("userProfile")) {
					mProvisioningData.getLoginResponse().userProfile = new Variant(
							Variant.EVariantType.eString, attValue).getString();
				} else if (name.equalsIgnoreCase("wipeData") && !mProvisioningData.getLoginResponse().success && attValue.equalsIgnoreCase("true")) {
					mProvisioningData.getLoginResponse().wipeData = true;	//special case for data wipeout after unsuccessful login
				}
			} else if (mParsingCoreData && !mParsingAccount && !mParsingLdapData) {
				final ESetting setting = mProvMap.getSetting("CoreData/"
						+ name);
				if (setting != null) {
					try {
						SimpleSettingValue value = setting.getType()
								.getInstance();
						attValue = preProcessSettingValue(setting, attValue);
						if (value instanceof SettingEncryptedString) {
							value.assign(attValue);
						} else {
							value.deserializeSimple(attValue);
						}
						mProvisioningData.getCoreData().data
								.add(mProvisioningData.new Data("CoreData/"
										+ name, value));
					} catch (Exception e) {
						logError("Invalid value \"" + attValue
								+ "\" for setting \"" + setting.getName()
								+ "\".");
					}
				}

			} else if (mParsingAccount && !mParsingExtList) {

				// The map lookup can return either setting kind, and each kind uses its own
				// preProcessSettingValue overload; other kinds leave value null.
				Object accSetting = mProvMap.get("Account/" + name);
				if (accSetting != null)
					try {
						SimpleSettingValue value = null;
						if (accSetting instanceof ESetting) {
							value = ((ESetting) accSetting).getType().getInstance();
							final ESetting eSetting = (ESetting) accSetting;
							attValue = preProcessSettingValue(eSetting, attValue);
						} else if (accSetting instanceof EAccSetting) {
							value = ((EAccSetting) accSetting).getType().getInstance();
							attValue = preProcessSettingValue((EAccSetting) accSetting, attValue);
						}

						if (value instanceof SettingEncryptedString) {
							value.assign(attValue);
						} else {
							value.deserializeSimple(attValue);
						}
						mCurrentAccount.data.add(mProvisioningData.new Data("Account/"
							+ name, value));
					} catch (Exception e) {
						if (accSetting instanceof ESetting) {
							logError("Invalid value \"" + attValue
									+ "\" for setting \""
									+ ((ESetting) accSetting).getName() + "\".");
						} else if (accSetting instanceof EAccSetting) {
							logError("Invalid value \"" + attValue
									+ "\" for account setting \""
									+ ((EAccSetting) accSetting).getName()+ "\".");
						}
					}
			} else if (mParsingAccount && mParsingExt) {
				// Keys combine the ext name with the item name: ext "foo" with data "bar" gives
				// "Account/foo_bar".
				String value = "Account" + "/" + parentNameContainer + "_"
						+ name;

				final EAccSetting setting = mProvMap.getAccSetting(value);
				if (setting != null) {
					if (setting == EAccSetting.GenbandMobileDn && !TextUtils.isEmpty(attValue)) {
						GENMOBILEDN_CONFIGURED = true;
					}

					// an empty mobile DN is skipped
					if (setting != EAccSetting.GenbandMobileDn || !TextUtils.isEmpty(attValue)) {
						try {
							SimpleSettingValue sVal = setting.getType().getInstance();
							attValue = preProcessSettingValue(setting, attValue);
							sVal.deserializeSimple(attValue);
							mCurrentAccount.data.add(mProvisioningData.new Data(
							value, sVal));
						} catch (Exception e) {
							logError("Invalid value \"" + attValue
									+ "\" for account setting \""
									+ setting.getName() + "\".");
						}
					}
				}
			} else if (mParsingLdapData) {
				// Inside ldap_map_list the value attribute names the setting and the filter
				// attribute supplies its stored value.
				if (mParsingLdapMap) {
					final ESetting setting = mProvMap.getSetting("LdapData/"
							+ attValue);
					if (setting != null) {
						try {
							String filter = attributes.getValue("filter");
							SimpleSettingValue value = setting.getType()
									.getInstance();
							value.deserializeSimple(filter);
							mProvisioningData
									.getLdapData()
									.add(mProvisioningData.new Data("LdapData/"
											+ attValue, value));
						} catch (Exception e) {
							logError("Invalid value \""
									+ attValue
									+ "\" for setting \""
									+ setting.getName()
									+ "\".");
						}
					}
				} else {
					final ESetting setting = mProvMap.getSetting("LdapData/"
							+ name);
					if (setting != null) {
						try {
							SimpleSettingValue value = setting.getType().getInstance();
							attValue = preProcessSettingValue(setting, attValue);
							if (value instanceof SettingEncryptedString) {
								value.assign(attValue);
							} else {
								value.deserializeSimple(attValue);
							}
							mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/"
									+ name, value));
						} catch (Exception e) {
							logError("Invalid value \""
									+ attValue
									+ "\" for setting \""
									+ setting.getName()
									+ "\".");
						}
					}
				}
			} else if (mParsingAppData && !mParsingExtList) {
				// Add to app_data
				String keyValue = "AppData" + "/" + name;
				// App data falls back to account settings when no plain setting matches this key.
				final ESetting setting = mProvMap.getSetting(keyValue);
				if (setting != null) {
					try {
						// App data is keyed in a map, so a repeated name replaces the earlier
						// entry. The custom* elements share the setting's own key, so their
						// flags accumulate into one TravStrategyUser map.
						if (setting == ESetting.TravStrategyUser) {
							// Every custom* item resolves to the TravStrategyUser setting, so its
							// key is replaced by the setting name and all of them update one map
							// entry.
							keyValue = "AppData/" + setting.name();
						}
						// Reusing the stored value lets later items add to the map instead of
						// replacing it.
						ProvisioningData.Data data = mProvisioningData.getAppData().get(keyValue);
						SimpleSettingValue value = data != null ? data.value : null;
						if(value == null){
							value = setting.getType().getInstance();
						}
						if(setting == ESetting.TravStrategyUser){
							Map<ETravStrategyElem, Boolean> m =
								(Map<ETravStrategyElem, Boolean>)value.convert(null, Map.class, ETravStrategyElem.class, Boolean.class);
							// With no map yet, the current settings seed it, so flags not named in
							// the document keep their present values. For example,
							// customUseStun=true then customUseICE=false give one map with Stun
							// true, Ice false and the rest unchanged.
							if(m == null || m.size() == 0){
								m = mSettingsCtrl.getMap(ESetting.TravStrategyUser, ETravStrategyElem.class, Boolean.class);
							}
							Boolean b = new Variant(Variant.EVariantType.eBoolean, attValue).getBoolean();
							if(name.equalsIgnoreCase("customUseStun")){
								m.put(ETravStrategyElem.Stun, b);
							}else if(name.equalsIgnoreCase("customUseICE")){
								m.put(ETravStrategyElem.Ice, b);
							}else if(name.equalsIgnoreCase("customUseDns")){
								m.put(ETravStrategyElem.Dns, b);
							}else if(name.equalsIgnoreCase("customUseICE3G")){
								m.put(ETravStrategyElem.Ice3G, b);
							}else if(name.equalsIgnoreCase("customUseStun3G")){
								m.put(ETravStrategyElem.Stun3G, b);
							}
							value.assign(m);
						}else if(setting == ESetting.NetworkTravStrategy){
							// This setting is assigned as an integer; a non-numeric value throws
							// and is only logged.
							value.assign(Integer.parseInt(attValue));
						}else if (value instanceof SettingEncryptedString) {
							value.assign(attValue);
						} else {
							value.deserializeSimple(attValue);
						}
						// Being a map put, a repeated key replaces the earlier entry.
						mProvisioningData.getAppData().put(keyValue,
								mProvisioningData.new Data(keyValue, value));
					} catch (Exception e) {
						logError("Invalid value \"" + attValue
								+ "\" for setting \"" + setting.getName()
								+ "\".");
					}
				}
				else
				{
					//scan account setting under app data section
					final EAccSetting accSetting = mProvMap.getAccSetting(keyValue);
					if (accSetting != null) {
						try {
							SimpleSettingValue sVal = accSetting.getType().getInstance();
							attValue = preProcessSettingValue(accSetting, attValue);
							sVal.deserializeSimple(attValue);
							mProvisioningData.getAppData().put(keyValue,
								mProvisioningData.new Data(keyValue, sVal));
						} catch (Exception e) {
							logError("Invalid value \"" + attValue
									+ "\" for account setting \""
									+ accSetting.getName() + "\".");
						}
					}
				}
			} else if (mParsingGuiData) {
				// GUI data is stored without index-to-name conversion.
				final ESetting setting = mProvMap.getSetting("GuiData/" + name);
				if (setting != null) {
					try {
						SimpleSettingValue value = setting.getType()
								.getInstance();
						if (value instanceof SettingEncryptedString) {
							value.assign(attValue);
						} else {
							value.deserializeSimple(attValue);
						}
						mProvisioningData.getGuiData().add(
								mProvisioningData.new Data("GuiData/" + name,
										value));
					} catch (Exception e) {
						logError("Invalid value \"" + attValue
								+ "\" for setting \"" + setting.getName()
								+ "\".");
					}
				}

			} else if (mParsingExtList && mParsingExt) {
				// Ext data inside ext_list goes to app data under "AppData/<extname>_<name>", for
				// example "AppData/foo_bar".
				String keyValue = "AppData" + "/" + parentNameContainer + "_"
						+ name;
				final ESetting setting = mProvMap.getSetting(keyValue);
				if (setting != null) {
					try {
						SimpleSettingValue value = setting.getType()
								.getInstance();

						if (value instanceof SettingEncryptedString) {
							value.assign(attValue);
						} else {
							value.deserializeSimple(attValue);
						}
						mProvisioningData.getAppData().put(keyValue,
								mProvisioningData.new Data(keyValue, value));
						Log.d("ProvXmlHand", "Parsing EXT: "+name+" = "+attValue);
					} catch (Exception e) {
						logError("Invalid value \"" + attValue
								+ "\" for setting \"" + setting.getName()
								+ "\".");
					}
				}
				else
				{
					//scan account setting under app data section
					final EAccSetting accSetting = mProvMap.getAccSetting(keyValue);
					if (accSetting != null) {
						try {
							SimpleSettingValue sVal = accSetting.getType().getInstance();
							attValue = preProcessSettingValue(accSetting, attValue);
							sVal.deserializeSimple(attValue);
							mProvisioningData.getAppData().put(keyValue,
								mProvisioningData.new Data(keyValue, sVal));
						} catch (Exception e) {
							logError("Invalid value \"" + attValue
									+ "\" for account setting \""
									+ accSetting.getName() + "\".");
						}
					}
				}
			} else if (mParsingRegisterResponse) {
				// the phone ID is stored as the user profile
				Log.d("ProvXmlHand", "Got phoneID: "+name+" = "+attValue);
				// Only this one name is stored; any other register_response data is just logged.
				if (name.equalsIgnoreCase("airatelPhoneId")) {
					mProvisioningData.getLoginResponse().userProfile = attValue;
				}
			}
		} else if (localName.equalsIgnoreCase("codec")) {
			final String codecName = attributes.getValue("name");
			String enabledStr = attributes.getValue("enabled");
			String prioStr = attributes.getValue("prio");
			String ptStr = attributes.getValue("pt");
			// A missing or unparsable enabled attribute leaves the codec disabled; a missing pt
			// stays null, and a missing prio gives priority 0.
			boolean enabled = false;

			Integer pt = null;
			int priority = 0;
			try {
				enabled = new Variant(Variant.EVariantType.eBoolean, enabledStr)
						.getBoolean();
			} catch (Exception e) {
				logError("Invalid enabled attribute value for codec: " + codecName);
			}
			if(ptStr != null){
				try {
					pt = new Variant(Variant.EVariantType.eInt, ptStr)
							.getInt();

				} catch (Exception e) {
					Log.w("ProvXmlHand","Invalid (or not provided) pt attribute value for codec: " + codecName);
					// not a problem, it is ok
                }
            }
			try {
				priority = new Variant(Variant.EVariantType.eInt, prioStr)
						.getInt();
			} catch (Exception e) {
				Log.w("ProvXmlHand", "Invalid (or not provided) prio attribute value for codec: " + codecName);
				// not a problem, it is ok
            }
            // Audio codecs are always added, so a repeated name in these lists gives two entries.
            if (mParsingWifiCodecs) {
				mProvisioningData.getCoreData().codecs
						.add(mProvisioningData.new Codec("CoreData/CodecWifi/"
								+ codecName, enabled, priority, pt));
			} else if (mParsingCellCodecs) {
				mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec(
								"CoreData/CodecCell/" + codecName, enabled,
								priority, pt));
			} else if (mParsingWifiVideoCodecs || mParsingCellVideoCodecs) {
				// An already known codec of the same name is reused; its enabled
				// status is resolved to preserve 'true' values.
				ProvisioningData.Codec cod = null;
				// The match is by suffix, so "H264" matches "CoreData/CodecWifi/H264" as well as
				// any name ending in that text, and only the first match is used.
				for(ProvisioningData.Codec c : mProvisioningData.getCoreData().codecs){
					if(c.name.endsWith(codecName)){
						cod = c;
						break;
					}
				}
				if(cod != null){
					// A later occurrence can only turn a codec on; its priority and pt are
					// ignored, and return stops a second entry from being added.
					cod.enabled = cod.enabled || enabled;
					return;
				}

				// Inside codec_list_video both flags are set, so a new codec is added only under
				// CodecWifi.
				if (mParsingWifiVideoCodecs) {
					mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec(
									"CoreData/CodecWifi/" + codecName, enabled,
									priority, pt));
				} else if (mParsingCellVideoCodecs) {
					mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec(
									"CoreData/CodecCell/" + codecName, enabled,
									priority, pt));
				}
			}
		} else if (localName.equalsIgnoreCase("rule")) {
			mCurrentRule++;
			// The third rule of a list gives "Account/Rule3"; inside an ext named "x" it gives
			// "Account/x_Rule3".
			String accName = "Account/" + "Rule" + mCurrentRule;
			if(mParsingExt){
				accName = "Account/" +  parentNameContainer + "_Rule" + mCurrentRule;
			}

			final String ruleName = attributes.getValue("name");
			String ruleMatch = attributes.getValue("match");
			if (ruleMatch == null) {
				ruleMatch = "";
			}
			String ruleRemove = attributes.getValue("remove");
			if (ruleRemove == null) {
				ruleRemove = "";
			}
			String ruleAdd = attributes.getValue("add");
			if (ruleAdd == null) {
				ruleAdd = "";
			}
			String ruleNumToTest = attributes.getValue("numberToTest");
			if (ruleNumToTest == null) {
			}
			// Missing match, remove and add attributes become empty strings, while the rule name
			// may stay null.
			ProvisioningData.AccountData.Rule r = mCurrentAccount.new Rule(accName, ruleName, ruleMatch, ruleRemove, ruleAdd);
			mCurrentAccount.rules.add(r);

		} else if (localName.equalsIgnoreCase("cert_public_key")) {
			String certPublicKey = attributes.getValue("value");

			// Empty or missing key values are skipped; mCertListType picks the required or
			// accepted list.
			if (!TextUtils.isEmpty(certPublicKey) && mCertListType == 1) {
				mCurrentAccount.certPublicKeysRequired.add(certPublicKey);
			} else if (!TextUtils.isEmpty(certPublicKey) && mCertListType == 2) {
				mCurrentAccount.certPublicKeysAccepted.add(certPublicKey);
			}

		} else if (localName.equalsIgnoreCase("sip_header")) {
			final String headers = attributes.getValue("headers");
			final String action = attributes.getValue("action");
			final String methods = attributes.getValue("methods");
			final String name = attributes.getValue("name");
			final String value = attributes.getValue("value");

			// Attributes are passed exactly as read, so any of them may be null.
			ProvisioningData.AccountData.CustomSipHeader h = mCurrentAccount.new CustomSipHeader(
					headers, action, methods, name, value);
			mCurrentAccount.customSipHeaderList.add(h);
		} else if (localName.equalsIgnoreCase("gui_behaviour")) {
			// gui_behaviour elements are stored only while a gui_behaviour_list is open.
			if (mParsingGuiBehaviours) {
				String name = attributes.getValue("name");
				String attValue = attributes.getValue("value");
				final ESetting setting = mProvMap.getSetting("GuiBehaviour/" + name);
				if (setting != null) {
					try {
						SimpleSettingValue value = setting.getType().getInstance();
						if (value instanceof SettingEncryptedString) {
							value.assign(attValue);
						} else {
							value.deserializeSimple(attValue);
						}
						mProvisioningData.getGuiBehaviours().add(mProvisioningData.new Data("GuiBehaviour/"
								+ name, value));
					} catch (Exception e) {
						logError("Invalid value \"" + attValue + "\" for setting \"" + setting.getName() + "\".");
					}
				}
			}
		} else if (localName.equalsIgnoreCase("elem")) {
			if (mParsingGuiView) {
				String name = attributes.getValue("name");
				String hide = attributes.getValue("hide");
				String ro = attributes.getValue("ro");

				// Element ids combine the collapsed view name and the element name, so every
				// account view's elements share one id space.
				String id = mCurrentGuiView.mapName + "/" + name;

				try {
					if (mCurrentGuiView != null) {
						mCurrentGuiView.elements
								.add(mProvisioningData.new GuiElement(id,
										hide == null ? null : Boolean
										.valueOf(new Variant(
												Variant.EVariantType.eBoolean,
												hide).getBoolean()),
												ro != null ? Boolean
														.valueOf(new Variant(
																Variant.EVariantType.eBoolean,
																ro).getBoolean())
																: null));
					}
				} catch (Exception e) {
					logError("Invalid value for \"hide\" or \"ro\" attrribute for gui view element "
							+ "\"" + id + "\".");
				}
			}
		} else if (localName.equalsIgnoreCase("ext")) {
		} else if (localName.equalsIgnoreCase("ldap_map")) {
			if (mParsingLdapMap) {
				String name = attributes.getValue("value");
				String mapName = attributes.getValue("name");
				// One ldap_map fills two settings: LdapData/<name> gets the filter attribute, and
				// LdapMapData/<name> gets the value attribute.
				final ESetting setting = mProvMap.getSetting("LdapData/"
						+ mapName);
				final ESetting secretSetting = mProvMap
						.getSetting("LdapMapData/" + mapName);
				if (setting != null) {
					try {
						String attValue = attributes.getValue("filter");
						SimpleSettingValue value = setting.getType()
								.getInstance();
						value.deserializeSimple(attValue);
						mProvisioningData
								.getLdapData()
								.add(mProvisioningData.new Data("LdapData/"
										+ mapName, value));

						SimpleSettingValue secretValue = secretSetting
								.getType().getInstance();
						secretValue.deserializeSimple(name);
						mProvisioningData
								.getLdapData()
								.add(mProvisioningData.new Data(
										"LdapMapData/" + mapName, secretValue));

					} catch (Exception e) {
						logError("Invalid value \"" + mapName
								+ "\" for setting \"" + setting.getName()
								+ "\".");
					}
				}
			}
		} else if (localName.equalsIgnoreCase("dns_list")) {
			mParsingDns = true;
			mDnsCount = 0;
			// Marks that the account had a DNS list, even an empty one.
			if(mCurrentAccount != null) {
				mCurrentAccount.dnsListExist = true;
			}
		} else if (localName.equalsIgnoreCase("dns")) {
			mDnsCount++;
			// The counter rises for every dns element, but only numbers 1 to 4 are kept; a fifth
			// dns element is counted and then dropped.
			String dnsName = "Account/" + "dnsServer" + mDnsCount;
			String dnsValue = attributes.getValue("value");
			ProvisioningData.AccountData.DnsServer r = mCurrentAccount.new DnsServer(dnsName, dnsValue);
			if(mParsingDns && mDnsCount < 5){
				mCurrentAccount.dnsServers.add(r);
			}
		} else if (localName.equalsIgnoreCase("busy_lamp_field")) {
			mParsingBlf = true;
		} else if (localName.equalsIgnoreCase("shared_call_appearance")) {
			mParsingSca = true;
		} else if (localName.equalsIgnoreCase("remote_line_list")) {
			if(mParsingBlf) {
				// The BLF flag is tested first, so it wins when both parent sections are open.
				mParsingBlfLines = true;
			} else if (mParsingSca) {
				mParsingScaLines = true;
			}
		} else if (localName.equalsIgnoreCase("monitored_line")) {
			// Each monitored_line value, possibly null, goes to the list chosen by the
			// remote_line_list flags; with neither set it is ignored.
			String scaLine = attributes.getValue("value");
			if (mParsingBlfLines) {
				mProvisioningData.getCoreData().blfLines.add(scaLine);
			} else if (mParsingScaLines) {
				mProvisioningData.getCoreData().scaLines.add(scaLine);
			}
		}
	}

	/**
	 * Puts default values for seven intercom settings into core data, so these entries exist even
	 * when the document has no intercom section, and clears wipeData before a new status is read.
	 */
	private void resetSettingsBeforeProcessing(){
		resetSettingValue("CoreData/Intercom/oneToOneIntercomAvailable", "false");
		resetSettingValue("CoreData/Intercom/groupIntercomAvailable", "false");
		resetSettingValue("CoreData/Intercom/intercomCanInitiate", "false");
		resetSettingValue("CoreData/Intercom/serviceCode", "");
		resetSettingValue("CoreData/Intercom/groupServiceCode", "");
		resetSettingValue("CoreData/Intercom/intercomIntercomIndexMap", "");
		resetSettingValue("CoreData/Intercom/intercomGroupIntercomIndexMap", "");

		mProvisioningData.getLoginResponse().wipeData = false;
	}

	/**
	 * Empties the certificate key lists of the account just created, before any cert_public_key
	 * element of that account is read.
	 */
	private void resetAccountSettingsBeforeProcessing(){
		if (mCurrentAccount != null) {
			mCurrentAccount.certPublicKeysRequired.clear();
			mCurrentAccount.certPublicKeysAccepted.clear();
		}
	}

	/**
	 * Stores a fixed value through the same conversion path as parsed data; a setting unknown to
	 * the map is skipped.
	 */
	private void resetSettingValue(String settingName, String value){
		ESetting setting = mProvMap.getSetting(settingName);
		try{
			if (setting !=null) {
				SimpleSettingValue sVal = setting.getType().getInstance();
				value = preProcessSettingValue(setting, value);
				if (sVal instanceof SettingEncryptedString) {
					sVal.assign(value);
				} else {
					sVal.deserializeSimple(value);
				}
				mProvisioningData.getCoreData().data.add(mProvisioningData.new Data(settingName, sVal));
			}
		}catch(Exception e){
			logError("Invalid value \"" + value + "\" for setting \""
					+ setting.getName() + "\".");
		}
	}

	/**
	 * Clears the flag of each closing section and commits collected objects; names not listed here
	 * change nothing.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("login_response")) {
			mParsingLoginResponse = false;
		} else if (localName.equalsIgnoreCase("register_response")) {
			mParsingRegisterResponse = false;
		} else if (localName.equalsIgnoreCase("core_data_list")) {
			mParsingCoreData = false;
		} else if (localName.equalsIgnoreCase("codec_list_wifi") || localName.equalsIgnoreCase("codec_list_audio_wifi")) {
			mParsingWifiCodecs = false;
		} else if (localName.equalsIgnoreCase("codec_list_cell") || localName.equalsIgnoreCase("codec_list_audio_cell")) {
			mParsingCellCodecs = false;
		} else if (localName.equalsIgnoreCase("codec_list_video_wifi")) {
			mParsingWifiVideoCodecs = false;
		} else if (localName.equalsIgnoreCase("codec_list_video_cell")) {
			mParsingCellVideoCodecs = false;
		} else if (localName.equalsIgnoreCase("codec_list_video")) {
			mParsingCellVideoCodecs = false;
			mParsingWifiVideoCodecs = false;
		} else if(localName.equalsIgnoreCase("intercom")) {
			mParsingIntercom = false;
			// When either the direct flag or the one-to-one flag is false, an empty serviceCode
			// entry is added after any parsed one.
			if(!mDirectIntercomSupported || !mIntercom1To1Supported){
				ESetting setting = mProvMap.getSetting("CoreData/Intercom/serviceCode");
				if(setting != null){
					String attValue = "";
					try {
						SimpleSettingValue value = setting.getType().getInstance();
						attValue = preProcessSettingValue(setting, attValue);
						if (value instanceof SettingEncryptedString) {
							value.assign(attValue);
						} else {
							value.deserializeSimple(attValue);
						}
						mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/Intercom/serviceCode",value));
					} catch (Exception e) {
						logError("Invalid value (Intercom) \"" + attValue + "\" for setting \""
								+ setting.getName() + "\".");
					}
				}
			}

		}else if(localName.equalsIgnoreCase("intercom_one_to_one_list")){
			mParsingIntercom1to1 = false;
			// The trimmed string is stored even when empty, which replaces the default entry added
			// at the root.
			mIntercom1to1 = mIntercom1to1.trim();
			ESetting setting = mProvMap.getSetting("CoreData/Intercom/intercomIntercomIndexMap");
			String attValue = mIntercom1to1;
			if(setting != null){
				try {
					SimpleSettingValue value = setting.getType().getInstance();
					attValue = preProcessSettingValue(setting, attValue);
					if (value instanceof SettingEncryptedString) {
						value.assign(attValue);
					} else {
						value.deserializeSimple(attValue);
					}
					mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/Intercom/intercomIntercomIndexMap",value));
				} catch (Exception e) {
					logError("Invalid value (Intercom) \"" + attValue + "\" for setting \""
							+ setting.getName() + "\".");
				}
			}
		}else if(localName.equalsIgnoreCase("intercom_group_list")){
			mParsingIntercom1toN = false;
			mIntercom1toN = mIntercom1toN.trim();
			ESetting setting = mProvMap.getSetting("CoreData/Intercom/intercomGroupIntercomIndexMap");
			String attValue = mIntercom1toN;
			if(setting != null){
				try {
					SimpleSettingValue value = setting.getType().getInstance();
					attValue = preProcessSettingValue(setting, attValue);
					if (value instanceof SettingEncryptedString) {
						value.assign(attValue);
					} else {
						value.deserializeSimple(attValue);
					}
					mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/Intercom/intercomGroupIntercomIndexMap",value));
				} catch (Exception e) {
					logError("Invalid value (Intercom) \"" + attValue + "\" for setting \""
							+ setting.getName() + "\".");
				}
			}
		} else if (localName.equalsIgnoreCase("account")) {
			mParsingAccount = false;
			// The account is committed only here, so an account element that never closes is not
			// added.
			mProvisioningData.getAccounts().add(mCurrentAccount);
		} else if (localName.equalsIgnoreCase("rule_list")) {
			// Reset on close as well, so rules outside any list continue from 1.
			mCurrentRule = 0;
		} else if (localName.equalsIgnoreCase("cert_public_key_list")) {
			mCertListType = 1;
		} else if (localName.equalsIgnoreCase("ext_list")) {
			mParsingExtList = false;
		} else if (localName.equalsIgnoreCase("ext")) {
			mParsingExt = false;
			// Clearing the name means later rules get plain "RuleN" keys.
			parentNameContainer = "";
		} else if (localName.equalsIgnoreCase("app_data_list")) {
			mParsingAppData = false;
		} else if (localName.equalsIgnoreCase("gui_behaviour_list")) {
			mParsingGuiBehaviours = false;
		} else if (localName.equalsIgnoreCase("gui_data_list")) {
			mParsingGuiData = false;
		} else if (localName.equalsIgnoreCase("ldap_data_list")) {
			mParsingLdapData = false;
		} else if (localName.equalsIgnoreCase("ldap_map_list")) {
			mParsingLdapMap = false;
		} else if (localName.equalsIgnoreCase("gui_view")) {
			mParsingGuiView = false;
			// Views are added in the order they close.
			mProvisioningData.getGuiViews().add(mCurrentGuiView);
		} else if (localName.equalsIgnoreCase("dns_list")) {
			mParsingDns = false;
		} else if (localName.equalsIgnoreCase("busy_lamp_field")) {
			mParsingBlf = false;
		} else if (localName.equalsIgnoreCase("shared_call_appearance")) {
			mParsingSca = false;
		} else if (localName.equalsIgnoreCase("remote_line_list")) {
			// Mirrors the start handling: the BLF flag is checked first when deciding which line
			// flag to clear.
			if (mParsingBlf) {
				mParsingBlfLines = false;
			} else if (mParsingSca) {
				mParsingScaLines = false;
			}
		}
	}

	/**
	 * Turns a numeric value into the name of the enum constant at that ordinal for settings stored
	 * as enums; all other settings pass through unchanged. A value that cannot be converted throws
	 * to the caller, where it is logged.
	 */
	private String preProcessSettingValue(final ESetting setting, String attValue) {
		if (setting == ESetting.VideoQualityLevel) {
			int index = Integer.parseInt(attValue);
			EVideoQualityLevel[] values = EVideoQualityLevel.values();
			EVideoQualityLevel vqLevel = values[index];
			return vqLevel.name();
		}
		else if (setting == ESetting.RingbackTone) {
			try {
				// A non-numeric value is treated as already a constant name and returned as is; an
				// out-of-range index still throws.
				int index = Integer.parseInt(attValue);
				ERingbackToneType[] values = ERingbackToneType.values();
				ERingbackToneType vqLevel = values[index];
				return vqLevel.name();
			} catch (NumberFormatException e) {
				return attValue;
			}
		}
		else if (setting == ESetting.LdapSearchScope) {
			try {
				int index = Integer.parseInt(attValue);
				ELdapSearchScope[] values = ELdapSearchScope.values();
				ELdapSearchScope ldapScope = values[index];
				return ldapScope.name();
			} catch (NumberFormatException e) {
				return attValue;
			}
		}
		else if (setting == ESetting.TsmTransport) {
			// The index is shifted by one, so "0" selects the second constant of the enum and the
			// first is never reachable.
			int index = Integer.parseInt(attValue) + 1;
			ETsmTransportType tsm = ETsmTransportType.values()[index];
			return tsm.name();
		}
		else if (setting == ESetting.TscfMediaTransport) {
			int index = Integer.parseInt(attValue);
			ETscfSocketTransportType tsf = ETscfSocketTransportType.values()[index];
			return tsf.name();
		}
		return attValue;
	}

	/**
	 * Index-to-name conversion for account settings; all five handled settings require an integer,
	 * and bad input throws to the caller's catch.
	 */
	private String preProcessSettingValue(final EAccSetting setting, String attValue) {
		if (setting == EAccSetting.DtmfType) {
			int index = Integer.parseInt(attValue);
			EDtmfType dtmfType = EDtmfType.values()[index];
			return dtmfType.name();
		}
		if (setting == EAccSetting.SipTransport) {
			int index = Integer.parseInt(attValue);
			ESipTransportType sipTransport = ESipTransportType.values()[index];
			return sipTransport.name();
		}
		if (setting == EAccSetting.EncryptAudio) {
			int index = Integer.parseInt(attValue);
			EEncryptAudio encryptAudio = EEncryptAudio.values()[index];
			return encryptAudio.name();
		}
		if (setting == EAccSetting.PrackMode) {
			int index = Integer.parseInt(attValue);
			EPrackMode prackMode = EPrackMode.values()[index];
			return prackMode.name();
		}
		if (setting == EAccSetting.TsmTransportAcc) {
			// As with the global transport setting, "0" maps to the second constant.
			int index = Integer.parseInt(attValue) + 1;
			ETsmTransportType tsm = ETsmTransportType.values()[index];
			return tsm.name();
		}
		return attValue;
	}

	/**
	 * Uses the locator from setDocumentLocator, so it relies on the parser having supplied one
	 * before any error is logged.
	 */
	private void logError(String errMsg) {
		Log.e("ProvXmlHand", errMsg + " < XML location - line:"
				+ mLocator.getLineNumber() + " - column:"
				+ mLocator.getColumnNumber() + " >");
	}
}
