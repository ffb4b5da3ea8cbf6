/*
 * Runs the app's service and main screen against a loopback SDK in which locally registered
 * accounts exchange messages, and checks file transfer and chat history end to end. Accounts come
 * from addAccount and conversations are opened through the IM tab by openChat. pump waits on
 * conditions read back through messages or rows. The first two tests send files between two
 * accounts and compare the received bytes with the originals. The third fills the remote message
 * store with 22 items and checks that the chat loads them a page at a time, in time order.
 */
package com.lanvino.voip.ui.im;

import static com.lanvino.voip.ui.MainActivityTest.openMainActivity;
import static com.lanvino.voip.ui.MainActivityTest.pump;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTest;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.ContactJobsTest;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.settings.SettingsJobsTest;
import com.good.gd.R;
import com.rendator.sdk.SipRemoteSyncApi;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.pb.Remotesync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Files sent between two local RCS accounts, and older messages of a chat from the message store. */
@RunWith(RobolectricTestRunner.class)
public class ImFileAndHistoryJobsTest {

	/**
	 * Each test starts with a service running, created by the settings test helper, and tearDown
	 * stops it afterwards.
	 */
	@Before
	public void setUp() throws Exception {
		SettingsJobsTest.startService();
	}

	@After
	public void tearDown() {
		SettingsJobsTest.stopService();
	}

	/** The app started again, as with a branding that turns the feature on. */
	private void restartWith(ESetting aFeature) {
		// The setting is written before the running service is stopped and a new one created, so
		// the new service is created with the feature already on.
		Controllers.get().settings.set(aFeature, true);
		tearDown();
		Robolectric.buildService(BriaVoipService.class).create();
	}

	/** An enabled account with IM, registered with the loopback SDK. */
	private static Account addAccount(EAccountType aType, String aUser, boolean aSync) throws Exception {
		AccTemplate template = new AccTemplate(aUser, aType, EAccTemplateType.Generic);
		template.set(EAccSetting.AccountName, aUser);
		template.set(EAccSetting.UserName, aUser);
		template.set(EAccSetting.Domain, "example.test");
		template.set(EAccSetting.IsIMPresence, true);
		template.set(EAccSetting.RemoteSyncEnabled, aSync);
		return MainActivityTest.register(template);
	}

	private static List<InstantMessage> messages(String aAccount, String aRemoteUser, InstantMessage.EInstantMessageType aType) {
		List<InstantMessage> found = new ArrayList<InstantMessage>();
		for (ImSession s : Controllers.get().im.getAllSessions())
			if (s.getAccountId().equals(aAccount) && s.getRemoteAddress().startsWith(aRemoteUser))
				for (InstantMessage m : Controllers.get().im.getMessages4Session(s))
					if (m.getMessageType() == aType)
						found.add(m);
		return found;
	}

