package com.lanvino.common.util.genband.click2call;

import android.net.Uri;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Click to call: asks the Genband SOPI server to call the user's mobile number and connect it to
 * the recipient. The request is an authenticated form POST; any 2xx answer means the server took
 * it. Blocking: callers run it off the main thread.
 */
public class Click2CallSopiClient {
	private static final String TAG = "Click2CallSopiClient";
	private static final int TIMEOUT = 15000;

	public static void placeCall(String username, String password, String sopiServer, String mobileDn,
			String recipientAddress, String userAgent, boolean ignoreCertVerify) throws GenbandException {
		if (sopiServer == null || sopiServer.length() == 0)
			throw new GenbandException("No SOPI server for " + username);
		String body = "callingParty=" + Uri.encode(mobileDn) + "&calledParty=" + Uri.encode(recipientAddress);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(sopiServer).openConnection();
			BriaSslCertValidationManager.setCertValidation(connection, ignoreCertVerify);
			connection = HttpBasicUtility.handleHttpAuthentication(connection, username, password, "POST", TIMEOUT,
					userAgent, true, true, body);
			int code = connection.getResponseCode();
			if (code / 100 != 2)
				throw new GenbandException("Click to call failed: HTTP " + code + " " + connection.getResponseMessage());
			Log.d(TAG, "click to call " + mobileDn + " -> " + recipientAddress + " accepted");
		} catch (IOException e) {
			throw new GenbandException(e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
