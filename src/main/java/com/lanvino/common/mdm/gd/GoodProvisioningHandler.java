/*
 * Posts a login provisioning XML request to the configured server and records the outcome in the
 * shared ProvRequest object. That object's state, request XML, response code, time, body and log
 * chunks are all written here. doPostAuth makes up to six attempts, each with a new client. It
 * follows Location redirects by hand and retries on I/O errors or 404, 408 and 503. It stops on
 * 200 and on any other status. queryProvisioningServer then checks the last recorded status.
 */
package com.lanvino.common.mdm.gd;

import android.util.Base64;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class GoodProvisioningHandler {
    private static final String LOG_TAG = GoodProvisioningHandler.class.getSimpleName();

    private final IController mController;
    private final ISettingsCtrlActions mSettings;
    private final ProvisioningCtrl.ProvRequest mProvisioningRequest;

    /**
     * The settings controller's events object is cast to ISettingsCtrlActions, so it must
     * implement that interface or construction throws.
     */
    public GoodProvisioningHandler(IController controller, ProvisioningCtrl.ProvRequest provRequest) {
        mController = controller;
        mSettings = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
        mProvisioningRequest = provRequest;
    }

    /**
     * Initiates query process to the provisioning server.
     *
     * @return the {@code ProvRequest} object if the server answered with HTTP 200, otherwise {@code null}
     */
    public ProvisioningCtrl.ProvRequest queryProvisioningServer() {
        // Resets the request before the attempts, including httpResponseCode, so only a reply
        // received during this query decides the result.
        mProvisioningRequest.state = ProvisioningCtrl.EProvRequestState.ContactingProvServer;
        mProvisioningRequest.responseData = "";
        mProvisioningRequest.httpResponseCode = 0;
        doPostAuth();

        // The code stays 0 when no request was sent, for example for server type 1 or when every
        // request body failed to build.
        if (mProvisioningRequest.httpResponseCode != 200) {
            Log.e(LOG_TAG, "Unable to retrieve provisioning data, server status code: "
                    + mProvisioningRequest.httpResponseCode);
            return null;
        } else {
            return mProvisioningRequest;
        }
    }

    private void doPostAuth() {
        String serverUrl = mProvisioningRequest.serverUrl;
        // Each of the six passes counts, whether it fails to build its body, retries or follows a
        // redirect. After six redirects the last 3xx code is left in the request, and the query
        // returns null.
        for (int i = 1; i <= 6; i++) {
            HttpClient httpClient = Factories.getHttpClientFactory().newHttpClient();
            // The factory's client must be a DefaultHttpClient, or this cast throws.
            setRedirectionHandler((DefaultHttpClient) httpClient);

            loosenChecks(i, httpClient);

            // The setting is in seconds; for example, 30 becomes 30000 ms for both the connection
            // and the socket timeout.
            int timeoutMillis = mSettings.getInt(ESetting.ProvisioningTimeoutSeconds) * 1000;
            setTimeoutForClient(httpClient, timeoutMillis);

            int serverType = mSettings.getInt(ESetting.ProvisioningServerType);
            // server type 1 is GET
            if (serverType == 1) {
                Log.w(LOG_TAG, "GET method is not supported for Good.");
                // Returns before any request is sent, so httpResponseCode keeps its reset value.
                return;
            } else {
                HttpPost httpPost = new HttpPost(serverUrl);
                setHeaders(httpPost);
                if (!setServerRequestXml(httpPost)) {
                    // If the body cannot be built, this attempt is skipped without contacting the
                    // server.
                    continue;
                }
                String nextUrl = handleResponse(httpClient, httpPost);
                if (nextUrl == null) {
                    return;
                }
                // "retry" keeps the current URL, and any other string replaces it for the next
                // attempt.
                if (!nextUrl.equals("retry")) {
                    serverUrl = nextUrl;
                }
            }
        }
    }

    private void setRedirectionHandler(DefaultHttpClient httpClient) {
        // Because no redirect is ever requested, the client returns 3xx responses as they are, and
        // handleResponse extracts the Location header.
        httpClient.setRedirectHandler(new RedirectHandler() {
            @Override
            public boolean isRedirectRequested(HttpResponse httpResponse, HttpContext httpContext) {
                return false;
            }

            @Override
            public URI getLocationURI(HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
                return null;
            }

        });
    }

    private void setHeaders(HttpPost httpPost) {
        httpPost.setHeader("User-Agent", LocalString.getBrandedString(mSettings.getStr(ESetting.HttpUserAgent)));
        setProvisioningServerHttpAuthHeaders(httpPost);
    }

    /**
     * Only logs the attempt number and leaves the client unchanged.
     */
    private void loosenChecks(int i, HttpClient httpClient) {
        // host and peer verification stay with the client's defaults on every attempt
        Log.d(LOG_TAG, "Provisioning attempt " + i + " with default host and peer verification");
    }

    private boolean setServerRequestXml(HttpPost httpPost) {
        httpPost.setHeader("Content-Type", "text/xml");
        // The XML is regenerated on every attempt from the stored username and password and kept
        // on the request.
        mProvisioningRequest.requestXml =
                ProvisioningUtils.generateProvRequestXml(mController,
                        mProvisioningRequest.username,
                        mProvisioningRequest.password,
                        null,
                        ProvisioningUtils.EProvType.LOGIN);

        try {
            StringEntity entity = new StringEntity(mProvisioningRequest.requestXml);
            entity.setContentType("text/xml");
            httpPost.setEntity(entity);
            return true;
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Error while setting entity", e);
            return false;
        }
    }

    private void setProvisioningServerHttpAuthHeaders(HttpPost post) {
        final String key = "Authorization";
        if (mSettings.getBool(ESetting.ProvisioningServHttpAuth)) {
            post.setHeader("Cookie", "SMCHALLENGE=YES");
            // The header value is "Basic " plus the Base64 of "username:password" without line
            // wrapping; for example, user "a" with password "b" gives "Basic YTpi".
            post.setHeader(key, "Basic "
                    + Base64.encodeToString((mProvisioningRequest.username + ":" + mProvisioningRequest.password).getBytes(), Base64.NO_WRAP));
        }
    }

    private void setTimeoutForClient(HttpClient c, int millis) {
        c.getParams().setParameter("http.socket.timeout", millis);
        c.getParams().setParameter("http.connection.timeout", millis);
    }

    /**
     * Execute HTTPPost request and handles server responses.
     *
     * @return URL for the next attempt, "retry" to repeat the current one, or {@code null} to stop
     */
    private String handleResponse(HttpClient httpClient, HttpPost httpPost) {
        try {
            HttpResponse response = httpClient.execute(httpPost);
            // The code and time are recorded before branching, so even a retried or failed status
            // stays visible to queryProvisioningServer.
            mProvisioningRequest.httpResponseCode = response.getStatusLine().getStatusCode();
            mProvisioningRequest.provisioningResponseTime = System.currentTimeMillis();

            if (mProvisioningRequest.httpResponseCode == 200) {
                Log.d(LOG_TAG, "[Provisioning Response]: " + mProvisioningRequest.serverUrl);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                mProvisioningRequest.responseData = parseInputFromServer(reader);
                // A 200 response ends the loop once its body has been stored in responseData.
                return null;
            } else if (isRedirection()) {
                // A 3xx response without a Location header stops all attempts.
                if (response.getFirstHeader("Location") == null) {
                    return null;
                }
                String url = response.getFirstHeader("Location").getValue();
                Log.d(LOG_TAG, "Got redirection to " + url);
                return url;
            } else if (isFatalResponse()) {
                return "retry";
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error while processing response", e);
            return "retry";
        } finally {
            // Runs on every outcome, because each attempt creates its own client and nothing
            // reuses it.
            httpClient.getConnectionManager().shutdown();
        }
    }

    private boolean isRedirection() {
        return (mProvisioningRequest.httpResponseCode >= 300 && mProvisioningRequest.httpResponseCode < 400);
    }

    /**
     * Only 404, 408 and 503 count here; any other 4xx or 5xx status stops the attempts.
     */
    private boolean isFatalResponse() {
        return ( mProvisioningRequest.httpResponseCode >= 400 &&
                (mProvisioningRequest.httpResponseCode == 404 ||
                        mProvisioningRequest.httpResponseCode == 408 ||
                        mProvisioningRequest.httpResponseCode == 503));
    }

    /**
     * The returned body has every run of four spaces turned into a tab and a newline after each
     * line. The logged copy has passwords hidden and is split into chunks.
     */
    private String parseInputFromServer(BufferedReader response) throws IOException {
        StringBuilder sbLines = new StringBuilder();

        // this is used to log data line by line and still provide aligned strings
        StringBuilder sbToLog = new StringBuilder(4000);
        String line;
        while ((line = response.readLine()) != null) {
            // four spaces are turned into a tab
            line = line.replaceAll("    ", "\t");
            sbLines.append(line).append("\n");

            line = ProvisioningUtils.hidePasswordsForLogs(line);

            // A chunk is flushed before a line would push it past 4000 characters, but the newline
            // is not counted. For example, 3980 + 20 is not over the limit, so the chunk grows to
            // 4001. A single line longer than 4000 still goes into an empty chunk whole.
            if (sbToLog.length() > 0 && sbToLog.length() + line.length() > 4000) {
                dumpToLog(sbToLog);
                sbToLog = new StringBuilder(4000);
            }
            sbToLog.append(line).append("\n");
        }
        response.close();
        if (sbToLog.length() > 0) {
            dumpToLog(sbToLog);
        }
        return sbLines.toString();
    }

    private void dumpToLog(StringBuilder sbToLog) {
        String text = sbToLog.toString();
        // Each chunk is kept on the request as well as logged, so responseDataLog holds the whole
        // masked body in order.
        mProvisioningRequest.responseDataLog.add(text);
        Log.d(LOG_TAG, text);
    }
}
