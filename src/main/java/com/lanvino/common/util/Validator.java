/*
 * Static checks and rewrites for user-entered text in a calling client: integers and ports, IP
 * addresses and host names with optional ports, SIP user and auth names, display names, phone
 * numbers, emergency numbers and call intent schemes. Most checks are whole-string regex matches
 * or a single pass over the characters. Methods without an explicit null check dereference their
 * argument, so null throws NullPointerException. The phone helpers build on isValidPhoneNumber,
 * and getSanitizedPhoneNumber and getNumericPhoneNumber return an empty string for input it
 * rejects.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.good.gd.R;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Validator {

    /**
     * Optional leading + or - then one or more digits: "+42" and "-7" match, "" and "4.2" do not.
     */
    private static final Pattern patternNumeric = Pattern.compile("^[+-]?\\d+$");
    private static final Pattern patternIpAddr = Pattern.compile(
            "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
            "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
    private static final Pattern patternHostName = Pattern.compile("(?i)^(?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]$");
    private static final Pattern patternIPAddressPort = Pattern.compile(
            "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
            "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?):" +
            "(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");
    /**
     * The host part follows the patternHostName rules and is followed by a colon and the same 1 to
     * 65535 port alternatives.
     */
    private static final Pattern patternHostPort = Pattern.compile("^(?i)^(((?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]+)?)(\\:)" +
            "(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");
    /**
     * ASCII letters and digits only; the * quantifier lets the empty string match.
     */
    private static final Pattern patternLK = Pattern.compile("^[a-zA-Z0-9]*$");
    private static final Pattern patternUSAPhoneNumber = Pattern.compile("((\\(\\d{3}\\) ?)(\\d{3}-))?\\d{3}-\\d{4}");

    public static final Pattern OTHER = Pattern.compile("(ftp|file|jar)://.*", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the quoted display name, group 2 the text after "sip:+", group 3 the domain:
     * "Desk" <sip:+15550100@host> yields Desk, 15550100 and host.
     */
    public static final Pattern SIP_URI_PATTERN = Pattern.compile("\"(.+?)\" <sip:\\+(.+?)@(.+?)>", Pattern.CASE_INSENSITIVE);

    /**
     * Null until compileSchemesPattern runs with live controllers and a non-null context.
     */
    public static Pattern cpcCallingSchemesPattern = null;

    public static void compileSchemesPattern(Context context) {
        if (!Controllers.isDestroyed() && context != null) {
            String scheme1, scheme2, scheme3, customScheme;

            if(!Controllers.isDestroyed()) {
                scheme1 = ClientConfig.get().getString(R.string.CallIntentScheme1);
                scheme2 = ClientConfig.get().getString(R.string.CallIntentScheme2);
                scheme3 = ClientConfig.get().getString(R.string.CallIntentScheme3);
                customScheme = ClientConfig.get().getString(R.string.UrlSchemeToIntercept);
            } else {
                scheme1 = context.getResources().getString(R.string.CallIntentScheme1);
                scheme2 = context.getResources().getString(R.string.CallIntentScheme2);
                scheme3 = context.getResources().getString(R.string.CallIntentScheme3);
                customScheme = context.getResources().getString(R.string.UrlSchemeToIntercept);
            }

            String p = String.format("(%s%s%s%stel|sip|cpctel|callto|smsto|imto|mailto|jabber|email|vccs):(/{2})*[^/].*",
                    TextUtils.isEmpty(scheme1) ? "" : scheme1 + "|",
                    TextUtils.isEmpty(scheme2) ? "" : scheme2 + "|",
                    TextUtils.isEmpty(scheme3) ? "" : scheme3 + "|",
                    TextUtils.isEmpty(customScheme) ? "" : customScheme + "|");

            cpcCallingSchemesPattern = Pattern.compile(p);
        } else {
            AndroidLog.d("Validator", "Cannot compile cpc intent schemes, controllers and/or context not available");
        }
    }

    public static boolean isNumeric(String str) {
        return patternNumeric.matcher(str).matches();
    }

    /**
     * The regex runs first so parseInt only sees a sign and digits; a value too large for int,
     * such as "99999999999", still makes parseInt throw, and the catch turns that into false. Both
     * bounds are inclusive.
     */
    public static boolean isValidInteger(String str, int min, int max) {
        boolean retVal = false;

        if (isNumeric(str)) {
            try {
                int val = Integer.parseInt(str);

                if (val >= min && val <= max) {
                    retVal = true;
                }
            }
            catch(Exception x) {}
        }

        return retVal;
    }

    public static boolean isValidPort(String port) {
        return isValidInteger(port, 0, 65535);
    }

    /**
     * Accepts only even values from 0 to 65535: "5060" is true, "5061" and "70000" are false. The
     * parse inside repeats the one isValidInteger just did on the same string, so it cannot throw.
     */
    public static boolean isValidRtpPort(String port) {
        boolean retVal = true;

        if (isValidInteger(port, 0, 65535)) {
            int val = Integer.parseInt(port);
            if (val % 2 != 0) {
                retVal = false;
            }
        }
        else if (!"0".equals(port)) {
            retVal = false;
        }

        return retVal;
    }

    //validat port accepted by sip server - limit from 0 to 65535
    public static boolean isValidSipPort(String port) {
        return isValidPort(port);
    }

    public static boolean isValidIpAddress(String ipAddr) {
        return patternIpAddr.matcher(ipAddr).matches();
    }

    public static boolean isValidHostName(String hostName) {
        return patternHostName.matcher(hostName).matches();
    }

    public static boolean isValidIPAddressPortCombination(String IpPortCombination) {
        return patternIPAddressPort.matcher(IpPortCombination).matches();
    }
    public static boolean isValidHostPortCombination(String IpPortCombination) {
        return patternHostPort.matcher(IpPortCombination).matches();
    }

    /**
     * Any non-empty string passes, even one made only of spaces; the value is written to the debug
     * log.
     */
    public static boolean isValidNickname(String nickname) {
        int length = nickname.length();
        Log.d("Validator", "isValidNickname: "+nickname);
        if (length > 0) {
            return true;
        }
        return false;
    }

    /**
     * An empty name passes because the loop never runs. Under Utils.isMTT()
     * Character.isLetterOrDigit admits non-ASCII letters such as "é"; otherwise only ASCII letters
     * and digits are allowed. Both branches also allow underscore, hyphen, dot and space.
     */
    public static boolean isValidDisplayName(String displayName) {
        boolean isValid = false;

        int length = displayName.length();
        for (int i = 0; i < length; i++) {
            char ch = displayName.charAt(i);

            if (Utils.isMTT()) {
                if (Character.isLetterOrDigit(ch) || "_-. ".indexOf(ch) != -1) {
                    continue;
                } else {
                    return false;
                }
            } else {
                if (!(ch >= 'A' && ch <= 'Z') && !(ch >= 'a' && ch <= 'z') && !(ch >= '0' && ch <= '9') && "_-. ".indexOf(ch) == -1) {
                    return false;
                }
            }
        }

        isValid = true;

        return isValid;
    }

    public static boolean isValidUserName(String username) {
        return validateUserAndAuthName(username, false);
    }

    public static boolean isValidAuthName(String username) {
        return validateUserAndAuthName(username, true);
    }

    /**
     * After trimming, empty input fails; each character must be an ASCII letter or digit, one of
     * "&=+$,;?/" or a mark from "-_.!~*'()", and auth names also allow "@" and ":". So "user@corp"
     * fails as a user name but passes as an auth name.
     */
    private static boolean validateUserAndAuthName(String username, boolean isAuthName) {
        boolean isValid = false;

        username = username.trim();
        int length = username.length();

        if( length == 0 )
            return isValid;

        String chars = "&=+$,;?/";
        if (isAuthName) chars += "@:";

        for (int i = 0; i < length; i++) {

            char c = username.charAt(i);

            // unreserved
            if(!(('a' <= c) && (c <= 'z')
                    || ('A' <= c) && (c <= 'Z')
                    || ('0' <= c) && (c <= '9')) &&
                    (chars.indexOf(c) <= -1)
                    ) {
                // not unreserved

                // mark
                if(("-_.!~*'()").indexOf(c) <= -1) {
                    return isValid;
                }
            }
        }

        isValid = true;
        return isValid;
    }

    /**
     * Lowercases with the default locale, then counts digits, letters a-z and the listed
     * punctuation; space and "@" are allowed but not counted, so " " alone fails while "*" alone
     * passes. Any other character, or empty input, gives false.
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        boolean isValid = false;

        String numString = phoneNumber.toLowerCase(Locale.getDefault());

        int numCount = 0;
        int charCount = 0;

        int len = numString.length();
        for (int i = 0; i < len; i++) {
            char ch = numString.charAt(i);
            if (ch >= '0' && ch <= '9') {
                numCount++;
            } else if (ch >= 'a' && ch <= 'z') {
                charCount++;
            } else if ("_+-*#.,@()pw /$:".indexOf(ch) != -1) {
                if (ch != ' ' && ch != '@') {
                    charCount++;
                }
            } else {
                return isValid;
            }
        }

        if (numCount > 0 || charCount > 0) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Checks in order: a trimmed, case-insensitive match of the whole input against the list;
     * then, after cutting the text from "@" on, at least one character
     * PhoneNumberUtils.isReallyDialable accepts; finally PhoneNumberUtils.isEmergencyNumber. For
     * "911@host" with no list the OS check sees "911". List entries must not be null, since each
     * is trimmed.
     */
    public static boolean isEmergencyNumber(final List<String> emergencyNumbers, String number) {
        if (number == null) {
            Log.e("Validator", "Invalid number!");
            return false;
        }

        Log.d("Validator", "isEmergencyNumber: "+number);

        if (emergencyNumbers != null) {
            for (int i = 0; i < emergencyNumbers.size(); i++) {
                if (emergencyNumbers.get(i).trim().equalsIgnoreCase(number.trim())) {
                    Log.d("Validator", "Emergency number matched!");
                    return true;
                }
            }
        }

        int atIdx = number.indexOf('@');
        if (atIdx > -1) {
            number = number.substring(0, atIdx).trim();
        }

        boolean noDialableDigit = true;
        for (int i = 0; i < number.length(); i++) {
            boolean dialable = PhoneNumberUtils.isReallyDialable(number.charAt(i));
            if (dialable) {
                Log.d("Validator", "Found a dialable digit: " + number.charAt(i));
                noDialableDigit = false;
                break;
            }
        }

        if (noDialableDigit) {
            Log.d("Validator", "No dialable digit. Regard it non-emergency number");
            return false;
        }

        boolean emergency = PhoneNumberUtils.isEmergencyNumber(number);
        if (emergency) {
            Log.d("Validator", "Emergency number matched! (by OS)");
        }
        return emergency;
    }

    /**
     * True when the part after the first "@", up to any second "@", equals "anonymous.invalid"
     * ignoring case; input without "@" gives false.
     */
    public static boolean isAnonymousAddress(String address) {
        boolean isAnonymous = false;

        if( address == null ) {
            Log.e("Validator", "isAnonymousAddress: Null address!");
            return isAnonymous;
        }

        String[] strs = address.split("@");

        if( strs.length >= 2 && strs[1].equalsIgnoreCase("anonymous.invalid") ) {
            isAnonymous = true;
        }
        return isAnonymous;
    }

    /**
     * Removes spaces, then splits on "@": the first non-empty piece becomes the user and the last
     * later non-empty piece the domain, so "a@b@c" gives "a@c". The user is replaced by its
     * sanitized form only when that form is all digits: "1 (800) 555-1234@host" becomes
     * "18005551234@host", while "bob.smith@host" stays as it is.
     */
    public static String cleanSipUri(final String aNumber){
        if(aNumber == null || aNumber.trim().isEmpty())
            return "";
        String number = aNumber;
        number = number.replace(" ","");
        String username = null;
        String domain = null;
        if(number.contains("@")){
            String[] fields = number.split("@");
            for (String fldValue : fields) {
                if (fldValue != null && !fldValue.isEmpty() && username == null) {
                    username = fldValue;
                    }else if ( fldValue != null && !fldValue.isEmpty()){
                    domain = fldValue;
                }
                }
            }

        if(username == null || username.isEmpty())
            username = number;
        if(domain == null)
            domain = "";
        if(!getSanitizedPhoneNumber(username).isEmpty() && getSanitizedPhoneNumber(username).equalsIgnoreCase(getNumericPhoneNumber(username))){
            username = getSanitizedPhoneNumber(username);
        }
        if(!domain.isEmpty()){
            number = username + "@" + domain;
        }else {
            number = username;
        }
        return number;
    }


    /**
     * Drops only hyphens, dots, parentheses, spaces and slashes, keeping letters, "+", "*" and "#"
     * in their original case.
     */
    public static String getSanitizedPhoneNumber(String phoneNumber) {
        if (!isValidPhoneNumber(phoneNumber)) {
            return "";
        }

        int numLength = phoneNumber.length();
        StringBuilder finalNumber = new StringBuilder(numLength);

        for (int i = 0; i < numLength; i++) {
            char ch = phoneNumber.charAt(i);
            if ("-.() /".indexOf(ch) == -1) {
                finalNumber.append(ch);
            }
        }

        return finalNumber.toString();
    }

    /**
     * Keeps only ASCII digits, so "+1 (800) 555-ABCD" gives "1800555".
     */
    public static String getNumericPhoneNumber(String phoneNumber) {
        if (!isValidPhoneNumber(phoneNumber)) {
            return "";
        }

        int numLength = phoneNumber.length();
        StringBuilder finalNumber = new StringBuilder(numLength);

        for (int i = 0; i < numLength; i++) {
            char ch = phoneNumber.charAt(i);
            if (ch >= '0' && ch <= '9') {
                finalNumber.append(ch);
            }
        }

        return finalNumber.toString();
    }

    // E.g. 18005551234 => 1(800) 555-1234
    public static String getMetaswitchFormattedNumber(String numberToBeFormatted) {
        //need to strip all characters - because we allow characters when we check if numberToBeFormatted is number
        StringBuilder number = new StringBuilder(getNumericPhoneNumber(numberToBeFormatted));

        int numberLength = number.length();

        StringBuilder finalNumber = new StringBuilder(numberLength + 4);


        //return the regardless the numberToBeFormatted format if the length is less then 1,or is starting with # or *
        if (numberLength <= 0 || numberToBeFormatted.length() <= 1
                || numberToBeFormatted.substring(0, 1).equals("#") || numberToBeFormatted.substring(0, 1).equals("*" )) {
            return numberToBeFormatted;
        }

        // A 14-digit "0111" prefix or an 11-digit leading "1" is cut and written out as "1", so
        // "01118005551234" becomes "1(800) 555-1234".
        if (numberLength > 3) {
            if (numberLength == 14 && number.substring(0, 3).equals("011") && number.substring(3, 4).equals("1")) {
                number.delete(0, 4);
                numberLength = numberLength - 4;

                finalNumber.append("1");
            } else if (numberLength == 11 && number.substring(0, 1).equals("1")) {
                number.delete(0, 1);
                numberLength = numberLength - 1;

                finalNumber.append("1");
            }
        }

        if (numberLength == 11 && number.substring(0, 1).equals("1")) {
            number.delete(0, 1);
            numberLength = numberLength - 1;

            finalNumber.append("1");
        }

        // Any count other than ten or seven is appended as bare digits, so letters and punctuation
        // from the input are lost, e.g. "12345" stays "12345".
        if ( numberLength == 10 ) {		// we have 10 digits number
            finalNumber.append("(" + number.substring(0, 3) + ") ");
            number.delete(0, 3);
            numberLength = numberLength - 3;
            finalNumber.append(number.substring(0, 3) + "-");
            number.delete(0, 3);
            numberLength = numberLength - 3;
            finalNumber.append(number.substring(0, 4));
            number.delete(0, 4);
            numberLength = numberLength - 4;
        } else if ( numberLength == 7 ) {  // we have 7 digits number
            finalNumber.append(number.substring(0, 3) + "-");
            number.delete(0, 3);
            numberLength = numberLength - 3;
            finalNumber.append(number.substring(0, 4));
            number.delete(0, 4);
            numberLength = numberLength - 4;

        } else {  // use the remaining digits as they are.
            finalNumber.append(number);
        }

        return finalNumber.toString();
    }

    public static boolean isValidRegistrationInterval(String interval) {
        return isValidInteger(interval, 30, 3600);
    }

    public static boolean isValidEnteredLK(final String aEnteredLk) {
        return patternLK.matcher(aEnteredLk).matches();
    }

    /**
     * Needs a view, call or native-prompt action, then compares the intent scheme
     * case-insensitively with cpctel, tel, sip, callto and the three resource-defined schemes; a
     * null resource value never matches, since equalsIgnoreCase(null) is false.
     */
    public static boolean isValidCallUriScheme(final String aAction, final Intent aIntent) {
        if(aAction == null || aIntent == null) {
            return false;
        }
        final String[] mSchemesToCheck = new String[] {"cpctel","tel", "sip", "callto", Utils.getResourceString("CallIntentScheme1"), Utils.getResourceString("CallIntentScheme2"), Utils.getResourceString("CallIntentScheme3")};
        boolean isValidAction = aAction.equalsIgnoreCase(Intent.ACTION_VIEW) || aAction.equalsIgnoreCase(Intent.ACTION_CALL)
                || aAction.equalsIgnoreCase("com.lanvino.voip.action.CALL_NATIVE_PROMPT");
        if(isValidAction && aIntent.getScheme() != null) {
            for(final String mIntentScheme : mSchemesToCheck) {
                if(aIntent.getScheme().equalsIgnoreCase(mIntentScheme)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks from the end, so the output is reversed, keeping only digits, "#" and "*". The first
     * character is dropped when it is "0" and the whole input, separators included, is longer than
     * seven characters: "0 555-1234" gives "4321555".
     */
    public static String getNumberForPhoneLookup(String number) {
        int len = number.length();
        StringBuilder s = new StringBuilder(len);

        for (int i = (len - 1); i >= 0; i--) {
            char ch = number.charAt(i);
            if ((ch >= '0' && ch <= '9') || ch == '#' || ch == '*') {
                if (i > 0) {
                    s.append(ch);
                } else {
                    // A leading zero is skipped for numbers longer than 7 characters.
                    if (len > 7 && ch == '0') {
                        continue;
                    } else {
                        s.append(ch);
                    }
                }
            }
        }
        return s.toString();
    }

    public static boolean containsCharacters(final String phoneNumber) {
        int charCount = 0;
        int len = phoneNumber.length();
        for (int i = (len - 1); i >= 0; i--) {
            char ch = phoneNumber.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                charCount++;
            }
        }

        return charCount > 0;
    }

    /**
     * Removes every "+", space and "-", leaving all other characters, so "+1 555-0100" becomes
     * "15550100"; input containing none of the three is returned as the same instance.
     */
    public static String sanitizeNumber(String phoneNum) {
        String sanitizedNumber = phoneNum;
        if (sanitizedNumber.indexOf("+") >= 0 || sanitizedNumber.indexOf(" ") >= 0 || sanitizedNumber.indexOf("-") >= 0) {
            String tempNum = "";
            for (int i = 0; i < sanitizedNumber.length(); ++i) {
                if (sanitizedNumber.substring(i, i + 1).compareTo("+") != 0
                        && sanitizedNumber.substring(i, i + 1).compareTo(" ") != 0
                        && sanitizedNumber.substring(i, i + 1).compareTo("-") != 0) {
                    tempNum = tempNum.concat(sanitizedNumber.substring(i, i + 1));
                }
            }
            sanitizedNumber = tempNum;
        }
        return sanitizedNumber;
    }
}
