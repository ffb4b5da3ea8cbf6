package com.lanvino.voip.ui.contacts.helpers;

/**
 * One entry of the phone type list: its Phone.TYPE_* code (-999 softphone, 0 custom) and the name
 * shown.
 */
public class PhoneSubType {
	public int Code;
	public String Name;

	@Override
	public String toString() {
		return Name;
	}
}
