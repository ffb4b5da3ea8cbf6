// Stands in for the SDK's pb.Im messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

/**
 * Instant-message address and event holders built as mutable objects with chaining setters; unset
 * strings read as empty and state codes as zero.
 */
public final class Im {
    private Im() {}
    public static class NameAddress {
        private String address = "";
        private String displayName = "";
        public String getAddress() { return this.address; }
        public NameAddress setAddress(String value) { this.address = value; return this; }
        public String getDisplayName() { return this.displayName; }
        public NameAddress setDisplayName(String value) { this.displayName = value; return this; }
    }
    public static final class ImEvents {
        private ImEvents() {}
        public static class IncomingInstantMessageEvent {
            /**
             * Starts as a new empty address, so getFrom().getAddress() gives an empty string
             * rather than failing when no sender was set.
             */
            private NameAddress from = new NameAddress();
            private String content = "";
            private String mimeType = "";
            private String messageType = "";
            public NameAddress getFrom() { return this.from; }
            public IncomingInstantMessageEvent setFrom(NameAddress value) { this.from = value; return this; }
            public String getContent() { return this.content; }
            public IncomingInstantMessageEvent setContent(String value) { this.content = value; return this; }
            public String getMimeType() { return this.mimeType; }
            public IncomingInstantMessageEvent setMimeType(String value) { this.mimeType = value; return this; }
            public String getMessageType() { return this.messageType; }
            public IncomingInstantMessageEvent setMessageType(String value) { this.messageType = value; return this; }
        }
        public static class IsComposingMessageEvent {
            private NameAddress from = new NameAddress();
            private int isComposingMessageState = 0;
            public NameAddress getFrom() { return this.from; }
            public IsComposingMessageEvent setFrom(NameAddress value) { this.from = value; return this; }
            public int getIsComposingMessageState() { return this.isComposingMessageState; }
            public IsComposingMessageEvent setIsComposingMessageState(int value) { this.isComposingMessageState = value; return this; }
        }
        public static class IsComposingMessageFailureEvent {
        }
        public static class IsComposingMessageSuccessEvent {
            private int isComposingMessageState = 0;
            public int getIsComposingMessageState() { return this.isComposingMessageState; }
            public IsComposingMessageSuccessEvent setIsComposingMessageState(int value) { this.isComposingMessageState = value; return this; }
        }
        public static class OutgoingInstantMessageFailureEvent {
            private int signalingStatusCode = 0;
            private String signalingResponseText = "";
            public int getSignalingStatusCode() { return this.signalingStatusCode; }
            public OutgoingInstantMessageFailureEvent setSignalingStatusCode(int value) { this.signalingStatusCode = value; return this; }
            public String getSignalingResponseText() { return this.signalingResponseText; }
            public OutgoingInstantMessageFailureEvent setSignalingResponseText(String value) { this.signalingResponseText = value; return this; }
        }
        public static class OutgoingInstantMessageSuccessEvent {
        }
    }
}