	private static BaseScreen details(MainActivity aMain) {
		return aMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	/** Opens the IM tab and there the conversation of the account. */
	private static BaseScreen openChat(MainActivity aMain, String aAccount, String aRemoteUser) {
		// When a conversation is already open, back returns to the session list first, because the
		// lookup below reads that list.
		if (details(aMain).getScreen() == EScreen.ImConversationScreen) {
			details(aMain).getScreenLayout().findViewById(R.id.im_message_screen_ibBack).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		((android.view.ViewGroup) aMain.findViewById(R.id.navigation_screen_tabs)).getChildAt(ENavigation.Im.ordinal()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView sessions = (ListView) details(aMain).getScreenLayout().findViewById(R.id.im_list_screen_lvSessions);
		// The list gets a fixed 360 by 640 size so that the adapter can build the row view the
		// click needs.
		sessions.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		sessions.layout(0, 0, 360, 640);
		// Every session of the account whose remote address starts with aRemoteUser is clicked.
		// The assertion then requires the details pane to show a conversation.
		for (int i = 0; i < sessions.getAdapter().getCount(); i++) {
			ImSession session = (ImSession) sessions.getAdapter().getItem(i);
			if (session.getAccountId().equals(aAccount) && session.getRemoteAddress().startsWith(aRemoteUser)) {
				sessions.performItemClick(sessions.getAdapter().getView(i, null, sessions), i, i);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		assertEquals(EScreen.ImConversationScreen, details(aMain).getScreen());
		return details(aMain);
	}

	/** The chat's "More" menu item, and in its dialog the file share entry. */
	private static View fileShare(MainActivity aMain) {
		// The options menu is built fresh on a RoboMenu through the activity's own prepare step,
		// so it holds the items the current chat offers. The More item is found by its title; if
		// titles repeat, the last match wins.
		Menu menu = new RoboMenu(aMain);
		aMain.onPrepareOptionsMenu(menu);
		MenuItem more = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(aMain.getString(R.string.tMore)))
				more = menu.getItem(i);
		aMain.onOptionsItemSelected(more);
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog opened by More is the latest one. The share entry is taken from it and the
		// dialog dismissed, so each call opens a new dialog; the returned view's visibility can
		// still be read.
		Dialog options = ShadowDialog.getLatestDialog();
		View share = options.findViewById(R.id.im_msgscr_opt_layoutFileShare);
		options.dismiss();
		return share;
	}

	/** The texts of the chat's rows, laid out; the previews shown go to aPreviews. */
	private static List<String> rows(BaseScreen aChat, List<Bitmap> aPreviews) {
		// A height of 8000 lets every row of these short chats be laid out at once, so each
		// position has a view holder.
		RecyclerView list = (RecyclerView) aChat.getScreenLayout().findViewById(R.id.im_message_screen_recycler_view);
		list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 360, 8000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			rows.add(((TextView) row.findViewById(R.id.im_message_item_message_text)).getText().toString());
			ImageView preview = (ImageView) row.findViewById(R.id.im_message_item_preview);
			// Only rows whose preview holds a bitmap are counted.
			if (preview != null && ((BitmapDrawable) preview.getDrawable()).getBitmap() != null)
				aPreviews.add(((BitmapDrawable) preview.getDrawable()).getBitmap());
		}
		return rows;
	}

	@Test
	public void aliceSendsBobAPictureAndATextFileThatArriveWholeInBothChats() throws Exception {
		restartWith(ESetting.FeatureRCS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// bob's is the RCS account (the primary one): it answers the capability exchange
		addAccount(EAccountType.Sip, "bob", false);
		addAccount(EAccountType.Sip, "alice", false);
		// Alice greets both bob and carol. Only bob has an account here, so the wait below expects
		// a single incoming message at bob.
		for (String to : new String[] { "bob@example.test", "carol@example.test" }) {
			ImSession session = Controllers.get().im.startImSession("alice", to, ImSession.ESessionType.eIM);
			Controllers.get().im.sendMessage(new InstantMessage(session, InstantMessage.EInstantMessageType.Outgoing, "hello"));
		}
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return messages("bob", "alice", InstantMessage.EInstantMessageType.Incoming).size() == 1; }
		}));

		// The files to send are a 40 by 30 black PNG and a two-line text file, both in the app's
		// files directory.
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File picture = new File(dir, "beach.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		File text = new File(dir, "notes.txt");
		Files.write(text.toPath(), "meeting at noon\nroom 4\n".getBytes("UTF-8"));

		// bob and carol are contacts of the address book, and alice's buddies
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The test address book provider serves the contacts. Raw contact ids 1 and 2 are bob and
		// carol, and insertExtension ties each id to a user on example.test under alice.
		Robolectric.setupContentProvider(ContactJobsTest.AddressBook.class, ContactsContract.AUTHORITY);
		String[] buddies = { "bob", "carol" };
		for (int id = 1; id <= buddies.length; id++) {
			ContentValues name = new ContentValues();
			name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
			name.put(StructuredName.GIVEN_NAME, buddies[id - 1]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
			ContactsDB.get().insertExtension(id, buddies[id - 1], "example.test", "alice");
		}
		MainActivity main = openMainActivity();
		// the IM list asks the buddies' capabilities (carol is no RCS user); the answers come soon
		openChat(main, "alice", "carol");
		// Bob's capabilities must include file transfer before the share entry can appear in his
		// chat.
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().rcsCapability.checkRcsCapability("bob@example.test", null, ERcsCapability.FileTransfer); }
		}));

		// Carol's chat is the one open, and she gives no RCS answer, so the share entry stays
		// hidden.
		assertEquals(View.GONE, fileShare(main).getVisibility());
		BaseScreen chat = openChat(main, "alice", "bob");
		for (File file : new File[] { picture, text }) {
			View share = fileShare(main);
			assertEquals(View.VISIBLE, share.getVisibility());
			// Each click starts a picker for a result with request code 221. Answering it with the
			// file's URI makes the chat send that file.
			share.performClick();
			ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(221, picker.requestCode);
			shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Both files must arrive at bob as incoming file transfers. Each is matched to its
		// original by file name and compared byte by byte.
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return messages("bob", "alice", InstantMessage.EInstantMessageType.IncomingFileTransfer).size() == 2; }
		}));
		for (InstantMessage received : messages("bob", "alice", InstantMessage.EInstantMessageType.IncomingFileTransfer)) {
			File original = received.getFileName().equals("beach.png") ? picture : text;
			assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(new File(received.getFilePath()).toPath()));
		}

		// the chats refresh a moment after a change
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<Bitmap> previews = new ArrayList<Bitmap>();
		assertTrue(rows(chat, previews).containsAll(Arrays.asList("hello", "beach.png", "notes.txt")));
		// Exactly one row in alice's chat shows a preview.
		assertEquals(1, previews.size());
		previews.clear();
		// Opening bob's chat goes through openChat's back step, since alice's chat is still open.
		assertTrue(rows(openChat(main, "bob", "alice"), previews).containsAll(Arrays.asList("hello", "beach.png", "notes.txt")));
		assertEquals(1, previews.size());
	}

	@Test
	public void twoFilesOfTheSameNameArriveAsTwoFiles() throws Exception {
		restartWith(ESetting.FeatureRCS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addAccount(EAccountType.Sip, "bob", false);
		addAccount(EAccountType.Sip, "alice", false);
		ImSession session = Controllers.get().im.startImSession("alice", "bob@example.test", ImSession.ESessionType.eIM);
		for (final String text : new String[] { "first", "second" }) {
			// Both files are named notes.txt but sit in directories named first and second, and
			// each holds its directory's name as text.
			File file = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), text), "notes.txt");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.getBytes("UTF-8"));
			Controllers.get().fileTransfer.sendFile(session, Uri.fromFile(file));
			// The first send must arrive before the second is sent, so the second lands after a
			// notes.txt has already been received. The expected count is 1 for "first" and 2 for
			// "second".
			assertTrue(pump(5000, new Callable<Boolean>() {
				public Boolean call() { return messages("bob", "alice", InstantMessage.EInstantMessageType.IncomingFileTransfer).size() == (text.equals("first") ? 1 : 2); }
			}));
		}
		List<String> received = new ArrayList<String>();
		for (InstantMessage message : messages("bob", "alice", InstantMessage.EInstantMessageType.IncomingFileTransfer))
			received.add(new String(Files.readAllBytes(new File(message.getFilePath()).toPath()), "UTF-8"));
		// Both contents read back from the received paths, so the second file did not overwrite
		// the first.
		assertTrue(received.containsAll(Arrays.asList("first", "second")));
	}

	@Test
	public void pullingAtTheTopOfAChatBringsInItsOlderMessagesFromTheStore() throws Exception {
		// Remote sync is switched on in the running service's settings before the account is
		// added.
		Controllers.get().settings.set(ESetting.FeatureRemoteSync, true);
		addAccount(EAccountType.Xmpp, "alice", true);
		// another device of alice's has had 22 messages with bob, which the store holds
		List<Remotesync.SyncItem> history = new ArrayList<Remotesync.SyncItem>();
		// Item i is stamped start + i minutes, where start is one hour ago. Message 1 is 59
		// minutes old and message 22 is 38 minutes old. Even-numbered items are incoming, and all
		// are marked read.
		long start = System.currentTimeMillis() - 3600000;
		for (int i = 1; i <= 22; i++)
			history.add(new Remotesync.SyncItem().setClientId("other-" + i).setConversation("bob@example.test").setContent("message " + i)
					.setIncoming(i % 2 == 0).setTime(start + i * 60000).setRead(true));
		// The store is filled through the SDK's remote sync API under alice's address. The wait
		// then requires the controller to be logged in to the store.
		SipRemoteSyncApi.get(SipPhoneAndroid.create(RuntimeEnvironment.getApplication())).syncItems("alice@example.test", history);
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().remoteSync.isLoggedIn(); }
		}));

		// the chat opens at the newest page of them
		MainActivity main = openMainActivity();
		// The conversation is shown directly instead of through the IM list: the session is made
		// the last one, and the details pane is switched to the conversation screen.
		main.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(Controllers.get().im.startImSession("alice", "bob@example.test", ImSession.ESessionType.eIM));
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
		final BaseScreen chat = details(main);
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return rows(chat, null).contains("message 22"); }
		}));
		// Message 3 is shown but message 2 is not, so the first page ends at message 3 and
		// messages 1 and 2 remain.
		assertTrue(rows(chat, null).contains("message 3"));
		assertFalse(rows(chat, null).contains("message 2"));

		// the user pulls the list down at its top: the layout hands the pull to the chat's listener
		SwipeRefreshLayout pull = (SwipeRefreshLayout) chat.getScreenLayout().findViewById(R.id.im_message_screen_swipe_refresh_layout);
		// The layout keeps its refresh listener in the private field mListener. It is read by
		// reflection and called the way a pull would call it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
		// The refresh brings in the older messages, and the wait ends once message 1 is shown.
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return rows(chat, null).contains("message 1"); }
		}));
		List<String> rows = rows(chat, null);
		// All 21 adjacent pairs must be in order, so the rows run from oldest to newest. The rows'
		// text serves as the failure message.
		for (int i = 1; i < 22; i++)
			assertTrue(rows.toString(), rows.indexOf("message " + i) < rows.indexOf("message " + (i + 1)));
	}
}
