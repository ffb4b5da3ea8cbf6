/*
 * DTMF keypad panel over the call screen. showDtmfKeypad saves the name/number text, flips from
 * the call controls to the keypad and attaches listeners to the twelve keys, each tagged with its
 * digit or symbol. hideDtmfKeypad plays the flip in reverse, restores the saved text and detaches
 * the listeners. A key press appends its tag to the name/number view, first clearing the saved
 * text. mIsShown keeps show and hide from running twice in a row, and both return whether they
 * acted.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;
import com.lanvino.voip.ui.phone.helpers.DtmfFlipAnimation;
import com.good.gd.R;

public class DeadDtmfPanelHandler implements View.OnClickListener {

	private DeadCallActivity mActivity;
	
	private TextView mTypingTextView;
	
	private View mCallControlPanel;
	private View mDtmfKeypadPanel;
	
	private boolean mIsShown;
	
	/**
	 * Loaded in refresh; null until the keypad has been shown once.
	 */
	private String mNoCallMessage;
	private String mOldText;
	
	public DeadDtmfPanelHandler(DeadCallActivity activity) {
		mActivity = activity;
		mTypingTextView = mActivity.getCallScreen().callNameNumber;
		mCallControlPanel = mActivity.getCallScreen().callPanel.container;
		mDtmfKeypadPanel = mActivity.getCallScreen().dtmfPanel.container;
		mOldText = mTypingTextView.getText().toString();
	}
	
	private void assignClickListeners() {
		CallScreenWrapper.DtmfPanelWrapper pad = mActivity.getCallScreen().dtmfPanel;
		// These tags are the characters onClick appends.
		pad.b1.setTag("1"); pad.b1.setOnClickListener(this);
		pad.b2.setTag("2"); pad.b2.setOnClickListener(this);
		pad.b3.setTag("3"); pad.b3.setOnClickListener(this);
		pad.b4.setTag("4"); pad.b4.setOnClickListener(this);
		pad.b5.setTag("5"); pad.b5.setOnClickListener(this);
		pad.b6.setTag("6"); pad.b6.setOnClickListener(this);
		pad.b7.setTag("7"); pad.b7.setOnClickListener(this);
		pad.b8.setTag("8"); pad.b8.setOnClickListener(this);
		pad.b9.setTag("9"); pad.b9.setOnClickListener(this);
		pad.b0.setTag("0"); pad.b0.setOnClickListener(this);
		pad.astx.setTag("*"); pad.astx.setOnClickListener(this);
		pad.hash.setTag("#"); pad.hash.setOnClickListener(this);
	}
	
	/**
	 * Detached while hidden so key presses are ignored.
	 */
	private void disableClickListeners() {
		CallScreenWrapper.DtmfPanelWrapper pad = mActivity.getCallScreen().dtmfPanel;
        pad.b1.setOnClickListener(null);
        pad.b2.setOnClickListener(null);
        pad.b3.setOnClickListener(null);
        pad.b4.setOnClickListener(null);
        pad.b5.setOnClickListener(null);
        pad.b6.setOnClickListener(null);
        pad.b7.setOnClickListener(null);
        pad.b8.setOnClickListener(null);
        pad.b9.setOnClickListener(null);
        pad.b0.setOnClickListener(null);
        pad.astx.setOnClickListener(null);
        pad.hash.setOnClickListener(null);
	}
	
    @SuppressLint("NewApi")
    public void refresh() {
        mNoCallMessage = mActivity.getString(R.string.tPhoneTabCallInActiveState);

        if (mActivity.getActiveCall() == null) {
            CustomToast.makeCustText(mActivity, mNoCallMessage, Toast.LENGTH_LONG).show();
        }

        mOldText = mTypingTextView.getText().toString();

		mTypingTextView.clearFocus();
	}
	
	@Override
	public void onClick(View v) {
        if (mActivity.getActiveCall() == null) {
            //no ongoing call - show error message
            CustomToast.makeCustText(mActivity, mNoCallMessage, Toast.LENGTH_LONG).show();
        } else {
            // Compared case-insensitively with the saved text, so the saved name or number is
            // cleared before the first typed key.
            if(mTypingTextView.getText().toString().equalsIgnoreCase(mOldText)) { 	// user pressed a key the first time
                mTypingTextView.setText("");
            }

            mTypingTextView.append((String)v.getTag());
            
            Utils.ConvertDtmfToInt((String)v.getTag());
            mActivity.getActiveCall().getCallId();
            
            mTypingTextView.setSelected(true);
        }
	}
	
	public boolean isDtmfShown() {
		return mIsShown;
	}
	
	public boolean hideDtmfKeypad() {
		if (mIsShown) {
            // The same flip used to show the keypad, reversed to bring the call controls back.
            DtmfFlipAnimation anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
            anim.reverse();
            mActivity.getCallScreen().panelWrapper.startAnimation(anim);
	
	        // set the text back
	        if (mTypingTextView != null) {
	            mTypingTextView.setText(mOldText);
	        }

	        disableClickListeners();
	        
	        mIsShown = false;
	        
	        return true;
		}
		
		return false;
	}

	public boolean showDtmfKeypad() {
		if (!mIsShown) {
			// Runs before the flip so the saved text is captured and the no-call toast appears as
			// the keypad opens.
			refresh();
			
			DtmfFlipAnimation anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
	        mActivity.getCallScreen().panelWrapper.startAnimation(anim);
	        
	        assignClickListeners();
	        
	        mIsShown = true;
	        
	        return true;
		}
		
		return false;
	}
	
}
