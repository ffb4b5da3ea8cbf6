package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;

/**
 * Tries, one after the other, the media NAT traversal settings of an account on one kind of
 * network after a call without incoming audio, and can put the original settings back.
 */
public interface IPhoneAudioAutoFixAdapter {

	Account getAccount();

	EConnType getNetworkType();

	/** Applies the next combination; false when every one has been tried. */
	boolean tryFixAudio();

	/** Puts the account's settings back as they were before the first try. */
	void revertToOriginal();
}
