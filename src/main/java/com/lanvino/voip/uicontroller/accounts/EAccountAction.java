package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.settings.branding.AccTemplate;

/**
 * What the account details screen is opened for; creating a new account carries the template it
 * starts from.
 */
public enum EAccountAction {
	eCreateNew;

	private AccTemplate mAccTemplate;

	public AccTemplate getAccTemplate() {
		return mAccTemplate;
	}

	public void setAccTemplate(AccTemplate aAccTemplate) {
		mAccTemplate = aAccTemplate;
	}
}
