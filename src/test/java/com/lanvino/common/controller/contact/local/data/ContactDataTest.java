/*
 * Checks PhoneNumber subtype labels and domain stripping. It also checks that a ContactFullInfo
 * built from ContactData reads its softphones, extension and account from ContactsDB. setUp
 * initialises Utils and LocalString with the test Application, then clears ContactsDB's static
 * instance so ContactsDB.get() opens a database for this Application.
 */
package com.lanvino.common.controller.contact.local.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The contact data that the contact, call-log and SMS screens read. */
@RunWith(RobolectricTestRunner.class)
public class ContactDataTest {

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Utils.init(app, true);
        LocalString.setContext(app);
        // ContactsDB keeps its first instance; each test has a new application and database.
        Field instance = ContactsDB.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Numbers name their kind as getPhoneTypeForNumber and the SMS screen show it. */
    @Test
    public void numbersNameTheirKindAndDropTheDomainOnRequest() {
        // Phone.TYPE_MOBILE reads as "Mobile" and counts as mobile.
        PhoneNumber mobile = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_MOBILE, "5551234", false, null, 7L);
        assertEquals("Mobile", mobile.getSubTypeString());
        assertTrue(mobile.isMobile());

        // A custom subtype shows its own label "Boat"; with the label set to null it falls back to
        // "Custom".
        PhoneNumber custom = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_CUSTOM, "5559876", false, "Boat", 8L);
        assertEquals("Boat", custom.getSubTypeString());
        custom.setSubtypeLabel(null);
        assertEquals("Custom", custom.getSubTypeString());

        // For a softphone number, getNumber(false) drops the "@example.com" part and
        // getNumber(true) keeps it.
        PhoneNumber softphone = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, PhoneNumber.SUBTYPE_SOFTPHONE, "1001@example.com", false, null, -3L);
        assertEquals("Softphone", softphone.getSubTypeString());
        assertEquals("1001", softphone.getNumber(false));
        assertEquals("1001@example.com", softphone.getNumber(true));
        assertFalse(softphone.isMobile());

        // A number built empty and given the eSipAddress main type reads as "SIP address", with no
        // subtype set.
        PhoneNumber sip = new PhoneNumber();
        sip.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
        sip.setNumber("ann@example.com");
        assertEquals("SIP address", sip.getSubTypeString());
    }

    /** An address-book contact brings its softphones, extension and account from ContactsDB. */
    @Test
    public void fullInfoOfAnAddressBookContactReadsContactsDb() {
        ContactsDB db = ContactsDB.get();
        // Contact 11 gets two softphones, read back in insertion order, and one extension "1001"
        // on domain "example.com" for account "work".
        db.insertSoftphone(11, "2002@example.com");
        db.insertSoftphone(11, "2003@example.com");
        db.insertExtension(11, "1001", "example.com", "work");
        // The name passed in is empty, and the UI name becomes first and last name joined by a
        // space: "Ann Lee".
        ContactData data = new ContactData(11, -1, "");
        data.setFirstName("Ann");
        data.setLastName("Lee");

        ContactFullInfo info = new ContactFullInfo(data);
        assertEquals(2, info.getSoftphonesCount());
        assertEquals("2002@example.com", info.getSoftphones().get(0).getNumber());
        assertEquals("Softphone", info.getSoftphones().get(0).getSubTypeString());
        assertEquals("1001@example.com", info.getExtensionWithDomain());
        assertEquals("work", info.getAccountId());
        assertEquals("Ann Lee", info.getDisplayNameForUI());

        // Contact 12 has no ContactsDB rows: no softphones, a null extension, and the display name
        // comes from the name given to ContactData.
        ContactFullInfo other = new ContactFullInfo(new ContactData(12, -1, "Bob"));
        assertEquals(0, other.getSoftphonesCount());
        assertNull(other.getExtensionWithDomain());
        assertEquals("Bob", other.getDisplayNameForUI());
    }
}
