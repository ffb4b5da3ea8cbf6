// Stands in for the SDK's conference: a conversation with a conference server, whose handle is a call id.

package com.rendator.sdk;

public class SipConference extends SipConversation {

    SipConference( SipConversationApi api ) {
        super( api, false );
    }
}
