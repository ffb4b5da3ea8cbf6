/*
 * Loads the photo for one call head on a background thread and then asks the overlay service to
 * redraw. The constructor takes the call-head, contacts and settings event objects from the
 * controller and posts an update at once, so the head is drawn before its image is ready.
 * doInBackground then looks up the contact by the call's remote address, picks an image, stores it
 * on the head and posts a second update with the same update info. Both updates run on the
 * handler's thread.
 */
package com.lanvino.common.controller.callhead;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

public class CallHeadImageLoader extends AsyncTask<Void, Void, Void> {

	private static final String LOG_TAG = CallHeadImageLoader.class.getSimpleName();

	private Handler mHandler;
	private CallHeadsUpdateInfo mWrapper;
	private CallHeadData mHead;
	
	private ICallHeadCtrlActions mCallHeadC;
	private IContactsCtrlEvents mContactsC;
	private ISettingsCtrlActions mSettingsC;



	public CallHeadImageLoader(CallHeadData head, CallHeadsUpdateInfo wrapper, IController controller, Handler handler) {
		mHead = head;
		mHandler = handler;
		mWrapper = wrapper;

		mCallHeadC = (ICallHeadCtrlActions) controller.getCallHeadCtrl().getEvents();
		mContactsC = (IContactsCtrlEvents) controller.getContactsCtrl().getEvents();
		mSettingsC = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
		
		// This first update draws the head with whatever image it already holds;
		// CallHeadService.get() returns null before the service's onCreate has run or after its
		// onDestroy.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				CallHeadService.get().update(mCallHeadC, mWrapper);
			}
		});
	}


	@Override
	protected Void doInBackground(Void... params) {
		// Without READ_CONTACTS the lookup is skipped and the head keeps its current image, but
		// the second update below still runs.
		if (PermissionHandler.checkPermission(Utils.getContext(), Manifest.permission.READ_CONTACTS)) {
			ContactFullInfo contact = getContact(mHead.getCallData());
			if (contact == null) {
				contact = new ContactFullInfo();
			}
			Bitmap image = null;
			// An OutOfMemoryError while reading a bitmap is caught so the task still posts its
			// update; the head then gets a null image, which the service swaps for its default
			// picture.
			try {
				image = getImage(contact, mHead.getCallData());
			} catch (OutOfMemoryError e) {
				Log.e(LOG_TAG, "Out of memory! ", e);
			}
			
			mHead.setImage(image);
		}
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				CallHeadService.get().update(mCallHeadC, mWrapper);
			}
		});
		return null;
	}

	/**
	 * The remote URI is passed through sanitizeNumber, cut before '@', and stripped of a leading
	 * "sip:". The bare user part is tried first; if that gives -1, the user part joined with "@"
	 * and the remote domain is tried. The result is null when neither finds a contact.
	 */
	private ContactFullInfo getContact(CallData head) {
		String lookupRemoteUri = Validator.sanitizeNumber(head.getRemoteUri());
		lookupRemoteUri = Utils.getPartBeforeAtSign(lookupRemoteUri);
		if (lookupRemoteUri.startsWith("sip:"))
			lookupRemoteUri = lookupRemoteUri.replaceFirst("sip:", "");

		int id = mContactsC.getContactID(lookupRemoteUri);
		if (id == -1)
			id = mContactsC.getContactID(lookupRemoteUri + "@" + head.getRemoteDomain());
		ContactFullInfo result = (id > -1) ? new ContactFullInfo(mContactsC.getContactById(id)) : null;
		return result;
	}

	/**
	 * Returns null when the ContactImage setting is off. Otherwise it tries the large photo, then
	 * the cached photo, then the full photo only if the contact reports having one. With still no
	 * image, the call's remote photo is used; with an image found, a non-null call photo replaces
	 * it.
	 */
	private Bitmap getImage(ContactFullInfo contact, CallData callH) throws OutOfMemoryError {
		Bitmap image = null;
		if (contact != null && callH != null && mSettingsC.getBool(ESetting.ContactImage)) {
			image = contact.getLargePhoto();
			if (image == null) {
				image = contact.getCachedPhoto();
				if (image == null && contact.getHasPhoto())
					image = contact.getPhoto();
			}
			if (image == null && callH.getRemotePhoto() != null)
				image = callH.getRemotePhoto();
			else if (callH.getPhoto() != null)
				image = callH.getPhoto();
		}
		return image;
	}

}
