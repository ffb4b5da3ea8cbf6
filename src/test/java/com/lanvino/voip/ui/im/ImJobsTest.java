/*
 * Drives the IM, SMS, presence, vCard and account editor screens of MainActivity under
 * Robolectric, and checks what the controllers and the loopback SDK then hold. setUp starts the
 * service, hands the GUI keys to the settings and registers SIP accounts alice and bob on
 * example.test. Each test then opens the activity and clicks through the screens. It idles the
 * main looper after each click so posted screen changes run before the details container is read.
 * Delivery between accounts is asynchronous, so tests poll with pump (a limit in milliseconds and
 * a condition) and assert the result. tearDown disables any extra XMPP clients before it stops the
 * service.
 */
package com.lanvino.voip.ui.im;

import static com.lanvino.voip.ui.MainActivityTest.openMainActivity;
import static com.lanvino.voip.ui.MainActivityTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTest;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.im.list.ImListAdapter;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.settings.SettingsJobsTest;
import com.good.gd.R;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppAccountApi;
import com.rendator.sdk.XmppApiMultiUserChat;
import com.rendator.sdk.XmppMultiUserChat;
import com.rendator.sdk.handler.XmppMultiUserChatHandler;
import com.rendator.sdk.pb.Xmpp;
import com.rendator.sdk.pb.Xmppmultiuserchat;
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/** The IM and SMS screens over the service and root controller, two local accounts talking over the loopback SDK. */
@RunWith(RobolectricTestRunner.class)
public class ImJobsTest {

	/**
	 * Every test starts with a running service and the two registered SIP accounts alice and bob.
	 * A test that needs more accounts adds them on top of these.
	 */
	@Before
	public void setUp() throws Exception {
		SettingsJobsTest.startService();
		// ClientConfig hands the keys to the settings of the first controller of the process only
		Controllers.get().settings.initializeGuiKeys(ClientConfig.get().getGuiKeyMap());
		// The account editor test clicks list position 2 for carol, after the two accounts
		// registered here; its user-name assertion checks which account opened.
		addAccount("alice");
		addAccount("bob");
	}

	/** XMPP clients on other phones, signed out after each test. */
	private final List<XmppAccount> mElsewhere = new ArrayList<XmppAccount>();

	/**
	 * mElsewhere is an instance field, and JUnit makes a new instance for each test method, so
	 * only this test's clients are disabled here.
	 */
	@After
	public void tearDown() {
		for (XmppAccount client : mElsewhere)
			client.disable();
		// The clients are disabled first, while the service and SDK they were created on still
		// run.
		SettingsJobsTest.stopService();
	}

	/** An enabled SIP account with IM and SMS, registered with the loopback SDK. */
	private static void addAccount(String aUser) throws Exception {
		// The account name and the user name are the same, so "alice" is both the account id given
		// to the IM controller and the remote-user prefix that other accounts see.
		addAccount(aUser, aUser, EAccountType.Sip);
	}

	/** An enabled account of the user on example.test, registered (SIP: with IM and SMS) or connected (XMPP). */
	private static void addAccount(String aName, String aUser, EAccountType aType) throws Exception {
		// IM presence and SMS are switched on for every account built here, XMPP ones included.
		AccTemplate template = new AccTemplate(aName, aType, EAccTemplateType.Generic);
		template.set(EAccSetting.AccountName, aName);
		template.set(EAccSetting.UserName, aUser);
		template.set(EAccSetting.Domain, "example.test");
		template.set(EAccSetting.IsIMPresence, true);
		template.set(EAccSetting.IsSMS, true);
		MainActivityTest.register(template);
	}

	/** Waits for the account's session with the remote user to hold a message of the type and text. */
	private static boolean arrives(final String aAccount, final String aRemoteUser, final InstantMessage.EInstantMessageType aType, final String aText) throws Exception {
		final IImCtrlEvents im = Controllers.get().im;
		return pump(10000, new Callable<Boolean>() {
			public Boolean call() {
				for (ImSession s : im.getAllSessions())
					if (s.getAccountId().equals(aAccount) && s.getRemoteAddress().startsWith(aRemoteUser))
						for (InstantMessage m : im.getMessages4Session(s))
							if (m.getMessageType() == aType && m.getMessage().equals(aText))
								return true;
				return false;
			}
		});
	}

