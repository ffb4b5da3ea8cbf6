package com.lanvino.common.tapi;

import com.lanvino.common.util.IObservable;

/**
 * The native (cellular) phone as the VoIP phone sees it: its call state, and dialing through it.
 */
public interface ITAPICallSession {

	enum ECallStatus { EStatusIdle, EStatusRinging, EStatusOffHook }

	ECallStatus GetCallStatus();

	/** The number of the native call's other party, "" when unknown. */
	String GetRemotePartyAddress();

	/** Places a native call to the number. */
	void DialCall(String aNumber);

	/** Stops following the native phone. */
	void unsubscribe();

	IObservable<ITAPISessionObserver> getObservable();
}
