/*
 * Loads the SCA monitored lines from settings once at start, only when both the call monitor and
 * SCA features are on, and keeps them in memory together with the selected line. Calls from a line
 * go to the phone controller through the account matched to the given SIP URI. Each appearance or
 * conference request only logs a refusal through refused; makeExclusive also tells observers that
 * the lock failed. The controller serves as its own actions interface.
 */
package com.lanvino.common.controller.callmonitor.sca;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.callmonitor.MonitoredLine;
import com.lanvino.common.controller.callmonitor.blf.BusyLampFieldController;
import com.lanvino.common.controller.callmonitor.data.PhoneBox;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared call appearance: the monitored lines (ESetting.ScaMonitoredLines), the one selected for
 * outgoing calls, and calls placed from a line. The appearances of a line (bridge in, hold, join,
 * exclusive) are driven by SCA signalling, which the SDK of this build does not offer: those
 * requests are refused, an exclusive lock is reported as failed.
 */
public class SharedCallAppearanceController extends RCtrlBase<ISharedCallAppearanceCtrlObserver, ISharedCallAppearanceCtrlActions>
		implements ISharedCallAppearanceCtrlActions {

	private static final String TAG = SharedCallAppearanceController.class.getSimpleName();

	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	private IPhoneCtrlEvents mPhoneCtrl;
	/**
	 * Filled only in onStartCtrl; getAllMonitoredLines hands out copies, so callers adding or
	 * removing entries leave it unchanged.
	 */
	private final List<MonitoredLine> mLines = new ArrayList<MonitoredLine>();
	/**
	 * URI of the selected line; null until setSelectedMonitoredLine runs, and any string is
	 * accepted, even one not in mLines.
	 */
	private String mSelectedLine;

	@Override
	public ISharedCallAppearanceCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mSettingsCtrl = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
		mAccountsCtrl = (IAccountsCtrlActions) aController.getAccountsCtrl().getEvents();
		mPhoneCtrl = (IPhoneCtrlEvents) aController.getPhoneCtrl().getEvents();
		// The other controllers are fetched before this check, so makeCall still works with the
		// features off, with an empty line list.
		if (!mSettingsCtrl.getBool(ESetting.FeatureCallMonitor) || !mSettingsCtrl.getBool(ESetting.FeatureSharedCallAppearance))
			return;
		List<String> lines = mSettingsCtrl.getList(ESetting.ScaMonitoredLines, String.class);
		// A missing setting leaves the list empty rather than failing.
		if (lines != null) {
			for (String uri : lines)
				mLines.add(new MonitoredLine(uri, BusyLampFieldController.displayName(uri)));
		}
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}

	@Override
	public void answerCall(PhoneBox aPhoneBox) {
		refused("answer", aPhoneBox.getCallMonitorHandle());
	}

	@Override
	public void scapBridgeIn(String aLineHandle, int aAppearance) {
		refused("bridge in", aLineHandle);
	}

	@Override
	public void scapHold(String aLineHandle, int aHoldProperty) {
		refused("hold", aLineHandle);
	}

	@Override
	public void scapJoin(String aLineHandle, int aAppearance) {
		refused("join", aLineHandle);
	}

	@Override
	public void makeExclusive(final String aLineHandle, int aAppearance, boolean aLock) {
		refused("exclusive", aLineHandle);
		// The failure carries a new box built from the handle, since no SCA boxes are stored here.
		final PhoneBox phoneBox = new PhoneBox(aLineHandle, "", BusyLampFieldController.displayName(aLineHandle), PhoneBox.EPhoneBoxType.SCA);
		notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>() {
			@Override
			public void execute(ISharedCallAppearanceCtrlObserver aObserver) {
				// The line handle serves as the phone box id.
				aObserver.onScaMakeExclusiveFailure(aLineHandle, phoneBox);
			}
		});
	}

	/** Calls aNumber through the account of aSipAccountUri (sip:user@domain), else the primary account. */
	@Override
	public void makeCall(String aSipAccountUri, String aNumber) {
		Account account = findAccount(aSipAccountUri);
		// An unmatched URI passes an empty nickname, which leaves the choice of account to the
		// phone controller.
		mPhoneCtrl.call(aNumber, account != null ? account.getStr(EAccSetting.Nickname) : "", "", CallData.ECallType.Generic);
	}

	@Override
	public void makeConferenceCall(String aSipAccountUri, int aCallId, int aType) {
		refused("conference", aSipAccountUri);
	}

	@Override
	public List<MonitoredLine> getAllMonitoredLines() {
		// A copy, so the caller cannot change mLines through it.
		return new ArrayList<MonitoredLine>(mLines);
	}

	@Override
	public String getSelectedMonitoredLine() {
		return mSelectedLine;
	}

	@Override
	public MonitoredLine getMonitoredLine(String aMonitoredLineUri) {
		for (MonitoredLine line : mLines) {
			// Case-insensitive; if a URI was configured twice, the first entry wins.
			if (line.getUri().equalsIgnoreCase(aMonitoredLineUri))
				return line;
		}
		return null;
	}

	@Override
	public void setSelectedMonitoredLine(final String aMonitoredLineUri) {
		// Stored before notifying, so observers calling getSelectedMonitoredLine see the new
		// value; they are told even when the URI is unchanged.
		mSelectedLine = aMonitoredLineUri;
		notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>() {
			@Override
			public void execute(ISharedCallAppearanceCtrlObserver aObserver) {
				aObserver.onSelectedMonitoredLineChanged(aMonitoredLineUri);
			}
		});
	}

	private Account findAccount(String aSipAccountUri) {
		for (Account account : mAccountsCtrl.getAccounts()) {
			// Rebuilt for each account as sip:UserName@Domain.
			String uri = "sip:" + account.getStr(EAccSetting.UserName) + "@" + account.getStr(EAccSetting.Domain);
			// Matches with or without the sip: prefix and in any case: user 100 at host matches
			// both sip:100@host and 100@HOST. The first matching account wins.
			if (uri.equalsIgnoreCase(aSipAccountUri) || uri.substring(4).equalsIgnoreCase(aSipAccountUri))
				return account;
		}
		return null;
	}

	private void refused(String aWhat, String aLine) {
		// Only logs; only makeExclusive also tells observers.
		Log.w(TAG, "SCA " + aWhat + " on " + aLine + " refused: no SCA signalling");
	}
}
