/*
 * Drives the incoming-call slide-to-answer and slide-to-decline controls on the call activity's
 * unified screen. The constructor takes the incoming and other call from the activity, finds the
 * two Panel views and the arrows image, registers itself as their listener and closes both panels.
 * While a panel is dragged, onPanelMoved maps the offset to a PanelState and swaps drawables and
 * the opposite panel's visibility only when that state changes. Opening a panel flags the other
 * call for forced hold or cancels the incoming call, closing restores the start images, and
 * onPhoneDataChanged swaps in a new call pair and resets both panels.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import android.view.View;
import android.widget.ImageView;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.custom.Panel;
import com.good.gd.R;

public class DeadAnswerPanelHandler implements View.OnClickListener, Panel.OnPanelListener {
    
    private final static String TAG = DeadAnswerPanelHandler.class.getSimpleName();

	private DeadCallActivity mActivity;
	
	private Panel mAcceptPanel;
	private Panel mDeclinePanel;
	private ImageView mArrows;
	
	private CallData mIncomingCall;
	private CallData mOtherCall;
	/**
	 * Reset to false each time answerCall runs with an incoming call and an activity.
	 */
	private boolean mWaitForOtherCallHoldComplete;
	
	/**
	 * Drag zones a panel can be in; onPanelMoved compares against the current zone so drawable and
	 * visibility changes run once per zone change rather than on every move event.
	 */
	private enum PanelState {
		Closed,
		AcceptLessThanHalf,
		DeclineLessThanHalf,
		AcceptMoreThanHalf,
		DeclineMoreThanHalf,
		AcceptMoreThanThreeQuarters,
		DeclineMoreThanThreeQuarters
	}
	
	private PanelState mPanelState;
	
	/**
	 * When true, the accept panel stays GONE on close and while the decline drag is in its first
	 * two zones.
	 */
	private boolean mHideAnswerButton = false;
	
	public DeadAnswerPanelHandler(DeadCallActivity activity) {
		this.mActivity = activity;
		mIncomingCall = this.mActivity.getIncomingCall();
		mOtherCall = this.mActivity.getOtherCall();
		
		mAcceptPanel = (Panel)this.mActivity.getUnifiedScreen().answerPanel.findViewById(R.id.acceptPanel);
		mDeclinePanel = (Panel)this.mActivity.getUnifiedScreen().answerPanel.findViewById(R.id.declinePanel);
		mArrows = (ImageView)this.mActivity.getUnifiedScreen().answerPanel.findViewById(R.id.incomingArrows);
		
		mAcceptPanel.setOnPanelListener(this);
		mDeclinePanel.setOnPanelListener(this);
		
		mAcceptPanel.setCanFling(false);
		mDeclinePanel.setCanFling(false);
		
		mAcceptPanel.setOpen(false, false);
		mDeclinePanel.setOpen(false, false);
		
		manageVisibilitiesForPanels();
	}
	
	public void destroy() {
    	// Unregisters this handler from both panels so they stop calling back into it; does
    	// nothing if either panel is null.
    	if (mAcceptPanel != null && mDeclinePanel != null) {
    		mAcceptPanel.setOnPanelListener(null);
    		mDeclinePanel.setOnPanelListener(null);
    	}
	}
	
	/**
	 * call1 becomes the incoming call and call2 the other call; visibilities are recomputed before
	 * both panels are forced closed.
	 */
	public void onPhoneDataChanged(CallData call1, CallData call2) {
		mIncomingCall = call1;
		mOtherCall = call2;
		manageVisibilitiesForPanels();
		mAcceptPanel.setOpen(false, false);
		mDeclinePanel.setOpen(false, false);
	}
	
    @Override public void onPanelOpened(Panel panel) {
    	
    	// Position 2 is handled as accept and 3 as decline; any other position does nothing.
    	if (panel.getPosition() == 2) {
    		answerCall();
    	} else if (panel.getPosition() == 3) {
    		if (mIncomingCall != null) {
    			try {
    				// Declining only flags the incoming call as cancelled; any Throwable is logged
    				// so it never leaves the listener callback.
    				mIncomingCall.setCallCancelled(true);
    			} catch (Throwable e) {
    				Log.e(TAG, "Incoming call accept error - ", e);
    			}
    		} else {
                Log.e(TAG, "Nothing to decline?");
    		}
    	}
    }
    
    private void answerCall() {
    	if (mIncomingCall != null && mActivity != null) {
			mWaitForOtherCallHoldComplete = false;
			// Only another call with a different id that is not already on hold is flagged for
			// forced hold, and the incoming call's id is recorded as the one forcing it.
			if (mOtherCall != null && 
				mOtherCall.getCallId() != mIncomingCall.getCallId() && 
				mOtherCall.getOnHold() == false) {
				
				mOtherCall.setForcedHoldByVOIPCall(true);
				mOtherCall.setForcedHoldByVOIPCallId(mIncomingCall.getCallId());
				
                Log.assertNotNull(mActivity, TAG, "mScreen is null!");
				Log.assertNotNull(mOtherCall, TAG, "mOtherCall is null!");
				Log.assertNotNull(mOtherCall.getCallId(), TAG, "mOtherCall.getCallId() is null!");
			}
		} else {
            Log.e(TAG, "Nothing to answer?");
        }
    }

    @Override public void onPanelClosed(Panel panel) {
    	// Restores the idle look after either panel closes: both panels shown (accept only if not
    	// hidden), start handles, default arrows, state Closed.
    	if (mHideAnswerButton) {
    		mAcceptPanel.setVisibility(View.GONE);
    	} else {
    		mAcceptPanel.setVisibility(View.VISIBLE);
    	}
    	mDeclinePanel.setVisibility(View.VISIBLE);
    	mAcceptPanel.setHandle(R.drawable.slider_answer_start);
    	mDeclinePanel.setHandle(R.drawable.slider_decline_start);
    	mArrows.setBackgroundResource(R.drawable.slider_arrows);
    	mPanelState = PanelState.Closed;
    }

    @Override public void onPanelFling(Panel panel, float v) {
    	
    }

    @Override public void onPanelMoved(Panel panel, float offset, float xVelocity) {
    	if (panel.getId() == R.id.acceptPanel) {

	    	// Accept offsets are negative; with a content width of 300, offset above -100 gives
	    	// AcceptMoreThanThreeQuarters, -150 < offset ≤ -100 gives AcceptMoreThanHalf, and
	    	// offset ≤ -150 gives AcceptLessThanHalf.
	    	if (offset > panel.getContentWidth() / (-3)) {
	    		if (mPanelState != PanelState.AcceptMoreThanThreeQuarters) {
		    		mPanelState = PanelState.AcceptMoreThanThreeQuarters;
		    		panel.setContent(R.drawable.slider_answer_content);
		    		panel.setHandle(R.drawable.slider_answer_end);
		    		mDeclinePanel.setVisibility(View.GONE);
	    		}
	    	} else if (offset > panel.getContentWidth() / (-2)) {
	    		if (mPanelState != PanelState.AcceptMoreThanHalf) {
		    		mPanelState = PanelState.AcceptMoreThanHalf;
	    			panel.setContent(R.drawable.slider_answer_content);
		    		panel.setHandle(R.drawable.slider_answer_end);
		    		mDeclinePanel.setVisibility(View.VISIBLE);
	    		}
	    	} else {
    			// Set on every move in this zone, outside the state check.
    			mArrows.setBackgroundResource(R.drawable.slider_answer_arrows);
	    		if (mPanelState != PanelState.AcceptLessThanHalf) {
	    			mPanelState = PanelState.AcceptLessThanHalf;
	    			panel.setContent(R.drawable.slider_content);
		    		panel.setHandle(R.drawable.slider_answer_start);
		    		mDeclinePanel.setVisibility(View.VISIBLE);
		    		mDeclinePanel.setHandle(R.drawable.slider_decline_disabled);
	    		}
	    	}
    	} else if (panel.getId() == R.id.declinePanel) {
	    	// Mirror of the accept case with positive offsets: for width 300, offset below 100
	    	// gives DeclineMoreThanThreeQuarters, 100 to 149 gives DeclineMoreThanHalf, and 150 or
	    	// more gives DeclineLessThanHalf.
	    	if (offset < panel.getContentWidth() / (3)) {
	    		if (mPanelState != PanelState.DeclineMoreThanThreeQuarters) {
		    		mPanelState = PanelState.DeclineMoreThanThreeQuarters;
		    		panel.setContent(R.drawable.slider_decline_content);
		    		panel.setHandle(R.drawable.slider_decline_end);
		    		mAcceptPanel.setVisibility(View.GONE);
	    		}
	    	} else if (offset < panel.getContentWidth() / (2)) {
	    		if (mPanelState != PanelState.DeclineMoreThanHalf) {
	    			mPanelState = PanelState.DeclineMoreThanHalf;
	    			panel.setContent(R.drawable.slider_decline_content);
		    		panel.setHandle(R.drawable.slider_decline_end);
		    		if (!mHideAnswerButton)
		    			mAcceptPanel.setVisibility(View.VISIBLE);
	    		}
	    	} else {
    			mArrows.setBackgroundResource(R.drawable.slider_decline_arrows);
	    		if (mPanelState != PanelState.DeclineLessThanHalf) {
	    			mPanelState = PanelState.DeclineLessThanHalf;
	    			panel.setContent(R.drawable.slider_content);
		    		panel.setHandle(R.drawable.slider_decline_start);
		    		if (!mHideAnswerButton)
		    			mAcceptPanel.setVisibility(View.VISIBLE);
		    		mAcceptPanel.setHandle(R.drawable.slider_answer_disabled);
	    		}
	    	}
    	}
    }
    
	/**
	 * Hides the call disposition view (INVISIBLE keeps its layout space) and shows both panels and
	 * the arrows only when there is an incoming call; with none, panel visibility is left as it
	 * was.
	 */
	private void manageVisibilitiesForPanels() {
		if (mActivity != null) {
	    	View disp = mActivity.getUnifiedScreen().callDisposition;
	    	if (disp != null) {
	    		disp.setVisibility(View.INVISIBLE);
	    	}
	    	
			if (mIncomingCall != null) {
				mAcceptPanel.setVisibility(View.VISIBLE);
				mDeclinePanel.setVisibility(View.VISIBLE);
				mArrows.setVisibility(View.VISIBLE);
			}
		}	
	}

	@Override
	public void onClick(View view) {
		// No view id has a case, so every click only logs a warning.
		switch (view.getId()) {
		default:
			Log.w(TAG, "Clickable component not handled!");
		}
	}
}
