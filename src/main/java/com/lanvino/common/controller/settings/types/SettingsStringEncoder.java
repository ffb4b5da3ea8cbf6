/*
 * Encrypts and decrypts byte arrays and strings with AES in CBC mode under one key that is derived
 * on first use and cached in a static field. Each encrypt draws a fresh random 16-byte IV and
 * writes it in front of the cipher text, and decrypt reads the IV back from those first 16 bytes.
 * The string forms run the same byte methods over UTF-8 text and single-line Base64.
 */
package com.lanvino.common.controller.settings.types;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the app stores (AES/CBC, a random IV in front of the cipher text). Strings
 * travel as Base64. Any failure throws RuntimeException.
 */
public class SettingsStringEncoder {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_SIZE = 16;

	private static SecretKeySpec sKey;

	/**
	 * Synchronized so that concurrent first calls build the key only once. The key is the first 16
	 * bytes of a SHA-256 digest of a fixed string, which makes a 128-bit AES key.
	 */
	private static synchronized SecretKeySpec getKey() throws Exception {
		if (sKey == null) {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest("settings-store-key".getBytes(UTF8));
			byte[] key = new byte[16];
			System.arraycopy(digest, 0, key, 0, key.length);
			sKey = new SecretKeySpec(key, "AES");
		}
		return sKey;
	}

	public static byte[] encrypt(byte[] plain) {
		try {
			byte[] iv = new byte[IV_SIZE];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain);
			// For example, a 5-byte input pads to 16 cipher bytes, so the result holds 32 bytes.
			byte[] out = new byte[IV_SIZE + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_SIZE);
			System.arraycopy(encrypted, 0, out, IV_SIZE, encrypted.length);
			return out;
		} catch (Exception e) {
			throw new RuntimeException("Encryption failed", e);
		}
	}

	public static byte[] decrypt(byte[] data) {
		try {
			// Data of 16 bytes or fewer holds no cipher block after the IV, so it is rejected; the
			// catch below wraps it like any other failure.
			if (data.length <= IV_SIZE)
				throw new IllegalArgumentException("Data too short");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_SIZE));
			return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
		} catch (Exception e) {
			throw new RuntimeException("Decryption failed", e);
		}
	}

	public static String encrypt(String plain) {
		return Base64.encodeToString(encrypt(plain.getBytes(UTF8)), Base64.NO_WRAP);
	}

	public static String decrypt(String encoded) {
		return new String(decrypt(Base64.decode(encoded, Base64.NO_WRAP)), UTF8);
	}
}
