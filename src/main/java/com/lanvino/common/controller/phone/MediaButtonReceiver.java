/*
 * Turns hardware media-button presses into volume and mute actions on a shared SoundManager.
 * onReceive checks the broadcast action, reads the KeyEvent extra and switches on its key code.
 * Nothing happens until mSoundManager has been assigned from outside.
 */
package com.lanvino.common.controller.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.util.AndroidLog;

/**
 * Handles media button key events and forwards them to the sound manager.
 * Must be registered in AndroidManifest.xml for the
 * android.intent.action.MEDIA_BUTTON action.
 */
public class MediaButtonReceiver extends BroadcastReceiver{

	/**
	 * Static so the receiver instance the system creates can reach the sound manager; while it is
	 * null, button events are logged and dropped.
	 */
	public static SoundManager mSoundManager;

		@Override
		public void onReceive(Context aContext, Intent aIntent) {

			if (Intent.ACTION_MEDIA_BUTTON.equals(aIntent.getAction())) {
				KeyEvent event = (KeyEvent) aIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event != null) {
					AndroidLog.v(MediaButtonReceiver.class.getSimpleName(), "Intent.ACTION_MEDIA_BUTTON - KeyEvent: "+ event.toString());
					// Only key-up events act, so a press, which delivers both a down and an up
					// event, changes volume or mute once.
					if (KeyEvent.ACTION_UP == event.getAction() &&
							null != mSoundManager) {
						switch (event.getKeyCode()) {
							case KeyEvent.KEYCODE_VOLUME_UP:
							case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
								mSoundManager.increaseVolume();
								break;
							case KeyEvent.KEYCODE_VOLUME_DOWN:
							case KeyEvent.KEYCODE_MEDIA_NEXT:
								mSoundManager.decreaseVolume();
								break;
							case KeyEvent.KEYCODE_VOLUME_MUTE:
								mSoundManager.setStreamMute(true);
								break;
							case KeyEvent.KEYCODE_HEADSETHOOK:
							case KeyEvent.KEYCODE_MUTE:
								mSoundManager.setMicrophoneMute(true);
								break;
						}
					}
				}
			}
		}
}
