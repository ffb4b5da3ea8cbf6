/*
 * Sends XSI-Actions requests for one user. xsiUrl builds the address from the server setting, the
 * user id and a resource. request runs it with HTTP authentication and returns the body as text,
 * and the public methods either return that text, parse it with XsiParser or ignore it. Every
 * failure, from a missing server to a non-2xx answer or an I/O error, reaches the caller as
 * BroadWorksException.
 */
package com.lanvino.common.util.broadworks;

import android.net.Uri;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.xml.XsiParser;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the BroadWorks XSI-Actions server of the user user@domain, with HTTP authentication.
 * Each call is blocking: callers run it off the main thread.
 */
public class BroadWorksConnectionManager {
	private static final String TAG = "BroadWorksConnectionManager";
	private static final String XSI_ACTIONS_PATH = "/com.broadsoft.xsi-actions/v2.0/user/";
	private static final int TIMEOUT = 15000;

	public static Enterprise loadEnterprise(String user, String domain, String password, String server) throws BroadWorksException {
		String xml = request("GET", xsiUrl(user, domain, server, "directories/Enterprise"), user, domain, password);
		try {
			// Request errors propagate as they are; only parse failures are wrapped, with a
			// message that names the document.
			return XsiParser.parseEnterprise(xml);
		} catch (Exception e) {
			throw new BroadWorksException("Invalid enterprise directory: " + e.getMessage());
		}
	}

	public static CallLogs loadCallLogs(String user, String domain, String password, String server) throws BroadWorksException {
		String xml = request("GET", xsiUrl(user, domain, server, "directories/CallLogs"), user, domain, password);
		try {
			return XsiParser.parseCallLogs(xml);
		} catch (Exception e) {
			throw new BroadWorksException("Invalid call logs: " + e.getMessage());
		}
	}

	/** Deletes the call logs under aLogPath: "" for all, "Missed", or a list and an entry's id such as "Placed/12". */
	public static void deleteCallLogs(String user, String domain, String password, String server, String aLogPath) throws BroadWorksException {
		// An empty path targets the whole CallLogs resource, with no trailing slash; otherwise the
		// path is appended as given, unencoded.
		request("DELETE", xsiUrl(user, domain, server, "directories/CallLogs" + (aLogPath.length() > 0 ? "/" + aLogPath : "")), user, domain, password);
	}

	/** Click to dial: the server rings the user's own device, then connects it to the address. */
	public static void callNumber(String user, String domain, String password, String server, String address) throws BroadWorksException {
		// The address is percent-encoded for the query, so "+1 555" is sent as "%2B1%20555".
		request("POST", xsiUrl(user, domain, server, "calls/new") + "?address=" + Uri.encode(address), user, domain, password);
	}

	/** The XSI document of the user's service aService, such as "DoNotDisturb". */
	public static String loadService(String user, String domain, String password, String server, String aService) throws BroadWorksException {
		return request("GET", xsiUrl(user, domain, server, "services/" + aService), user, domain, password);
	}

	/** Replaces the user's settings of the service aService with the XSI document aXml. */
	public static void saveService(String user, String domain, String password, String server, String aService, String aXml) throws BroadWorksException {
		request("PUT", xsiUrl(user, domain, server, "services/" + aService), user, domain, password, aXml);
	}

	private static String userId(String user, String domain) {
		// A user that already holds an '@' is taken as a full id; otherwise "u" and "d" give
		// "u@d".
		return user.contains("@") ? user : user + "@" + domain;
	}

	private static String xsiUrl(String user, String domain, String server, String resource) throws BroadWorksException {
		if (server == null || server.trim().length() == 0)
			throw new BroadWorksException("No BroadWorks XSI server defined.");
		String base = server.trim();
		if (!base.contains("://"))
			base = "https://" + base;
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base + XSI_ACTIONS_PATH + Uri.encode(userId(user, domain), "@") + "/" + resource;
	}

	private static String request(String method, String url, String user, String domain, String password) throws BroadWorksException {
		return request(method, url, user, domain, password, null);
	}

	private static String request(String method, String url, String user, String domain, String password, String body) throws BroadWorksException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			BriaSslCertValidationManager.setVerifyHttpsCert(connection);
			// The connection returned by the helper is the one used from here on.
			connection = HttpBasicUtility.handleHttpAuthentication(connection, userId(user, domain), password, method,
					TIMEOUT, null, true, body != null, body);
			int code = connection.getResponseCode();
			// Any status outside 200–299 is logged and thrown with its code and reason. This
			// exception is not an IOException, so it passes the catch below unchanged.
			if (code / 100 != 2) {
				Log.w(TAG, method + " " + url + " answered " + code);
				throw new BroadWorksException("HTTP " + code + " " + connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			// The whole body is buffered and decoded as UTF-8; an empty body gives "".
			return out.toString("UTF-8");
		} catch (java.io.IOException e) {
			throw new BroadWorksException(e.getMessage());
		} finally {
			// Runs on success and on every exception, so each request releases its connection.
			if (connection != null)
				connection.disconnect();
		}
	}
}
