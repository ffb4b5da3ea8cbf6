package com.lanvino.common.sdkwrapper;

/**
 * One call recording: the SDK recorder's handle and the calls whose audio it records (a second
 * call id of -1 when it records a single call), and whether it is paused and may be resumed
 * automatically.
 */
public class CallRecordingDescr {

	private final int callRecordingHandle;
	private final int callId1;
	private int callId2;
	private boolean paused;
	private boolean automaticResumePossible;

	public CallRecordingDescr(int callId1, int callId2, int callRecordingHandle) {
		this.callId1 = callId1;
		this.callId2 = callId2;
		this.callRecordingHandle = callRecordingHandle;
	}

	public int getCallRecordingHandle() {
		return callRecordingHandle;
	}

	public int getCallId1() {
		return callId1;
	}

	public int getCallId2() {
		return callId2;
	}

	public void setCallId2(int callId2) {
		this.callId2 = callId2;
	}

	public boolean isCallRecordingPaused() {
		return paused;
	}

	public boolean isAutomaticResumePossible() {
		return automaticResumePossible;
	}

	/** autoResume tells whether the pause was automatic, so that an automatic resume may end it. */
	public void setCallRecordingPaused(boolean paused, boolean autoResume) {
		this.paused = paused;
		this.automaticResumePossible = paused && autoResume;
	}

	/** Whether the recording is of exactly these calls, in either order. */
	boolean matches(int id1, int id2) {
		return (callId1 == id1 && callId2 == id2) || (callId1 == id2 && callId2 == id1);
	}

	public String dumpCallIds() {
		return CallManager.getCallRecLogStr(callId2 == -1 ? new int[] { callId1 } : new int[] { callId1, callId2 });
	}
}
