package com.lanvino.common.util;

import com.squareup.otto.Bus;

/**
 * The application's one event bus (otto): screens register for @Subscribe methods and post events
 * on the main thread.
 */
public class EventBus {

    private static final Bus sBus = new Bus();

    public static Bus get() {
        return sBus;
    }
}
