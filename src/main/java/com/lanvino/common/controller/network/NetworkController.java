/*
 * Tracks the device's data connection and turns connectivity callbacks into the coarse connection
 * types reported to observers. onStartCtrl wires this controller to the settings and accounts
 * controllers and starts a ConnectivityController. That controller's callbacks update
 * mCurrConnType and mServcieState and fan notifications out through notifyObserver. On API 16 and
 * below, the Wi-Fi sleep policy is saved and overridden while Wi-Fi is in use, then restored when
 * Wi-Fi is left. Settings changes re-apply the 3G call switch, the Wi-Fi lock and the certificate
 * validation flags. A snapshot of up, non-loopback network interfaces is kept, and one VPN-like
 * and one direct interface are picked from it.
 */
package com.lanvino.common.controller.network;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.lanvino.common.connectivity.ConnectivityController;
import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * This controller monitors the connection type and other connectivity parameters
 */
public class NetworkController extends RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> implements IConnectivityCtrlObserver, INetworkCtrlEvents,
		ISettingsObserver {

	private IController mCtrl;
	private Context mCtx;
	/**
	 * Starts as Initial so the first callback is not reported as a lost connection; while it stays
	 * Initial, getConnectionStatus asks the connectivity controller directly.
	 */
	private EConnType mCurrConnType = EConnType.Initial;
	/**
	 * Last cell type passed to onDataConnected; it decides between CellHighSpeed and CellLowSpeed.
	 */
	private ECellType mCurrCellType = ECellType.eNone;

	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountCtrl;

	private ConnectivityController mConnCtrl;
	/**
	 * Policy read before the first override; null means nothing is saved, so repeated acquires
	 * keep the first value and release only writes back when something was saved.
	 */
	private Integer savedWifiPolicy = null;

	/**
	 * Changed only by onServiceStatusChanged; isCellServiceReady is true only for eAvailable.
	 */
	private EServiceState mServcieState = EServiceState.ePowOff;
	/**
	 * Last seen Allow3gCall value, compared in onSettingsChanged so notifications fire only on a
	 * real change.
	 */
	private boolean mAllow3gCall;

	/**
	 * Both picks are rebuilt by updateNetworkInterfaces and stay null when no matching interface
	 * had an IPv4 address.
	 */
	private NetworkInterfaceInfo mDirectConnNetworkInterface;
	private NetworkInterfaceInfo mVpnNetworkInterface;

	/**
	 * onDestroyCtrl clears every pending callback and message on this handler.
	 */
	private Handler mNetworkHandler = new Handler();

	@Override
	public void onStartCtrl(IController aCtrl, Context aContext) {
		mCtx = aContext;
		mCtrl = aCtrl;
		// These references must be set first, because the observer registration, the
		// ConnectivityController and wifiLockAcquire below all read mSettingsCtrl.
		mSettingsCtrl = (ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents();
		mAccountCtrl = (IAccountsCtrlActions) mCtrl.getAccountsCtrl().getEvents();

		mSettingsCtrl.attachObserver(this, ESettingGroup.CallSettings, ESettingGroup.OtherSettings, ESettingGroup.GenbandData);
		mConnCtrl = new ConnectivityController(mCtx, mSettingsCtrl);
		// The observer is attached before start(), so callbacks raised once the connectivity
		// controller runs reach this class.
		mConnCtrl.getObservable().attachObserver(this);
		mConnCtrl.start();

		mAllow3gCall = mSettingsCtrl.getBool(ESetting.Allow3gCall);

		// Applies the stored lock setting at startup, before any Wi-Fi connection is reported.
		if (mSettingsCtrl.getBool(ESetting.WifiLock)) {
			Log.d("NetworkController", "WifiLock on");
			wifiLockAcquire();
		}
		else {
			Log.d("NetworkController", "WifiLock off");
		}

		setSSLCertificationValidation();
		// Fills the interface snapshot so the getters return data even when called with update set
		// to false.
		updateNetworkInterfaces();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		Log.d("NetworkController", "shutdown()");
		// A throw from any step skips the steps after it and is only logged.
		try {
			mNetworkHandler.removeCallbacksAndMessages(null);
			mConnCtrl.close();
			mConnCtrl.getObservable().detachObserver(this);
			wifiLockRelease();

			mSettingsCtrl.detachObserver(this);
			mSettingsCtrl = null;
		}
		catch (Throwable e) {
			Log.e("NetworkController", "Shutdown exception " + e.getMessage());
		}
	}

	@Override
	public void onCellModeChanged(boolean aIsInCallModeWanted) {
		// Not implemented
	}

	@Override
	public void onDataConnected(final EDataConType type, final ECellType cellType, boolean simultan) {
		// Battery saver status is refreshed on every connection callback, before the type is
		// mapped.
		mAccountCtrl.updateBatterySaverStatus();
		Log.d("NetworkController", "OnDataConnected called with following parameters. conType " + type.toString() + " cellType " +
				cellType.toString() + (simultan ? " simultan" : " non simultan."));

		if (type == EDataConType.eWiFi) {
			if (mCurrConnType != EConnType.Initial && mCurrConnType != EConnType.Wifi) {
			}
			mCurrConnType = EConnType.Wifi;
			// Holding Wi-Fi re-applies the sleep-policy override; each cell or none branch
			// releases it.
			wifiLockAcquire();
			fireOnDataConnected(mCurrConnType);
		}
		else if (type == EDataConType.eCell) {
			if (mCurrConnType != EConnType.Initial && mCurrConnType == EConnType.CellUnknown) {
			}
			if (mCurrConnType == EConnType.CellHighSpeed) {
			}
			if (mCurrConnType != EConnType.CellLowSpeed) {
			}

			// CellUnknown is set only briefly; the switch below always replaces it within this
			// call.
			mCurrConnType = EConnType.CellUnknown;
			wifiLockRelease();
			mCurrCellType = cellType;

			// Example: e4G or eEvDo0 gives CellHighSpeed; any other cell type, eNone included,
			// gives CellLowSpeed.
			switch (mCurrCellType) {
			case e3G:
			case e3_5G:
			case e4G:
			case eEvDoA:
			case eEvDo0:
				mCurrConnType = EConnType.CellHighSpeed;
				break;
			default:
				mCurrConnType = EConnType.CellLowSpeed;
				break;
			}

			fireOnDataConnected(mCurrConnType);
		}
		else { // EDataConType.eNone
			// A loss is reported only after a real connection (not Initial or None) and only when
			// ConnectivityManager confirms no active network; the disconnect notice is sent in
			// every case.
			if (mCurrConnType != EConnType.Initial && mCurrConnType != EConnType.None) {
				if (!isConnected()) {
					// confirmed connection lost
					fireOnConnectionLost(mCurrConnType.getName());
				}
			}
			mCurrConnType = EConnType.None;
			wifiLockRelease();
			fireOnDataDisconnected();
		}
	}

	@Override
	public void onDataDisconnected_() {
		// Follows the same steps as the eNone branch of onDataConnected.
		Log.d("NetworkController", "onDataDisconnected called!");

		if (mCurrConnType != EConnType.Initial && mCurrConnType != EConnType.None) {
			if (!isConnected()) {
				// confirmed connection lost
				fireOnConnectionLost(mCurrConnType.getName());
			}
		}
		mCurrConnType = EConnType.None;
		wifiLockRelease();
		fireOnDataDisconnected();
	}

	/**
	 * True only when an active network exists and is connected or connecting; an exception while
	 * querying is logged and counts as not connected.
	 */
	private boolean isConnected() {
		NetworkInfo ni = null;
		try {
			ConnectivityManager conMgr = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
			ni = conMgr.getActiveNetworkInfo();
		}
		catch (Exception e) {
			Log.d("NetworkController", "Unexpected e2 = " + e);
		}
		return ni != null && ni.isConnectedOrConnecting();
	}

	@Override
	public void onDataSuspended(boolean suspended) {
		Log.d("NetworkController", "onDataSuspended()");
	}

	@Override
	public void onServiceStatusChanged(EServiceState eServiceState) {
		EServiceState old = mServcieState;
		mServcieState = eServiceState;
		mAccountCtrl.updateBatterySaverStatus();
	}

	@Override
	public INetworkCtrlEvents getEvents() {
		return this;
	}

	/**
	 * On API 16 and below with WifiLock on, the current policy is saved once and 2 is written if
	 * WRITE_SETTINGS is granted. The log line after the write prints whether or not permission was
	 * present. The final read is for logging only; -1 means no resolver or a failed read.
	 */
	private void wifiLockAcquire() {
		ContentResolver cr = Utils.getContext().getContentResolver();

		// The Wi-Fi sleep policy is only changed on API level 16 and below
		if (Build.VERSION.SDK_INT <= 16 && mSettingsCtrl.getBool(ESetting.WifiLock)) {
			try {
				if (cr != null) {

					if (savedWifiPolicy == null) {
						// When the setting is unset, WIFI_SLEEP_POLICY_DEFAULT (0) is stored.
						savedWifiPolicy = Settings.System.getInt(cr, "wifi_sleep_policy", WIFI_SLEEP_POLICY_DEFAULT);

						Log.d("NetworkController", "Previous WiFi sleep policy(\"" + getWifiSleepPolicyDescription(savedWifiPolicy) + "\") stored.");
					}

					if (PermissionHandler.checkPermission(mCtx, android.Manifest.permission.WRITE_SETTINGS)) {
						Settings.System.putInt(cr, "wifi_sleep_policy", 2);
					}
					Log.d("NetworkController", "WiFi sleep policy 'WIFI_SLEEP_POLICY_NEVER' set.");
				}
				else {
					Log.d("NetworkController", "Cannot set WiFi radio policy, cr == NULL!");
				}
			}
			catch (Exception e) {
				Log.e("NetworkController", "Wifi policy setting error: " + e);
			}
		}

		int current = -1;
		try {
			if (cr != null) {
				current = Settings.System.getInt(cr, "wifi_sleep_policy", WIFI_SLEEP_POLICY_DEFAULT);
			}
		}
		catch (Exception e) {
			Log.e("NetworkController", "Wifi policy get error: " + e);
		}

		Log.d("NetworkController", "Current WiFi sleep policy (after acquire) is " + current);
	}

	/**
	 * Restores the saved policy without checking the WifiLock setting, so both leaving Wi-Fi and
	 * turning the lock off undo the override.
	 */
	private void wifiLockRelease() {
		ContentResolver cr = Utils.getContext().getContentResolver();

		// The Wi-Fi sleep policy is only restored on API level 16 and below
		if (Build.VERSION.SDK_INT <= 16) {
			if (cr != null) {
				if (savedWifiPolicy != null) {
					try {
						if (PermissionHandler.checkPermission(mCtx, android.Manifest.permission.WRITE_SETTINGS)) {
							Settings.System.putInt(cr, "wifi_sleep_policy", savedWifiPolicy);
						}
						Log.d("NetworkController", "WiFi sleep policy(\"" + getWifiSleepPolicyDescription(savedWifiPolicy) + "\") restored.");
					}
					catch (Exception e) {
						Log.e("NetworkController", "Wifi policy restoration error: " + e);
					}
					// Cleared even when the write failed or permission was missing, so the next
					// acquire saves the policy again.
					savedWifiPolicy = null;
				}
			}
			else {
				Log.d("NetworkController", "Cannot set WiFi radio policy, cr == NULL!");
			}
		}

		int current = -1;
		try {
			if (cr != null) {
				current = Settings.System.getInt(cr, "wifi_sleep_policy", WIFI_SLEEP_POLICY_DEFAULT);
			}
		}
		catch (Exception e) {
			Log.e("NetworkController", "Wifi policy get error: " + e);
		}

		Log.d("NetworkController", "Current WiFi sleep policy (after relase) is " + current);
	}

	// Constant from hidden Settings.System class
	private static final int WIFI_SLEEP_POLICY_DEFAULT = 0;

	/**
	 * Callers pass only a non-null savedWifiPolicy; the switch unboxes val. Values outside 0 to 2
	 * map to "Unknown".
	 */
	private String getWifiSleepPolicyDescription(Integer val) {
		String toReturn;

		switch (val) {
		case WIFI_SLEEP_POLICY_DEFAULT:
			toReturn = "After 15 min";
			break;

		case 1:
			toReturn = "Never";
			break;

		case 2:
			toReturn = "Never when plugged in";
			break;

		default:
			toReturn = "Unknown";
			break;
		}

		return toReturn;
	}

	private void fireOnDataConnected(final EConnType conType) {
		// The type is captured as a final, so each observer receives the value current when this
		// method was called.
		notifyObserver(new INotificationAction<INetworkCtrlObserver>() {
			@Override
			public void execute(INetworkCtrlObserver aObserver) {
				aObserver.onDataConnected(conType);
			}
		});
	}

	private void fireOnDataDisconnected() {
		notifyObserver(new INotificationAction<INetworkCtrlObserver>() {
			@Override
			public void execute(INetworkCtrlObserver aObserver) {
				aObserver.onDataDisconnected();
			}
		});
	}

	private void fireOnConnectionLost(final String connName) {
		notifyObserver(new INotificationAction<INetworkCtrlObserver>() {
			@Override
			public void execute(INetworkCtrlObserver aObserver) {
				aObserver.onConnectionLost(connName);
			}
		});
	}

	/* ************************************************** */

	/**
	 * @return EConnType. Returns EConnType.None if network is disconnected.
	 */
	@Override
	public EConnType getConnectionStatus() {
		// Only Wi-Fi is recovered here; if the connectivity controller reports a cell link while
		// the state is Initial, Initial is returned.
		EConnType ret = mCurrConnType;
		if (mCurrConnType == EConnType.Initial && mConnCtrl != null) {
			Log.d("NetworkController", "Connection type is Initial. Double check");
			EDataConType eDataConType = mConnCtrl.getConnectionType();
			Log.d("NetworkController", "eDataConType is " + eDataConType);
			if (eDataConType == EDataConType.eWiFi) {
				ret = EConnType.Wifi;
			}
		}

		return ret;
	}

	@Override
	public IConnectivityController getConnectivityCtrl() {
		return mConnCtrl;
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changed) {
		for (ESetting setting : changed) {
			Log.d("NetworkController", "onSettingsChanged called, changedSettingsFlags=" + setting);
		}

		// Example: on CellHighSpeed, turning Allow3gCall off sends a disconnect notice but leaves
		// mCurrConnType unchanged; turning it back on re-announces CellHighSpeed. On Wi-Fi,
		// nothing is sent.
		if (changed.contains(ESetting.Allow3gCall)) {
			boolean allow3gCall = mSettingsCtrl.getBool(ESetting.Allow3gCall);
			if (mAllow3gCall != allow3gCall && mCurrConnType != EConnType.Wifi) {
				if (allow3gCall) {
					fireOnDataConnected(mCurrConnType);
				}
				else {
					fireOnDataDisconnected();
				}
			}
			mAllow3gCall = allow3gCall;
		}

		if (changed.contains(ESetting.WifiLock)) {
			if (mSettingsCtrl.getBool(ESetting.WifiLock)) {
				wifiLockAcquire();
			}
			else {
				wifiLockRelease();
			}
		}

		// Certificate flags are re-applied on every settings change, whichever settings changed.
		setSSLCertificationValidation();
	}

	@Override
	public boolean isCellServiceReady() {
		// Any state other than eAvailable is logged and reported as not ready.
		if (mServcieState.equals(EServiceState.eAvailable))
			return true;
		else {
			Log.w("NetworkController", "Service is in " + mServcieState);
			return false;
		}
	}

	/**
	 * The HTTPS flag is inverted: VerifyHttpsCert true means ignore false. The per-account flags
	 * change only when the feature is enabled and the primary account is Registered; otherwise
	 * they keep their previous values.
	 */
	private void setSSLCertificationValidation() {
		Log.i("NetworkController", "Setting SSL certification validation.");
		BriaSslCertValidationManager.setIgnoreTlsCertVerify(mSettingsCtrl.getBool(ESetting.ProvisioningIgnoreTlsCertVerify));
		BriaSslCertValidationManager.setIgnoreHttpsCert(!mSettingsCtrl.getBool(ESetting.VerifyHttpsCert));

		if (mSettingsCtrl.genbandEnabled()) {
			Account acc = mAccountCtrl.getPrimaryAccount();
			if (acc != null && acc.getAccountStatus().equals(EAccountStatus.Registered)) {
				BriaSslCertValidationManager.setIgnoreSopiCertVerify(acc.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify));
				BriaSslCertValidationManager.setIgnoreWamCertVerify(acc.getBool(EAccSetting.GenbandAccIgnoreWamCertVerify));
			}
		}
	}

	private void updateNetworkInterfaces() {
		Log.d("NetworkController", "updateNetworkInterfaces start");
		// The list and both picks are rebuilt from scratch on each call.
		mNetworkInterfaces.clear();

		mDirectConnNetworkInterface = null;
		mVpnNetworkInterface = null;

		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Loopback and down interfaces are left out of the snapshot entirely.
				if (!networkInterface.isLoopback() && networkInterface.isUp()) {

					NetworkInterfaceInfo nInfo = new NetworkInterfaceInfo();
					nInfo.name = networkInterface.getName();
					nInfo.displayName = networkInterface.getDisplayName();

					for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
						if (!inetAddress.isLoopbackAddress()) {
							// Only IPv4 addresses are kept, upper-cased, in enumeration order.
							String ip = inetAddress.getHostAddress().toUpperCase();
							InetAddressUtils.isIPv4Address(ip);
							if (InetAddressUtils.isIPv4Address(ip)) {
								nInfo.ipAddresses.add(ip);
							}
						}
					}

					if (networkInterface.getParent() != null)
						nInfo.parentInterface = networkInterface.getParent().getName();

					for (NetworkInterface subNetworkInterface : Collections.list(networkInterface.getSubInterfaces())) {
						nInfo.subInterfaces.add(subNetworkInterface.getName());
					}

					nInfo.isVirtual = networkInterface.isVirtual();
					nInfo.isP2P = networkInterface.isPointToPoint();

					nInfo.toString = networkInterface.toString();

					// Only interfaces holding an IPv4 address are classified by the first three
					// letters of the name. For example, tun0 becomes the VPN pick and wlan0 the
					// direct pick. When several interfaces match, the last one enumerated wins.
					if (nInfo.ipAddresses.size() > 0)

					{

						String name = nInfo.getName().substring(0, 3);

						if (name.equals("ppp") || name.equals("tun") || name.equals("tap") || name.equals("l2t") || name.equals("ips")) {
							mVpnNetworkInterface = nInfo;
						}
						else {
							mDirectConnNetworkInterface = nInfo;
						};
					}

					// Every up, non-loopback interface is listed, even one without an IPv4
					// address.
					mNetworkInterfaces.add(nInfo);

				}
			}
		}
		catch (SocketException e) {
			// A SocketException stops enumeration; interfaces and picks collected so far stay.
			Log.e("NetworkController", e.toString());
		}

		Log.d("NetworkController", "updateNetworkInterfaces finish");
	}

	@Override
	public NetworkInterfaceInfo getDirectConnNetworkInterface(boolean update) {
		if (update)
			updateNetworkInterfaces();

		return mDirectConnNetworkInterface;
	}

	@Override
	public NetworkInterfaceInfo getVpnNetworkInterface(boolean update) {
		if (update)
			updateNetworkInterfaces();

		return mVpnNetworkInterface;
	}

	/**
	 * Plain holder filled by updateNetworkInterfaces; its fields are package-private and set only
	 * there.
	 */
	public static class NetworkInterfaceInfo {
		String name;
		public String getName() {
			return name;
		}

		String displayName;
		List<String> ipAddresses = new ArrayList<String>();
		String parentInterface;
		List<String> subInterfaces = new ArrayList<String>();
		boolean isVirtual;
		boolean isP2P;
		/**
		 * Holds the NetworkInterface text captured at snapshot time, returned by toString().
		 */
		String toString;

		@Override
		public String toString() {
			return toString;
		}

		/**
		 * Returns the first IPv4 address kept for this interface, or an empty string when none was
		 * found.
		 */
		public String getIp() {
			return (ipAddresses.size() > 0) ? ipAddresses.get(0) : "";
		}
	};

	/* ************************ */

	private List<NetworkInterfaceInfo> mNetworkInterfaces = new ArrayList<NetworkInterfaceInfo>();

}
