package com.lanvino.common.controller.contact.buddy;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCard of an XMPP contact (jid) as fetched through one account: names, organisation, e-mail,
 * avatar and telephone numbers. Preferred numbers come first in the phone list.
 */
public class VCard {

	/** Kinds of vCard telephone entries. */
	public enum EPhoneType { Voice, Home, Work, Cell, Fax, PagerVCard, Video, Bbs, Modem, Isdn, Pcs }

	/** One telephone entry of a vCard. */
	public static class PhoneNumberType {
		public final EPhoneType phoneType;
		public final String number;
		public final boolean pref;

		public PhoneNumberType(EPhoneType phoneType, String number, boolean pref) {
			this.phoneType = phoneType;
			this.number = number;
			this.pref = pref;
		}
	}

	private String mAccount;
	private String mJid;
	private String mFormattedName = "";
	private String mGivenName = "";
	private String mFamilyName = "";
	private String mOrganization;
	private String mEmail;
	private Bitmap mAvatar;
	private final List<PhoneNumberType> mPhoneList = new ArrayList<PhoneNumberType>();

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		mAccount = account;
	}

	public String getJid() {
		return mJid;
	}

	public void setJid(String jid) {
		mJid = jid;
	}

	public String getFormattedName() {
		return mFormattedName;
	}

	public void setFormattedName(String formattedName) {
		mFormattedName = formattedName;
	}

	public String getGivenName() {
		return mGivenName;
	}

	public void setGivenName(String givenName) {
		mGivenName = givenName;
	}

	public String getFamilyName() {
		return mFamilyName;
	}

	public void setFamilyName(String familyName) {
		mFamilyName = familyName;
	}

	public void setOrganization(String organization) {
		mOrganization = organization;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public Bitmap getAvatar() {
		return mAvatar;
	}

	public void setAvatar(Bitmap avatar) {
		mAvatar = avatar;
	}

	/** A preferred number goes before the others, any other after the last one. */
	public void insertPhoneNumber(EPhoneType type, String number, boolean pref) {
		PhoneNumberType phone = new PhoneNumberType(type, number, pref);
		if (pref) {
			int i = 0;
			while (i < mPhoneList.size() && mPhoneList.get(i).pref)
				i++;
			mPhoneList.add(i, phone);
		} else {
			mPhoneList.add(phone);
		}
	}

	public List<PhoneNumberType> getPhoneList() {
		return mPhoneList;
	}
}
