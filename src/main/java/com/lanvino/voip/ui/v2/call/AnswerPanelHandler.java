/*
 * Drives the incoming-call answer area: an accept slider panel, a decline slider panel, a shared
 * arrow image and the optional call-disposition buttons. The constructor registers itself as
 * listener for both panels, closes them and sets visibilities, and onPhoneDataChanged later
 * refreshes the cached incoming and other call, may auto-answer or finish a pending answer, and
 * snaps both panels closed again. While a panel is dragged, onPanelMoved swaps drawables by
 * distance and may hide the opposite panel; fully opening a panel either answers or declines.
 * answerCall can put a connected other call on hold and defer acceptance until a later
 * onPhoneDataChanged reports that call held, tracked in mWaitForOtherCallHoldComplete.
 */
package com.lanvino.voip.ui.v2.call;

import android.view.View;
import android.widget.ImageView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.custom.Panel;
import com.rendator.sdk.pb.Conversation;
import com.good.gd.R;

/**
 * Manages all interactions with panels in answer panel layout. Handles sliding of panels, animations and logic around
 * it.
 */
public class AnswerPanelHandler implements View.OnClickListener, Panel.OnPanelListener {

	private static final String TAG = AnswerPanelHandler.class.getSimpleName();
	/**
	 * Set by manageVisibilitiesForPanels; while true, closing a panel keeps the accept panel GONE
	 * and decline sliding never re-shows it.
	 */
	private boolean mHideAnswerButton = false;
	private CallActivity mActivity;
	/**
	 * Taken from the activity at construction and replaced on every onPhoneDataChanged; mOtherCall
	 * is an existing call the incoming one may have to hold.
	 */
	private CallData mIncomingCall, mOtherCall;
	private Panel mAcceptPanel;
	private Panel mDeclinePanel;
	private ImageView mArrows;
	/**
	 * True while answerCall has asked to hold the other call and is deferring the accept; cleared
	 * once onPhoneDataChanged sees that call gone or held, or by the next answerCall.
	 */
	private boolean mWaitForOtherCallHoldComplete;

	public AnswerPanelHandler(CallActivity a) {
		mActivity = a;
		mIncomingCall = mActivity.getIncomingCall();
		mOtherCall = mActivity.getOtherCall();
		// These views are used without null checks, so the unified screen's answer panel must
		// contain all three ids.
		mAcceptPanel = (Panel) mActivity.getUnifiedScreen().answerPanel.findViewById(R.id.acceptPanel);
		mDeclinePanel = (Panel) mActivity.getUnifiedScreen().answerPanel.findViewById(R.id.declinePanel);
		mArrows = (ImageView) mActivity.getUnifiedScreen().answerPanel.findViewById(R.id.incomingArrows);

		mAcceptPanel.setOnPanelListener(this);
		mDeclinePanel.setOnPanelListener(this);
		mAcceptPanel.setCanFling(false);
		mDeclinePanel.setCanFling(false);
		mAcceptPanel.setOpen(false, false);
		mDeclinePanel.setOpen(false, false);

		manageVisibilitiesForPanels();
	}

	/**
	 * Clear up
	 */
	public void destroy() {
		// Detaching the listeners stops the panels from calling back into this handler after it is
		// discarded.
		if (mAcceptPanel != null && mDeclinePanel != null) {
			mAcceptPanel.setOnPanelListener(null);
			mDeclinePanel.setOnPanelListener(null);
		}
	}

