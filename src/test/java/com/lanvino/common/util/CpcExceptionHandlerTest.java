/*
 * Installs a recording default handler, registers CpcExceptionHandler twice and sends a crash to
 * whichever default handler is now set. It then checks that the crash reaches the recording
 * handler and that the crash flag reads true once, with that read clearing it. The original
 * default handler is restored in finally, so later tests do not inherit the test handler.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A crash is remembered for the next start (which then offers to send the log) and handed on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CpcExceptionHandlerTest {

    @Test
    public void crashIsReportedOnceAfterwardsAndPassedToThePreviousHandler() {
        // Initialised with the application before the handler is registered or its flag is read.
        Utils.init(RuntimeEnvironment.getApplication(), true);
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array lets the anonymous handler pass the crash back to the test.
        final Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn[0] = e;
            }
        });
        try {
            // Before any crash the flag reads false.
            assertFalse(CpcExceptionHandler.checkIfCrashedAndResetStatus());
            CpcExceptionHandler.register();
            CpcExceptionHandler.register();
            RuntimeException crash = new RuntimeException("boom");
            // The default handler is now the registered one, and it is called directly with the
            // crash.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handedOn[0]);
            // The first read returns true and clears the flag, so the second read returns false.
            assertTrue(CpcExceptionHandler.checkIfCrashedAndResetStatus());
            assertFalse(CpcExceptionHandler.checkIfCrashedAndResetStatus());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
