// Stands in for the SDK's pb.Genbandsopi messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Address-book entries, client settings and event wrappers, each a plain mutable object whose
 * setters overwrite one field and return the same object for chaining. Unset strings read as
 * empty, the flag as false, and each list starts empty.
 */
public final class Genbandsopi {
    private Genbandsopi() {}
    public static class AddressBookEntry {
        private String entryId = "";
        private String nickname = "";
        private String firstName = "";
        private String lastName = "";
        private String primaryContact = "";
        private String businessPhone = "";
        private String homePhone = "";
        private String mobilePhone = "";
        private String emailAddress = "";
        private String group = "";
        public String getEntryId() { return this.entryId; }
        public AddressBookEntry setEntryId(String value) { this.entryId = value; return this; }
        public String getNickname() { return this.nickname; }
        public AddressBookEntry setNickname(String value) { this.nickname = value; return this; }
        public String getFirstName() { return this.firstName; }
        public AddressBookEntry setFirstName(String value) { this.firstName = value; return this; }
        public String getLastName() { return this.lastName; }
        public AddressBookEntry setLastName(String value) { this.lastName = value; return this; }
        public String getPrimaryContact() { return this.primaryContact; }
        public AddressBookEntry setPrimaryContact(String value) { this.primaryContact = value; return this; }
        public String getBusinessPhone() { return this.businessPhone; }
        public AddressBookEntry setBusinessPhone(String value) { this.businessPhone = value; return this; }
        public String getHomePhone() { return this.homePhone; }
        public AddressBookEntry setHomePhone(String value) { this.homePhone = value; return this; }
        public String getMobilePhone() { return this.mobilePhone; }
        public AddressBookEntry setMobilePhone(String value) { this.mobilePhone = value; return this; }
        public String getEmailAddress() { return this.emailAddress; }
        public AddressBookEntry setEmailAddress(String value) { this.emailAddress = value; return this; }
        public String getGroup() { return this.group; }
        public AddressBookEntry setGroup(String value) { this.group = value; return this; }
    }
    public static class GenbandSopiClientSettings {
        private String serverUrl = "";
        private String username = "";
        private String password = "";
        private String userAgent = "";
        private boolean ignoreCertValidation = false;
        public String getServerUrl() { return this.serverUrl; }
        public GenbandSopiClientSettings setServerUrl(String value) { this.serverUrl = value; return this; }
        public String getUsername() { return this.username; }
        public GenbandSopiClientSettings setUsername(String value) { this.username = value; return this; }
        public String getPassword() { return this.password; }
        public GenbandSopiClientSettings setPassword(String value) { this.password = value; return this; }
        public String getUserAgent() { return this.userAgent; }
        public GenbandSopiClientSettings setUserAgent(String value) { this.userAgent = value; return this; }
        public boolean getIgnoreCertValidation() { return this.ignoreCertValidation; }
        public GenbandSopiClientSettings ignoreCertValidation(boolean value) { this.ignoreCertValidation = value; return this; }
    }
    public static final class GenbandSopiEvents {
        private GenbandSopiEvents() {}
        public static class AddressBookGroupsUpdatedEvent {
            private final List<String> groups = new ArrayList<String>();
            /**
             * Returns the backing list itself, so adding to or clearing it through this reference
             * changes the event.
             */
            public List<String> getGroupsList() { return this.groups; }
            public int getGroupsCount() { return this.groups.size(); }
            public String getGroups(int index) { return this.groups.get(index); }
            public AddressBookGroupsUpdatedEvent addGroups(String value) { this.groups.add(value); return this; }
            public AddressBookGroupsUpdatedEvent clearGroups() { this.groups.clear(); return this; }
        }
        public static class AddressBookUpdatedEvent {
            private final List<AddressBookEntry> addressEntries = new ArrayList<AddressBookEntry>();
            public List<AddressBookEntry> getAddressEntriesList() { return this.addressEntries; }
            public int getAddressEntriesCount() { return this.addressEntries.size(); }
            public AddressBookEntry getAddressEntries(int index) { return this.addressEntries.get(index); }
            public AddressBookUpdatedEvent addAddressEntries(AddressBookEntry value) { this.addressEntries.add(value); return this; }
            public AddressBookUpdatedEvent clearAddressEntries() { this.addressEntries.clear(); return this; }
        }
        public static class GetAuthorizedUsers {
        }
        public static class GetBannedUsers {
        }
        public static class GetPoliteBlockedUsers {
        }
        public static class SearchGlobalAddressBookResultEvent {
            private String searchQuery = "";
            private final List<AddressBookEntry> addressBookEntry = new ArrayList<AddressBookEntry>();
            public String getSearchQuery() { return this.searchQuery; }
            public SearchGlobalAddressBookResultEvent setSearchQuery(String value) { this.searchQuery = value; return this; }
            public List<AddressBookEntry> getAddressBookEntryList() { return this.addressBookEntry; }
            public int getAddressBookEntryCount() { return this.addressBookEntry.size(); }
            public AddressBookEntry getAddressBookEntry(int index) { return this.addressBookEntry.get(index); }
            public SearchGlobalAddressBookResultEvent addAddressBookEntry(AddressBookEntry value) { this.addressBookEntry.add(value); return this; }
            public SearchGlobalAddressBookResultEvent clearAddressBookEntry() { this.addressBookEntry.clear(); return this; }
        }
        public static class GlobalAddressBookSearchResult {
            /**
             * Each wrapper starts with its own fresh inner event, so the getter gives a usable
             * object until a setter replaces it.
             */
            private GenbandSopiEvents.SearchGlobalAddressBookResultEvent searchGlobalAddressBookResultEvent = new GenbandSopiEvents.SearchGlobalAddressBookResultEvent();
            public GenbandSopiEvents.SearchGlobalAddressBookResultEvent getSearchGlobalAddressBookResultEvent() { return this.searchGlobalAddressBookResultEvent; }
            public GlobalAddressBookSearchResult setSearchGlobalAddressBookResultEvent(GenbandSopiEvents.SearchGlobalAddressBookResultEvent value) { this.searchGlobalAddressBookResultEvent = value; return this; }
        }
        public static class PersonalAddressBookGroupsUpdated {
            private GenbandSopiEvents.AddressBookGroupsUpdatedEvent addressBookGroupsUpdatedEvent = new GenbandSopiEvents.AddressBookGroupsUpdatedEvent();
            public GenbandSopiEvents.AddressBookGroupsUpdatedEvent getAddressBookGroupsUpdatedEvent() { return this.addressBookGroupsUpdatedEvent; }
            public PersonalAddressBookGroupsUpdated setAddressBookGroupsUpdatedEvent(GenbandSopiEvents.AddressBookGroupsUpdatedEvent value) { this.addressBookGroupsUpdatedEvent = value; return this; }
        }
        public static class PersonalAddressBookUpdated {
            private GenbandSopiEvents.AddressBookUpdatedEvent addressBookUpdatedEvent = new GenbandSopiEvents.AddressBookUpdatedEvent();
            public GenbandSopiEvents.AddressBookUpdatedEvent getAddressBookUpdatedEvent() { return this.addressBookUpdatedEvent; }
            public PersonalAddressBookUpdated setAddressBookUpdatedEvent(GenbandSopiEvents.AddressBookUpdatedEvent value) { this.addressBookUpdatedEvent = value; return this; }
        }
        public static class onErrorEvent {
            private String errorText = "";
            public String getErrorText() { return this.errorText; }
            public onErrorEvent setErrorText(String value) { this.errorText = value; return this; }
        }
    }
}
