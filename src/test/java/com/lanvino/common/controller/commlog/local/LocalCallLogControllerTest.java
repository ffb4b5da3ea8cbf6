/*
 * Boots a Controller and drives the local comm-log controller through its events interface:
 * creating two logs, counting missed ones, switching the list filter to MISSED, marking entries
 * read and deleting missed calls. The list seen through getListSize and getCommLogItem follows the
 * current filter, while getAllCallLogs still returns the entries the filter hides. The log helper
 * builds a CommLog with direction, number and time. For missed calls it sets both the missed call
 * status and the MISSED filter type.
 */
package com.lanvino.common.controller.commlog.local;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The local call log as the phone controller fills it (jobs H1, H3, H5). */
@RunWith(RobolectricTestRunner.class)
public class LocalCallLogControllerTest {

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

    /**
     * Direction is passed through unchanged: the test uses 1 for the missed call and 0 for the
     * call that getLastDialedItem returns.
     */
    private static CommLog log(int direction, String number, long time, boolean missed) {
        CommLog log = new CommLog();
        log.setDirection(direction);
        log.setRemoteExtension(number);
        log.setTime(new Date(time));
        if (missed) {
            log.setCallStatus(ICommLog.ECallStatus.CALL_STATUS_MISSED);
            log.setCallFilterType(LocalCallLogController.ECallLogFilterType.MISSED);
        }
        return log;
    }

    @Test
    public void callsAreLoggedFilteredMarkedReadAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Threading.Initialize(app);
        UtilsController.init(app, true);
        mController = new Controller(app);
        ICommLogCtrlEvents calls = (ICommLogCtrlEvents) mController.getLocalCommLogCtrl().getEvents();
        // the database helper is one per process: other tests' calls may be in it
        calls.deleteAllLog();

        calls.createNewLog(log(1, "1001", 1000, true));
        calls.createNewLog(log(0, "2002", 2000, false));
        // Both logs are listed, and the later one ("2002", time 2000) is at index 0.
        assertEquals(2, calls.getListSize());
        assertEquals("2002", calls.getCommLogItem(0).getNumber());
        assertEquals("2002", calls.getLastDialedItem().getNumber());
        // Only the "1001" log was created as missed, so the missed count is 1.
        assertEquals(1, calls.getMissedCallCount());

        // With the MISSED filter, the list holds only "1001".
        calls.setCallLogFilterType(LocalCallLogController.ECallLogFilterType.MISSED);
        assertEquals(1, calls.getListSize());
        assertEquals("1001", calls.getCommLogItem(0).getNumber());

        // markAllRead returns 1 in this state, with one unread missed entry, and the missed count
        // then drops to 0.
        assertEquals(1, calls.markAllRead());
        assertEquals(0, calls.getMissedCallCount());

        // Deleting missed calls empties the filtered list, while getAllCallLogs still holds the
        // "2002" entry.
        calls.deleteMissedCallsLog();
        assertEquals(0, calls.getListSize());
        assertEquals(1, calls.getAllCallLogs().size());
    }
}
