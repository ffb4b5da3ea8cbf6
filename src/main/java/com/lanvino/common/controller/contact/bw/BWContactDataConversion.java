package com.lanvino.common.controller.contact.bw;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/**
 * Turns a BroadWorks enterprise directory entry into the contact screens' ContactFullInfo.
 */
public class BWContactDataConversion {

	/**
	 * A contact that is not in the address book (no id), with the entry's names and its number as
	 * a work number.
	 */
	public static ContactFullInfo getContactFullInfo(BWContactDataObject aContact) {
		ContactFullInfo info = new ContactFullInfo();
		info.setId(-1);
		info.setRawKey(aContact.getUserID());
		info.setFirstName(aContact.getFirstName());
		info.setLastName(aContact.getLastName());
		String first = aContact.getFirstName() == null ? "" : aContact.getFirstName();
		String last = aContact.getLastName() == null ? "" : aContact.getLastName();
		info.setDisplayName((first + " " + last).trim());
		if (!TextUtils.isEmpty(aContact.getNumber())) {
			info.addPhone(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_WORK, aContact.getNumber(), false, null, null));
		}
		return info;
	}
}
