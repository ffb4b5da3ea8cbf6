package com.lanvino.common.controller.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.remotedebug.command.CallCommand;
import com.lanvino.common.controller.remotedebug.command.InitCommand;
import com.lanvino.common.controller.remotedebug.command.PingCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Console messages as the remote debug controller reads them and hands them to its commands. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDebugMessageTest {

    @Test
    public void consoleMessageReachesTheCommandWhosePatternItMatches() throws Exception {
        RemoteDebugMessage joined = RemoteDebugMessage.deserialize(
                "{\"type\":\"REQUEST\",\"content\":\"init joined 30\",\"source\":\"CONSOLE\",\"refId\":\"R7\"}");
        assertEquals("R7", joined.getRefId());
        assertTrue(new InitCommand(null, null, null).check(joined));
        assertFalse(new PingCommand(null, null, null).check(joined));

        RemoteDebugMessage record = RemoteDebugMessage.deserialize("{\"type\":\"REQUEST\",\"content\":\"call record start\"}");
        assertNull(record.getRefId());
        assertTrue(new CallCommand(null, null, null).check(record));
        assertFalse(new CallCommand(null, null, null).check(RemoteDebugMessage.deserialize("{\"content\":\"call record\"}")));
    }

    @Test
    public void repliesReadBackAndBrokenMessagesAreRefused() throws Exception {
        String reply = new RemoteDebugMessage(RemoteDebugMessage.Type.RESPONSE, "ping", RemoteDebugMessage.Source.MOBILE_CLIENT,
                null, "alice", null).serialize();
        assertEquals("ping", RemoteDebugMessage.deserialize(reply).getContent());
        for (String broken : new String[] { "init start", "{\"type\":\"SHOUT\",\"content\":\"ping\"}" }) {
            try {
                RemoteDebugMessage.deserialize(broken);
                fail(broken);
            } catch (RemoteDebugException expected) {
                // the controller answers these with an error message
            }
        }
    }
}
