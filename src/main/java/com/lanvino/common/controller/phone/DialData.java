/*
 * Every field is public and final and is set once in the constructor. Code that resumes the call
 * after the permission is granted reads the fields directly, with no getters in between.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.sdkwrapper.CallData;

/**
 * The arguments of a call that waits for the microphone permission, kept to place it once granted.
 */
public class DialData {

	public final String mDestination;
	public final String mNickname;
	public final String mContactDisplayName;
	public final boolean mSetupVideo;
	public final boolean mWholeUri;
	public final CallData.ECallType mIntercomCallType;
	public final CallData.ECallType mCallType;
	public final boolean mDialPlanOnly;
	public final int mCallingMode;

	/**
	 * Each argument is stored exactly as passed, without null checks. Callers must give the two
	 * ECallType values and the boolean flags in this order, or they land in the wrong fields.
	 */
	public DialData(String aDestination, String aNickname, String aContactDisplayName, boolean aSetupVideo, boolean aWholeUri,
			CallData.ECallType aIntercomCallType, CallData.ECallType aCallType, boolean aDialPlanOnly, int aCallingMode) {
		mDestination = aDestination;
		mNickname = aNickname;
		mContactDisplayName = aContactDisplayName;
		mSetupVideo = aSetupVideo;
		mWholeUri = aWholeUri;
		mIntercomCallType = aIntercomCallType;
		mCallType = aCallType;
		mDialPlanOnly = aDialPlanOnly;
		mCallingMode = aCallingMode;
	}
}
