package com.lanvino.common.controller.callmonitor.blf;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callmonitor.data.PhoneBox;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.List;

/**
 * Busy lamp field: one phone box per monitored line (ESetting.BlfMonitoredLines), reported once
 * the controllers are ready. The calls on a line would come from a dialog event subscription and
 * be picked up or joined with the dialog's id, which the SDK of this build does not offer: the
 * boxes stay without calls and those requests are refused.
 */
public class BusyLampFieldController extends RCtrlBase<IBusyLampFieldCtrlObserver, IBusyLampFieldCtrlActions>
		implements IBusyLampFieldCtrlActions {

	private static final String TAG = BusyLampFieldController.class.getSimpleName();

	private ISettingsCtrlActions mSettingsCtrl;

	@Override
	public IBusyLampFieldCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mSettingsCtrl = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
	}

	@Override
	public void onReadyCtrl() {
		if (!mSettingsCtrl.getBool(ESetting.FeatureCallMonitor) || !mSettingsCtrl.getBool(ESetting.FeatureBusyLampField))
			return;
		List<String> lines = mSettingsCtrl.getList(ESetting.BlfMonitoredLines, String.class);
		if (lines == null)
			return;
		for (final String uri : lines) {
			final PhoneBox phoneBox = new PhoneBox(uri, "", displayName(uri), PhoneBox.EPhoneBoxType.BLF);
			notifyObserver(new INotificationAction<IBusyLampFieldCtrlObserver>() {
				@Override
				public void execute(IBusyLampFieldCtrlObserver aObserver) {
					aObserver.onPhoneBoxAdded(uri, phoneBox);
				}
			});
		}
	}

	@Override
	public void onDestroyCtrl() {
	}

	/** The user part of a line's URI, e.g. "sip:201@host" gives "201". */
	public static String displayName(String aUri) {
		String name = aUri.startsWith("sip:") ? aUri.substring(4) : aUri;
		int at = name.indexOf('@');
		return at < 0 ? name : name.substring(0, at);
	}

	@Override
	public void answerCall(PhoneBox aPhoneBox) {
		Log.w(TAG, "Call pickup on " + aPhoneBox + " refused: no dialog event support");
	}

	@Override
	public void joinCall(String aRemoteLineUri, String aDialogId, int aLocalLineId, int aCallId) {
		Log.w(TAG, "Join of " + aRemoteLineUri + " refused: no dialog event support");
	}
}
