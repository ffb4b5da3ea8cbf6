/*
 * Declares the push controller's actions: storing and reading the cloud-messaging registration id
 * with an app version code, push-server registration, the wake-up timer and shutdown preparation.
 */
package com.lanvino.common.controller.push;

/**
 * Push (cloud messaging) registration and the wake-up timer.
 */
public interface IPushCtrlActions {

	void saveGcmRegistrationId(String aRegId, int aVersionCode);

	String getGcmRegistrationId(int aCurrentAppVersion);

	void registerToPushServer(boolean aRegister);

	void startPushTimer(int aTimeoutInMs);

	void cancelPushTimer();

	void enableAccounts(String aRequestType);

	void setIsBackground(boolean aBackground);

	void prepareAppShutdown();
}
