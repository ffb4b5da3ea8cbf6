/*
 * Sends one presence authorization decision through the SIP stack's Genband SOPI API: each public
 * method picks a target list and calls sendRequest, which checks server and phone, builds client
 * settings, creates a client, makes the matching add-user call and destroys the client. A missing
 * server, no running stack or a zero request id becomes a GenbandException.
 */
package com.lanvino.common.util.genband.pwa;

import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.rendator.sdk.SipGenbandSopiApi;
import com.rendator.sdk.SipPhone;
import com.rendator.sdk.pb.Genbandsopi;

/**
 * Answers a Genband presence (watcher) authorization request through the SOPI service: the
 * requesting user is put on the authorized, banned or polite-blocked list of the account. Each
 * request uses its own short-lived SOPI client.
 */
public class PresenceAuthorizationSopiClient {

	private static final String TAG = "PresenceAuthorizationSopiClient";

	private enum EUserList { Authorized, Banned, PoliteBlocked }

	public static void addAuthorizedUserRequest(String username, String password, String server, String uri,
			String userAgent, boolean ignoreCertVerify) throws GenbandException {
		sendRequest(EUserList.Authorized, username, password, server, uri, userAgent, ignoreCertVerify);
	}

	public static void addBannedUserRequest(String username, String password, String server, String uri,
			String userAgent, boolean ignoreCertVerify) throws GenbandException {
		sendRequest(EUserList.Banned, username, password, server, uri, userAgent, ignoreCertVerify);
	}

	public static void addPoliteBlockedUserRequest(String username, String password, String server, String uri,
			String userAgent, boolean ignoreCertVerify) throws GenbandException {
		sendRequest(EUserList.PoliteBlocked, username, password, server, uri, userAgent, ignoreCertVerify);
	}

	private static void sendRequest(EUserList list, String username, String password, String server, String uri,
			String userAgent, boolean ignoreCertVerify) throws GenbandException {
		if (server == null || server.length() == 0) {
			throw new GenbandException("No SOPI server for " + username);
		}
		// The SOPI API is obtained from the running SIP phone, so without one nothing is sent.
		SipPhone phone = PhoneHolder.get();
		if (phone == null) {
			throw new GenbandException("SIP stack is not running");
		}
		SipGenbandSopiApi api = SipGenbandSopiApi.get(phone);
		Genbandsopi.GenbandSopiClientSettings settings = new Genbandsopi.GenbandSopiClientSettings();
		settings.setUsername(username);
		settings.setPassword(password);
		settings.setServerUrl(server);
		if (userAgent != null) {
			settings.setUserAgent(userAgent);
		}
		settings.ignoreCertValidation(ignoreCertVerify);

		// The returned int identifies this client in the add-user call and in destroy.
		int client = api.createClient(settings);
		try {
			int request;
			switch (list) {
			case Authorized:
				request = api.AddAuthorizedUser(client, uri);
				break;
			case Banned:
				request = api.AddBannedUser(client, uri);
				break;
			// Only PoliteBlocked reaches default, since the enum has three constants and the other
			// two have their own cases.
			default:
				request = api.AddPoliteBlockedUser(client, uri);
				break;
			}
			// A request id of 0 is treated as refusal, giving e.g. "Banned user request for sip:x
			// was refused".
			if (request == 0) {
				throw new GenbandException(list + " user request for " + uri + " was refused");
			}
			Log.d(TAG, list + " user request sent for " + uri);
		} finally {
			// Runs after success, refusal or an exception from the add call, so no client outlives
			// its request.
			api.destroy(client);
		}
	}
}
