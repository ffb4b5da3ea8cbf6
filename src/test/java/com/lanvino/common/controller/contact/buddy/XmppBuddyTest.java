/*
 * Builds XmppBuddy objects whose display name is their JID and whose vCard carries given and
 * family names. Sorting a list of them under two settings of Utils.initContactOrder checks that
 * the order follows the vCard names. A second test checks that the vCard phone list puts preferred
 * numbers before the rest.
 */
package com.lanvino.common.controller.contact.buddy;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** XMPP buddies as the buddy controller builds them from fetched vCards. */
@RunWith(RobolectricTestRunner.class)
public class XmppBuddyTest {

    /**
     * The display name is set to the JID, so any order that differs from JID order must come from
     * the vCard names.
     */
    private static XmppBuddy buddy(String jid, String given, String family) {
        VCard vCard = new VCard();
        vCard.setJid(jid);
        vCard.setGivenName(given);
        vCard.setFamilyName(family);
        XmppBuddy buddy = new XmppBuddy();
        buddy.setImAddress(jid);
        buddy.setDisplayName(jid);
        buddy.setVCard(vCard);
        return buddy;
    }

    /** The buddy list sorts XMPP buddies by the names of their vCards. */
    @Test
    public void vCardNamesOrderTheBuddyList() {
        XmppBuddy ann = buddy("ann@example.com", "Ann", "Zed");
        XmppBuddy bob = buddy("bob@example.com", "Bob", "Young");
        List<Buddy> list = new ArrayList<Buddy>(Arrays.asList(ann, bob));

        // With (1, 2), Bob Young sorts before Ann Zed, matching the family names and going against
        // JID order.
        Utils.initContactOrder(1, 2);
        Collections.sort(list);
        assertEquals(Arrays.<Buddy>asList(bob, ann), list);

        // With (1, 1), Ann sorts before Bob, matching the given names.
        Utils.initContactOrder(1, 1);
        Collections.sort(list);
        assertEquals(Arrays.<Buddy>asList(ann, bob), list);
    }

    /** A single number is dialled directly, so the preferred ones lead the phone list. */
    @Test
    public void preferredNumbersLeadTheVCardPhoneList() {
        VCard vCard = new VCard();
        // Inserted as Work 100 (not preferred), Cell 200 (preferred), Home 300 (preferred), Fax
        // 400 (not preferred). Preferred numbers come first and each group keeps insertion order,
        // giving 200, 300, 100, 400.
        vCard.insertPhoneNumber(VCard.EPhoneType.Work, "100", false);
        vCard.insertPhoneNumber(VCard.EPhoneType.Cell, "200", true);
        vCard.insertPhoneNumber(VCard.EPhoneType.Home, "300", true);
        vCard.insertPhoneNumber(VCard.EPhoneType.Fax, "400", false);

        List<String> numbers = new ArrayList<String>();
        for (VCard.PhoneNumberType phone : vCard.getPhoneList())
            numbers.add(phone.number);
        assertEquals(Arrays.asList("200", "300", "100", "400"), numbers);
        assertEquals(VCard.EPhoneType.Cell, vCard.getPhoneList().get(0).phoneType);
    }
}
