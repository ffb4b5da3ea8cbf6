// Stands in for the SDK's pb.Xmpproster messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds roster, presence and roster-event data in plain mutable objects whose fields start at "",
 * 0 or a fresh empty nested object. Each setter stores its argument on the object itself and
 * returns that same object, so calls can be chained on one instance. Each repeated field is a
 * final ArrayList that add and clear change in place.
 */
public final class Xmpproster {
    private Xmpproster() {}
    public static class ResourceItem {
        private String resource = "";
        private int priority = 0;
        private int presenceType = 0;
        private String presenceStatusText = "";
        private int userActivityGeneralType = 0;
        private int userActivitySpecificType = 0;
        public String getResource() { return this.resource; }
        /**
         * Protobuf-generated Java builders throw NullPointerException when a string setter gets
         * null. This stub stores the null instead, and getResource then returns null rather than
         * "".
         */
        public ResourceItem setResource(String value) { this.resource = value; return this; }
        public int getPriority() { return this.priority; }
        public ResourceItem setPriority(int value) { this.priority = value; return this; }
        public int getPresenceType() { return this.presenceType; }
        public ResourceItem setPresenceType(int value) { this.presenceType = value; return this; }
        public String getPresenceStatusText() { return this.presenceStatusText; }
        public ResourceItem setPresenceStatusText(String value) { this.presenceStatusText = value; return this; }
        public int getUserActivityGeneralType() { return this.userActivityGeneralType; }
        public ResourceItem setUserActivityGeneralType(int value) { this.userActivityGeneralType = value; return this; }
        public int getUserActivitySpecificType() { return this.userActivitySpecificType; }
        public ResourceItem setUserActivitySpecificType(int value) { this.userActivitySpecificType = value; return this; }
    }
    public static class RosterItem {
        private String address = "";
        private String displayName = "";
        private int subscription = 0;
        private final List<String> groups = new ArrayList<String>();
        private final List<ResourceItem> resource = new ArrayList<ResourceItem>();
        public String getAddress() { return this.address; }
        public RosterItem setAddress(String value) { this.address = value; return this; }
        public String getDisplayName() { return this.displayName; }
        public RosterItem setDisplayName(String value) { this.displayName = value; return this; }
        public int getSubscription() { return this.subscription; }
        public RosterItem setSubscription(int value) { this.subscription = value; return this; }
        /**
         * Protobuf-generated messages and builders hand back an unmodifiable list here. This stub
         * returns its own backing list, so a caller's add or remove on the result changes this
         * item's groups.
         */
        public List<String> getGroupsList() { return this.groups; }
        public int getGroupsCount() { return this.groups.size(); }
        public String getGroups(int index) { return this.groups.get(index); }
        public RosterItem addGroups(String value) { this.groups.add(value); return this; }
        public RosterItem clearGroups() { this.groups.clear(); return this; }
        /**
         * The list returned here is the live backing list, so changes made through it show up in
         * getResourceCount and getResource.
         */
        public List<ResourceItem> getResourceList() { return this.resource; }
        public int getResourceCount() { return this.resource.size(); }
        public ResourceItem getResource(int index) { return this.resource.get(index); }
        public RosterItem addResource(ResourceItem value) { this.resource.add(value); return this; }
        public RosterItem clearResource() { this.resource.clear(); return this; }
    }
    public static class XmppCannedPresence {
        private int status = 0;
        private String note = "";
        public int getStatus() { return this.status; }
        public XmppCannedPresence setStatus(int value) { this.status = value; return this; }
        public String getNote() { return this.note; }
        public XmppCannedPresence setNote(String value) { this.note = value; return this; }
    }
    public static final class XmppRosterEvents {
        private XmppRosterEvents() {}
        public static class ChangeItem {
            private RosterItem item = new RosterItem();
            public RosterItem getItem() { return this.item; }
            /**
             * This stub accepts null and getItem then returns null. Protobuf-generated builders
             * throw NullPointerException when a message setter gets null.
             */
            public ChangeItem setItem(RosterItem value) { this.item = value; return this; }
        }
        public static class RemoveItem {
            private String address = "";
            public String getAddress() { return this.address; }
            public RemoveItem setAddress(String value) { this.address = value; return this; }
        }
        public static class XmppRosterUpdateEvent {
            private final List<XmppRosterEvents.ChangeItem> added = new ArrayList<XmppRosterEvents.ChangeItem>();
            private final List<XmppRosterEvents.ChangeItem> updated = new ArrayList<XmppRosterEvents.ChangeItem>();
            private final List<XmppRosterEvents.RemoveItem> removed = new ArrayList<XmppRosterEvents.RemoveItem>();
            /**
             * The added, updated and removed lists are all returned live, so changes made through
             * them alter the event itself.
             */
            public List<XmppRosterEvents.ChangeItem> getAddedList() { return this.added; }
            public int getAddedCount() { return this.added.size(); }
            public XmppRosterEvents.ChangeItem getAdded(int index) { return this.added.get(index); }
            public XmppRosterUpdateEvent addAdded(XmppRosterEvents.ChangeItem value) { this.added.add(value); return this; }
            public XmppRosterUpdateEvent clearAdded() { this.added.clear(); return this; }
            public List<XmppRosterEvents.ChangeItem> getUpdatedList() { return this.updated; }
            public int getUpdatedCount() { return this.updated.size(); }
            public XmppRosterEvents.ChangeItem getUpdated(int index) { return this.updated.get(index); }
            public XmppRosterUpdateEvent addUpdated(XmppRosterEvents.ChangeItem value) { this.updated.add(value); return this; }
            public XmppRosterUpdateEvent clearUpdated() { this.updated.clear(); return this; }
            public List<XmppRosterEvents.RemoveItem> getRemovedList() { return this.removed; }
            public int getRemovedCount() { return this.removed.size(); }
            public XmppRosterEvents.RemoveItem getRemoved(int index) { return this.removed.get(index); }
            public XmppRosterUpdateEvent addRemoved(XmppRosterEvents.RemoveItem value) { this.removed.add(value); return this; }
            public XmppRosterUpdateEvent clearRemoved() { this.removed.clear(); return this; }
        }
        public static class XmppRosterPresenceEvent {
            private String resource = "";
            private RosterItem rosterItem = new RosterItem();
            private XmppCannedPresence compositeCannedPresence = new XmppCannedPresence();
            public String getResource() { return this.resource; }
            public XmppRosterPresenceEvent setResource(String value) { this.resource = value; return this; }
            public RosterItem getRosterItem() { return this.rosterItem; }
            public XmppRosterPresenceEvent setRosterItem(RosterItem value) { this.rosterItem = value; return this; }
            public XmppCannedPresence getCompositeCannedPresence() { return this.compositeCannedPresence; }
            public XmppRosterPresenceEvent setCompositeCannedPresence(XmppCannedPresence value) { this.compositeCannedPresence = value; return this; }
        }
        public static class XmppRosterSubscriptionRequestEvent {
            private String address = "";
            private String msg = "";
            public String getAddress() { return this.address; }
            public XmppRosterSubscriptionRequestEvent setAddress(String value) { this.address = value; return this; }
            public String getMsg() { return this.msg; }
            public XmppRosterSubscriptionRequestEvent setMsg(String value) { this.msg = value; return this; }
        }
        public static class XmppRosterUnsubscriptionRequestEvent {
        }
        public static class XmppRosterUpdateFailedEvent {
        }
        public static class XmppRosterErrorEvent {
        }
    }
}
