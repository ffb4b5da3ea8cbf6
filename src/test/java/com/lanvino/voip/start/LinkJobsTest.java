/*
 * Checks that tel: and sip: intents sent from outside the app either fill the dialer or place a
 * call. setUp creates a new Host, launches the launcher activity and goes through the first-start
 * prompts. tearDown hangs up any call and waits for the call count to reach zero before ending the
 * host. open() starts an activity from the application context and declines the call heads prompt
 * that follows. The call-action tests use Host.broadcast, so a receiver whose manifest filter also
 * matches the sip: data gets the intent.
 */
package com.lanvino.voip.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.good.gd.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.ui.MainActivityTest;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/** Calls from links and other apps' intents, sent to the app as a user's other apps send them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class LinkJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Host mHost;

    @Before
    public void setUp() throws Exception {
        mHost = Host.newProcess();
        mHost.launch();
        mHost.passFirstStart();
    }

    @After
    public void tearDown() throws Exception {
        // a call placed ends before the app does
        Controllers.get().phone.hangupAll();
        // The wait result is not checked; after at most 10 s the host is ended either way.
        mHost.settleUntil(new Callable<Boolean>() {
            public Boolean call() { return Controllers.get().phone.getCallCount() == 0; }
        });
        mHost.end();
    }

    private void open(String aAction, String aUri) {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, as it
        // does for other apps.
        mApp.startActivity(new Intent(aAction, Uri.parse(aUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        mHost.settle();
        // the splash screen asks for call heads again, declined as at the first start
        mHost.press(mApp.getString(android.R.string.cancel));
    }

    @Test
    public void aLinkWithoutDialFillsTheDialerOfTheOpenApp() {
        // The activity is taken before the link arrives, so the test checks that the link fills
        // the dialer of the activity already open.
        MainActivity main = (MainActivity) mHost.top();
        open(Intent.ACTION_VIEW, "tel:555-0100");
        // The dialer's number field is in the DetailsScreen container of the screen manager.
        EditText number = (EditText) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(R.id.dialer_edit);
        assertEquals("555-0100", number.getText().toString());
    }

    @Test
    public void aCallFromAnotherAppWhileTheAppIsClosedStartsItOnTheDialer() throws Exception {
        // Ends the app from setUp and starts a new process, so no activity is open when the call
        // intent comes.
        mHost.end();
        mHost = Host.newProcess();
        open(Intent.ACTION_CALL, "tel:555-0100");
        // Here the top activity is the one the intent itself started.
        MainActivity main = (MainActivity) mHost.top();
        EditText number = (EditText) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(R.id.dialer_edit);
        assertEquals("555-0100", number.getText().toString());
    }

    @Test
    public void theCallActionOfAnotherAppPlacesTheCall() throws Exception {
        mHost.registerSipAccount("alice");
        // A call-action broadcast to a sip: number with dial=true, sent while an account is
        // registered.
        mHost.broadcast(new Intent(mApp.getPackageName() + ".action.CALL", Uri.parse("sip:5550100?dial=true")));
        assertTrue(mHost.settleUntil(new Callable<Boolean>() {
            public Boolean call() { return Controllers.get().phone.getCallCount() == 1; }
        }));
    }

    @Test
    public void theCallActionToAUserWhoseNameIsNoNumberCallsThatUser() throws Exception {
        mHost.registerSipAccount("alice");
        // The user part "bob!desk" contains "!", so it cannot be read as a number, and the call
        // must go to that user name as written.
        mHost.broadcast(new Intent(mApp.getPackageName() + ".action.CALL", Uri.parse("sip:bob!desk@example.test?dial=true")));
        assertTrue(mHost.settleUntil(new Callable<Boolean>() {
            public Boolean call() { return Controllers.get().phone.getCallCount() == 1; }
        }));
        // The remote user must keep the "!" part, so the name was not cut or changed into a
        // number.
        assertTrue(Controllers.get().phone.getCallListCopy().get(0).getRemoteUser().contains("bob!desk"));
    }

    @Test
    public void aLinkThatComesBeforeTheAccountRegistersIsCalledOnceItDoes() throws Exception {
        AccTemplate template = new AccTemplate("alice", EAccountType.Sip, EAccTemplateType.Generic);
        template.set(EAccSetting.UserName, "alice");
        template.set(EAccSetting.Domain, "example.test");
        // The account is created disabled, so it is not registered when the link arrives.
        template.set(EAccSetting.Enabled, false);
        Controllers.get().accounts.createAccount(template);
        open(Intent.ACTION_VIEW, "sip:5550100?dial=true");
        // The link is not dialed while no account is registered.
        assertEquals(0, Controllers.get().phone.getCallCount());

        // Enabling the primary account starts its registration, after which the kept link must be
        // dialed.
        Controllers.get().accounts.enableAccount(Controllers.get().accounts.getPrimaryAccount());
        // within the 5 s that the app keeps the link
        assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
            public Boolean call() { return Controllers.get().phone.getCallCount() == 1; }
        }));
        // The call placed after registration goes to the number from the link.
        assertTrue(Controllers.get().phone.getCallListCopy().get(0).getRemoteUser().contains("5550100"));
    }
}
