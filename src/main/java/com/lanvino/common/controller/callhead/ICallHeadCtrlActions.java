/*
 * Declares the call-head controller actions: showing or hiding heads, reporting a head click,
 * looking up head data and state, and a permission-screen flag.
 */
package com.lanvino.common.controller.callhead;

public interface ICallHeadCtrlActions {
    
	public void showCallHeads();
    
	public void hideCallHeads();
    
	public void notifyCallHeadClick(CallHeadData head);
    
	public CallHeadData getHeadData(int callId);

	public boolean isShowingPermissionScreen();

	public void setShowingPermissionScreen(boolean showingPermissionScreen);

	public int getCallHeadState(CallHeadData head);
}
