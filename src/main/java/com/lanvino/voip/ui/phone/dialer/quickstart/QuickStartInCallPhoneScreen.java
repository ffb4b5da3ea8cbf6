package com.lanvino.voip.ui.phone.dialer.quickstart;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

/**
 * The quick start menu opened while a call is in progress: the same calls, placed beside it.
 */
public class QuickStartInCallPhoneScreen extends QuickStartPhoneScreen {

	public QuickStartInCallPhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eQuickStartInCall;
	}
}
