/*
 * Writes two rows to the call-log table through CallLogDBHelper and reads them back with
 * CallLogDataObject, checking status, duration, time, contact id, account and anonymity. The
 * helper is given an IController dynamic proxy whose getContext returns the test Application. The
 * helper's static instance is cleared both before getInstance and in tearDown, so the helper opens
 * this Application's database.
 */
package com.lanvino.common.controller.commlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.db.CallLogColumns;
import com.lanvino.common.controller.commlog.db.CallLogDBHelper;
import com.lanvino.common.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** Call-log entries read back from the call-log table. */
@RunWith(RobolectricTestRunner.class)
public class CallLogDataObjectTest {

    @After
    public void tearDown() throws Exception {
        // the helper is a process-wide singleton: later tests open their own application's database
        java.lang.reflect.Field instance = CallLogDBHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void storedEntriesReadBackWithTheirStatusAndAnonymity() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Utils is initialised on this Application before the database helper is created.
        Utils.init(app, true);
        IController ctrl = (IController) Proxy.newProxyInstance(IController.class.getClassLoader(),
                new Class<?>[] { IController.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getContext") ? app : null;
                    }
                });
        // Cleared before getInstance as well, in case an earlier test in the same process left an
        // instance bound to another Application.
        java.lang.reflect.Field instance = CallLogDBHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        CallLogDBHelper db = CallLogDBHelper.getInstance(ctrl);

        // The missed row has callstat 2, time 1000, account "work" and the anonymous address as
        // its number. It sets no duration.
        ContentValues missed = new ContentValues();
        missed.put("number", "anonymous@anonymous.invalid");
        missed.put("callstat", 2);
        missed.put("dtime", 1000L);
        missed.put("account", "work");
        db.insert(CallLogColumns.getContentUri(), missed);
        // The second row has callstat 1, a 63-second duration, time 2000 and contact id 11.
        ContentValues outgoing = new ContentValues();
        outgoing.put("number", "1001");
        outgoing.put("remote_host", "example.com");
        outgoing.put("callstat", 1);
        outgoing.put("duration", 63);
        outgoing.put("dtime", 2000L);
        outgoing.put("commlog_contact_id", 11L);
        db.insert(CallLogColumns.getContentUri(), outgoing);

        // A null projection, selection and sort order return every column and row. The row with
        // time 2000, inserted second, comes back first.
        Cursor c = db.query(CallLogColumns.getContentUri(), null, null, null, null);
        assertTrue(c.moveToFirst());
        CallLogDataObject last = new CallLogDataObject(c);
        assertEquals("1001", last.getNumber());
        assertEquals(1, last.getCallStatus());
        assertEquals(63, last.getDuration());
        assertEquals(2000L, last.getTime());
        // The contact id stored as the long 11 reads back as 11 through getContactId.
        assertEquals(11, last.getContactId());
        assertFalse(last.isAnonymous());
        assertTrue(c.moveToNext());
        CallLogDataObject first = new CallLogDataObject(c);
        assertEquals(2, first.getCallStatus());
        assertEquals("work", first.getAccount());
        // The row whose number is the anonymous address reads as anonymous; the "1001" row does
        // not.
        assertTrue(first.isAnonymous());
        c.close();
    }
}
