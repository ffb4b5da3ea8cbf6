// Stands in for the SDK's pb.Xmppmultiuserchat messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Xmppmultiuserchat {
    private Xmppmultiuserchat() {}
    public static class RoomListItem {
        private String jid = "";
        public String getJid() { return this.jid; }
        public RoomListItem setJid(String value) { this.jid = value; return this; }
    }
    public static class RoomState {
        private String name = "";
        private String subject = "";
        private String description = "";
        private String creation = "";
        private int maxParticipants = 0;
        private boolean isReady = false;
        private boolean isCreatedBySelf = false;
        private boolean isModerated = false;
        private boolean isOpen = false;
        private boolean isPersistent = false;
        private boolean isPublic = false;
        private boolean isRecorded = false;
        public String getName() { return this.name; }
        public RoomState setName(String value) { this.name = value; return this; }
        public String getSubject() { return this.subject; }
        public RoomState setSubject(String value) { this.subject = value; return this; }
        public String getDescription() { return this.description; }
        public RoomState setDescription(String value) { this.description = value; return this; }
        public String getCreation() { return this.creation; }
        public RoomState setCreation(String value) { this.creation = value; return this; }
        public int getMaxParticipants() { return this.maxParticipants; }
        public RoomState setMaxParticipants(int value) { this.maxParticipants = value; return this; }
        public boolean getIsReady() { return this.isReady; }
        public RoomState setIsReady(boolean value) { this.isReady = value; return this; }
        public boolean getIsCreatedBySelf() { return this.isCreatedBySelf; }
        public RoomState setIsCreatedBySelf(boolean value) { this.isCreatedBySelf = value; return this; }
        public boolean getIsModerated() { return this.isModerated; }
        public RoomState setIsModerated(boolean value) { this.isModerated = value; return this; }
        public boolean getIsOpen() { return this.isOpen; }
        public RoomState setIsOpen(boolean value) { this.isOpen = value; return this; }
        public boolean getIsPersistent() { return this.isPersistent; }
        public RoomState setIsPersistent(boolean value) { this.isPersistent = value; return this; }
        public boolean getIsPublic() { return this.isPublic; }
        public RoomState setIsPublic(boolean value) { this.isPublic = value; return this; }
        public boolean getIsRecorded() { return this.isRecorded; }
        public RoomState setIsRecorded(boolean value) { this.isRecorded = value; return this; }
    }
    public static class XmppMultiUserChatHistoryItem {
    }
    public static final class XmppMultiUserChatEvents {
        private XmppMultiUserChatEvents() {}
        public static class LocalUserLeftEvent {
        }
        public static class MultiUserChatErrorEvent {
            private int type = 0;
            private String error = "";
            public int getType() { return this.type; }
            public MultiUserChatErrorEvent setType(int value) { this.type = value; return this; }
            public String getError() { return this.error; }
            public MultiUserChatErrorEvent setError(String value) { this.error = value; return this; }
        }
        public static class MultiUserChatInvitationDeclinedEvent {
            private String jid = "";
            public String getJid() { return this.jid; }
            public MultiUserChatInvitationDeclinedEvent setJid(String value) { this.jid = value; return this; }
        }
        public static class MultiUserChatInvitationReceivedEvent {
            private String room = "";
            private String jid = "";
            private String reason = "";
            public String getRoom() { return this.room; }
            public MultiUserChatInvitationReceivedEvent setRoom(String value) { this.room = value; return this; }
            public String getJid() { return this.jid; }
            public MultiUserChatInvitationReceivedEvent setJid(String value) { this.jid = value; return this; }
            public String getReason() { return this.reason; }
            public MultiUserChatInvitationReceivedEvent setReason(String value) { this.reason = value; return this; }
        }
        public static class MultiUserChatNewMessageEvent {
            private int message = 0;
            private String messageId = "";
            private String nickname = "";
            private String plain = "";
            private long timestamp = 0;
            public int getMessage() { return this.message; }
            public MultiUserChatNewMessageEvent setMessage(int value) { this.message = value; return this; }
            public String getMessageId() { return this.messageId; }
            public MultiUserChatNewMessageEvent setMessageId(String value) { this.messageId = value; return this; }
            public String getNickname() { return this.nickname; }
            public MultiUserChatNewMessageEvent setNickname(String value) { this.nickname = value; return this; }
            public String getPlain() { return this.plain; }
            public MultiUserChatNewMessageEvent setPlain(String value) { this.plain = value; return this; }
            public long getTimestamp() { return this.timestamp; }
            public MultiUserChatNewMessageEvent setTimestamp(long value) { this.timestamp = value; return this; }
        }
        public static class MultiUserChatReadyEvent {
            private String room = "";
            public String getRoom() { return this.room; }
            public MultiUserChatReadyEvent setRoom(String value) { this.room = value; return this; }
        }
        public static class MultiUserChatRoomStateChangedEvent {
            private RoomState state = new RoomState();
            /**
             * Hands out the stored RoomState itself, so calling its setters also changes this
             * event. A protobuf-generated message returns an immutable sub-message here, with no
             * setters, and never returns null. This stub returns null after setState(null).
             */
            public RoomState getState() { return this.state; }
            public MultiUserChatRoomStateChangedEvent setState(RoomState value) { this.state = value; return this; }
        }
        public static class MultiUserChatSubjectChangedEvent {
            private String subject = "";
            public String getSubject() { return this.subject; }
            public MultiUserChatSubjectChangedEvent setSubject(String value) { this.subject = value; return this; }
        }
        public static class ParticipantAddedEvent {
            private String nickname = "";
            public String getNickname() { return this.nickname; }
            public ParticipantAddedEvent setNickname(String value) { this.nickname = value; return this; }
        }
        public static class ParticipantChatStateEvent {
        }
        public static class ParticipantRemovedEvent {
            private String nickname = "";
            public String getNickname() { return this.nickname; }
            public ParticipantRemovedEvent setNickname(String value) { this.nickname = value; return this; }
        }
        public static class ParticipantSelfUpdatedEvent {
            private String nickname = "";
            private String jid = "";
            private String reason = "";
            public String getNickname() { return this.nickname; }
            public ParticipantSelfUpdatedEvent setNickname(String value) { this.nickname = value; return this; }
            public String getJid() { return this.jid; }
            public ParticipantSelfUpdatedEvent setJid(String value) { this.jid = value; return this; }
            public String getReason() { return this.reason; }
            public ParticipantSelfUpdatedEvent setReason(String value) { this.reason = value; return this; }
        }
        public static class ParticipantUpdatedEvent {
        }
        public static class RoomListRetrievedEvent {
            private final List<RoomListItem> rooms = new ArrayList<RoomListItem>();
            /**
             * Returns the live ArrayList, so a caller can change the room list through it. A
             * protobuf-generated message gives an unmodifiable list here.
             */
            public List<RoomListItem> getRoomsList() { return this.rooms; }
            public int getRoomsCount() { return this.rooms.size(); }
            public RoomListItem getRooms(int index) { return this.rooms.get(index); }
            public RoomListRetrievedEvent addRooms(RoomListItem value) { this.rooms.add(value); return this; }
            public RoomListRetrievedEvent clearRooms() { this.rooms.clear(); return this; }
        }
        public static class SendMessageFailureEvent {
            private int message = 0;
            public int getMessage() { return this.message; }
            public SendMessageFailureEvent setMessage(int value) { this.message = value; return this; }
        }
        public static class SendMessageSuccessEvent {
            private int message = 0;
            private String messageId = "";
            public int getMessage() { return this.message; }
            public SendMessageSuccessEvent setMessage(int value) { this.message = value; return this; }
            public String getMessageId() { return this.messageId; }
            public SendMessageSuccessEvent setMessageId(String value) { this.messageId = value; return this; }
        }
        public static class ServiceAvailabilityEvent {
            private String service = "";
            private boolean available = false;
            public String getService() { return this.service; }
            public ServiceAvailabilityEvent setService(String value) { this.service = value; return this; }
            public boolean getAvailable() { return this.available; }
            public ServiceAvailabilityEvent setAvailable(boolean value) { this.available = value; return this; }
        }
    }
}
