/*
 * Tests Validator's checks for addresses, ports, intervals, names and phone numbers, and its
 * helpers that strip and reformat numbers for dialling. Each static call takes one string and
 * stands alone.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The patterns that account and settings screens validate their fields with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidatorTest {

    @Test
    public void addressesAndPortsFollowTheirRanges() {
        assertTrue(Validator.isValidIpAddress("192.168.0.255"));
        // 256 is above the 255 that one octet can hold.
        assertFalse(Validator.isValidIpAddress("192.168.0.256"));
        assertTrue(Validator.isValidHostName("sip.example.com"));
        // A dotted run of digits is not accepted as a host name.
        assertFalse(Validator.isValidHostName("10.0.0.1"));
        assertTrue(Validator.isValidIPAddressPortCombination("10.0.0.1:5060"));
        // 65536 is one past the largest port, 65535.
        assertFalse(Validator.isValidIPAddressPortCombination("10.0.0.1:65536"));
        assertTrue(Validator.isValidHostPortCombination("proxy.example.com:5061"));
        // A leading zero in the port is rejected.
        assertFalse(Validator.isValidHostPortCombination("proxy.example.com:05061"));
        assertTrue(Validator.isValidRtpPort("4000"));
        // 4000 passes and 4001 fails.
        assertFalse(Validator.isValidRtpPort("4001"));
        // A value far beyond the port range is rejected.
        assertFalse(Validator.isValidPort("99999999999"));
        assertTrue(Validator.isValidRegistrationInterval("3600"));
        // 3600 passes and 29 fails.
        assertFalse(Validator.isValidRegistrationInterval("29"));
    }

    @Test
    public void namesAndNumbersAllowOnlyTheirCharacters() {
        // Surrounding spaces are allowed, and @ is refused in a user name but accepted in an auth
        // name.
        assertTrue(Validator.isValidUserName(" alice.smith "));
        assertFalse(Validator.isValidUserName("alice@example.com"));
        assertTrue(Validator.isValidAuthName("alice@example.com"));
        // A name made only of spaces is rejected.
        assertFalse(Validator.isValidUserName("   "));
        assertTrue(Validator.isValidPhoneNumber("+1 (800) 555-1234"));
        // Plus, spaces, parentheses and dashes pass, while square brackets and @ fail.
        assertFalse(Validator.isValidPhoneNumber("555[1234]"));
        assertFalse(Validator.isValidPhoneNumber(" @ "));
        assertTrue(Validator.isAnonymousAddress("anonymous@Anonymous.invalid"));
    }

    @Test
    public void numbersAreCleanedAndFormattedForDialling() {
        // Parentheses, spaces and dashes are removed, leaving the digits.
        assertEquals("8005551234", Validator.getSanitizedPhoneNumber("(800) 555-1234"));
        // The dash in the user part is removed, and spaces before the @ are dropped too.
        assertEquals("5551234@host", Validator.cleanSipUri("555-1234@host"));
        assertEquals("+1555@host", Validator.cleanSipUri("+1555 @host"));
        // 01118005551234 loses its 011, and the rest, 1 8005551234, comes out as "1(800)
        // 555-1234".
        assertEquals("1(800) 555-1234", Validator.getMetaswitchFormattedNumber("01118005551234"));
        assertEquals("(800) 555-1234", Validator.getMetaswitchFormattedNumber("8005551234"));
        // A star code is returned as given.
        assertEquals("*72", Validator.getMetaswitchFormattedNumber("*72"));
        // The digits 012345678 come back reversed with the zero left off, as 87654321.
        assertEquals("87654321", Validator.getNumberForPhoneLookup("0123-4567-8"));
        // The plus, spaces and dash are removed.
        assertEquals("1800555", Validator.sanitizeNumber("+1 800-555"));
    }
}
