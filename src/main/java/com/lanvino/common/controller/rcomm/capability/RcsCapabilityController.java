/*
 * Tracks which addresses support chat or file transfer over RCS. Accounts-controller events drive
 * updateRcsSipAccount, which binds the SDK capability API of the registered primary account and
 * drops all learnt answers whenever that binding changes. checkRcsCapability normalises an address
 * and sends a request the first time the address is unknown, reporting false meanwhile.
 * onCapabilityStatusEvent stores the answer and notifies observers, so callers check again then.
 * synchronizeAllContacts replaces the phone-to-contact map that isContactRcsCapable searches, and
 * asks about every number in it.
 */
package com.lanvino.common.controller.rcomm.capability;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.rendator.sdk.RcsCapabilityApi;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.handler.RcsCapabilityHandler;
import com.rendator.sdk.pb.Rcscapability;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * RCS capabilities. With FeatureRCS the primary account is the RCS account: while it is
 * registered it answers capability exchanges through the SDK as capable of chat and file
 * transfer, and it learns the capabilities of an address by a capability exchange. An address
 * counts as not capable until its answer has arrived; observers are told when one arrives.
 */
public class RcsCapabilityController extends RCtrlBase<IRcsCapabilityCtrlObserver, IRcsCapabilityCtrlActions>
		implements IRcsCapabilityCtrlActions, IAccountsCtrlObserver, RcsCapabilityHandler {

	private static final String TAG = RcsCapabilityController.class.getSimpleName();
	/** The SDK's codes of ERcsCapability: its ordinal + 1. */
	private static final int[] MY_CAPABILITIES = { ERcsCapability.Chat.ordinal() + 1, ERcsCapability.FileTransfer.ordinal() + 1 };

	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	private RegistrationManager mRegMngr;
	/**
	 * SDK account of the registered RCS account, or null when there is none; while it is null,
	 * every check answers false and sends nothing.
	 */
	private SipAccount mRcsSipAccount;
	/**
	 * Answers by address; an empty set means the address answered but with no capability known
	 * here.
	 */
	private final Map<String, Set<ERcsCapability>> mCapabilities = new HashMap<String, Set<ERcsCapability>>();
	/**
	 * Addresses with a request in flight, so that repeated checks don't ask again; an answer
	 * removes its address.
	 */
	private final Set<String> mAsked = new HashSet<String>();
	/**
	 * Phone number to the ids of the contacts holding it, as last given to synchronizeAllContacts.
	 */
	private final Map<String, ArrayList<Integer>> mContactPhones = new HashMap<String, ArrayList<Integer>>();

	@Override
	public IRcsCapabilityCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mController = aController;
		mSettingsCtrl = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
		mAccountsCtrl = (IAccountsCtrlActions) aController.getAccountsCtrl().getEvents();
		mRegMngr = SipStackManager.getInstance().getRegistrationManager();
		aController.getAccountsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mController.getAccountsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public Account getRcsAccount() {
		// Null when FeatureRCS is off, so every check then fails before reaching the SDK.
		return mSettingsCtrl.getBool(ESetting.FeatureRCS) ? mAccountsCtrl.getPrimaryAccount() : null;
	}

	@Override
	public boolean isRcsAccount(Account aAccount) {
		// Compared by reference: only the very object the accounts controller returns as primary
		// matches, and null never does.
		return aAccount != null && aAccount == getRcsAccount();
	}

	@Override
	public boolean isContactRcsCapable(int aContactId, String aPhoneNumber) {
		// A given number is checked on its own; only without one are the contact's synced numbers
		// searched.
		if (aPhoneNumber != null)
			return checkRcsCapability(null, aPhoneNumber, null);
		for (Map.Entry<String, ArrayList<Integer>> phone : mContactPhones.entrySet()) {
			// Each check may send a request for an unknown number, so this loop can ask about
			// several numbers and still return false until their answers arrive.
			if (phone.getValue().contains(aContactId) && checkRcsCapability(null, phone.getKey(), null))
				return true;
		}
		return false;
	}

	/**
	 * The destination, or else the phone number, is asked once by a capability exchange; a null
	 * capability asks for any RCS capability. A number without a domain takes the RCS account's.
	 */
	@Override
	public boolean checkRcsCapability(String aDestination, String aPhoneNumber, ERcsCapability aCapability) {
		Account account = getRcsAccount();
		String address = TextUtils.isEmpty(aDestination) ? aPhoneNumber : aDestination;
		// The destination wins when it is not empty; e.g. ("", "5551234") checks the number.
		if (account == null || mRcsSipAccount == null || TextUtils.isEmpty(address))
			return false;
		address = ImpsUtils.unSipAddress(address);
		// A bare number such as 5551234 is joined with the RCS account's Domain setting by
		// getAddressWithDomain.
		if (!address.contains("@"))
			address = ImpsUtils.getAddressWithDomain(address, account.getStr(EAccSetting.Domain));
		Set<ERcsCapability> capabilities = mCapabilities.get(address);
		if (capabilities == null) {
			// Set.add returns false while a request is pending, so each address is asked once
			// until it is answered or the account changes.
			if (mAsked.add(address))
				RcsCapabilityApi.get(mRcsSipAccount).requestCapabilities(address);
			return false;
		}
		// A null capability means any: a non-empty set counts as capable.
		return aCapability == null ? !capabilities.isEmpty() : capabilities.contains(aCapability);
	}

	@Override
	public void removeContact(int aContactId) {
		// Boxed so that remove(Object) drops the id rather than the element at that index; the
		// number stays in the map, possibly with no contacts, until the next sync.
		for (ArrayList<Integer> ids : mContactPhones.values())
			ids.remove(Integer.valueOf(aContactId));
	}

	@Override
	public void synchronizeAllContacts(Map<String, ArrayList<Integer>> aPhonesWithContactIds) {
		// Null leaves the previous map untouched.
		if (aPhonesWithContactIds == null)
			return;
		mContactPhones.clear();
		mContactPhones.putAll(aPhonesWithContactIds);
		// Unknown numbers get their requests sent now instead of at the first check.
		for (String phone : aPhonesWithContactIds.keySet())
			checkRcsCapability(null, phone, null);
	}

	@Override
	public void onCapabilityStatusEvent(RcsCapabilityApi aApi, Rcscapability.RcsCapabilityEvents.CapabilityStatusEvent aEvent) {
		Set<ERcsCapability> capabilities = EnumSet.noneOf(ERcsCapability.class);
		for (int code : aEvent.getCapabilitiesList()) {
			// SDK codes are ordinal + 1: 1 maps to Chat, 2 to FileTransfer, and any code outside
			// 1..2 is skipped.
			if (code > 0 && code <= ERcsCapability.values().length)
				capabilities.add(ERcsCapability.values()[code - 1]);
		}
		Log.d(TAG, aEvent.getAddress() + " is capable of " + capabilities);
		// The answer ends the pending request; from now on the stored set answers checks without
		// asking again.
		mAsked.remove(aEvent.getAddress());
		mCapabilities.put(aEvent.getAddress(), capabilities);
		notifyObserver(new INotificationAction<IRcsCapabilityCtrlObserver>() {
			@Override
			public void execute(IRcsCapabilityCtrlObserver aObserver) {
				aObserver.onRcsCapabilitiesChanged();
			}
		});
	}

	/**
	 * The registered RCS account answers as capable, and asks; another account that did stops
	 * answering so. Answers learnt through another account are forgotten.
	 */
	private void updateRcsSipAccount() {
		Account account = getRcsAccount();
		SipAccount sipAccount = account != null && account.isRegistered() ? mRegMngr.getSipAccount(account) : null;
		// Same SDK account, or still none: there is nothing to rebind, and the learnt answers
		// stay.
		if (sipAccount == mRcsSipAccount)
			return;
		if (mRcsSipAccount != null) {
			// The old account first advertises no capabilities and stops delivering events here,
			// before the new one takes over.
			RcsCapabilityApi.get(mRcsSipAccount).setMyCapabilities(new int[0]);
			RcsCapabilityApi.get(mRcsSipAccount).removeHandler(this);
		}
		if (sipAccount != null) {
			RcsCapabilityApi.get(sipAccount).addHandler(this);
			RcsCapabilityApi.get(sipAccount).setMyCapabilities(MY_CAPABILITIES);
		}
		mRcsSipAccount = sipAccount;
		// The answers and pending requests belonged to the old account, so both are dropped, and
		// the next checks ask again through the new one.
		mCapabilities.clear();
		mAsked.clear();
	}

	@Override
	public void onPrimaryAccountChanged(final Account aAccount) {
		// Runs even with FeatureRCS off, so that a previously bound account is released.
		updateRcsSipAccount();
		if (!mSettingsCtrl.getBool(ESetting.FeatureRCS))
			return;
		notifyObserver(new INotificationAction<IRcsCapabilityCtrlObserver>() {
			@Override
			public void execute(IRcsCapabilityCtrlObserver aObserver) {
				aObserver.onRcsAccountChanged(aAccount);
			}
		});
	}

	@Override
	public void onAccountStatusChanged(Account aAccount) {
		// Registration changes of any account arrive here; updateRcsSipAccount returns early
		// unless the RCS SDK account changed.
		updateRcsSipAccount();
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
	}
}
