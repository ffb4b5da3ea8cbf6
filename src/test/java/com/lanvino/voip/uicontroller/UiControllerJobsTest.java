/*
 * Robolectric tests that build the controller and UI controller as the service does and run
 * screen-level jobs through the UI sub-controllers: settings group observers, GUI visibility,
 * account creation and registration, call log missed calls, and instant messages between two local
 * accounts. setUp clears the call log helper singleton before building the controller, and
 * tearDown closes the UI controller, shuts the controller down and drains the main looper. The
 * observer fields record what they hear into lists that the assertions read. addSipAccount is the
 * shared path for tests that need a registered SIP account.
 */
package com.lanvino.voip.uicontroller;

import static com.lanvino.voip.ui.MainActivityTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.commlog.db.CallLogDBHelper;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.GuiKeyMap;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.good.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** The jobs that the screens run through the UI controllers, built as the service builds them. */
@RunWith(RobolectricTestRunner.class)
public class UiControllerJobsTest {

    private Controller mController;
    private UIController mUiController;
    /**
     * JUnit builds a new instance for each test method, so these lists start empty in every test.
     */
    private final List<Set<ESetting>> mSettingsHeard = new ArrayList<Set<ESetting>>();
    private final List<EAccountStatus> mStatusHeard = new ArrayList<EAccountStatus>();
    private final List<InstantMessage> mMessagesHeard = new ArrayList<InstantMessage>();

    private final ISettingsUiObserver mSettingsObserver = new ISettingsUiObserver() {
        public void onSettingsChanged(Set<ESetting> aChanged) { mSettingsHeard.add(aChanged); }
    };
    private final IAccountsUiCtrlObserver mAccountsObserver = new IAccountsUiCtrlObserver() {
        // Records the status the account has at the moment of the callback, so a list of
        // transitions builds up.
        public void onAccountStatusChanged(Account aAccount) { mStatusHeard.add(aAccount.getAccountStatus()); }
        public void onPrimaryAccountChanged(Account aAccount) {}
        public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {}
        public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {}
    };
    private final IImUICtrlObserver mImObserver = new IImUICtrlObserver() {
        public void onImSessionListChanged() {}
        public void onUserTyping(ImSession aSession) {}
        public void onMessageReceived(InstantMessage aMessage) { mMessagesHeard.add(aMessage); }
        public void onMessageQueued(InstantMessage aMessage) {}
        public void onMessageDeliveryFailed(InstantMessage aMessage) {}
        public void onMUCRoomActivated(ImSession aSession) {}
        public void onUnreadMessageNumberUpdated(int aTotal) {}
        public void onImSyncLoadingComplete() {}
        public void onAccountChangedDeletedOrAdded() {}
        public void onImUIShutdown() {}
    };

    @Before
    public void setUp() throws Exception {
        // the call log helper is a process-wide singleton: open this application's database
        java.lang.reflect.Field callLog = CallLogDBHelper.class.getDeclaredField("sInstance");
        callLog.setAccessible(true);
        callLog.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        Threading.Initialize(app);
        UtilsController.init(app, true);
        // as BriaVoipService.onCreate
        LocalString.setContext(app);
        mController = new Controller(app);
        CallManager.setController(mController);
        GuiKeyMap keys = new GuiKeyMap(app);
        ClientConfig.get().setGuiKeyMap(keys);
        // ClientConfig hands the keys to the settings of the first controller of the process only
        Controllers.get().settings.initializeGuiKeys(keys);
        mUiController = new UIController(mController);
    }

