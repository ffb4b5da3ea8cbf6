package com.lanvino.common.controller.contact.local.data;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.DisplayNameSources;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the list: base data plus names, sort keys, groups, numbers, SIP address, company
 * and e-mail.
 */
public class ContactData extends ContactDataBase {
	private String mFirstName = "";
	private String mLastName = "";
	private String mSortKeyPrimary;
	private String mSortKeyAlternative;
	private boolean mHasPhoneticName;
	private List<Integer> mGroups = new ArrayList<Integer>();
	private ArrayList<PhoneNumber> mPhones = new ArrayList<PhoneNumber>();
	private String mSipAddress;
	private String mCompany;
	private String mEmail;
	private Uri mLookupUri;

	public ContactData() {
	}

	public ContactData(int id, int rawContactId, String displayName) {
		setId(id);
		setRawContactId(rawContactId);
		setDisplayName(displayName);
	}

	public ContactData(ContactDataBase base) {
		super(base);
	}

	/** A copy whose phone list is a new list of the same numbers. */
	public ContactData(ContactData other) {
		super(other);
		if (other != null) {
			mFirstName = other.mFirstName;
			mLastName = other.mLastName;
			mSortKeyPrimary = other.mSortKeyPrimary;
			mSortKeyAlternative = other.mSortKeyAlternative;
			mHasPhoneticName = other.mHasPhoneticName;
			mGroups = other.mGroups;
			mPhones = new ArrayList<PhoneNumber>(other.mPhones);
			mSipAddress = other.mSipAddress;
			mCompany = other.mCompany;
			mEmail = other.mEmail;
			mLookupUri = other.mLookupUri;
		}
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getSortKeyPrimary() {
		return mSortKeyPrimary;
	}

	public void setSortKeyPrimary(String sortKeyPrimary) {
		mSortKeyPrimary = sortKeyPrimary;
	}

	public String getSortKeyAlternative() {
		return mSortKeyAlternative;
	}

	public void setSortKeyAlternative(String sortKeyAlternative) {
		mSortKeyAlternative = sortKeyAlternative;
	}

	public boolean getHasPhoneticName() {
		return mHasPhoneticName;
	}

	public void setHasPhoneticName(boolean hasPhoneticName) {
		mHasPhoneticName = hasPhoneticName;
	}

	/** Ids of the groups the contact belongs to; empty when none is known. */
	public List<Integer> getGroups() {
		return mGroups;
	}

	public void setGroups(List<Integer> groups) {
		mGroups = groups != null ? groups : new ArrayList<Integer>();
	}

	public ArrayList<PhoneNumber> getPhones() {
		return mPhones;
	}

	public void addPhone(PhoneNumber phone) {
		mPhones.add(phone);
	}

	public void clearPhones() {
		mPhones.clear();
	}

	public String getSipAddress() {
		return mSipAddress;
	}

	public void setSipAddress(String sipAddress) {
		mSipAddress = sipAddress;
	}

	public String getCompany() {
		return mCompany;
	}

	public void setCompany(String company) {
		mCompany = company;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	/** The provider's lookup URI of the contact. */
	public void setLookupUri(Uri lookupUri) {
		mLookupUri = lookupUri;
	}

	/** The name a recipient chip shows: the display name, else the company, else "". */
	public String getDisplayNameForAutocomplete() {
		if (!TextUtils.isEmpty(getDisplayName()))
			return getDisplayName();
		return TextUtils.isEmpty(mCompany) ? "" : mCompany;
	}

	/** Where getDisplayNameForAutocomplete takes the name from, as a DisplayNameSources value. */
	public int getDisplayNameForAutocompleteSource() {
		if (!TextUtils.isEmpty(getDisplayName()))
			return DisplayNameSources.STRUCTURED_NAME;
		return TextUtils.isEmpty(mCompany) ? DisplayNameSources.UNDEFINED : DisplayNameSources.ORGANIZATION;
	}

	/** The provider URI of the contact's thumbnail photo. */
	public Uri getPhotoURI() {
		return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, getId()),
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Loads the photo off the main thread and shows it in aView, unless the view has been handed
	 * to another contact meanwhile.
	 */
	public void getPhotoAsync(final ImageView aView) {
		aView.setTag(this);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return getPhoto();
			}

			@Override
			protected void onPostExecute(Bitmap photo) {
				if (aView.getTag() == ContactData.this)
					aView.setImageBitmap(photo);
			}
		}.execute();
	}
}
