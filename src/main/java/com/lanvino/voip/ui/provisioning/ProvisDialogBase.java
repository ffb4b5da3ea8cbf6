package com.lanvino.voip.ui.provisioning;

import android.app.Dialog;

import com.lanvino.voip.ui.MainActivity;

/**
 * Base of the provisioning login dialogs shown over the main activity. The error of the last
 * failed login is shared by the dialogs, so that the dialog made again after the logout that
 * follows a failure still shows it on refresh().
 */
public abstract class ProvisDialogBase extends Dialog {

	protected MainActivity mMainActivity;
	protected static String mLoginError = "";

	public ProvisDialogBase(MainActivity mainActivity, int theme) {
		super(mainActivity, theme);
		mMainActivity = mainActivity;
	}

	/**
	 * Sets the error that the next refresh() shows; "" shows none.
	 */
	public void setError(String error) {
		mLoginError = error == null ? "" : error;
	}

	/**
	 * Leaves the app: closes the dialog, the main activity and the service.
	 */
	protected void exitApp() {
		dismiss();
		mMainActivity.killActivityAndService();
	}

	/**
	 * Shows the current login data and error again.
	 */
	abstract ProvisDialogBase refresh();
}
