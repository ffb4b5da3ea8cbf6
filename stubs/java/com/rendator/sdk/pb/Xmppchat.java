// Stands in for the SDK's pb.Xmppchat messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

public final class Xmppchat {
    private Xmppchat() {}
    public static final class XmppChatEvents {
        private XmppChatEvents() {}
        public static class NewChatEvent {
        }
        public static class ChatEndedEvent {
        }
        public static class ErrorEvent {
            private String errorText = "";
            public String getErrorText() { return this.errorText; }
            public ErrorEvent setErrorText(String value) { this.errorText = value; return this; }
        }
        public static class IsComposingMessageEvent {
            private int state = 0;
            public int getState() { return this.state; }
            public IsComposingMessageEvent setState(int value) { this.state = value; return this; }
        }
        /**
         * A null passed to any of these setters is stored, and the getter then returns null. A
         * protobuf-generated builder throws NullPointerException for a null string instead, and a
         * message's unset string fields read as the empty string.
         */
        public static class NewMessageEvent {
            private String message = "";
            private String messageId = "";
            private String threadId = "";
            private String from = "";
            private String to = "";
            private String subject = "";
            private String messageContent = "";
            private long timestamp = 0;
            public String getMessage() { return this.message; }
            public NewMessageEvent setMessage(String value) { this.message = value; return this; }
            public String getMessageId() { return this.messageId; }
            public NewMessageEvent setMessageId(String value) { this.messageId = value; return this; }
            public String getThreadId() { return this.threadId; }
            public NewMessageEvent setThreadId(String value) { this.threadId = value; return this; }
            public String getFrom() { return this.from; }
            public NewMessageEvent setFrom(String value) { this.from = value; return this; }
            public String getTo() { return this.to; }
            public NewMessageEvent setTo(String value) { this.to = value; return this; }
            public String getSubject() { return this.subject; }
            public NewMessageEvent setSubject(String value) { this.subject = value; return this; }
            public String getMessageContent() { return this.messageContent; }
            public NewMessageEvent setMessageContent(String value) { this.messageContent = value; return this; }
            public long getTimestamp() { return this.timestamp; }
            public NewMessageEvent setTimestamp(long value) { this.timestamp = value; return this; }
        }
        public static class SendMessageSuccessEvent {
            private String message = "";
            private String messageId = "";
            private String threadId = "";
            public String getMessage() { return this.message; }
            public SendMessageSuccessEvent setMessage(String value) { this.message = value; return this; }
            public String getMessageId() { return this.messageId; }
            public SendMessageSuccessEvent setMessageId(String value) { this.messageId = value; return this; }
            public String getThreadId() { return this.threadId; }
            public SendMessageSuccessEvent setThreadId(String value) { this.threadId = value; return this; }
        }
        public static class SendMessageFailureEvent {
            private String message = "";
            public String getMessage() { return this.message; }
            public SendMessageFailureEvent setMessage(String value) { this.message = value; return this; }
        }
        public static class MessageDeliveredEvent {
            private String message = "";
            private String from = "";
            private int messageDeliveryStatus = 0;
            public String getMessage() { return this.message; }
            public MessageDeliveredEvent setMessage(String value) { this.message = value; return this; }
            public String getFrom() { return this.from; }
            public MessageDeliveredEvent setFrom(String value) { this.from = value; return this; }
            public int getMessageDeliveryStatus() { return this.messageDeliveryStatus; }
            public MessageDeliveredEvent setMessageDeliveryStatus(int value) { this.messageDeliveryStatus = value; return this; }
        }
        public static class MessageDeliveryErrorEvent {
        }
        public static class MessageDisplayedEvent {
            private String message = "";
            private String from = "";
            private int messageDisplayStatus = 0;
            public String getMessage() { return this.message; }
            public MessageDisplayedEvent setMessage(String value) { this.message = value; return this; }
            public String getFrom() { return this.from; }
            public MessageDisplayedEvent setFrom(String value) { this.from = value; return this; }
            public int getMessageDisplayStatus() { return this.messageDisplayStatus; }
            public MessageDisplayedEvent setMessageDisplayStatus(int value) { this.messageDisplayStatus = value; return this; }
        }
        public static class NotifyMessageDeliveredSuccessEvent {
        }
        public static class NotifyMessageDisplayedSuccessEvent {
        }
    }
}
