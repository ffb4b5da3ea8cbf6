package com.lanvino.voip.ui.im.conversation;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.good.gd.R;

/**
 * Holds the message field and its neighbours of the conversation screen.
 */
public class ImConversationScreenWrapper {
	private EditText mMessageText;
	private ImageView mTypingImage;
	private TextView mCounter;
	private ImageView mVoiceInput;

	public ImConversationScreenWrapper(ViewGroup root) {
		mMessageText = (EditText) root.findViewById(R.id.im_message_screen_etMessage);
		mTypingImage = (ImageView) root.findViewById(R.id.im_message_screen_ivTyping);
		mCounter = (TextView) root.findViewById(R.id.im_message_screen_tvCounter);
		mVoiceInput = (ImageView) root.findViewById(R.id.im_message_screen_ibVoiceInput);
	}

	public EditText getMessageText() {
		return mMessageText;
	}

	/** The animation that shows while the other party types. */
	public ImageView getTypingImage() {
		return mTypingImage;
	}

	/** The characters left and parts of an SMS. */
	public TextView getCounter() {
		return mCounter;
	}

	public ImageView getVoiceInput() {
		return mVoiceInput;
	}
}
