/*
 * Turns the screen off while the phone is held close during a call, in one of two modes chosen by
 * a static flag: a system proximity wake lock, or a sensor listener that darkens the activity's
 * screen. activateProximitySensor and deactivateProximitySensor bracket the active period, and
 * isProximitySensorActive checks the mode's own state to stop double activation. In sensor mode a
 * near reading darkens at once. A far reading schedules a TimeoutTask, and onTimeout, on the timer
 * thread, restores the screen only if the phone is still far after DISPLAY_DELAY.
 */
package com.lanvino.voip.ui.v2.call;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;

import java.util.Timer;

public class ProximityHandler implements SensorEventListener, ITimerTask {

	private static final String TAG = ProximityHandler.class.getSimpleName();

	/** If false use proximity sensor to monitor "near" state. If true use system wake lock to do it. */
	private static boolean USE_PROXIMITY_SCREEN_OFF_WAKE_LOCK = true;

	private CallActivity mActivity;
	private SensorManager mSensorManager;
	private Sensor mProximitySensor;
	/**
	 * Created lazily on first activation and reused for later acquire and release cycles.
	 */
	private ProximityWeakLock mProximityWakeLock = null;
	/**
	 * Last sensor reading, read by isPhoneClose from both onSensorChanged and onTimeout.
	 */
	private float mCurrentDistance;

	/**
	 * Exists only in sensor mode while registered; in wake-lock mode it stays null.
	 */
	private Timer mProximityTimer;
	private TimeoutTask mProximityTimeoutTask;
	/**
	 * Time the restore timer was scheduled; 0 means no restore is pending.
	 */
	private long mTimerSet = 0;
	private static final int DISPLAY_DELAY = 500; // in ms
	
	public ProximityHandler(CallActivity activity) {
		mActivity = activity;
		Log.i(TAG, "ProximityHandler(): USE_PROXIMITY_SCREEN_OFF_WAKE_LOCK = " + USE_PROXIMITY_SCREEN_OFF_WAKE_LOCK);
	}

