package com.lanvino.common.util.genband;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the photos fetched for personal address book contacts, keyed by friend key
 * (account|name), so that a reloaded address book shows them without fetching again. An entry
 * is used only while the contact's photo URL is unchanged.
 */
public class PabAvatarCache {

	private static class Avatar {
		final String photoUrl;
		final Bitmap bitmap;

		Avatar(String photoUrl, Bitmap bitmap) {
			this.photoUrl = photoUrl;
			this.bitmap = bitmap;
		}
	}

	private static final ConcurrentHashMap<String, Avatar> sCache = new ConcurrentHashMap<String, Avatar>();

	/**
	 * Stores the contact's loaded photo; a contact without a key or a photo is not stored.
	 */
	public static void savePabAvatar2Cache(GenbandContactDataObject aContact) {
		String key = GenbandUtils.getFriendKey(aContact);
		Bitmap bitmap = aContact == null ? null : aContact.getLoadedPhotoBitmap();
		if (key != null && bitmap != null) {
			sCache.put(key, new Avatar(aContact.getPhotoURL(), bitmap));
		}
	}

	/**
	 * Gives the contact its cached photo when one was stored for the same photo URL.
	 */
	public static void loadAvatarFromCache(GenbandContactDataObject aContact) {
		String key = GenbandUtils.getFriendKey(aContact);
		if (key == null) {
			return;
		}
		Avatar avatar = sCache.get(key);
		if (avatar != null && TextUtils.equals(avatar.photoUrl, aContact.getPhotoURL())) {
			aContact.setPhotoBitmap(avatar.bitmap);
		}
	}

	/**
	 * Drops the photos of contacts that are no longer in the address book (keyed by friend key).
	 */
	public static void removeRedundantFromCache(Map<String, GenbandContactDataObject> aContacts) {
		sCache.keySet().retainAll(aContacts.keySet());
	}

	public static void clearCache() {
		sCache.clear();
	}
}
