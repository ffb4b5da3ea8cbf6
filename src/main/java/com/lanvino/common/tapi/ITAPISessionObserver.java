package com.lanvino.common.tapi;

/**
 * Native phone events.
 */
public interface ITAPISessionObserver {

	void OnTAPICallStatusChanged(ITAPICallSession aSession);

	/** A native call rings. */
	void OnNativeIncomingCall(ITAPICallSession aSession);

	/** A native outgoing call started, to aUrl ("tel:" and the number, or "" when unknown). */
	void OnExternallyDialedNumber(String aUrl);

	/** The native phone is idle again after a call. */
	void OnPhoneReady();

	void OnNativeCallTerminated(ITAPICallSession aSession);
}
