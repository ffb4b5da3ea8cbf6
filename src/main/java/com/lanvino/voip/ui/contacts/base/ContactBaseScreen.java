package com.lanvino.voip.ui.contacts.base;

import android.widget.BaseAdapter;
import android.widget.EditText;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;

/**
 * Base of the contact screens: holds the contact and buddy UI controllers and hears of account
 * changes once a screen attaches itself to the accounts UI controller. A screen with a search field
 * returns it from getSearchBox.
 */
public abstract class ContactBaseScreen extends BaseScreen implements IAccountsUiCtrlObserver {

	/** Kept from the construction on, so that a screen that has just left can still use them. */
	private final IContactsUICtrlEvents mContactUICtrl;
	private final IBuddyUICtrlEvents mBuddyUICtrl;

	public ContactBaseScreen(MainActivity activity) {
		super(activity);
		mContactUICtrl = activity.getUIController().getContactsUICBase().getUICtrlEvents();
		mBuddyUICtrl = activity.getUIController().getBuddyUICBase().getUICtrlEvents();
	}

	protected IContactsUICtrlEvents getContactUICtrl() {
		return mContactUICtrl;
	}

	protected IBuddyUICtrlEvents getBuddyUICtrl() {
		return mBuddyUICtrl;
	}

	/**
	 * @return the screen's search field, or null when it has none
	 */
	public EditText getSearchBox() {
		return null;
	}

	protected abstract void searchContacts(CharSequence query);

	protected abstract BaseAdapter getCurrentAdapter();
}
