/*
 * Drives two started activities through stop with Robolectric and checks the ApplicationState
 * singleton's flags and listener calls. The listener logs each change as a word in a list, and the
 * whole list is compared at the end.
 */
package com.lanvino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The application follows its activities: foreground while one is started, background when the last stops. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BriaApplication.class)
public class ApplicationStateTest {

    @Test
    public void listenersHearTheAppComeToTheForegroundAndLeaveIt() {
        final List<String> changes = new ArrayList<String>();
        ApplicationState.Listener listener = new ApplicationState.Listener() {
            @Override
            public void onBecameForeground() {
                changes.add("foreground");
            }

            @Override
            public void onBecameBackground() {
                changes.add("background");
            }
        };
        ApplicationState.get().addListener(listener);
        try {
            ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
            // The second activity starts while the first is still started, so it must not produce
            // a second foreground event.
            ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
            BriaApplication.setCurrentActivity(second.get());
            assertTrue(ApplicationState.get().isForeground());
            // One activity is still started, so the app stays in the foreground.
            first.pause().stop();
            assertTrue(ApplicationState.get().isForeground());
            // The last started activity stops, and only now does the app turn background.
            second.pause().stop();
            assertTrue(ApplicationState.get().isBackground());

            // Exactly one change each way, in this order.
            assertEquals("[foreground, background]", changes.toString());
            // Stopping the activity does not clear the current activity set above.
            assertSame(second.get(), BriaApplication.getCurrentActivity());
        } finally {
            // The singleton outlives the test, so the listener is removed even when an assert
            // fails.
            ApplicationState.get().removeListener(listener);
        }
    }
}