    @After
    public void tearDown() {
        mUiController.close();
        mController.shutDown();
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Creates the account disabled so creation alone does not register, then enables it and waits
     * up to 10000 in pump until it is registered. pump's result is ignored here, so the account is
     * returned even on timeout and callers check isRegistered themselves.
     */
    private Account addSipAccount(String aUser) throws Exception {
        IAccountsUiCtrlActions accounts = mUiController.getAccountsUICBase().getUICtrlEvents();
        AccTemplate template = new AccTemplate(aUser, EAccountType.Sip, EAccTemplateType.Generic);
        template.set(EAccSetting.AccountName, aUser);
        template.set(EAccSetting.UserName, aUser);
        // All accounts share the domain example.test, which the IM test relies on to find both of
        // them.
        template.set(EAccSetting.Domain, "example.test");
        template.set(EAccSetting.IsIMPresence, true);
        template.set(EAccSetting.Enabled, false);
        assertEquals(EAccountResult.Success, accounts.createAccount(template));
        // The new account's id is read from the result details of the Success constant right after
        // createAccount returns.
        final Account account = accounts.getAccount((String) EAccountResult.Success.getResultDetails());
        accounts.enableAccount(account);
        pump(10000, new Callable<Boolean>() {
            public Boolean call() { return account.isRegistered(); }
        });
        return account;
    }

    @Test
    public void aSettingChangeReachesOnlyTheObserversOfItsGroup() {
        ISettingsUiCtrlActions settings = mUiController.getSettingsUICBase().getUICtrlEvents();
        // The observer is attached for the CallSettings group only.
        settings.attachObserver(mSettingsObserver, ESettingGroup.CallSettings);

        // Each setting is toggled from its current value so a real change happens whatever the
        // start value. VerboseLogging is expected to reach no CallSettings observer, while Vibrate
        // arrives alone in one set.
        settings.set(ESetting.VerboseLogging, !settings.getBool(ESetting.VerboseLogging));
        assertTrue(mSettingsHeard.toString(), mSettingsHeard.isEmpty());

        settings.set(ESetting.Vibrate, !settings.getBool(ESetting.Vibrate));
        assertEquals(Collections.singleton(ESetting.Vibrate), mSettingsHeard.get(0));
    }

    @Test
    public void aGuiElementHiddenFromTheSettingsIsHiddenForEveryScreen() {
        ISettingsUiCtrlActions settings = mUiController.getSettingsUICBase().getUICtrlEvents();
        IGuiKey addAccount = settings.getGuiKeyMap().getGuiKey(R.string.AddAccountButton_GuiKey);
        // The add-account key starts Enabled.
        assertEquals(EGuiVisibility.Enabled, settings.getGuiVisibility(addAccount));

        settings.setGuiVisibilities(Collections.singletonMap(addAccount, EGuiVisibility.Hidden));
        // Hiding the key through the settings controller changes the process-wide visibility in
        // ClientConfig. The "Accounts" key stays Enabled, so the change is per key.
        assertEquals(EGuiVisibility.Hidden, ClientConfig.get().getGuiVisibility(addAccount));
        assertEquals(EGuiVisibility.Enabled, settings.getGuiVisibility(settings.getGuiKeyMap().getGuiKeyByName("Accounts")));
    }

    @Test
    public void anAccountAddedAndEnabledOnTheAccountsScreenRegistersAndCanCall() throws Exception {
        // Attached before the account is added so the Registered status change is heard.
        mUiController.getAccountsUICBase().getObservable().attachObserver(mAccountsObserver);
        Account alice = addSipAccount("alice");
        IAccountsUiCtrlActions accounts = mUiController.getAccountsUICBase().getUICtrlEvents();
        assertTrue(mStatusHeard.toString(), mStatusHeard.contains(EAccountStatus.Registered));
        assertTrue(accounts.accountCanMakeCall(alice));
        // A single SIP account is created, and no XMPP account appears.
        assertEquals(1, accounts.getAccounts(EAccountType.Sip).size());
        assertTrue(accounts.getAccounts(EAccountType.Xmpp).isEmpty());
    }

    @Test
    public void aMissedCallIsShownCountedAndDeletedOnTheCallLogScreen() throws Exception {
        final List<Integer> missedHeard = new ArrayList<Integer>();
        ICallLogUiCtrlObserver observer = new ICallLogUiCtrlObserver() {
            public void onLogListUpdated() {}
            public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType aFilterType) {}
            public void onMissedCallListUpdated(int aCount) { missedHeard.add(aCount); }
            public void onCallLogCursorRefreshed() {}
        };
        mUiController.getLogUICBase().getObservable().attachObserver(observer);
        // as the phone controller logs a call that was not answered
        CommLog missed = new CommLog();
        missed.setTime(new Date());
        missed.setDirection(1);
        missed.setRemoteExtension("carol");
        missed.setAccountNickname("alice");
        missed.setCallFilterType(LocalCallLogController.ECallLogFilterType.MISSED);
        Controllers.get().localCommLog.createNewLog(missed);

        final ICallLogUiCtrlEvents log = mUiController.getLogUICBase().getUICtrlEvents();
        // The call log screen updates asynchronously, so the list size is polled for up to 5000
        // before its contents and missed count are read. The number shown comes from the remote
        // extension.
        assertTrue(pump(5000, new Callable<Boolean>() {
            public Boolean call() { return log.getListSize() == 1; }
        }));
        assertEquals(1, log.getMissedCallCount());
        assertEquals("carol", log.getCallLogItem(0).getNumber());

        // Deleting all entries must empty the list, zero the missed count and tell the observer a
        // count of 0.
        log.deleteAllLog();
        assertTrue(pump(5000, new Callable<Boolean>() {
            public Boolean call() { return log.getListSize() == 0; }
        }));
        assertEquals(0, log.getMissedCallCount());
        assertTrue(missedHeard.toString(), missedHeard.contains(0));
    }

    @Test
    public void anImSentFromTheConversationScreenReachesTheOtherAccountsScreen() throws Exception {
        // IM presence is switched on before the accounts are created, and both accounts carry
        // IsIMPresence.
        mUiController.getSettingsUICBase().getUICtrlEvents().set(ESetting.ImPresence, true);
        assertTrue(addSipAccount("alice").isRegistered());
        assertTrue(addSipAccount("bob").isRegistered());
        IImUICtrlEvents im = mUiController.getImUICBase().getUICtrlEvents();
        mUiController.getImUICBase().getObservable().attachObserver(mImObserver);
        // The domain is passed in mixed case, and the test expects both registered accounts to
        // match it.
        assertEquals(2, mUiController.getAccountsUICBase().getUICtrlEvents().getActiveImAccountsForDomain("EXAMPLE.test").size());

        // Opens a session from alice to bob. The check polls up to 10000 until the observer hears
        // a received message with the same text, which is bob's side of the exchange.
        ImSession session = im.startImSession("alice", "bob@example.test", ImSession.ESessionType.eIM);
        assertTrue(im.sendMessage(new InstantMessage(session, InstantMessage.EInstantMessageType.Outgoing, "hello bob")));
        assertTrue(pump(10000, new Callable<Boolean>() {
            public Boolean call() {
                for (InstantMessage m : mMessagesHeard)
                    if (m.getMessage().equals("hello bob"))
                        return true;
                return false;
            }
        }));
    }
}
