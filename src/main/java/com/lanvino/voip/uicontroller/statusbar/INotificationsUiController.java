package com.lanvino.voip.uicontroller.statusbar;

import android.app.Notification;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.util.BriaSendLog;

/**
 * The status bar notifications of the app, and the messages it shows to the user in the app.
 */
public interface INotificationsUiController extends IUICtrlEvents {

	public static enum EStBarUIState implements IUIStateEnum { }

	public void sendNewMsg(StatusMessage msg);

	public void sendNewErrorMsg(String message, StatusMessage.EStatusMsgCategory category);

	public void sendNewStatusMsg(String message, StatusMessage.EStatusMsgCategory category);

	public void sendNewErrorMsg(String subHeader, String details, StatusMessage.EStatusMsgCategory category);

	public void sendNewUrgentMsg(String subHeader, String details, StatusMessage.EStatusMsgCategory category);

	public void updateRemoteDebugNotification(boolean isActive);

	public void updateUnreadMessagesNotification(int noOfUnreadMsgs, int noOfUnreadSessions, ImSession.ESessionType sessionType, boolean vibrateSound);

	public void updateBuddySubscReqNotification(boolean isActive);

	/**
	 * The account notification that the service keeps in the foreground with.
	 */
	public void setAccountNotification(Notification notification);

	public Notification getAccountNotification();

	/**
	 * The log sending in progress, or null.
	 */
	public void setBriaSendLog(BriaSendLog briaSendLog);

	public BriaSendLog getBriaSendLog();

	/**
	 * Posts the notifications again in the new language.
	 */
	public void onLocaleChanged();
}
