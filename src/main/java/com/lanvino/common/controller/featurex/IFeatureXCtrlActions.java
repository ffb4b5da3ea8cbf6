/*
 * Actions FeatureXController offers: logging in and querying login state.
 */
package com.lanvino.common.controller.featurex;

public interface IFeatureXCtrlActions {
	void login(String username, String password, String server, boolean rememberPass);
	boolean isLoggedIn();
}
