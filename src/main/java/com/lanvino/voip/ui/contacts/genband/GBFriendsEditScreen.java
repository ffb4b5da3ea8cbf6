/*
 * Fills a form from the contact set for the screens and saves it as a Genband personal address
 * book entry. onCreate chooses the mode. A GENBAND_FRIEND with a non-empty raw key is looked up by
 * nickname, and a hit goes into mExisting and fills the form. Anything else only prefills the
 * form, and saving then adds a new entry. save reads the trimmed fields and refuses an entry with
 * no name. It then modifies or adds through the controller and shows the friends filter of the
 * unified contacts screen; cancel and Back go back instead.
 */
package com.lanvino.voip.ui.contacts.genband;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter;
import com.lanvino.voip.ui.custom.CustomToast;
import com.good.gd.R;

/**
 * Adds or edits a Genband friend (personal address book entry). The contact set for the screens
 * is either a friend, whose entry is modified, or another contact (a directory entry, a new empty
 * one) that prefills a new entry. After saving, the friends list is shown.
 */
public class GBFriendsEditScreen extends BaseScreen implements View.OnClickListener {

	/**
	 * This is null when adding and is set only by the lookup in onCreate. save uses its nickname
	 * as the key of the entry to modify and copies its account id.
	 */
	private GenbandContactDataObject mExisting;

	public GBFriendsEditScreen(MainActivity activity) {
		super(activity);
		getScreenLayout().findViewById(R.id.gb_friends_edit_save).setOnClickListener(this);
		getScreenLayout().findViewById(R.id.gb_friends_edit_cancel).setOnClickListener(this);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.gb_friends_edit_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eEditGBFriendScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	private EditText getField(int id) {
		return (EditText) getScreenLayout().findViewById(id);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		ContactFullInfo contact = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getContactForScreens();
		// A missing contact is replaced by a new ContactFullInfo, so the prefill branch below runs
		// on it instead of failing on null.
		if (contact == null)
			contact = new ContactFullInfo();
		// The raw key is used as the nickname for the lookup. A friend whose lookup returns null
		// falls through to the prefill branch and is saved as a new entry.
		if (contact.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND && !TextUtils.isEmpty(contact.getRawKey()))
			mExisting = Controllers.get().genbandContact.getContactByNickname(contact.getRawKey(), contact.getAccountId());

		if (mExisting != null) {
			getField(R.id.gb_friends_edit_nickname).setText(mExisting.getName());
			getField(R.id.gb_friends_edit_first_name).setText(mExisting.getFirstName());
			getField(R.id.gb_friends_edit_last_name).setText(mExisting.getLastName());
			getField(R.id.gb_friends_edit_address).setText(mExisting.getPrimaryContact());
			getField(R.id.gb_friends_edit_business).setText(mExisting.getBusinessPhoneNumber());
			getField(R.id.gb_friends_edit_mobile).setText(mExisting.getMobile());
			getField(R.id.gb_friends_edit_home).setText(mExisting.getHomePhoneNumber());
			getField(R.id.gb_friends_edit_email).setText(mExisting.getEmailAddress());
		} else {
			getField(R.id.gb_friends_edit_first_name).setText(contact.getFirstName());
			getField(R.id.gb_friends_edit_last_name).setText(contact.getLastName());
			String address = contact.getSipAddress();
			// The SIP address takes priority. Only when it is empty does the first softphone
			// number fill the address field; with no SIP address and softphones "100" and "200",
			// the field gets "100".
			if (TextUtils.isEmpty(address) && !contact.getSoftphones().isEmpty())
				address = contact.getSoftphones().get(0).getNumber();
			getField(R.id.gb_friends_edit_address).setText(address);
			// Phones map by Android subtype onto the work, mobile and home fields, and other
			// subtypes are dropped. When two phones share a subtype, the later one in the list
			// overwrites the earlier one.
			for (PhoneNumber phone : contact.getPhones()) {
				if (phone.getSubType() == Phone.TYPE_WORK)
					getField(R.id.gb_friends_edit_business).setText(phone.getNumber());
				else if (phone.getSubType() == Phone.TYPE_MOBILE)
					getField(R.id.gb_friends_edit_mobile).setText(phone.getNumber());
				else if (phone.getSubType() == Phone.TYPE_HOME)
					getField(R.id.gb_friends_edit_home).setText(phone.getNumber());
			}
			getField(R.id.gb_friends_edit_email).setText(contact.getEmail());
		}
		// The title follows the mode chosen above: adding when no existing friend was found,
		// editing otherwise.
		mToolbarLeft.setTitle(mExisting == null ? R.string.tAddContact : R.string.tContactEditTitle);
	}

	@Override
	public void onClick(View v) {
		// The constructor wired both buttons to this listener. The save id saves, and any other
		// view, meaning cancel, closes.
		if (v.getId() == R.id.gb_friends_edit_save)
			save();
		else
			close();
	}

	private String text(int id) {
		return getField(id).getText().toString().trim();
	}

	private void save() {
		GenbandContactDataObject friend = new GenbandContactDataObject();
		// The entry is always built fresh from the form and typed ePab. Only the account id is
		// copied from mExisting below, and none of its other fields.
		friend.setType(GenbandContactDataObject.ContactType.ePab);
		friend.setName(text(R.id.gb_friends_edit_nickname));
		friend.setFirstName(text(R.id.gb_friends_edit_first_name));
		friend.setLastName(text(R.id.gb_friends_edit_last_name));
		friend.setPrimaryContact(text(R.id.gb_friends_edit_address));
		friend.setBusinessPhoneNumber(text(R.id.gb_friends_edit_business));
		friend.setMobile(text(R.id.gb_friends_edit_mobile));
		friend.setHomePhoneNumber(text(R.id.gb_friends_edit_home));
		friend.setEmailAddress(text(R.id.gb_friends_edit_email));
		// Only the nickname, first name and last name count. An entry with just an address or
		// phone numbers is refused with a toast, and the form stays open.
		if (TextUtils.isEmpty(friend.getName()) && TextUtils.isEmpty(friend.getFirstName()) && TextUtils.isEmpty(friend.getLastName())) {
			CustomToast.makeCustText(getMainActivity(), R.string.tContactEmpty, Toast.LENGTH_LONG).show();
			return;
		}
		if (mExisting != null) {
			friend.setAccountId(mExisting.getAccountId());
			// The old nickname from mExisting names the entry to change. It is passed separately
			// from the form's nickname, so that field may differ from it.
			Controllers.get().genbandContact.modifyAddressBookEntryService(mExisting.getName(), friend);
		} else {
			Controllers.get().genbandContact.addAddressBookEntry(friend);
		}
		// After saving, the friends filter is shown regardless of which screen opened this form.
		hideSoftKeyboard();
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(), UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS), false);
	}

	/** Back to the screen before, else to the friends. */
	private void close() {
		hideSoftKeyboard();
		// When removeScreen returns null, the friends filter of the unified contacts screen is
		// shown instead.
		if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null)
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
					new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(), UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS), false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so it acts like cancel, and other keys go to the base screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}
}
