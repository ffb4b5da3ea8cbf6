/*
 * Each test builds a fresh Controller in setUp and makes SIP accounts through the Controllers
 * facade. It starts calls or messages and then polls with pump until the asynchronous result shows
 * up. tearDown shuts the controller down and drains the main looper, so nothing carries over into
 * the next test.
 */
package com.lanvino.common.controller;

import static com.lanvino.voip.ui.MainActivityTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The main jobs through the root controller, as the service builds it, over the loopback SDK. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    private Controller mController;
    /**
     * Account statuses in the order the observer heard them, across every account the test adds.
     */
    private final List<EAccountStatus> mHeard = new ArrayList<EAccountStatus>();
    private final IAccountsCtrlObserver mAccountsObserver = new IAccountsCtrlObserver() {
        public void onAccountStatusChanged(Account aAccount) { mHeard.add(aAccount.getAccountStatus()); }
        public void onPrimaryAccountChanged(Account aAccount) {}
        public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {}
        public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {}
    };

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Threading and the utilities are set up before the Controller is constructed; keep that
        // order.
        Threading.Initialize(app);
        UtilsController.init(app, true);
        // as BriaVoipService.onCreate; the stack's init loads the native libraries
        // (Utils.loadCPLibraries) and throws without them
        mController = new Controller(app);
        // CallManager keeps the controller in static state, so each test points it at the new one.
        CallManager.setController(mController);
    }

    @After
    public void tearDown() {
        mController.shutDown();
        // the stopped call manager hands its last queued feature to the main looper
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }


    private Account addSipAccount(String aUser, boolean aIm) throws Exception {
        // The observer is attached before the account exists, so every status change of the new
        // account is recorded.
        mController.getAccountsCtrl().getObservable().attachObserver(mAccountsObserver);
        AccTemplate template = new AccTemplate(aUser, EAccountType.Sip, EAccTemplateType.Generic);
        template.set(EAccSetting.AccountName, aUser);
        template.set(EAccSetting.UserName, aUser);
        template.set(EAccSetting.Domain, "example.test");
        template.set(EAccSetting.IsIMPresence, aIm);
        // The account is created disabled, so the enableAccount call below is what starts
        // registration.
        template.set(EAccSetting.Enabled, false);
        assertEquals(EAccountResult.Success, Controllers.get().accounts.createAccount(template));
        // The new account's id is read from the details of the shared Success constant, so this
        // read must come straight after createAccount.
        final Account account = Controllers.get().accounts.getAccount((String) EAccountResult.Success.getResultDetails());
        Controllers.get().accounts.enableAccount(account);
        // The wait's result is not checked here; a failed registration shows up in the callers'
        // own asserts.
        pump(10000, new Callable<Boolean>() {
            public Boolean call() { return account.isRegistered(); }
        });
        return account;
    }

    @Test
    public void anEnabledSipAccountRegisters() throws Exception {
        Account alice = addSipAccount("alice", false);
        assertEquals(EAccountStatus.Registered, alice.getAccountStatus());
        // The heard list is the failure message, so a miss shows which statuses did arrive.
        assertTrue(mHeard.toString(), mHeard.contains(EAccountStatus.Registered));
    }

    @Test
    public void aCallRingsConnectsHoldsResumesEndsAndIsLogged() throws Exception {
        Account alice = addSipAccount("alice", false);
        assertTrue(alice.isRegistered());
        final IPhoneCtrlEvents phone = Controllers.get().phone;
        // A zero return counts as a failed call.
        assertTrue(phone.call("echo@remote.test", "alice", "", CallData.ECallType.Generic) != 0);
        // the far end rings (180 while calling) before it answers
        final List<String> seen = new ArrayList<String>();
        // Each poll records the state/code pair of the single call, and only when it differs from
        // the last pair recorded. A call seen as CALLING/180 on three polls adds one entry.
        // Polling stops at CONFIRMED.
        assertTrue(pump(5000, new Callable<Boolean>() {
            public Boolean call() {
                CallData c = phone.getCallCount() == 1 ? phone.getCallListCopy().get(0) : null;
                String step = c == null ? null : c.getCallState() + "/" + c.getStatusCode();
                if (step != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(step)))
                    seen.add(step);
                return c != null && c.getCallState() == ECallStates.STATE_CONFIRMED;
            }
        }));
        // Proves the ringing step was passed through, not only the final answer.
        assertTrue(seen.toString(), seen.contains(ECallStates.STATE_CALLING + "/180"));
        final int id = phone.getCallListCopy().get(0).getCallId();

        assertTrue(phone.hold(id));
        // Hold and resume each take effect asynchronously, so each is waited for before the next
        // step.
        assertTrue(pump(10000, new Callable<Boolean>() {
            public Boolean call() { return phone.getCall(id).getOnHold(); }
        }));
        assertTrue(phone.resume(id));
        assertTrue(pump(10000, new Callable<Boolean>() {
            public Boolean call() { return !phone.getCall(id).getOnHold(); }
        }));

        assertTrue(phone.hangup(id));
        assertTrue(pump(10000, new Callable<Boolean>() {
            // Waits for the call to be gone and for a log entry to be written; either alone is not
            // enough for the checks below.
            public Boolean call() { return phone.getCallCount() == 0 && Controllers.get().localCommLog.getListSize() > 0; }
        }));
        // The call log is taken to hold this call first.
        CallLogDataObject log = Controllers.get().localCommLog.getAllCallLogs().get(0);
        assertTrue(log.getNumber(), log.getNumber().startsWith("echo"));
        assertEquals("alice", log.getAccount());
    }

    @Test
    public void anImBetweenTwoLocalAccountsIsDelivered() throws Exception {
        // IM presence is switched on before either account is created.
        Controllers.get().settings.set(ESetting.ImPresence, true);
        assertTrue(addSipAccount("alice", true).isRegistered());
        assertTrue(addSipAccount("bob", true).isRegistered());
        final IImCtrlEvents im = Controllers.get().im;
        // The session starts on alice's account with bob's address.
        ImSession session = im.startImSession("alice", "bob@example.test", ImSession.ESessionType.eIM);
        assertTrue(im.sendMessage(new InstantMessage(session, InstantMessage.EInstantMessageType.Outgoing, "hello bob")));
        assertTrue(pump(10000, new Callable<Boolean>() {
            public Boolean call() {
                for (ImSession s : im.getAllSessions()) {
                    // Bob's copy of the conversation is found by his account id and a remote
                    // address beginning with alice.
                    if (s.getAccountId().equals("bob") && s.getRemoteAddress().startsWith("alice")) {
                        for (InstantMessage m : im.getMessages4Session(s)) {
                            // Only an incoming message with the exact sent text counts as
                            // delivered.
                            if (m.getMessageType() == InstantMessage.EInstantMessageType.Incoming && m.getMessage().equals("hello bob"))
                                return true;
                        }
                    }
                }
                return false;
            }
        }));
    }
}
