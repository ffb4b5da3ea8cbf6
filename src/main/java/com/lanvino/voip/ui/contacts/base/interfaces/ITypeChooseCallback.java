package com.lanvino.voip.ui.contacts.base.interfaces;

/**
 * Told the phone sub type picked in PhoneTypeDialogChooser: an Android Phone.TYPE_* code (0 for a
 * custom label, then with the typed label or null when cancelled) or -999 for a softphone.
 */
public interface ITypeChooseCallback {

	public void onSubTypeChoosen(int subTypeCode, String customLabel);
}
