package com.lanvino.common.util.broadworks;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.Enterprise;

import java.util.ArrayList;

/**
 * Turns the objects read from the BroadWorks XSI server into the controllers' data objects.
 */
public class BroadWorksObjectConversion {

	/**
	 * One contact per enterprise directory user, in directory order. An empty page or one without
	 * a directory gives an empty list; missing names and numbers become "".
	 */
	public static ArrayList<BWContactDataObject> toDataObjects(Enterprise aEnterprise) {
		ArrayList<BWContactDataObject> contacts = new ArrayList<BWContactDataObject>();
		if (aEnterprise == null || aEnterprise.getEnterpriseDirectory() == null) {
			return contacts;
		}
		for (DirectoryDetails details : aEnterprise.getEnterpriseDirectory().getDirectoryDetails()) {
			String number = details.getNumber();
			if (number == null || number.length() == 0) {
				number = details.getExtension();
			}
			contacts.add(new BWContactDataObject(nonNull(details.getFirstName()), nonNull(details.getLastName()),
					nonNull(number), nonNull(details.getUserId())));
		}
		return contacts;
	}

	private static String nonNull(String aValue) {
		return aValue == null ? "" : aValue;
	}
}
