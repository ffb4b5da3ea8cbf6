package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.custom.CustomToast;
import com.good.gd.R;

/**
 * A text preference whose value is kept only when it passes the validation chosen for it; an
 * invalid entry is refused with a toast and the old value stays.
 */
public class CustomEditTextPreference extends EditTextPreference {

	public enum EPreferenceValidationMethod {
		eNone,
		eStunServer,
		eRtpPortInterval,
		eSIPPortInterval,
		eQosSipDscpValue,
		eQosRtpDscpValue,
		eDnsServer
	}

	private EPreferenceValidationMethod mValidationMethod = EPreferenceValidationMethod.eNone;

	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPreferenceValidatonMethod(EPreferenceValidationMethod method) {
		mValidationMethod = method;
	}

	/**
	 * An empty value leaves a server unset and always passes.
	 */
	public boolean isValid(String value) {
		switch (mValidationMethod) {
			case eStunServer:
				return value.isEmpty() || Validator.isValidHostName(value) || Validator.isValidHostPortCombination(value);
			case eRtpPortInterval:
				return Validator.isValidRtpPort(value);
			case eSIPPortInterval:
				return Validator.isValidSipPort(value);
			case eQosSipDscpValue:
			case eQosRtpDscpValue:
				return Validator.isValidInteger(value, 0, 63);
			case eDnsServer:
				return value.isEmpty() || Validator.isValidIpAddress(value);
			default:
				return true;
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && !isValid(getEditText().getText().toString())) {
			CustomToast.makeCustText(getContext(), R.string.tInvalidValue, Toast.LENGTH_SHORT).show();
			return;
		}
		super.onDialogClosed(positiveResult);
	}
}
