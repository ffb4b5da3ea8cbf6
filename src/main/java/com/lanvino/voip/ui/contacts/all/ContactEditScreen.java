/*
 * Edits a contact handed over by the contacts UI controller, or a blank one, and writes it back on
 * save. onCreate fills the fields and copies the contact's numbers and softphones into mPhones,
 * from which the phone rows are drawn; each row change reads typed text back with readPhones
 * before redrawing with drawPhones. save writes names, company, e-mail, provider numbers and any
 * new photo to the Android contacts provider in one batch. It then replaces softphones and the
 * extension in ContactsDB, updates the in-memory contact, adds a SIP buddy for SIP_BUDDY, and
 * shows the contact's details. Photo picking goes through the image UI controller, which this
 * screen observes from onCreate to onDestroy.
 */
package com.lanvino.voip.ui.contacts.all;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.base.interfaces.ITypeChooseCallback;
import com.lanvino.voip.ui.contacts.helpers.PhoneTypeDialogChooser;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Adds or edits an address-book contact (the one set with setContactForScreens): names, company,
 * e-mail, photo, numbers with their types (a softphone number is kept in ContactsDB) and the
 * softphone extension. A SIP_BUDDY contact also becomes a SIP buddy of the first active SIP
 * account with IM. After saving, the contact is shown.
 */
public class ContactEditScreen extends ContactBaseScreen implements View.OnClickListener, ITypeChooseCallback, IImageUICtrlObserver {

	/** How the edit screen treats its contact. */
	public enum ContactEditScreenType {
		/**
		 * The default when neither the screen key nor the contact controller gives a type.
		 */
		NORMAL,
		GENBAND,
		/**
		 * Requires an extension on save and registers it as a buddy of a SIP account with IM.
		 */
		SIP_BUDDY
	}

	private static final String TAG = ContactEditScreen.class.getSimpleName();
	/**
	 * Both codes are passed to requestPhotoPermission and then used as the startActivityForResult
	 * request code.
	 */
	private static final short PHOTO_FROM_GALLERY = 210;
	private static final short PHOTO_FROM_CAMERA = 211;

	/**
	 * Set once in onCreate.
	 */
	private ContactEditScreenType mType = ContactEditScreenType.NORMAL;
	/**
	 * The contact being edited; its fields are updated from the screen only after a successful
	 * write in save.
	 */
	private ContactFullInfo mContact;
	/**
	 * Working copies of the numbers in row order, provider phones first and then softphones; a
	 * row's index is its index in this list.
	 */
	private ArrayList<PhoneNumber> mPhones = new ArrayList<PhoneNumber>();
	/** The row whose type the type chooser sets. */
	private int mTypeRow = -1;
	/**
	 * The chooser and the photo dialog are kept so that onStop can dismiss them.
	 */
	private PhoneTypeDialogChooser mTypeChooser;
	private AlertDialog mPhotoDialog;
	/**
	 * The chosen photo, written to the provider only on save; null keeps the current photo.
	 */
	private Bitmap mNewPhoto;

