package com.lanvino.common.controller.contact.local.data;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.text.TextUtils;

import com.good.gd.R;
import com.lanvino.common.util.LocalString;

/**
 * One number of a contact: a phone number, a SIP address or a discovered number (main type), with
 * its sub type (Android's Phone.TYPE_* codes, SUBTYPE_SOFTPHONE for a softphone, SUBTYPE_DISCOVERY
 * for a discovered number), custom label and the id of its contacts-provider data row.
 */
public class PhoneNumber {

	public static final int SUBTYPE_SOFTPHONE = -999;
	public static final int SUBTYPE_DISCOVERY = -666;

	/**
	 * Main kinds of numbers, each with the provider mime type of its data rows.
	 */
	public enum EPhoneNumberType {
		ePhoneNumber(Phone.CONTENT_ITEM_TYPE),
		eSipAddress(SipAddress.CONTENT_ITEM_TYPE),
		eDiscovery(null);

		private final String mMimeType;

		EPhoneNumberType(String mimeType) {
			mMimeType = mimeType;
		}

		/** The mime type as an SQL string literal, for a "mimetype = " condition. */
		public String getPhoneNumberType() {
			return "'" + mMimeType + "'";
		}
	}

	private static String sSoftphone = "";
	private static String sHome = "";
	private static String sMobile = "";
	private static String sWork = "";
	private static String sWorkFax = "";
	private static String sHomeFax = "";
	private static String sPager = "";
	private static String sMain = "";
	private static String sOther = "";
	private static String sCustom = "";
	private static String sSipAddress = "";

	private EPhoneNumberType mMainType = EPhoneNumberType.ePhoneNumber;
	private int mSubType;
	private String mNumber = "";
	private boolean mIsPrimary;
	private String mSubtypeLabel;
	private Long mDataId;

	public PhoneNumber() {
	}

	public PhoneNumber(EPhoneNumberType mainType, int subType, String number, boolean isPrimary, String subtypeLabel, Long dataId) {
		mMainType = mainType;
		mSubType = subType;
		mNumber = number;
		mIsPrimary = isPrimary;
		mSubtypeLabel = subtypeLabel;
		mDataId = dataId;
	}

	/** Reads the localised sub type names; LocalString calls it once its resources are set. */
	public static void initStrings() {
		sSoftphone = LocalString.getStr(R.string.tPhoneTypeSoftphone);
		sHome = LocalString.getStr(R.string.tPhoneTypeHome);
		sMobile = LocalString.getStr(R.string.tPhoneTypeMobile);
		sWork = LocalString.getStr(R.string.tPhoneTypeWork);
		sWorkFax = LocalString.getStr(R.string.tWorkFax);
		sHomeFax = LocalString.getStr(R.string.tHomeFax);
		sPager = LocalString.getStr(R.string.tPager);
		sMain = LocalString.getStr(R.string.tPhoneTypeMain);
		sOther = LocalString.getStr(R.string.tPhoneTypeOther);
		sCustom = LocalString.getStr(R.string.tPhoneTypeCustom);
		sSipAddress = LocalString.getStr(R.string.ce_contact_sip_address_label);
	}

	/** Condition on provider data rows: phone rows whose number matches the one selection argument. */
	public static String get_FIND_BY_PHONE(String phoneNumber) {
		return "mimetype = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + " AND PHONE_NUMBERS_EQUAL(data1, ?)";
	}

	/** Condition on provider data rows: every phone number and SIP address row. */
	public static String get_WHERE_WITH_NO_FILTER() {
		return "(mimetype = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ") OR (mimetype = "
				+ EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")";
	}

	public EPhoneNumberType getMainType() {
		return mMainType;
	}

	public void setMainType(EPhoneNumberType mainType) {
		mMainType = mainType;
	}

	public int getSubType() {
		return mSubType;
	}

	public void setSubType(int subType) {
		mSubType = subType;
	}

	public String getSubtypeLabel() {
		return mSubtypeLabel;
	}

	public void setSubtypeLabel(String subtypeLabel) {
		mSubtypeLabel = subtypeLabel;
	}

	public String getNumber() {
		return mNumber;
	}

	/** The number; without the domain ("1234@host" gives "1234") unless showUriDomain. */
	public String getNumber(boolean showUriDomain) {
		if (showUriDomain || mNumber == null || mNumber.indexOf('@') < 0)
			return mNumber;
		return mNumber.substring(0, mNumber.indexOf('@'));
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public boolean isPrimary() {
		return mIsPrimary;
	}

	public Long getDataId() {
		return mDataId;
	}

	public boolean isMobile() {
		return mMainType == EPhoneNumberType.ePhoneNumber && mSubType == Phone.TYPE_MOBILE;
	}

	/**
	 * The name of the number's kind as shown to the user: the custom label where the number has
	 * one (custom and discovered numbers), else the name of its sub type.
	 */
	public String getSubTypeString() {
		if (mMainType == EPhoneNumberType.eSipAddress)
			return sSipAddress;
		if ((mSubType == Phone.TYPE_CUSTOM || mSubType == SUBTYPE_DISCOVERY) && !TextUtils.isEmpty(mSubtypeLabel))
			return mSubtypeLabel;
		switch (mSubType) {
			case SUBTYPE_SOFTPHONE:
				return sSoftphone;
			case Phone.TYPE_HOME:
				return sHome;
			case Phone.TYPE_MOBILE:
				return sMobile;
			case Phone.TYPE_WORK:
				return sWork;
			case Phone.TYPE_FAX_WORK:
				return sWorkFax;
			case Phone.TYPE_FAX_HOME:
				return sHomeFax;
			case Phone.TYPE_PAGER:
				return sPager;
			case Phone.TYPE_MAIN:
				return sMain;
			case Phone.TYPE_CUSTOM:
				return sCustom;
			default:
				return sOther;
		}
	}
}
