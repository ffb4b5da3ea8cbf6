/*
 * Shows whether the base and G.729 licences are held. An entered key is sent to the licence
 * controller for verification, as a G.729 key when the checkbox is ticked and as a base key
 * otherwise; a key that fails the local format check is refused without a request. The answer
 * arrives through the licence UI controller's observer callback, which is registered in onStart
 * and removed in onStop. That callback writes the outcome and refreshes the status line.
 */
package com.lanvino.voip.ui.settings.other;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.good.gd.R;

/**
 * Shows which licences the app holds and takes a licence key (the base licence, or the G.729
 * codec licence), which the licence controller has verified; the answer is shown when it comes.
 */
public class LicenseMoreScreen extends AbstractSettingsScreen implements View.OnClickListener, ILicenseUiCtrlObserver {

	private final EditText mKey;
	private final CheckBox mG729;
	private final TextView mStatus;
	private final TextView mResult;

	public LicenseMoreScreen(MainActivity activity) {
		super(activity);
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tLicense);
		mKey = (EditText) getScreenLayout().findViewById(R.id.license_screen_key);
		mG729 = (CheckBox) getScreenLayout().findViewById(R.id.license_screen_g729);
		mStatus = (TextView) getScreenLayout().findViewById(R.id.license_screen_status);
		mResult = (TextView) getScreenLayout().findViewById(R.id.license_screen_result);
		getScreenLayout().findViewById(R.id.license_screen_activate).setOnClickListener(this);
	}

	private ILicenseUiCtrlActions getLicenseUICtrl() {
		return getMainActivity().getUIController().getLicenseUICBase().getUICtrlEvents();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.license_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.LicenseMoreScreen;
	}

	@Override
	protected void onStart() {
		super.onStart();
		getMainActivity().getUIController().getLicenseUICBase().getObservable().attachObserver(this);
		// Status is read again on each start, since licence changes made while the screen was
		// stopped send it no events.
		showStatus();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getMainActivity().getUIController().getLicenseUICBase().getObservable().detachObserver(this);
	}

	private void showStatus() {
		// The status format takes two labels: the base licence first, then G.729.
		mStatus.setText(LocalString.getStr(R.string.tLicenseStatus,
				LocalString.getStr(getLicenseUICtrl().isLicensed(ELicenseType.eBaseLicense) ? R.string.tLicensed : R.string.tNotLicensed),
				LocalString.getStr(getLicenseUICtrl().isLicensed(ELicenseType.eG729License) ? R.string.tLicensed : R.string.tNotLicensed)));
	}

	@Override
	public void onClick(View v) {
		String key = mKey.getText().toString().trim();
		// The key is trimmed first, so a key made only of spaces counts as empty and is refused.
		if (key.isEmpty() || !Validator.isValidEnteredLK(key)) {
			mResult.setText(R.string.tInvalidLicenseKey);
			return;
		}
		// This text stays until the observer callback replaces it. If the screen stops before the
		// answer arrives, the result is never shown.
		mResult.setText(R.string.tVerifyingLicenseKey);
		Controllers.get().license.verifyLicenseKey(mG729.isChecked() ? ELicenseType.eG729License : ELicenseType.eBaseLicense, key);
	}

	@Override
	public void onRequestedLicenseVerified2(ELicenseType licType, boolean found, String errorStr, ELicenseVerificationError errorCode) {
		// On failure the message comes from the licence UI controller by error code; errorStr and
		// licType are not used. The status is then refreshed, since a key that was found may have
		// changed it.
		mResult.setText(found ? LocalString.getStr(R.string.tLicensed) : getLicenseUICtrl().getLicenseVerificationErrorMessage(errorCode));
		showStatus();
	}

	@Override
	public void onSdkLicenseValidateFailure(String title, String errorStr) {
	}
}
