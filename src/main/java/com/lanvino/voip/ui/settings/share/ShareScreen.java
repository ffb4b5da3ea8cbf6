/*
 * Shows a screen that recommends the application. The constructor sets the toolbar title and fills
 * the body with a branded recommendation text. The button's click sends that same text as a
 * plain-text ACTION_SEND intent through the system chooser.
 */
package com.lanvino.voip.ui.settings.share;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.good.gd.R;

/**
 * Recommends the application: Share hands the recommendation text to the app the user picks.
 */
public class ShareScreen extends AbstractSettingsScreen implements View.OnClickListener {

	public ShareScreen(MainActivity activity) {
		// The super constructor comes first, so mToolbar and getScreenLayout can be read on the
		// lines below.
		super(activity);
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tShare);
		((TextView) getScreenLayout().findViewById(R.id.share_screen_text)).setText(getShareText());
		// The screen is its own click listener, and onClick does not check which view was clicked,
		// so this button is the only view it should be registered on.
		getScreenLayout().findViewById(R.id.share_screen_button).setOnClickListener(this);
	}

	/**
	 * The text is built anew on each call, so the screen body and the shared text come from the
	 * same lookup.
	 */
	private static String getShareText() {
		return LocalString.getBrandedString(LocalString.getStr(R.string.tShareText));
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.share_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ShareScreen;
	}

	@Override
	public void onClick(View v) {
		Intent send = new Intent(Intent.ACTION_SEND);
		// The text/plain type limits the chooser to apps that accept plain text.
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getShareText());
		// createChooser makes the user pick a target app on every share, under the same title as
		// the toolbar.
		getMainActivity().startActivity(Intent.createChooser(send, LocalString.getStr(R.string.tShare)));
	}
}
