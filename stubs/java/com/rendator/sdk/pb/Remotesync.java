// Stands in for the SDK's pb.Remotesync messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Remotesync {
    private Remotesync() {}
    /** One message of an account's store: its client's id, its conversation and its state. */
    public static class SyncItem {
        private long serverId = 0;
        private long revision = 0;
        private String clientId = "";
        private String conversation = "";
        private String content = "";
        private boolean incoming = false;
        private long time = 0;
        private boolean read = false;
        private boolean deleted = false;
        public long getServerId() { return this.serverId; }
        public SyncItem setServerId(long value) { this.serverId = value; return this; }
        public long getRevision() { return this.revision; }
        public SyncItem setRevision(long value) { this.revision = value; return this; }
        public String getClientId() { return this.clientId; }
        public SyncItem setClientId(String value) { this.clientId = value; return this; }
        public String getConversation() { return this.conversation; }
        public SyncItem setConversation(String value) { this.conversation = value; return this; }
        public String getContent() { return this.content; }
        public SyncItem setContent(String value) { this.content = value; return this; }
        public boolean getIncoming() { return this.incoming; }
        public SyncItem setIncoming(boolean value) { this.incoming = value; return this; }
        public long getTime() { return this.time; }
        public SyncItem setTime(long value) { this.time = value; return this; }
        public boolean getRead() { return this.read; }
        public SyncItem setRead(boolean value) { this.read = value; return this; }
        public boolean getDeleted() { return this.deleted; }
        public SyncItem setDeleted(boolean value) { this.deleted = value; return this; }
        public SyncItem copy() {
            return new SyncItem().setServerId(serverId).setRevision(revision).setClientId(clientId).setConversation(conversation)
                    .setContent(content).setIncoming(incoming).setTime(time).setRead(read).setDeleted(deleted);
        }
    }
    public static final class RemoteSyncEvents {
        private RemoteSyncEvents() {}
        public static class ConnectionStateEvent {
            private String account = "";
            private boolean connected = false;
            public String getAccount() { return this.account; }
            public ConnectionStateEvent setAccount(String value) { this.account = value; return this; }
            public boolean getConnected() { return this.connected; }
            public ConnectionStateEvent setConnected(boolean value) { this.connected = value; return this; }
        }
        /** The items that a request stored or fetched, under the request's handle. */
        public static class SyncItemsEvent {
            private int request = 0;
            private final List<SyncItem> items = new ArrayList<SyncItem>();
            public int getRequest() { return this.request; }
            public SyncItemsEvent setRequest(int value) { this.request = value; return this; }
            public List<SyncItem> getItemsList() { return this.items; }
            public SyncItemsEvent addItems(SyncItem value) { this.items.add(value); return this; }
        }
    }
}
