package com.lanvino.common.controller.remotesync;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipRemoteSyncApi;
import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remote (server) synchronisation of the IM history of the XMPP accounts that enable it
 * (FeatureRemoteSync, account setting RemoteSyncEnabled), through the SDK's remote sync module.
 * Each such account connects to the message store while it is registered. New and changed
 * messages are pushed to the store, which answers with their server id and revision; a
 * conversation's history is fetched by revision range: when the chat opens, the revisions newer
 * than those it holds, and after that, each time, a page of older ones.
 */
public class RemoteSyncController extends RCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions>
		implements IRemoteSyncCtrlActions, IAccountsCtrlObserver, SipRemoteSyncHandler {

	private static final String TAG = RemoteSyncController.class.getSimpleName();
	/** Messages fetched at most by one request for older ones. */
	private static final int PAGE = 20;

	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	private IImCtrlEvents mImCtrl;
	private SipRemoteSyncApi mSyncApi;
	private final Set<String> mConnected = new HashSet<String>();
	private final Map<Integer, ImSession> mFetches = new HashMap<Integer, ImSession>();

	@Override
	public IRemoteSyncCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mController = aController;
		mSettingsCtrl = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
		mAccountsCtrl = (IAccountsCtrlActions) aController.getAccountsCtrl().getEvents();
		mImCtrl = (IImCtrlEvents) aController.getImCtrl().getEvents();
		aController.getAccountsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		if (mSyncApi != null) {
			for (String account : new ArrayList<String>(mConnected))
				mSyncApi.disconnect(account);
			mSyncApi.removeHandler(this);
			mSyncApi = null;
		}
	}

	@Override
	public boolean isLoggedIn() {
		return !mConnected.isEmpty();
	}

	/**
	 * In order when the feature is off or an active XMPP account enables the sync; otherwise the
	 * observers may be told that no sync account is enabled.
	 */
	@Override
	public boolean checkSyncAccounts(boolean aShowError) {
		boolean ok = !mSettingsCtrl.getBool(ESetting.FeatureRemoteSync) || !mAccountsCtrl.getActiveSyncableXmppAccounts().isEmpty();
		if (!ok && aShowError) {
			notifyObserver(new INotificationAction<IRemoteSyncCtrlObserver>() {
				@Override
				public void execute(IRemoteSyncCtrlObserver aObserver) {
					aObserver.onSyncAccountsDisabled();
				}
			});
		}
		return ok;
	}

	@Override
	public void syncNewMessage(InstantMessage aMessage) {
		push(aMessage);
	}

	@Override
	public void updateMessage(InstantMessage aMessage) {
		push(aMessage);
	}

	@Override
	public void updateImConversation(ImSession aSession) {
		String account = syncAccount(aSession);
		if (account != null)
			syncApi().updateConversation(account, aSession.getRemoteAddress(), aSession.getNumberOfUnreadMessages() == 0, aSession.isSessionDeleted());
	}

	@Override
	public void fetchRangeRevision(ImSession aSession) {
		String account = syncAccount(aSession);
		if (account == null) {
			Log.d(TAG, "history not fetched: no sync connection");
			return;
		}
		long lowest = 0;
		long highest = 0;
		for (InstantMessage message : mImCtrl.getMessages4Session(aSession)) {
			long revision = message.getXmppSyncRevision();
			if (revision > 0) {
				lowest = lowest == 0 ? revision : Math.min(lowest, revision);
				highest = Math.max(highest, revision);
			}
		}
		// offset 0: the chat shows its end, so what is newer than the revisions it holds (the
		// newest page when it holds none); after that, a page older than them
		boolean older = aSession.getOffset() > 0 && lowest > 0;
		int request = syncApi().fetchRangeRevision(account, aSession.getRemoteAddress(), older ? 1 : highest + 1,
				older ? lowest - 1 : Long.MAX_VALUE, older || highest == 0 ? PAGE : Integer.MAX_VALUE);
		mFetches.put(request, aSession);
		aSession.setOffset(aSession.getOffset() + 1);
	}

	/** The store's account of the session's account while it is connected, else null. */
	private String syncAccount(ImSession aSession) {
		if (!RemoteSyncUtil.remoteSyncEnabled(aSession))
			return null;
		String account = ImpsUtils.getAddressWithDomain(aSession.getAccount());
		return mConnected.contains(account) ? account : null;
	}

	private SipRemoteSyncApi syncApi() {
		if (mSyncApi == null) {
			mSyncApi = SipRemoteSyncApi.get(PhoneHolder.get());
			mSyncApi.addHandler(this);
		}
		return mSyncApi;
	}

	private void push(InstantMessage aMessage) {
		String account = aMessage == null ? null : syncAccount(aMessage.getImSession());
		if (account == null)
			return;
		Remotesync.SyncItem item = new Remotesync.SyncItem().setClientId(aMessage.getExternalId())
				.setConversation(aMessage.getImSession().getRemoteAddress()).setContent(aMessage.getMessage())
				.setIncoming(aMessage.getMessageType() == InstantMessage.EInstantMessageType.Incoming)
				.setTime(aMessage.getDateCreated().getTime()).setRead(aMessage.isRead()).setDeleted(aMessage.isDeleted());
		syncApi().syncItems(account, Collections.singletonList(item));
	}

	@Override
	public void onConnectionStateEvent(SipRemoteSyncApi aApi, final Remotesync.RemoteSyncEvents.ConnectionStateEvent aEvent) {
		boolean changed = aEvent.getConnected() ? mConnected.add(aEvent.getAccount()) : mConnected.remove(aEvent.getAccount());
		if (!changed)
			return;
		notifyObserver(new INotificationAction<IRemoteSyncCtrlObserver>() {
			@Override
			public void execute(IRemoteSyncCtrlObserver aObserver) {
				if (aEvent.getConnected())
					aObserver.onConnected();
				else
					aObserver.onDisconnected();
			}
		});
	}

	/** The store's server ids and revisions are written to the messages pushed. */
	@Override
	public void onSyncItemsCompleteEvent(SipRemoteSyncApi aApi, Remotesync.RemoteSyncEvents.SyncItemsEvent aEvent) {
		for (Remotesync.SyncItem item : aEvent.getItemsList())
			mImCtrl.updateMsgServerAndRevIds(item.getClientId(), item.getServerId(), item.getRevision());
	}

	/** The messages fetched join their conversation; the IM controller then reports the sync loaded. */
	@Override
	public void onFetchRangeCompleteEvent(SipRemoteSyncApi aApi, Remotesync.RemoteSyncEvents.SyncItemsEvent aEvent) {
		ImSession session = mFetches.remove(aEvent.getRequest());
		if (session == null)
			return;
		ArrayList<InstantMessage> messages = new ArrayList<InstantMessage>();
		for (Remotesync.SyncItem item : aEvent.getItemsList()) {
			InstantMessage message = new InstantMessage(session, item.getIncoming() ? InstantMessage.EInstantMessageType.Incoming
					: InstantMessage.EInstantMessageType.Outgoing, item.getContent(), item.getTime());
			message.setExternalId(item.getClientId());
			message.setXmppServerId(item.getServerId());
			message.setXmppSyncRevision(item.getRevision());
			message.setRead(item.getRead());
			message.setDeleted(item.getDeleted());
			messages.add(message);
		}
		mImCtrl.updateMessagesData(messages);
	}

	/** A registered XMPP account that enables the sync connects to the store; one that no longer does disconnects. */
	@Override
	public void onAccountStatusChanged(Account aAccount) {
		boolean syncing = aAccount.getType() == EAccountType.Xmpp && RemoteSyncUtil.remoteSyncEnabled(aAccount);
		String account = ImpsUtils.getAddressWithDomain(aAccount);
		if (syncing && !mConnected.contains(account))
			syncApi().connect(account);
		else if (!syncing && mConnected.contains(account))
			syncApi().disconnect(account);
	}

	@Override
	public void onPrimaryAccountChanged(Account aAccount) {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
	}
}
