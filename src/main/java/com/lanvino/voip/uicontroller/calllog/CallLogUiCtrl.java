/*
 * Gives the screens one call log that is either the BroadWorks log or the local log, chosen anew
 * on every call by two settings. Each action looks up the log in use through getLog and forwards
 * to it. Both logs are observed from the constructor to onUiCtrlShutDown, each through its own
 * LogObserver. A LogObserver relays an event only if its log is the one in use at the moment the
 * event arrives.
 */
package com.lanvino.voip.uicontroller.calllog;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

/**
 * The call log as the screens see it. While BroadWorks and its enterprise call log are on, the
 * log is the server's; otherwise it is the local one. Only the events of the log in use reach the
 * UI observers.
 */
public class CallLogUiCtrl extends SpecUICtrl<ICallLogUiCtrlObserver, ICallLogUiCtrlEvents, Void>
		implements IUIBaseType.CommLog, ICallLogUiCtrlEvents {

	/**
	 * Relays the events of one of the two logs while it is the one in use.
	 */
	private class LogObserver implements ICommLogCtrlObserver {
		/**
		 * Which log this observer listens to. It is compared with isBroadWorksLog on each event,
		 * so a change of the settings silences the old log at once.
		 */
		private final boolean mBroadWorks;

		LogObserver(boolean broadWorks) {
			mBroadWorks = broadWorks;
		}

		@Override
		public void onLogListUpdated() {
			// Events of the log not in use are dropped. For example, with BroadWorks off, the
			// BroadWorks observer has mBroadWorks true and isBroadWorksLog false, so nothing is
			// sent.
			if (mBroadWorks == isBroadWorksLog())
				notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>() {
					@Override
					public void execute(ICallLogUiCtrlObserver observer) {
						observer.onLogListUpdated();
					}
				});
		}

		@Override
		public void onCallLogCursorRefreshed() {
			if (mBroadWorks == isBroadWorksLog())
				notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>() {
					@Override
					public void execute(ICallLogUiCtrlObserver observer) {
						observer.onCallLogCursorRefreshed();
					}
				});
		}

		@Override
		public void onMissedCallListUpdated(final int missedCallCount) {
			// The count is captured in the action and passed unchanged to each observer.
			if (mBroadWorks == isBroadWorksLog())
				notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>() {
					@Override
					public void execute(ICallLogUiCtrlObserver observer) {
						observer.onMissedCallListUpdated(missedCallCount);
					}
				});
		}

		@Override
		public void onChangeCallLogFilterType(final LocalCallLogController.ECallLogFilterType filterType) {
			if (mBroadWorks == isBroadWorksLog())
				notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>() {
					@Override
					public void execute(ICallLogUiCtrlObserver observer) {
						observer.onChangeCallLogFilterType(filterType);
					}
				});
		}
	}

	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Both observers live as long as this object, so the same instances can be detached at
	 * shutdown.
	 */
	private final LogObserver mLocalLogObserver = new LogObserver(false);
	private final LogObserver mBroadWorksLogObserver = new LogObserver(true);

	public CallLogUiCtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		// The settings actions are read once here and queried on every choice of log.
		mSettingsCtrl = (ISettingsCtrlActions) mCtrl.getEvents().getSettingsCtrl().getEvents();
		mCtrl.getEvents().getLocalCommLogCtrl().getObservable().attachObserver(mLocalLogObserver);
		mCtrl.getEvents().getBroadWorksCommLogCtrl().getObservable().attachObserver(mBroadWorksLogObserver);
	}

	@Override
	public ICallLogUiCtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getEvents().getLocalCommLogCtrl().getObservable().detachObserver(mLocalLogObserver);
		// Detaches the same two instances that the constructor attached.
		mCtrl.getEvents().getBroadWorksCommLogCtrl().getObservable().detachObserver(mBroadWorksLogObserver);
	}

	private boolean isBroadWorksLog() {
		// Both must hold: with BroadWorks enabled but the enterprise call log setting off, the
		// local log is still used.
		return mSettingsCtrl.isBroadworksEnabled() && mSettingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog);
	}

	private ICommLogCtrlEvents getLog() {
		// Chosen on each call, so two calls such as getListSize and getCallLogItem can reach
		// different logs if the settings change between them.
		return (ICommLogCtrlEvents) (isBroadWorksLog() ? mCtrl.getEvents().getBroadWorksCommLogCtrl() : mCtrl.getEvents().getLocalCommLogCtrl()).getEvents();
	}

	@Override
	public LocalCallLogController.ECallLogFilterType getCallLogFilterType() {
		return getLog().getCallLogFilterType();
	}

	@Override
	public void setCallLogFilterType(LocalCallLogController.ECallLogFilterType filterType) {
		getLog().setCallLogFilterType(filterType);
	}

	@Override
	public void refreshCallList() {
		// Refreshes only the log in use; the other log is left as it is.
		getLog().refreshCallList();
	}

	@Override
	public void markAllRead() {
		getLog().markAllRead();
	}

	@Override
	public int getMissedCallCount() {
		return getLog().getMissedCallCount();
	}

	@Override
	public CallLogDataObject getLastMissedCall() {
		return getLog().getLastMissedCall();
	}

	@Override
	public CallLogDataObject getCallLogItem(int position) {
		// Maps to the log's getCommLogItem; the position indexes the log chosen at this call.
		return getLog().getCommLogItem(position);
	}

	@Override
	public void deleteLog(int id, String recordingFile, int callStatus) {
		getLog().deleteLog(id, recordingFile, callStatus);
	}

	@Override
	public void deleteRecordingFile(int id, String recordingFile) {
		getLog().deleteRecordingFile(id, recordingFile);
	}

	@Override
	public String getNumberWithoutDomain(CallLogDataObject callLog) {
		return getLog().getNumberWithoutDomain(callLog);
	}

	@Override
	public String getNumberWithDomain(CallLogDataObject callLog) {
		return getLog().getNumberWithDomain(callLog);
	}

	@Override
	public void setCallLogDataObject(CallLogDataObject callLog) {
		// Maps to setCommLogDataObject of the log in use at this moment.
		getLog().setCommLogDataObject(callLog);
	}

	@Override
	public void setPositionForScreen(int position) {
		getLog().setPositionForScreen(position);
	}

	@Override
	public int getListSize() {
		return getLog().getListSize();
	}

	@Override
	public void deleteAllLog() {
		getLog().deleteAllLog();
	}

	@Override
	public void deleteMissedCallsLog() {
		getLog().deleteMissedCallsLog();
	}
}
