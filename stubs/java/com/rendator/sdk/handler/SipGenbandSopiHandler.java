// Stands in for the SDK handler interface SipGenbandSopiHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipGenbandSopiApi;
import com.rendator.sdk.pb.Genbandsopi;

public interface SipGenbandSopiHandler {
    int onPersonalAddressBookUpdated(SipGenbandSopiApi source, Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated event);
    int onPersonalAddressBookGroupsUpdated(SipGenbandSopiApi source, Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated event);
    int onGlobalAddressBookSearchResult(SipGenbandSopiApi source, Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult event);
    int onGetAuthorizedUsers(SipGenbandSopiApi source, Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers event);
    int onGetBannedUsers(SipGenbandSopiApi source, Genbandsopi.GenbandSopiEvents.GetBannedUsers event);
    int onGetPoliteBlockedUsers(SipGenbandSopiApi source, Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers event);
    int onError(SipGenbandSopiApi source, Genbandsopi.GenbandSopiEvents.onErrorEvent event);
}
