// Stands in for the SDK's pb.Presence messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

public final class Presence {
    private Presence() {}
    public static class StatusUpdate {
        private final com.rendator.sdk.pb.nano.Presence.StatusUpdate nano = new com.rendator.sdk.pb.nano.Presence.StatusUpdate();
        public com.rendator.sdk.pb.nano.Presence.StatusUpdate getNano() { return nano; }
        public String getNote() { return nano.note; }
        public StatusUpdate setNote(String value) { nano.note = value; return this; }
    }
    public static class PresenceSubscriptionSettings {
        private int expiresSeconds = 0;
        private int minTimeBeforeResubscribeInSeconds = 0;
        private int maxTimeBeforeResubscribeInSeconds = 0;
        public int getExpiresSeconds() { return this.expiresSeconds; }
        public PresenceSubscriptionSettings setExpiresSeconds(int value) { this.expiresSeconds = value; return this; }
        public int getMinTimeBeforeResubscribeInSeconds() { return this.minTimeBeforeResubscribeInSeconds; }
        public PresenceSubscriptionSettings setMinTimeBeforeResubscribeInSeconds(int value) { this.minTimeBeforeResubscribeInSeconds = value; return this; }
        public int getMaxTimeBeforeResubscribeInSeconds() { return this.maxTimeBeforeResubscribeInSeconds; }
        public PresenceSubscriptionSettings setMaxTimeBeforeResubscribeInSeconds(int value) { this.maxTimeBeforeResubscribeInSeconds = value; return this; }
    }
    public static final class PresenceEvents {
        private PresenceEvents() {}
        public static class IncomingPresenceStatusEvent {
            private int status = 0;
            private StatusUpdate statusUpdate = new StatusUpdate();
            private String xml = "";
            public int getStatus() { return this.status; }
            public IncomingPresenceStatusEvent setStatus(int value) { this.status = value; return this; }
            public StatusUpdate getStatusUpdate() { return this.statusUpdate; }
            public IncomingPresenceStatusEvent setStatusUpdate(StatusUpdate value) { this.statusUpdate = value; return this; }
            public String getXml() { return this.xml; }
            public IncomingPresenceStatusEvent setXml(String value) { this.xml = value; return this; }
        }
        public static class NewPresenceSubscriptionEvent {
            private int subscriptionType = 0;
            private String remoteAddress = "";
            public int getSubscriptionType() { return this.subscriptionType; }
            public NewPresenceSubscriptionEvent setSubscriptionType(int value) { this.subscriptionType = value; return this; }
            public String getRemoteAddress() { return this.remoteAddress; }
            public NewPresenceSubscriptionEvent setRemoteAddress(String value) { this.remoteAddress = value; return this; }
        }
        public static class PresencePublicationFailureEvent {
            private int reason = 0;
            public int getReason() { return this.reason; }
            public PresencePublicationFailureEvent setReason(int value) { this.reason = value; return this; }
        }
        public static class PresencePublicationRemoveEvent {
        }
        public static class PresencePublicationSuccessEvent {
        }
        public static class PresenceReadyToSendEvent {
        }
        public static class PresenceSubscriptionEndedEvent {
            private int endReason = 0;
            private int retryTime = 0;
            public int getEndReason() { return this.endReason; }
            public PresenceSubscriptionEndedEvent setEndReason(int value) { this.endReason = value; return this; }
            public int getRetryTime() { return this.retryTime; }
            public PresenceSubscriptionEndedEvent setRetryTime(int value) { this.retryTime = value; return this; }
        }
        public static class PresenceSubscriptionStateChangedEvent {
            private int subscriptionState = 0;
            public int getSubscriptionState() { return this.subscriptionState; }
            public PresenceSubscriptionStateChangedEvent setSubscriptionState(int value) { this.subscriptionState = value; return this; }
        }
    }
}
