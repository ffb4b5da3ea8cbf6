/*
 * Tests ServiceMgtActivity against a small HTTP server on a loopback port that acts as the XSI
 * server. A GET returns XML for the service named by the last path segment, with its active flag
 * read from mActive. A PUT stores the flag from its body only when mPutAnswer is 200, and is
 * always answered with mPutAnswer. setUp starts the server, builds a Controller with one account
 * holding the user name and password, and points the account-id and XSI server settings at them.
 * Each test opens the activity, waits for its list, clicks a check box, and polls until the
 * server's state and the view agree.
 */
package com.lanvino.voip.ui.settings.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;
import com.lanvino.common.util.broadworks.xml.ShadowXml;
import com.good.gd.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/** BroadWorks services are read from and switched on the XSI server (a local one here). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class ServiceMgtActivityTest {

    /**
     * Built in setUp and shut down in tearDown.
     */
    private Controller mController;
    private HttpServer mXsi;
    /**
     * The server's service states by name; the handler thread writes the map while the test thread
     * reads it. Only DoNotDisturb is seeded, so every other service reads as inactive.
     */
    private final Map<String, Boolean> mActive = new ConcurrentHashMap<String, Boolean>();
    /**
     * The status code for PUT: 200 applies the change, and any other code leaves mActive
     * unchanged. It is volatile because the test thread writes it and the handler thread reads it.
     */
    private volatile int mPutAnswer = 200;

    @Before
    public void setUp() throws Exception {
        mActive.put("DoNotDisturb", true);
        mXsi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mXsi.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // The service is the text after the last '/', so a path ending in
                // /CallForwardingAlways gives CallForwardingAlways.
                String service = path.substring(path.lastIndexOf('/') + 1);
                if ("PUT".equals(exchange.getRequestMethod())) {
                    String body = read(exchange.getRequestBody());
                    // Only a 200 stores the change, and the flag is true only if the body contains
                    // exactly <active>true</active>.
                    if (mPutAnswer == 200)
                        mActive.put(service, body.contains("<active>true</active>"));
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(mPutAnswer, -1);
                } else {
                    // Boolean.TRUE.equals reads a service missing from the map as false.
                    // Forwarding services also carry 5550100, so CallForwardingAlways answers
                    // <active>false</active><forwardToPhoneNumber>5550100</forwardToPhoneNumber>.
                    byte[] xml = ("<" + service + " xmlns=\"http://schema.broadsoft.com/xsi\"><active>"
                            + Boolean.TRUE.equals(mActive.get(service)) + "</active>"
                            + (service.startsWith("CallForwarding") ? "<forwardToPhoneNumber>5550100</forwardToPhoneNumber>" : "")
                            + "</" + service + ">").getBytes("UTF-8");
                    // The length is that of the UTF-8 bytes, which are what is written.
                    exchange.sendResponseHeaders(200, xml.length);
                    exchange.getResponseBody().write(xml);
                }
                exchange.close();
            }
        });
        mXsi.start();

        Application app = RuntimeEnvironment.getApplication();
        // Threading and UtilsController are initialized, in this order, before the Controller is
        // constructed.
        Threading.Initialize(app);
        UtilsController.init(app, true);
        mController = new Controller(app);
        AccTemplate template = new AccTemplate("Office", EAccountType.Sip, EAccTemplateType.Generic);
        template.set(EAccSetting.AccountName, "Office");
        template.set(EAccSetting.Domain, "example.com");
        template.set(EAccSetting.BwUserName, "alice");
        template.set(EAccSetting.BwPassword, "secret");
        // The account is created disabled; the activity uses only its stored name and credentials.
        template.set(EAccSetting.Enabled, false);
        Controllers.get().accounts.createAccount(template);
        // Refers to the account by the same name, Office, given to it as AccountName above.
        Controllers.get().settings.set(ESetting.BroadWorksAccountId, "Office");
        Controllers.get().settings.set(ESetting.BroadWorksXsiServer, "http://127.0.0.1:" + mXsi.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // The controller is shut down and its posted work run before the server stops.
        mController.shutDown();
        shadowOf(Looper.getMainLooper()).idle();
        mXsi.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1 at the end of the stream.
        for (int c = in.read(); c != -1; c = in.read())
            out.write(c);
        return out.toString("UTF-8");
    }

    private static boolean pump(Callable<Boolean> aUntil) throws Exception {
        // Up to 250 rounds, each idling the main looper and then sleeping 20 ms, so it gives up
        // after about 5 s of sleep. It returns true as soon as the condition holds.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (aUntil.call())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    private LinearLayout openServices() throws Exception {
        ServiceMgtActivity activity = Robolectric.buildActivity(ServiceMgtActivity.class).setup().get();
        final LinearLayout list = (LinearLayout) activity.findViewById(R.id.service_mgt_list);
        // Waits until the list holds seven children; the tests use child 0 as the status text,
        // child 1 as DoNotDisturb and child 2 as forward-all.
        assertTrue(pump(new Callable<Boolean>() {
            public Boolean call() { return list.getChildCount() == 7; }
        }));
        return list;
    }

    @Test
    public void servicesAreShownAndSwitchedOnTheServer() throws Exception {
        LinearLayout list = openServices();
        CheckBox dnd = (CheckBox) list.getChildAt(1);
        CheckBox forwardAll = (CheckBox) list.getChildAt(2);
        assertTrue(dnd.isChecked());
        assertFalse(forwardAll.isChecked());
        // The forwarding box's label carries the number the server returned.
        assertEquals("Forward all calls: 5550100", forwardAll.getText().toString());

        forwardAll.performClick();
        assertTrue(pump(new Callable<Boolean>() {
            public Boolean call() { return Boolean.TRUE.equals(mActive.get("CallForwardingAlways")); }
        }));
        // Switching forward-all must leave DoNotDisturb as it was on the server.
        assertTrue(mActive.get("DoNotDisturb"));
    }

    @Test
    public void aRefusedChangeTurnsTheBoxBack() throws Exception {
        LinearLayout list = openServices();
        // From here on, every PUT is answered 403 and not stored.
        mPutAnswer = 403;
        final CheckBox dnd = (CheckBox) list.getChildAt(1);
        dnd.performClick();
        // The box flips at once on the click, before the server answers.
        assertFalse(dnd.isChecked());
        final TextView status = (TextView) list.getChildAt(0);
        // The refusal must then turn the box back on and put 403 in the status line.
        assertTrue(pump(new Callable<Boolean>() {
            public Boolean call() { return dnd.isChecked() && status.getText().toString().contains("403"); }
        }));
        assertTrue(mActive.get("DoNotDisturb"));
    }
}
