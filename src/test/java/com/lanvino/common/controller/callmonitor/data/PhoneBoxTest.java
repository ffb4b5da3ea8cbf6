/*
 * Builds PhoneBox objects of BLF and SCA type and feeds PhoneBoxCall instances through
 * addOrUpdateCall and removeCall to check how each box type keys its calls. The call helper fixes
 * state ACTIVE and the remote party, varying only appearance, dialog id and local user.
 */
package com.lanvino.common.controller.callmonitor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls on monitored lines: BLF calls are told apart by dialog id, SCA calls by appearance. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBoxTest {

    private static PhoneBoxCall call(int appearance, String dialogId, String localUser) {
        return new PhoneBoxCall(appearance, EPhoneBoxCallState.ACTIVE, dialogId, "sip:line@example.com", localUser, "sip:r@example.com", "R");
    }

    @Test
    public void blfCallIsRemovedByItsDialogId() {
        PhoneBox box = new PhoneBox("sip:100@example.com", "g", "Desk", PhoneBox.EPhoneBoxType.BLF);
        // Both BLF calls pass appearance -1 and differ only by dialog id, and both are stored.
        box.addOrUpdateCall(call(-1, "d1", "first"));
        box.addOrUpdateCall(call(-1, "d2", "second"));
        // Removing "d1" leaves one call, and the remaining "d2" becomes the focused call.
        box.removeCall("d1");
        assertEquals(1, box.getCalls().size());
        assertEquals("d2", box.getFocusedCall().getDialogId());
        box.removeCall("d2");
        // Once its last call is removed, the box reports itself finalized.
        assertTrue(box.isFinalized());
    }

    @Test
    public void scaCallWithTheSameAppearanceReplacesTheStoredOne() {
        PhoneBox box = new PhoneBox("sip:200@example.com", "g", "Shared", PhoneBox.EPhoneBoxType.SCA);
        box.addOrUpdateCall(call(1, "d1", "first"));
        // The second call has the same appearance (1) as the first, so it replaces it rather than
        // adding a second entry, and the last local user becomes "second".
        box.addOrUpdateCall(call(1, "d2", "second"));
        assertEquals(1, box.getCalls().size());
        assertEquals("second", box.getLastLocalUser());
        // The clone still holds the replacing call under appearance 1.
        assertEquals("d2", box.clone().getCall(1).getDialogId());
    }
}