	/***** Proximity Sensor Functions *****/
	public void activateProximitySensor() {
		// Does nothing when already active, when the app is in the background, during an incoming
		// call or on an emulator; otherwise it activates the mode chosen by the flag.
		Log.i(TAG, "activateProximitySensor()");
		
		if( isProximitySensorActive() ) {
			Log.d(TAG, "Proximity sensor already active");
		}
		else if( ApplicationState.get().isBackground() ) {
			Log.d(TAG, "App in background, ignore");
		}
		else if( mActivity.getIncomingCall() != null ) {
			Log.d(TAG, "Incoming Call in progress, ignore");
		}
		else if (Utils.isEmulator()) {
		    Log.i(TAG, "Emulator doesn't have proximity sensor!");
		}
		else {
			PackageManager pm = mActivity.getPackageManager();
			boolean hasProximityFeature = false;
			try {
				hasProximityFeature = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
			}
			catch (RuntimeException e) {
				Log.fail(TAG, "Exception during check of proximity sensor feature!", e);
				// A failing feature check aborts activation, leaving everything inactive.
				return;
			}
			
			if (!hasProximityFeature) {
				Log.i(TAG, "Device doesn't have proximity sensor!");
			}
			else {
				if (USE_PROXIMITY_SCREEN_OFF_WAKE_LOCK) {
					if( mProximityWakeLock == null ) {
						PowerManager pm2 = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
						mProximityWakeLock = new ProximityWeakLock(pm2);
						Log.i(TAG, "New proximity wakelock created");
					}
					mProximityWakeLock.acquire();
					Log.i(TAG, "Proximity wakelock acquired");
				}
				else {
					mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
					mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
					// Both fields are cleared on failure, so isProximitySensorActive reports false
					// and a later call can try again.
					if( mProximitySensor == null ) {
						Log.e(TAG, "Can't get Proximity Sensor!");
						mProximitySensor = null;
						mSensorManager = null;
					}
					else {
						if( !mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_UI) ) {
							Log.e(TAG, "Proximity Sensor registration failed!");
							mProximitySensor = null;
							mSensorManager = null;
						}
						else {
							// The timer is created only after registration succeeds, so
							// onSensorChanged always has a timer to schedule on.
							mProximityTimer = new Timer();
							Log.d(TAG, "Proximity Sensor found and registered");
						}
					}
				}
			}
		}
	}

	public void deactivateProximitySensor() {
		Log.i(TAG, "deactivateProximitySensor()");
		
		// Skipped when not active, so the wake lock is never released without being held.
		if( !isProximitySensorActive() ) {
			Log.d(TAG, "Proximity sensor already deactivated");
		}
		else {
			if (USE_PROXIMITY_SCREEN_OFF_WAKE_LOCK) {
				// On this one model the lock is kept while calls exist and the screen is off, so
				// the screen stays off.
				if (Utils.getDeviceModel().equals("MC40N0")) {
					PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
					if (!mActivity.getCalls().isEmpty() && !pm.isScreenOn()) {
						Log.i(TAG, "Proximity wakelock not released");
					}
					else {
						mProximityWakeLock.release();
						Log.i(TAG, "Proximity wakelock released");
					}
				}
				else {
					mProximityWakeLock.release();
					Log.i(TAG, "Proximity wakelock released");
				}
			}
			else {
				// Stop listening to proximity sensor changes.
				if( mProximitySensor != null ) {
					mSensorManager.unregisterListener(this, mProximitySensor); 
					mProximitySensor = null;
					mSensorManager = null;
					Log.d(TAG, "Proximity Sensor unregistered");
				}
				
				// Stop timer loop
				if( mProximityTimer != null ) {
					mProximityTimer.cancel();
					mProximityTimer = null;
				}
				// Cancels any pending restore, then turns the screen back on whatever the last
				// reading was.
				if( mProximityTimeoutTask != null ) {
					mProximityTimeoutTask.cancel();
					mProximityTimeoutTask = null;
				}
				
				// Switch on display view
				mActivity.darkenWholeScreen(false);
			}
			Log.d(TAG, "Proximity - screen will be enabled");
		}
	}
	
	/**
	 * Below 1.0 is near, above 5.0 is far, and in between a reading is near only if it is below
	 * the sensor's maximum range. For example, 3.0 with a range of 5.0 is near, while 5.0 with a
	 * range of 5.0 is far.
	 */
	private boolean isPhoneClose() {
	    boolean isNear = true;
	    if (mCurrentDistance < 1.0) {
	        isNear = true;
	    }
	    else if (mCurrentDistance <= 5.0) {
	        String model = Utils.getDeviceModel();
	        // On these models a reading of exactly 5.0 counts as far whatever the range.
	        if ((mCurrentDistance == 5.0) && (model.contains("SM-G800") || model.contains("LG-P769"))) {
	            // on these models a value of exactly 5.0 counts as far
	            isNear = false;
	        }
	        else if (mCurrentDistance < mProximitySensor.getMaximumRange()) {
	            isNear = true;
	        }
	        else {
	            isNear = false;
	        }
	    }
        else {
            isNear = false;
        }
        return isNear;
	}

	public void onSensorChanged(SensorEvent event) {
		Log.d(TAG, "onSensorChanged: started");
		if( event.sensor.getType() != Sensor.TYPE_PROXIMITY ) {
			Log.e(TAG, "Sensor type is not PROXIMITY!");
			return;
		}		
		// Covers events that arrive after deactivation or a failed registration, and keeps
		// isPhoneClose from reading a null sensor.
		if( mProximitySensor == null ) {
			Log.e(TAG, "Received sensor event when not registered!");
			return;
		}
		if( mActivity.getIncomingCall() != null ) {
			Log.d(TAG, "Is Incoming Call: true, ignore");
			return;
		}
		
		mCurrentDistance = event.values[0];
		Log.i(TAG, "Proximity value = " + mCurrentDistance + " (Max " + mProximitySensor.getMaximumRange() + ")");
		Log.i(TAG, "Phone is " + ( isPhoneClose() ? "NEAR" : "FAR" ));
		
		// A far reading does not light the screen at once; it starts one delayed restore, and
		// further far readings while it is pending are ignored.
		if( !isPhoneClose() ) {
		    
		    if( mActivity.isWholeScreenDarkened() ) {		        
		        if (mProximityTimeoutTask == null) {
		            mTimerSet = System.currentTimeMillis();
		            mProximityTimeoutTask = new TimeoutTask(this);
		            mProximityTimer.schedule(mProximityTimeoutTask, DISPLAY_DELAY);
		            Log.i(TAG, "Timer for Proximity started");
		        } else {
		            Log.i(TAG, "Second call to enable screen, ignore");
		        }
		    } else {
		        Log.i(TAG, "Timer for Proximity not started");
		    }
		}
		else {
			// A near reading darkens at once and cancels any pending restore, so a short far
			// reading followed by near leaves the screen dark.
			mActivity.darkenWholeScreen(true);
			Log.d(TAG, "Proximity - screen disabled");
			
			if (mProximityTimeoutTask != null) {
				mProximityTimeoutTask.cancel();
				mProximityTimeoutTask = null;
			}
		}
		Log.d(TAG, "onSensorChanged: done");
	}

    @Override
    public void onTimeout() { // called from timer thread
        Log.d(TAG, "onTimeout()");

        long timestamp = System.currentTimeMillis();
        TimeoutTask task = mProximityTimeoutTask;
        // Runs only for a pending task whose delay has fully elapsed. For example, if it was
        // scheduled at 1000 ms and fires at 1500 ms, then 1500 − 1000 = 500 ≥ 500 and it proceeds.
        if (task != null && mTimerSet > 0 && timestamp - mTimerSet >= DISPLAY_DELAY) {
            Log.i(TAG, "Timer for Proximity done");
            
            // State is reset only in sensor mode, where the timer exists.
            if( mProximityTimer != null ) { // only present if proximity sensor was used
                task.cancel();
                mProximityTimeoutTask = null;
                mTimerSet = 0;
            }
            
            // Checks proximity again, since the phone may have come close after the timer was set.
            if( !isPhoneClose() && mActivity.isWholeScreenDarkened() ) {
                // Switch on display view
                mActivity.darkenWholeScreen(false);
                Log.d(TAG, "Proximity - screen enabled");
            }
            else {
                Log.i(TAG, "Proximity is Close again");
            }
        }
    }
	
	/**
	 * In wake-lock mode, active means the lock exists and is held; in sensor mode, it means a
	 * sensor is registered.
	 */
	public boolean isProximitySensorActive() {
		boolean result = true;
		if (USE_PROXIMITY_SCREEN_OFF_WAKE_LOCK) {
			result = (mProximityWakeLock != null) && mProximityWakeLock.isHeld();
			Log.i(TAG, "Proximity wakelock is held = " + result);
		}
		else {
			result = mProximitySensor != null;
		}
		return result;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public static boolean isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK() {
		return USE_PROXIMITY_SCREEN_OFF_WAKE_LOCK;
	}	
}
