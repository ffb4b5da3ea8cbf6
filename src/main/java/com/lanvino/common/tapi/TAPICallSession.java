/*
 * Turns the telephony manager's call-state callbacks into observer notifications and keeps the
 * latest status and remote number for callers to read. The constructor seeds the status from the
 * current call state and registers the listener. Each callback is mapped to ECallStatus and passed
 * to onNativeState, which ignores repeats, updates the remote address, and sends one status-change
 * notification plus one event-specific notification for ringing, idle to off-hook, or idle.
 * DialCall records the number it dials so the outgoing-call notification can name it when the
 * platform reports no number.
 */
package com.lanvino.common.tapi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Follows the native phone's call state through the telephony manager, from creation until
 * unsubscribe, and tells the observers of each change: a call ringing, an outgoing call starting,
 * a call ending and the phone being idle again.
 */
public class TAPICallSession implements ITAPICallSession {

	private static final String LOG_TAG = TAPICallSession.class.getSimpleName();

	private final Context mContext;
	/** Setting FeatureHldCallOnlyWhenNativeCncted: VoIP calls are held only once a native call is connected. */
	private final boolean mHoldCallOnlyWhenNativeConnected;
	private final SyncObservableDelegate<ITAPISessionObserver> mObservers = new SyncObservableDelegate<ITAPISessionObserver>();
	private final TelephonyManager mTelephonyManager;
	/**
	 * Volatile so that readers of GetCallStatus and GetRemotePartyAddress see the listener's
	 * latest writes.
	 */
	private volatile ECallStatus mStatus = ECallStatus.EStatusIdle;
	private volatile String mRemotePartyAddress = "";
	/**
	 * Set by DialCall and used only when an idle to off-hook change arrives without a number;
	 * cleared whenever the phone goes idle.
	 */
	private String mDialedNumber = "";

	private final PhoneStateListener mListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			onNativeState(toStatus(state), phoneNumber);
		}
	};

	public TAPICallSession(Context aContext, boolean aHoldCallOnlyWhenNativeConnected) {
		mContext = aContext;
		mHoldCallOnlyWhenNativeConnected = aHoldCallOnlyWhenNativeConnected;
		mTelephonyManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
		// If the service is missing or access is refused, no changes are followed, and the status
		// stays as initialised or as first read.
		if (mTelephonyManager != null) {
			try {
				mStatus = toStatus(mTelephonyManager.getCallState());
				mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (SecurityException e) {
				Log.w(LOG_TAG, "No access to the phone state: " + e.getMessage());
			}
		}
		Log.d(LOG_TAG, "Native phone " + mStatus + ", hold only when connected " + mHoldCallOnlyWhenNativeConnected);
	}

	/**
	 * Any state other than ringing or off-hook counts as idle, including values this code doesn't
	 * know.
	 */
	private static ECallStatus toStatus(int state) {
		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				return ECallStatus.EStatusRinging;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				return ECallStatus.EStatusOffHook;
			default:
				return ECallStatus.EStatusIdle;
		}
	}

	private void onNativeState(ECallStatus aStatus, String aNumber) {
		final ECallStatus previous = mStatus;
		// The platform may report the same state again; returning here keeps observers from
		// hearing of a change that did not happen.
		if (aStatus == previous)
			return;
		mStatus = aStatus;
		// A number from the platform wins; otherwise a call going straight from idle to off-hook
		// is taken to be the one DialCall placed. Example: DialCall("555"), then off-hook with an
		// empty number, gives the address 555 and the URL tel:555.
		if (aNumber != null && aNumber.length() > 0)
			mRemotePartyAddress = aNumber;
		else if (aStatus == ECallStatus.EStatusOffHook && previous == ECallStatus.EStatusIdle)
			mRemotePartyAddress = mDialedNumber;
		Log.d(LOG_TAG, "Native phone " + previous + " -> " + aStatus);

		notifyObservers(new INotificationAction<ITAPISessionObserver>() {
			@Override
			public void execute(ITAPISessionObserver observer) {
				observer.OnTAPICallStatusChanged(TAPICallSession.this);
			}
		});
		if (aStatus == ECallStatus.EStatusRinging) {
			notifyObservers(new INotificationAction<ITAPISessionObserver>() {
				@Override
				public void execute(ITAPISessionObserver observer) {
					observer.OnNativeIncomingCall(TAPICallSession.this);
				}
			});
		} else if (aStatus == ECallStatus.EStatusOffHook && previous == ECallStatus.EStatusIdle) {
			// Only idle to off-hook counts as an outgoing call; ringing to off-hook is an answered
			// incoming call and gets just the status change.
			final String url = mRemotePartyAddress.length() > 0 ? "tel:" + mRemotePartyAddress : "";
			notifyObservers(new INotificationAction<ITAPISessionObserver>() {
				@Override
				public void execute(ITAPISessionObserver observer) {
					observer.OnExternallyDialedNumber(url);
				}
			});
		} else if (aStatus == ECallStatus.EStatusIdle) {
			notifyObservers(new INotificationAction<ITAPISessionObserver>() {
				@Override
				public void execute(ITAPISessionObserver observer) {
					// Each observer hears of the ended call before it hears that the phone is
					// ready.
					observer.OnNativeCallTerminated(TAPICallSession.this);
					observer.OnPhoneReady();
				}
			});
			// Cleared after the notification is handed out, so the next call starts without the
			// old numbers.
			mRemotePartyAddress = "";
			mDialedNumber = "";
		}
	}

	private void notifyObservers(INotificationAction<ITAPISessionObserver> aAction) {
		mObservers.notifyObserver(aAction);
	}

	@Override
	public ECallStatus GetCallStatus() {
		return mStatus;
	}

	@Override
	public String GetRemotePartyAddress() {
		return mRemotePartyAddress;
	}

	@Override
	public void DialCall(String aNumber) {
		// Recorded before the dial starts, so the off-hook change it causes can find the number;
		// if starting fails, the number stays recorded until the phone next goes idle.
		mDialedNumber = aNumber;
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(aNumber)));
		// Needed because the context need not be an activity, and starting an activity from
		// outside one requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Failures such as a missing call permission or no app to place the call are only logged;
		// the caller is not told.
		try {
			mContext.startActivity(intent);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Unable to dial " + aNumber + " natively: " + e);
		}
	}

	@Override
	public void unsubscribe() {
		// After this, no callback reaches onNativeState and observers get no further events; the
		// last status and address stay readable.
		if (mTelephonyManager != null)
			mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public IObservable<ITAPISessionObserver> getObservable() {
		return mObservers;
	}
}
