/*
 * Builds and shows the audio output popup for the call activity, keeping the latest instance so it
 * can be dismissed later.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.good.gd.R;

public class DeadAudioOutputHandler {
    @SuppressWarnings("unused")
    private final static String TAG = DeadAudioOutputHandler.class.getSimpleName();

	private DeadCallActivity mActivity;
	
	private DeadAudioDeviceChooser mOutputChooser;
	
	public DeadAudioOutputHandler(DeadCallActivity activity) {
		mActivity = activity;
	}
	
	public void updateButtonState() {
	}
	
	/**
	 * Each call inflates a fresh picker against the call screen layout without attaching it,
	 * centres the popup over v and stores it, so dismissOutputChooser reaches only the most recent
	 * one.
	 */
	public void showOutputChooser(View v) {
		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup pickerContent = (ViewGroup)inflater.inflate(R.layout.audio_output_device_picker, mActivity.getCallScreenLayout(), false);
        
        mOutputChooser = new DeadAudioDeviceChooser(mActivity, pickerContent);
        mOutputChooser.showAtLocation(v, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Does nothing if no chooser has been shown yet.
	 */
	public void dismissOutputChooser() {
		if (mOutputChooser != null)
			mOutputChooser.dismiss();
	}
}
