/*
 * Runs the in-call screen as a two-page pager: page 0 holds the call controls and page 1 the video
 * view, and the pager fragments report creation and page changes back here. When a page is first
 * created, its click listeners are bound and its button states are seeded; after that, phone,
 * video, audio-route, mute and contact events mostly end in refreshUi. refreshUi refreshes the
 * visible page, attaches or detaches the video surfaces, picks the page to show and decides
 * whether the proximity sensor should be on. Button visibility is staged by writing a desired
 * state per view into getButtonStates() and is then applied in one pass by updateUiVisibilities. A
 * one-second runnable on mHandler drives the call timer, the recording-icon blink and the
 * video-header auto-hide, and onStop clears every pending post.
 */
package com.lanvino.voip.ui.v2.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import com.lanvino.common.controller.video.VideoData.EVideoState;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;
import com.lanvino.voip.ui.phone.call.UnifiedCallScreenWrapper;
import com.lanvino.voip.ui.phone.call.VideoScreenWrapper;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;
import com.lanvino.voip.ui.phone.helpers.CallContactLoader;
import com.lanvino.voip.uicontroller.EActivityState;
import com.rendator.sdk.android.VideoRenderGLES20;
import com.good.gd.R;

import java.util.List;
import java.util.Map;

/**
 * Extends AbstractCallActivity and also listens for clicks on the popup options menu, so clicks
 * from the system options menu and from the in-panel menu button both end in
 * onOptionsItemSelected.
 */
public class CallActivity extends AbstractCallActivity implements PopupMenu.OnMenuItemClickListener {

    private final static String TAG = CallActivity.class.getSimpleName();

    

    /**
     * Pager positions. These values also index mInitializedScreen, and getCallScreen and
     * getVideoScreen ask the adapter for items 0 and 1 directly, so changing them means changing
     * those calls too.
     */
    private static final int VIDEO_SCREEN = 1; // swipe adapter
    private static final int CALL_SCREEN = 0; // swipe adapter

    /**
     * Three parallel tables indexed by the call-quality value. Index 0 is unknown, 1 good, 2 fair
     * and 3 poor, and the three arrays must stay in the same order. updateCallQualityIndicator
     * uses one index into all three, and an out-of-range value throws, which it catches and turns
     * into the unknown entries.
     */
    private final static int[] CALL_QUALITY_IMAGES = new int[] {R.drawable.ic_connectionhealth_unknown, R.drawable.ic_connectionhealth_good, R.drawable.ic_connectionhealth_fair, R.drawable.ic_connectionhealth_poor};
    private final static int[] CALL_QUALITY_COLORS = new int[] {R.color.call_quality_unknown, R.color.call_quality_good, R.color.call_quality_fair, R.color.call_quality_poor};
    private final static int[] CALL_QUALITY_STRINGS = new int[] {R.string.tCallQualityUnknown, R.string.tCallQualityGood, R.string.tCallQualityFair, R.string.tCallQualityPoor};

    /**
     * Wrapper around the activity content view that holds the pager, page indicator, avatar,
     * answer panel and remote-video container; it is created in onCreate before anything touches
     * the pager.
     */
    private UnifiedCallScreenWrapper mUnified;

    /**
     * Cached page wrappers that getCallScreen and getVideoScreen fill lazily from the pager
     * fragments; each stays null until its fragment hands out a wrapper.
     */
    private CallScreenWrapper mCallScreen;
    private VideoScreenWrapper mVideoScreen;

    /**
     * Created when the activity is constructed, so it posts to the main thread. It carries the
     * delayed page switches, the repeating timer and the posted UI events, and onStop drops
     * everything queued on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Non-null means the repeating timer was started. refreshCurrentUi starts it only while this
     * is null, and onStop sets it back to null so the next refresh starts it again.
     */
    private Runnable mRepeater;
    private int mInterval = 1000;
    /**
     * Counts timer ticks since the video header was last shown; the header auto-hides when the
     * count reaches a multiple of FULLSCREEN_TIMEOUT.
     */
    private int mRepeatCounter = 0;

    /**
     * Renderer views taken from the video controller and placed in this activity's containers;
     * null whenever they are not attached.
     */
    private VideoRenderGLES20 mRemoteVideoSurface;
    private VideoRenderGLES20 mLocalVideoSurface;
    /**
     * True once an automatic switch to the video page has been scheduled for the current video
     * session, so refreshUi schedules it only once; refreshUi resets it to false as soon as
     * isVideo() is false.
     */
    private boolean mIsVideoEx;
    /**
     * Number of one-second timer ticks before the video header hides. Example: the header is shown
     * and mRepeatCounter is reset to 0, so ticks 1 to 4 keep it and tick 5 hides it, about five
     * seconds later.
     */
    private static final int FULLSCREEN_TIMEOUT = 5;
    
    /**
     * True while the proximity logic has blacked out the window. The dispatch overrides then
     * swallow every touch and key, and onBackPressed ignores back.
     */
    private boolean mIsScreenDarkened;

    /**
     * Helper objects for the call page, built in onCreate-time callbacks only when page 0 is
     * created; until then they are null, which is why almost every use is null-checked.
     * mProximityHandler stays null when the UseProximitySensor setting is off.
     */
    private DtmfPanelHandler mDtmfPanelHandler;
    private AnswerPanelHandler mAnswerPanelHandler;
    private ProximityHandler mProximityHandler;
    private AudioOutputHandler mAudioOutputHandler;

    /**
     * Serves both as the pager adapter and as its page-change listener; it also decides how many
     * pages exist through updateVideoAvailability.
     */
    private CallActivityPager mSwipeAdapter;

    /**
     * One flag per page, indexed by CALL_SCREEN and VIDEO_SCREEN, so listeners and initial button
     * states are set up only once even if onCallScreenCreated fires again for the same page.
     */
    private boolean[] mInitializedScreen = new boolean[2];

    /**
     * Popup shown by the call-panel menu button; a new one is built on each click and onStop
     * dismisses and clears it.
     */
    private PopupMenu mPopupOptionsMenu;
    /**
     * Non-null while the statistics dialog is up: it is set when the dialog is opened and reset on
     * cancel. updateProximitySensor keeps the sensor off while it is showing.
     */
    CallStatisticsDialog mCallStatsDialog;

    /**
     * Set by onPause and cleared by onResume; together with window focus it decides whether call
     * heads are shown.
     */
    boolean mIsPaused = false;

    public UnifiedCallScreenWrapper getUnifiedWrapper() {
        return mUnified;
    }

    /**
     * Builds the window and the pager. The window and content background are made transparent,
     * this activity is registered as the application's current activity and in UiStorage, and the
     * adapter is attached. Page 0 is selected first; onStart later switches to video if needed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Log.d("TIME_SLOP", "CREATE SUPER START");

        Log.d("TIME_SLOP", "CREATE SUPER FINISH");
        Log.d("TIME_SLOP", "CREATE CONTENT VIEW START");
        setContentView(R.layout.unified_call_screen_container);
        Log.d("TIME_SLOP", "CREATE CONTENT VIEW FINISH");
        
        Log.d("TIME_SLOP", "CREATE WINDOW BACKGROUND START");
        getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        
        findViewById(android.R.id.content).setBackgroundResource(R.drawable.transparent);
        Log.d("TIME_SLOP", "CREATE WINDOW BACKGROUND FINISH");

        BriaApplication.setCurrentActivity(this);
        Log.d(TAG, "Creating call activity (continue)..");

        // Key is the hash of the simple class name; onDestroy clears with the same expression, so
        // both must stay identical.
        UiStorage.get().save(CallActivity.class.getSimpleName().hashCode(), this);

        Log.d("TIME_SLOP", "CREATE UNIFIED WRAPPER START");
        mUnified = new UnifiedCallScreenWrapper((ViewGroup) findViewById(android.R.id.content));


        mSwipeAdapter = new CallActivityPager(getSupportFragmentManager(), this);
        Log.d("TIME_SLOP", "CREATE UNIFIED WRAPPER FINISH");

        
        Log.d("TIME_SLOP", "CREATE SET ADAPTER START");
        mUnified.viewPager.setAdapter(mSwipeAdapter);
        Log.d("TIME_SLOP", "CREATE SET ADAPTER START");

        
        Log.d("TIME_SLOP", "CREATE OFFSCREEN START");
        // With only two pages, a limit of 2 keeps both fragments alive, so the wrappers that
        // getCallScreen and getVideoScreen cache are not torn down when the user swipes.
        mUnified.viewPager.setOffscreenPageLimit(2);
        Log.d("TIME_SLOP", "CREATE OFFSCREEN START");
        

        Log.d("TIME_SLOP", "CREATE CURRENT ITEM START");
        mUnified.viewPager.setCurrentItem(0);
        Log.d("TIME_SLOP", "CREATE CURRENT ITEM START");

        Log.d("TIME_SLOP", "CREATE PAGE CHANGE START");
        // The adapter also receives page-change callbacks, which are the source of the
        // onCallScreenChanged calls handled below.
        mUnified.viewPager.addOnPageChangeListener(mSwipeAdapter);
        Log.d("TIME_SLOP", "CREATE PAGE CHANGE START");

    }

    /**
     * With no call (eIdle) the activity locks the screen, finishes itself and brings up the main
     * activity unless it is already running. Otherwise it brightens the screen and clears the
     * pending add-call, transfer and view-contact intents. The add-call button, the transfer menu
     * item and the contact chevron set these before leaving, so coming back to the call abandons
     * them.
     */
    @Override
    protected void onStart() {
    	Log.d("TIME_SLOP", "START START");
        super.onStart();
        Log.d(TAG, "Starting screen..");
        if (getPhoneState() == EPhoneState.eIdle) {
            lockScreen();
            finish();
            if (BriaVoipService.Instance().getUiController().getMainActivityState() != EActivityState.Running) {
                BriaVoipService.Instance().getUiController().showMainActivity(null, null);
            }
        } else {
            setScreenToBright(true);
            Controllers.get().phone.setAboutToTransfer(false);
            Controllers.get().phone.setAboutToAddCall(false);
            Controllers.get().contacts.setAboutToViewContact(null);

            // Opens on the video page when video is active, otherwise on the call page; refreshUi
            // may still move it later with a delayed post.
            mUnified.viewPager.setCurrentItem(isVideo() ? VIDEO_SCREEN : CALL_SCREEN);

            
            
            Log.d("TIME_SLOP", "START FINISH");
        }
        
    }

    /**
     * Refreshes everything, re-arms the proximity sensor in wake-lock mode and recolors both
     * pages.
     */
    @Override
    protected void onResume() {
    	Log.d("TIME_SLOP", "RESUME START");
        super.onResume();
        Log.d(TAG, "Resuming screen..");
        refreshUi();
        onBecameForeground();
        // mIsPaused must be cleared before updateCallHeads, otherwise the call heads would stay
        // visible over a resumed call screen.
        mIsPaused = false;
        updateCallHeads();

        recolorBoth();

        Log.d("TIME_SLOP", "RESUME FINISH");
    }

