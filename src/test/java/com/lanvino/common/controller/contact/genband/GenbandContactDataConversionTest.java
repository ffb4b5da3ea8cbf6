/*
 * Fills a contact data object of type ePab marked as a buddy, converts it to an address-book entry
 * and back, then to a ContactFullInfo. The test checks that every field survives the round trip
 * and that the result is shown as a friend.
 */
package com.lanvino.common.controller.contact.genband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.rendator.sdk.pb.Genbandsopi;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Personal address book entries as the Genband contact controller stores and shows them. */
@RunWith(RobolectricTestRunner.class)
public class GenbandContactDataConversionTest {

    @Test
    public void friendKeepsItsFieldsThroughTheAddressBookAndIsShownAsAFriend() {
        GenbandContactDataObject friend = new GenbandContactDataObject();
        friend.setAccountId("gb");
        friend.setType(GenbandContactDataObject.ContactType.ePab);
        friend.setBuddy(true);
        friend.setName("bob");
        friend.setFirstName("Bob");
        friend.setLastName("Stone");
        friend.setPrimaryContact("bob@example.com");
        friend.setMobile("5551234");

        Genbandsopi.AddressBookEntry entry = GenbandContactDataConversion.getAddressBookEntry(friend);
        // entries are updated and deleted by the contact's name
        assertEquals("bob", entry.getEntryId());
        // Read back for account "gb"; the result must be equal both by compareFull and by equals.
        GenbandContactDataObject back = GenbandContactDataConversion.getDataObjectList(Collections.singletonList(entry), "gb", true).get(0);
        assertEquals(0, back.compareFull(friend));
        assertEquals(friend, back);

        // The friend view takes its raw key from the name, its SIP address from the primary
        // contact and its first phone from the mobile number. Its id is negative.
        ContactFullInfo info = GenbandContactDataConversion.getFriendsContactFullInfo(back);
        assertEquals(ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND, info.getType());
        assertEquals("bob", info.getRawKey());
        assertEquals("bob@example.com", info.getSipAddress());
        assertEquals("5551234", info.getPhones().get(0).getNumber());
        assertTrue(info.getId() < 0);
    }
}
