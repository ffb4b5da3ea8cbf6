/*
 * Checks that console messages which are malformed or incomplete are not run: deserialize refuses
 * text that is not JSON and JSON with an unknown type, and CallCommand.check rejects a call
 * command that lacks its final word.
 */
package com.lanvino.common.controller.remotedebug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.remotedebug.command.CallCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Console messages that the remote debug controller must not run. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDebugMessageTest {

    @Test
    public void brokenMessagesAreRefusedAndIncompleteCommandsAreNotMatched() throws Exception {
        // Text that is not JSON and JSON with an unknown type both make deserialize throw
        // RemoteDebugException; reaching fail means a broken message was accepted.
        for (String broken : new String[] { "init start", "{\"type\":\"SHOUT\",\"content\":\"ping\"}" }) {
            try {
                RemoteDebugMessage.deserialize(broken);
                fail(broken);
            } catch (RemoteDebugException expected) {
                // the controller answers these with an error message
            }
        }
        // The command is built with null collaborators, which check does not need here: "call
        // record" alone is rejected, while "call record stop" matches.
        CallCommand call = new CallCommand(null, null, null);
        assertFalse(call.check(RemoteDebugMessage.deserialize("{\"type\":\"REQUEST\",\"content\":\"call record\"}")));
        assertTrue(call.check(RemoteDebugMessage.deserialize("{\"type\":\"REQUEST\",\"content\":\"call record stop\"}")));
    }
}
