/*
 * Actions the provisioning screens can call: login and logout with credentials and server URL, a
 * login-state query, response logging and the skipped-login flag.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IProvisioningUiCtrlActions extends IUICtrlEvents {

	/**
	 * Profile UI state's
	 */
	enum EProvisioningUiState implements IUIStateEnum {

		/**
		 * ProvisioningUiCtrl sets these from the matching controller login states.
		 */
		eLoggedOut,
		eTryingToLogin,
		eLoggedIn,
		;
	}
	
	void logIn(String user, String pass, String url, boolean store);
	void logOut();
	EProvisioningLoginState getLoginState();
	void logLastProvisioningResponse();
	void setSkippedLogin(boolean skipped);
	boolean getSkippedLogin();
}
