/*
 * Drives the login screen under Robolectric against a JDK HTTP server on a free loopback port.
 * setUp starts the server with a /login handler and creates a Host process. Each test launches the
 * host, turns on the FeatureX setting, passes the first start, fills the login fields and clicks
 * the login button. tearDown ends the host and then stops the server. The handler reports success
 * only when the request body holds both erin and pass2. The two tests that send those credentials
 * expect the main screen, while the blank-name test expects the login screen to stay with its
 * error text.
 */
package com.lanvino.voip.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.good.gd.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.start.Host;
import com.lanvino.voip.ui.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/** The Feature-X login screen against a provisioning server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class LoginActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Host mHost;
    /**
     * Shared by setUp, which starts it, the tests, which read its port into the login URL, and
     * tearDown, which stops it.
     */
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back through
        // getAddress().getPort(); a backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/login", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the whole request body before answering; read returns -1 at end of
                // stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                // A plain substring test on the raw body, so field order and encoding around the
                // values don't matter: username erin with password pass2 gives true, and pass2
                // replaced by anything else gives false.
                boolean known = body.toString("UTF-8").contains("erin") && body.toString("UTF-8").contains("pass2");
                // The status carries known as "true" or "false". The same account list and
                // error_text are sent either way, so only the success attribute tells the two
                // cases apart.
                byte[] answer = ("<cpc_mobile version=\"1.0\"><login_response><status success=\"" + known + "\" error_text=\"Wrong password\"/>"
                        + "</login_response><core_data_list><account_list><account protocol=\"sip\">"
                        + "<data name=\"accountName\" value=\"erin\"/><data name=\"username\" value=\"erin\"/>"
                        + "<data name=\"domain\" value=\"example.test\"/></account></account_list></core_data_list></cpc_mobile>").getBytes("UTF-8");
                // The exact body length is declared, so all of answer must be written before the
                // stream is closed.
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        mServer.start();
        // Created only after the server is running; tearDown ends it before the server stops.
        mHost = Host.newProcess();
    }

    @After
    public void tearDown() {
        // The finally stops the server and frees its port even when ending the host throws.
        try {
            mHost.end();
        } finally {
            mServer.stop(0);
        }
    }

    @Test
    public void featureXLoginLeadsFromTheLoginScreenToTheMainScreen() throws Exception {
        // FeatureX is set after launch and before passFirstStart, so the setting is in place when
        // the first start is passed.
        mHost.launch();
        // a Feature-X build
        Controllers.get().settings.set(ESetting.FeatureX, true);
        mHost.passFirstStart();
        Activity login = mHost.top();
        // The message shows the activity actually on top, or "null", when it isn't the login
        // screen.
        assertTrue(String.valueOf(login), login instanceof LoginActivity);

        ((EditText) login.findViewById(R.id.fragment_login_username)).setText("erin");
        ((EditText) login.findViewById(R.id.fragment_login_password)).setText("pass2");
        ((EditText) login.findViewById(R.id.fragment_login_url)).setText("http://127.0.0.1:" + mServer.getAddress().getPort() + "/login");
        // The URL is built from the live port, so the login request reaches this test's own
        // server.
        login.findViewById(R.id.fragment_login_login).performClick();

        // The condition is checked through settleUntil on the host. On failure, the message names
        // whatever activity is on top.
        assertTrue(String.valueOf(mHost.top()), mHost.settleUntil(new Callable<Boolean>() {
            public Boolean call() { return mHost.top() instanceof MainActivity; }
        }));
        assertEquals(EProvisioningLoginState.LoggedIn, Controllers.get().provisioning.getLoginState());
    }

    /**
     * Same credentials as the first test, with login text masking also on. Reaching the main
     * screen shows the server still found erin and pass2 in the body, so masking didn't alter what
     * was sent.
     */
    @Test
    public void maskedLoginTextIsSentAsTyped() throws Exception {
        mHost.launch();
        Controllers.get().settings.set(ESetting.FeatureX, true);
        Controllers.get().settings.set(ESetting.FeatureLoginTextMasking, true);
        mHost.passFirstStart();
        Activity login = mHost.top();

        EditText username = (EditText) login.findViewById(R.id.fragment_login_username);
        EditText password = (EditText) login.findViewById(R.id.fragment_login_password);
        EditText url = (EditText) login.findViewById(R.id.fragment_login_url);
        // Each field is focused before its text is set, as when a user moves from field to field
        // and types.
        username.requestFocus();
        username.setText("erin");
        password.requestFocus();
        password.setText("pass2");
        url.requestFocus();
        url.setText("http://127.0.0.1:" + mServer.getAddress().getPort() + "/login");
        login.findViewById(R.id.fragment_login_login).performClick();

        assertTrue(String.valueOf(mHost.top()), mHost.settleUntil(new Callable<Boolean>() {
            public Boolean call() { return mHost.top() instanceof MainActivity; }
        }));
    }

    /**
     * Three spaces as the name and no URL typed; the check runs straight after the click, with no
     * settling.
     */
    @Test
    public void aBlankUserNameIsRefusedWithItsMessage() throws Exception {
        mHost.launch();
        Controllers.get().settings.set(ESetting.FeatureX, true);
        mHost.passFirstStart();
        Activity login = mHost.top();

        ((EditText) login.findViewById(R.id.fragment_login_username)).setText("   ");
        ((EditText) login.findViewById(R.id.fragment_login_password)).setText("pass2");
        login.findViewById(R.id.fragment_login_login).performClick();

        // The error view must hold exactly the tPleaseEnterYourName text, and the next line
        // requires the login screen still on top.
        assertEquals(login.getString(R.string.tPleaseEnterYourName), ((TextView) login.findViewById(R.id.fragment_login_error)).getText().toString());
        assertTrue(mHost.top() instanceof LoginActivity);
    }
}
