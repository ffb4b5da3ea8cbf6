package com.lanvino.voip.controller.observer;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Registered by the service on the device's contacts; each change is handed to the contacts UI
 * controller, which reloads and sorts the list again.
 */
public class ContactObserver extends ContentObserver
{
	private static final String TAG = ContactObserver.class.getSimpleName();

	private IUIController mUiController;

	public ContactObserver(IUIController uiController)
	{
		super(new Handler(Looper.getMainLooper()));
		mUiController = uiController;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		Log.d(TAG, "onChange(), selfChange=" + selfChange);
		mUiController.getContactsUICBase().getUICtrlEvents().resortList();
	}
}
