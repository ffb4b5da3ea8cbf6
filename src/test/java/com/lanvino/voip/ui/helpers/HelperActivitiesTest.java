/*
 * Launches the two helper activities under Robolectric and checks the intents they emit. The call
 * chooser either hands the number to BriaVoipService or dials it through the system, and the web
 * activity loads the URL given in its extra.
 */
package com.lanvino.voip.ui.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lanvino.voip.controller.service.BriaVoipService;
import com.good.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The helper activities: the intercepted call's choice of dialler, and the web page of a settings row. */
@RunWith(RobolectricTestRunner.class)
public class HelperActivitiesTest {

    /**
     * Builds the chooser with the CALL_ASK action and the number in the "number" extra. setup runs
     * it through create, start and resume, so its buttons can be clicked.
     */
    private CallSelectActivity ask(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallSelectActivity.class)
                .setAction("com.lanvino.voip.action.CALL_ASK").putExtra("number", number);
        return Robolectric.buildActivity(CallSelectActivity.class, intent).setup().get();
    }

    @Test
    public void anInterceptedCallGoesToTheServiceOrBackToTheNativeDialler() {
        CallSelectActivity activity = ask("5550100");
        // Choosing the app sends the same number to the service under the CALL_INTERCEPT action,
        // then finishes the chooser.
        activity.findViewById(R.id.call_select_app).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BriaVoipService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.lanvino.voip.action.CALL_INTERCEPT", service.getAction());
        assertEquals("5550100", service.getStringExtra("number"));
        assertTrue(activity.isFinishing());

        // A fresh chooser with a second number, so the native path is checked apart from the first
        // one.
        activity = ask("5550111");
        activity.findViewById(R.id.call_select_native).performClick();
        // The native choice dials with ACTION_CALL and a tel: URI built from the number.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550111", call.getDataString());
        // the receiver lets this dial through once
        assertEquals("5550111", CallInterceptBroadcastReceiver.mIgnoreNumber);
    }

    @Test
    public void theWebPageOfTheIntentIsShown() {
        // The URL goes in the "webview_url" extra. The web view's last loaded URL must match it
        // exactly, query included.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.getIntentClass())
                .putExtra("webview_url", "http://127.0.0.1:1/page?u=alice");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview_activity_webview);
        assertEquals("http://127.0.0.1:1/page?u=alice", shadowOf(webView).getLastLoadedUrl());
    }
}
