package com.lanvino.common.util.http;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * The web view's cookie store (android.webkit.CookieManager), shared by the web pages and the
 * provisioning requests. Cookie strings are in the "name=value; name2=value2" form of a Cookie
 * header.
 */
public class CookieUtils {

    /**
     * Sets the cookie store up (before API 21 it needs its sync manager first) and lets it accept
     * cookies.
     */
    @SuppressWarnings("deprecation")
    public static void createCookieManager(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * @return the cookies for the URL, or null when there are none.
     */
    public static String getCookies(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /**
     * Stores each cookie of the string for the URL.
     * @return true when the store accepts cookies and took them.
     */
    public static boolean setCookie(String url, String cookies) {
        CookieManager manager = CookieManager.getInstance();
        if (!manager.acceptCookie()) {
            return false;
        }
        for (String cookie : cookies.split(";")) {
            if (cookie.trim().length() > 0) {
                manager.setCookie(url, cookie.trim());
            }
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    public static void removeAllCookies() {
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
    }
}
