package com.lanvino.common.suainterface.jni;

/**
 * A phone number taken apart by PhoneNumberParser_swig: its country code, national significant
 * number, subscriber number (without the area code), extension, its forms for display and the
 * key it is looked up by (E.164, with "X" and the extension when it has one).
 */
public class PhoneNumberData {
	private final int mCountryCode;
	private final String mNationalSignificantNumber;
	private final String mSubscriberNumber;
	private final String mExtension;
	private final String mNationalFormattedNumber;
	private final String mInternationalFormattedNumber;
	private final String mLookupNumber;

	public PhoneNumberData(int countryCode, String nationalSignificantNumber, String subscriberNumber, String extension,
			String nationalFormattedNumber, String internationalFormattedNumber, String lookupNumber) {
		mCountryCode = countryCode;
		mNationalSignificantNumber = nationalSignificantNumber;
		mSubscriberNumber = subscriberNumber;
		mExtension = extension;
		mNationalFormattedNumber = nationalFormattedNumber;
		mInternationalFormattedNumber = internationalFormattedNumber;
		mLookupNumber = lookupNumber;
	}

	public int getCountryCode() {
		return mCountryCode;
	}

	public String getNationalSignificantNumber() {
		return mNationalSignificantNumber;
	}

	public String getSubscriberNumber() {
		return mSubscriberNumber;
	}

	/** The extension, "" when the number has none. */
	public String getExtension() {
		return mExtension;
	}

	public String getNationalFormattedNumber() {
		return mNationalFormattedNumber;
	}

	public String getInternationalFormattedNumber() {
		return mInternationalFormattedNumber;
	}

	public String getLookupNumber() {
		return mLookupNumber;
	}
}
