/*
 * Attaches to the remote debug controller in the constructor and detaches in onUiCtrlShutDown.
 * Screen actions (connect, disconnect, status reads) go to the controller's actions interface. The
 * controller's callbacks come back through onStatusChanged, onAppExit and onLogSettingsToLog. On a
 * status change the status bar notification is set before the UI observers are told. Logging the
 * settings reads them through the settings UI controller, which is fetched from the shared
 * IUIController on each call.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.util.BriaSendLog;

/**
 * Fronts the remote debug (help desk assistant) controller: connects and disconnects the link,
 * turns its status changes into connected / disconnected events for the UI observers and the
 * status bar notification, and relays the console's requests to exit and to log the settings.
 */
public class RemoteDebugUICtrl extends SpecUICtrl<IRemoteDebugUICtrlObserver, IRemoteDebugUICtrlActions, IUIStateEnum>
							   implements IRemoteDebugCtrlObserver, IUIBaseType.RemoteDebug, IRemoteDebugUICtrlActions {

	private static final String LOG_TAG = RemoteDebugUICtrl.class.getSimpleName();

	private IUIController mUiController;
	private IController mCtrl;
	/**
	 * Used only to fetch the connectivity service in isNetworkAvailable.
	 */
	private Context mContext;
	private IRemoteDebugCtrlActions mRemoteDebugCtrl;

	public RemoteDebugUICtrl(IUIController uiCtrl, IController ctrl, Context context) {
		mUiController = uiCtrl;
		mCtrl = ctrl;
		mContext = context;
		mRemoteDebugCtrl = (IRemoteDebugCtrlActions) mCtrl.getRemoteDebugCtrl().getEvents();
		mCtrl.getRemoteDebugCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IRemoteDebugUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getRemoteDebugCtrl().getObservable().detachObserver(this);
	}

	@Override
	public boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when there is no active network, and the null check
		// turns that case into false. A network that exists but is not yet connected also yields
		// false.
		NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@Override
	public void connect() {
		// connect maps to the controller's start rather than to a method of the same name.
		mRemoteDebugCtrl.start();
	}

	@Override
	public void disconnect() {
		mRemoteDebugCtrl.disconnect();
	}

	@Override
	public EHdaConnectionStatus getCurrentConnectionStatus() {
		return mRemoteDebugCtrl.getCurrentConnectionStatus();
	}

	/**
	 * A reference number from the console (READY_TO_CONNECT_TO_CONSOLE) counts as connected, as
	 * does the console joining; every end of the link counts as disconnected. CONNECTING and
	 * UNDEFINED change nothing.
	 */
	@Override
	public void onStatusChanged(final RemoteDebugStatusMessage rdStatus, final EHdaConnectionStatus status) {
		Log.d(LOG_TAG, "onStatusChanged: " + status);
		switch (status) {
			case READY_TO_CONNECT_TO_CONSOLE:
			case CONNECTED_TO_CONSOLE:
				// The notification is switched on before the observers are notified, so it is
				// already updated when a screen handles onConnected.
				mUiController.getStatusBarUICBase().getUICtrlEvents().updateRemoteDebugNotification(true);
				notifyObserver(new INotificationAction<IRemoteDebugUICtrlObserver>() {
					@Override
					public void execute(IRemoteDebugUICtrlObserver observer) {
						// onConnected also receives the status, so observers can tell a reference
						// number (READY_TO_CONNECT_TO_CONSOLE) from the console having joined.
						observer.onConnected(rdStatus.getMessage(), status);
					}
				});
				break;
			case DISCONNECTED:
			case DISCONNECTED_REMOTELY:
			case UNAUTHORIZED:
			case ERROR:
				// Every end of the link clears the notification in the same way, whatever its
				// cause. The cause reaches the observers only through the message text.
				mUiController.getStatusBarUICBase().getUICtrlEvents().updateRemoteDebugNotification(false);
				notifyObserver(new INotificationAction<IRemoteDebugUICtrlObserver>() {
					@Override
					public void execute(IRemoteDebugUICtrlObserver observer) {
						observer.onDisconnected(rdStatus.getMessage());
					}
				});
				break;
			// Any status not listed above is only logged at the top of the method.
			default:
				break;
		}
	}

	@Override
	public void onAppExit() {
		// The exit request is only relayed. This class does not end the app itself and leaves that
		// to the observers.
		notifyObserver(new INotificationAction<IRemoteDebugUICtrlObserver>() {
			@Override
			public void execute(IRemoteDebugUICtrlObserver observer) {
				observer.onAppExit();
			}
		});
	}

	@Override
	public void onLogSettingsToLog() {
		// The settings are read through the settings UI controller's events interface, looked up
		// at call time rather than cached in a field.
		BriaSendLog.logSettingsToLog(mUiController.getSettingsUICBase().getUICtrlEvents());
	}
}
