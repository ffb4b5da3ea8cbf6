package com.lanvino.voip.ui.v2.screens.coordinator;

import android.content.Intent;
import android.view.KeyEvent;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.good.gd.R;

/**
 * The top screen of the new window manager (ESetting.UseNewWindowManager), shown by MainActivity
 * in place of the ScreenManager's containers. It gets the activity's intents and keys first.
 */
@Layout(R.layout.coordinator_screen)
public class CoordinatorScreen extends AbstractScreen {

	/** Handles an intent that the main activity received. */
	public interface IIntentHandler {
		/** @return whether the intent was handled */
		boolean handle(Intent intent);
	}

	/**
	 * @return the handler of the intents of the screen shown, or null: no screen of the new
	 * window manager handles intents yet, so MainActivity reports them not handled
	 */
	public IIntentHandler getIntentHandler() {
		return null;
	}

	/** @return whether the key was used; the coordinator shows no screen that uses keys */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
