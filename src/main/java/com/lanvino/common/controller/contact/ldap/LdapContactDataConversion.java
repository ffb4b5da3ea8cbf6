/*
 * Builds a ContactFullInfo for an LDAP directory entry in one static pass: id -1 and type LDAP
 * mark it as outside the address book, the entry name becomes its key, and non-empty numbers
 * become typed phones, while the softphone goes to a separate list.
 */
package com.lanvino.common.controller.contact.ldap;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/**
 * Turns an LDAP directory entry into the contact screens' ContactFullInfo.
 */
public class LdapContactDataConversion {

	/**
	 * A directory contact (no address book id), keyed by the entry's name, with its numbers,
	 * softphone, e-mail, department as company and loaded photo.
	 */
	public static ContactFullInfo getDirectoryContactFullInfo(LdapContactDataObject aContact) {
		ContactFullInfo info = new ContactFullInfo();
		info.setId(-1);
		info.setType(ContactFullInfo.ContactFullInfoType.LDAP);
		info.setRawKey(aContact.getName());
		info.setFirstName(aContact.getFirstName());
		info.setLastName(aContact.getLastName());
		// Null names count as empty and trim drops the gap, so first "Ann" with a null last name
		// gives "Ann".
		info.setDisplayName(((nonNull(aContact.getFirstName()) + " " + nonNull(aContact.getLastName())).trim()));
		info.setEmail(aContact.getEmailAddress());
		info.setCompany(aContact.getDepartment());
		if (aContact.getPhotoBitmap() != null) {
			info.setPhoto(aContact.getPhotoBitmap());
			info.setHasPhoto(true);
		}
		// Null or empty numbers are skipped, so only present ones are added, in work, home,
		// mobile, fax, pager order.
		addPhone(info, Phone.TYPE_WORK, aContact.getBusinessPhoneNumber());
		addPhone(info, Phone.TYPE_HOME, aContact.getHomePhoneNumber());
		addPhone(info, Phone.TYPE_MOBILE, aContact.getMobile());
		addPhone(info, Phone.TYPE_FAX_WORK, aContact.getFax());
		addPhone(info, Phone.TYPE_PAGER, aContact.getPager());
		// The softphone goes to the softphone list with its own subtype, not through addPhone.
		if (!TextUtils.isEmpty(aContact.getSoftphone())) {
			info.getSoftphones().add(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, PhoneNumber.SUBTYPE_SOFTPHONE,
					aContact.getSoftphone(), false, null, null));
		}
		return info;
	}

	private static void addPhone(ContactFullInfo aInfo, int aSubType, String aNumber) {
		if (!TextUtils.isEmpty(aNumber)) {
			aInfo.addPhone(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, aSubType, aNumber, false, null, null));
		}
	}

	private static String nonNull(String aValue) {
		return aValue == null ? "" : aValue;
	}
}
