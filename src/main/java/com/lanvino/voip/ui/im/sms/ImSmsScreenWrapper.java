/*
 * Looks up the SMS screen's views once from the given root and hands them out through getters; it
 * keeps no other state. The root must hold these ids with the widget types cast here, since a view
 * of another type fails its cast in the constructor.
 */
package com.lanvino.voip.ui.im.sms;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.ui.im.chips.RecipientsEditor;
import com.good.gd.R;

/**
 * Holds the fields and buttons of the new SMS screen.
 */
public class ImSmsScreenWrapper {
	private View mMessageToLayout;
	private RecipientsEditor mMessageTo;
	private ImageButton mMessageToBtn;
	private Button mBtnSendFrom;
	private EditText mMessageText;
	private TextView mCounter;
	private ImageView mVoiceInput;
	private ImageButton mSendBtn;

	/**
	 * findViewById returns null for an id the root lacks, so the matching getter then returns null
	 * rather than failing here.
	 */
	public ImSmsScreenWrapper(ViewGroup root) {
		mMessageToLayout = root.findViewById(R.id.im_sms_screen_llMessageTo);
		mMessageTo = (RecipientsEditor) root.findViewById(R.id.im_sms_screen_etMessageTo);
		mMessageToBtn = (ImageButton) root.findViewById(R.id.im_sms_screen_btnMessageTo);
		mBtnSendFrom = (Button) root.findViewById(R.id.im_sms_screen_btnSendFrom);
		mMessageText = (EditText) root.findViewById(R.id.im_sms_screen_etMessage);
		mCounter = (TextView) root.findViewById(R.id.im_sms_screen_tvCounter);
		mVoiceInput = (ImageView) root.findViewById(R.id.im_sms_screen_ibVoiceInput);
		mSendBtn = (ImageButton) root.findViewById(R.id.im_sms_screen_ibSend);
	}

	/** The recipients field with its add button. */
	public View getMessageToLayout() {
		return mMessageToLayout;
	}

	public RecipientsEditor getMessageTo() {
		return mMessageTo;
	}

	/** Adds a recipient from the contacts. */
	public ImageButton getMessageToBtn() {
		return mMessageToBtn;
	}

	/** Chooses which of the contact's numbers the SMS goes to. */
	public Button getBtnSendFrom() {
		return mBtnSendFrom;
	}

	public EditText getMessageText() {
		return mMessageText;
	}

	public TextView getCounter() {
		return mCounter;
	}

	public ImageView getVoiceInput() {
		return mVoiceInput;
	}

	public ImageButton getSendBtn() {
		return mSendBtn;
	}
}