	public void onPhoneDataChanged(CallData incomingCall, CallData otherCall) {
		mIncomingCall = incomingCall;
		mOtherCall = otherCall;

		// Auto-answer needs all three: the call's account exists, that account has
		// HandleAutoAnswer set, and the call type is AutoAnswer.
		boolean isAutoAnswerIncomingCallAndShouldAutoAnswer = false;
		if (mIncomingCall != null) {
			String accountNick = mIncomingCall.getAccountNickname();
			Account account = Controllers.get().accounts.getAccount(accountNick);
			if (account != null) {
				boolean isAutoAnswerSet = mIncomingCall.getCallType() == CallData.ECallType.AutoAnswer;
				isAutoAnswerIncomingCallAndShouldAutoAnswer = account.getBool(EAccSetting.HandleAutoAnswer)
						&& isAutoAnswerSet;
			}
		}

		// A pending hold takes priority over auto-answer: the incoming call is accepted once the
		// other call is gone or on local or remote hold, otherwise the wait stays set and the next
		// data change checks again.
		if (mWaitForOtherCallHoldComplete) {
			if (mOtherCall == null || mOtherCall.getOnHold() || mOtherCall.getRemoteHold()) {
				if (mIncomingCall != null) {
					try {
						Controllers.get().phone.incomingVoipCallAccepted(mIncomingCall.getCallId());
					} catch (Throwable e) {
						Log.e(TAG, "Incoming call accept error. ", e);
					}
				}
				mWaitForOtherCallHoldComplete = false;
			}
		} else if (isAutoAnswerIncomingCallAndShouldAutoAnswer && mOtherCall == null) {
			answerCall();
		}

		// Both panels are snapped closed after every data change, whatever was being dragged.
		manageVisibilitiesForPanels();
		mAcceptPanel.setOpen(false, false);
		mDeclinePanel.setOpen(false, false);
	}

	/**
	 * Interpreting actions after being fully open
	 */
	@Override
	public void onPanelOpened(Panel panel) {
		if (panel.getPosition() == 2) // accept
		{
			answerCall();
		} else if (panel.getPosition() == 3) // decline
		{
			if (mIncomingCall != null) {
				try {
					Controllers.get().phone.incomingVoipCallDeclined(mIncomingCall.getCallId());
					// The call is marked cancelled only when the decline request returns without
					// throwing.
					mIncomingCall.setCallCancelled(true);
				} catch (Throwable e) {
					Log.e(TAG, "Incoming call accept error - ", e);
				}
			} else {
				Log.e(TAG, "Nothing to decline?");
			}
		}
	}

	/**
	 * Needs an incoming call, the activity and a video controller, else it only logs. A distinct,
	 * unheld other call is flagged as force-held by the incoming call's id; if that call's video
	 * is Started and the incoming call's remote media lists an entry with type 2 and direction 1,
	 * it is put on hold and acceptance is deferred.
	 */
	private void answerCall() {
		if (mIncomingCall != null && mActivity != null && Controllers.get().video != null) {
			boolean isOtherConnected = false;
			mWaitForOtherCallHoldComplete = false;

			if (mOtherCall != null && mOtherCall.getCallId() != mIncomingCall.getCallId() && !mOtherCall.getOnHold()) {
				mOtherCall.setForcedHoldByVOIPCall(true);
				mOtherCall.setForcedHoldByVOIPCallId(mIncomingCall.getCallId());

				Log.assertNotNull(mActivity, TAG, "mScreen is null!");
				Log.assertNotNull(Controllers.get().video, TAG, "mScreen.getVideoC() is null!");
				Log.assertNotNull(mOtherCall, TAG, "mOtherCall is null!");
				Log.assertNotNull(mOtherCall.getCallId(), TAG, "mOtherCall.getCallId() is null!");

				VideoData videoData = Controllers.get().video.getVideoData(mOtherCall.getCallId());
				if (videoData != null && videoData.getState() == VideoData.EVideoState.Started) {
					isOtherConnected = true;
				}
				// hold the other call first when the incoming call offers two-way video
				if (Controllers.get().video != null && isOtherConnected
						&& mIncomingCall.getRemoteMediaInfo() != null) {
					for (Conversation.MediaInfo i : mIncomingCall.getRemoteMediaInfo()) {
						if (i.getMediaType() == 2 && i.getMediaDirection() == 1) {
							mWaitForOtherCallHoldComplete = true;
							break;
						}
					}
				}

				// Without a deferral this forces the two-argument accept whenever a distinct
				// unheld other call exists; for example, an unheld other call whose video is
				// stopped still sets isOtherConnected here.
				if (!mWaitForOtherCallHoldComplete) {
					isOtherConnected = true;
				} else {
					// Acceptance now waits for onPhoneDataChanged to report the hold; nothing is
					// accepted in this call.
					Controllers.get().phone.hold(mOtherCall.getCallId());
				}
			}

			if (!mWaitForOtherCallHoldComplete) {
				try {
					// isOtherConnected can only be true after the block guarded by mOtherCall !=
					// null, so mOtherCall.getCallId() below has a call to read.
					if (isOtherConnected) {
						mActivity.incomingVoipCallAccepted();
						Controllers.get().phone.incomingVoipCallAccepted(mIncomingCall.getCallId(),
								mOtherCall.getCallId());
					} else {
						mActivity.incomingVoipCallAccepted();
						Controllers.get().phone.incomingVoipCallAccepted(mIncomingCall.getCallId());
					}
				} catch (Throwable e) {
					Log.e(TAG, "Incoming call accept error. ", e);
				}
			}
		} else {
			Log.e(TAG, "Nothing to answer?");
		}
	}

