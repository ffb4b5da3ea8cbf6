/*
 * Turns plain text in a TextView into clickable links and decides which message types may carry
 * links at all. addLinks runs four Linkify passes over the same view, and the web pass relies on
 * mWebUrlTransformFilter to give each matched address a lowercase scheme.
 */
package com.lanvino.common.util;

import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.mdm.MdmUtils;

import java.util.regex.Matcher;

public class LinkifyUtils {
    private static final String TAG = LinkifyUtils.class.getSimpleName();
    private static final Linkify.TransformFilter mWebUrlTransformFilter =
            new Linkify.TransformFilter() {
                @Override
                public String transformUrl(Matcher match, String url) {
                    // transform url text to match one of the schemes
                    String[] schemes = new String[] {
                            "http://",
                            "https://",
                            "rtsp://"
                    };
                    String result = url;
                    boolean matchedScheme = false;
                    for (String scheme : schemes) {
                        if (url.regionMatches(true, 0, scheme, 0, scheme.length())) {
                            // The prefix is only rewritten when the case-insensitive match is not
                            // also an exact one, and only the prefix changes, so the rest of the
                            // address keeps its case.
                            if (!url.regionMatches(false, 0, scheme, 0, scheme.length())) {
                                // Matched scheme, but incorrect case
                                result = scheme + url.substring(scheme.length());
                            }
                            matchedScheme = true;
                            break;
                        }
                    }

                    if (!matchedScheme) {
                        // Glue default scheme to matched input
                        result = schemes[0] + result;
                    }

                    return result;
                }
            };

    public static boolean isLinksSupportedFor(InstantMessage.EInstantMessageType type) {
        // Returns false for Local and TimeStamp messages, and for every type when both the build
        // check and the MDM data-leakage check are true.
        return type != InstantMessage.EInstantMessageType.Local &&
                type != InstantMessage.EInstantMessageType.TimeStamp &&
                !(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced());
    }

    public static void addLinks(TextView tv) {
        if (Validator.cpcCallingSchemesPattern != null) {
            Linkify.addLinks(tv, Validator.cpcCallingSchemesPattern, null);
        } else {
            Log.e(TAG, "Validator.cpcCallingSchemesPattern is null!");
        }

        // The calling-scheme pass uses a null scheme, so the matched text is used as the link
        // unchanged. The phone pass adds "tel:" through Linkify's stock phone match and transform
        // filters, and the email pass adds "mailto:".
        Linkify.addLinks(tv, Patterns.WEB_URL, null, Linkify.sUrlMatchFilter, mWebUrlTransformFilter);
        Linkify.addLinks(tv, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
        Linkify.addLinks(tv, Patterns.EMAIL_ADDRESS, "mailto:");
    }
}
