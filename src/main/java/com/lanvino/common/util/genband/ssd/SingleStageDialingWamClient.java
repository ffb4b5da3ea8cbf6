package com.lanvino.common.util.genband.ssd;

import android.net.Uri;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single-stage dialing: asks the Genband WAM server, for the user's mobile number and realm, for
 * an IMRN that routes a native cellular call to the recipient. The request is an authenticated
 * form POST; the IMRN is the answer's "imrn" element, or its whole text. Blocking: callers run it
 * off the main thread.
 */
public class SingleStageDialingWamClient {
	private static final String TAG = "SingleStageDialingWamClient";
	private static final int TIMEOUT = 15000;
	private static final Pattern IMRN = Pattern.compile("<imrn>\\s*([^<\\s]+)\\s*</imrn>", Pattern.CASE_INSENSITIVE);

	public static void placeCall(String username, String password, String wamUrl, String imrnRealm, String mobileDn,
			String recipientAddress, String userAgent, boolean ignoreCertVerify, ImrnResponseDO response) throws GenbandException {
		if (wamUrl == null || wamUrl.length() == 0)
			throw new GenbandException("No WAM server for " + username);
		String body = "realm=" + Uri.encode(imrnRealm) + "&mobileDn=" + Uri.encode(mobileDn)
				+ "&recipient=" + Uri.encode(recipientAddress);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(wamUrl).openConnection();
			BriaSslCertValidationManager.setCertValidation(connection, ignoreCertVerify);
			connection = HttpBasicUtility.handleHttpAuthentication(connection, username, password, "POST", TIMEOUT,
					userAgent, true, true, body);
			int code = connection.getResponseCode();
			response.setHttpStatusCode(code);
			if (code / 100 != 2)
				throw new GenbandException("WAM request failed: HTTP " + code);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			String answer = out.toString("UTF-8").trim();
			Matcher m = IMRN.matcher(answer);
			String imrn = m.find() ? m.group(1) : answer;
			if (imrn.length() == 0)
				throw new GenbandException("WAM answer holds no IMRN");
			Log.d(TAG, "IMRN " + imrn + " for " + recipientAddress);
			response.setImrn(imrn);
		} catch (IOException e) {
			throw new GenbandException(e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
