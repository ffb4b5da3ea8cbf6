package com.lanvino.voip.ui.phone;

import static com.lanvino.voip.ui.MainActivityTest.addSipAccount;
import static com.lanvino.voip.ui.MainActivityTest.openMainActivity;
import static com.lanvino.voip.ui.MainActivityTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.settings.SettingsJobsTest;
import com.lanvino.voip.uicontroller.statusbar.NotificationsUiController.ENotificationType;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.good.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The dialer's voicemail, callback, prefix call and pull call jobs, over the service and the loopback SDK. */
@RunWith(RobolectricTestRunner.class)
public class DialerJobsTest {

	@Before
	public void setUp() throws Exception {
		SettingsJobsTest.startService();
	}

	@After
	public void tearDown() throws Exception {
		IController controller = BriaVoipService.Instance() == null ? null : BriaVoipService.Instance().GetController();
		if (controller != null) {
			Controllers.get().phone.hangupAll();
			callsEnd();
			((Controller) controller).shutDown();
		}
		shadowOf(Looper.getMainLooper()).idle();
		Controllers.destroy();
	}

	private static boolean callsEnd() throws Exception {
		return pump(10000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().phone.getCallCount() == 0; }
		});
	}

	private static BaseScreen details(MainActivity aMain) {
		return aMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private static void dial(BaseScreen aDialer) {
		aDialer.getScreenLayout().findViewById(R.id.dialer_button_call).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The remote user of the call being placed. */
	private static String called() {
		assertEquals(1, Controllers.get().phone.getCallCount());
		return Controllers.get().phone.getCallListCopy().get(0).getRemoteUser();
	}

	@Test
	public void theVoicemailNumberTypedInTheAccountEditorIsCalledFromTheDialer() throws Exception {
		Account alice = addSipAccount("alice");
		MainActivity main = openMainActivity();
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen);
		ListView accounts = (ListView) details(main).getScreenLayout().findViewById(R.id.account_list_full_list);
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) details(main).getScreenLayout().findViewById(R.id.account_details_vm_number)).setText("8100");
		details(main).getScreenLayout().findViewById(R.id.account_details_save).performClick();
		assertEquals("8100", alice.getStr(EAccSetting.VMNumber));

		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.DialerScreen);
		shadowOf(Looper.getMainLooper()).idle();
		details(main).getScreenLayout().findViewById(R.id.dialer_button_vm).performClick();
		dial(details(main));
		assertTrue(called(), called().startsWith("8100"));
	}

	/** A caller outside the app rings Alice, then hangs up unanswered, or Alice declines. */
	private static void missedCall(boolean aDeclined) throws Exception {
		SipAccount far = SipAccountApi.get(PhoneHolder.get()).newAccount(
				new com.rendator.sdk.pb.Account.AccountSettings().setUsername("carol").setDomain("remote.test").setUseRegistrar(false));
		far.enable();
		SipConversation call = SipConversationApi.get(far).newConversation();
		call.addParticipant("sip:alice@example.test");
		call.start();
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().phone.getIncomingCall() != null; }
		}));
		if (aDeclined)
			Controllers.get().phone.hangupAll();
		else
			call.end();
		assertTrue(callsEnd());
		far.destroy();
	}

	private static Notification voicemailNotification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(ENotificationType.VoiceMail.ordinal());
	}

	@Test
	public void unansweredCallsShowTheVoicemailNotificationWhoseActionDialsTheVoicemail() throws Exception {
		Account alice = addSipAccount("alice");
		alice.set(EAccSetting.VMNumber, "8100");
		Controllers.get().accounts.changeAccount(alice, true);
		MainActivity main = openMainActivity();
		missedCall(false);
		missedCall(true);
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return voicemailNotification() != null; }
		}));
		assertEquals(main.getString(R.string.tMultipleVoiceMessages, 2), voicemailNotification().extras.getString(Notification.EXTRA_TEXT));

		main = Robolectric.buildActivity(MainActivity.class, shadowOf(voicemailNotification().contentIntent).getSavedIntent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		BaseScreen dialer = details(main);
		assertEquals(EScreen.DialerScreen, dialer.getScreen());
		assertEquals("8100", ((EditText) dialer.getScreenLayout().findViewById(R.id.dialer_edit)).getText().toString());
		// listening to the voicemail leaves no new message
		dial(dialer);
		assertTrue(called(), called().startsWith("8100"));
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return voicemailNotification() == null; }
		}));
	}
}
