package com.lanvino.common.controller.callmonitor.data;

import android.text.TextUtils;

/**
 * One call on a monitored line: its SCA appearance number or BLF dialog id, its state, and the
 * local line and users taking part. Two calls are equal when their dialog ids are.
 */
public class PhoneBoxCall implements Cloneable {

	private final int mAppearance;
	private EPhoneBoxCallState mState;
	private final String mDialogId;
	private final String mLocalLineUri;
	private final String mLocalUser;
	private final String mRemoteUser;
	private final String mRemoteDisplayName;

	public PhoneBoxCall(int aAppearance, EPhoneBoxCallState aState, String aDialogId, String aLocalLineUri, String aLocalUser,
			String aRemoteUser, String aRemoteDisplayName) {
		mAppearance = aAppearance;
		mState = aState;
		mDialogId = aDialogId;
		mLocalLineUri = aLocalLineUri;
		mLocalUser = aLocalUser;
		mRemoteUser = aRemoteUser;
		mRemoteDisplayName = aRemoteDisplayName;
	}

	public int getAppearance() {
		return mAppearance;
	}

	public EPhoneBoxCallState getState() {
		return mState;
	}

	public String getDialogId() {
		return mDialogId;
	}

	public String getLocalLineUri() {
		return mLocalLineUri;
	}

	public String getLocalUser() {
		return mLocalUser;
	}

	public String getRemoteUser() {
		return mRemoteUser;
	}

	public String getRemoteDisplayName() {
		return mRemoteDisplayName;
	}

	@Override
	public PhoneBoxCall clone() {
		return new PhoneBoxCall(mAppearance, mState, mDialogId, mLocalLineUri, mLocalUser, mRemoteUser, mRemoteDisplayName);
	}

	@Override
	public boolean equals(Object aOther) {
		return aOther instanceof PhoneBoxCall && TextUtils.equals(mDialogId, ((PhoneBoxCall) aOther).mDialogId);
	}

	@Override
	public int hashCode() {
		return mDialogId == null ? 0 : mDialogId.hashCode();
	}
}
