/*
 * Screens implement these callbacks to hear of contact list changes and deletions.
 */
package com.lanvino.voip.uicontroller.contact.local;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IContactsUICtrlObserver extends IUICtrlObserver {

	public void onContactListChanged();

	public void onContactDeleted();
}
