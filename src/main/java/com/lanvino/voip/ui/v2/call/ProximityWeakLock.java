package com.lanvino.voip.ui.v2.call;

import android.os.PowerManager;

import com.lanvino.common.util.Log;

/**
 * The proximity screen-off wake lock: while it is held the system turns the screen off whenever
 * the proximity sensor reports the phone near the face.
 */
public class ProximityWeakLock {

	private static final String TAG = ProximityWeakLock.class.getSimpleName();

	private final PowerManager.WakeLock mWakeLock;

	public ProximityWeakLock(PowerManager powerManager) {
		mWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
		// One release undoes any number of acquires.
		mWakeLock.setReferenceCounted(false);
	}

	public void acquire() {
		mWakeLock.acquire();
	}

	public void release() {
		if (mWakeLock.isHeld()) {
			// Waits for the phone to be moved away before the screen comes back on.
			mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
		} else {
			Log.d(TAG, "release: not held");
		}
	}

	public boolean isHeld() {
		return mWakeLock.isHeld();
	}
}