	/**
	 * Last slider stage reached; each stage redraws only on entry, and onPanelClosed resets it to
	 * Closed. It starts null, so the first move always redraws.
	 */
	private PanelState mPanelState;

	private static enum PanelState {
		Closed, AcceptLessThanHalf, DeclineLessThanHalf, AcceptMoreThanHalf, DeclineMoreThanHalf, AcceptMoreThanThreeQuarters, DeclineMoreThanThreeQuarters
	}

	/**
	 * Animations with color changes for sliders
	 */
	@Override
	public void onPanelMoved(Panel p, float offsetX, float offsetY) {
		// The checks treat offsets nearer zero as further along. With a content width of 300, an
		// accept offset above -100 is the furthest stage and hides the decline panel, above -150
		// the middle stage, anything lower the first; the decline panel mirrors this with 100 and
		// 150.
		if (p.getId() == R.id.acceptPanel) {
			
			if (offsetX > p.getContentWidth() / -3) // accept slider longer than 2/3
			{
				if (mPanelState != PanelState.AcceptMoreThanThreeQuarters) {
					mPanelState = PanelState.AcceptMoreThanThreeQuarters;
					p.setContent(R.drawable.slider_answer_content);
					p.setHandle(R.drawable.slider_answer_end);
					mDeclinePanel.setVisibility(View.GONE);
				}
			} else if (offsetX > p.getContentWidth() / -2) // accept slider longer than half
			{
				if (mPanelState != PanelState.AcceptMoreThanHalf) {
					mPanelState = PanelState.AcceptMoreThanHalf;
					p.setContent(R.drawable.slider_answer_content);
					p.setHandle(R.drawable.slider_answer_end);
					mDeclinePanel.setVisibility(View.VISIBLE);
				}
			} else {
				// The arrows are reset on every move in this range, not only when the stage
				// changes.
				mArrows.setBackgroundResource(R.drawable.slider_answer_arrows);
				if (mPanelState != PanelState.AcceptLessThanHalf) {
					mPanelState = PanelState.AcceptLessThanHalf;
					p.setContent(R.drawable.slider_content);
					p.setHandle(R.drawable.slider_answer_start);
					mDeclinePanel.setVisibility(View.VISIBLE);
					// Entering the first accept stage also shows the decline panel with its
					// disabled handle.
					mDeclinePanel.setHandle(R.drawable.slider_decline_disabled);
				}
			}
		} else if (p.getId() == R.id.declinePanel) {
		
			if (offsetX < p.getContentWidth() / 3) {
				if (mPanelState != PanelState.DeclineMoreThanThreeQuarters) {
					mPanelState = PanelState.DeclineMoreThanThreeQuarters;
					p.setContent(R.drawable.slider_decline_content);
					p.setHandle(R.drawable.slider_decline_end);
					mAcceptPanel.setVisibility(View.GONE);
				}
			} else if (offsetX < p.getContentWidth() / 2) // decline slider longer than half
			{
				if (mPanelState != PanelState.DeclineMoreThanHalf) {
					mPanelState = PanelState.DeclineMoreThanHalf;
					p.setContent(R.drawable.slider_decline_content);
					p.setHandle(R.drawable.slider_decline_end);
					// Unlike the accept branches, the decline branches respect mHideAnswerButton
					// so a hidden accept panel stays hidden.
					if (!mHideAnswerButton) {
						mAcceptPanel.setVisibility(View.VISIBLE);
					}
				}
			} else {
				mArrows.setBackgroundResource(R.drawable.slider_decline_arrows);
				if (mPanelState != PanelState.DeclineLessThanHalf) {
					mPanelState = PanelState.DeclineLessThanHalf;
					p.setContent(R.drawable.slider_content);
					p.setHandle(R.drawable.slider_decline_start);
					if (!mHideAnswerButton) {
						mAcceptPanel.setVisibility(View.VISIBLE);
					}
					mAcceptPanel.setHandle(R.drawable.slider_answer_disabled);
				}
			}
		}
	}

