/*
 * Forwards the screens' Genband friend queries to the Genband contact controller, whose actions
 * are fetched once in the constructor. Number lookups and the friend check both use the
 * controller's address and phone search. No observer is attached, so onUiCtrlShutDown has nothing
 * to detach and nothing is relayed from here.
 */
package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.List;

/**
 * The Genband friends and directory as the screens see them, forwarded to the Genband contact
 * controller; the contacts of an account are looked up by the account's nickname.
 */
public class GenbandContactUICtrl extends SpecUICtrl<IUICtrlObserver, IGenbandContactUICtrlEvents, Void>
		implements IUIBaseType.GenbandContact, IGenbandContactUICtrlEvents {

	private IGenbandContactCtrlEvents mGenbandCtrl;

	public GenbandContactUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mGenbandCtrl = (IGenbandContactCtrlEvents) ctrl.getEvents().getGenbandContactCtrl().getEvents();
	}

	@Override
	public IGenbandContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	/**
	 * Nothing was attached in the constructor, so there is nothing to detach.
	 */
	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType filterType) {
		mGenbandCtrl.setFriendFilterType(filterType);
	}

	@Override
	public GenbandContactDataObject getContactByNickname(String nickname, String accountId) {
		return mGenbandCtrl.getContactByNickname(nickname, accountId);
	}

	@Override
	public List<GenbandContactDataObject> getContactByAddress(String address, String accountId) {
		return mGenbandCtrl.getContactByAddress(address, accountId);
	}

	@Override
	public List<GenbandContactDataObject> getContactByNumber(String number, String accountId) {
		// Goes to getContactByAddressAndPhone, the same search that isFriendContact uses.
		return mGenbandCtrl.getContactByAddressAndPhone(number, accountId);
	}

	@Override
	public boolean isFriendContact(String address, String accountId) {
		// True when that search finds at least one contact, and false for an empty list. The
		// search is expected to return a list, never null.
		return !mGenbandCtrl.getContactByAddressAndPhone(address, accountId).isEmpty();
	}

	@Override
	public List<GenbandContactDataObject> getFriendsIgnoreSearchList() {
		return mGenbandCtrl.getFriendsIgnoreSearchList();
	}
}
