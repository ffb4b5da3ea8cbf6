package com.lanvino.common.controller.contact.local.provider;

import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Contacts;

/**
 * The query of the contact list: the device's contacts that have a name, the contact id in the
 * first column.
 */
public final class ContactsQuery {

	/** Whether the provider has the Honeycomb columns (sort keys, primary display name). */
	public static final boolean HAS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	public static final Uri CONTENT_URI = Contacts.CONTENT_URI;

	/** Contacts matching the text appended as the last path segment. */
	public static final Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

	private static final String DISPLAY_NAME = HAS_HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME;

	public static final String SELECTION = DISPLAY_NAME + "<>''";

	public static final String[] PROJECTION = {
			Contacts._ID,
			Contacts.LOOKUP_KEY,
			DISPLAY_NAME,
			Contacts.PHOTO_THUMBNAIL_URI,
	};

	private ContactsQuery() {
	}
}
