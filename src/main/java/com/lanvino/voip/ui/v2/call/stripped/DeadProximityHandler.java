/*
 * Holds the proximity screen-off wake lock during a call for DeadCallActivity.
 * activateProximitySensor acquires the lock only when none is held, the app is in the foreground,
 * there is no incoming call and the device has a proximity sensor. deactivateProximitySensor
 * releases the lock. The lock is created on first activation and reused afterwards.
 * isProximitySensorActive is the test that both paths share.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.v2.call.ProximityWeakLock;

/**
 * Stripped copy of ProximityHandler for DeadCallActivity: only the proximity wake-lock path.
 */
public class DeadProximityHandler {

	private static final String TAG = DeadProximityHandler.class.getSimpleName();

	private DeadCallActivity mActivity;
	private ProximityWeakLock mProximityWakeLock;

	public DeadProximityHandler(DeadCallActivity activity) {
		mActivity = activity;
	}

	public static boolean isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK() {
		return true;
	}

	public void activateProximitySensor() {
		if (isProximitySensorActive()) {
			Log.d(TAG, "Proximity sensor already active");
		} else if (ApplicationState.get().isBackground() || mActivity.getIncomingCall() != null) {
			Log.d(TAG, "App in background or incoming call, ignore");
		} else if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
			Log.i(TAG, "Device doesn't have proximity sensor!");
		} else {
			// The lock is created once and reused; it is not reference counted, so one release
			// undoes repeated acquires.
			if (mProximityWakeLock == null) {
				mProximityWakeLock = new ProximityWeakLock((PowerManager) mActivity.getSystemService(Context.POWER_SERVICE));
			}
			mProximityWakeLock.acquire();
			Log.i(TAG, "Proximity wakelock acquired");
		}
	}

	public void deactivateProximitySensor() {
		// When the lock was never created or is not held, nothing is released, so a second call or
		// a call before activation does nothing.
		if (isProximitySensorActive()) {
			mProximityWakeLock.release();
			Log.i(TAG, "Proximity wakelock released");
		}
	}

	public boolean isProximitySensorActive() {
		return mProximityWakeLock != null && mProximityWakeLock.isHeld();
	}
}