	public ContactEditScreen(MainActivity activity) {
		super(activity);
		// The phone rows' own buttons are wired in drawPhones, since those rows are rebuilt.
		getScreenLayout().findViewById(R.id.contact_edit_save).setOnClickListener(this);
		getScreenLayout().findViewById(R.id.contact_edit_cancel).setOnClickListener(this);
		getScreenLayout().findViewById(R.id.contact_edit_add_number).setOnClickListener(this);
		getScreenLayout().findViewById(R.id.contact_edit_photo).setOnClickListener(this);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contact_edit_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ContactEditScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// Attached here and detached in onDestroy, so image results reach this screen only while
		// it exists.
		getMainActivity().getUIController().getImageUICBase().getObservable().attachObserver(this);

		// The type comes with the screen key, else from the contact UI controller.
		ArrayList<Object> keyParams = getScreenKey().getScreenInstanceId();
		// The screen key's type wins, the controller's type is the fallback, and NORMAL stays if
		// both are missing.
		if (keyParams != null && !keyParams.isEmpty() && keyParams.get(0) instanceof ContactEditScreenType) {
			mType = (ContactEditScreenType) keyParams.get(0);
		} else if (getContactUICtrl().getContactType() != null) {
			mType = getContactUICtrl().getContactType();
		}
		// With no contact handed over, a blank one is edited.
		mContact = getContactUICtrl().getContactForScreens();
		if (mContact == null)
			mContact = new ContactFullInfo();

		String first = mContact.getFirstName();
		String last = mContact.getLastName();
		// A contact handed over with a display name only (call log, IM) is split at its first space
		if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last) && !TextUtils.isEmpty(mContact.getDisplayName())) {
			// For example, "Mary Ann Smith" gives first name "Mary" and last name "Ann Smith"; a
			// single word fills only the first name.
			String name = mContact.getDisplayName().trim();
			int space = name.indexOf(' ');
			first = space < 0 ? name : name.substring(0, space);
			last = space < 0 ? "" : name.substring(space + 1).trim();
		}
		getField(R.id.contact_edit_first_name).setText(first);
		getField(R.id.contact_edit_last_name).setText(last);
		getField(R.id.contact_edit_company).setText(mContact.getCompany());
		getField(R.id.contact_edit_email).setText(mContact.getEmail());
		// The extension field shows the extension with its domain, and stays hidden unless the
		// contact is a SIP buddy or already has an extension.
		getField(R.id.contact_edit_extension).setText(mContact.getExtensionWithDomain());
		getField(R.id.contact_edit_extension).setVisibility(mType == ContactEditScreenType.SIP_BUDDY
				|| !TextUtils.isEmpty(mContact.getExtension()) ? View.VISIBLE : View.GONE);

		for (PhoneNumber phone : mContact.getPhones()) {
			// Only entries of main type ePhoneNumber become rows; copies are made so that editing
			// leaves mContact untouched until save.
			if (phone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
				mPhones.add(new PhoneNumber(phone.getMainType(), phone.getSubType(), phone.getNumber(), phone.isPrimary(), phone.getSubtypeLabel(), phone.getDataId()));
		}
		// Softphones join as rows with the softphone subtype, which save uses to send them back to
		// ContactsDB.
		for (PhoneNumber softphone : mContact.getSoftphones())
			mPhones.add(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, PhoneNumber.SUBTYPE_SOFTPHONE, softphone.getNumber(), false, null, null));
		drawPhones();

		// A stored contact (id 0 or above) shows its large photo, an unstored one its plain photo.
		Bitmap photo = mContact.getId() >= 0 ? mContact.getLargePhoto() : mContact.getPhoto();
		if (photo != null)
			((ImageView) getScreenLayout().findViewById(R.id.contact_edit_photo)).setImageBitmap(photo);

		// An id below zero means the contact is not yet stored, which gives the add title;
		// otherwise the edit title.
		mToolbarLeft.setTitle(mContact.getId() < 0 ? R.string.tAddContact : R.string.tContactEditTitle);
	}

	@Override
	protected void onStop() {
		// Open dialogs are dismissed so that none stays over the next screen.
		if (mTypeChooser != null)
			mTypeChooser.dismiss();
		if (mPhotoDialog != null && mPhotoDialog.isShowing())
			mPhotoDialog.dismiss();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the attach in onCreate.
		getMainActivity().getUIController().getImageUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	private EditText getField(int id) {
		return (EditText) getScreenLayout().findViewById(id);
	}

	/** One row per number: its type (a tap picks another), the number and a remove button. */
	private void drawPhones() {
		LinearLayout container = (LinearLayout) getScreenLayout().findViewById(R.id.contact_edit_phones);
		container.removeAllViews();
		// All rows are rebuilt on each call, so each tag equals the row's current index in
		// mPhones.
		for (int i = 0; i < mPhones.size(); i++) {
			View row = View.inflate(getMainActivity(), R.layout.contact_edit_phone_item, null);
			TextView type = (TextView) row.findViewById(R.id.contact_edit_phone_type);
			type.setText(mPhones.get(i).getSubTypeString());
			type.setTag(i);
			type.setOnClickListener(this);
			((EditText) row.findViewById(R.id.contact_edit_phone_number)).setText(mPhones.get(i).getNumber());
			row.findViewById(R.id.contact_edit_phone_remove).setTag(i);
			row.findViewById(R.id.contact_edit_phone_remove).setOnClickListener(this);
			container.addView(row);
		}
	}

	/** Keeps the typed numbers in mPhones. */
	private void readPhones() {
		// Must run before any change to mPhones or any redraw, because drawPhones sets each field
		// from mPhones and would discard typed text. Rows and mPhones entries are matched by
		// index.
		ViewGroup container = (ViewGroup) getScreenLayout().findViewById(R.id.contact_edit_phones);
		for (int i = 0; i < container.getChildCount() && i < mPhones.size(); i++)
			mPhones.get(i).setNumber(((EditText) container.getChildAt(i).findViewById(R.id.contact_edit_phone_number)).getText().toString().trim());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.contact_edit_save) {
			save();
		} else if (v.getId() == R.id.contact_edit_cancel) {
			close();
		} else if (v.getId() == R.id.contact_edit_add_number) {
			readPhones();
			// Adds a blank row with the mobile type; blank rows are dropped at save.
			mPhones.add(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_MOBILE, "", false, null, null));
			drawPhones();
		} else if (v.getId() == R.id.contact_edit_phone_remove) {
			readPhones();
			// The tag is the row index, and intValue selects remove(int) rather than
			// remove(Object).
			mPhones.remove(((Integer) v.getTag()).intValue());
			drawPhones();
		} else if (v.getId() == R.id.contact_edit_phone_type) {
			// Remembered for onSubTypeChoosen, which runs after the chooser returns.
			mTypeRow = (Integer) v.getTag();
			mTypeChooser = new PhoneTypeDialogChooser(getMainActivity(), this);
			mTypeChooser.show();
		} else if (v.getId() == R.id.contact_edit_photo) {
			mPhotoDialog = new AlertDialog.Builder(getMainActivity())
					.setItems(new CharSequence[] {getMainActivity().getString(R.string.tContactPhotoFromGallery), getMainActivity().getString(R.string.tContactPhotoFromCamera)},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The picker starts only after permission is granted, in
									// onPhotoPermissionGranted; item 0 is the gallery and the
									// other item the camera.
									getMainActivity().getUIController().getImageUICBase().getUICtrlEvents()
											.requestPhotoPermission(getMainActivity(), which == 0 ? PHOTO_FROM_GALLERY : PHOTO_FROM_CAMERA);
								}
							}).create();
			mPhotoDialog.show();
		}
	}

	/** A custom type cancelled (code 0 without a label) keeps the row's type. */
	@Override
	public void onSubTypeChoosen(int subTypeCode, String customLabel) {
		// Rejects a stale row index and a custom type that has no label.
		if (mTypeRow < 0 || mTypeRow >= mPhones.size() || (subTypeCode == Phone.TYPE_CUSTOM && customLabel == null))
			return;
		// Keeps the typed numbers before the redraw.
		readPhones();
		mPhones.get(mTypeRow).setSubType(subTypeCode);
		mPhones.get(mTypeRow).setSubtypeLabel(customLabel);
		drawPhones();
	}

	@Override
	public void onPhotoPermissionGranted(short photoOption) {
		Intent intent;
		if (photoOption == PHOTO_FROM_CAMERA) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the image to the URI from the image controller.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getMainActivity().getUIController().getImageUICBase().getUICtrlEvents().getImageCaptureUri());
		} else {
			// Otherwise, any image content from a picker.
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		}
		// The photo option doubles as the request code.
		getMainActivity().startActivityForResult(intent, photoOption);
	}

	@Override
	public void onContactImageSelected(Bitmap photo) {
		// Held until save, while the view shows it at once.
		mNewPhoto = photo;
		((ImageView) getScreenLayout().findViewById(R.id.contact_edit_photo)).setImageBitmap(photo);
	}

	private void save() {
		// Numbers are read first, so the latest typed text is saved.
		readPhones();
		String first = getField(R.id.contact_edit_first_name).getText().toString().trim();
		String last = getField(R.id.contact_edit_last_name).getText().toString().trim();
		String company = getField(R.id.contact_edit_company).getText().toString().trim();
		String email = getField(R.id.contact_edit_email).getText().toString().trim();
		String extension = getField(R.id.contact_edit_extension).getText().toString().trim();

		ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
		ArrayList<PhoneNumber> softphones = new ArrayList<PhoneNumber>();
		for (PhoneNumber phone : mPhones) {
			// Blank numbers are dropped; rows with the softphone subtype go to ContactsDB and the
			// rest to the provider.
			if (!TextUtils.isEmpty(phone.getNumber()))
				(phone.getSubType() == PhoneNumber.SUBTYPE_SOFTPHONE ? softphones : phones).add(phone);
		}
		// Checked before anything is written, so a rejected save changes nothing.
		if (mType == ContactEditScreenType.SIP_BUDDY && TextUtils.isEmpty(extension)) {
			CustomToast.makeCustText(getMainActivity(), R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
			return;
		}
		// A contact needs a name, a number or an extension; company or e-mail alone is refused.
		if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last) && phones.isEmpty() && softphones.isEmpty() && TextUtils.isEmpty(extension)) {
			CustomToast.makeCustText(getMainActivity(), R.string.tContactEmpty, Toast.LENGTH_LONG).show();
			return;
		}

		// The provider write comes first because its id keys the softphone and extension rows; on
		// failure nothing else is touched.
		int contactId = writeContact(first, last, company, email, phones);
		if (contactId < 0) {
			CustomToast.makeCustText(getMainActivity(), R.string.tContactSaveFailed, Toast.LENGTH_LONG).show();
			return;
		}

		// Softphones are replaced as a set: all old ones are deleted, then each kept one is
		// inserted.
		ContactsDB.get().deleteAllSoftphonesForUser(contactId);
		for (PhoneNumber softphone : softphones)
			ContactsDB.get().insertSoftphone(contactId, softphone.getNumber());

		Account buddyAccount = mType == ContactEditScreenType.SIP_BUDDY ? getSipImAccount() : null;
		// A buddy takes the IM account's nickname as its account id; otherwise the contact's own
		// account id stays.
		String accountId = buddyAccount != null ? buddyAccount.getStr(EAccSetting.Nickname) : mContact.getAccountId();
		String user = extension;
		String domain = mContact.getDomain();
		// An address splits at its first @, so "200@host" gives user "200" and domain "host".
		// Without an @, the domain is the buddy account's if there is one, else the contact's
		// current domain.
		if (extension.contains("@")) {
			user = extension.substring(0, extension.indexOf('@'));
			domain = extension.substring(extension.indexOf('@') + 1);
		} else if (buddyAccount != null) {
			domain = buddyAccount.getStr(EAccSetting.Domain);
		}
		// The extension is replaced like the softphones; an empty one leaves no extension row.
		ContactsDB.get().deleteExtension(contactId);
		if (!TextUtils.isEmpty(user))
			ContactsDB.get().insertExtension(contactId, user, domain, accountId);

		// The in-memory contact is set to the written values, so the details screen shown next
		// gets the saved data.
		mContact.setId(contactId);
		mContact.setFirstName(first);
		mContact.setLastName(last);
		// Trimming joins the names without a stray space; for example, first "Ann" with an empty
		// last name gives "Ann".
		mContact.setDisplayName((first + " " + last).trim());
		mContact.setCompany(company);
		mContact.setEmail(email);
		// The contact's phones are rebuilt from the saved list only.
		mContact.clearPhones();
		for (PhoneNumber phone : phones)
			mContact.addPhone(phone);
		mContact.getSoftphones().clear();
		mContact.getSoftphones().addAll(softphones);
		mContact.setExtension(TextUtils.isEmpty(user) ? null : user);
		mContact.setDomain(domain);
		mContact.setAccountId(accountId);
		// Without a new photo, the contact's photo fields stay as they were.
		if (mNewPhoto != null) {
			mContact.setPhoto(mNewPhoto);
			mContact.setHasPhoto(true);
		}

		// A buddy is added only with both an IM account and an extension; its address comes from
		// the extension and domain just set.
		if (buddyAccount != null && !TextUtils.isEmpty(user))
			getBuddyUICtrl().addNewBuddyWithName(accountId, mContact.getExtensionWithDomain(), contactId, (first + " " + last).trim(), "", EAccountType.Sip);

		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		// Contact sync runs only when that feature setting is on.
		if (settings.getBool(ESetting.FeatureRogersNabSync))
			getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);

		hideSoftKeyboard();
		getContactUICtrl().setContactForScreens(mContact);
		// The contact, handed back through the controller, is shown in the details container with
		// the Regular view type.
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Regular), false);
	}

	/** The first active SIP account with IM and presence, or null. */
	private Account getSipImAccount() {
		// Returns the first match in the order getActiveAccounts returns them.
		for (Account account : getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getActiveAccounts(EAccountType.Sip)) {
			if (account.getBool(EAccSetting.IsIMPresence))
				return account;
		}
		return null;
	}

	/**
	 * Writes the contact to the contacts provider: a new raw contact, or the name, company,
	 * e-mail and phone rows (and photo, when a new one was chosen) of the existing one replaced.
	 *
	 * @return the contact's id, or -1 when it could not be written
	 */
	private int writeContact(String first, String last, String company, String email, ArrayList<PhoneNumber> phones) {
		int rawId = -1;
		if (mContact.getId() >= 0) {
			// An existing contact needs its raw contact, taken from the stored raw id or else
			// looked up; without one, the write fails with -1.
			rawId = mContact.getRawContactId() >= 0 ? mContact.getRawContactId() : ContactsController_new.getRawContactIdFromContactId(mContact.getId());
			if (rawId < 0)
				return -1;
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// A new contact starts with a raw contact insert at index 0 of the batch, which
		// newDataRow's back reference points to.
		if (rawId < 0) {
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null).build());
		} else {
			// An existing contact first has its old rows of these kinds deleted, then all rows are
			// inserted again. The fifth placeholder takes the photo type only when a new photo was
			// chosen; otherwise it repeats the phone type, so the stored photo is kept.
			ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
					.withSelection(Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " IN (?, ?, ?, ?, ?)",
							new String[] {String.valueOf(rawId), StructuredName.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
									Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, mNewPhoto != null ? Photo.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE})
					.build());
		}
		// The name row is always written, even when both parts are empty.
		ops.add(newDataRow(rawId, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, first)
				.withValue(StructuredName.FAMILY_NAME, last).build());
		// Company and e-mail rows exist only when filled, and the e-mail is stored with the home
		// type.
		if (!TextUtils.isEmpty(company))
			ops.add(newDataRow(rawId, Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, company).build());
		if (!TextUtils.isEmpty(email))
			ops.add(newDataRow(rawId, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email).withValue(Email.TYPE, Email.TYPE_HOME).build());
		// Each number carries its subtype and custom label.
		for (PhoneNumber phone : phones) {
			ops.add(newDataRow(rawId, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, phone.getNumber())
					.withValue(Phone.TYPE, phone.getSubType())
					.withValue(Phone.LABEL, phone.getSubtypeLabel()).build());
		}
		if (mNewPhoto != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The new photo is encoded as PNG.
			mNewPhoto.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			ops.add(newDataRow(rawId, Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, bytes.toByteArray()).build());
		}
		try {
			// applyBatch runs all operations in one call; any exception lands in the catch below.
			ContentProviderResult[] results = getMainActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			// An update keeps the contact's existing id.
			if (rawId >= 0)
				return mContact.getId();
			// For an insert, results[0] belongs to the raw contact insert at index 0, and its URI
			// is turned into the contact id.
			return results.length > 0 ? ContactsController_new.getContactIdFromRawContactId(getMainActivity(), results[0].uri) : -1;
		} catch (Exception e) {
			Log.e(TAG, "writeContact failed", e);
			// On -1, save shows the failure toast.
			return -1;
		}
	}

	private ContentProviderOperation.Builder newDataRow(int rawId, String mimeType) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.MIMETYPE, mimeType);
		// Back reference 0 is the raw contact insert, which is present only when rawId is below
		// zero.
		return rawId < 0 ? builder.withValueBackReference(Data.RAW_CONTACT_ID, 0) : builder.withValue(Data.RAW_CONTACT_ID, rawId);
	}

	/** Back to the screen before, else to the contacts. */
	private void close() {
		hideSoftKeyboard();
		// removeScreen returns null when there is no earlier screen, and the contacts list is
		// shown then.
		if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null)
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through close, like cancel, and the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void searchContacts(CharSequence query) {
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		// This screen has no list, so there is no adapter and searchContacts does nothing.
		return null;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}

	@Override
	public void onAccountStatusChanged(Account account) {
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changeInfo) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}
}
