package com.lanvino.voip.mdm;

import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Plain stand-in: the main activity's AirWatch flow in AirWatch builds. The AirWatch management
 * agent and its SDK are not available, so there is no flow to drive: it follows the activity's
 * lifecycle and logs it.
 */
public class AirWatchUiFlowHelper {

	private static final String LOG_TAG = AirWatchUiFlowHelper.class.getSimpleName();

	private MainActivity mActivity;
	private IUIController mUiController;

	public AirWatchUiFlowHelper(MainActivity activity, IUIController uiController) {
		mActivity = activity;
		mUiController = uiController;
	}

	public void onStart(MainActivity activity) {
		Log.d(LOG_TAG, "onStart");
		mActivity = activity;
	}

	public void onPause() {
		Log.d(LOG_TAG, "onPause");
	}

	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		mActivity = null;
		mUiController = null;
	}

	public void onActivityResult(int requestCode, int resultCode) {
		Log.d(LOG_TAG, "onActivityResult: " + requestCode + " " + resultCode);
	}
}
