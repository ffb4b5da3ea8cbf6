package com.lanvino.voip.ui.v2.call;

import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.phone.helpers.AudioDeviceChooserWrapper;
import com.good.gd.R;

/**
 * The audio output button of the call screen. While a Bluetooth device is connected it replaces
 * the speaker toggle, shows the current output and opens a chooser of Bluetooth, speakerphone
 * and earpiece; the choice goes to the phone controller.
 */
public class AudioOutputHandler implements View.OnClickListener {

	private static final String TAG = AudioOutputHandler.class.getSimpleName();

	private CallActivity mActivity;
	private PopupWindow mOutputChooser;

	public AudioOutputHandler(CallActivity activity) {
		mActivity = activity;
	}

	/**
	 * Puts the speaker and output buttons' states in the activity's state map and sets the output
	 * icon.
	 */
	public void updateButtonState() {
		boolean bluetooth = Controllers.get().phone.isBluetoothConnected();
		mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.speaker,
				bluetooth ? AbstractCallActivity.EPanelButtonState.GONE : AbstractCallActivity.EPanelButtonState.VISIBLE);
		mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.output,
				bluetooth ? AbstractCallActivity.EPanelButtonState.VISIBLE : AbstractCallActivity.EPanelButtonState.GONE);
		EPhoneAudioOutput output = Controllers.get().phone.getPhoneAudioOutput();
		int icon = R.drawable.icon_handset_earpiece_spinner;
		if (output == EPhoneAudioOutput.eBluetooth) {
			icon = R.drawable.icon_bluetooth_spinner;
		} else if (output == EPhoneAudioOutput.eSpeakerPhone) {
			icon = R.drawable.icon_speaker_spinner;
		}
		mActivity.getCallScreen().callPanel.output.setImageResource(icon);
	}

	/**
	 * Each call inflates a new chooser, shown centred over the given view.
	 */
	public void showOutputChooser(View v) {
		dismissOutputChooser();
		ViewGroup content = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.audio_output_device_picker, mActivity.getCallScreenLayout(), false);
		AudioDeviceChooserWrapper wrapper = new AudioDeviceChooserWrapper(content);
		wrapper.outputBT.setOnClickListener(this);
		wrapper.btSystemSettings.setOnClickListener(this);
		wrapper.outputSpeakerPhone.setOnClickListener(this);
		wrapper.outputEarpiece.setOnClickListener(this);
		wrapper.recolor(content);

		mOutputChooser = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mOutputChooser.setOutsideTouchable(true);
		// A background lets a touch outside dismiss the popup.
		mOutputChooser.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.dimmed_bkg));
		mOutputChooser.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	public void dismissOutputChooser() {
		if (mOutputChooser != null) {
			mOutputChooser.dismiss();
			mOutputChooser = null;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.audio_output_picker_bluetooth_chevron) {
			mActivity.startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
		} else if (id == R.id.audio_output_picker_bluetooth) {
			Controllers.get().phone.setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
		} else if (id == R.id.audio_output_picker_speakerphone) {
			Controllers.get().phone.setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
		} else if (id == R.id.audio_output_picker_earpiece) {
			Controllers.get().phone.setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
		}
		Log.d(TAG, "Audio output is now " + Controllers.get().phone.getPhoneAudioOutput());
		dismissOutputChooser();
		updateButtonState();
	}
}
