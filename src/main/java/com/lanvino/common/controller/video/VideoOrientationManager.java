/*
 * Tracks which way the device is held for video and reports each change to one listener. The
 * constructor picks a tablet or smartphone handler, then works out whether the screen's natural
 * orientation is landscape, and then takes the starting orientation from the handler. Sensor
 * callbacks from an OrientationEventListener go to updateOrientation, which maps them through the
 * handler and stores and reports the result only when it differs from the stored value. The sensor
 * listener is off until enableListener turns it on. enableListener leaves it off when rotation
 * can't be detected or, on smartphones, when system auto-rotate is off.
 */
package com.lanvino.common.controller.video;

import android.content.Context;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class VideoOrientationManager {
	private OrientationEventListener mOrientationEventListener;
	
	/**
	 * Last known orientation, read by getOrientation; it starts as the handler's initial value and
	 * only updateOrientation changes it afterwards.
	 */
	private VideoData.EOrientation mOrientation;
	
	private Context mAppContext;
	/**
	 * True when rotation 0 of the display is a landscape layout; both handlers switch their
	 * mapping tables on this flag.
	 */
	private boolean mNaturalOrientationLandscape = false; 

	private IOrientationChangedListener mListener;
	private IOrientationHandler mOrientationHandler;
	
	public interface IOrientationChangedListener {
		public void onOrientationChanged(VideoData.EOrientation newOrientation);
	}
	
	public interface IOrientationHandler {
		public VideoData.EOrientation getOrientation(int degrees);
		public VideoData.EOrientation getInitialOrientation();
	}
	
	/**
	 * Maps raw sensor degrees into four quarter-turn sectors around 0, 90, 180 and 270. 45 and 315
	 * fall in the top sector, 135 in the 90 sector and 225 in the 180 sector. Values outside
	 * 0..360, such as OrientationEventListener.ORIENTATION_UNKNOWN (-1), match no branch and give
	 * null, which updateOrientation ignores.
	 */
	public class OrientationHandlerSmartphone implements IOrientationHandler {
		@Override
		public VideoData.EOrientation getOrientation(int degrees) {
			VideoData.EOrientation orientation = null;
			
			// On a landscape-natural device each sector maps to the orientation a quarter turn
			// away: for example, 100 degrees gives Portariat here but LandscapeRight in the
			// portrait-natural branch.
			if (mNaturalOrientationLandscape) {
				if ((degrees >= 315 && degrees <= 360) || (degrees >= 0 && degrees <= 45)) {
					orientation = VideoData.EOrientation.LandscapeLeft;
				} else if (degrees > 45 && degrees <= 135 ) {
					orientation = VideoData.EOrientation.Portariat;
				} else if (degrees > 135 && degrees <=225) {
					orientation = VideoData.EOrientation.LandscapeRight;
				} else if (degrees > 225 && degrees <315){
					orientation = VideoData.EOrientation.PortariatRreverse;
				} 				
			} else {
				if ((degrees >= 315 && degrees <= 360) || (degrees >= 0 && degrees <= 45)) {
					orientation = VideoData.EOrientation.Portariat;
				} else if (degrees > 45 && degrees <= 135 ) {
					orientation = VideoData.EOrientation.LandscapeRight;
				} else if (degrees > 135 && degrees <=225) {
					orientation = VideoData.EOrientation.PortariatRreverse;
				} else if (degrees > 225 && degrees <315){
					orientation = VideoData.EOrientation.LandscapeLeft;
				} 
			}			
			
			return orientation;
		}

		@Override
		public VideoData.EOrientation getInitialOrientation() {
			return VideoData.EOrientation.Portariat;
		}
	}
	
	/**
	 * Ignores the sensor degrees and reads the display's current rotation, so the result follows
	 * the screen as the system rotates it rather than the raw tilt.
	 */
	public class OrientationHandlerTablet implements IOrientationHandler {
		private Display mDisplay = null;

		@Override
		public VideoData.EOrientation getOrientation(int degrees) {
			// The display is looked up when first needed, and looked up again on API 17 and above
			// once the cached one is no longer valid.
			if (mDisplay == null || (Utils.getApiLevel() >= 17 && !mDisplay.isValid()) ) {
				mDisplay = getWindowManager().getDefaultDisplay();
			}	
			int orientation = mDisplay.getRotation();
			
			// Example: on a portrait-natural device ROTATION_0 gives LandscapeRight and
			// ROTATION_90 gives Portariat.
			if (orientation == Surface.ROTATION_0) {
				if (mNaturalOrientationLandscape) {
					return VideoData.EOrientation.LandscapeLeft; 
				} else {
					return VideoData.EOrientation.LandscapeRight; 
				}
			} else if (orientation == Surface.ROTATION_90) {
				if (mNaturalOrientationLandscape) {
					return VideoData.EOrientation.PortariatRreverse; 
				} else {
					return VideoData.EOrientation.Portariat; 
				}
			} else if (orientation == Surface.ROTATION_180) {
				if (mNaturalOrientationLandscape) {
					return VideoData.EOrientation.LandscapeRight; 
				} else {
					return VideoData.EOrientation.LandscapeLeft; 
				}
			} else if (orientation == Surface.ROTATION_270) {
				if (mNaturalOrientationLandscape) {
					return VideoData.EOrientation.Portariat; 
				} else {
					return VideoData.EOrientation.PortariatRreverse; 
				}
			}
			
			// Reached only if getRotation returns a value other than the four Surface rotation
			// constants.
			return null;
		}

		@Override
		public VideoData.EOrientation getInitialOrientation() {
			// The degrees argument is not read by this handler, so the initial value is the
			// display rotation at construction.
			return getOrientation(0);
		}
	}

	public VideoOrientationManager(Context appContext, IOrientationChangedListener listener) {
		mAppContext = appContext;
		mListener = listener;
		
		if(Utils.isTabletApp()) {
			mOrientationHandler = new OrientationHandlerTablet();
		} else {
			mOrientationHandler = new OrientationHandlerSmartphone();
		}
		// The natural orientation is found first, since a tablet's initial value depends on it.
		initNaturalOrientation();
		mOrientation = mOrientationHandler.getInitialOrientation();
		
		// The listener stays idle until enableListener is called; each reading is then passed to
		// updateOrientation.
		mOrientationEventListener = new OrientationEventListener(mAppContext, SensorManager.SENSOR_DELAY_NORMAL) {
			
			@Override
			public void onOrientationChanged(int degrees) {
				VideoOrientationManager.this.updateOrientation(degrees);
			}
		};
	}

	public void initNaturalOrientation() {
		// getRotation returns 0 to 3 for ROTATION_0 through ROTATION_270, which is what the
		// comparisons below test.
		int orientation = getWindowManager().getDefaultDisplay().getRotation();
		
		// a taller-than-wide screen at 90/270, or a wider-than-tall screen at 0/180, means the natural orientation is landscape
		if (Utils.getDevice().getScreen().getScreenHeightInPixels() >  Utils.getDevice().getScreen().getScreenWidthInPixels() && (orientation == 1 || orientation == 3)) {
			mNaturalOrientationLandscape = true;
		} else if (Utils.getDevice().getScreen().getScreenHeightInPixels() <  Utils.getDevice().getScreen().getScreenWidthInPixels() && (orientation == 0 || orientation == 2)) {
			mNaturalOrientationLandscape = true;
		} else {
			mNaturalOrientationLandscape = false;
		}
			
		// This device model is forced to portrait-natural, whatever the screen sizes and rotation
		// show.
		if(com.lanvino.common.util.Utils.getDeviceModel().equals("Passport")) {			
			mNaturalOrientationLandscape = false;
		}
	}
	
	/**
	 * When rotation can't be detected the listener stays off and an error is logged;
	 * getOrientation then keeps returning its last value.
	 */
	public void enableListener() {
		if (isSystemScreenRotationEnabled() && mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		} else {
			Log.e("VideoOrientationManager", "Can't detect device orientation!");
		}
	}
	
	public void disableListener() {
		mOrientationEventListener.disable();
	}
	
	public VideoData.EOrientation getOrientation() {
		return mOrientation;
	}
	
	private void updateOrientation(int degrees) {
		// With no phone controller present, updates go ahead as if the phone were not vibrating.
		if (Controllers.get().phone == null || (Controllers.get().phone != null &&
				!Controllers.get().phone.isVibrating())) {
			// update only while the phone is not vibrating
			VideoData.EOrientation newOrientation = mOrientationHandler.getOrientation(degrees);

			// Null results and repeated values are dropped, so the listener is called once per
			// actual orientation change.
			if (newOrientation != null && newOrientation != mOrientation) {
				mOrientation = newOrientation;
				if (mListener != null) {
					mListener.onOrientationChanged(mOrientation);
				}
			}	
		}
	}
	
	private WindowManager getWindowManager() {
		return (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
	}
	
	private boolean isSystemScreenRotationEnabled() {
		// Tablets skip the system auto-rotate setting. On smartphones a missing setting reads as
		// the default 0 and counts as off.
		if(Utils.isTabletApp()) return true;

		return Settings.System.getInt(mAppContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}
}
