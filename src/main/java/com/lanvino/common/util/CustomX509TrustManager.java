/*
 * Decides whether a server certificate is trusted by this application's own list. The
 * certificate's encoded public key is turned into lowercase hex and compared with every key string
 * in the accepted and required key settings of all accounts; the keys are gathered afresh on each
 * call.
 */
package com.lanvino.common.util;

import android.net.http.SslCertificate;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Trust beyond the platform's: a server certificate whose public key is one of the keys that the
 * accounts accept or require (EAccSetting.CertPublicKeysAccepted / CertPublicKeysRequired, hex of
 * the encoded key, as provisioned) is trusted.
 */
public class CustomX509TrustManager {
    private static final String TAG = CustomX509TrustManager.class.getSimpleName();

    public static boolean serverCertMatchedLocalKeys(SslCertificate certificate) {
        X509Certificate x509 = certificate == null ? null : certificate.getX509Certificate();
        if (x509 == null) {
            return false;
        }
        String serverKey = toHex(x509.getPublicKey().getEncoded());
        for (String localKey : getLocalKeys()) {
            // Local keys may be written with spaces, line breaks or colons and in upper case, so
            // "AB:CD" is compared as "abcd"; the first match ends the search.
            if (serverKey.equals(localKey.replaceAll("[\\s:]", "").toLowerCase())) {
                return true;
            }
        }
        Log.d(TAG, "server certificate matches no local key");
        return false;
    }

    private static List<String> getLocalKeys() {
        List<String> keys = new ArrayList<String>();
        for (Account account : Controllers.get().accounts.getAccounts()) {
            for (EAccSetting setting : new EAccSetting[] { EAccSetting.CertPublicKeysAccepted, EAccSetting.CertPublicKeysRequired }) {
                List<String> accountKeys = account.getList(setting, String.class);
                if (accountKeys != null) {
                    keys.addAll(accountKeys);
                }
            }
        }
        return keys;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // A Byte formats as its unsigned value, so -1 becomes "ff" and 10 becomes "0a", giving
            // two digits per byte.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
