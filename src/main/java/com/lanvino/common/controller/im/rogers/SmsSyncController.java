package com.lanvino.common.controller.im.rogers;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.Date;

/**
 * SMS synchronisation with the operator's message store (FeatureRogersSmsSync): while running,
 * each request asks the store for the SMS threads, which the IM controller merges into its
 * sessions (onSmsThreadsRetrieved). No setting of this build names a message store, so a request
 * fails with ConnectionFailed.
 */
public class SmsSyncController extends RCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> implements ISmsSyncCtrlActions {

	private static final String TAG = SmsSyncController.class.getSimpleName();

	/** Why an SMS synchronisation failed. */
	public enum ESmsSyncFailureReason { ConnectionFailed, ServerError, ParseError }

	private boolean mRunning;
	private Date mRequestDate;

	@Override
	public ISmsSyncCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mRunning = false;
	}

	@Override
	public void startSmsSync() {
		if (!mRunning) {
			mRunning = true;
			notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
				@Override
				public void execute(ISmsSyncCtrlObserver aObserver) {
					aObserver.onSmsSyncResumed();
				}
			});
		}
		mRequestDate = new Date();
		Log.w(TAG, "SMS sync request failed: no message store configured");
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsSyncFailed(ESmsSyncFailureReason.ConnectionFailed);
			}
		});
	}

	@Override
	public void pauseSmsSync() {
		if (!mRunning)
			return;
		mRunning = false;
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsSyncPaused();
			}
		});
	}

	/** More (older) messages may be asked for while the sync runs. */
	@Override
	public boolean canRequestMoreMessages() {
		return mRunning;
	}

	@Override
	public Date getSmsSyncRequestDate() {
		return mRequestDate;
	}

	/** The message of the thread; its external id (date and direction) lets a later sync skip it. */
	@Override
	public InstantMessage convertSmsMsgToInstantMsg(ImSession session, SmsMessage smsMsg) {
		InstantMessage message = new InstantMessage(session, smsMsg.isIncoming() ? InstantMessage.EInstantMessageType.Incoming
				: InstantMessage.EInstantMessageType.Outgoing, smsMsg.getBody(), smsMsg.getDate());
		message.setExternalId(smsMsg.getDate() + (smsMsg.isIncoming() ? "i" : "o"));
		return message;
	}

	/** The request of requestDate is complete; an older request's answer is ignored. */
	@Override
	public void smsSyncSucceeded(Date requestDate) {
		if (mRequestDate == null || !mRequestDate.equals(requestDate))
			return;
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsSyncSucceeded();
			}
		});
	}
}
