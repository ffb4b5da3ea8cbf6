package com.lanvino.common.controller.remotesync;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

/**
 * Remote (server) synchronisation of the IM history of the XMPP accounts that enable it
 * (FeatureRemoteSync, account setting RemoteSyncEnabled). The SDK of this build has no remote sync
 * module and no setting names a sync server, so the controller never logs in: the messages stay
 * local and each sync request is logged as not sent.
 */
public class RemoteSyncController extends RCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions>
		implements IRemoteSyncCtrlActions {

	private static final String TAG = RemoteSyncController.class.getSimpleName();

	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;

	@Override
	public IRemoteSyncCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mSettingsCtrl = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
		mAccountsCtrl = (IAccountsCtrlActions) aController.getAccountsCtrl().getEvents();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}

	@Override
	public boolean isLoggedIn() {
		return false;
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
		notSent("new message");
	}

	@Override
	public void updateMessage(InstantMessage aMessage) {
		notSent("message update");
	}

	@Override
	public void updateImConversation(ImSession aSession) {
		notSent("conversation update");
	}

	@Override
	public void fetchRangeRevision(ImSession aSession) {
		notSent("history request");
	}

	private void notSent(String aWhat) {
		Log.d(TAG, aWhat + " not synchronised: no sync server");
	}
}
