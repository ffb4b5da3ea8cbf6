package com.lanvino.common.controller.accounts;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * An account: its settings (EAccSetting, kept as in the template it was made from and stored in
 * the settings slots Account0..n) and its run-time registration state.
 */
public class Account extends AccTemplate {

	private int mId = -1;
	private EAccountStatus mAccountStatus = EAccountStatus.Unregistered;
	private int mLastSdkAccountStatus;
	private int mRegistrationErrorCode;
	private int mActualTransportType;
	private String mSourceAddress;
	private boolean mAllow3gCallAcc = true;
	private boolean mAllowVoipCallAcc = true;

	public Account(AccTemplate aTemplate) {
		super(aTemplate);
		if (!isEnabled())
			mAccountStatus = EAccountStatus.Disabled;
	}

	/** The settings slot of the account. */
	public int getId() {
		return mId;
	}

	public void setId(int aId) {
		mId = aId;
	}

	public EAccountType getType() {
		return getAccountType();
	}

	public boolean isEnabled() {
		return getBool(EAccSetting.Enabled);
	}

	public EAccountStatus getAccountStatus() {
		return mAccountStatus;
	}

	/**
	 * Sets the status as mapped from the SDK's (aSdkStatus), which is kept for the next change, and
	 * the registration error code (the SIP response of a failed registration, 0 if none).
	 */
	public void setAccountStatus(EAccountStatus aStatus, int aSdkStatus, int aRegistrationErrorCode) {
		mAccountStatus = aStatus;
		mLastSdkAccountStatus = aSdkStatus;
		mRegistrationErrorCode = aRegistrationErrorCode;
	}

	public boolean isRegistered() {
		return mAccountStatus.isRegistered();
	}

	public int getLastSdkAccountStatus() {
		return mLastSdkAccountStatus;
	}

	public int getRegistrationErrorCode() {
		return mRegistrationErrorCode;
	}

	/** The transport the SDK uses for the account (1 auto, 2 UDP, 3 TCP, 4 TLS), 0 before registration. */
	public int getActualTransportType() {
		return mActualTransportType;
	}

	public void setActualTransportType(int aTransportType) {
		mActualTransportType = aTransportType;
	}

	/** The local address the account binds to, or null for any. */
	public String getSourceAddress() {
		return mSourceAddress;
	}

	public void setSourceAddress(String aSourceAddress) {
		mSourceAddress = aSourceAddress;
	}

	/** Whether the account may place VoIP calls over mobile data. */
	public boolean getAllow3gCallAcc() {
		return mAllow3gCallAcc;
	}

	public void setAllow3gCallAcc(boolean aAllow) {
		mAllow3gCallAcc = aAllow;
	}

	/** Whether the account may place VoIP calls at all. */
	public boolean getAllowVoipCallAcc() {
		return mAllowVoipCallAcc;
	}

	public void setAllowVoipCallAcc(boolean aAllow) {
		mAllowVoipCallAcc = aAllow;
	}

	/** How a call is handed off to the cellular network: "0" transfers it, anything else dials natively. */
	public String getHandOffMethod() {
		return getStr(EAccSetting.HandOffMethod);
	}

	public String getHandOffNumber() {
		return getStr(EAccSetting.HandOffNumber);
	}

	/** The map setting, or an empty map when it holds none. */
	public <K, V> Map<K, V> getMapEmptyIfNull(EAccSetting aSetting, Type aKeyClass, Type aValueClass) {
		Map<K, V> map = getMap(aSetting, aKeyClass, aValueClass);
		return map != null ? map : new HashMap<K, V>();
	}

	/** Whether this is the account of aType for aUsername at aDomain (the domain in any case). */
	public boolean isMatching(EAccountType aType, String aDomain, String aUsername) {
		return getType() == aType && getStr(EAccSetting.Domain).equalsIgnoreCase(aDomain == null ? "" : aDomain)
				&& TextUtils.equals(getStr(EAccSetting.UserName), aUsername);
	}

	/** Copies every setting of the account into aTemplate, over the template's own values. */
	public void copyValuesToTemplate(AccTemplate aTemplate) {
		for (Map.Entry<EAccSetting, SimpleSettingValue> entry : getAccountSettings().entrySet())
			aTemplate.set(entry.getKey(), entry.getValue().clone());
	}
}
