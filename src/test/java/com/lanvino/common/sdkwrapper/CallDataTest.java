/*
 * Tests of CallData and VideoData. The first test checks how CallData splits a SIP remote address
 * into user and domain and picks a display string. The second checks when a call can be
 * transferred. The third checks how VideoData follows received video from rising byte counts. Each
 * test builds its own objects, so no state carries over between them.
 */
package com.lanvino.common.sdkwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Call and video state as the phone, video and analytics controllers read it. */
@RunWith(RobolectricTestRunner.class)
public class CallDataTest {

    @Test
    public void remoteAddressSplitsIntoUserAndDomainAndNamesTheCall() {
        // The address has a quoted name, angle brackets and a ;transport parameter, and the
        // asserts show that all three are stripped: user 1001, domain pbx.example.com.
        CallData call = new CallData(3, "\"Alice\" <sip:1001@pbx.example.com;transport=tcp>", "Alice");
        assertEquals("1001", call.getRemoteUser());
        assertEquals("pbx.example.com", call.getRemoteDomain());
        assertEquals("1001@pbx.example.com", call.getRemoteUserWithDomain());
        // With false and no contact name set, the display string is the name passed to the
        // constructor.
        assertEquals("Alice", call.getCallDisplayString(false));

        // A contact name set afterwards takes the place of the constructor's name in the display
        // string.
        call.setContactDisplayName("Alice Smith");
        assertEquals("Alice Smith", call.getCallDisplayString(false));

        CallData unnamed = new CallData(4, "sip:1002@pbx.example.com");
        // With no name at all, the display string falls back to the user part, or to user@domain
        // when true is passed.
        assertEquals("1002", unnamed.getCallDisplayString(false));
        assertEquals("1002@pbx.example.com", unnamed.getCallDisplayString(true));
        // A tel: URI has no @, so the domain is an empty string rather than null.
        assertEquals("", new CallData(5, "tel:5551234").getRemoteDomain());
    }

    @Test
    public void onlyAConnectedCallOutsideAConferenceCanBeTransferred() {
        CallData call = new CallData(1, "sip:a@b");
        call.setCallState(ECallStates.STATE_EARLY);
        assertFalse(call.isTransferPossible());
        call.setCallState(ECallStates.STATE_CONFIRMED);
        assertTrue(call.isTransferPossible());

        // Joining a conference blocks transfer even though the state is still confirmed.
        call.setInConference(true);
        assertFalse(call.isTransferPossible());
        call.setInConference(false);
        // Analytics still reports the conference after the call left it.
        assertTrue(call.getAnalyticsData().wasInConference());
        assertTrue(call.isTransferPossible());
    }

    @Test
    public void videoIsReceivedWhileTheByteCountGrows() {
        VideoData video = new VideoData(1);
        // The return value reports a change in the receiving state: 0 to 1000 grows, so receiving
        // turns on and the call returns true.
        assertTrue(video.updateVideoRxData(1000));
        assertTrue(video.getRealReceivingVideo());
        // 1000 to 2000 still grows, so receiving stays on and nothing changes: false. 2000 again
        // does not grow, so receiving turns off: true.
        assertFalse(video.updateVideoRxData(2000));
        assertTrue(video.updateVideoRxData(2000));
        assertFalse(video.getRealReceivingVideo());
        // The plain getter stays true after the real flag drops, so the two getters can disagree.
        assertTrue(video.getReceivingVideo());
    }
}
