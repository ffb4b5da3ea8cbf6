package com.lanvino.common.sdkwrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The call recordings in progress. A recording is found by the calls it records: one call id (or a
 * second id of -1) for a single call, two for a conference.
 */
public class CallRecordings {

	private final List<CallRecordingDescr> mDescrs = new ArrayList<CallRecordingDescr>();

	private static int second(int[] callIds) {
		return callIds.length > 1 ? callIds[1] : -1;
	}

	public synchronized CallRecordingDescr getCallRecDescr(int[] callIds) {
		for (CallRecordingDescr descr : mDescrs) {
			if (descr.matches(callIds[0], second(callIds)))
				return descr;
		}
		return null;
	}

	/** The recording of two calls that records this one, or null. */
	public synchronized CallRecordingDescr getCallRecDescrWithTwoAudioStreams(int callId) {
		for (CallRecordingDescr descr : mDescrs) {
			if (descr.getCallId2() != -1 && (descr.getCallId1() == callId || descr.getCallId2() == callId))
				return descr;
		}
		return null;
	}

	public synchronized void put(int[] callIds, int callRecordingHandle) {
		mDescrs.add(new CallRecordingDescr(callIds[0], second(callIds), callRecordingHandle));
	}

	public synchronized void remove(CallRecordingDescr descr) {
		mDescrs.remove(descr);
	}

	public synchronized void removeAllCallRecDescr() {
		mDescrs.clear();
	}

	public synchronized int size() {
		return mDescrs.size();
	}

	public synchronized CallRecordingDescr getAtIndex(int index) {
		return mDescrs.get(index);
	}

	/** Whether some recording, running or paused, records the call. */
	public synchronized boolean isPartOfActiveCallRecording(int callId) {
		if (callId == -1)
			return false;
		for (CallRecordingDescr descr : mDescrs) {
			if (descr.getCallId1() == callId || descr.getCallId2() == callId)
				return true;
		}
		return false;
	}

	/** Whether the recording of these calls is running. */
	public boolean isCallRecordingActive(int[] callIds) {
		CallRecordingDescr descr = getCallRecDescr(callIds);
		return descr != null && !descr.isCallRecordingPaused();
	}

	public boolean isCallRecordingPaused(int[] callIds) {
		CallRecordingDescr descr = getCallRecDescr(callIds);
		return descr != null && descr.isCallRecordingPaused();
	}
}
