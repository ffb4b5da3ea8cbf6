/*
 * Runs a loopback HTTP server with two paths that answer a request without an Authorization header
 * with a 401 challenge, and checks that HttpBasicUtility.handleHttpAuthentication answers that
 * challenge so the final code is 200. The /basic path compares the header with one fixed token.
 * The /digest path parses the Digest fields the client sent and recomputes the qop "auth" response
 * from them. setUp starts a new server before each test and tearDown stops it, so each test talks
 * to its own server.
 */
package com.lanvino.common.util.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Provisioning's authenticated GET: a 401 challenge is answered once with Basic or Digest credentials. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpBasicUtilityTest {

    private HttpServer mServer;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which get() reads back from the server address;
        // backlog 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/basic", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"prov\"");
                    // The empty body makes reply() send length -1, so the 401 carries no body.
                    reply(exchange, 401, "");
                } else {
                    // Any header other than this exact token gets 403, not a new challenge, so a
                    // wrong answer ends the exchange and shows as 403 in the test.
                    reply(exchange, "Basic YWxpY2U6c2VjcmV0".equals(auth) ? 200 : 403, "basic");
                }
            }
        });
        mServer.createContext("/digest", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null) {
                    // The client must take realm, nonce and opaque from this header; opaque has to
                    // come back unchanged, and qop "auth" means the response must cover nc and
                    // cnonce.
                    exchange.getResponseHeaders().add("WWW-Authenticate",
                            "Digest realm=\"prov\", nonce=\"n0nce\", qop=\"auth\", opaque=\"op\"");
                    reply(exchange, 401, "");
                    return;
                }
                Map<String, String> f = new HashMap<String, String>();
                // substring(7) skips the 7 characters of "Digest " (the space included). Each
                // match is one key with a quoted or bare value that stops at a quote or comma, so
                // both uri="/digest?x=1" and nc=00000001 are read.
                Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth.substring(7));
                while (m.find()) {
                    f.put(m.group(1), m.group(2));
                }
                // HA1 is MD5 of user:realm:password, and HA2 is MD5 of method:uri, with uri taken
                // from what the client sent.
                String ha1 = md5("alice:prov:secret");
                String ha2 = md5("GET:" + f.get("uri"));
                // The response is MD5 of HA1:nonce:nc:cnonce:qop:HA2; a missing field is
                // concatenated as "null" and so cannot match.
                String expected = md5(ha1 + ":n0nce:" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + ha2);
                // The uri must carry the query string too, so a client that signs only "/digest"
                // gets 403.
                boolean ok = expected.equals(f.get("response")) && "op".equals(f.get("opaque"))
                        && "/digest?x=1".equals(f.get("uri"));
                reply(exchange, ok ? 200 : 403, "digest");
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // For sendResponseHeaders, -1 means no body, while 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // With %02x a negative byte is printed as its unsigned value, so every byte gives
            // exactly two lowercase hex digits, as Digest needs.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private int get(String path) throws IOException {
        // The URL is built from the address the server really bound, the loopback host and the
        // chosen port.
        URL url = new URL("http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // With redirects off, the code read is the server's own answer to this request.
        connection.setInstanceFollowRedirects(false);
        // The code is read from the connection that handleHttpAuthentication returns, which is the
        // one that carried the answered request.
        connection = HttpBasicUtility.handleHttpAuthentication(connection, "alice", "secret", "GET", 5000, "Test", true, false, null);
        return connection.getResponseCode();
    }

    @Test
    public void basicChallengeIsAnsweredWithTheCredentials() throws IOException {
        assertEquals(200, get("/basic"));
    }

    @Test
    public void digestChallengeIsAnsweredWithTheComputedResponse() throws IOException {
        assertEquals(200, get("/digest?x=1"));
    }
}