    /**
     * Unregisters the activity only if it is still the current one, releases the answer panel and
     * removes the UiStorage entry saved in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteActivityInApplication();
        if (mAnswerPanelHandler != null){
            mAnswerPanelHandler.destroy();
        }
        
        UiStorage.get().clear(CallActivity.class.getSimpleName().hashCode());
    }

    public boolean isWholeScreenDarkened() {
        return mIsScreenDarkened;
    }

    /**
     * When the proximity handler uses the screen-off wake lock, nothing is done here and
     * mIsScreenDarkened keeps its old value, so input is not blocked. Otherwise it stores the flag
     * and sets or clears the turn-screen-on and fullscreen flags, then sets brightness: 0.01 on
     * API level 16 and 0.0 elsewhere when dark, and -1, which returns control to the system
     * brightness, when bright.
     */
    public void darkenWholeScreen(boolean wholeScreenDark) {
        if (ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
            Log.i(TAG, "darkenWholeScreen: proximity wakelock is used, do nothing here");
        } else {
            mIsScreenDarkened = wholeScreenDark;
            Log.i(TAG, "Proximity - screen " + (isWholeScreenDarkened() ? "disabling" : "enabling"));
            WindowManager.LayoutParams params = getWindow().getAttributes();
            if (isWholeScreenDarkened()) {
                params.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                params.screenBrightness = Utils.getApiLevel() == 16 ? 0.01f : 0.0f;
            } else {
                params.flags = params.flags & ~(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                params.flags = params.flags & ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                params.screenBrightness = -1;
            }
            Log.i(TAG, "PROXIMITY | Params = " + params.toString());
            getWindow().setAttributes(params);
        }
    }

    /**
     * Inverse wrapper: bright true means darken false, so it clears the fullscreen and
     * turn-screen-on flags and restores system brightness.
     */
    public void setScreenToBright(boolean bright) {
        Log.d(TAG, "Screen bright.. " + bright);
        darkenWholeScreen(!bright);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged: hasFocus = " + hasFocus);
        updateCallHeads();
    }

    /**
     * Call heads show only when both conditions hold: the activity is paused and its window has no
     * focus. onPause and onWindowFocusChanged both call this because either change can arrive
     * last.
     */
    private void updateCallHeads() {
        Log.d(TAG, "updateCallHeads: hasWindowFocus = " + hasWindowFocus() + ", mIsPaused = " + mIsPaused);
        boolean showCallHeads = !hasWindowFocus() && mIsPaused;
        Log.d(TAG, "updateCallHeads: showCallHeads = " + showCallHeads);
        if (showCallHeads) {
        	Controllers.get().callHead.showCallHeads();
        } else {
        	Controllers.get().callHead.hideCallHeads();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Pausing screen..");

        // In wake-lock proximity mode the sensor is released first; then the paused flag is set
        // before the call-head check that depends on it.
        onBecameBackground();

        mIsPaused = true;
        updateCallHeads();
    }

    /**
     * Central refresh used by most events. It updates the visible page, both video surfaces and
     * the header, refreshes the adapter's page count and chooses a page. Then it sets the
     * proximity sensor: off during video, off while the keypad is shown, re-evaluated while any
     * call exists and off after the last call.
     */
    private void refreshUi() {

        // Only the selected page is refreshed, and only once its wrapper exists; the other page
        // catches up when onCallScreenChanged fires for it.
        if (mUnified.viewPager.getCurrentItem() == CALL_SCREEN && getCallScreen() != null) {
            refreshCurrentUi(CALL_SCREEN);
        } else if (mUnified.viewPager.getCurrentItem() == VIDEO_SCREEN && getVideoScreen() != null) {
            refreshCurrentUi(VIDEO_SCREEN);
        }

        updateRemoteVideoSurface();

        updateLocalVideoSurface();

        updateVideoControls();

        // This can change getCount(), which is checked right below.
        mSwipeAdapter.updateVideoAvailability();

        EVideoState currentVideoState = null;
        if (getActiveCall() != null) {
            VideoData data = Controllers.get().video.getVideoData(getActiveCall().getCallId());
            if (data != null) {
                currentVideoState = data.getState();
            }
        }

        // Falls back to the call page after 300 ms when the adapter has a single page or the
        // active call has no video data or a stopped or paused stream. Example: an audio call has
        // no VideoData, so currentVideoState stays null and the call page is chosen. The third
        // argument of setCurrentItem is false here, unlike the menu path.
        if (mSwipeAdapter.getCount() == 1 || currentVideoState == null || currentVideoState == EVideoState.Stopped || currentVideoState == EVideoState.Paused) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mSwipeAdapter.setCurrentItem(CALL_SCREEN, true, false);
                }
            }, 300);
        } else {
            // Jumps to the video page only the first time video is seen active; later refreshes
            // leave the user's page choice alone until video ends.
            if (isVideo() && !mIsVideoEx) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mSwipeAdapter.setCurrentItem(VIDEO_SCREEN, true, false);
                    }
                }, 300);
                mIsVideoEx = isVideo();
            }
        }
        // Resets the once-per-session flag as soon as isVideo() turns false, so the next video
        // session switches pages again.
        mIsVideoEx = isVideo() && mIsVideoEx;


        // The branches are checked in priority order. Video wins over everything, then an open
        // keypad, then any live call; only the third branch lets updateProximitySensor decide from
        // the speaker and statistics state.
        if (mProximityHandler != null) {
            if (isVideo()) {
                Log.d(TAG, "Video is active, deactivate proximity sensor");
                mProximityHandler.deactivateProximitySensor();
            } else if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
                Log.d(TAG, "DTMF keypad is shown, deactivate proximity sensor");
                mProximityHandler.deactivateProximitySensor();
            } else if (Controllers.get().phone.getCallCount() > 0) {
                Log.d(TAG, "Call in progress, update proximity sensor");
                updateProximitySensor();
            } else {
                Log.d(TAG, "Call ended, deactivate proximity sensor");
                mProximityHandler.deactivateProximitySensor();
            }
        }

    }

    /**
     * Tears down screen-specific state so the next start begins clean. The sensor is released, the
     * pager returns to the call page without animation, the timer stops, the output chooser and
     * popup close, the keypad hides and the call panel, chevron and avatar go back to their
     * defaults.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "stopping screen");

        if (mProximityHandler != null) {
            Log.d(TAG, "Screen stopped, deactivate proximity sensor");
            mProximityHandler.deactivateProximitySensor();
        }

        mSwipeAdapter.setCurrentItem(CALL_SCREEN, false, false);

        // Removing all callbacks stops the repeating timer; clearing mRepeater lets
        // refreshCurrentUi start a fresh one after restart.
        mHandler.removeCallbacksAndMessages(null);
        mRepeater = null;


        if (mAudioOutputHandler != null) {
            mAudioOutputHandler.dismissOutputChooser();
        }

        if (getCallScreen() != null) {

            // Restores the default layout of the call page: controls visible, keypad container
            // hidden, contact chevron hidden and the branded default avatar.
            getCallScreen().callPanel.container.setVisibility(View.VISIBLE);
            getCallScreen().dtmfPanel.container.setVisibility(View.GONE);

            getCallScreen().chevron.setVisibility(View.GONE);

            RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);

            if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
                mDtmfPanelHandler.hideDtmfKeypad();
            }

        }

        // Repeated outside the wrapper check so the keypad is still hidden when the call-page
        // wrapper is null.
        if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
            mDtmfPanelHandler.hideDtmfKeypad();
        }



        if (mPopupOptionsMenu != null) {
            mPopupOptionsMenu.dismiss();
            mPopupOptionsMenu.setOnMenuItemClickListener(null);
            mPopupOptionsMenu = null;
        }

        // Second clear, so the handler queue is empty when onStop returns even if one of the steps
        // above posted work.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Menu is consumed with no action. Back first closes an open keypad and re-evaluates the
     * proximity sensor, and only finishes the activity when no keypad is open. Every other key
     * goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean consumed = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            break;
        case KeyEvent.KEYCODE_BACK:
            if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
                mDtmfPanelHandler.hideDtmfKeypad();
                Log.d(TAG, "DTMF keypad hidden, update proximity sensor");
                updateProximitySensor();
            } else {
                finish();
            }
            break;
        default:
            consumed = super.onKeyDown(keyCode, keyEvent);
        }
        return consumed;
    }

    /**
     * Stages one common state for every control of a page, DISABLED when disabled is true and
     * VISIBLE otherwise, into the button-state map. Nothing changes on screen until
     * updateUiVisibilities applies the map, and updateSpecificButtonsStates usually overrides
     * individual entries in between.
     */
    private void updateAllButtonsStates(int screen, final boolean disabled) {

        final EPanelButtonState specificState = disabled ? EPanelButtonState.DISABLED : EPanelButtonState.VISIBLE;

        //page indicator
        getButtonStates().put(mUnified.pageIndicator, specificState);

        if (screen == CALL_SCREEN) {
            getButtonStates().put(getCallScreen().callPanel.mute, specificState);
            getButtonStates().put(getCallScreen().callPanel.dtmf, specificState);
            getButtonStates().put(getCallScreen().callPanel.speaker, specificState);
            getButtonStates().put(getCallScreen().callPanel.output, specificState);
            getButtonStates().put(getCallScreen().callPanel.hold, specificState);
            getButtonStates().put(getCallScreen().callPanel.addCall, specificState);
            getButtonStates().put(getCallScreen().callPanel.mergeCalls, specificState);
            getButtonStates().put(getCallScreen().callPanel.splitConference, specificState);
            getButtonStates().put(getCallScreen().callPanel.menu, specificState);

            getButtonStates().put(getCallScreen().hangup, specificState);
            getButtonStates().put(getCallScreen().swapCalls, specificState);
            getButtonStates().put(getCallScreen().chevron, specificState);

            //dialpad
            getButtonStates().put(getCallScreen().dtmfPanel.b1, specificState);
            getButtonStates().put(getCallScreen().dtmfPanel.b2, specificState);
            getButtonStates().put(getCallScreen().dtmfPanel.b3, specificState);
            getButtonStates().put(getCallScreen().dtmfPanel.b4, specificState);
            getButtonStates().put(getCallScreen().dtmfPanel.b5, specificState);
            getButtonStates().put(getCallScreen().dtmfPanel.b6, specificState);
            getButtonStates().put(getCallScreen().dtmfPanel.b7, specificState);
            getButtonStates().put(getCallScreen().dtmfPanel.b8, specificState);
            getButtonStates().put(getCallScreen().dtmfPanel.b9, specificState);
            getButtonStates().put(getCallScreen().dtmfPanel.b0, specificState);
            getButtonStates().put(getCallScreen().dtmfPanel.astx, specificState);
            getButtonStates().put(getCallScreen().dtmfPanel.hash, specificState);
        } else if (screen == VIDEO_SCREEN && getVideoScreen() != null) {
            getButtonStates().put(getVideoScreen().muteOnOff, specificState);
            getButtonStates().put(getVideoScreen().cameraFrontBack, specificState);
            getButtonStates().put(getVideoScreen().cameraOnOff, specificState);
            getButtonStates().put(getVideoScreen().tapToSend, specificState);

        }
    }

    /**
     * Binds the click handlers of one page; onCallScreenCreated calls it once per page, guarded by
     * mInitializedScreen.
     */
    private void assignClickListeners(int screen) {
        if (screen == CALL_SCREEN) {
            getCallScreen().callPanel.menu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A fresh popup is built on every click and filled by onPrepareOptionsMenu, so
                    // its items reflect the call state at tap time; clicks go to onMenuItemClick
                    // and from there to onOptionsItemSelected.
                    mPopupOptionsMenu = new PopupMenu(CallActivity.this, view);
                    onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
                    mPopupOptionsMenu.show();
                    mPopupOptionsMenu.setOnMenuItemClickListener(CallActivity.this);
                }
            });

            getCallScreen().callPanel.speaker.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // toggleSpeakerphone returns the new state, which is mirrored to the button
                    // and stored as the conference speaker state, or on the active call and its
                    // video data. The proximity sensor is rechecked only without video, because
                    // refreshUi keeps it off during video anyway.
                    boolean currentState = Controllers.get().phone.toggleSpeakerphone();
                    getCallScreen().callPanel.speaker.setChecked(currentState);
                    if (isConference()) {
                        Controllers.get().phone.setConferenceSpeakerState(currentState);
                    } else if (getActiveCall() != null) {
                        getActiveCall().setSpeakerphoneMode(currentState);
                        VideoData data = Controllers.get().video.getVideoData(getActiveCall().getCallId());
                        if (data != null) {
                            data.setSpeakerPhone(currentState);
                        }
                    }
                    if (!isVideo()) {
                        Log.d(TAG, "Speaker switched during no video, update proximity sensor");
                        updateProximitySensor();
                    }
                }
            });

            getCallScreen().callPanel.output.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (getCallScreenLayout() != null) {
                        // The chooser is anchored to the call-page layout, so nothing opens before
                        // that layout exists.
                        mAudioOutputHandler.showOutputChooser(getCallScreenLayout());
                    }
                }
            });

            getCallScreen().callPanel.hold.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // In a conference each leg is toggled by its own hold flag, so legs with mixed
                    // hold states are flipped individually. A failed resume reverts the button's
                    // toggle so it does not show a state that was not applied.
                    if (isConference()) {
                        for (CallData callData : getCallsInConference()) {
                            if (callData.getOnHold()) {
                                if (Controllers.get().phone.resume(callData.getCallId()) == false) {
                                    getCallScreen().callPanel.hold.redoToggleState();
                                }
                            } else {
                                Controllers.get().phone.hold(callData.getCallId());
                            }
                        }
                    } else if (getActiveCall() != null) {
                        if (getActiveCall().getOnHold()) {
                            if (Controllers.get().phone.resume(getActiveCall().getCallId()) == false) {
                                getCallScreen().callPanel.hold.redoToggleState();
                            }
                        } else {
                            Controllers.get().phone.hold(getActiveCall().getCallId());
                        }
                    }
                }
            });

            getCallScreen().callPanel.dtmf.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Opens the keypad only for an active call with the keypad closed, and
                    // switches the proximity sensor off so the screen stays usable; the back key
                    // or refreshUi turn it on again.
                    if (getActiveCall() != null && mDtmfPanelHandler != null && !mDtmfPanelHandler.isDtmfShown()) {
                        mDtmfPanelHandler.showDtmfKeypad();
                        if (mProximityHandler != null) {
                            Log.d(TAG, "Show DTMF keypad, deactivate proximity sensor");
                            mProximityHandler.deactivateProximitySensor();
                        }
                    }
                }
            });

            getCallScreen().callPanel.mute.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Muting needs microphone permission. Without it, a request is made with code
                    // 113, and onExplanationDialogResult handles that code by resyncing the mute
                    // buttons when the user declines.
                    if (PermissionHandler.checkPermission(CallActivity.this, Manifest.permission.RECORD_AUDIO)){
                        Controllers.get().phone.setMicrophoneMute(!Controllers.get().phone.isMicrophoneMuted());
                    } else {
                        PermissionHandler.requestPermission(CallActivity.this, Manifest.permission.RECORD_AUDIO, 113,
                                LocalString.getStr(R.string.tPermissionMicrophone), CallActivity.this);
                    }
                }
            });

            getCallScreen().callPanel.mergeCalls.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Merges the active call with the first held call. If the speaker is on it is
                    // toggled off first, and the value returned by that toggle becomes the
                    // conference speaker state. A server conference is used when
                    // FeatureServerConferencing is set and ServerConfURI is non-empty; otherwise a
                    // local conference is made. Without both calls, a toast reports that a
                    // conference is not allowed.
                    CallData call1 = getActiveCall();
                    CallData call2 = null;
                    if (getHeldCalls().size() > 0) {
                        call2 = getHeldCalls().get(0);
                    }

                    if (call1 != null && call2 != null) {
                        boolean isSpeakerOn = Controllers.get().phone.isSpeakerphoneOn();
                        if (isSpeakerOn) {
                            isSpeakerOn = Controllers.get().phone.toggleSpeakerphone();
                        }
                        Controllers.get().phone.setConferenceSpeakerState(isSpeakerOn);
                        if (Controllers.get().settings.getBool(ESetting.FeatureServerConferencing) && (Controllers.get().settings.getStr(ESetting.ServerConfURI) != null)
                                && (Controllers.get().settings.getStr(ESetting.ServerConfURI).length() > 0)) {
                            Controllers.get().phone.serverConference(call1.getCallId(), call2.getCallId());
                        } else {
                            Controllers.get().phone.conference();
                        }
                    } else {
                        Log.e(TAG, "Error merging calls!");
                        CustomToast.makeCustText(CallActivity.this, R.string.tPhoneTabConferenceNotAllowed, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            getCallScreen().callPanel.splitConference.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Splitting is offered only for exactly two legs; any other count just shows a
                    // toast.
                    if (getCallsInConference().size() == 2) {
                        Controllers.get().phone.splitConference();

                    } else {
                        Log.e(TAG, "Error splitting calls!");
                        CustomToast.makeCustText(CallActivity.this, R.string.tPhoneTabSplitConferenceNotPossible, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            getCallScreen().hangup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Hangs up every conference leg, otherwise the active call, and with no active
                    // call falls back to hanging up all calls.
                    if (isConference()) {
                        for (CallData callData : getCallsInConference()) {
                            Controllers.get().phone.hangup(callData.getCallId());
                        }
                    } else if (getActiveCall() != null) {
                        Controllers.get().phone.hangup(getActiveCall().getCallId());
                    } else {
                        Controllers.get().phone.hangupAll();
                    }
                }
            });

            getCallScreen().swapCalls.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // When the active call is itself on hold, every other held call is resumed.
                    // Otherwise the controller's swap exchanges the active and held calls. The
                    // keypad is closed first either way.
                    if (getActiveCall() == null) {
                        return;
                    }
                    if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {
                        mDtmfPanelHandler.hideDtmfKeypad();
                    }

                    if (getActiveCall().getOnHold() == true) {
                        for (CallData call : getHeldCalls()) {
                            if (call.getCallId() != getActiveCall().getCallId()) {
                                Controllers.get().phone.resume(call.getCallId());
                            }
                        }
                    } else {
                        Controllers.get().phone.swap();
                    }
                }
            });

            getCallScreen().callPanel.addCall.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Sets the add-call intent and hands over to the main activity; onStart clears
                    // the intent again if the user comes back here without placing a call.
                    Controllers.get().phone.setAboutToAddCall(true);

                    Intent intent = new Intent(CallActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            getCallScreen().chevron.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the active contact in the main activity; when there is no contact, the
                    // chevron just hides itself.
                    if (getActiveCall() != null && getActiveContact() != null) {
                        Controllers.get().contacts.setAboutToViewContact(getActiveContact());
                        Intent intent = new Intent(CallActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        getCallScreen().chevron.setVisibility(View.GONE);
                    }
                }
            });

        } else if (screen == VIDEO_SCREEN) {
            getVideoScreen().muteOnOff.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Unlike the call-page mute button, this toggle does not check microphone
                    // permission.
                    Controllers.get().phone.setMicrophoneMute(!Controllers.get().phone.isMicrophoneMuted());
                }
            });

            getVideoScreen().tapToSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Records the result of startCapturing as the send-local-video flag, so a
                    // failed start leaves sending off; the preview is then synced.
                    if (getActiveCall() != null) {
                        VideoData videoData = Controllers.get().video.getVideoData(getActiveCall().getCallId());
                        if (videoData != null) {
                            videoData.setSendLocalVideo(Controllers.get().video.startCapturing(getActiveCall().getCallId()));
                            updateLocalVideoSurface();
                        }
                    }
                }
            });

            getVideoScreen().cameraOnOff.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Toggles capture. Stopping always clears the send flag, while starting sets
                    // it only when capture actually started; the preview and button are then
                    // synced to the result.
                    if (getActiveCall() != null) {
                        VideoData videoData = Controllers.get().video.getVideoData(getActiveCall().getCallId());
                        if (videoData != null) {
                            if (videoData.getSendLocalVideo()) {
                                Controllers.get().video.stopCapturing(getActiveCall().getCallId());
                                videoData.setSendLocalVideo(false);
                            } else {
                                boolean ret = Controllers.get().video.startCapturing(getActiveCall().getCallId());
                                if (ret) {
                                    videoData.setSendLocalVideo(true);
                                }
                            }
                            updateLocalVideoSurface();
                        }
                    }
                }
            });

            getVideoScreen().cameraFrontBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Swaps between cameras when the controller supports it. A missing video data
                    // entry or an unsupported swap shows a "no camera" toast, and without an
                    // active call nothing happens.
                    if (getActiveCall() != null && Controllers.get().video != null) {
                        VideoData videoData = Controllers.get().video.getVideoData(getActiveCall().getCallId());
                        if (videoData != null && Controllers.get().video.isSwapCapturingDeviceSupported()) {
                            Controllers.get().video.swapCapturingDevice(videoData.getCallId());
                        } else {
                            String text = getResources().getString(R.string.tSorryNoAvailableCamera);
                            CustomToast.makeCustText(CallActivity.this, text, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Reacts to a page switch. On arrival at the video page during a transition, an initialised
     * stream is flagged to send local video. A stopped stream is restarted with addVideo when
     * isVideoEnabled allows it, and the call is marked as having local video initialised.
     * refreshUi runs for either page.
     */
    @Override
    public void onCallScreenChanged(int screen, boolean isTransition) {
        super.onCallScreenChanged(screen, isTransition);
        String screenStr = (screen == CALL_SCREEN) ? "CALL" : "VIDEO";
        Log.d(TAG, "Changed call screen to " + screenStr);
        if (screen == VIDEO_SCREEN && getActiveCall() != null && Controllers.get().video != null) {
            VideoData vData = Controllers.get().video.getVideoData(getActiveCall().getCallId());

            if (isTransition == true && vData != null && vData.getState() == EVideoState.Inited) {
                vData.setSendLocalVideo(true);
            }
            if (vData != null && vData.getState() == EVideoState.Stopped && isVideoEnabled()) {
                Controllers.get().video.addVideo(getActiveCall().getCallId());
                getActiveCall().setVideoLocalInited(true);
            }
       }
       refreshUi();
    }

    /**
     * Per-page setup when a pager fragment reports its view. One-time parts are guarded by
     * mInitializedScreen, and refreshUi runs every time.
     */
    @Override
    public void onCallScreenCreated(int screen) {
        super.onCallScreenCreated(screen);
        String scr = (screen == CALL_SCREEN) ? "CALL" : "VIDEO";
        Log.d(TAG, "Created screen: " + scr);
        
        if (!mInitializedScreen[screen]) {
        	mInitializedScreen[screen] = true;
        	assignClickListeners(screen);
        	updateAllButtonsStates(screen, false);
        	recolorScreen(screen);
        }
        
        // The call-page helpers are rebuilt on every creation of page 0, replacing any earlier
        // instances; the proximity helper exists only when the UseProximitySensor setting is on.
        if (screen == CALL_SCREEN) {
            mDtmfPanelHandler = new DtmfPanelHandler(this);
            mAnswerPanelHandler = new AnswerPanelHandler(this);
            if (Controllers.get().settings.getBool(ESetting.UseProximitySensor)) {
                mProximityHandler = new ProximityHandler(this);
            }
            mAudioOutputHandler = new AudioOutputHandler(this);
        } else if (screen == VIDEO_SCREEN && isVideo()) {
            // Posted so it runs after the current creation pass: a switch to the call page and
            // back, which leaves the pager on the video page when video is already active.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUnified.viewPager.setCurrentItem(CALL_SCREEN, true);
                    mUnified.viewPager.setCurrentItem(VIDEO_SCREEN, true);
                }
            });

        }
        refreshUi();
    }

    /**
     * Refreshes the screen and passes the incoming and other call to the answer panel. During an
     * active call it checks the voicemail keypad 500 ms later; onStop drops that post if the
     * screen stops first.
     */
    @Override
    public void onPhoneDataLoaded() {
        super.onPhoneDataLoaded();
        refreshUi();

        if (mAnswerPanelHandler != null){
            mAnswerPanelHandler.onPhoneDataChanged(getIncomingCall(), getOtherCall());
        }
        if (getPhoneState() == EPhoneState.eInCall) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateDtmfForVoiceMail();
                }
            }, 500);
        }

    }

    /**
     * A stopped or paused stream on the active call sends the pager back to the call page. Any
     * video state change also reapplies the current device rotation to both renderers.
     */
    @Override
    public void onVideoStateChanged(EVideoState state, VideoData videoData) {
        super.onVideoStateChanged(state, videoData);
        if (getActiveCall() != null && videoData.getCallId() == getActiveCall().getCallId()) {
            if (state == EVideoState.Stopped || state == EVideoState.Paused) {
                mSwipeAdapter.setCurrentItem(CALL_SCREEN, true, false);
            }
        }
        
        VideoData.EOrientation deviceOrientation = Controllers.get().video.getDeviceOrientation();
        if (deviceOrientation != null) {
            if (mRemoteVideoSurface != null) {
                mRemoteVideoSurface.setRenderingRotation(deviceOrientation.getDegrees());
            }
            if (mLocalVideoSurface != null) {
                mLocalVideoSurface.setRenderingRotation(deviceOrientation.getDegrees());
            }
        }
        
    }
    
    @Override
    public void onCaptureDevicesListUpdated() {
        updateUiVisibilities(VIDEO_SCREEN);
    }
    
    /**
     * Rotation changes are applied directly to whichever renderers are attached.
     */
    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation deviceOrientation) {
        updateOrientation(deviceOrientation);
    }

    /**
     * Refreshes one page and starts the one-second timer if it is not running. The call page runs
     * the full set of updates; the video page only updates visibilities. Mute sync, page indicator
     * and call quality follow for either page, but are skipped when that page's wrapper is still
     * null because of the early returns.
     */
    private void refreshCurrentUi(int screen) { 

        if (mRepeater == null) {
            startIntervalTimer();
        }

        final boolean poorNetwork = Controllers.get().phone.getPoorNetworkIndicatorFlag();

        if (screen == CALL_SCREEN) {
            if (getCallScreen() == null) {
                return;
            }

            updateAccountInfo();

            onPoorNetworkQuality(poorNetwork);

            updateUiVisibilities(screen);

            updateSpeakerButton();
            updateHoldButton();
            updateCallInfo();

            updateInfoBars();

            // Runs after updateCallInfo, so its choices for the name line and participants line
            // are the ones that stay on screen.
            updateContactRelatedViews();

        } else if (screen == VIDEO_SCREEN) {
            if (getVideoScreen() == null) {
                return;
            }
            updateUiVisibilities(screen);
        }

        onMicrophoneMuteChanged();
        
        updatePageIndicator();
        
        updateCallQualityIndicator(Controllers.get().phone.getCallQuality());
    }

    /**
     * The unified container is always recolored; each page is recolored only when the
     * DoCallScreenRecoloring setting is on and its wrapper exists.
     */
    public void recolorBoth() {
        mUnified.recolor((ViewGroup) findViewById(android.R.id.content));
        recolorScreen(CALL_SCREEN);
        recolorScreen(VIDEO_SCREEN);
    }

    public void recolorScreen(int screen) {
        final String scr = (screen == CALL_SCREEN) ? "CALL" : "VIDEO";
        if (Controllers.get().settings.getBool(ESetting.DoCallScreenRecoloring)) {
            Log.d(TAG, "Recoloring screen.." + scr);
            if (screen == CALL_SCREEN && getCallScreen() != null) {
                getCallScreen().recolor(getCallScreenLayout());
            } else if (screen == VIDEO_SCREEN && getVideoScreen() != null) {
                getVideoScreen().recolor(getVideoScreenLayout());
            }
        } else {
            Log.d(TAG, "Recoloring disabled, ignoring request");
        }
    }

    /**
     * Callbacks from the contact loader. Every update is applied only when it concerns the current
     * active call, and during a conference the name, contact and avatar results are ignored
     * because the conference layout owns those views.
     */
    @Override
    protected CallContactLoader.CallContactListener getScreenContactUpdateListener() {
        return new CallContactLoader.CallContactListener() {

            @Override
            public void onGiveUp(CallData call) {
                Log.d(TAG, "Contact update cancelled for call: " + call.getRemoteUser());
            }

            @Override
            public void onContactNameUpdated(CallData call, final String contactName) {
                if (!isConference()) {
                    // A server conference keeps the generic conference label instead of the
                    // looked-up contact name.
                    if (getActiveCall() != null && getActiveCall().getCallId() == call.getCallId() && contactName != null && getCallScreen() != null) {
                        if (getActiveCall().getInServerConference()) {
                            getCallScreen().callNameNumber.setText(R.string.tConference);
                        } else {
                            getCallScreen().callNameNumber.setText(contactName);
                        }
                    }
                    updateAccountInfo();
                    Log.d(TAG, "Got formatted contact name for: " + call.getRemoteUser());
                }
            }

            @Override
            public void onContactFound(CallData call, final ContactFullInfo contactInfo) {
                if (!isConference()) {
                    if (getActiveCall() != null && getActiveCall().getCallId() == call.getCallId() && contactInfo != null) {
                        setActiveContact(contactInfo);
                    }
                    // A full call-page refresh follows so the name line and chevron pick up the
                    // new contact.
                    refreshCurrentUi(CALL_SCREEN);
                    Log.d(TAG, "Got contact for: " + call.getRemoteUser());
                }
            }

            @Override
            public void onContactNotFound(CallData call) {
                // Unlike the other callbacks this one also runs during a conference: it hides the
                // chevron there and always resets the avatar to the branded default.
                if (isConference()) {
                    getCallScreen().chevron.setVisibility(View.GONE);
                }
                if (getActiveCall() != null && getActiveCall().getCallId() == call.getCallId()) {
                    setActiveContact(null);
                }
                RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
                refreshCurrentUi(CALL_SCREEN);
                Log.d(TAG, "No contact found for: " + call.getRemoteUser());
            }

            @Override
            public void onAvatarLoaded(CallData call, final Bitmap avatar) {
                if (!isConference()) {
                    // When the ContactImage setting is off, the branded default avatar is shown
                    // even if a picture was loaded.
                    final boolean hideAvatar = !Controllers.get().settings.getBool(ESetting.ContactImage) ? true : false;
                    if (getActiveCall() != null && getActiveCall().getCallId() == call.getCallId()) {
                        if (avatar != null && !hideAvatar) {
                            // The bitmap is applied on the main thread through Threading, not
                            // directly from this callback.
                            Threading.executeOnMainThread(new Runnable() {
                                public void run() {
                                    mUnified.avatar.setImageBitmap(avatar);
                                    mUnified.avatar.invalidate();
                                }
                            });
                        } else {
                            RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);
                        }
                    }
                    Log.d(TAG, "Got contact avatar for: " + call.getRemoteUser());
                }
            }

        };
    }

    /**
     * Slides the header and the info bars back down with a bounce.
     */
    @SuppressLint("NewApi")
    private void showVideoHeader() {
        AnimationUtils.showSlideDown(getVideoScreen().header, null, new BounceInterpolator());
        AnimationUtils.showSlideDown(getVideoScreen().infoBarsContainer, null, new BounceInterpolator(), 0.0f);
    }

    /**
     * Slides the header up and moves the info bars up by the header height plus one density_pixel
     * dimension, so they travel with it. Example: header 120 px and dimension 3 px move the bars
     * to -123.
     */
    @SuppressLint("NewApi")
    private void hideVideoHeader() {
        final int headerHeight = getVideoScreen().header.getHeight();
        final int densityPixels = getResources().getDimensionPixelSize(R.dimen.density_pixel);
        AnimationUtils.hideSlideUp(getVideoScreen().header, null, new AnticipateInterpolator());

        AnimationUtils.hideSlideUp(getVideoScreen().infoBarsContainer, null, new AnticipateInterpolator(), (-headerHeight - densityPixels), false);
    }

    /**
     * Syncs both mute buttons to the controller's microphone state, touching a button only when
     * its active flag differs.
     */
    @Override
    public void onMicrophoneMuteChanged() {
        
        final boolean mute = Controllers.get().phone.isMicrophoneMuted();
        
        if (getCallScreen() != null) {
            if (getCallScreen().callPanel.mute.isActive() != mute) {
                Log.d(TAG, "Call mute state changed to " + (mute ? "ON" : "OFF"));
                getCallScreen().callPanel.mute.setActive(mute, false);
            } else {
                Log.d(TAG, "Call mute state hasn't changed, it's " + (mute ? "ON" : "OFF"));
            }
        }
        
        if (getVideoScreen() != null) {
            if (getVideoScreen().muteOnOff.isActive() != mute) {
                Log.d(TAG, "Video mute state changed to " + (mute ? "ON" : "OFF"));
                getVideoScreen().muteOnOff.setActive(mute, false);
            } else {
                Log.d(TAG, "Video mute state hasn't changed, it's " + (mute ? "ON" : "OFF"));
            }
        }
        
    }

    @Override
    public void onForceCallUi() {

    }

    /**
     * An audio route change refreshes everything and recolors the call page, whose audio buttons
     * are updated during the refresh.
     */
    @Override
    public void OnBluetoothStateChanged(boolean connected) {
        super.OnBluetoothStateChanged(connected);
        refreshUi();
        recolorScreen(CALL_SCREEN);
    }

    

    /**
     * Both poor-network containers are set to GONE whatever the flag value.
     */
    @Override
    public void onPoorNetworkQuality(boolean isQuality) {
        if (getCallScreen() != null) {
            getCallScreen().infoBars.poorContainer.setVisibility(View.GONE);
        }
        if (getVideoScreen() != null) {
            getVideoScreen().poorContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCallQualityChanged(int callQuality) {
        updateCallQualityIndicator(callQuality);
    }

    /**
     * Creates the timer and runs its first tick at once. Each tick reposts itself after mInterval
     * ms until onStop removes it.
     */
    private void startIntervalTimer() {
        Log.d(TAG, "Starting repeated timer");
        
        mRepeater = new Runnable() {

            @Override
            public void run() {
                if (getCallScreen() != null) {
                    String time = getCallTime();
                    getCallScreen().callTimer.setText(time);
                    // An empty call time hides the timer view instead of leaving an empty field.
                    getCallScreen().callTimer.setVisibility(TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE);

                    boolean visible = getCallScreen().infoBars.recordingIcon.getVisibility() == View.VISIBLE;
                    // Flips the recording icon between visible and invisible each tick, so it
                    // blinks once per second; whether its container shows is decided by
                    // updateInfoBars.
                    getCallScreen().infoBars.recordingIcon.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                }

                mRepeatCounter++;

                if (getVideoScreen() != null) {

                    if (mRemoteVideoSurface != null && Controllers.get().settings.getBool(ESetting.VideoShowFps)) {
                        getVideoScreen().fps.setText(String.valueOf(mRemoteVideoSurface.getFps()));
                    }

                    // -1 is passed as the call id when there is no active call, so the lookup
                    // yields no video data there.
                    VideoData data = Controllers.get().video.getVideoData(getActiveCall() == null ? -1 : getActiveCall().getCallId());
                    final boolean seconds = mRepeatCounter % FULLSCREEN_TIMEOUT == 0 ? true : false;
                    final boolean isVideoPage = mUnified.viewPager.getCurrentItem() == VIDEO_SCREEN ? true : false;
                    final boolean receivingVideo = data != null && data.getSendLocalVideo() && data.getRealReceivingVideo();
                    final boolean vis = getVideoScreen().header.getVisibility() == View.VISIBLE ? true : false;
                    // The header hides only on a tick that is a multiple of FULLSCREEN_TIMEOUT, on
                    // the video page, with the header showing, and while local video is sent and
                    // real video is received.
                    if ((seconds && isVideoPage && vis) && receivingVideo) {
                        hideVideoHeader();
                    }
                }

                if (mHandler != null) {
                    mHandler.postDelayed(mRepeater, mInterval);
                }
            }
        };
        mRepeater.run();
    }

    /**
     * The indicator is invisible when video is not enabled, during a conference or voicemail, or
     * while an incoming call is pending. Its image shows which page is selected.
     */
    private void updatePageIndicator() {
        if (!isVideoEnabled() || isConference() || isVoiceMail()) {
            mUnified.pageIndicator.setVisibility(View.INVISIBLE);
        } else {
            if (getIncomingCall() == null) { // active call
                mUnified.pageIndicator.setVisibility(View.VISIBLE);
            } else { // incoming call
                mUnified.pageIndicator.setVisibility(View.INVISIBLE);
            }
        }
        
        if (mUnified.viewPager.getCurrentItem() == CALL_SCREEN) {
            mUnified.pageIndicator.setImageResource(R.drawable.video_indicator_off);
        } else if (mUnified.viewPager.getCurrentItem() == VIDEO_SCREEN) {
            mUnified.pageIndicator.setImageResource(R.drawable.video_indicator_on);
        }
    }

    /**
     * For a voicemail call that is not on hold, with getDirection() equal to 0 and no incoming
     * call, the keypad opens by itself; it closes again once the active call goes on hold.
     */
    private void updateDtmfForVoiceMail() {
        if (mDtmfPanelHandler != null && getIncomingCall() == null && getActiveCall() != null) {
            if (isVoiceMail() && !mDtmfPanelHandler.isDtmfShown() && !getActiveCall().getOnHold() && getActiveCall().getDirection() == 0) {
                mDtmfPanelHandler.showDtmfKeypad();
            } else if (mDtmfPanelHandler.isDtmfShown() && getActiveCall().getOnHold()) {
                mDtmfPanelHandler.hideDtmfKeypad();
            }
        }
    }

    /**
     * Picks the name line in priority order. A local conference shows no name and lists the first
     * two legs on the participants line, and a server conference shows the conference label; both
     * get the branded avatar. Then come a known contact's display name with the chevron, and then
     * the call's display string. The local-conference branch reads indexes 0 and 1, so it needs at
     * least two legs.
     */
    private void updateContactRelatedViews() {
        getCallScreen().callConferenceParticipants.setVisibility(View.GONE);
        if (isConference()) {
            getCallScreen().chevron.setVisibility(View.GONE);
            if (getActiveCall().getInServerConference()) {
                getCallScreen().callNameNumber.setText(R.string.tConference);
            } else {
                getCallScreen().callNameNumber.setText("");

                getCallScreen().callConferenceParticipants.setVisibility(View.VISIBLE);
                getCallScreen().callConferenceParticipants.setText(getRemoteDisplayName(getCallsInConference().get(0)) + " and "
                        + getRemoteDisplayName(getCallsInConference().get(1)));
            }

            RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar);

        } else if (getActiveCall() != null && getActiveCall().getInServerConference()) {
            getCallScreen().chevron.setVisibility(View.GONE);
            getCallScreen().callNameNumber.setText(R.string.tConference);
            RemoteBitmapUtils.insertRuntimeBranded(mUnified.avatar, ESetting.RuntimeBrandingCallBackground, R.drawable.company_avatar_conference);

        } else if (getActiveContact() != null && getActiveContact().getDisplayName() != null) {
            getCallScreen().callNameNumber.setText(getActiveContact().getDisplayName());
            getCallScreen().chevron.setVisibility(View.VISIBLE);
        } else if (getActiveCall() != null) {
            final boolean removeDomain = Controllers.get().settings.getBool(ESetting.ShowUriDomain);
            if (getActiveCall().getCallDisplayString(removeDomain) != null) {
                getCallScreen().callNameNumber.setText(getActiveCall().getCallDisplayString(removeDomain));
            } else {
                getCallScreen().callNameNumber.setText(R.string.tEmptyString);
            }
            getCallScreen().chevron.setVisibility(View.GONE);
        }
    }

    /**
     * Formats the remote display name. When that is null, empty or a single space, it falls back
     * to the formatted remote user, prefixed with the contact method and a colon when one is set.
     * Example: empty display name and contact method "Mobile" gives "Mobile: " plus the formatted
     * user.
     */
    private String getRemoteDisplayName(CallData call) {
        String result = Controllers.get().phone.getFormattedNumber(call.getRemoteDisplayName(), false);
        if (result == null || result.equals("")) {
            result = " ";
        }
        if (result.equals(" ")) {
            if (!TextUtils.isEmpty(call.getContactMethod())) {
                result = call.getContactMethod() + ": " + Controllers.get().phone.getFormattedNumber(call.getRemoteUser(), false);
            } else {
                result = Controllers.get().phone.getFormattedNumber(call.getRemoteUser(), false);
            }
        }
        return result;
    }

    /**
     * Three passes. It first sets the call panel and indicator visibility directly, then stages
     * button states for the current phone state, then applies every staged state in the map.
     */
    private void updateUiVisibilities(int screen) {

        if (getCallScreen() != null && getUnifiedScreen() != null) {
            if (getPhoneState() == EPhoneState.eIncomingVoipCall) {
                getCallScreen().callPanel.container.setVisibility(View.GONE);
                getUnifiedScreen().pageIndicator.setVisibility(View.GONE);
            } else if (mDtmfPanelHandler != null && mDtmfPanelHandler.isDtmfShown()) {

                if (getIncomingCall() == null) {
                    getUnifiedScreen().pageIndicator.setVisibility(View.VISIBLE);
                } else {
                    getUnifiedScreen().pageIndicator.setVisibility(View.INVISIBLE);
                }
                
                // A visible keypad stays open here, and the call panel is left as it is.
            } else {
                getCallScreen().callPanel.container.setVisibility(View.VISIBLE);
                
                if (getIncomingCall() == null) {
                    getUnifiedScreen().pageIndicator.setVisibility(View.VISIBLE);
                } else {
                    getUnifiedScreen().pageIndicator.setVisibility(View.INVISIBLE);
                }
            }

        }
        
        // Ringing, in-call and incoming states enable everything and then apply per-button rules;
        // idle and ended disable every control of the page; any other state leaves the map as it
        // is.
        switch (getPhoneState()) {
        case eRinging:
            updateAllButtonsStates(screen, false);
            updateSpecificButtonsStates(screen);
            break;
        case eInCall:
            updateAllButtonsStates(screen, false);
            updateSpecificButtonsStates(screen);
            break;
        case eIncomingVoipCall:
            closeOptionsMenu();
            updateAllButtonsStates(screen, false);
            updateSpecificButtonsStates(screen);
            break;

        case eIdle:
        case eCallEnded:
            updateAllButtonsStates(screen, true);
            break;
        default:
            break;
        }

        // Null views are skipped. VISIBLE re-enables the view and resets its alpha to 1 as well as
        // showing it, while DISABLED only greys it to alpha 0.2 and disables it, keeping its
        // current visibility.
        for (final Map.Entry<View, EPanelButtonState> entry : getButtonStates().entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            switch (entry.getValue()) {
            case VISIBLE:
                entry.getKey().setEnabled(true);
                entry.getKey().setAlpha(1.0f);
                entry.getKey().setVisibility(View.VISIBLE);
                break;
            case INVISIBLE:
                entry.getKey().setVisibility(View.INVISIBLE);
                break;
            case GONE:
                entry.getKey().setVisibility(View.GONE);
                break;
            case DISABLED:
                entry.getKey().setEnabled(false);
                entry.getKey().setAlpha(0.2f);
                break;
            default:
                continue;
            }
        }
    }

    /**
     * Overrides entries staged by updateAllButtonsStates with per-control rules. Later writes for
     * the same view win, so the ringing and incoming blocks near the end decide the final state of
     * hold, add call, menu, DTMF, footer and answer panel.
     */
    private void updateSpecificButtonsStates(int screen) {
        
        final boolean ringing = getPhoneState() == EPhoneState.eRinging;
        final boolean incomingVoip = getPhoneState() == EPhoneState.eIncomingVoipCall;
        
        if (screen == CALL_SCREEN) {
            if (getCallScreen() != null) {

                // Hold button
                if (Controllers.get().settings.getBool(ESetting.FeatureHideHoldCallButton)) {
                    getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.INVISIBLE);
                } else {
                    getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.VISIBLE);
                }

                // AddCall button
                if (Controllers.get().settings.getBool(ESetting.FeatureHideAddCallButton)) {
                    getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.INVISIBLE);
                } else {
                    // Add call is offered only outside a conference with no held call, since a
                    // held call means two calls already exist.
                    if (!isConference() && getHeldCalls().size() <= 0) {
                        getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.VISIBLE);
                    } else {
                        getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.GONE);
                    }
                }

                // Page indicator

                if (!isVideoEnabled() || isConference() || isVoiceMail()) {
                    getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.INVISIBLE);
                } else {
                    if (getIncomingCall() == null) { // active call
                        getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.VISIBLE);
                    } else { // incoming call
                        getButtonStates().put(mUnified.pageIndicator, EPanelButtonState.INVISIBLE);
                    }
                }

                // Merge Calls and Swap Calls and Conference State
                if (getActiveCall() != null && getHeldCalls().size() > 0 && !isConference()) {
                    getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.VISIBLE);
                    getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.VISIBLE);
                } else {
                    getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.GONE);
                    getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.GONE);
                }

                // Merge Calls <-> Conference Icon
                if ((getActiveCall() != null && getActiveCall().getInServerConference()) || (getOtherCall() != null && getOtherCall().getInServerConference())) {
                    getCallScreen().callPanel.mergeCalls.setImageResource(R.drawable.icon_conference_normal);
                } else {
                    getCallScreen().callPanel.mergeCalls.setImageResource(R.drawable.btn_conference);
                }

                // Split Conference
                if (isConference()) {
                    getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.VISIBLE);
                } else {
                    getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.GONE);
                }

                // DTMF
                if (getActiveCall() != null && (getActiveCall().getOnHold() || getActiveCall().getRemoteHold())) {
                    getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.DISABLED);
                } else {
                    getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.VISIBLE);
                }

                if (incomingVoip) {
                    getButtonStates().put(mUnified.answerPanel, EPanelButtonState.VISIBLE);
                    getButtonStates().put(getCallScreen().footer, EPanelButtonState.GONE);
                } else {
                    getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);
                    getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
                }

                // The output handler sets its own button state, and the call panel is recolored
                // afterwards so the change picks up the branding colours.
                if (mAudioOutputHandler != null && getCallScreen() != null) {
                    mAudioOutputHandler.updateButtonState();
                    if (Controllers.get().settings.getBool(ESetting.DoCallScreenRecoloring)) {
                        getCallScreen().recolorCallPanel(getCallScreenLayout());
                    }
                }


                if (!ringing && !incomingVoip) {
                    getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);

                    getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE); // hide answer/decline panel

                    // The menu button is greyed when onPrepareOptionsMenu would add nothing,
                    // checked with a throwaway menu.
                    getButtonStates().put(getCallScreen().callPanel.menu, isOptionsMenuEmpty() ? EPanelButtonState.DISABLED : EPanelButtonState.VISIBLE);

                } else {
                    // While ringing, DTMF stays usable once the active call's audio media is
                    // ACTIVE; otherwise it is disabled for ringing and incoming calls.
                    if (getActiveCall() != null && ringing && getActiveCall().getAudioMediaStatus() == EMediaStatus.ACTIVE) {
                        getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.VISIBLE);
                    } else {
                        getButtonStates().put(getCallScreen().callPanel.dtmf, EPanelButtonState.DISABLED); // disable DTMF
                    }

                    getButtonStates().put(getCallScreen().callPanel.hold, EPanelButtonState.DISABLED);
                    getButtonStates().put(getCallScreen().callPanel.addCall, EPanelButtonState.DISABLED);
                    getButtonStates().put(getCallScreen().callPanel.menu, EPanelButtonState.DISABLED);

                    getButtonStates().put(getCallScreen().callPanel.mergeCalls, EPanelButtonState.GONE);
                    getButtonStates().put(getCallScreen().callPanel.splitConference, EPanelButtonState.GONE);
                    getButtonStates().put(getCallScreen().swapCalls, EPanelButtonState.GONE);

                }

                if (incomingVoip) {
                    getButtonStates().put(getCallScreen().footer, EPanelButtonState.GONE);
                    getButtonStates().put(mUnified.answerPanel, EPanelButtonState.VISIBLE);
                }

                if (ringing) {
                    getButtonStates().put(getCallScreen().footer, EPanelButtonState.VISIBLE);
                    getButtonStates().put(mUnified.answerPanel, EPanelButtonState.GONE);
                }
            }
        } else if (screen == VIDEO_SCREEN && getVideoScreen() != null) {
            // On the video page the camera switch is greyed when swapping is unsupported, and the
            // fps label follows the VideoShowFps setting.
            if (Controllers.get().video.isSwapCapturingDeviceSupported()) {
                getButtonStates().put(getVideoScreen().cameraFrontBack, EPanelButtonState.VISIBLE);
            } else {
                getButtonStates().put(getVideoScreen().cameraFrontBack, EPanelButtonState.DISABLED);
            }
            if (Controllers.get().settings.getBool(ESetting.VideoShowFps)) {
                getButtonStates().put(getVideoScreen().fps, EPanelButtonState.VISIBLE);
            } else {
                getButtonStates().put(getVideoScreen().fps, EPanelButtonState.GONE);
            }
        }
        
    }

    private void updateHoldButton() {
        getCallScreen().callPanel.hold.setChecked(getActiveCall() != null && getActiveCall().getOnHold());
    }

    /**
     * In a conference the stored conference speaker state is shown; otherwise the button reflects
     * whether audio currently goes to the speakerphone.
     */
    private void updateSpeakerButton() {
        if (isConference()) {
            getCallScreen().callPanel.speaker.setChecked(Controllers.get().phone.getInConferenceSpeakerState());
        } else {
            getCallScreen().callPanel.speaker.setChecked(Controllers.get().phone.getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone);
        }
    }

    /**
     * The sensor is off while the speaker button is checked or the statistics dialog is showing,
     * and on otherwise. It reads the button state, so callers sync the speaker button before
     * calling this.
     */
    private void updateProximitySensor() {
        if (mProximityHandler == null) {
            Log.w(TAG, "updateProximitySensor: handler is null!");
        } else {
            boolean speakerOn = getCallScreen() != null && getCallScreen().callPanel.speaker.isChecked();
            boolean statisticsShown = mCallStatsDialog != null && mCallStatsDialog.isShowing();
            Log.d(TAG, "updateProximitySensor: speakerOn = " + speakerOn + ", statisticsShown = " + statisticsShown);
            if (speakerOn || statisticsShown) {
                Log.d(TAG, "updateProximitySensor: deactivate");
                mProximityHandler.deactivateProximitySensor();
            } else {
                Log.d(TAG, "updateProximitySensor: activate");
                mProximityHandler.activateProximitySensor();
            }
        }
    }

    /**
     * The account label is shown only when more than one account exists, the active call's account
     * has a non-empty name, and the call is still being set up (incoming, calling, connecting or
     * early). Example: two accounts and a connecting call on "Work" show "Work", which disappears
     * once the call leaves those states.
     */
    private void updateAccountInfo() {
        if (getCallScreen() == null || Controllers.get().accounts == null || Controllers.get().phone== null) {
            return;
        }
        String accountName = "";
        boolean isCallInSetup = false;

        if (getActiveCall() != null) {
            String nativeAccount = getActiveCall().getAccountNickname();
            Account acc = Controllers.get().accounts.getAccount(nativeAccount);
            if (acc != null) {
                accountName = acc.getStr(EAccSetting.AccountName);
            }
            ECallStates state = getActiveCall().getCallState();
            isCallInSetup = (state == ECallStates.STATE_INCOMING || state == ECallStates.STATE_CALLING || state == ECallStates.STATE_CONNECTING || state == ECallStates.STATE_EARLY);
        }
        boolean moreThanOneAccount = Controllers.get().accounts.getAccountsSize() > 1;
        boolean emptyAccountName = TextUtils.isEmpty(accountName);

        if (moreThanOneAccount && !emptyAccountName && isCallInSetup) {
            getCallScreen().infoBars.account.setVisibility(View.VISIBLE);
            getCallScreen().infoBars.account.setText(accountName);
        } else {
            getCallScreen().infoBars.account.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the name and state lines. A conference lists the first two legs on the participants
     * line and blanks the name; a single call shows its display string or the empty-string
     * resource. A server conference always shows the conference label.
     */
    private void updateCallInfo() {
        final String emptyString = getString(R.string.tEmptyString);
        String callName = new String(emptyString);

        if (isConference()) {
            getCallScreen().callConferenceParticipants.setVisibility(View.VISIBLE);
            getCallScreen().callConferenceParticipants.setText(getRemoteDisplayName(getCallsInConference().get(0)) + " and "
                    + getRemoteDisplayName(getCallsInConference().get(1)));
            callName = "";

        } else if (getActiveCall() != null) {
            final boolean removeDomain = Controllers.get().settings.getBool(ESetting.ShowUriDomain);
            callName = getActiveCall().getCallDisplayString(removeDomain);
            if (callName == null) {
                callName = new String(emptyString);
            }
            getCallScreen().callConferenceParticipants.setVisibility(View.GONE);
        }

        if (getActiveCall() != null && getActiveCall().getInServerConference()) {
            getCallScreen().callNameNumber.setText(R.string.tConference);
        } else {
            getCallScreen().callNameNumber.setText(callName);
        }

        getCallScreen().callState.setText(getCallState());
    }

    /**
     * Without an incoming call, the encryption icon follows the active call and the recording bar
     * shows when recording can be turned off; while a call is incoming both are hidden.
     */
    protected void updateInfoBars() {

        if (getIncomingCall() == null || getCallScreen() == null) {
            if (getActiveCall() != null && getCallScreen() != null) {
                getCallScreen().infoBars.encrypted.setVisibility(getActiveCall().getIsAudioEncrypted() ? View.VISIBLE : View.GONE);
            }

            if (getCallScreen() != null) {
                getCallScreen().infoBars.recordingContainer.setVisibility(Controllers.get().phone.isTurnOffRecordingPossible() ? View.VISIBLE : View.GONE);
            }
        } else {
            getCallScreen().infoBars.encrypted.setVisibility(View.GONE);
            getCallScreen().infoBars.recordingContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shown only during an active, unheld call, with the FeatureCallQualityIndicator setting on.
     * Example: callQuality 2 selects the fair text, icon and colour, while 7 throws out of the
     * arrays and falls back to the unknown resources.
     */
    protected void updateCallQualityIndicator(int callQuality) {
        final boolean settingEnabled = Controllers.get().settings.getBool(ESetting.FeatureCallQualityIndicator);
        final boolean isVisible = getPhoneState() == EPhoneState.eInCall && getActiveCall() != null && !getActiveCall().getOnHold() && !getActiveCall().getRemoteHold() && settingEnabled;

        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        
        if (getCallScreen() != null) {
            getCallScreen().infoBars.callQualityContainer.setVisibility(visibility);
        }
        if (getVideoScreen() != null) {
            getVideoScreen().callQualityContainer.setVisibility(visibility);
        }
        
        if (visibility != View.GONE) {
            String quality;
            Drawable icon;
            int color;
            try {
                quality = getString(CALL_QUALITY_STRINGS[callQuality]);
                icon = getResources().getDrawable(CALL_QUALITY_IMAGES[callQuality]);
                color = getResources().getColor(CALL_QUALITY_COLORS[callQuality]);
            } catch (Exception e) {
                Log.e(TAG, "Invalid call quality constant!", e);
                quality = getString(R.string.tCallQualityUnknown);
                icon = getResources().getDrawable(R.drawable.ic_connectionhealth_unknown);
                color = getResources().getColor(R.color.call_quality_unknown);
            }
            
            if (getCallScreen() != null) {
                getCallScreen().infoBars.callQualityText.setText(quality);
                getCallScreen().infoBars.callQualityText.setTextColor(color);
                getCallScreen().infoBars.callQualityIcon.setImageDrawable(icon);   
            }
            
            if (getVideoScreen() != null) {
                getVideoScreen().callQualityText.setText(quality);
                getVideoScreen().callQualityText.setTextColor(color);
                getVideoScreen().callQualityIcon.setImageDrawable(icon);   
            }
            
        }
        
    }

    /**
     * Brings the header back and restarts the auto-hide count only when the video page exists, its
     * header is hidden, and two-way video is not running; a missing video page counts as header
     * shown.
     */
    private void updateVideoControls() {
        VideoData videoData = Controllers.get().video.getVideoData(getActiveCall() == null ? -1 : getActiveCall().getCallId());

        final boolean receivingVideo = videoData != null && videoData.getSendLocalVideo() && videoData.getRealReceivingVideo();
        final boolean headerShown = (getVideoScreen() != null && getVideoScreen().header.getVisibility() == View.VISIBLE) || getVideoScreen() == null;

        if (headerShown || receivingVideo) {
            return;
        }

        mRepeatCounter = 0;
        showVideoHeader();
        
    }

    /**
     * The remote renderer exists only for a started stream on a non-conference active call, and is
     * removed in every other case. While started, it shows when remote video arrives and is
     * swapped for the waiting placeholder when none does.
     */
    private void updateRemoteVideoSurface() {
        if (getActiveCall() == null || Controllers.get().video == null || isConference()) {
           removeRemoteVideoSurface();
            return;
        }

        VideoData videoData = Controllers.get().video.getVideoData(getActiveCall().getCallId());
        if (videoData != null && videoData.getState() == EVideoState.Started) {

            if (mRemoteVideoSurface == null) {
                addRemoteVideoSurface();
            }

            if (videoData.getReceivingVideo()) {
                if (getVideoScreen() != null) {
                    mRemoteVideoSurface.setVisibility(View.VISIBLE);
                    getVideoScreen().waitingVideo.setVisibility(View.GONE);
                }
            } else {
                if (getVideoScreen() != null) {
                    mRemoteVideoSurface.setVisibility(View.GONE);
                    getVideoScreen().waitingVideo.setVisibility(View.VISIBLE);
                }
            }
        } else {
            removeRemoteVideoSurface();
        }
    }

    /**
     * Replaces any attached renderer with the controller's remote surface, sets its rendering mode
     * and current rotation, and fills the remote container with it.
     */
    private void addRemoteVideoSurface() {

        if (mRemoteVideoSurface != null) {
            removeRemoteVideoSurface();
        }

        if (Controllers.get().video != null) {
            mRemoteVideoSurface = (VideoRenderGLES20) Controllers.get().video.getRemoteVideoSurface();
            mRemoteVideoSurface.setRenderingMode(EVideoRenderingMode.Custom.ordinal());
            EOrientation orientation = Controllers.get().video.getDeviceOrientation();
            if (orientation != null) {
                mRemoteVideoSurface.setRenderingRotation(orientation.getDegrees());
            }

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A view can have only one parent, so the surface is detached from any earlier
            // container before being added here.
            if (mRemoteVideoSurface.getParent() != null && mRemoteVideoSurface.getParent() instanceof ViewGroup) {
                ((ViewGroup) mRemoteVideoSurface.getParent()).removeView(mRemoteVideoSurface);
            }
            
            mUnified.remoteVideoContainer.addView(mRemoteVideoSurface, params);
            mRemoteVideoSurface.bringToFront();
            
            // A tap anywhere on the pager re-shows a hidden video header and restarts the
            // auto-hide count. Returning false leaves the touch to the pager, so swiping still
            // works.
            mUnified.viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        final boolean headerShown = (getVideoScreen() != null && getVideoScreen().header.getVisibility() == View.VISIBLE) || getVideoScreen() == null;
                        if (!headerShown) {
                            mRepeatCounter = 0;
                            showVideoHeader();
                        }
                    }
                    return false;
                }
            });
            
            
        }
    }

    /**
     * Detaches and forgets the renderer; this happens only while the video controller exists.
     */
    private void removeRemoteVideoSurface() {
        if (mRemoteVideoSurface != null && Controllers.get().video != null) {
            if (mRemoteVideoSurface.getParent() != null && mRemoteVideoSurface.getParent() instanceof ViewGroup) {
                ((ViewGroup) mRemoteVideoSurface.getParent()).removeView(mRemoteVideoSurface);
            }
            mRemoteVideoSurface = null;
        }
    }

    /**
     * Local preview appears only while sending local video on a started, non-conference stream.
     * The not-sending notice and the camera button follow that result, and the button is set only
     * when it disagrees.
     */
    private void updateLocalVideoSurface() {
        if (getActiveCall() == null || Controllers.get().video == null || getVideoScreen() == null) {
            return;
        }

        VideoData videoData = Controllers.get().video.getVideoData(getActiveCall().getCallId());
        final boolean enabled = videoData != null && videoData.getSendLocalVideo() && videoData.getState() == EVideoState.Started && !isConference();
        final boolean isButtonActive = getVideoScreen() != null ? getVideoScreen().cameraOnOff.isActive() : false;

        if (getVideoScreen() != null) {
            if (enabled) {
                addCameraPreview();
                getVideoScreen().notSendingVideo.setVisibility(View.GONE);
            } else {
                removeCameraPreview();
                getVideoScreen().notSendingVideo.setVisibility(View.VISIBLE);
            }
            if (enabled != isButtonActive) {
                getVideoScreen().cameraOnOff.setActive(enabled, false);
            }
        }

    }

    /**
     * The capturing surface is fetched and attached only once. Rotation, visibility, media-overlay
     * z-order and bring-to-front are reapplied on every call so the preview stays above the remote
     * renderer.
     */
    private void addCameraPreview() {
        if (Controllers.get().video == null) {
            return;
        }
        if (getVideoScreen() != null) {

            if (mLocalVideoSurface == null) {
                mLocalVideoSurface = (VideoRenderGLES20) Controllers.get().video.getCapturingSurface();
                mLocalVideoSurface.setRenderingMode(EVideoRenderingMode.CenterCrop.ordinal());
                mLocalVideoSurface.setClickable(true);

                if (mLocalVideoSurface.getParent() != null && mLocalVideoSurface.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mLocalVideoSurface.getParent()).removeView(mLocalVideoSurface);
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                getVideoScreen().localVideoContainer.addView(mLocalVideoSurface, params);
            }
            
            EOrientation orientation = Controllers.get().video.getDeviceOrientation();
            if (orientation != null) {
                mLocalVideoSurface.setRenderingRotation(orientation.getDegrees());
            }
            mLocalVideoSurface.setVisibility(View.VISIBLE);
            mLocalVideoSurface.setZOrderMediaOverlay(true);

            getVideoScreen().localVideoContainer.bringToFront();
            mLocalVideoSurface.bringToFront();

        }
    }

    /**
     * Hides, detaches and drops the preview renderer, then invalidates the content view so the
     * freed area redraws.
     */
    private void removeCameraPreview() {
        if (mLocalVideoSurface != null) {
            mLocalVideoSurface.setVisibility(View.GONE);
            getVideoScreen().localVideoContainer.removeView(mLocalVideoSurface);
            mLocalVideoSurface = null;
            findViewById(android.R.id.content).invalidate();
        }
    }

    private void updateOrientation(EOrientation orientation) {
        if (Controllers.get().video != null) {
            if (mRemoteVideoSurface != null) {
                mRemoteVideoSurface.setRenderingRotation(orientation.getDegrees());
            }
            if (mLocalVideoSurface != null) {
                mLocalVideoSurface.setRenderingRotation(orientation.getDegrees());
            }
        }
    }
    /**
     * Starts from the superclass items minus exit and sign-out. Ringing and incoming calls add
     * nothing more and return false. Otherwise it adds, as conditions allow, a recording toggle
     * (turn-off checked first), statistics, transfer, call park, add or remove video, and push to
     * cell.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.removeItem(R.id.miExit);
        menu.removeItem(R.id.miSignOut);

        // skip for incoming call
        if (getPhoneState() == EPhoneState.eIncomingVoipCall || getPhoneState() == EPhoneState.eRinging) {
            return false;
        }

        if (Controllers.get().settings.callRecordingEnabled() && getActiveCall() != null && !getActiveCall().getInServerConference()) {
            if (Controllers.get().phone.isTurnOffRecordingPossible()) {
                menu.add(Menu.NONE, R.id.miTurnOffRecording, Menu.NONE, LocalString.getStr(R.string.tTurnOffRecording)).setIcon(R.drawable.menu_rec);
            } else if (Controllers.get().phone.isTurnOnRecordingPossible()) {
                menu.add(Menu.NONE, R.id.miTurnOnRecording, Menu.NONE, LocalString.getStr(R.string.tTurnOnRecording)).setIcon(R.drawable.menu_rec);
            }
        }

        // Statistics appear only when the CallStatisticsSystemMenu GUI key is explicitly Enabled;
        // a null visibility hides it.
        IGuiKey localKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallStatisticsSystemMenu");

        EGuiVisibility visibility = ClientConfig.get().getGuiVisibility(localKey);
        if (visibility != null && visibility == EGuiVisibility.Enabled) {
            menu.add(Menu.NONE, R.id.miShowStatistics, Menu.NONE, LocalString.getStr(R.string.tCallStatistics)).setIcon(R.drawable.icon_statistics);
        }

        if (getActiveCall() != null && !isConference()) {
            boolean sameAccount = true;
            // Transfer is allowed with fewer than two calls, or when the first two calls share an
            // account nickname, compared ignoring case.
            if (getCalls().size() < 2 || getCalls().get(0).getAccountNickname().equalsIgnoreCase(getCalls().get(1).getAccountNickname())) {
                sameAccount = true;
            } else {
                // different accounts, disable transfer menu item
                sameAccount = false;
            }

            boolean disableTransfer = ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden;
            // When this settings flag is on, the global and primary-account disable settings
            // replace the GUI-key visibility result.
            if (Controllers.get().settings.genbandEnabled()) {
                disableTransfer = Controllers.get().settings.getBool(ESetting.GenbandDisableCallTransfer)
                        || Controllers.get().accounts.getPrimaryAccount().getBool(EAccSetting.GenbandAccDisableCallTransfer);
            }

            if (sameAccount && !disableTransfer) {
                menu.add(Menu.NONE, R.id.miTransfer, Menu.NONE, LocalString.getStr(R.string.tTransfer)).setIcon(R.drawable.btn_transfer_small);
            }
            if (Controllers.get().settings.isCallParkEnabled()) {
                menu.add(Menu.NONE, R.id.miCallPark, Menu.NONE, LocalString.getStr(R.string.tCallPark)).setIcon(R.drawable.btn_transfer_small);
            }
        }

        if (getActiveCall() != null && !isConference()) {
            //video
            if (isVideo()) {
                menu.add(Menu.NONE, R.id.miRemoveVideo, Menu.NONE, LocalString.getStr(R.string.tRemoveVideo)).setIcon(R.drawable.menu_camera);
            } else if (isVideoEnabled()) {
                menu.add(Menu.NONE, R.id.miAddVideo, Menu.NONE, LocalString.getStr(R.string.tAddVideo)).setIcon(R.drawable.menu_camera);
            }

            // Push-to-mobile add to menu
            boolean canShowPushToMobile = false;
            // Push to cell needs the pull-call feature, the primary account's pull-call flag and a
            // non-empty hand-off number, plus available cell service.
            Account account = Controllers.get().accounts.getPrimaryAccount();
            if (account != null) {
                canShowPushToMobile = Controllers.get().settings.getBool(ESetting.FeaturePullCall) && account.getBool(EAccSetting.PullCallEnabled)
                                && account.getHandOffNumber() != null && !account.getHandOffNumber().equals("");
            }
            if (canShowPushToMobile && Controllers.get().phone.isCellServiceAvailable()) {
                menu.add(Menu.NONE, R.id.miPushToCell, Menu.NONE, LocalString.getStr(R.string.tPushToCellItem)).setIcon(R.drawable.icon_pushcell);
            }
        }

        return true;
    }

    /**
     * Builds a throwaway menu to check whether the options menu would contain any items.
     */
    private boolean isOptionsMenuEmpty() {
        // The popup is never shown; only its menu is filled so the item count can be read, and it
        // includes any items the superclass added.
        PopupMenu menu = new PopupMenu(this, null);
        onPrepareOptionsMenu(menu.getMenu());
        return menu.getMenu().size() == 0;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * The superclass handler runs first and its result is ignored. Unknown items and impossible
     * transfer or park requests close the menu and return false; handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.miTurnOffRecording) {

            // When this phone-controller check returns true, a long toast is shown and recording
            // is left as it is.
            if (Controllers.get().phone.genbandQSfeature(null)) {
                CustomToast.makeCustText(this, R.string.tDialerE911NotAvailable, Toast.LENGTH_LONG).show();
                return true;
            }

            Controllers.get().phone.turnOffCallRecording();

        } else if (item.getItemId() == R.id.miTurnOnRecording) {

            if (Controllers.get().phone.genbandQSfeature(null)) {
                CustomToast.makeCustText(this, R.string.tDialerE911NotAvailable, Toast.LENGTH_LONG).show();
                return true;
            }
            turnOnCallRecordingWithPermission(false);

        } else if (item.getItemId() == R.id.miShowStatistics) {
            Log.d(TAG, "show call statistics dialog");
            // While the statistics dialog is up, the proximity sensor is forced off; cancelling
            // clears the field and re-evaluates the sensor.
            mCallStatsDialog = new CallStatisticsDialog(this);
            mCallStatsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    mCallStatsDialog = null;
                    Log.d(TAG, "CallStatisticsDialog is canceled, update proximity sensor");
                    updateProximitySensor();
                }
            });
            Controllers.get().dialog.show(mCallStatsDialog);
            Log.d(TAG, "CallStatisticsDialog is shown, update proximity sensor");
            updateProximitySensor();
        } else if (item.getItemId() == R.id.miTransfer) {
            Controllers.get().phone.setAboutToTransfer(true);
            // With one active call the transfer target is picked in the main activity. With two
            // calls outside a conference, an attended transfer joins them, passing the held call
            // first. Example: call 0 on hold with id 7 and call 1 with id 9 gives
            // transferReplace(7, 9). The transfer intent is set before either path.
            if (getCalls().size() == 1 && getActiveCall() != null) {
                Intent intent = new Intent(CallActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else if (getCalls().size() > 1 && !isConference()) {
                CustomToast.makeCustText(this, R.string.tPhoneTabTransferingCall, Toast.LENGTH_LONG).show();
                Controllers.get().phone.transferReplace(getCalls().get(0).getOnHold() ? getCalls().get(0).getCallId() : getCalls().get(1).getCallId(), getCalls().get(0).getOnHold() ? getCalls().get(1)
                                .getCallId() : getCalls().get(0).getCallId());
            } else {
                closeOptionsMenu();
                return false;
            }
        } else if (item.getItemId() == R.id.miCallPark) {
            // Parks by transferring the active call to the configured park extension, then toasts
            // the configured park location.
            CharSequence parkcode = Controllers.get().settings.getStr(ESetting.CallParkExtension);
            if (getActiveCall() != null) {
                boolean isTransferPossible = getActiveCall().isTransferPossible();
                if (isTransferPossible) {
                    Controllers.get().phone.transfer(getActiveCall().getCallId(), parkcode.toString(), "", false);

                    CustomToast.makeCustText(this, (getString(R.string.tCallParkingAt) + " " + Controllers.get().settings.getStr(ESetting.CallParkLocation)), Toast.LENGTH_LONG).show();
                } else {
                    CustomToast.makeCustText(this, getString(R.string.tPhoneTabTransferNotPossible), Toast.LENGTH_LONG).show();
                }
            } else {
                closeOptionsMenu();
                return false;
            }
        } else if (item.getItemId() == R.id.miRemoveVideo) {
            if (getActiveCall() != null) {
                Controllers.get().video.removeVideo(getActiveCall().getCallId());
            }
        } else if (item.getItemId() == R.id.miAddVideo) {

            if (getActiveCall() != null) {
                // Only moves to the video page; onCallScreenChanged then starts the video when the
                // stream is stopped and video is enabled.
                mSwipeAdapter.setCurrentItem(VIDEO_SCREEN, true, true);
            }
        } else if (item.getItemId() == R.id.miPushToCell) {
            if (getActiveCall() != null && !Controllers.get().phone.pushToCellHandOff(getActiveCall().getAccountNickname())) {
                CustomToast.makeCustText(this, R.string.tFailedPushToMobile, Toast.LENGTH_SHORT).show();
            }
        } else {
            closeOptionsMenu();
            return false;
        }
        return true;
    }

    public UnifiedCallScreenWrapper getUnifiedScreen() {
        return mUnified;
    }

    /**
     * Cached from pager item 0 once available. While the fragment returns null nothing is cached,
     * so each later call asks again.
     */
    public CallScreenWrapper getCallScreen() {
        if (mCallScreen == null) {
            mCallScreen = ((CallActivityFragment) mSwipeAdapter.getItem(0)).getCallScreenWrapper();
        }
        return mCallScreen;
    }

    public VideoScreenWrapper getVideoScreen() {
        if (mVideoScreen == null) {
            mVideoScreen = ((CallActivityFragment) mSwipeAdapter.getItem(1)).getVideoScreenWrapper();
        }
        return mVideoScreen;
    }
    
    /**
     * Returns null until the page wrapper exists, so callers such as the output button and
     * recoloring can skip work safely.
     */
    public ViewGroup getCallScreenLayout() {
        if (getCallScreen() == null) {
            return null;
        }
        return ((CallActivityFragment) mSwipeAdapter.getItem(0)).getCallScreenLayout();
    }

    public ViewGroup getVideoScreenLayout() {
        if (getVideoScreen() == null) {
            return null;
        }
        return ((CallActivityFragment) mSwipeAdapter.getItem(1)).getVideoScreenLayout();
    }

    /**
     * Video can be offered only for an in-call, non-conference active call that neither side
     * holds, on an account with video enabled, and only when a video controller exists.
     */
    public boolean isVideoEnabled() {
        return Controllers.get().video != null && getActiveCall() != null && Controllers.get().accounts.isVideoEnabled(Controllers.get().accounts.getAccount(getActiveCall().getAccountNickname()))
                && !getActiveCall().getOnHold() && !getActiveCall().getRemoteHold() && !Controllers.get().phone.isConferenceCall() && getPhoneState() == EPhoneState.eInCall;
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean connected) {
        super.OnWiredHeadsetStateChanged(connected);
        refreshUi();
        recolorScreen(CALL_SCREEN);
    }

    
    /**
     * Used only in the proximity wake-lock mode. In the other mode the sensor is managed by
     * refreshUi and onStop, and screen dimming goes through darkenWholeScreen.
     */
    public void onBecameForeground() {
        if (mProximityHandler != null && ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
            Log.d(TAG, "App became to foreground, update proximity sensor");
            updateProximitySensor();
        }
    }

    
    public void onBecameBackground() {
        if (mProximityHandler != null && ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
            Log.d(TAG, "App became to background, deactivate proximity sensor");
            mProximityHandler.deactivateProximitySensor();
        }
    }

    /**
     * Posted to mHandler, so events that arrive after onStop has cleared the queue are dropped.
     * Type 2 refreshes the info bars, and types 3 and 4 both start recording; type 3 also reports
     * back to remote debug.
     */
    @Override
    public void OnUIEventCallback(final int type, Object[] params) {
        // handle the event on the UI thread
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (type == 2) {
                    updateInfoBars();
                } else if (type == 4 || type == 3) {
                    turnOnCallRecordingWithPermission( type == 3 );
                }
            }
        });
    }

    // Returns true when screen rotation is allowed in Android settings
    private boolean isSystemScreenRotationEnabled() {
        return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }
    
    /**
     * Recording needs both microphone and storage permission. If either is denied, both are
     * requested with code 109 in debug mode and 108 otherwise. When both are granted, recording
     * starts, and in debug mode a confirmation goes to remote debug, with send failures ignored.
     * The return value is always 0.
     */
    private int turnOnCallRecordingWithPermission(boolean DEBUG) {
        String[] perms = { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        List<String> deniedPermissions = PermissionHandler.checkMultiplePermissions(this,perms);
        if (!deniedPermissions.isEmpty()) {
            PermissionHandler.requestMultiplePermissions(this, perms, (DEBUG ? 109 : 108),
                    LocalString.getStr(R.string.tPermissionRecordAudio), this);
        } else {
            Controllers.get().phone.turnOnCallRecording(5);
            if (DEBUG) {
                try {
                    Controllers.get().remoteDebug.sendResponse("Call recording started.\n");
                } catch (RemoteDebugException e) {
                }
            }
        }
        
        return 0;
    }
  
    @Override
    public void onExplanationDialogResult(int requestCode, boolean readyToRequest) {
        super.onExplanationDialogResult(requestCode, readyToRequest);

        switch (requestCode) {
        // Code 113 is the mute-button microphone request; when the user declines, the mute buttons
        // are resynced to the unchanged microphone state.
        case 113:
            if ( !readyToRequest ){ onMicrophoneMuteChanged(); }
            break;
        }
           
    }
    
    
    /**
     * Clears the application's current-activity reference only when it still points here, so a
     * newer activity that registered itself is left alone.
     */
    private void deleteActivityInApplication() {
        if (this.equals(BriaApplication.getCurrentActivity())) {
            BriaApplication.setCurrentActivity(null);
        }
    }

    /**
     * Promotes the incoming call to active in CONNECTING state and switches the local phone state
     * to in-call before refreshing, so the answer panel gives way to the call controls at once.
     */
    public void incomingVoipCallAccepted() {
        Log.d(TAG, "incomingVoipCallAccepted");
        mActiveCall = mIncomingCall;
        mActiveCall.setCallState(ECallStates.STATE_CONNECTING);
        mIncomingCall = null;
        mPhoneState = EPhoneState.eInCall;
        
        refreshUi();
    }
    
    /**
     * While the screen is darkened every touch is reported as handled and never reaches the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return isWholeScreenDarkened() ? true : super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return isWholeScreenDarkened() ? true : super.dispatchKeyEvent(event);
    }
    
    
    /**
     * Back is ignored while darkened, in addition to the key-event block above.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (!isWholeScreenDarkened()) {
            super.onBackPressed();
        }
    }
    
}
