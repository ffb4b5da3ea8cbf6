package com.lanvino.common.controller.ssm;

/**
 * Update of the server side messages (SSM) identified by its id.
 */
public class SsmUpdate {

	private final int mSsmId;

	public SsmUpdate(int aSsmId) {
		mSsmId = aSsmId;
	}

	public int getSsmId() {
		return mSsmId;
	}
}
