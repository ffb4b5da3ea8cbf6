/*
 * Downloads an image from a URL into a Bitmap, following at most one 301/302/303 redirect, and
 * builds contact keys of the form "account|name". Failures produce null plus a log entry instead
 * of an exception.
 */
package com.lanvino.common.util.genband;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GenbandUtils {

	private static String TAG = "GenbandUtils";
	private static String LESS_THAN = "<";
	private static String GREATER_THAN = ">";

	/**
	 * Returns null for an empty or null link, for any exception during connect or read, and when
	 * BitmapFactory cannot decode the stream.
	 */
	public static Bitmap getBitmapFromURLv2(String link) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(link)) {
			HttpURLConnection connUrl = null;
			BufferedInputStream in = null;
			try {
				connUrl = (HttpURLConnection) new URL(link).openConnection();

				int responseCode = connUrl.getResponseCode();
				boolean redirect = (responseCode != HttpURLConnection.HTTP_OK)
						&& (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
						|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
						|| responseCode == HttpURLConnection.HTTP_SEE_OTHER);

				if (redirect) {
					String newUrl = connUrl.getHeaderField("Location"); //get new redirect url
					// The first connection is released here because the finally block only
					// disconnects whatever connUrl refers to at the end.
					connUrl.disconnect();
					connUrl = (HttpURLConnection) new URL(newUrl).openConnection();
					Log.d(TAG, "Redirect to URL : " + newUrl);
				}

				in = new BufferedInputStream(connUrl.getInputStream());
				// The stream is decoded from the redirected connection when a redirect occurred,
				// otherwise from the original one.
				bitmap = BitmapFactory.decodeStream(in);

			} catch (Exception e) {
				Log.d(TAG, "Could not get photo from URL: " + link + " e: " + e);
				bitmap = null;
			} finally {
				// Closes the stream before the connection, ignoring close errors so they cannot
				// replace the result already computed.
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
				if (connUrl != null) {
					connUrl.disconnect();
				}
			}
		}
		return bitmap;
	}

	public static String getFriendKey(GenbandContactDataObject gContactDo){
		if(gContactDo == null){
			Log.e("GenbandUtils","getFriendKey error - gContactDo is null");
			return null;
		}

		// Null or empty account id or name makes the two-argument overload return null.
		return getFriendKey(gContactDo.getAccountId(), gContactDo.getName());
	}

	public static String getFriendKey(String account, String name){
		String key = null;

		if(TextUtils.isEmpty(account) || TextUtils.isEmpty(name)){
			Log.e("GenbandUtils","getFriendKey error - acc="+account+", nickname="+name);
			return null;
		}
		// For example account "acct1" and name "Bob" give "acct1|Bob".
		key = String.format("%s|%s",
				account, name);

		return key;
	}
}
