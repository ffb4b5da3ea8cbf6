/*
 * Watches the proximity sensor and broadcasts LOCK when something comes near and UNLOCK half a
 * second after it moves away. A static initializer checks for the sensor when the class loads,
 * which needs Utils' context to be ready. The listener classifies each reading and calls onNear or
 * onFar, and those two methods share the near, locked and unlockTask state.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.rendator.sdk.android.Async;

public class ProximitySensorAutoLock {

	/**
	 * Matches exactly the two actions broadcast by onNear and by the delayed unlock task.
	 */
	public static final IntentFilter INTENT_FILTER =
		new IntentFilter() {
			{
				addAction("ProximitySensorAutoLock.LOCK");
				addAction("ProximitySensorAutoLock.UNLOCK");
			}
		};

	private static boolean proximityAvailable;
	private static boolean listenerShouldRegister = false; // by default, should not
	private static boolean listenerIsRegistered = false;
	private static boolean screenIsOn = true;
	private static boolean locked = false;
	private static boolean near = false;

	private static Runnable unlockTask;
	
	private static SensorManager sensorManager;
	private static Sensor sensor;

	static {
		if(Utils.isEmulator()) { // emulator doesn't have proximity
			Log.d("ProximitySensorAutoLock", "Emulator doesn't have proximity sensor");
			proximityAvailable = false;
		}
		else {
			if(Utils.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
				sensorManager = (SensorManager) Utils.getContext().getSystemService(Context.SENSOR_SERVICE);
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	
				if (sensor != null) {
					Log.d("ProximitySensorAutoLock","Proximity Sensor is available");
					proximityAvailable = true;
				}
				else {
					Log.w("ProximitySensorAutoLock","Can't get Proximity Sensor!");
					proximityAvailable = false;
				}
			} 
			else {
				Log.i("ProximitySensorAutoLock","Device doesn't have Proximity Sensor");
				proximityAvailable = false;
			}
		}
	}

	private static SensorEventListener listener = new SensorEventListener() {
		private boolean isNear(SensorEvent event) {
			boolean midVal = false;
			// A reading below 1 counts as near, and a reading above 5 counts as far. A reading
			// from 1 to 5 counts as near only when it is below the sensor's maximum range. With a
			// range of 5.0, a reading of 3 is near and a reading of 5.0 is far.
			float distance = event.values[0];

			if(distance < 1) {
				midVal = true;
			}
			else if(distance <= 5) { 
				// a reading of exactly 5.0 on LG-P769 counts as far
				if (Utils.getDeviceModel().contains("LG-P769") && distance == 5.0) {
					midVal = false;
				}
				// otherwise near only below the sensor's maximum range
				else if(distance < sensor.getMaximumRange()) {
					midVal = true;
				}
			}
			
			return midVal;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		@Override
		public void onSensorChanged(SensorEvent event) {			
			if(isNear(event)) {
				onNear();
			}
			else {
				onFar();
			}
		}
	};
	
	private static void onNear() {
		// Acts only on a change from far to near, so repeated near readings send a single LOCK.
		// Any pending unlock is cancelled first, so a quick return keeps the lock.
		if(!near) {
			near = true;

			if(unlockTask != null) {
				Async.removeCallbacks(unlockTask);
				unlockTask = null;
			}

			locked = true;
			Intent intent = new Intent();
			intent.setAction("ProximitySensorAutoLock.LOCK");
			Utils.getContext().sendBroadcast(intent);
		}
	}
	
	private static void onFar() {
		if(near) {
			near = false;		

			// Unlock after a short delay.
			if(locked && unlockTask == null) {
				unlockTask = new Runnable() {
					public void run() {
						// The task does nothing if onNear cleared or replaced unlockTask during
						// the 500 ms delay.
						if(unlockTask == this) {
							locked = false;
							Intent intent = new Intent();
							intent.setAction("ProximitySensorAutoLock.UNLOCK");
							Utils.getContext().sendBroadcast(intent);
							unlockTask = null;
						}
					}
				};

				Async.postDelayed(unlockTask, 500);
			}
		}
	}
}
