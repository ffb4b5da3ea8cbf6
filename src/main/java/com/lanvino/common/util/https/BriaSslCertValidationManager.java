package com.lanvino.common.util.https;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Keeps the certificate validation choices of the settings (NetworkController sets them) and
 * applies them to HTTPS connections: a connection whose check is switched off accepts any server
 * certificate and host name; otherwise it keeps the platform's validation.
 */
public class BriaSslCertValidationManager {

    /** Provisioning: ESetting.ProvisioningIgnoreTlsCertVerify. */
    private static volatile boolean sIgnoreTlsCertVerify = false;
    /** Other HTTPS requests: not ESetting.VerifyHttpsCert. */
    private static volatile boolean sIgnoreHttpsCert = false;
    private static volatile boolean sIgnoreSopiCertVerify = false;
    private static volatile boolean sIgnoreWamCertVerify = false;

    public static void setIgnoreTlsCertVerify(boolean ignore) {
        sIgnoreTlsCertVerify = ignore;
    }

    public static void setIgnoreHttpsCert(boolean ignore) {
        sIgnoreHttpsCert = ignore;
    }

    public static void setIgnoreSopiCertVerify(boolean ignore) {
        sIgnoreSopiCertVerify = ignore;
    }

    public static void setIgnoreWamCertVerify(boolean ignore) {
        sIgnoreWamCertVerify = ignore;
    }

    /**
     * For the provisioning requests.
     */
    public static void setGeneralCertValidation(HttpURLConnection connection) {
        if (sIgnoreTlsCertVerify) {
            trustAll(connection);
        }
    }

    /**
     * For the other HTTPS requests.
     */
    public static void setVerifyHttpsCert(HttpURLConnection connection) {
        if (sIgnoreHttpsCert) {
            trustAll(connection);
        }
    }

    /**
     * For requests whose caller decides, such as the Genband WAM and SOPI requests.
     */
    public static void setCertValidation(HttpURLConnection connection, boolean ignoreCertVerify) {
        if (ignoreCertVerify) {
            trustAll(connection);
        }
    }

    private static void trustAll(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(getTrustAllSocketFactory());
            https.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
    }

    private static SSLSocketFactory getTrustAllSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException("TLS is not available", e);
        }
    }
}
