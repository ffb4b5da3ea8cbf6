/*
 * Formats and cleans phone numbers. The instance methods, reached through a lazily created single
 * instance, parse a number with the native parser against the default locale's country and pick
 * national format when the number's country code matches that region, international format
 * otherwise. The static helpers filter characters one by one, and getCompletelyGoodPhoneNumber
 * chains space removal, optional separator stripping and formatNumberForSIP.
 */
package com.lanvino.common.util.phone;

import android.text.TextUtils;

import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.PhoneNumberParser_swig;

import java.util.Locale;

public class PhoneNumberUtils {
    private static PhoneNumberUtils mInstance = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static  PhoneNumberUtils	getInstance() {
        if( mInstance == null )
            mInstance = new PhoneNumberUtils();
        return mInstance;
    }

    public PhoneNumberData getPhoneNumber(String uiNumber) {
        // The region passed is the default locale's country code, for example "US".
        return PhoneNumberParser_swig.parsePhoneNumber(uiNumber, getLocalRegion());
    }

    /**
     * Format number: national format for the local region, international otherwise.
     *
     * @param uiNumber - number to format
     * @return formatted phone number
     */
    public String getFormattedNumber(String uiNumber) {
        // Starts as the input, so an unparsed number or a country code below 1 comes back
        // unchanged.
        String ret = uiNumber;
        final PhoneNumberData phoneNumberData = getPhoneNumber(uiNumber);
        final int countryCode = phoneNumberData != null ? phoneNumberData.getCountryCode() : 0;
        if (phoneNumberData != null && countryCode >= 1) {
            // With a US locale the region's code is 1: a parsed number with code 1 gets national
            // format, one with code 44 gets international format.
            if (countryCode == PhoneNumberParser_swig.getCountryCodeForRegion(getLocalRegion())) {
                ret = phoneNumberData.getNationalFormattedNumber();
            } else {
                ret = phoneNumberData.getInternationalFormattedNumber();
            }
        }
        return ret;
    }

    /**
     * Strip formatting characters that are not significant for SIP dialing.
     */
    public static String formatNumberForSIP( String number, boolean bHyphensSignificant ) {
        // Treats parentheses as not significant, which by the rule below means they are kept.
        return formatNumberForSIP(number, bHyphensSignificant, false, false);
    }

    public static String formatNumberForSIP( String number, boolean bHyphensSignificant, boolean bParensSignificant, boolean bDotsSignificant ) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // A separator flagged as not significant is kept, a significant one dropped; spaces
            // are always dropped. For "(555) 123-4567" with hyphens not significant the result is
            // "(555)123-4567"; with hyphens significant it is "(555)1234567".
            if ( android.telephony.PhoneNumberUtils.isNonSeparator(c) ||  // digits and chars like pound, plus
                    ('a'<=c && c<='z') || ('A'<=c && c<='Z')   ||   // letters
                    ( c=='_' ) || (c=='@') || (c=='.') ||                   // underscore, at sign and dot
                    ( !bHyphensSignificant && c=='-' ) ||
                    ( !bParensSignificant && (c=='(' || c==')') ) ||
                    ( !bDotsSignificant   && c=='.' ) ||
                    ( c==':' ) ) {
                sb.append(c);
            }
        }

        return sb.toString();
    }


    /**
     * Delegates to the Android implementation.
      */
    public static String stripSeparators(String number) {
        // Keeps only the characters Android treats as non-separators, so letters, '@' and '-' are
        // removed as well.
        return android.telephony.PhoneNumberUtils.stripSeparators(number);
    }

    public static String convertKeypadLettersToDigits(String input) {
        return android.telephony.PhoneNumberUtils.convertKeypadLettersToDigits(input);
    }

    public static String stripNonDigits(CharSequence source) {
        final StringBuilder result = new StringBuilder(source.length());

        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            // ASCII '0' to '9' only; "+1 (555)" becomes "1555".
            if (ch > '/' && ch < ':') { //isdigit(ch)
                result.append(ch);
            }
        }

        return result.toString();
    }

    public static String stripNonDigitsWithExceptions(CharSequence source, boolean ignoreStars, boolean ignorePluses, boolean ignoreCommaSemicolon) {
        final StringBuilder result = new StringBuilder(source.length());

        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            //Add number or exception
            if ((ch > '/' && ch < ':')||
                (!ignorePluses && ch == '+') ||
                (!ignoreStars && ch == '*') ||
                (!ignoreCommaSemicolon && (ch == ',' || ch == ';'))) {
                result.append(ch);
            }
        }

        return result.toString();
    }

    public static String stripNonAlphaDigits(CharSequence source) {
        final StringBuilder result = new StringBuilder(source.length());

        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            // Unlike stripNonDigits, this accepts any Unicode letter or digit, not only ASCII.
            if (Character.isLetterOrDigit(ch)) {
                result.append(ch);
            }
        }

        return result.toString();
    }

    private static String getLocalRegion() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Same national/international choice as the instance method, but returns null instead of the
     * input when the data is null or the country code is below 1.
     */
    public static String getFormattedNumber(final PhoneNumberData phoneNumber) {
        String number = null;

        if (phoneNumber != null) {
            int countryCode = phoneNumber.getCountryCode();
            if (countryCode >= 1) {
                if( countryCode == PhoneNumberParser_swig.getCountryCodeForRegion(getLocalRegion()) ) {
                    number = phoneNumber.getNationalFormattedNumber();
                } else {
                    number = phoneNumber.getInternationalFormattedNumber();
               }
            }
        }
        return number;
    }

    /**
     * Removes all additional info like spaces(" "), dashes("-").
     * @param srcNumber - number to modify
     * @return srcNumber without additional format
     */
    public static String getCompletelyGoodPhoneNumber(final String srcNumber, final boolean stripSeparators, final boolean hyphensSignificant) {
        // Null or empty input is returned as is, without further processing.
        String pixelPerfectNumber = srcNumber;

        if (!TextUtils.isEmpty(srcNumber)) {
            // For " 555 123-4567 " with stripSeparators false and hyphens not significant the
            // result is "555123-4567"; with stripSeparators true the hyphen is removed first,
            // giving "5551234567".
            pixelPerfectNumber = srcNumber.trim().replace(" ", ""); //remove all empty spaces(" ");
            if (stripSeparators) {
                pixelPerfectNumber = stripSeparators(pixelPerfectNumber);
            }
            pixelPerfectNumber = formatNumberForSIP(pixelPerfectNumber, hyphensSignificant);
        }

        return pixelPerfectNumber;
    }
}
