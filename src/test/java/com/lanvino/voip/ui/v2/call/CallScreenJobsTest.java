/*
 * Drives CallActivity and MainActivity over the VoIP service started by
 * SettingsJobsTest.startService and the loopback SDK. Calls are placed through the phone
 * controller, or ring alice from a far-end SDK account. Each test builds the call screen from the
 * last CallActivity intent the app started, presses its views or menu items, and polls through
 * MainActivityTest.pump until the phone controller, the far end or the view reaches the expected
 * state. setUp resets the call log singleton and loads the GUI keys into the settings of the
 * service's controller. tearDown hangs up all calls before shutting that controller down and
 * destroys the far-end account.
 */
package com.lanvino.voip.ui.v2.call;

import static com.lanvino.voip.ui.MainActivityTest.addSipAccount;
import static com.lanvino.voip.ui.MainActivityTest.openMainActivity;
import static com.lanvino.voip.ui.MainActivityTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callhead.CallHeadService;
import com.lanvino.common.controller.commlog.db.CallLogDBHelper;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.customelements.internal.views.CallHead;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.Panel;
import com.lanvino.voip.ui.settings.SettingsJobsTest;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.LoopbackEngine;
import com.good.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The call screen's jobs over the service and the loopback SDK: answer or decline, hold, mute, speaker,
 * DTMF, conference, transfer, recording, statistics, call heads, and calls from tel: and sip: links.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenJobsTest {

	private Application mApp;
	/**
	 * Taken in setUp only after startService, so it is the phone controller of this test's
	 * service.
	 */
	private IPhoneCtrlEvents mPhone;
	/**
	 * Created by ringFrom; tearDown destroys it if it is set.
	 */
	private SipAccount mFarEnd;
	/**
	 * The far end's conversation, whose state the voicemail test reads.
	 */
	private SipConversation mFarCall;

	@Before
	public void setUp() throws Exception {
		// the call log helper is a process-wide singleton: open this application's database
		Field callLog = CallLogDBHelper.class.getDeclaredField("sInstance");
		callLog.setAccessible(true);
		// Setting the static field to null with a null target clears the helper left by an earlier
		// test.
		callLog.set(null, null);
		mApp = RuntimeEnvironment.getApplication();
		SettingsJobsTest.startService();
		mPhone = Controllers.get().phone;
		// ClientConfig hands the keys to the settings of the first controller of the process only
		Controllers.get().settings.initializeGuiKeys(ClientConfig.get().getGuiKeyMap());
	}

	@After
	public void tearDown() throws Exception {
		// Instance() is checked first, so the shut-down is skipped when no service was created.
		IController controller = BriaVoipService.Instance() == null ? null : BriaVoipService.Instance().GetController();
		if (controller != null) {
			// the calls end before the app does, so that no ringback or call outlives the stack
			mPhone.hangupAll();
			// Waits at most 5000 for the call count to reach zero. The result is ignored, so the
			// shut-down goes ahead even if calls remain.
			pump(5000, new Callable<Boolean>() {
				public Boolean call() { return mPhone.getCallCount() == 0; }
			});
			((Controller) controller).shutDown();
		}
		if (mFarEnd != null)
			mFarEnd.destroy();
		// Runs the work posted by the shut-down and the far end's destruction before the registry
		// is dropped.
		shadowOf(Looper.getMainLooper()).idle();
		Controllers.destroy();
	}

	/** The call screen that the service last asked for. */
	private Intent startedCallScreen() {
		Intent call = null;
		// Drains every started intent and keeps the last one for CallActivity. The queue is left
		// empty, so a later call sees only intents started after this one.
		for (Intent started = shadowOf(mApp).getNextStartedActivity(); started != null; started = shadowOf(mApp).getNextStartedActivity()) {
			if (CallActivity.class.getName().equals(started.getComponent().getClassName()))
				call = started;
		}
		// Fails the test when the app started no call screen.
		assertNotNull("no call screen started", call);
		return call;
	}

	private CallActivity callScreen() {
		// setup() takes the activity through create, start and resume with the intent the app
		// sent.
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, startedCallScreen()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** An item of the options menu that the call screen's menu button opens. */
	private static MenuItem menuItem(CallActivity aScreen, int aId) {
		// Pressing the menu button opens the popup, which is read from the private field
		// mPopupOptionsMenu to reach its Menu.
		aScreen.getCallScreen().callPanel.menu.performClick();
		PopupMenu menu = ReflectionHelpers.getField(aScreen, "mPopupOptionsMenu");
		MenuItem item = menu.getMenu().findItem(aId);
		assertNotNull(item);
		return item;
	}

	private boolean until(final CallData aCall, final ECallStates aState) throws Exception {
		return pump(10000, new Callable<Boolean>() {
			public Boolean call() {
				// The call is looked up again by id on each poll; a call that has gone (null)
				// never meets the condition.
				CallData c = mPhone.getCall(aCall.getCallId());
				return c != null && c.getCallState() == aState;
			}
		});
	}

	private CallData connectedCall(String aNumber) throws Exception {
		// The count before is kept, so the new call is detected as a rise in the count.
		final int before = mPhone.getCallCount();
		// A result of 0 means the call was not placed; the call is made from the account named
		// alice.
		assertTrue(mPhone.call(aNumber, "alice", "", CallData.ECallType.Generic) != 0);
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return mPhone.getCallCount() > before; }
		}));
		// The new call is taken to be the last one in the copied list.
		CallData call = mPhone.getCallListCopy().get(mPhone.getCallCount() - 1);
		assertTrue(until(call, ECallStates.STATE_CONFIRMED));
		return call;
	}

	/** A caller outside the app: its own account on the loopback network, ringing alice. */
	private CallData ringFrom(String aCaller) throws Exception {
		// The far end uses domain remote.test and no registrar, so it can place a call without
		// registering.
		mFarEnd = SipAccountApi.get(PhoneHolder.get()).newAccount(
				new Account.AccountSettings().setUsername(aCaller).setDomain("remote.test").setUseRegistrar(false));
		mFarEnd.enable();
		mFarCall = SipConversationApi.get(mFarEnd).newConversation();
		// Calls alice at example.test, the account added by addSipAccount("alice").
		mFarCall.addParticipant("sip:alice@example.test");
		mFarCall.start();
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return mPhone.getIncomingCall() != null; }
		}));
		return mPhone.getIncomingCall();
	}

	@Test
	public void anIncomingCallIsDeclinedOrAnsweredOnTheCallScreen() throws Exception {
		addSipAccount("alice");
		// Round 0 declines and round 1 answers. The callers carol0 and carol1 each get their own
		// far-end account.
		for (int i = 0; i < 2; i++) {
			CallData incoming = ringFrom("carol" + i);
			CallActivity screen = callScreen();
			assertEquals(incoming.getCallId(), screen.getIncomingCall().getCallId());
			// it rings until the user answers: nothing takes it after a while
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(ECallStates.STATE_INCOMING, mPhone.getCall(incoming.getCallId()).getCallState());
			assertEquals(View.VISIBLE, screen.getUnifiedScreen().answerPanel.findViewById(R.id.acceptPanel).getVisibility());
			Panel panel = (Panel) screen.getUnifiedScreen().answerPanel.findViewById(i == 0 ? R.id.declinePanel : R.id.acceptPanel);
			// Opening the decline panel in round 0 and the accept panel in round 1 makes the
			// choice.
			panel.setOpen(true, false);
			if (i == 0) {
				assertTrue(pump(10000, new Callable<Boolean>() {
					public Boolean call() { return mPhone.getCallCount() == 0; }
				}));
				// Round 0 destroys its far end itself, because round 1 replaces mFarEnd and
				// tearDown only sees the last one.
				mFarEnd.destroy();
			} else {
				assertTrue(until(incoming, ECallStates.STATE_CONFIRMED));
			}
		}
	}

	@Test
	public void withCallDispositionAnIncomingCallRingsAndIsSentToVoicemail() throws Exception {
		// Both the global feature and the account's setting are on before the call rings.
		Controllers.get().settings.set(ESetting.FeatureGenband, true);
		addSipAccount("alice").set(EAccSetting.GenbandAccCCCDEnable, true);
		CallData incoming = ringFrom("carol");
		CallActivity screen = callScreen();
		assertEquals(ECallStates.STATE_INCOMING, mPhone.getCall(incoming.getCallId()).getCallState());
		assertEquals(View.VISIBLE, screen.getUnifiedScreen().callDisposition.getVisibility());
		screen.getUnifiedScreen().btnSendToVM.performClick();
		// the caller's side ends too
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() { return mPhone.getCallCount() == 0 && mFarCall.getState().getConversationState() == 1060; }
		}));
	}

	@Test
	public void aConnectedCallsTimerCountsUp() throws Exception {
		addSipAccount("alice");
		connectedCall("5550010");
		CallActivity screen = callScreen();
		// Three seconds of looper time must show as 00:03 in minutes and seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00:03", screen.getCallScreen().callTimer.getText().toString());
	}

	@Test
	public void afterACallWithNoAudioTheMainScreenOffersOtherAudioSettings() throws Exception {
		addSipAccount("alice");
		openMainActivity();
		// The flag is static on the engine, so finally resets it for the tests that follow.
		LoopbackEngine.remoteSendsNoAudio = true;
		try {
			CallData call = connectedCall("5550020");
			// the call lasts 3 s while its statistics come in
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20))
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Hangs up after about 3 s, during which both the looper and real time advance.
			mPhone.hangup(call.getCallId());
		} finally {
			LoopbackEngine.remoteSendsNoAudio = false;
		}
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() {
				// getLatestDialog may be null until some dialog has been shown.
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		}));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mApp.getString(R.string.tCallNoAudioMsg), shadowOf(prompt).getMessage().toString());
		// Accepting the prompt must turn on UseStunMobile on the primary account.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// over the mobile network of this host
		assertTrue(Controllers.get().accounts.getPrimaryAccount().getBool(EAccSetting.UseStunMobile));
	}

	@Test
	public void theCallScreenHoldsMutesTurnsOnTheSpeakerAndSendsDtmf() throws Exception {
		addSipAccount("alice");
		final CallData call = connectedCall("5551234");
		CallActivity screen = callScreen();
		// Each hold click is awaited on its own, since the hold state changes through the SDK.
		screen.getCallScreen().callPanel.hold.performClick();
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() { return mPhone.getCall(call.getCallId()).getOnHold(); }
		}));
		screen.getCallScreen().callPanel.hold.performClick();
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() { return !mPhone.getCall(call.getCallId()).getOnHold(); }
		}));

		screen.getCallScreen().callPanel.mute.performClick();
		// Mute is checked without polling, so it must take effect within the click.
		assertTrue(mPhone.isMicrophoneMuted());
		screen.getCallScreen().callPanel.mute.performClick();
		assertFalse(mPhone.isMicrophoneMuted());
		screen.getCallScreen().callPanel.speaker.performClick();
		assertEquals(EPhoneAudioOutput.eSpeakerPhone, mPhone.getPhoneAudioOutput());
		assertTrue(screen.getCallScreen().callPanel.speaker.isChecked());

		// The log is cleared, so only DTMF lines from here on are counted.
		ShadowLog.clear();
		screen.getCallScreen().callPanel.dtmf.performClick();
		screen.getCallScreen().dtmfPanel.b5.performClick();
		screen.getCallScreen().dtmfPanel.hash.performClick();
		// the keys' tones go out in the call in the order pressed
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() {
				String sent = "";
				// Joins the character after "DTMF string = " from each SendDtmf line for this
				// call: lines with 5 and then # give "5#", which also checks their order.
				for (ShadowLog.LogItem item : ShadowLog.getLogs())
					if (item.msg.startsWith("SendDtmf for callid " + call.getCallId()))
						sent += item.msg.replaceAll(".*DTMF string = (.).*", "$1");
				return sent.equals("5#");
			}
		}));
	}

	@Test
	public void theDtmfKeypadStaysOpenWhenTheCallScreenComesBack() throws Exception {
		addSipAccount("alice");
		connectedCall("5551235");
		// The ActivityController is kept so that the screen can be paused and resumed below.
		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, startedCallScreen()).setup();
		CallActivity screen = controller.get();
		screen.getCallScreen().callPanel.dtmf.performClick();
		// the screen is paused a moment, e.g. under the notification shade, and comes back
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// performClick returns true only if a click listener ran, so the key must still work after
		// the resume.
		assertTrue(screen.getCallScreen().dtmfPanel.b7.performClick());
	}

	@Test
	public void twoCallsAreMergedIntoAConferenceSplitAndTransferred() throws Exception {
		addSipAccount("alice");
		connectedCall("5550001");
		connectedCall("5550002");
		final CallActivity screen = callScreen();
		// Merging must put both calls into the conference.
		screen.getCallScreen().callPanel.mergeCalls.performClick();
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() { return screen.getCallsInConference().size() == 2; }
		}));
		// Splitting must end the conference and leave one call on hold.
		screen.getCallScreen().callPanel.splitConference.performClick();
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() { return !screen.isConference() && screen.getHeldCalls().size() == 1; }
		}));

		// with two calls the options menu transfers the held call to the other party, and ends it
		final int held = screen.getHeldCalls().get(0).getCallId();
		screen.onMenuItemClick(menuItem(screen, R.id.miTransfer));
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() { return mPhone.getCall(held) == null && mPhone.getCallCount() == 1; }
		}));
	}

	@Test
	public void aCallIsTransferredToANumberDialledOnTheDialer() throws Exception {
		addSipAccount("alice");
		connectedCall("5550004");
		CallActivity screen = callScreen();
		// with one call the options menu opens the dialer in its transfer mode
		screen.onMenuItemClick(menuItem(screen, R.id.miTransfer));
		// With one call, the transfer item closes the call screen and starts MainActivity, whose
		// intent is used to build it.
		assertTrue(screen.isFinishing());
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		BaseScreen dialer = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertEquals(EScreen.DialerScreen, dialer.getScreen());
		((EditText) dialer.getScreenLayout().findViewById(R.id.dialer_edit)).setText("5550005");
		// In transfer mode, the dial button sends the call to the typed number, and the call then
		// ends here.
		dialer.getScreenLayout().findViewById(R.id.dialer_button_call).performClick();
		// the far end takes the transfer and the call ends here
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() { return mPhone.getCallCount() == 0; }
		}));
	}

	@Test
	public void theOptionsMenuRecordsTheCallAndShowsItsStatistics() throws Exception {
		// The storage permission and the recording setting are in place before the call starts.
		shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Controllers.get().settings.set(ESetting.CallRecordingEnabled, true);
		addSipAccount("alice");
		connectedCall("5550003");
		final CallActivity screen = callScreen();
		// The menu item is handed straight to onMenuItemClick, as the popup's click would do.
		screen.onMenuItemClick(menuItem(screen, R.id.miTurnOnRecording));
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return mPhone.isTurnOffRecordingPossible(); }
		}));
		screen.onMenuItemClick(menuItem(screen, R.id.miTurnOffRecording));
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return mPhone.isTurnOnRecordingPossible(); }
		}));

		screen.onMenuItemClick(menuItem(screen, R.id.miShowStatistics));
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() {
				// The statistics dialog is read from the screen's field and must show at least one
				// row.
				Dialog dialog = screen.mCallStatsDialog;
				return dialog.isShowing() && ((ViewGroup) dialog.findViewById(R.id.call_statistics_data)).getChildCount() > 0;
			}
		}));
	}

	@Test
	public void aTelLinkFillsTheDialerOrCallsThroughTheCallScreen() throws Exception {
		addSipAccount("alice");
		// A plain tel: link must only fill the dialer; no call is placed.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100")).setClass(mApp, MainActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mPhone.getCallCount());
		BaseScreen dialer = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertEquals(EScreen.DialerScreen, dialer.getScreen());
		// Dashes are removed, since the dialer may format the number with them.
		assertEquals("5550100", ((EditText) dialer.getScreenLayout().findViewById(R.id.dialer_edit)).getText().toString().replace("-", ""));

		// With dial=true, the same kind of link places the call at once and opens the call screen.
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550101?dial=true")).setClass(mApp, MainActivity.class)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mPhone.getCallCount());
		final CallActivity screen = callScreen();
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return screen.getCallScreen().callNameNumber.getText().toString().startsWith("5550101"); }
		}));
	}

	@Test
	public void aVideoLinkPlacesAVideoCallWhoseCameraSwitchesOnceAllowed() throws Exception {
		// the device's cameras
		Camera.CameraInfo back = new Camera.CameraInfo();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera 0 keeps the default facing and camera 1 faces front.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		addSipAccount("alice");
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("sip:5550200@example.test?dial=true&video=true")).setClass(mApp, MainActivity.class)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mPhone.getCallCount());
		final CallData call = mPhone.getCallListCopy().get(0);
		assertTrue(until(call, ECallStates.STATE_CONFIRMED));
		final CallActivity screen = callScreen();
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return screen.isVideo(); }
		}));

		// the user allows the camera during the call, then switches it front, back and front
		shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
		// The permission is granted in the shadow and the result then handed to the screen
		// directly, with request code 104.
		screen.onRequestPermissionsResult(104, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(pump(5000, new Callable<Boolean>() {
			// Waits until the video controller reports that swapping cameras is supported.
			public Boolean call() { return Controllers.get().video.isSwapCapturingDeviceSupported(); }
		}));
		VideoData video = Controllers.get().video.getVideoData(call.getCallId());
		// Each click swaps the camera: the first must give Back and the second Front.
		for (VideoData.ECameraFacing facing : new VideoData.ECameraFacing[] { VideoData.ECameraFacing.Back, VideoData.ECameraFacing.Front }) {
			screen.getVideoScreen().cameraFrontBack.performClick();
			assertEquals(facing, video.getCameraFacing());
		}
	}

	@Test
	public void aCallHeadShownWhileTheCallScreenIsAwayLeadsBackToIt() throws Exception {
		addSipAccount("alice");
		// Overlays are allowed, so the call head can be added to the window manager.
		ShadowSettings.setCanDrawOverlays(true);
		// as the system does for the service that the call head controller starts
		Robolectric.buildService(CallHeadService.class).create();
		Controllers.get().settings.set(ESetting.UseCallHeads, true);
		connectedCall("5550300");
		// Pausing the call screen puts it away, which is when the head should appear.
		Robolectric.buildActivity(CallActivity.class, startedCallScreen()).setup().pause();
		WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
		// The shadow lists the views that were added to the window manager.
		final ShadowWindowManagerImpl shadowWm = (ShadowWindowManagerImpl) Shadow.extract(wm);
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return !shadowWm.getViews().isEmpty(); }
		}));
		View head = null;
		// Keeps the last CallHead among those views; if there is none, head stays null.
		for (View v : shadowWm.getViews())
			if (v instanceof CallHead)
				head = v;
		assertEquals(View.VISIBLE, head.getVisibility());
		head.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The click on the head must start the call screen again.
		assertNotNull(startedCallScreen());
	}
}
