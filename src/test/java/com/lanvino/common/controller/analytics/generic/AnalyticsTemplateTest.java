/*
 * Boots a Controller, stores two calls for one user through AnalyticsDatabaseHelper, then has
 * AnalyticsTemplateManager render its template into a report string. The report is checked by
 * substring presence and counts. The manager's static instance is cleared by reflection before
 * use, so getInstance binds to this test's controller and helper. tearDown shuts the controller
 * down and drains the main looper.
 */
package com.lanvino.common.controller.analytics.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The analytics report built from the shipped template and the stored calls. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTemplateTest {

    /**
     * Null until the test builds its controller; tearDown checks for null before shutting down.
     */
    private Controller mController;

    @After
    public void tearDown() {
        if (mController != null)
            mController.shutDown();
        // the stopped call manager hands its last queued feature to the main looper
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void reportHoldsOneFilledCallNodePerStoredCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Threading.Initialize(app);
        UtilsController.init(app, true);
        mController = new Controller(app);
        // the manager keeps the controller of its first use: each test is a new program
        Field instance = AnalyticsTemplateManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance call builds a new manager for this
        // controller.
        instance.set(null, null);

        // Both calls belong to user "alice" and account "acc_1", and differ only in duration (65
        // and 12). Each insert must report success before the report is built.
        AnalyticsDatabaseHelper db = AnalyticsDatabaseHelper.getInstance(mController);
        for (String duration : new String[] { "65", "12" }) {
            AnalyticsDO call = new AnalyticsDO();
            call.setValue("userName", "alice");
            call.setValue("accountId", "acc_1");
            call.setValue("callDuration", duration);
            call.setValue("audioInCodec", "G722");
            call.setValue("incoming", true);
            assertTrue(db.insertCall(call));
        }
        AnalyticsTemplateManager manager = AnalyticsTemplateManager.getInstance(mController, db);
        // The user name set here is the one the stored calls carry.
        manager.setUserName("alice");
        String report = manager.parseTemplate(10);

        // Splitting with limit -1 keeps trailing empty parts, so parts minus one is the number of
        // matches: two call elements give three parts, and 3 - 1 = 2.
        assertEquals(2, report.split("<call account=\"acc_1\"", -1).length - 1);
        assertTrue(report.contains("<callDuration>65</callDuration>"));
        assertTrue(report.contains("<callDuration>12</callDuration>"));
        assertTrue(report.contains("<incoming>true</incoming>"));
        // The report also carries the device API level as Utils.getApiLevel returns it.
        assertTrue(report.contains("<apiLevel>" + Utils.getApiLevel() + "</apiLevel>"));
        // calls without video or a VQmon report leave those elements out
        assertFalse(report.contains("<videoOut"));
        assertFalse(report.contains("<vqm_report"));
        assertFalse(report.contains("#5:"));
    }
}
