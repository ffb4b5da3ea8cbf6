/*
 * Drives one TimeoutHandler on the main looper. Restarting a timer id replaces its earlier delay,
 * different ids run independently, and cancelAllTimers stops the pending timers. Robolectric's
 * idleFor moves the looper's clock forward, so timers fire without real waiting.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A component's named timers: restarting one replaces it, cancelling all stops every one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeoutHandlerTest {

    @Test
    public void restartedTimerFiresOnceAfterItsLastDelay() {
        final List<Object> fired = new ArrayList<Object>();
        TimeoutHandler timers = new TimeoutHandler(new ITimeout() {
            @Override
            public void onTimeout(Object aTimerId) {
                fired.add(aTimerId);
            }
        });
        timers.restartTimer("register", 1000);
        // Replaces the 1000 ms run, so register is next due at 3000 ms.
        timers.restartTimer("register", 3000);
        timers.restartTimer("presence", 2000);

        // At 2500 ms only presence, due at 2000, has fired; the replaced 1000 ms register never
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Arrays.asList((Object) "presence"), fired);
        // At 3500 ms register fires, once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList((Object) "presence", "register"), fired);

        timers.restartTimer("register", 1000);
        // new String gives an id that is equal to the earlier one but a different object.
        timers.restartTimer(new String("presence"), 1000);
        timers.cancelAllTimers();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Nothing fires after cancelling, so the count stays at the 2 from before.
        assertEquals(2, fired.size());
    }
}
