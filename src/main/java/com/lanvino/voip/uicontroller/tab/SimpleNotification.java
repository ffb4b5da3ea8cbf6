package com.lanvino.voip.uicontroller.tab;

/**
 * A notification for the user that the main activity shows in a dialog; one raised while the
 * activity is missing waits in the UI controller until the activity resumes.
 */
public class SimpleNotification {

	public String mNotificationTitle;
	public String mNotificationMessage;
	/**
	 * Raised while the app was in the background.
	 */
	public boolean mForBGAlert;
}
