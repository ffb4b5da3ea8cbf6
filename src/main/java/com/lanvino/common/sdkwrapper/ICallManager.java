package com.lanvino.common.sdkwrapper;

/**
 * Types of the call manager's audio test.
 */
public interface ICallManager {

	/** The device whose audio the loopback test plays back. */
	enum AudioCaptureDevice { MIC }
}
