/*
 * Callback through which FeatureXController reports login status codes.
 */
package com.lanvino.common.controller.featurex;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IFeatureXCtrlObserver extends IRealCtrlObserver {

	void onLoginResponse(int status);
	
}
