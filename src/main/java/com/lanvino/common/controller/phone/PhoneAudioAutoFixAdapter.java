/*
 * The constructor picks the STUN and ICE settings for the network and records their starting
 * values. tryFixAudio moves the cursor mNext through the fixed combinations, and revertToOriginal
 * restores the recorded values. Both go through apply, which writes the two settings and hands the
 * account to changeAccount.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

/**
 * Audio auto-fix of one account on Wi-Fi or on cellular networks: each try applies the next
 * combination of STUN and ICE for media on that network (the account's own one is skipped) and
 * re-registers the account with it.
 */
public class PhoneAudioAutoFixAdapter implements IPhoneAudioAutoFixAdapter {

	private static final String LOG_TAG = PhoneAudioAutoFixAdapter.class.getSimpleName();

	/** STUN, ICE */
	private static final boolean[][] COMBINATIONS = { { false, false }, { true, false }, { true, true }, { false, true } };

	private final Account mAccount;
	private final EConnType mNetworkType;
	private final IAccountsCtrlActions mAccounts;
	private final EAccSetting mStunSetting;
	private final EAccSetting mIceSetting;
	/**
	 * These are read once here, so reverting restores the values from before the first try,
	 * however many tries followed.
	 */
	private final boolean mOriginalStun;
	private final boolean mOriginalIce;
	/**
	 * This index only grows, so once all four combinations are used, tryFixAudio keeps returning
	 * false.
	 */
	private int mNext;

	public PhoneAudioAutoFixAdapter(Account aAccount, EConnType aNetworkType, IAccountsCtrlActions aAccounts, ISettingsCtrlActions aSettings) {
		mAccount = aAccount;
		mNetworkType = aNetworkType;
		mAccounts = aAccounts;
		// Any type other than Wifi, including None or Initial, selects the mobile settings.
		boolean wifi = aNetworkType == EConnType.Wifi;
		mStunSetting = wifi ? EAccSetting.UseStunWifi : EAccSetting.UseStunMobile;
		mIceSetting = wifi ? EAccSetting.UseIceWifi : EAccSetting.UseIceMobile;
		mOriginalStun = aAccount.getBool(mStunSetting);
		mOriginalIce = aAccount.getBool(mIceSetting);
	}

	@Override
	public Account getAccount() {
		return mAccount;
	}

	@Override
	public EConnType getNetworkType() {
		return mNetworkType;
	}

	@Override
	public boolean tryFixAudio() {
		// Example with original STUN true and ICE false: the first call applies false/false, the
		// second skips true/false and applies true/true, the third applies false/true, and the
		// fourth returns false.
		while (mNext < COMBINATIONS.length) {
			boolean[] combination = COMBINATIONS[mNext++];
			if (combination[0] == mOriginalStun && combination[1] == mOriginalIce)
				continue;
			Log.i(LOG_TAG, "Trying STUN " + combination[0] + ", ICE " + combination[1] + " on " + mNetworkType);
			apply(combination[0], combination[1]);
			return true;
		}
		return false;
	}

	@Override
	public void revertToOriginal() {
		// When the account already holds the original values, for example when no combination was
		// applied, nothing is rewritten and the account is not changed again.
		if (mAccount.getBool(mStunSetting) != mOriginalStun || mAccount.getBool(mIceSetting) != mOriginalIce) {
			Log.i(LOG_TAG, "Reverting to STUN " + mOriginalStun + ", ICE " + mOriginalIce + " on " + mNetworkType);
			apply(mOriginalStun, mOriginalIce);
		}
	}

	private void apply(boolean aStun, boolean aIce) {
		mAccount.set(mStunSetting, aStun);
		mAccount.set(mIceSetting, aIce);
		mAccounts.changeAccount(mAccount, true);
	}
}
