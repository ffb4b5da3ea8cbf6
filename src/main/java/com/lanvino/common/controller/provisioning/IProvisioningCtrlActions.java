/*
 * Operations the provisioning controller exposes: logging in and out, and triggering login or
 * register requests. They also report login state and user type, save and restore cookies, and
 * schedule refreshes. The rest return the last requests, the provisioning map and onboarding data.
 */
package com.lanvino.common.controller.provisioning;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.Map;

public interface IProvisioningCtrlActions {
	void logIn(String aUserId, String aPassword, String aTypeOfRequest, boolean aDoPreviewCall);
	void logInPush();
	void logOut();
	/**
	 * Takes ProvisioningUtils.EProvType, the same LOGIN or REGISTER choice that
	 * generateProvRequestXml uses to pick the XML element.
	 */
	void triggerProvisioningRequest(ProvisioningUtils.EProvType eProvType);
	

	void initializeUserProfileVisibilities(Map<String, Map<IGuiKey, EGuiVisibility>> aMap); 
	
	void initializeGuiKeyMap(Map<String, IGuiKey> aGuiKeyMap); 
	
	EProvisioningLoginState getLoginState();
	EUserType getUserType();
	String getSavedCookies();
	void saveAllCookies(String aFrom, Context aContext);
	boolean revertCookies(String aTo, Context aContext);
	void removeAllCookies();

	boolean getSkippedLogin();
	void setSkippedLogin(boolean aContinue);

	void scheduleRefresh(ISettings<ESetting> aSettings, String aAction);

	/**
	 * These are two separate records: the last login request and the last finished request.
	 */
	ProvisioningCtrl.ProvRequest getLastLoginProvRequest();
	ProvisioningCtrl.ProvRequest getLastFinishedProvRequest();
	void logLastProvisioningResponse();
	ProvisioningMap getProvMap();
	

	String getLocalConnectingPageName();
	String getLocalFailedToConnectPageName();
	String getCcsOnboardingURL();
	String getCcsOnboardingData(String aReason);
	void saveCcsOnboardingData(String aReason, String aData);
}
