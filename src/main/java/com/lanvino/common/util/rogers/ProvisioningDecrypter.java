package com.lanvino.common.util.rogers;

import android.util.Base64;

import com.lanvino.common.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a provisioning response sent encrypted for one user (FeatureProvisioningDecryption).
 * The body is Base64 of a 16-byte IV followed by the AES-128/CBC/PKCS5 cipher text; the key is
 * the first 16 bytes of the SHA-256 digest of the user name (UTF-8).
 */
public class ProvisioningDecrypter {

	private static final String TAG = "ProvisioningDecrypter";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int IV_SIZE = 16;

	/**
	 * Returns the plain response, or the data unchanged when it is not an encrypted body for this
	 * user, so that the parser reports what it received.
	 */
	public static String decrypt(String aData, String aUsername) {
		if (aData == null || aUsername == null) {
			return aData;
		}
		try {
			byte[] body = Base64.decode(aData.trim(), Base64.DEFAULT);
			if (body.length <= IV_SIZE) {
				throw new IllegalArgumentException("body too short");
			}
			byte[] key = new byte[16];
			System.arraycopy(MessageDigest.getInstance("SHA-256").digest(aUsername.getBytes(UTF8)), 0, key, 0, key.length);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(body, 0, IV_SIZE));
			return new String(cipher.doFinal(body, IV_SIZE, body.length - IV_SIZE), UTF8);
		} catch (Exception e) {
			Log.e(TAG, "decrypt - response is not encrypted for this user: " + e.getMessage());
			return aData;
		}
	}
}
