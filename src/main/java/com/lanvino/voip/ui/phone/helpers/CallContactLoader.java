package com.lanvino.voip.ui.phone.helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;

/**
 * Looks up, off the main thread, the local contact of a call's remote party and its picture, and
 * reports them to the call screen on the main thread. A cancelled lookup reports only onGiveUp.
 */
public class CallContactLoader extends AsyncTask<Void, Void, ContactFullInfo> {

	private static final String TAG = CallContactLoader.class.getSimpleName();

	public interface CallContactListener {
		void onGiveUp(CallData call);

		void onContactNameUpdated(CallData call, String contactName);

		void onContactFound(CallData call, ContactFullInfo contactInfo);

		void onContactNotFound(CallData call);

		void onAvatarLoaded(CallData call, Bitmap avatar);
	}

	private final CallData mCall;
	private final CallContactListener mListener;
	private Bitmap mAvatar;

	public CallContactLoader(CallData call, CallContactListener listener) {
		mCall = call;
		mListener = listener;
	}

	@Override
	protected ContactFullInfo doInBackground(Void... params) {
		ContactFullInfo contact = null;
		IContactsCtrlEvents contacts = Controllers.get().contacts;
		// The user part first ("alice"), then the whole address ("alice@example.com").
		int id = contacts.getContactID(mCall.getRemoteUser());
		if (id < 0) {
			id = contacts.getContactID(mCall.getRemoteUserWithDomain());
		}
		if (id >= 0 && !isCancelled()) {
			contact = new ContactFullInfo(contacts.getContactById(id));
			try {
				mAvatar = contact.getLargePhoto();
				if (mAvatar == null) {
					mAvatar = contact.getCachedPhoto();
				}
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Out of memory loading the contact picture", e);
			}
		}
		// The picture the call brought (buddy, directory) when the contact has none.
		if (mAvatar == null) {
			mAvatar = mCall.getPhoto() != null ? mCall.getPhoto() : mCall.getRemotePhoto();
		}
		return contact;
	}

	@Override
	protected void onPostExecute(ContactFullInfo contact) {
		String name;
		if (contact != null) {
			mListener.onContactFound(mCall, contact);
			name = contact.getDisplayNameForUI();
		} else {
			mListener.onContactNotFound(mCall);
			name = mCall.getCallDisplayString(Controllers.get().settings.getBool(ESetting.ShowUriDomain));
		}
		mListener.onContactNameUpdated(mCall, name);
		mListener.onAvatarLoaded(mCall, mAvatar);
	}

	@Override
	protected void onCancelled() {
		mListener.onGiveUp(mCall);
	}
}
