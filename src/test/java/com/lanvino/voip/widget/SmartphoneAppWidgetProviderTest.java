/*
 * Robolectric tests that place the smartphone widget through the shadow AppWidgetManager, click
 * its contacts tab view, let the Host carry the resulting start through the first-run screens, and
 * check that the top activity is a MainActivity showing the Contacts tab. Each test builds its own
 * Host in setUp and ends it in tearDown, so no Host is shared between tests. The second test
 * places two widgets and clicks only the first one's view.
 */
package com.lanvino.voip.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;

import com.good.gd.R;
import com.lanvino.voip.start.Host;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home-screen widget: a tab's shortcut opens the app on that tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class SmartphoneAppWidgetProviderTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Host mHost;

    @Before
    public void setUp() throws Exception {
        // A new Host for every test; tearDown ends it, so nothing one test starts can leak into
        // the next.
        mHost = Host.newProcess();
    }

    @After
    public void tearDown() {
        mHost.end();
    }

    @Test
    public void contactsShortcutOpensTheAppOnTheContactsTab() {
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        // createWidget has the provider build a widget from R.layout.widget and returns its id;
        // getViewFor gives the view drawn for that id, so the click below reaches whatever the
        // provider bound to the tab.
        int id = shadowOf(manager).createWidget(SmartphoneAppWidgetProvider.class, R.layout.widget);
        View widget = shadowOf(manager).getViewFor(id);

        // performClick returns true only when a click listener ran, so this asserts that the
        // provider bound an action to the contacts tab, not merely that the view exists.
        assertTrue(widget.findViewById(R.id.widget_tab_contacts).performClick());
        mHost.settle();
        // the first start goes through the EULA and the first-run prompts
        mHost.passFirstStart();

        // The cast throws a ClassCastException, failing the test, if anything other than a
        // MainActivity is on top after the first start.
        assertEquals(ENavigation.Contacts, ((MainActivity) mHost.top()).getSelectedTab());
    }

    @Test
    public void withTwoWidgetsPlacedTheFirstOnesShortcutStillOpensTheApp() {
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        // Both ids come from one createWidgets call, but only ids[0] is clicked, so this checks
        // that placing a second widget leaves the first one's click action working.
        int[] ids = shadowOf(manager).createWidgets(SmartphoneAppWidgetProvider.class, R.layout.widget, 2);
        View widget = shadowOf(manager).getViewFor(ids[0]);

        assertTrue(widget.findViewById(R.id.widget_tab_contacts).performClick());
        mHost.settle();
        mHost.passFirstStart();

        assertEquals(ENavigation.Contacts, ((MainActivity) mHost.top()).getSelectedTab());
    }
}
