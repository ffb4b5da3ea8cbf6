/*
 * Popup that lets the user pick an audio output on the call screen. It is built around an already
 * inflated picker view, is focusable and closes on outside touches over a dimmed background, and
 * routes the four picker rows found by AudioDeviceChooserWrapper to onClick.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lanvino.voip.ui.phone.helpers.AudioDeviceChooserWrapper;
import com.good.gd.R;

public class DeadAudioDeviceChooser extends PopupWindow implements View.OnClickListener {

    private DeadCallActivity mActivity;
    private ViewGroup mContentView;
    private AudioDeviceChooserWrapper mWrapper;
    
    public DeadAudioDeviceChooser(DeadCallActivity activity, ViewGroup contentView) {
        // The final true is PopupWindow's focusable flag, so the popup takes focus while shown.
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mActivity = activity;
        mContentView = contentView;
        
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.dimmed_bkg));
        
        mWrapper = new AudioDeviceChooserWrapper(contentView);
        
        mWrapper.outputBT.setOnClickListener(this);
        mWrapper.btSystemSettings.setOnClickListener(this);
        mWrapper.outputSpeakerPhone.setOnClickListener(this);
        mWrapper.outputEarpiece.setOnClickListener(this);
    }
    
	@Override
	public void onClick(View v) {
		// The Bluetooth, speakerphone and earpiece rows only swap the call panel's output icon to
		// the matching spinner image and dismiss; the Bluetooth chevron opens the system Bluetooth
		// settings instead.
		switch (v.getId()) {
		case R.id.audio_output_picker_bluetooth:
			mActivity.getCallScreen().callPanel.output.setImageResource(R.drawable.icon_bluetooth_spinner);
			dismiss();
			break;
		case R.id.audio_output_picker_bluetooth_chevron:
			Intent btSettingsIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			mActivity.startActivity(btSettingsIntent);
			dismiss();
			break;
		case R.id.audio_output_picker_speakerphone:
			mActivity.getCallScreen().callPanel.output.setImageResource(R.drawable.icon_speaker_spinner);
			dismiss();
			break;
		case R.id.audio_output_picker_earpiece:
			mActivity.getCallScreen().callPanel.output.setImageResource(R.drawable.icon_handset_earpiece_spinner);
			dismiss();
			break;
		}

		// Runs after every click, including unmatched ids and after dismiss.
		mWrapper.recolor(mContentView);
	}

}
