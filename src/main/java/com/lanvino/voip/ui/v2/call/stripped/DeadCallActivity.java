/*
 * An in-call screen that hosts a two-page view pager, with the call page at index 0 and the video
 * page at index 1, inside a unified container, and keeps each page's controls in step with the
 * phone state. Lifecycle callbacks and controller events (phone data loaded, headset and Bluetooth
 * changes, page changes) funnel into refreshUi, which refreshes the visible page, sets the
 * proximity sensor and schedules a move back to the call page. Button states are decided in two
 * passes: updateAllButtonsStates and updateSpecificButtonsStates write the wanted state of each
 * view into the shared getButtonStates map, and updateUiVisibilities then applies the map's
 * entries to their views. Page wrappers are fetched lazily from the pager's fragments and cached.
 * The DTMF, answer, proximity and audio-output handlers exist only after the call page fragment
 * reports its creation, so their uses check for null.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.Toast;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import com.lanvino.common.controller.video.VideoData.EVideoState;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;
import com.lanvino.voip.ui.phone.call.UnifiedCallScreenWrapper;
import com.lanvino.voip.ui.phone.call.VideoScreenWrapper;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;
import com.lanvino.voip.ui.phone.helpers.CallContactLoader;
import com.rendator.sdk.android.VideoCaptureAndroid;
import com.rendator.sdk.android.VideoRenderGLES20;
import com.good.gd.R;

import java.util.Map;

public class DeadCallActivity extends DeadAbstractCallActivity implements PopupMenu.OnMenuItemClickListener {
	private static final String TAG = DeadCallActivity.class.getSimpleName();
	
	/**
	 * Created on the thread that builds the activity, so its posted runnables (the timer, the
	 * delayed page switches, UI events) run on the UI thread; continueOnStop removes everything
	 * queued on it.
	 */
	private Handler mHandler = new Handler();

	private UnifiedCallScreenWrapper mUnified;

	/**
	 * These four handlers stay null until onCallScreenCreated runs for CALL_SCREEN, and they are
	 * recreated each time that happens.
	 */
	private DeadDtmfPanelHandler mDtmfPanelHandler;
	private DeadProximityHandler mProximityHandler;
	private DeadAnswerPanelHandler mAnswerPanelHandler;
	private DeadAudioOutputHandler mAudioOutputHandler;

	/**
	 * When it is non-null and showing, updateProximitySensor deactivates the sensor instead of
	 * activating it.
	 */
	CallStatisticsDialog mCallStatsDialog;

	/**
	 * Built anew on each tap of the call panel's menu button; continueOnStop dismisses it,
	 * detaches its listener and drops the reference.
	 */
	private PopupMenu mPopupOptionsMenu;

	/**
	 * Last value from onCallQualityChanged, used as an index into the CALL_QUALITY_* arrays so
	 * that later refreshes can redraw the indicator; the default 1 picks the "good" entries.
	 */
	private int mCallQuality = 1;

	/**
	 * Tick period of the call timer runnable, in milliseconds.
	 */
	private int mInterval = 1000; // 1 second
	/**
	 * Counts timer ticks; updateVideoControls resets it to 0 when it shows the video header.
	 */
	private int mRepeatCounter = 0;
	/**
	 * Null means the timer is not running: refreshCurrentUi starts it when null, and
	 * continueOnStop nulls it after clearing the handler, so the next refresh restarts it.
	 */
	private Runnable mRepeater;
	private static final int FULLSCREEN_TIMEOUT = 5;
	
	/**
	 * Changed only by darkenWholeScreen, and only when the proximity wake lock mode is off;
	 * otherwise it keeps its previous value.
	 */
	private boolean mIsScreenDarkened;
	/**
	 * Kept true only while isVideo() stays true; refreshUi resets it to false whenever there is no
	 * video.
	 */
	private boolean mIsVideoEx;
	/**
	 * True between onPause and onResume; updateCallHeads combines it with window focus.
	 */
	boolean mIsPaused = false;
	
	/**
	 * Serves as both the pager's adapter and its page-change listener, and supplies the fragments
	 * behind getCallScreen and getVideoScreen.
	 */
	private DeadCallActivityPager mSwipeAdapter;
	
	/**
	 * One flag per page index, so click listeners, initial button states and recoloring are
	 * applied once per page, even if onCallScreenCreated reports the same page again.
	 */
	private boolean [] mInitializedScreen = new boolean [2];
	
	/**
	 * These values equal the pager positions and also index mInitializedScreen, so they must stay
	 * 0 and 1.
	 */
	private static final int CALL_SCREEN = 0, VIDEO_SCREEN = 1;
	
	/**
	 * Cached on first successful lookup by getCallScreen and getVideoScreen.
	 */
	private CallScreenWrapper mCallScreen;
	private VideoScreenWrapper mVideoScreen;
	
	private VideoRenderGLES20 mLocalVideoSurface;
	private VideoRenderGLES20 mRemoteVideoSurface;

	public UnifiedCallScreenWrapper getUnifiedWrapper() {
		return mUnified;
	}

	/**
	 * Three parallel tables indexed by call quality; they must keep the same length and order. A
	 * value outside their range throws, and updateCallQualityIndicator catches it and falls back
	 * to the unknown entries.
	 */
	private static final int[] CALL_QUALITY_IMAGES = {R.drawable.ic_connectionhealth_unknown, R.drawable.ic_connectionhealth_good, R.drawable.ic_connectionhealth_fair, R.drawable.ic_connectionhealth_poor};
	private static final int[] CALL_QUALITY_COLORS = {R.color.call_quality_unknown, R.color.call_quality_good, R.color.call_quality_fair, R.color.call_quality_poor};
	private static final int[] CALL_QUALITY_STRINGS = {R.string.tCallQualityUnknown, R.string.tCallQualityGood, R.string.tCallQualityFair, R.string.tCallQualityPoor};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup continues in continueOnCreate, which first runs the superclass's own
		// continueOnCreate.
		continueOnCreate();
	}
	
	@Override
	public void continueOnCreate() {
		super.continueOnCreate();

        setContentView(R.layout.unified_call_screen_container);
        // The window and the content root are both set transparent, so only the container layout
        // paints the background.
        getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        findViewById(android.R.id.content).setBackgroundResource(R.drawable.transparent);

        // Registers this instance as the current activity; deleteActivityInApplication in
        // onDestroy clears it only if it is still this instance.
        BriaApplication.setCurrentActivity(this);
        Log.d(TAG, "Creating call activity (continue)..");
        // Stores this instance in UiStorage under the hash of the simple class name; onDestroy
        // clears the same key.
        UiStorage.get().save(DeadCallActivity.class.getSimpleName().hashCode(), this);
        
		// The wrapper is built over the content root after setContentView, so the views it looks
		// up already exist.
		mUnified = new UnifiedCallScreenWrapper((ViewGroup) findViewById(android.R.id.content));

		mSwipeAdapter = new DeadCallActivityPager(getSupportFragmentManager(), this);

		mUnified.viewPager.setAdapter(mSwipeAdapter);
		// A limit of 2 keeps both page fragments alive, so the call and video wrappers stay
		// reachable whichever page is shown.
		mUnified.viewPager.setOffscreenPageLimit(2);
		mUnified.viewPager.setCurrentItem(CALL_SCREEN);
		mUnified.viewPager.addOnPageChangeListener(mSwipeAdapter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		continueOnStart();
	}
	
	@Override
	protected void continueOnStart() {
		super.continueOnStart();
		Log.d(TAG, "Starting screen..");
		
		// With the phone idle there is no call to show, so the screen is locked and the activity
		// finishes; otherwise the screen is brightened and the page is chosen by isVideo().
		if(getPhoneState() == EPhoneState.eIdle) {
			lockScreen();
			finish();
		} else {
			setScreenToBright(true);
			mUnified.viewPager.setCurrentItem(isVideo() ? VIDEO_SCREEN : CALL_SCREEN);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Resuming screen..");
		// The UI is refreshed first, then the proximity sensor and call-head state are
		// re-evaluated, both pages are recolored, and the video capture library is told the app is
		// in the foreground.
		refreshUi();

		onBecameForeground();
        mIsPaused = false;
        updateCallHeads();

        recolorBoth();
        
        VideoCaptureAndroid.setAppFg(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The answer panel handler is null if the call page was never created, hence the check
		// before destroy.
		deleteActivityInApplication();
		if(mAnswerPanelHandler != null)
			mAnswerPanelHandler.destroy();
		UiStorage.get().clear(DeadCallActivity.class.getSimpleName().hashCode());
	}

	public boolean isWholeScreenDarkened()
	{
		return mIsScreenDarkened;
	}

	@SuppressWarnings("deprecation")
	public void darkenWholeScreen(boolean darken)
	{
		// In wake lock mode the proximity handler turns the screen off itself, so window
		// attributes and mIsScreenDarkened are left untouched.
		if (DeadProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK())
		{
			Log.i(TAG, "darkenWholeScreen: proximity wakelock is used, do nothing here");
		}
		else
		{
			mIsScreenDarkened = darken;
			Log.i(TAG, "Proximity - screen " + (isWholeScreenDarkened() ? "disabling" : "enabling"));
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// Darkening sets FLAG_TURN_SCREEN_ON and FLAG_FORCE_NOT_FULLSCREEN and drops
			// brightness to near zero (0.01 on API level 16, 0 otherwise); undoing clears both
			// flags, and BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
			if (isWholeScreenDarkened())
			{
				params.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
				params.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				params.screenBrightness = Utils.getApiLevel() == 16 ? 0.01f : 0;
				
			}
			else
			{
				params.flags &= ~WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
				params.flags &= ~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			}
			Log.i(TAG, "PROXIMITY | Params = " + params);
			// Changes to the params copy take effect only once they are written back with
			// setAttributes.
			getWindow().setAttributes(params);
		}
	}

	public void setScreenToBright(boolean isBright)
	{
		Log.d(TAG, "Screen bright.. " + isBright);
		// Inverse wrapper: setScreenToBright(true) calls darkenWholeScreen(false).
		darkenWholeScreen(!isBright);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		Log.d(TAG, "onWindowFocusChanged: hasFocus = " + hasFocus);
		updateCallHeads();
	}

	private void updateCallHeads()
	{
		Log.d(TAG, "updateCallHeads: hasWindowFocus = " + hasWindowFocus() + ", mIsPaused = " + mIsPaused);

		// True only when the activity is paused and also lacks window focus; the result is logged.
		boolean showCallHeads = !hasWindowFocus() && mIsPaused;
		Log.d(TAG, "updateCallHeads: showCallHeads = " + showCallHeads);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "Pausing screen..");
		onBecameBackground();
        mIsPaused = true;
        updateCallHeads();
	}

	private void refreshUi() {
		// Only the visible page is refreshed, and only if its wrapper exists; the steps after this
		// run for either page.
		if(mUnified.viewPager.getCurrentItem() == CALL_SCREEN && getCallScreen() != null) {
			refreshCurrentUi(CALL_SCREEN);
		} else if(mUnified.viewPager.getCurrentItem() == VIDEO_SCREEN && getVideoScreen() != null) {
			refreshCurrentUi(VIDEO_SCREEN);
		}
		
		updateRemoteVideoSurface();
		updateLocalVideoSurface();
		updateVideoControls();
		mSwipeAdapter.updateVideoAvailability();
		
		// Switching to the video page is disabled here, the call page is always selected
		if(mSwipeAdapter.getCount() != 1 && false)
		{
			if(isVideo() && !mIsVideoEx)
			{
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mSwipeAdapter.setCurrentItem(VIDEO_SCREEN, true, false);
					}
				}, 300);
				mIsVideoEx = isVideo();
			}
		}
		else
		{
			// Since the video branch above is disabled, each refresh posts a switch to CALL_SCREEN
			// 300 ms later; continueOnStop removes any such post still pending.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mSwipeAdapter.setCurrentItem(CALL_SCREEN, true, false);
				}
			}, 300);
		}
		
		
		// Keeps mIsVideoEx as it is while video is active, and clears it otherwise.
		mIsVideoEx = isVideo() ? (mIsVideoEx ? true : false) : false;

		// Proximity priority: active video turns the sensor off, a visible DTMF keypad turns it
		// off, an active call re-evaluates it via updateProximitySensor, and no call turns it off.
		if (mProximityHandler != null) {
			if (isVideo()) {
				Log.d(TAG, "Video is active, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
			} else if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
				Log.d(TAG, "DTMF keypad is shown, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
			} else if (getActiveCall() != null) {
				Log.d(TAG, "Call in progress, update proximity sensor");
				updateProximitySensor();
			} else {
				Log.d(TAG, "Call ended, deactivate proximity sensor");
				mProximityHandler.deactivateProximitySensor();
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		continueOnStop();
	}
	
	/**
	 * Runs on every stop: sensor off, pager back to the call page without animation, pending posts
	 * and the timer dropped, output chooser dismissed, call page reset to its panel view, DTMF
	 * keypad hidden, popup menu released.
	 */
	private void continueOnStop() {
		Log.d(TAG, "stopping screen");

		if (mProximityHandler != null)
		{
			Log.d(TAG, "Screen stopped, deactivate proximity sensor");
			mProximityHandler.deactivateProximitySensor();
		}
		
		mSwipeAdapter.setCurrentItem(CALL_SCREEN, false, false);
		// Removing all callbacks also stops the timer chain, since each tick re-posts itself
		// through this handler.
		mHandler.removeCallbacksAndMessages(null);

		mRepeater = null;
		
		if(mAudioOutputHandler != null)
			mAudioOutputHandler.dismissOutputChooser();
		
		if(getCallScreen() != null) {
			// Restores the call page's default look: call panel shown, DTMF panel and chevron
			// hidden, and the branded default avatar.
			getCallScreen().callPanel.container.setVisibility(View.VISIBLE);
			getCallScreen().dtmfPanel.container.setVisibility(View.GONE);
			getCallScreen().chevron.setVisibility(View.GONE);
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
			
	        if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
	            mDtmfPanelHandler.hideDtmfKeypad();
	        }
		}

        // This check does not depend on the call page wrapper, so the keypad is hidden even when
        // getCallScreen() returns null.
        if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
            mDtmfPanelHandler.hideDtmfKeypad();
        }

		if(mPopupOptionsMenu != null)
		{
			mPopupOptionsMenu.dismiss();
			mPopupOptionsMenu.setOnMenuItemClickListener(null);
			mPopupOptionsMenu = null;
		}

		// Clearing the handler again at the end drops anything posted by the steps in between.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hides a visible DTMF keypad and re-evaluates the proximity sensor, or else finishes
		// the activity; the menu key is swallowed; other keys go to the superclass.
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
	            mDtmfPanelHandler.hideDtmfKeypad();
				Log.d(TAG, "DTMF keypad hidden, update proximity sensor");
				updateProximitySensor();
	        } else {
	        	finish();
	        }
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is consumed without any action
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
		return consumed;
	}
	
	/**
	 * Writes one state into the shared map for the page indicator and for each control of the
	 * given page; nothing changes on screen until updateUiVisibilities applies the map. For
	 * example, disable = true stores DISABLED, which later gives alpha 0.2 and no clicks.
	 */
	private void updateAllButtonsStates(int screen, boolean disable) {
		
		EPanelButtonState enable = disable ? EPanelButtonState.DISABLED : EPanelButtonState.VISIBLE;
		getButtonStates().put(mUnified.pageIndicator, enable);

		if(screen == CALL_SCREEN)
		{
			getButtonStates().put(getCallScreen().callPanel.mute, enable);
			getButtonStates().put(getCallScreen().callPanel.dtmf, enable);
			getButtonStates().put(getCallScreen().callPanel.speaker, enable);
			getButtonStates().put(getCallScreen().callPanel.output, enable);
			getButtonStates().put(getCallScreen().callPanel.hold, enable);
			getButtonStates().put(getCallScreen().callPanel.addCall, enable);
			getButtonStates().put(getCallScreen().callPanel.mergeCalls, enable);
			getButtonStates().put(getCallScreen().callPanel.splitConference, enable);
			getButtonStates().put(getCallScreen().callPanel.menu, enable);
			getButtonStates().put(getCallScreen().hangup, enable);
			getButtonStates().put(getCallScreen().swapCalls, enable);
			getButtonStates().put(getCallScreen().chevron, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.b1, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.b2, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.b3, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.b4, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.b5, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.b6, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.b7, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.b8, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.b9, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.b0, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.astx, enable);
            getButtonStates().put(getCallScreen().dtmfPanel.hash, enable);
		}

		else if(screen == VIDEO_SCREEN && getVideoScreen() != null)
		{
			getButtonStates().put(getVideoScreen().muteOnOff, enable);
			getButtonStates().put(getVideoScreen().cameraFrontBack, enable);
			getButtonStates().put(getVideoScreen().cameraOnOff, enable);
			getButtonStates().put(getVideoScreen().tapToSend, enable);
		}
	}

	/**
	 * Called once per page from onCallScreenCreated, guarded by mInitializedScreen, so listeners
	 * are not re-created on later refreshes.
	 */
	private void assignClickListeners(int screen) {
		if(screen == CALL_SCREEN) {
			getCallScreen().callPanel.menu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap builds a fresh popup, fills it through onPrepareOptionsMenu (whose
					// return value is ignored here) and routes item clicks to onMenuItemClick.
					mPopupOptionsMenu = new PopupMenu(DeadCallActivity.this, v);
					onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
					mPopupOptionsMenu.show();
					mPopupOptionsMenu.setOnMenuItemClickListener(DeadCallActivity.this);
				}
			});
			
			getCallScreen().callPanel.speaker.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The button and the call's speakerphone mode are both set off; without video,
					// the sensor is then re-evaluated, and because the speaker is now unchecked it
					// activates unless the statistics dialog is showing.
					getCallScreen().callPanel.speaker.setChecked(false);
					if (getActiveCall() != null)
					{
						getActiveCall().setSpeakerphoneMode(false);
					}
					if (!isVideo())
					{
						Log.d(TAG, "Speaker switched during no video, update proximity sensor");
						updateProximitySensor();
					}
				}
			});

			getCallScreen().callPanel.output.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chooser needs the call page layout to show in, so the tap does nothing
					// while that layout is null.
					if (getCallScreenLayout() != null)
						mAudioOutputHandler.showOutputChooser(getCallScreenLayout());
				}
			});

			getCallScreen().callPanel.hold.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			getCallScreen().callPanel.dtmf.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    // The keypad opens only with an active call and only if it is not already
                    // shown; the sensor goes off so the screen stays usable while dialing.
                    if (getActiveCall() != null) {
                        if (mDtmfPanelHandler != null && !mDtmfPanelHandler.isDtmfShown()) {
                            mDtmfPanelHandler.showDtmfKeypad();
                            if (mProximityHandler != null) {
                                Log.d(TAG, "Show DTMF keypad, deactivate proximity sensor");
                                mProximityHandler.deactivateProximitySensor();
                            }
                        }
                    }
				}
			});

			getCallScreen().callPanel.mute.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap requests RECORD_AUDIO only when it is missing; request code 113
					// links the explanation dialog's result to onExplanationDialogResult.
					if (!PermissionHandler.checkPermission(DeadCallActivity.this, "android.permission.RECORD_AUDIO")) {
						PermissionHandler.requestPermission(DeadCallActivity.this, "android.permission.RECORD_AUDIO", 113, LocalString.getStr(R.string.tPermissionMicrophone), DeadCallActivity.this);
					}
				}
			});

			getCallScreen().callPanel.mergeCalls.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			getCallScreen().callPanel.splitConference.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every split attempt is reported as not possible, with an error log and a
					// short toast.
					Log.e(TAG, "Error splitting calls!");
					CustomToast.makeCustText(DeadCallActivity.this, R.string.tPhoneTabSplitConferenceNotPossible,
							Toast.LENGTH_SHORT).show();
				}
			});

			getCallScreen().hangup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hanging up here only finishes the activity.
					finish();
				}
			});

			getCallScreen().swapCalls.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			getCallScreen().callPanel.addCall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			getCallScreen().chevron.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

		}
		
		else if(screen == VIDEO_SCREEN)
		{
			getVideoScreen().muteOnOff.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			getVideoScreen().tapToSend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			getVideoScreen().cameraOnOff.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			getVideoScreen().cameraFrontBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}
	
	@Override
	public void onCallScreenChanged(int screen, boolean userSwiped) {
		super.onCallScreenChanged(screen, userSwiped);
		String screenName = screen == CALL_SCREEN ? "CALL" : "VIDEO";
		Log.d(TAG, "Changed call screen to " + screenName);
		// Any page change, swiped or programmatic, triggers a full refresh.
		refreshUi();
	}
	
	@Override
	public void onCallScreenCreated(int screen) {
		super.onCallScreenCreated(screen);

		String screenName = screen == CALL_SCREEN ? "CALL" : "VIDEO";
		Log.d(TAG, "Created screen: " + screenName);

		// The flag is set before the work runs, so a second creation report for the same page
		// skips this block.
		if(!mInitializedScreen[screen]) {
			mInitializedScreen[screen] = true;
			
			assignClickListeners(screen);
			updateAllButtonsStates(screen, false);
			recolorScreen(screen);
		}
		
		if(screen == CALL_SCREEN)
		{
			// Each creation of the call page replaces all four handlers with new instances bound
			// to this activity.
			mDtmfPanelHandler = new DeadDtmfPanelHandler(this);
        	mAnswerPanelHandler = new DeadAnswerPanelHandler(this);
        	mProximityHandler = new DeadProximityHandler(this);
        	mAudioOutputHandler = new DeadAudioOutputHandler(this);
		}
		
		else if(screen == VIDEO_SCREEN && isVideo()) {
			// Posting defers the jump until the current creation pass is done; the pager is moved
			// to page 0 and then to page 1 with smooth scrolling.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mUnified.viewPager.setCurrentItem(0, true);
					mUnified.viewPager.setCurrentItem(1, true);
				}
			});
		}
		refreshUi();
	}

	@Override
	public void onPhoneDataLoaded() {
		super.onPhoneDataLoaded();
		// After the refresh, the answer panel gets the incoming and other calls; when in a call,
		// updateDtmfForVoiceMail runs 500 ms later.
		refreshUi();
		if(mAnswerPanelHandler != null)
			mAnswerPanelHandler.onPhoneDataChanged(getIncomingCall(), getOtherCall());
		if(getPhoneState() == EPhoneState.eInCall) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					updateDtmfForVoiceMail();
				}
			}, 500);
		}
	}

	@Override
	public void onVideoStateChanged(EVideoState videoState, VideoData data) {
		super.onVideoStateChanged(videoState, data);

		// Only stop or pause events for the active call's id bring the pager back to the call
		// page; video events of other calls are ignored.
		if(getActiveCall() != null && data.getCallId() == getActiveCall().getCallId() && (videoState == EVideoState.Stopped || videoState == EVideoState.Paused)) {
			mSwipeAdapter.setCurrentItem(CALL_SCREEN, true, false);
		}
	}

    @Override
    public void onCaptureDevicesListUpdated() {
		updateUiVisibilities(VIDEO_SCREEN);
	}
	
	@Override
	public void onDeviceOrientationChanged(EOrientation orientation) {
		updateOrientation(orientation);
	}

	private void refreshCurrentUi(int screen) {
		// The timer starts on the first refresh after creation or after onStop. Each page returns
		// early if its wrapper is missing, which also skips the shared mute, page indicator and
		// quality updates below.
		if(mRepeater == null) {
			startIntervalTimer();
		}
		
		if(screen == CALL_SCREEN) {
			if(getCallScreen() == null)
				return;
			updateAccountInfo();
			onPoorNetworkQuality(false);
			updateUiVisibilities(screen);
			updateSpeakerButton();
			updateHoldButton();
			updateCallInfo();
			updateInfoBars();
			updateContactRelatedViews();
		}
		else if(screen == VIDEO_SCREEN) {
			if(getVideoScreen() == null)
				return;
			updateUiVisibilities(screen);
		}

		onMicrophoneMuteChanged();
		updatePageIndicator();
		// Uses the stored quality, so the indicator also reflects phone state changes made between
		// quality events.
		updateCallQualityIndicator(mCallQuality);
	}

	public void recolorBoth() {
		// The unified container is recolored first, then each page; recolorScreen skips a page
		// whose wrapper is null.
		mUnified.recolor((ViewGroup) findViewById(android.R.id.content));
		recolorScreen(CALL_SCREEN);
		recolorScreen(VIDEO_SCREEN);
	}
	
	public void recolorScreen(int screen) {
		String screenName = screen == CALL_SCREEN ? "CALL" : "VIDEO";

		// Recoloring runs only when the DoCallScreenRecoloring setting is true; otherwise the
		// request is logged and dropped.
		if(Controllers.get().settings.getBool(ESetting.DoCallScreenRecoloring)) {
			Log.d(TAG, "Recoloring screen.." + screenName);
			if(screen == CALL_SCREEN && getCallScreen() != null) {
				getCallScreen().recolor(getCallScreenLayout());
			}
			else if(screen == VIDEO_SCREEN && getVideoScreen() != null) {
				getVideoScreen().recolor(getVideoScreenLayout());
			}
		} else {
			Log.d(TAG, "Recoloring disabled, ignoring request");
		}
	}

	@Override
	protected CallContactLoader.CallContactListener getScreenContactUpdateListener() {
		// Contact loader callbacks: each ignores conferences (except that "not found" still hides
		// the chevron) and changes the active contact or name only when the callback's call id
		// matches the active call.
		return new CallContactLoader.CallContactListener() {

			@Override
			public void onGiveUp(final CallData callData) {
				Log.d(TAG, "Contact update cancelled for call: " + callData.getRemoteUser());
			}

			@Override
			public void onContactNameUpdated(final CallData callData, final String finalFormattedContactName) {
				if(isConference())
					return;
				// A null formatted name or a missing call page leaves the label as it is; a server
				// conference shows the conference label instead of the name.
				if(getActiveCall() != null && getActiveCall().getCallId() == callData.getCallId() && finalFormattedContactName != null && getCallScreen() != null) {
					if(getActiveCall().getInServerConference())
						getCallScreen().callNameNumber.setText(R.string.tConference);
					else
						getCallScreen().callNameNumber.setText(finalFormattedContactName);
				}

				updateAccountInfo();
				Log.d(TAG, "Got formatted contact name for: " + callData.getRemoteUser());
			}

			@Override
			public void onContactFound(final CallData callData, final ContactFullInfo buddy) {
				if(isConference())
					return;

				if(getActiveCall() != null && getActiveCall().getCallId() == callData.getCallId() && buddy != null) {
					setActiveContact(buddy);
				}
				// The call page is refreshed even when the found contact belongs to a call other
				// than the active one.
				refreshCurrentUi(CALL_SCREEN);

				Log.d(TAG, "Got contact for: " + callData.getRemoteUser());
			}

			@Override
			public void onContactNotFound(final CallData callData) {
				// A conference hides the chevron and still goes on to clear the contact and reset
				// the avatar.
				if(isConference())
					getCallScreen().chevron.setVisibility(View.GONE);
				if(getActiveCall() != null && getActiveCall().getCallId() == callData.getCallId())
					setActiveContact(null);

				RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
				refreshCurrentUi(CALL_SCREEN);

				Log.d(TAG, "No contact found for: " + callData.getRemoteUser());
			}

			@Override
			public void onAvatarLoaded(final CallData callData, final Bitmap avatar) {
				if(isConference())
					return;
				if(getActiveCall() != null && getActiveCall().getCallId() == callData.getCallId()) {
					if(avatar != null) {
						// A loaded bitmap is set on the main thread; a null bitmap falls back to
						// the branded default avatar at once.
						Threading.executeOnMainThread(new Runnable() {
							public void run() {
								mUnified.avatar.setImageBitmap(avatar);
								mUnified.avatar.invalidate();
							}
						});
					}
					else {
						RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
					}
				}

				Log.d(TAG, "Got contact avatar for: " + callData.getRemoteUser());
			}
		};
	}

	@SuppressLint("NewApi")
    private void showVideoHeader() {
    	// The header and the info bars both slide down with a bounce; the trailing 0 is passed
    	// only for the info bars.
    	AnimationUtils.showSlideDown(
    			getVideoScreen().header, 
    			null, 
    			new BounceInterpolator());
    	

		AnimationUtils.showSlideDown(
				getVideoScreen().infoBarsContainer,
				null, 
				new BounceInterpolator(),
				0);
    }
	
	@SuppressLint("NewApi")
    private void hideVideoHeader() {
		// The info bars slide up by the header's height plus the R.dimen.density_pixel size,
		// measured before the header itself starts moving.
		int headerHeight = getVideoScreen().header.getHeight();
		int overlap = getResources().getDimensionPixelSize(R.dimen.density_pixel);

    	AnimationUtils.hideSlideUp(
    			getVideoScreen().header, 
    			null, 
    			new AnticipateInterpolator());

		AnimationUtils.hideSlideUp(
				getVideoScreen().infoBarsContainer,
    			null, 
    			new AnticipateInterpolator(),
				-headerHeight-overlap,
				false);
    }

	@Override
    public void onMicrophoneMuteChanged()
	{
		// On each page an active mute button is reset to inactive without changing anything else;
		// an inactive one is left as it is, so both buttons end up inactive.
		if(getCallScreen() != null) {
			if (getCallScreen().callPanel.mute.isActive())
            {
				Log.d(TAG, "Call mute state changed to " + "OFF");
				getCallScreen().callPanel.mute.setActive(false, false);
			} else {
				Log.d(TAG, "Call mute state hasn't changed, it's " + "OFF");
			}
		}

		if(getVideoScreen() != null) {
			if (getVideoScreen().muteOnOff.isActive())
            {
				Log.d(TAG, "Video mute state changed to " + "OFF");
				getVideoScreen().muteOnOff.setActive(false, false);
			} else {
				Log.d(TAG, "Video mute state hasn't changed, it's " + "OFF");
			}
		}
	}
	
	@Override
	public void onForceCallUi()
	{
	}
	
	@Override
	public void OnBluetoothStateChanged(boolean connected) {
		super.OnBluetoothStateChanged(connected);
		refreshUi();
		recolorScreen(CALL_SCREEN);
	}
	
	@Override
    public void onPoorNetworkQuality(boolean poor) {
		if(getCallScreen() != null) {
			// Both pages' poor-network banners are hidden whatever the argument is.
			getCallScreen().infoBars.poorContainer.setVisibility(View.GONE);
		}
        if(getVideoScreen() != null) {
			getVideoScreen().poorContainer.setVisibility(View.GONE);
        }
    }
	
	@Override
    public void onCallQualityChanged(int quality) {
		// Stores the quality so refreshCurrentUi can redraw it later, then draws it now.
		mCallQuality = quality;
		updateCallQualityIndicator(quality);
    }
	
	private void startIntervalTimer() {
		Log.d(TAG, "Starting repeated timer");
		// The first tick runs at once, then each tick re-posts itself every mInterval ms. Each
		// tick sets the timer text, hides it when the text is empty, and flips the recording icon
		// between VISIBLE and INVISIBLE, so with 1000 ms it blinks on a 2-second cycle.
		mRepeater = new Runnable() {
			@Override
			public void run() {
				if(getCallScreen() != null)
				{
					String callTime = getCallTime();
					getCallScreen().callTimer.setText(callTime);
					getCallScreen().callTimer.setVisibility(TextUtils.isEmpty(callTime) ? View.GONE : View.VISIBLE);
					
					boolean recordingIconState = getCallScreen().infoBars.recordingIcon.getVisibility() == View.VISIBLE;
					getCallScreen().infoBars.recordingIcon.setVisibility(recordingIconState ? View.INVISIBLE : View.VISIBLE);
				}

				mRepeatCounter++;

				if(mHandler != null) mHandler.postDelayed(mRepeater, mInterval);
			}
		};
		
		mRepeater.run();
	}
	
	private void updatePageIndicator() {
		// The indicator is hidden when video is unavailable, in a conference, for voice mail or
		// while a call is incoming; its image shows whether the call or video page is current.
		if(!isVideoEnabled() || isConference() || isVoiceMail())
			mUnified.pageIndicator.setVisibility(View.INVISIBLE);
		else if(getIncomingCall() == null)
			mUnified.pageIndicator.setVisibility(View.VISIBLE);
		else
			mUnified.pageIndicator.setVisibility(View.INVISIBLE);
			
		if(mUnified.viewPager.getCurrentItem() == CALL_SCREEN)
			mUnified.pageIndicator.setImageResource(R.drawable.video_indicator_off);
		else if(mUnified.viewPager.getCurrentItem() == VIDEO_SCREEN)
			mUnified.pageIndicator.setImageResource(R.drawable.video_indicator_on);
	}
	
	private void updateDtmfForVoiceMail() {
		// Acts only with an active call and no incoming call. The keypad opens for a voice mail
		// active call that is not on hold and has direction 0, and closes when it is shown and the
		// active call is on hold.
		if(mDtmfPanelHandler != null && getIncomingCall() == null && getActiveCall() != null) {
			if(isVoiceMail() && !mDtmfPanelHandler.isDtmfShown()
				&& !getActiveCall().getOnHold() && getActiveCall().getDirection() == 0) {
				mDtmfPanelHandler.showDtmfKeypad();
			} else if(mDtmfPanelHandler.isDtmfShown() && getActiveCall().getOnHold()) {
				mDtmfPanelHandler.hideDtmfKeypad();
			}
		}
	}
	
	private void updateContactRelatedViews() {
		// Label priority: local conference, then server conference, then a known contact's display
		// name, then the call's display string. A local conference lists its first two
		// participants as "A and B", so it needs at least two calls in getCallsInConference.
		getCallScreen().callConferenceParticipants.setVisibility(View.GONE);
		
		if(isConference())
		{
			getCallScreen().chevron.setVisibility(View.GONE);
			if(getActiveCall().getInServerConference())
				getCallScreen().callNameNumber.setText(R.string.tConference);
			else {
				getCallScreen().callNameNumber.setText("");
				getCallScreen().callConferenceParticipants.setVisibility(View.VISIBLE);
				getCallScreen().callConferenceParticipants.setText(
						getRemoteDisplayName(getCallsInConference().get(0))
						+ " and " + getRemoteDisplayName(getCallsInConference().get(1)));
			}
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
		}
		else if(getActiveCall() != null && getActiveCall().getInServerConference())
		{
			getCallScreen().chevron.setVisibility(View.GONE);
			getCallScreen().callNameNumber.setText(R.string.tConference);
			RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar_conference);
		}
		else if(getActiveContact() != null && getActiveContact().getDisplayName() != null) {
			getCallScreen().callNameNumber.setText(getActiveContact().getDisplayName());
			getCallScreen().chevron.setVisibility(View.VISIBLE);
		}
		else if(getActiveCall() != null) {
			if(getActiveCall().getCallDisplayString(false) != null)
				getCallScreen().callNameNumber.setText(getActiveCall().getCallDisplayString(false));
			else {
				getCallScreen().callNameNumber.setText(R.string.tEmptyString);
			}
			getCallScreen().chevron.setVisibility(View.GONE);
		}
	}

	private String getRemoteDisplayName(CallData call) {
		String displayName = " ";
		displayName = "FAKE DISPLAY NAME";

		if (displayName == null || displayName.equals("")) displayName = " ";

		if (displayName.equals(" "))
		{
			if (!TextUtils.isEmpty(call.getContactMethod())) {
				displayName = call.getContactMethod() + ": " + "FAKE NAME";
			} else {
				displayName = "Fake fake fakeeee";
			}
		}
		return displayName;
	}

	private void updateUiVisibilities(int screen) {
		// The call panel and page indicator are adjusted first by phone state and DTMF visibility;
		// the button map is then filled for the page and applied to the views.
		if(getCallScreen() != null && getUnifiedScreen() != null) {
			if(getPhoneState() == EPhoneState.eIncomingVoipCall) {
				getCallScreen().callPanel.container.setVisibility(View.GONE);
				getUnifiedScreen().pageIndicator.setVisibility(View.GONE);
			}
			else if(mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
				if(getIncomingCall() == null)
					getUnifiedScreen().pageIndicator.setVisibility(View.VISIBLE);
				else
					getUnifiedScreen().pageIndicator.setVisibility(View.INVISIBLE);
			} else {
				getCallScreen().callPanel.container.setVisibility(View.VISIBLE);
				if(getIncomingCall() == null)
					getUnifiedScreen().pageIndicator.setVisibility(View.VISIBLE);
				else
					getUnifiedScreen().pageIndicator.setVisibility(View.INVISIBLE);
			}
		}
		
		// Ringing, in-call and incoming VoIP states enable everything and then apply the per-state
		// rules; call ended and idle disable everything; other states leave the map as it was.
		switch(getPhoneState()) {
		case eRinging:
			updateAllButtonsStates(screen, false);
			updateSpecificButtonsStates(screen);
			break;

		case eInCall:
			updateAllButtonsStates(screen, false);
			updateSpecificButtonsStates(screen);
			break;

		case eCallEnded:
		case eIdle:
			updateAllButtonsStates(screen, true);
			break;
			
		case eIncomingVoipCall:
			closeOptionsMenu();
			updateAllButtonsStates(screen, false);
			updateSpecificButtonsStates(screen);
			break;

		default:
			break;
		}

		// Entries with null views are skipped. VISIBLE enables the view, makes it opaque and shows
		// it; DISABLED dims it to 0.2 alpha and disables it without touching visibility, so a view
		// that is GONE stays GONE.
		for(Map.Entry<View, EPanelButtonState> entry: getButtonStates().entrySet()) {
			if(entry.getKey() == null)
				continue;
			
			switch (entry.getValue()) {
			case GONE:
				entry.getKey().setVisibility(View.GONE);
				break;

			case INVISIBLE:
				entry.getKey().setVisibility(View.INVISIBLE);
				break;

			case VISIBLE:
				entry.getKey().setEnabled(true);
				entry.getKey().setAlpha(1f);
				entry.getKey().setVisibility(View.VISIBLE);
				break;

			case DISABLED:
				entry.getKey().setEnabled(false);
				entry.getKey().setAlpha(0.2f);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Later puts override earlier ones for the same view, so the order of the blocks below decides
	 * the result. For example, when ringing, the last block leaves the footer VISIBLE and the
	 * answer panel GONE, overriding the pair set earlier.
	 */
	private void updateSpecificButtonsStates(int screen) {
		boolean isRinging = (getPhoneState() == EPhoneState.eRinging);
		boolean isVoipIncoming = (getPhoneState() == EPhoneState.eIncomingVoipCall); 

		if(screen == CALL_SCREEN) {
			if(getCallScreen() == null) {
				return;
			}
			
			getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.VISIBLE); 
			// Add call is offered only outside a conference and with no held calls.
			if(!isConference() && getHeldCalls().size() <= 0) {
				getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.VISIBLE);
			} else {
				getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.GONE);
			}
			
			if(!isVideoEnabled() || isConference() || isVoiceMail())
				getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.INVISIBLE);
			else if(getIncomingCall() == null)
				getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.VISIBLE);
			else
				getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.INVISIBLE);
				
			// Merge and swap need an active call plus at least one held call, outside a
			// conference.
			if(getActiveCall() != null && getHeldCalls().size() > 0 && !isConference()) {
				getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.VISIBLE);
				getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.VISIBLE);
			} else {
				getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.GONE);
				getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.GONE);
			}
			// The merge icon changes to the conference icon when either the active or the other
			// call is in a server conference.
			if((getActiveCall() != null && getActiveCall().getInServerConference()) || (getOtherCall() != null && getOtherCall().getInServerConference())) {
				getCallScreen().callPanel.mergeCalls.setImageResource(R.drawable.icon_conference_normal);
			} else {
				getCallScreen().callPanel.mergeCalls.setImageResource(R.drawable.btn_conference);
			}
			
			if(isConference())
				getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.VISIBLE);
			else
				getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.GONE);

			// DTMF is disabled while the active call is held on either side.
			if(getActiveCall() != null && (getActiveCall().getOnHold() || getActiveCall().getRemoteHold())) {
				getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.DISABLED);
			} else {
				getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.VISIBLE);
			}

			if(isVoipIncoming) {
				getButtonStates().put(mUnified.answerPanel, EPanelButtonState.VISIBLE);
				getButtonStates().put(getCallScreen().footer, EPanelButtonState.GONE);
			} else {
				getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);
				getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
			}

			// Enabling / disabling particular buttons according to state of call (ringing) and audio output availability
			if (mAudioOutputHandler != null && getCallScreen() != null) {
				mAudioOutputHandler.updateButtonState();
	            if(Controllers.get().settings.getBool(ESetting.DoCallScreenRecoloring)) {
	              getCallScreen().recolorCallPanel(getCallScreenLayout());
	            }
			}
			// Outside ringing and incoming states the footer and menu are shown; otherwise DTMF
			// stays usable only when ringing with active audio media, hold, add call and menu are
			// disabled, and the call-combining controls are removed.
			if(!isRinging && !isVoipIncoming) {
				getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
				getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);
				getButtonStates().put(getCallScreen().callPanel.menu, EPanelButtonState.VISIBLE);
			} else {
				if(getActiveCall() != null && isRinging 
						&& getActiveCall().getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
					getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.VISIBLE);
				} else {
					getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.DISABLED);
				}
				getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.DISABLED);
				getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.DISABLED);
				getButtonStates().put(getCallScreen().callPanel.menu, EPanelButtonState.DISABLED);
				getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.GONE);
				getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.GONE);
				getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.GONE);
			}
			if(isVoipIncoming) {
				getButtonStates().put(getCallScreen().footer, EPanelButtonState.GONE);
				getButtonStates().put(mUnified.answerPanel, EPanelButtonState.VISIBLE);
			}
			if(isRinging) {
				getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
				getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);
			}
		}
		
		else if(screen == VIDEO_SCREEN && getVideoScreen() != null) {
			// On the video page the camera switch is always disabled and the fps view removed.
			getButtonStates().put(getVideoScreen().cameraFrontBack, EPanelButtonState.DISABLED);
			getButtonStates().put(getVideoScreen().fps, EPanelButtonState.GONE);
		}
		
	}

	private void updateHoldButton() {
		// Set proper state of these 'HOLD' controls
		if (getActiveCall() == null || !getActiveCall().getOnHold()) {
			getCallScreen().callPanel.hold.setChecked(false);
		} else {
			getCallScreen().callPanel.hold.setChecked(true);
		}
	}
	
	private void updateSpeakerButton() {
		if (isConference()) {
			getCallScreen().callPanel.speaker.setChecked(false);
		} else {
			getCallScreen().callPanel.speaker.setChecked(false);
		}
	}

	private void updateProximitySensor()
	{
		if (mProximityHandler == null)
		{
			Log.w(TAG, "updateProximitySensor: handler is null!");
		}
		else
		{
			// The sensor is activated only when the speaker button is unchecked and the statistics
			// dialog is not showing; otherwise it is deactivated.
			boolean speakerOn = getCallScreen() != null && getCallScreen().callPanel.speaker.isChecked();
            boolean statisticsShown = mCallStatsDialog != null && mCallStatsDialog.isShowing();
			Log.d(TAG, "updateProximitySensor: speakerOn = " + speakerOn + ", statisticsShown = " + statisticsShown);
			if (!speakerOn && !statisticsShown)
			{
				Log.d(TAG, "updateProximitySensor: activate");
				mProximityHandler.activateProximitySensor();
			}
			else
			{
				Log.d(TAG, "updateProximitySensor: deactivate");
				mProximityHandler.deactivateProximitySensor();
			}
		}
	}
	
	private void updateAccountInfo() {
		if(getCallScreen() == null) {
			return;
		}

		if(getActiveCall() != null) {
            getActiveCall().getAccountNickname();
			getActiveCall().getCallState();
		}

        // The account info bar is kept hidden whatever the active call is.
        getCallScreen().infoBars.account.setVisibility(View.GONE);
	}
	
	private void updateCallInfo() {
		String result = getString(R.string.tEmptyString);
		// Starts with the empty-string resource; a local conference shows "" and lists
		// participants instead, and a null display string falls back to the empty-string resource.
		String remoteNameNumber = new String(result); // fallback for calls with a null number or name
		
		if(isConference()) {
			getCallScreen().callConferenceParticipants.setVisibility(View.VISIBLE);
			getCallScreen().callConferenceParticipants.setText(
					getRemoteDisplayName(getCallsInConference().get(0))
					+ " and " + getRemoteDisplayName(getCallsInConference().get(1)));
			remoteNameNumber = "";
		} else if (getActiveCall() != null) {
            if (getActiveCall() != null) {
                remoteNameNumber = getActiveCall().getCallDisplayString(false);
            }
            if (remoteNameNumber == null) {
                remoteNameNumber = new String(result);
            }
			getCallScreen().callConferenceParticipants.setVisibility(View.GONE);
		}
		
		// A server conference label takes priority over whatever name was worked out above.
		if(getActiveCall() != null && getActiveCall().getInServerConference())
			getCallScreen().callNameNumber.setText(R.string.tConference);
		else
			getCallScreen().callNameNumber.setText(remoteNameNumber);
		
		getCallScreen().callState.setText(getCallState());
	}

	protected void updateInfoBars() {
		// During an incoming call the encrypted and recording bars are hidden; otherwise the
		// encrypted bar follows the active call's audio encryption and the recording bar stays
		// hidden.
		if((getIncomingCall() != null) && (getCallScreen() != null)) {
			getCallScreen().infoBars.encrypted.setVisibility(View.GONE);
			getCallScreen().infoBars.recordingContainer.setVisibility(View.GONE);
		} else {
			if(getActiveCall() != null && getCallScreen() != null) {
				if(getActiveCall().getIsAudioEncrypted()) {
					getCallScreen().infoBars.encrypted.setVisibility(View.VISIBLE);
				} else {
					getCallScreen().infoBars.encrypted.setVisibility(View.GONE);
				}
			}
			
			if(getCallScreen() != null)
			{
				getCallScreen().infoBars.recordingContainer.setVisibility(View.GONE);
			}
		}
	}
	
	protected void updateCallQualityIndicator(int quality) {
		// The indicator shows only in eInCall with an active call that is held on neither side.
		// For example, eInCall with an unheld call gives conditions false, then !(true && true) =
		// false, so VISIBLE; a held call or no call gives GONE.
		boolean conditions = getActiveCall() == null || getActiveCall().getOnHold() || getActiveCall().getRemoteHold();
		conditions = !(getPhoneState() == EPhoneState.eInCall && !conditions);
		int visibility = !conditions ? View.VISIBLE : View.GONE;

		if(getCallScreen() != null) {
			getCallScreen().infoBars.callQualityContainer.setVisibility(visibility);
		}
		if(getVideoScreen() != null) {
			getVideoScreen().callQualityContainer.setVisibility(visibility);
		}

		String text;
		Drawable drawable;
		int textColor;
		if(visibility != View.GONE) {
			// A quality outside 0..3 (say 5) throws on the array lookup, and the catch logs it and
			// uses the unknown text, icon and color.
			try {
				text = getString(CALL_QUALITY_STRINGS[quality]);
				drawable = getResources().getDrawable(CALL_QUALITY_IMAGES[quality]);
				textColor = getResources().getColor(CALL_QUALITY_COLORS[quality]);
			} catch (Exception e) {
				Log.e(TAG, "Invalid call quality constant!", e);
				
				text = getString(R.string.tCallQualityUnknown);
				drawable = getResources().getDrawable(R.drawable.ic_connectionhealth_unknown);
				textColor = getResources().getColor(R.color.call_quality_unknown);
			}

			if(getCallScreen() != null) {
				getCallScreen().infoBars.callQualityText.setText(text);
				getCallScreen().infoBars.callQualityText.setTextColor(textColor);
				getCallScreen().infoBars.callQualityIcon.setImageDrawable(drawable);
			}
			if(getVideoScreen() != null) {
				getVideoScreen().callQualityText.setText(text);
				getVideoScreen().callQualityText.setTextColor(textColor);
				getVideoScreen().callQualityIcon.setImageDrawable(drawable);
			}
		}
	}
	
	private void updateVideoControls() {
		// Because && binds tighter than ||, this is true when the video page is missing or its
		// header is already visible, so the header is shown (and the counter reset) only when the
		// page exists with a non-visible header.
		boolean isVideoControlsNeedToShow = (getVideoScreen() != null) && (getVideoScreen().header.getVisibility() == View.VISIBLE) || getVideoScreen() == null;
		if(!isVideoControlsNeedToShow) {
			mRepeatCounter = 0;
			showVideoHeader();
		}
	}

	private void updateRemoteVideoSurface() {
	}

	private void addRemoteVideoSurface() {
		if (mRemoteVideoSurface != null)
		{
			removeRemoteVideoSurface();
		}
	}

	private void removeRemoteVideoSurface() {
	}

	private void updateLocalVideoSurface()
	{
	}
	
	private void addCameraPreview() {
	}

	/**
	 * Remove local video surface from UI
	 */
	private void removeCameraPreview() {
		// Does nothing without a surface; otherwise it hides it, detaches it from the local video
		// container, drops the reference and invalidates the content root.
		if (mLocalVideoSurface != null) {
			mLocalVideoSurface.setVisibility(View.GONE);
			getVideoScreen().localVideoContainer.removeView(mLocalVideoSurface);
			mLocalVideoSurface = null;

			findViewById(android.R.id.content).invalidate();
		}
	}

	private void updateOrientation(VideoData.EOrientation orientation) {
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Exit and sign-out are removed from the superclass's menu. During an incoming or ringing
		// call it returns false with no items added, which keeps the options menu from showing.
		boolean result = true;
		super.onPrepareOptionsMenu(menu);
		menu.removeItem(R.id.miExit);
		menu.removeItem(R.id.miSignOut);

		if(getPhoneState() == EPhoneState.eIncomingVoipCall || getPhoneState() == EPhoneState.eRinging) {
			result = false;
		} else {
			IGuiKey statisticsKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallStatisticsSystemMenu");
			EGuiVisibility statisticsEnabled = ClientConfig.get().getGuiVisibility(statisticsKey);
			// The statistics item appears only when the CallStatisticsSystemMenu GUI key resolves
			// to Enabled.
			if(statisticsEnabled != null && statisticsEnabled == EGuiVisibility.Enabled)
				menu.add(0, R.id.miShowStatistics, 0, LocalString.getStr(R.string.tCallStatistics)).setIcon(R.drawable.icon_statistics);
			if (getActiveCall() != null && !isConference()) {
				boolean disableTransfer = false;
				// With two or more calls, transfer is disabled when the first two calls' account
				// nicknames differ, ignoring case.
				if(getCalls().size() > 1 && !getCalls().get(0).getAccountNickname().equalsIgnoreCase(getCalls().get(1).getAccountNickname()))
					disableTransfer = true;
				
				// Transfer is only allowed if the privilege is not hidden
				IGuiKey transferKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallControlTransfer");
				EGuiVisibility visibility = ClientConfig.get().getGuiVisibility(transferKey);
				boolean showTransfer = (visibility != EGuiVisibility.Hidden);
				
				if(!disableTransfer && showTransfer) {
					String callValue = null;
					if(getCalls().size() > 1 && getOtherCall() != null) {  
						callValue = getOtherCall().getCallDisplayString(false);
					}
					// Without a second call's display string the item is plain "Transfer";
					// otherwise the transfer-log text is followed by that string.
					if(callValue == null) {
						menu.add(0, R.id.miTransfer, 0, LocalString.getStr(R.string.tTransfer)).setIcon(R.drawable.btn_transfer_small);
					} else {
						menu.add(0, R.id.miTransfer, 0, LocalString.getStr(R.string.callTransferLog) + " " + callValue).setIcon(R.drawable.btn_transfer_small);
					}
				}
			}
			
			if(getActiveCall() != null && !isConference())
			{
				// Outside conferences, an active video call offers Remove Video, and otherwise Add
				// Video is offered when video is enabled.
				if(isVideo())
				{
					menu.add(0, R.id.miRemoveVideo, 0, LocalString.getStr(R.string.tRemoveVideo)).setIcon(R.drawable.menu_camera);
				}
				else if(isVideoEnabled())
				{
					menu.add(0, R.id.miAddVideo, 0, LocalString.getStr(R.string.tAddVideo)).setIcon(R.drawable.menu_camera);
				}
			}
		}
		
		return result;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Popup menu items go through the same handling as options menu items.
		return onOptionsItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Statistics, transfer, park and remove video only close the menu and return false; add
		// video moves to the video page when a call is active and returns true; anything else
		// closes the menu.
		if (item.getItemId() == R.id.miShowStatistics || item.getItemId() == R.id.miTransfer || item.getItemId() == R.id.miCallPark
			|| item.getItemId() == R.id.miRemoveVideo)
			{
			closeOptionsMenu();
			return false;
		} else if(item.getItemId() == R.id.miAddVideo) {
			if (getActiveCall() != null) {
				mSwipeAdapter.setCurrentItem(VIDEO_SCREEN, true, true);
			}
			return true;
		}
		closeOptionsMenu();
		return false;
	}

	public boolean isVideoEnabled() {
		return true;
	}

    public UnifiedCallScreenWrapper getUnifiedScreen() {
        return mUnified;
    }

	public CallScreenWrapper getCallScreen() {
		// The wrapper comes from the adapter's fragment for that page; while the fragment returns
		// null the lookup repeats on each call.
		if(mCallScreen == null) {
			mCallScreen = ((DeadCallActivityFragment)mSwipeAdapter.getItem(CALL_SCREEN)).getCallScreenWrapper();
		}
		return mCallScreen;
	}
	
	public VideoScreenWrapper getVideoScreen() {
		if(mVideoScreen == null) {
			mVideoScreen = ((DeadCallActivityFragment)mSwipeAdapter.getItem(VIDEO_SCREEN)).getVideoScreenWrapper();
		}
		return mVideoScreen;
	}
	
	public ViewGroup getCallScreenLayout() {
		// Returns null whenever the page wrapper is null, so callers can use it as a single
		// presence check.
		return getCallScreen() != null ? ((DeadCallActivityFragment)mSwipeAdapter.getItem(CALL_SCREEN)).getCallScreenLayout() : null;
	}

	public ViewGroup getVideoScreenLayout() {
		return getVideoScreen() != null ? ((DeadCallActivityFragment)mSwipeAdapter.getItem(VIDEO_SCREEN)).getVideoScreenLayout() : null;
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean isPlugged)
	{
		// Headset and Bluetooth changes both refresh the UI and recolor the call page, since the
		// output controls depend on them.
		super.OnWiredHeadsetStateChanged(isPlugged);
		refreshUi();
		recolorScreen(CALL_SCREEN);
	}
	
	public void onBecameForeground() {
		// Only in wake lock mode does moving between foreground and background switch the
		// proximity sensor.
		if (mProximityHandler != null && DeadProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK())
		{
			Log.d(TAG, "App became to foreground, update proximity sensor");
			updateProximitySensor();
		}
	}

	public void onBecameBackground() {
		if (mProximityHandler != null && DeadProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK())
		{
			Log.d(TAG, "App became to background, deactivate proximity sensor");
			mProximityHandler.deactivateProximitySensor();
		}
	}

	private void deleteActivityInApplication() {
		// Clears the registration only if it still points at this instance, so a newer activity
		// that registered later is not unregistered.
		if (this.equals(BriaApplication.getCurrentActivity())) {
			BriaApplication.setCurrentActivity(null);
		}
	}

	@Override
	public void OnUIEventCallback(final int uiEvent, final Object[] args) {
		// Events may arrive off the UI thread, so they are posted to the handler. Event 2
		// refreshes the info bars; events 3 and 4 go to the recording permission check, with 3
		// passing videoCall = true.
		mHandler.post(new Runnable() {
			public void run() {
				if(uiEvent == 2) {
					updateInfoBars();
				} else if (uiEvent == 4 || uiEvent == 3) {
					turnOnCallRecordingWithPermission(uiEvent == 3);
				}
			}
		});
	}

	private boolean isSystemScreenRotationEnabled() {
		// Reads ACCELEROMETER_ROTATION with default 0, so a missing setting counts as disabled;
		// only the value 1 means enabled.
		return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	private int turnOnCallRecordingWithPermission(boolean videoCall) {
		String[] permissionsToCheck = new String[]{"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"};
		// If any of the two permissions is missing, both are requested together, with request code
		// 109 for video calls and 108 otherwise; the return value is always 0.
		if (!PermissionHandler.checkMultiplePermissions(this, permissionsToCheck).isEmpty()) {
			PermissionHandler.requestMultiplePermissions(this, permissionsToCheck,
					videoCall ? 109 : 108,
					LocalString.getStr(R.string.tPermissionRecordAudio), this);
		}
		return 0;
	}

	@Override
	public void onExplanationDialogResult(int requestCode, boolean isPositiveResult)
	{
		super.onExplanationDialogResult(requestCode, isPositiveResult);
		switch (requestCode)
		{
		// Code 113 comes from the mute tap; declining the explanation resets both mute buttons
		// through onMicrophoneMuteChanged.
		case 113:
			if (!isPositiveResult)
			{
				onMicrophoneMuteChanged();
			}
			break;
		default:
			break;
		}
	}

}
