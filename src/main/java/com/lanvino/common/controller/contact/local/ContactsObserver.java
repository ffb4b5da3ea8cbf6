package com.lanvino.common.controller.contact.local;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the device's contacts and tells its listeners, on the main thread, when they change.
 */
public class ContactsObserver extends ContentObserver {

	/** Told of every change of the device's contacts. */
	public interface ContactsChangeListener {
		void onContactsChange();
	}

	private final List<ContactsChangeListener> mListeners = new ArrayList<ContactsChangeListener>();

	public ContactsObserver(Context context) {
		super(new Handler(Looper.getMainLooper()));
		context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
	}

	public void addContactsChangeListener(ContactsChangeListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void onChange(boolean selfChange) {
		for (ContactsChangeListener listener : new ArrayList<ContactsChangeListener>(mListeners))
			listener.onContactsChange();
	}
}
