/*
 * Puts a UI face on the buddy controller. Lookups, adds, removes and capability checks are
 * forwarded to it, its list and buddy filter events are relayed to the UI observers, and its
 * presence events are dropped. Two things are handled only here: the buddy picked for the vCard
 * screen, and the contact filter, which is broadcast to observers but not stored. The buddy
 * controller is observed from the constructor to onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.ArrayList;

/**
 * The buddies as the screens see them: forwards to the buddy controller, relays its list and
 * filter events to the UI observers, and keeps the contact list's filter and the buddy shown on
 * the vCard screen.
 */
public class BuddyUICtrl extends SpecUICtrl<IBuddyUICtrlObserver, IBuddyUICtrlEvents, Void>
		implements IBuddyCtrlObserver, IUIBaseType.BuddyInterface, IBuddyUICtrlEvents {

	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	/**
	 * The buddy controller's actions, cast once here and used by every forwarding method.
	 */
	private IBuddyCtrlEvents mBuddyCtrl;
	/**
	 * Set by one screen and read by the next; null until set.
	 */
	private Buddy mBuddyForDisplay;

	public BuddyUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		mBuddyCtrl = (IBuddyCtrlEvents) mCtrl.getEvents().getBuddyCtrl().getEvents();
		// Removed again only in onUiCtrlShutDown.
		mCtrl.getEvents().getBuddyCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IBuddyUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getEvents().getBuddyCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType filterType) {
		// Observers hear nothing from this call; this class relays a filter change only from
		// onBuddyFilterChanged.
		mBuddyCtrl.setBuddyFilterType(filterType);
	}

	@Override
	public void setContactFilterType(final EContactFilterType filterType) {
		// Nothing is kept and no controller is told: each observer gets the type, and the
		// interface has no getter to read it back.
		notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
			@Override
			public void execute(IBuddyUICtrlObserver observer) {
				observer.onContactFilterChanged(filterType);
			}
		});
	}

	@Override
	public Buddy getBuddy(ImSession session) {
		return mBuddyCtrl.getBuddy(session);
	}

	@Override
	public Buddy getBuddy(String imAddress, String accountId) {
		// A null account id uses the lookup without an account, which the interface describes as
		// any account; otherwise the lookup is limited to that account.
		return accountId == null ? mBuddyCtrl.getBuddy(imAddress) : mBuddyCtrl.getBuddy(imAddress, accountId);
	}

	@Override
	public ArrayList<Buddy> getListOfBuddies() {
		return mBuddyCtrl.getListOfBuddies();
	}

	@Override
	public void setBuddyForDisplay(Buddy buddy) {
		mBuddyForDisplay = buddy;
	}

	@Override
	public Buddy getBuddyForDisplay() {
		return mBuddyForDisplay;
	}

	@Override
	public boolean addNewBuddyWithName(String accountId, String imAddress, int contactId, String fullName, String note, EAccountType createdFrom) {
		return mBuddyCtrl.addNewBuddyWithName(accountId, imAddress, contactId, fullName, note, createdFrom);
	}

	@Override
	public void removeBuddy(String accountId, String imAddress) {
		mBuddyCtrl.removeBuddy(accountId, imAddress, true);
	}

	@Override
	public void removeBuddy(String imAddress) {
		// the buddy controller finds the account of the address for an empty nickname
		mBuddyCtrl.removeBuddy("", imAddress, true);
	}

	@Override
	public boolean isBuddyRcsCapable(SipBuddy buddy) {
		return mBuddyCtrl.isBuddyRcsCapable(buddy);
	}

	@Override
	public boolean checkBuddyRcsCapability(Buddy buddy, ERcsCapability capability) {
		return mBuddyCtrl.checkBuddyRcsCapability(buddy, capability);
	}

	@Override
	public void onBuddyListUpdated() {
		// Carries no data, so observers must query the list themselves, for example through
		// getListOfBuddies.
		notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
			@Override
			public void execute(IBuddyUICtrlObserver observer) {
				observer.onBuddyListUpdated();
			}
		});
	}

	/**
	 * Presence changes are not relayed to the UI observers.
	 */
	@Override
	public void onBuddyPresenceChanged(Presence presence) {
	}

	@Override
	public void onBuddyFilterChanged(final IBuddyCtrlEvents.EBuddyFilterType filterType) {
		// The filter type reported by the buddy controller goes unchanged to each observer.
		notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
			@Override
			public void execute(IBuddyUICtrlObserver observer) {
				observer.onBuddyFilterChanged(filterType);
			}
		});
	}
}
