/*
 * Checks that an enterprise call is placed through a local BroadWorks XSI server. setUp starts an
 * HTTP server that requires Basic credentials and records each authorised request, then builds the
 * Controller with a disabled SIP account and turns on the BroadWorks settings. Each test places a
 * call through the phone controller. It then checks the recorded request, the returned call id and
 * whether an enterprise call period is open.
 */
package com.lanvino.common.controller.settings.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An enterprise call is placed by the BroadWorks XSI server (a local one here), not by the SIP stack. */
@RunWith(RobolectricTestRunner.class)
public class BWServiceMgtControllerTest {

    private Controller mController;
    private HttpServer mXsi;
    /**
     * Filled by the server's handler thread and read by the test thread, which is why a
     * copy-on-write list is used; entries are the method plus the URI.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<String>();
    /**
     * The status given to authorised requests; a test sets it before calling, for example 403 to
     * refuse.
     */
    private int mAnswer = 201;

    @Before
    public void setUp() throws Exception {
        mXsi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mXsi.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (!("Basic " + Base64.encodeBytes("alice@example.com:secret".getBytes("UTF-8"))).equals(auth)) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"xsi\"");
                    exchange.sendResponseHeaders(401, -1);
                } else {
                    mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                    exchange.sendResponseHeaders(mAnswer, -1);
                }
                exchange.close();
            }
        });
        mXsi.start();

        Application app = RuntimeEnvironment.getApplication();
        Threading.Initialize(app);
        UtilsController.init(app, true);
        mController = new Controller(app);
        AccTemplate template = new AccTemplate("Office", EAccountType.Sip, EAccTemplateType.Generic);
        template.set(EAccSetting.AccountName, "Office");
        template.set(EAccSetting.Domain, "example.com");
        template.set(EAccSetting.BwUserName, "alice");
        template.set(EAccSetting.BwPassword, "secret");
        // The account is created disabled, and the call is still expected to go out through the
        // server.
        template.set(EAccSetting.Enabled, false);
        Controllers.get().accounts.createAccount(template);

        ISettingsCtrlActions settings = Controllers.get().settings;
        // The account is referred to by its account name, the XSI server is set to the local port,
        // and the feature, BroadWorks and enterprise-call switches are all turned on.
        settings.set(ESetting.BroadWorksAccountId, "Office");
        settings.set(ESetting.BroadWorksXsiServer, "http://127.0.0.1:" + mXsi.getAddress().getPort());
        settings.set(ESetting.FeatureBroadWorks, true);
        settings.set(ESetting.BroadWorksEnabled, true);
        settings.set(ESetting.BroadWorksEnterpriseCall, true);
    }

    @After
    public void tearDown() {
        mController.shutDown();
        // the stopped call manager hands its last queued feature to the main looper
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        mXsi.stop(0);
    }

    @Test
    public void dialledNumberIsCalledThroughTheServer() {
        // No period is open before a call; the call returns a non-zero id, and the request carries
        // the dialled number joined with the account domain, with @ encoded as %40.
        assertFalse(Controllers.get().bwServiceMgt.isEnterpriseCallTimePeriod());
        assertTrue(Controllers.get().phone.call("1234", "Office", "", CallData.ECallType.Generic) != 0);
        assertEquals("[POST /com.broadsoft.xsi-actions/v2.0/user/alice@example.com/calls/new?address=1234%40example.com]",
                mRequests.toString());
        // the server now rings this client: that incoming call is the enterprise call
        assertTrue(Controllers.get().bwServiceMgt.isEnterpriseCallTimePeriod());
    }

    @Test
    public void refusedCallFailsAndOpensNoEnterprisePeriod() {
        // A 403 from the server makes call return 0 and leaves no enterprise period open.
        mAnswer = 403;
        assertEquals(0, Controllers.get().phone.call("1234", "Office", "", CallData.ECallType.Generic));
        assertFalse(Controllers.get().bwServiceMgt.isEnterpriseCallTimePeriod());
    }
}
