package com.lanvino.common.suainterface.jni;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Parses and formats phone numbers; the parsing library (libphonenumber) does the work.
 */
public class PhoneNumberParser_swig {

	/**
	 * The number taken apart, read as dialled in region (an ISO country code, e.g. "US") unless
	 * it starts with "+"; null when it is no phone number there.
	 */
	public static PhoneNumberData parsePhoneNumber(String number, String region) {
		if (number == null)
			return null;
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber parsed;
		try {
			parsed = util.parse(number, region);
		} catch (NumberParseException e) {
			return null;
		}
		String nsn = util.getNationalSignificantNumber(parsed);
		String extension = parsed.hasExtension() ? parsed.getExtension() : "";
		String subscriber = nsn.substring(Math.min(util.getLengthOfGeographicalAreaCode(parsed), nsn.length()));
		String lookup = util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164) + (extension.length() > 0 ? "X" + extension : "");
		return new PhoneNumberData(parsed.getCountryCode(), nsn, subscriber, extension,
				util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL),
				util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL), lookup);
	}

	/** The calling code of region (e.g. 1 for "US"), 0 for an unknown region. */
	public static int getCountryCodeForRegion(String region) {
		return PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
	}
}
