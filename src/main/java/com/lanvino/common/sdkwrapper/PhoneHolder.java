package com.lanvino.common.sdkwrapper;

import android.content.Context;

import com.lanvino.common.util.Log;
import com.rendator.sdk.SipPhone;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.handler.SipPhoneHandler;

/**
 * Holds the one SDK phone of the application. init creates it (again after it was ended) with its
 * handler; get returns it, or null before init.
 */
public class PhoneHolder {

	private static final String LOG_TAG = PhoneHolder.class.getSimpleName();

	private static SipPhone sPhone;

	public static synchronized void init(Context context, SipPhoneHandler handler) throws StackInitException {
		try {
			sPhone = SipPhoneAndroid.create(context);
		} catch (RuntimeException e) {
			throw new StackInitException("Unable to create the SIP phone", e);
		} catch (UnsatisfiedLinkError e) {
			throw new StackInitException("Unable to load the SIP stack", e);
		}
		sPhone.addHandler(handler);
		Log.d(LOG_TAG, "Phone created, handle " + sPhone.handle());
	}

	public static synchronized SipPhone get() {
		return sPhone;
	}
}
