// Stands in for the SDK's entry point: every module request goes to the in-process loopback engine.

package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

public final class SipSdk {

    private SipSdk() {}

    /** Answers at once; events that the request causes follow on the engine's event thread. */
    public static Message.Result send( Message.Api api ) {
        return LoopbackEngine.send( api );
    }
}
