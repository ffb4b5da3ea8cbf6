/*
 * Sends a request and, when a 401 carries a Basic or Digest challenge, builds an Authorization
 * header and repeats the request once on a fresh connection that keeps the first one's TLS
 * settings and redirect choice. send sets method, timeouts and headers and writes the body;
 * parseChallenge and digestAuthorization turn a Digest challenge into a response header, hashing
 * through md5Hex and toHex. No state is kept between calls.
 */
package com.lanvino.common.util.http;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP authentication of a request made with HttpURLConnection: the request is sent as it is;
 * when the server answers 401 with a Basic or Digest challenge, it is sent once more, on a new
 * connection, with the credentials.
 */
public class HttpBasicUtility {
    private static final String TAG = HttpBasicUtility.class.getSimpleName();

    /**
     * @param connection a connection not yet connected; its redirect choice is kept
     * @param body sent when doOutput is true (may be null)
     * @return the connection that holds the final response (the given one when no
     *         authentication was asked for)
     */
    public static HttpURLConnection handleHttpAuthentication(HttpURLConnection connection, String username,
            String password, String method, int timeout, String userAgent, boolean doInput, boolean doOutput,
            String body) throws IOException {
        // The first attempt carries no credentials, so servers that need none answer in one round
        // trip.
        send(connection, method, timeout, userAgent, doInput, doOutput, body, null);
        // getResponseCode waits for the answer; any status but 401, error statuses included, goes
        // back to the caller unchanged.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
            return connection;
        }
        String challenge = connection.getHeaderField("WWW-Authenticate");
        // A 401 without a challenge cannot be answered, so the caller gets that 401.
        if (challenge == null) {
            return connection;
        }
        String authorization;
        // Case-insensitive prefix test on the scheme only, so e.g. "basic realm=x" also counts as
        // Basic.
        if (challenge.regionMatches(true, 0, "Basic", 0, 5)) {
            // Credentials are joined with a colon and Base64-encoded, e.g. "a:b" becomes "Basic
            // YTpi".
            authorization = "Basic " + com.lanvino.common.util.Base64.encodeBytes((username + ":" + password).getBytes("UTF-8"));
        } else if (challenge.regionMatches(true, 0, "Digest", 0, 6)) {
            // Drops the six letters of Digest and signs the path together with its query, as
            // getFile returns it.
            authorization = digestAuthorization(parseChallenge(challenge.substring(6)), username, password, method,
                    connection.getURL().getFile());
        } else {
            Log.w(TAG, "unsupported authentication: " + challenge);
            return connection;
        }
        // The first connection is closed before retrying, since one HttpURLConnection carries only
        // one request.
        connection.disconnect();

        HttpURLConnection retry = (HttpURLConnection) connection.getURL().openConnection();
        BriaSslCertValidationManager.setGeneralCertValidation(retry);
        // The first connection's socket factory and hostname verifier replace the general ones, so
        // the certificate choice the caller made also holds for the retry.
        if (connection instanceof HttpsURLConnection && retry instanceof HttpsURLConnection) {
            ((HttpsURLConnection) retry).setSSLSocketFactory(((HttpsURLConnection) connection).getSSLSocketFactory());
            ((HttpsURLConnection) retry).setHostnameVerifier(((HttpsURLConnection) connection).getHostnameVerifier());
        }
        retry.setInstanceFollowRedirects(connection.getInstanceFollowRedirects());
        // The retry's status is not checked here; a second 401 reaches the caller as it is.
        send(retry, method, timeout, userAgent, doInput, doOutput, body, authorization);
        return retry;
    }

    /**
     * Every property must be set before getOutputStream, which opens the connection; after that,
     * setRequestProperty throws IllegalStateException.
     */
    private static void send(HttpURLConnection connection, String method, int timeout, String userAgent,
            boolean doInput, boolean doOutput, String body, String authorization) throws IOException {
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoInput(doInput);
        connection.setDoOutput(doOutput);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (doOutput && body != null) {
            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
        }
    }

    private static Map<String, String> parseChallenge(String parameters) {
        Map<String, String> values = new HashMap<String, String>();
        // Reads name=value pairs with quoted or bare values, e.g. realm="x", nonce="n1",
        // qop="auth,auth-int" gives realm x, nonce n1 and qop auth,auth-int; names are lowercased
        // and a repeated name keeps its last value.
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))").matcher(parameters);
        while (m.find()) {
            values.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return values;
    }

    /**
     * RFC 2617 digest response, with qop "auth" when the server offers it.
     */
    private static String digestAuthorization(Map<String, String> challenge, String username, String password,
            String method, String uri) {
        String realm = challenge.get("realm");
        String nonce = challenge.get("nonce");
        String opaque = challenge.get("opaque");
        String qop = challenge.get("qop");
        // A qop list containing the text auth anywhere, such as auth,auth-int, selects qop=auth.
        boolean useQop = qop != null && qop.toLowerCase(Locale.US).contains("auth");

        // HA1 hashes user, realm and password, HA2 method and URI; a missing realm or nonce enters
        // both hash and header as the text null.
        String ha1 = md5Hex(username + ":" + realm + ":" + password);
        String ha2 = md5Hex(method + ":" + uri);
        StringBuilder header = new StringBuilder("Digest username=\"").append(username)
                .append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append('"');
        if (useQop) {
            // The count stays 1 because each header is built for a single request with a new
            // client nonce.
            String nc = "00000001";
            byte[] random = new byte[8];
            // Eight random bytes give a 16-character hex cnonce.
            new SecureRandom().nextBytes(random);
            String cnonce = toHex(random);
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"')
                    .append(", response=\"").append(md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
        } else {
            // Without qop the response is MD5(HA1:nonce:HA2), the older form.
            header.append(", response=\"").append(md5Hex(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        // Opaque, when the challenge has one, is echoed unchanged.
        if (opaque != null) {
            header.append(", opaque=\"").append(opaque).append('"');
        }
        return header.toString();
    }

    private static String md5Hex(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // Both failures are wrapped as unchecked, since every Java platform is required to
            // support MD5 and UTF-8.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a negative byte as its unsigned value, e.g. -1 as ff, so each byte gives
            // two characters and an MD5 digest gives 32.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
