/*
 * Follows the device's data connection with a small state machine. A receiver for connectivity and
 * airplane-mode broadcasts calls checkConnection(), which reads the active network and turns it
 * into one event. Every event goes to the current state object, which may replace itself through
 * setState(), and entering or leaving a state notifies the observers. start() registers the
 * receiver and telephony listener and close() undoes it; both are guarded so repeated calls do
 * nothing. Telephony callbacks pass only service-state changes to the observers and store the
 * latest signal strength.
 */
package com.lanvino.common.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.net.Inet4Address;

/**
 * Follows the device's data connection as a state machine: the system's connectivity broadcasts
 * become IConnectivityEvents, the current state reacts to them by moving to another state, and
 * entering a state tells the observers (data connected over Wi-Fi or cell, disconnected,
 * suspended). The cellular service state and signal strength come from the telephony manager.
 */
public class ConnectivityController implements IConnectivityController, IConnectivityEvents {

	private static final String TAG = "ConnectivityController";

	public enum EStates { eDisconnected, eConnectedWifi, eConnectedCell, eSuspended }

	/** What a connected state learns of its network. */
	interface INetworkParams {
		void setIPAddress(String ipAddr);

		void setNetworkIfcName(String infcName);
	}

	private final Context mContext;
	/**
	 * Observers get onDataConnected, onDataDisconnected_, onDataSuspended and
	 * onServiceStatusChanged through the fire helpers at the end of this class.
	 */
	private final SyncObservableDelegate<IConnectivityCtrlObserver> mObservable = new SyncObservableDelegate<IConnectivityCtrlObserver>();
	/**
	 * Replaced only by setState(); the first DisconnectedState is installed without onEnter, so
	 * constructing the controller fires no disconnect.
	 */
	private BaseConnectivityState mState;
	/**
	 * Shared by the states: written before entering CellState so its onEnter reports the right
	 * type, reset to eNone only when DisconnectedState is entered, and left unchanged through
	 * Wi-Fi and suspended states.
	 */
	private ECellType mCellType = ECellType.eNone;
	/**
	 * Latest value from the telephony listener; null until the first report, or for good when
	 * telephony could not be listened to.
	 */
	private SignalStrength mSignalStrength;
	/**
	 * Lets start() and close() take effect once each, so the receiver is never registered twice or
	 * unregistered while not registered.
	 */
	private boolean mStarted;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent's contents are ignored: every broadcast re-reads the active network from
			// ConnectivityManager.
			checkConnection();
		}
	};

	private PhoneStateListener mPhoneStateListener;

	/** The settings are NetworkController's: it reads them when it handles the events. */
	public ConnectivityController(Context context, ISettingsCtrlActions settings) {
		mContext = context;
		mState = new DisconnectedState();
		// setState() is the only other place that sets type, so the initial state gets it here.
		mState.type = EStates.eDisconnected;
	}

	public static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void start() {
		if (mStarted)
			return;
		mStarted = true;
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		mContext.registerReceiver(mReceiver, filter);
		// Any exception here, for example a missing telephony service making getTelephonyManager()
		// return null, is logged and leaves mPhoneStateListener null so close() skips the
		// unlisten; the receiver stays registered.
		try {
			mPhoneStateListener = new PhoneStateListener() {
				@Override
				public void onServiceStateChanged(ServiceState serviceState) {
					if (serviceState != null)
						fireOnServiceStatusChanged(toServiceState(serviceState.getState()));
				}

				@Override
				public void onSignalStrengthsChanged(SignalStrength signalStrength) {
					mSignalStrength = signalStrength;
				}
			};
			getTelephonyManager().listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		} catch (Exception e) {
			Log.w(TAG, "no telephony state: " + e);
			mPhoneStateListener = null;
		}
		// Sets the state from the current connection at once instead of waiting for the next
		// broadcast.
		checkConnection();
	}

	public void close() {
		if (!mStarted)
			return;
		mStarted = false;
		mContext.unregisterReceiver(mReceiver);
		if (mPhoneStateListener != null)
			getTelephonyManager().listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		// The state object is left in place; onExit still runs so that, for instance, a
		// SuspendedState tells observers the suspension ended.
		mState.onExit();
	}

	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static IConnectivityCtrlObserver.EServiceState toServiceState(int state) {
		// Every value other than the three listed, out of service included, maps to eOutOfService.
		switch (state) {
		case ServiceState.STATE_IN_SERVICE:
			return IConnectivityCtrlObserver.EServiceState.eAvailable;
		case ServiceState.STATE_EMERGENCY_ONLY:
			return IConnectivityCtrlObserver.EServiceState.eEmergencyOnly;
		case ServiceState.STATE_POWER_OFF:
			return IConnectivityCtrlObserver.EServiceState.ePowOff;
		default:
			return IConnectivityCtrlObserver.EServiceState.eOutOfService;
		}
	}

	static ECellType toCellType(int networkType) {
		// Groups network types by generation; e.g. NETWORK_TYPE_NR is reported as e4G, and any
		// unlisted type, such as IWLAN, as eNone.
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return ECellType.e2G;
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return ECellType.e2_5G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return ECellType.e3G;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return ECellType.e3_5G;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return ECellType.e3_75G;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_NR:
			return ECellType.e4G;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return ECellType.eEvDo0;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return ECellType.eEvDoA;
		default:
			return ECellType.eNone;
		}
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no connectivity service or no active network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** Turns the system's current connection into an event for the current state. */
	void checkConnection() {
		NetworkInfo ni = getActiveNetworkInfo();
		// Airplane mode counts as power-off only with no connected network: with Wi-Fi turned back
		// on in airplane mode, ni is connected and the checks below report Wi-Fi.
		if ((ni == null || !ni.isConnected())
				&& Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
			onPowerOff();
			return;
		}
		// A network that is neither connected, suspended nor disconnected, such as one still
		// connecting, fires no event, and the state stays as it is.
		if (ni == null || ni.getState() == NetworkInfo.State.DISCONNECTED) {
			onDisconnected();
		} else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			if (ni.getState() == NetworkInfo.State.SUSPENDED)
				onSuspended();
			else if (ni.isConnected())
				onConnectedCell(toCellType(ni.getSubtype()));
		} else if (ni.isConnected()) {
			// Every connected non-mobile type, Ethernet and VPN included, reaches the states as
			// Wi-Fi.
			onConnectedWifi();
		}
	}

	/**
	 * Order matters: the old state exits first, so a SuspendedState sends its end of suspension.
	 * mState is then swapped before onEnter, so observers notified from onEnter already see the
	 * new state through isDataConnected().
	 */
	private void setState(BaseConnectivityState aState, EStates aType) {
		Log.d(TAG, "state " + mState.type + " -> " + aType);
		mState.onExit();
		aState.type = aType;
		mState = aState;
		mState.onEnter();
	}

	// events, handled by the current state

	@Override
	public void onPowerOff() {
		// Each event is passed to the current state, which decides whether to change state.
		mState.onPowerOff();
	}

	@Override
	public void onConnectedWifi() {
		mState.onConnectedWifi();
	}

	@Override
	public void onConnectedCell(ECellType aType) {
		mState.onConnectedCell(aType);
	}

	@Override
	public void onCell(ECellType aType) {
		mState.onCell(aType);
	}

	@Override
	public void onCellDisconnected() {
		mState.onCellDisconnected();
	}

	@Override
	public void onDisconnected() {
		mState.onDisconnected();
	}

	@Override
	public void onSuspended() {
		mState.onSuspended();
	}

	// states

	private class DisconnectedState extends BaseConnectivityState {
		@Override
		public boolean onEnter() {
			super.onEnter();
			// Cleared on every disconnect, so getCellModeType() answers eNone afterwards.
			mCellType = ECellType.eNone;
			fireOnDataDisconnected();
			return true;
		}

		@Override
		public void onConnectedWifi() {
			setState(new WifiState(), EStates.eConnectedWifi);
		}

		@Override
		public void onConnectedCell(ECellType aType) {
			// Stored before setState so CellState.onEnter reports this type.
			mCellType = aType;
			setState(new CellState(), EStates.eConnectedCell);
		}
	}

	/** Both connected states leave on a disconnect or power-off and switch between Wi-Fi and cell. */
	private abstract class ConnectedState extends BaseConnectedState {
		@Override
		protected void updateNetworkParams() {
			// getActiveNetwork() needs API 23, so below that nothing is read.
			if (Build.VERSION.SDK_INT < 23)
				return;
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			LinkProperties lp = cm == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
			if (lp == null)
				return;
			setNetworkIfcName(lp.getInterfaceName());
			// Each IPv4 address is set in turn, so with several the last one in the list is kept;
			// IPv6 addresses are skipped.
			for (LinkAddress address : lp.getLinkAddresses()) {
				if (address.getAddress() instanceof Inet4Address)
					setIPAddress(address.getAddress().getHostAddress());
			}
			Log.d(TAG, getClass().getSimpleName() + " " + mNetIfc + " " + mIpAddr);
		}

		@Override
		public void onPowerOff() {
			onDisconnected();
		}

		@Override
		public void onDisconnected() {
			setState(new DisconnectedState(), EStates.eDisconnected);
		}

		@Override
		public void onConnectedWifi() {
			// Overridden in WifiState, so this runs from CellState: it exits the cell state and
			// enters a new WifiState, which notifies a Wi-Fi connection.
			setState(new WifiState(), EStates.eConnectedWifi);
		}

		@Override
		public void onConnectedCell(ECellType aType) {
			// Overridden in CellState, so this runs from WifiState: the type is stored, then Wi-Fi
			// is exited and a new CellState reports the cell connection.
			mCellType = aType;
			setState(new CellState(), EStates.eConnectedCell);
		}
	}

	private class WifiState extends ConnectedState {
		@Override
		public boolean onEnter() {
			super.onEnter();
			fireOnDataConnected(IConnectivityCtrlObserver.EDataConType.eWiFi, ECellType.eNone);
			return true;
		}

		@Override
		public void onConnectedWifi() {
			// still on Wi-Fi: only a new address (another network) is news
			String ipAddr = mIpAddr;
			updateNetworkParams();
			// E.g. a repeated broadcast for the same network leaves the address unchanged and
			// nothing is fired; joining another network with a new address fires a second
			// onDataConnected without leaving the state.
			if (!ipAddr.equals(mIpAddr))
				fireOnDataConnected(IConnectivityCtrlObserver.EDataConType.eWiFi, ECellType.eNone);
		}
	}

	private class CellState extends ConnectedState {
		@Override
		public boolean onEnter() {
			super.onEnter();
			fireOnDataConnected(IConnectivityCtrlObserver.EDataConType.eCell, mCellType);
			return true;
		}

		@Override
		public void onConnectedCell(ECellType aType) {
			// still on cell: only a change of the cell type is news
			if (aType != mCellType)
				onCell(aType);
		}

		@Override
		public void onCell(ECellType aType) {
			// Reached for a type change while staying in CellState, e.g. e4G to e3_5G: the type is
			// updated and observers get onDataConnected again, with no exit or enter.
			mCellType = aType;
			fireOnDataConnected(IConnectivityCtrlObserver.EDataConType.eCell, mCellType);
		}

		@Override
		public void onCellDisconnected() {
			onDisconnected();
		}

		@Override
		public void onSuspended() {
			// Of the states here, only CellState handles onSuspended, so suspension is entered
			// only from a cell connection.
			setState(new SuspendedState(), EStates.eSuspended);
		}
	}

	private class SuspendedState extends BaseConnectivityState {
		@Override
		public boolean onEnter() {
			super.onEnter();
			fireOnDataSuspended(true);
			return true;
		}

		@Override
		public void onExit() {
			// Whatever the exit leads to (Wi-Fi, cell, disconnect or close()), observers get
			// onDataSuspended(false) before the next state's enter notification.
			super.onExit();
			fireOnDataSuspended(false);
		}

		@Override
		public void onPowerOff() {
			onDisconnected();
		}

		@Override
		public void onDisconnected() {
			setState(new DisconnectedState(), EStates.eDisconnected);
		}

		@Override
		public void onCellDisconnected() {
			onDisconnected();
		}

		@Override
		public void onConnectedWifi() {
			setState(new WifiState(), EStates.eConnectedWifi);
		}

		@Override
		public void onConnectedCell(ECellType aType) {
			mCellType = aType;
			setState(new CellState(), EStates.eConnectedCell);
		}
	}

	// IConnectivityController

	@Override
	public IObservable<IConnectivityCtrlObserver> getObservable() {
		return mObservable;
	}

	@Override
	public IConnectivityCtrlObserver.EDataConType getConnectionType() {
		// Reads the system directly instead of the state, so the answer may differ from
		// isDataConnected(), e.g. eNone while a network is still connecting and the state is still
		// connected.
		NetworkInfo ni = getActiveNetworkInfo();
		if (ni == null || !ni.isConnected())
			return IConnectivityCtrlObserver.EDataConType.eNone;
		// Unlike checkConnection(), VPN gets its own value here; every other connected non-mobile
		// type is eWiFi.
		switch (ni.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			return IConnectivityCtrlObserver.EDataConType.eCell;
		case ConnectivityManager.TYPE_VPN:
			return IConnectivityCtrlObserver.EDataConType.eVPN;
		default:
			return IConnectivityCtrlObserver.EDataConType.eWiFi;
		}
	}

	@Override
	public boolean isDataConnected() {
		return mState.isConnectedState();
	}

	@Override
	public SignalStrength getSignalStrength() {
		return mSignalStrength;
	}

	@Override
	public ECellType getCellModeType() {
		return mCellType;
	}

	/**
	 * Each fire helper wraps one observer call in an INotificationAction; onDataConnected always
	 * gets false as its last argument.
	 */
	private void fireOnDataConnected(final IConnectivityCtrlObserver.EDataConType aType, final ECellType aCellType) {
		mObservable.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			@Override
			public void execute(IConnectivityCtrlObserver observer) {
				observer.onDataConnected(aType, aCellType, false);
			}
		});
	}

	private void fireOnDataDisconnected() {
		mObservable.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			@Override
			public void execute(IConnectivityCtrlObserver observer) {
				observer.onDataDisconnected_();
			}
		});
	}

	private void fireOnDataSuspended(final boolean aSuspended) {
		mObservable.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			@Override
			public void execute(IConnectivityCtrlObserver observer) {
				observer.onDataSuspended(aSuspended);
			}
		});
	}

	private void fireOnServiceStatusChanged(final IConnectivityCtrlObserver.EServiceState aState) {
		mObservable.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			@Override
			public void execute(IConnectivityCtrlObserver observer) {
				observer.onServiceStatusChanged(aState);
			}
		});
	}
}
