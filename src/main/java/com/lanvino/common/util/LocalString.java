/*
 * Serves resource strings to code that has no Activity, through a Resources object stored once by
 * setContext. getExtStr and getBrandedString replace ${...} placeholders with brand, version,
 * locale and provisioning-credential values. Each getter dereferences msResources, so setContext
 * must run before any lookup.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.content.res.Resources;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;

import java.util.Locale;

/**
 * Static class for non-activity local resources
 */
public class LocalString {
    /**
     * Stays null until setContext is called. Any getter called before then throws a
     * NullPointerException.
     */
    private static Resources msResources;

    public static void setContext(Context context) {
        // The resources are stored before PhoneNumber.initStrings is called.
        msResources = context.getResources();
        PhoneNumber.initStrings();
    }

    /**
     * Gets a string from local resources.
     *
     * @param resString
     *            Resource string
     * @return local text string
     */
    public static String getStr(int resString) {
        return msResources.getString(resString);
    }

    /**
     * Gets a string from local resources that may contain extended keywords.
     *
     * @param resString
     *            Resource string
     * @return local text string
     */
    public static String getExtStr(int resString) {
        String str = msResources.getString(resString);
        // Substitution only runs when the raw resource contains "${". Any other string is logged
        // as an error and returned unchanged.
        if (str.indexOf("${") != -1) {
            str = getBrandedString(str);
        } else {
            Log.e("LocalString", "getExtStr() String does not contain template variables: " + str);
        }
        return str;
    }

    public static String getStr(int resString, Object... formatArgs) {
        // Resources.getString with arguments formats the resource text with the supplied values,
        // for example "%1$s min" with 5 gives "5 min".
        return msResources.getString(resString, formatArgs);
    }

    /**
     * Gets branded string with substituted template variables.
     *
     * @param text
     *            Text optionally containing template variables.
     * @return branded version of <em>text</em>
     */
    public static String getBrandedString(String text) {
        String s = text;

        if (s == null) {
            s = null;
        } else if (s.contains("${")) {
            // Each placeholder is replaced at every place it occurs. "${appName} ${appVersion}"
            // becomes the application name, a space, and the version. "${appNameUpper}" is not
            // touched by the "${appName}" step because the closing brace differs.
            if (s.contains("${appPlatform}")) {
                s = s.replace("${appPlatform}", Utils.getPlatform());
            }

            if (s.contains("${appBrand}")) {
                s = s.replace("${appBrand}", Utils.getBrandName());
            }

            if (s.contains("${appBaseBrand}")) {
                s = s.replace("${appBaseBrand}", Utils.getBaseBrandName());
            }

            if (s.contains("${appName}")) {
                s = s.replace("${appName}", Utils.getApplicationName());
            }

            if (s.contains("${appNameUpper}")) {
                s = s.replace("${appNameUpper}", Utils.getApplicationName().toUpperCase());
            }

            if (s.contains("${appNameLong}")) {
                s = s.replace("${appNameLong}", Utils.getLongApplicationName());
            }

            if (s.contains("${appNameAlt}")) {
                s = s.replace("${appNameAlt}", Utils.getAltApplicationName());
            }

            if (s.contains("${appVendor}")) {
                s = s.replace("${appVendor}", Utils.getVendorName());
            }

            if (s.contains("${appVendorLong}")) {
                s = s.replace("${appVendorLong}", Utils.getLongVendorName());
            }

            if (s.contains("${appVersion}")) {
                s = s.replace("${appVersion}", Utils.getVersion());
            }

            if (s.contains("${appVersion3}")) {
                s = s.replace("${appVersion3}", Utils.getVersion3());
            }

            if (s.contains("${appRevision}")) {
                s = s.replace("${appRevision}", Utils.getRevision());
            }

            if (s.contains("${langCode}")) {
                // A failed lookup is swallowed and leaves the placeholder in place, which makes
                // the final check log a warning.
                try {
                    Locale current = Locale.getDefault();
                    String lang = current.getLanguage();
                    s = s.replace("${langCode}", lang);
                } catch (Exception e) {
                    // ignore
                }
            }

            if (s.contains("${username}") ) {
                try {
                    String username = Controllers.get().settings.getStr(ESetting.ProvisioningUsername);
                    // If the setting is null, String.replace throws a NullPointerException. The
                    // catch absorbs it and "${username}" stays in the text. The password step
                    // below behaves the same way.
                    s = s.replace("${username}", username);
                } catch (Exception e) {
                    // ignore
                }
            }

            if (s.contains("${password}") ) {
                try {
                    String password = Controllers.get().settings.getStr(ESetting.ProvisioningPassword);
                    s = s.replace("${password}", password);
                } catch (Exception e) {
                    // ignore
                }
            }
            
            // Any "${" still present here is either a placeholder not in the list above or one
            // whose lookup failed.
            if (s.contains("${")) {
                // log the unsubstituted text so that credentials never reach the log
                Log.w("LocalString", "getBrandedString() String may contain unknown template variables: " + text);
            }
        }

        return s;
    }

}
