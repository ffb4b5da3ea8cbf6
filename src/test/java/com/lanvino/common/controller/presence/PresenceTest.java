/*
 * Checks the presence model under Robolectric, with the shared utilities bound to the test
 * application before each test. One test follows the presence note from its fallback to the status
 * text into a copy whose status then changes on its own. The other matches a buddy's presence by
 * account and address.
 */
package com.lanvino.common.controller.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Own and buddy presence as the presence controller publishes and copies it. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test reads status texts only after Utils is bound to the
        // Robolectric application.
        Utils.init(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void noteFallsBackToTheStatusTextAndCopiesKeepTheRealNote() {
        // Both constructor arguments are null, so no note is set: getRealPresenceNote gives null
        // while getPresenceNote falls back to the busy status's own text.
        Presence own = new Presence(null, null);
        own.setStatus(EPresenceStatus.eBusy);
        assertNull(own.getRealPresenceNote());
        assertEquals(EPresenceStatus.eBusy.getString(), own.getPresenceNote());

        own.setPresenceNote("In a meeting");
        // The note is set before copying; the copy keeps it after its status moves to
        // appear-offline, and the original stays online, so status is not shared between the two.
        Presence copy = new Presence(own);
        copy.setStatus(EPresenceStatus.eAppearOffline);
        assertEquals("In a meeting", copy.getPresenceNote());
        assertTrue(copy.isStatusOffline());
        assertFalse(own.isStatusOffline());
        // Online buddy lists keep busy parties and drop offline or unknown ones.
        assertFalse(Presence.isOfflineOrUnknown(own.getStatus()));
        assertTrue(Presence.isOfflineOrUnknown(copy.getStatus()));
        // A presence built with only an address and no status counts as offline or unknown.
        assertTrue(Presence.isOfflineOrUnknown(new Presence("x", null).getStatus()));
    }

    @Test
    public void presenceIsMatchedByAccountAndAddress() {
        Presence buddy = new Presence("bob@example.com", null);
        // A null account matches a presence created with a null account; a named account or a
        // different address does not match.
        assertTrue(buddy.isPresenceEqual(null, "bob@example.com"));
        assertFalse(buddy.isPresenceEqual("work", "bob@example.com"));
        assertFalse(buddy.isPresenceEqual(null, "alice@example.com"));
    }
}