	/**
	 * The IM list, chats, the SMS editor, the status screen and the vCard all appear in the
	 * details container, so tests read the current screen from there.
	 */
	private static BaseScreen details(MainActivity aMain) {
		return aMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private static BaseScreen openImTab(MainActivity aMain) {
		ViewGroup tabs = (ViewGroup) aMain.findViewById(R.id.navigation_screen_tabs);
		// The tab is picked by the ENavigation.Im ordinal, which relies on the tab views being
		// laid out in enum order.
		tabs.getChildAt(ENavigation.Im.ordinal()).performClick();
		// The tab click posts the screen switch, and idling runs it before the details screen is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return details(aMain);
	}

	/** Alice sends an IM to Bob, and the IM tab lists both ends' conversations. */
	private static ListView sessionsAfterAnIm(MainActivity aMain) throws Exception {
		// The message starts from the IM controller, not from the UI, so the list screen is opened
		// only after both sessions exist.
		ImSession session = Controllers.get().im.startImSession("alice", "bob@example.test", ImSession.ESessionType.eIM);
		assertTrue(Controllers.get().im.sendMessage(new InstantMessage(session, InstantMessage.EInstantMessageType.Outgoing, "hello")));
		assertTrue(arrives("bob", "alice", InstantMessage.EInstantMessageType.Incoming, "hello"));
		// alice's end lists once the message is confirmed sent
		assertTrue(pump(5000, new Callable<Boolean>() {
			// Two sessions means bob's incoming session and alice's outgoing one.
			public Boolean call() { return Controllers.get().im.getAllSessions().size() == 2; }
		}));
		BaseScreen list = openImTab(aMain);
		assertEquals(EScreen.ImSessionScreen, list.getScreen());
		ListView sessions = (ListView) list.getScreenLayout().findViewById(R.id.im_list_screen_lvSessions);
		// One row per session, and each row is clicked by its position.
		assertEquals(2, sessions.getAdapter().getCount());
		return sessions;
	}

	@Test
	public void theImTabListsAConversationThatOpensAndSendsAReply() throws Exception {
		MainActivity main = openMainActivity();
		ListView sessions = sessionsAfterAnIm(main);
		// Threads are taken before the chat opens, so the final check ignores any
		// ParticipantMatcher thread that was already running.
		final Set<Thread> earlier = matcherThreads();
		// Selects the row whose account is bob, the session that talks to alice. If row 0 belongs
		// to "alice", toAlice is 1. This only works with exactly two rows.
		int toAlice = ((ImSession) sessions.getAdapter().getItem(0)).getAccountId().equals("bob") ? 0 : 1;
		// performItemClick needs a row view, so getView builds one without a recycled view.
		sessions.performItemClick(sessions.getAdapter().getView(toAlice, null, sessions), toAlice, toAlice);
		shadowOf(Looper.getMainLooper()).idle();

		BaseScreen chat = details(main);
		assertEquals(EScreen.ImConversationScreen, chat.getScreen());
		((EditText) chat.getScreenLayout().findViewById(R.id.im_message_screen_etMessage)).setText("hello alice");
		chat.getScreenLayout().findViewById(R.id.im_message_screen_ibSendMessage).performClick();
		// The reply goes from bob back to alice over the loopback SDK.
		assertTrue(arrives("alice", "bob", InstantMessage.EInstantMessageType.Incoming, "hello alice"));

		// leaving the chat ends the worker thread that matched its participants
		chat.getScreenLayout().findViewById(R.id.im_message_screen_ibBack).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Passes once every live ParticipantMatcher thread is one that existed before the chat
		// opened. A thread started for this chat that is still running keeps it false until the
		// 5000 ms limit.
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return earlier.containsAll(matcherThreads()); }
		}));
	}

	/**
	 * Collects the live threads whose names start with the ParticipantMatcher prefix, taken from
	 * the key set of getAllStackTraces.
	 */
	private static Set<Thread> matcherThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("ParticipantMatcher"))
				threads.add(thread);
		return threads;
	}

	/** Opens Alice's conversation with Bob from the IM tab. */
	private static BaseScreen openAlicesChat(MainActivity aMain) throws Exception {
		ListView sessions = sessionsAfterAnIm(aMain);
		// Mirrors the choice in the first test: the row whose account is alice, so the chat is
		// with bob.
		int toBob = ((ImSession) sessions.getAdapter().getItem(0)).getAccountId().equals("alice") ? 0 : 1;
		sessions.performItemClick(sessions.getAdapter().getView(toBob, null, sessions), toBob, toBob);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EScreen.ImConversationScreen, details(aMain).getScreen());
		return details(aMain);
	}

	@Test
	public void theCallButtonOfAChatCallsThePartner() throws Exception {
		BaseScreen chat = openAlicesChat(openMainActivity());
		// The click is not followed by an idle, and the call count is read straight away.
		chat.getScreenLayout().findViewById(R.id.im_conversation_screen_call).performClick();
		assertEquals(1, Controllers.get().phone.getCallCount());
		// The single call's remote user starts with bob, the partner of the open chat.
		assertTrue(Controllers.get().phone.getCallListCopy().get(0).getRemoteUser().startsWith("bob"));
	}

	@Test
	public void spokenTextGoesIntoTheMessageField() throws Exception {
		// Voice input is switched on, and a fake activity is registered for the speech action so
		// the package manager resolves that intent.
		Controllers.get().settings.set(ESetting.FeatureVoiceInput, true);
		Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "test.speech";
		recogniser.activityInfo.name = "Recogniser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(speech, recogniser);
		MainActivity main = openMainActivity();
		BaseScreen chat = openAlicesChat(main);
		chat.getScreenLayout().findViewById(R.id.im_message_screen_ibVoiceInput).performClick();
		// Reads back the intent that the voice button started for a result.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// The result carries a single recognised phrase.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("see you soon")));
		// Delivers the result to the activity as if the recogniser had finished with RESULT_OK.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, heard);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("see you soon", ((EditText) chat.getScreenLayout().findViewById(R.id.im_message_screen_etMessage)).getText().toString());
	}

	@Test
	public void aConversationDeletedFromTheListLeavesIt() throws Exception {
		MainActivity main = openMainActivity();
		ListView sessions = sessionsAfterAnIm(main);
		// The context menu is built by calling the adapter directly for position 0, instead of a
		// long press.
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		((ImListAdapter) sessions.getAdapter()).onCreateContextMenu(menu, sessions, new AdapterView.AdapterContextMenuInfo(sessions, 0, 0));
		MenuItem delete = null;
		// The delete item is found by its localised title, so the test does not depend on item
		// order or ids.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(main.getString(R.string.tDeleteImSession)))
				delete = menu.getItem(i);
		assertNotNull(delete);
		// Fires the delete item as though the user had chosen it.
		menu.performItemAction(delete, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Both the adapter and the IM controller drop from two sessions to one.
		assertEquals(1, sessions.getAdapter().getCount());
		assertEquals(1, Controllers.get().im.getAllSessions().size());
	}

	@Test
	public void aCannedMessageGoesIntoTheMessageField() throws Exception {
		MainActivity main = openMainActivity();
		ListView sessions = sessionsAfterAnIm(main);
		// Opens row 0, whichever end it is, because only the conversation screen matters here.
		sessions.performItemClick(sessions.getAdapter().getView(0, null, sessions), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The canned messages option goes through the activity's options handler while the chat is
		// shown.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.miCannedMessages));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog canned = ShadowDialog.getLatestDialog();
		// The dialog lays its messages out as children of a LinearLayout, so the first child is
		// the first canned text.
		LinearLayout messages = (LinearLayout) canned.findViewById(R.id.canned_im_actions_lvMessages);
		messages.getChildAt(0).performClick();
		EditText text = (EditText) details(main).getScreenLayout().findViewById(R.id.im_message_screen_etMessage);
		// Choosing a canned text fills the message field with it rather than sending it.
		assertEquals(main.getString(R.string.tCannedIM1), text.getText().toString());
	}

	/**
	 * The IM tab is opened first, so the new-SMS option is picked with that tab showing.
	 */
	private static BaseScreen newSms(MainActivity aMain) {
		openImTab(aMain);
		aMain.onOptionsItemSelected(new RoboMenuItem(R.id.miImNewSms));
		shadowOf(Looper.getMainLooper()).idle();
		BaseScreen sms = details(aMain);
		assertEquals(EScreen.ImSmsScreen, sms.getScreen());
		return sms;
	}

	@Test
	public void aNewSmsTypedToANumberIsSentAndItsConversationShown() throws Exception {
		// Adds a third SIP account whose user is all digits, so a typed phone number can reach it.
		addAccount("5550002");
		MainActivity main = openMainActivity();
		BaseScreen sms = newSms(main);
		((EditText) sms.getScreenLayout().findViewById(R.id.im_sms_screen_etMessageTo)).setText("555-0002");
		((EditText) sms.getScreenLayout().findViewById(R.id.im_sms_screen_etMessage)).setText("hello by sms");
		// The typed "555-0002" has dashes, yet the message must arrive at account 5550002 from
		// alice, the sender the arrival check expects.
		sms.getScreenLayout().findViewById(R.id.im_sms_screen_ibSend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A sent SMS replaces the editor with its conversation.
		assertEquals(EScreen.ImConversationScreen, details(main).getScreen());
		assertTrue(arrives("5550002", "alice", InstantMessage.EInstantMessageType.Incoming, "hello by sms"));
	}

	@Test
	public void anSmsToARecipientWithoutDigitsIsRefused() throws Exception {
		MainActivity main = openMainActivity();
		BaseScreen sms = newSms(main);
		((EditText) sms.getScreenLayout().findViewById(R.id.im_sms_screen_etMessageTo)).setText("bob");
		((EditText) sms.getScreenLayout().findViewById(R.id.im_sms_screen_etMessage)).setText("hello");
		// No idle follows, and the refusal is checked straight after the click.
		sms.getScreenLayout().findViewById(R.id.im_sms_screen_ibSend).performClick();
		// A recipient with no digits keeps the SMS editor open, shows a dialog and creates no
		// session.
		assertEquals(EScreen.ImSmsScreen, details(main).getScreen());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Controllers.get().im.getAllSessions().isEmpty());
	}

	@Test
	public void theStatusChosenIsPublishedAndKept() throws Exception {
		MainActivity main = openMainActivity();
		openImTab(main);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.miImMyStatus));
		shadowOf(Looper.getMainLooper()).idle();
		BaseScreen status = details(main);
		assertEquals(EScreen.ImStatusChangeScreen, status.getScreen());
		ListView statuses = (ListView) status.getScreenLayout().findViewById(R.id.im_status_change_screen_lvStatus);
		// Finds busy by comparing each list item with busy's display string and checks that row.
		for (int i = 0; i < statuses.getAdapter().getCount(); i++)
			if (statuses.getAdapter().getItem(i).equals(EPresenceStatus.eBusy.getString()))
				statuses.setItemChecked(i, true);
		((EditText) status.getScreenLayout().findViewById(R.id.im_status_change_screen_etNote)).setText("in a meeting");
		status.getScreenLayout().findViewById(R.id.im_status_change_screen_btnSave).performClick();
		// Saving publishes the status through the presence controller and does not wait for any
		// polling.
		assertEquals(EPresenceStatus.eBusy, Controllers.get().presence.getPresence().getStatus());
		// The stored value is the status ordinal, a "#!#!#" separator and the note with spaces as
		// '+'. "in a meeting" is stored as in+a+meeting.
		assertEquals(EPresenceStatus.eBusy.ordinal() + "#!#!#in+a+meeting", Controllers.get().settings.getStr(ESetting.ImPresenceData));
	}

	@Test
	public void theVCardScreenShowsTheBuddysCard() throws Exception {
		MainActivity main = openMainActivity();
		// The buddy and its card are built locally and handed to the UI controller for display,
		// with no account involved.
		XmppBuddy buddy = new XmppBuddy();
		buddy.setImAddress("carol@example.test");
		VCard card = new VCard();
		card.setFormattedName("Carol Example");
		card.insertPhoneNumber(VCard.EPhoneType.Cell, "5550003", true);
		buddy.setVCard(card);
		main.getUIController().getBuddyUICBase().getUICtrlEvents().setBuddyForDisplay(buddy);
		// The vCard screen is shown directly, without going through navigation.
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImVCardScreen);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup screen = details(main).getScreenLayout();
		assertEquals("Carol Example", ((TextView) screen.findViewById(R.id.im_vcard_screen_tvName)).getText().toString());
		TextView phone = (TextView) ((LinearLayout) screen.findViewById(R.id.im_vcard_screen_llPhones)).getChildAt(0);
		// Checked with endsWith, as the phone row's text may carry more before the number.
		assertTrue(phone.getText().toString().endsWith("5550003"));
	}

	/** Opens the account's chat with the address, as the buddy list's "Send IM" does. */
	private static BaseScreen openChat(MainActivity aMain, String aAccount, String aAddress) {
		// Uses the UI controller's IM events, the same path the buddy list's "Send IM" takes.
		ImSession session = aMain.getUIController().getImUICBase().getUICtrlEvents().startImSession(aAccount, aAddress, ImSession.ESessionType.eIM);
		// The conversation screen is shown after this call, so it opens on this session.
		aMain.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
		aMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EScreen.ImConversationScreen, details(aMain).getScreen());
		return details(aMain);
	}

	/**
	 * Types the text, clicks send and idles so the chat's list reflects the send before it is
	 * read.
	 */
	private static void send(BaseScreen aChat, String aText) {
		((EditText) aChat.getScreenLayout().findViewById(R.id.im_message_screen_etMessage)).setText(aText);
		aChat.getScreenLayout().findViewById(R.id.im_message_screen_ibSendMessage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the messages that the chat on screen shows, without its time stamps. */
	private static List<String> shown(BaseScreen aChat) {
		// Reads the chat's RecyclerView adapter rather than its laid-out children.
		RecyclerView list = (RecyclerView) aChat.getScreenLayout().findViewById(R.id.im_message_screen_recycler_view);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// Rows whose view type equals the TimeStamp ordinal are time-stamp rows and are
			// skipped.
			if (list.getAdapter().getItemViewType(i) == InstantMessage.EInstantMessageType.TimeStamp.ordinal())
				continue;
			// A fresh holder is created and bound for each position, so rows that are not laid out
			// under Robolectric are read too.
			RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
			list.getAdapter().bindViewHolder(holder, i);
			texts.add(((TextView) holder.itemView.findViewById(R.id.im_message_item_message_text)).getText().toString());
		}
		return texts;
	}

	@Test
	public void anXmppChatDeliversItsMessagesAndSendsNoEmptyOne() throws Exception {
		// XMPP accounts for users alice and bob, added beside their SIP accounts under different
		// account names.
		addAccount("alice-im", "alice", EAccountType.Xmpp);
		addAccount("bob-im", "bob", EAccountType.Xmpp);
		MainActivity main = openMainActivity();
		BaseScreen chat = openChat(main, "alice-im", "bob@example.test");
		// The empty send must add nothing, because both chats later show only the two non-empty
		// lines.
		send(chat, "");
		send(chat, "hi bob");
		send(chat, "lunch at noon?");
		// The last line reaching bob-im is taken as the point where both lines have been sent.
		assertTrue(arrives("bob-im", "alice", InstantMessage.EInstantMessageType.Incoming, "lunch at noon?"));
		// both ends read back what they stored
		Controllers.get().im.loadAllSessions();
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().im.getAllSessions().size() == 2; }
		}));
		List<String> lines = Arrays.asList("hi bob", "lunch at noon?");
		// The two lines must appear in send order at both ends.
		assertEquals(lines, shown(openChat(main, "bob-im", "alice@example.test")));
		assertEquals(lines, shown(openChat(main, "alice-im", "bob@example.test")));
		// After the last openChat, the last IM session is alice-im's chat with bob, and each of
		// its outgoing messages must be marked delivered.
		for (InstantMessage m : Controllers.get().im.getMessages4Session(main.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession()))
			assertTrue(m.getMessageType() != InstantMessage.EInstantMessageType.Outgoing || m.isDelivered());
	}

	/** The notifications shown, by title. */
	private static Map<String, Notification> notifications() {
		// Keyed by title. A later notification with the same title replaces an earlier one in the
		// map.
		Map<String, Notification> shown = new HashMap<String, Notification>();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads every notification posted so far through Robolectric's shadow of the manager.
		for (Notification n : shadowOf(manager).getAllNotifications())
			shown.put(n.extras.getString(Notification.EXTRA_TITLE), n);
		return shown;
	}

	@Test
	public void receivedMessagesAreNotifiedWithASoundUntilTheirChatOpens() throws Exception {
		// The tone set here must become the sound of the IM notification.
		Controllers.get().settings.set(ESetting.ImAlertTextTone, "content://settings/system/notification_sound");
		MainActivity main = openMainActivity();
		// Bob sends alice two IMs and then one SMS. The waits below cover the last message of each
		// kind.
		ImSession im = Controllers.get().im.startImSession("bob", "alice@example.test", ImSession.ESessionType.eIM);
		assertTrue(Controllers.get().im.sendMessage(new InstantMessage(im, InstantMessage.EInstantMessageType.Outgoing, "are you in?")));
		assertTrue(Controllers.get().im.sendMessage(new InstantMessage(im, InstantMessage.EInstantMessageType.Outgoing, "call me")));
		ImSession sms = Controllers.get().im.startImSession("bob", "alice@example.test", ImSession.ESessionType.eSMS);
		assertTrue(Controllers.get().im.sendMessage(new InstantMessage(sms, InstantMessage.EInstantMessageType.Outgoing, "by sms")));
		assertTrue(arrives("alice", "bob", InstantMessage.EInstantMessageType.Incoming, "by sms"));
		assertTrue(arrives("alice", "bob", InstantMessage.EInstantMessageType.Incoming, "call me"));

		// The title is formatted with the count 2, for the two unread IMs. On failure the
		// assertion message lists all titles.
		Notification ims = notifications().get(main.getString(R.string.tMultipleUnreadIm, 2));
		assertNotNull(notifications().keySet().toString(), ims);
		assertEquals("content://settings/system/notification_sound", String.valueOf(ims.sound));
		assertNotNull(notifications().get(main.getString(R.string.tSingleUnreadSms)));
		// Opening alice's chat with bob must clear the IM notification.
		openChat(main, "alice", "bob@example.test");
		assertNull(notifications().get(main.getString(R.string.tMultipleUnreadIm, 2)));
		// The SMS notification stays, because only the IM chat was opened.
		assertNotNull(notifications().get(main.getString(R.string.tSingleUnreadSms)));
	}

	@Test
	public void aSipAccountSwitchedToImAndSmsInItsEditorSendsBoth() throws Exception {
		// Carol is added with addSipAccount instead of addAccount, so the test switches IM and SMS
		// on in the editor.
		final Account carol = MainActivityTest.addSipAccount("carol");
		MainActivity main = openMainActivity();
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen);
		shadowOf(Looper.getMainLooper()).idle();
		ListView accounts = (ListView) details(main).getScreenLayout().findViewById(R.id.account_list_full_list);
		// Position 2 is taken to be carol, the third account; the next assertion checks the user
		// name.
		accounts.performItemClick(accounts.getAdapter().getView(2, null, accounts), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup editor = details(main).getScreenLayout();
		assertEquals("carol", ((EditText) editor.findViewById(R.id.account_details_user_name)).getText().toString());
		((CheckBox) editor.findViewById(R.id.account_details_im_presence)).setChecked(true);
		((CheckBox) editor.findViewById(R.id.account_details_sms)).setChecked(true);
		// Saving is asynchronous, so the poll waits until carol is registered and has SMS set.
		editor.findViewById(R.id.account_details_save).performClick();
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() { return carol.isRegistered() && carol.getBool(EAccSetting.IsSMS); }
		}));
		// Sends one message of every session type from carol. Each must reach alice before the
		// next is sent.
		for (ImSession.ESessionType type : ImSession.ESessionType.values()) {
			ImSession session = Controllers.get().im.startImSession("carol", "alice@example.test", type);
			assertTrue(Controllers.get().im.sendMessage(new InstantMessage(session, InstantMessage.EInstantMessageType.Outgoing, "from carol by " + type)));
			assertTrue(arrives("alice", "carol", InstantMessage.EInstantMessageType.Incoming, "from carol by " + type));
		}
	}

	/** An XMPP client of the user on another phone: it joins each room it is invited to, and keeps the invitation and what it hears there. */
	private List<String> clientElsewhere(final String aUser) {
		final List<String> heard = new ArrayList<String>();
		// Creates the client directly on the SDK held by PhoneHolder, outside the app's account
		// controllers.
		XmppAccount account = XmppAccountApi.get(PhoneHolder.get()).newAccount(new Xmpp.XmppAccountSettings().setUsername(aUser).setDomain("example.test"));
		// A dynamic proxy implements the handler interface, so only the two events of interest
		// need handling.
		XmppApiMultiUserChat.get(account).addHandler((XmppMultiUserChatHandler) Proxy.newProxyInstance(ImJobsTest.class.getClassLoader(),
				new Class<?>[] { XmppMultiUserChatHandler.class }, new InvocationHandler() {
			public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
				// hashCode and equals are answered by identity, so the proxy can be stored and
				// compared. Every other call returns null.
				if (aMethod.getName().equals("hashCode"))
					return System.identityHashCode(aProxy);
				if (aMethod.getName().equals("equals"))
					return aProxy == aArgs[0];
				// Handler calls pass the chat first and the event second. On an invitation the
				// client records "invited by" and the sender's jid, then joins the room under its
				// user name with empty strings and no history.
				if (aArgs != null && aArgs[1] instanceof XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent) {
					XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent invitation = (XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent) aArgs[1];
					heard.add("invited by " + invitation.getJid());
					((XmppMultiUserChat) aArgs[0]).join(invitation.getRoom(), aUser, "", "", new ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem>());
				} else if (aArgs != null && aArgs[1] instanceof XmppMultiUserChatEvents.MultiUserChatNewMessageEvent) {
					// Each room message is recorded by its plain text, in arrival order.
					heard.add(((XmppMultiUserChatEvents.MultiUserChatNewMessageEvent) aArgs[1]).getPlain());
				}
				return null;
			}
		}));
		// Enabled and then tracked, so tearDown signs it out.
		account.enable();
		mElsewhere.add(account);
		return heard;
	}

	@Test
	public void carolAddedToAnXmppChatIsInvitedAndGetsTheRoomsLines() throws Exception {
		addAccount("alice-room", "alice", EAccountType.Xmpp);
		final List<String> bob = clientElsewhere("bob");
		final List<String> carol = clientElsewhere("carol");
		// Carol becomes alice-room's buddy and the test waits until the controller holds her,
		// because the add-more dialog lists buddies.
		assertTrue(Controllers.get().buddy.addNewBuddyWithName("alice-room", "carol@example.test", -1, "Carol", "", EAccountType.Xmpp));
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().buddy.getBuddy("carol@example.test", "alice-room") != null; }
		}));
		MainActivity main = openMainActivity();
		BaseScreen chat = openChat(main, "alice-room", "bob@example.test");
		send(chat, "hi bob");
		chat.getScreenLayout().findViewById(R.id.im_message_screen_ibAddMore).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView buddies = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.im_buddy_list_lvBuddies);
		// Carol is the only buddy added to alice-room, so the dialog must list just one row.
		assertEquals(1, buddies.getAdapter().getCount());
		buddies.performItemClick(buddies.getAdapter().getView(0, null, buddies), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Picking the buddy replaces the chat with a room in the details container.
		BaseScreen room = details(main);
		send(room, "welcome carol");
		// Waits until both clients hear the welcome before sending more, so the later order check
		// is not racing the joins.
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return carol.contains("welcome carol") && bob.contains("welcome carol"); }
		}));
		send(room, "first point");
		// Bob's client also gets an invitation, so turning the chat into a room invites the
		// existing partner as well as carol. "hi bob" went before the room existed, and neither
		// client records it.
		final List<String> lines = Arrays.asList("invited by alice@example.test", "welcome carol", "first point");
		assertTrue(bob + " " + carol, pump(5000, new Callable<Boolean>() {
			public Boolean call() { return bob.equals(lines) && carol.equals(lines); }
		}));
	}
}