	@Override
	public void onPanelFling(Panel panel, float velocity) {
	}

	/**
	 * Show panels when sliders closed
	 */
	@Override
	public void onPanelClosed(Panel panel) {
		// Restores resting handles, arrows, visibilities and the Closed stage, so the next drag
		// starts fresh.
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

	/**
	 * Manages logic around enabling disabling some widgets on answer panel based on configuration and incoming calls.
	 */
	private void manageVisibilitiesForPanels() {
		// The disposition area is hidden on every pass and only the genband branch below can show
		// it again.
		if (mActivity != null) {
			View callDisposition = mActivity.getUnifiedScreen().callDisposition;
			if (callDisposition != null) {
				callDisposition.setVisibility(View.INVISIBLE);
			}
			boolean autoRespond = false;
			// Auto answer hides all slider controls only with at most one call. Otherwise
			// mHideAnswerButton is cleared here, and the branch below may set it again.
			if (Controllers.get().settings.getBool(ESetting.FeatureAutoAnswer) && mActivity.getCalls().size() <= 1) { // only one or zero calls, not two.
				Log.d(TAG, "Auto answer");
				mAcceptPanel.setVisibility(View.GONE);
				mDeclinePanel.setVisibility(View.GONE);
				mArrows.setVisibility(View.GONE);
				autoRespond = true;
				mHideAnswerButton = true;
			} else {
				mHideAnswerButton = false;
				mAcceptPanel.setVisibility(View.VISIBLE);
				mDeclinePanel.setVisibility(View.VISIBLE);
				mArrows.setVisibility(View.VISIBLE);
			}

			// With genband on and an incoming call, the accept panel follows
			// isIncomingVoIPAvailable unless auto-answer already hid it, and the disposition
			// buttons appear only for a registered primary account with GenbandAccCCCDEnable set.
			if (Controllers.get().settings.genbandEnabled() && mIncomingCall != null) {
				Log.d(TAG, "Incoming Call - setting genband specific elements");
				if (!autoRespond) {
					if (Controllers.get().phone.isIncomingVoIPAvailable(mIncomingCall.getAccountNickname())) {
						mHideAnswerButton = false;
						mAcceptPanel.setVisibility(View.VISIBLE);
					} else {
						mHideAnswerButton = true;
						mAcceptPanel.setVisibility(View.GONE);
					}
				}

				Account priAcc = Controllers.get().accounts.getPrimaryAccount();
				if (priAcc != null && priAcc.getAccountStatus().equals(EAccountStatus.Registered)) {

					if (priAcc.getBool(EAccSetting.GenbandAccCCCDEnable)) {
						if (callDisposition != null) {
							callDisposition.setVisibility(View.VISIBLE);
							// Clicks on both buttons come back to onClick in this class.
							mActivity.getUnifiedScreen().btnPushToMobile.setOnClickListener(this);
							mActivity.getUnifiedScreen().btnSendToVM.setOnClickListener(this);
						} else {
							// If the disposition view is missing, the listeners are cleared so the
							// buttons do nothing.
							Log.e(TAG, "Can not find llCallDisposition view, removing listeners");
							mActivity.getUnifiedScreen().btnPushToMobile.setOnClickListener(null);
							mActivity.getUnifiedScreen().btnSendToVM.setOnClickListener(null);
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Both disposition actions act on the incoming call's id and are skipped when there is no
		// incoming call; other ids only log a warning.
		switch (view.getId()) {
		case R.id.btnPushToMobile:
			if (mIncomingCall != null) {
				Controllers.get().phone.dispositionPushToMobile(mIncomingCall.getCallId());
			}
			break;
		case R.id.btnSendToVM:
			if (mIncomingCall != null) {
				Controllers.get().phone.dispositionSendToVoicemail(mIncomingCall.getCallId());
			}
			break;
		default:
			Log.w(TAG, "Clickable component not handled!");
			break;
		}
	}
}
