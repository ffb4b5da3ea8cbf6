package com.lanvino.common.controller.contact.local.data;

import android.graphics.Bitmap;

import com.lanvino.common.controller.contact.local.ContactsController_new;

/**
 * The basic data of a contact of the device's address book: its ids, display name, favourite
 * flag and photo. The photo is read from the provider on first use when the contact has one.
 */
public class ContactDataBase {
	private int mId = -1;
	private int mRawContactId = -1;
	private String mDisplayName = "";
	private boolean mHasPhoto;
	private boolean mFavourite;
	private Bitmap mPhoto;

	public ContactDataBase() {
	}

	public ContactDataBase(ContactDataBase other) {
		if (other != null) {
			mId = other.mId;
			mRawContactId = other.mRawContactId;
			mDisplayName = other.mDisplayName;
			mHasPhoto = other.mHasPhoto;
			mFavourite = other.mFavourite;
			mPhoto = other.mPhoto;
		}
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getRawContactId() {
		return mRawContactId;
	}

	public void setRawContactId(int rawContactId) {
		mRawContactId = rawContactId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public boolean getHasPhoto() {
		return mHasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		mHasPhoto = hasPhoto;
	}

	public boolean getFavourite() {
		return mFavourite;
	}

	public void setFavourite(boolean favourite) {
		mFavourite = favourite;
	}

	/** The photo set on the contact, else its provider thumbnail when it has one, else null. */
	public Bitmap getPhoto() {
		if (mPhoto == null && mHasPhoto && mId >= 0)
			mPhoto = ContactsController_new.loadSmallPictureForContactId(mId);
		return mPhoto;
	}

	public void setPhoto(Bitmap photo) {
		mPhoto = photo;
	}
}
