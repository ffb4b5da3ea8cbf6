/*
 * Gives the audio output chooser's rows typed fields, which AnnotationParser fills from a view
 * tree by the id in each field's @Inject. The three text rows also name the ColorCallText and
 * ColorCallBackground settings. The constructor and recolor() hand the parser the same object and
 * root, and differ only in the last flag, which recolor() sets to true.
 */
package com.lanvino.voip.ui.phone.helpers;

import static com.lanvino.common.controller.settings.ESetting.ColorCallBackground;
import static com.lanvino.common.controller.settings.ESetting.ColorCallText;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.good.gd.R;

/**
 * Holds the rows of the audio output chooser popup: Bluetooth (with its settings chevron),
 * speakerphone and earpiece.
 */
public class AudioDeviceChooserWrapper {

	@Inject(id=R.id.audio_output_picker_bluetooth,fore=ColorCallText,back=ColorCallBackground)
	public TextView outputBT;
	/**
	 * Unlike the text rows, this one names no colour settings and passes col=false.
	 */
	@Inject(id=R.id.audio_output_picker_bluetooth_chevron,col=false)
	public ImageView btSystemSettings;
	@Inject(id=R.id.audio_output_picker_speakerphone,fore=ColorCallText,back=ColorCallBackground)
	public TextView outputSpeakerPhone;
	@Inject(id=R.id.audio_output_picker_earpiece,fore=ColorCallText,back=ColorCallBackground)
	public TextView outputEarpiece;

	public AudioDeviceChooserWrapper(ViewGroup root) {
		AnnotationParser.parseViews(this, root, false);
	}

	public void recolor(ViewGroup root) {
		AnnotationParser.parseViews(this, root, true);
	}
}
