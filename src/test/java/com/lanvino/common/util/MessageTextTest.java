/*
 * Plain JUnit tests with no Robolectric runner. The first test covers EmoticonUtils, which
 * replaces text emoticons with Unicode characters. The second covers SipUri.parseSipContact, which
 * splits an identity into user and domain.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.util.sip.SipUri;

import org.junit.Test;

/** Text of instant messages: emoticons sent as Unicode, and the sender read from an asserted identity. */
public class MessageTextTest {

    @Test
    public void emoticonsStandingAloneBecomeUnicode() {
        // The standalone ":-)" and "<3" are replaced, while the ":)" inside the URL stays as text.
        assertEquals("hi \uD83D\uDE0A see http://x.org/:) \u2764",
                EmoticonUtils.injectEmoticons("hi :-) see http://x.org/:) <3"));
        // ":);)" run together is left alone, while the standalone ":P" is replaced.
        assertEquals(":);) ok \uD83D\uDE1B", EmoticonUtils.injectEmoticons(":);) ok :P"));
    }

    @Test
    public void assertedIdentityGivesUserAndDomain() {
        SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact("\"Bob\" <sip:bob@example.com;user=phone>");
        assertEquals("bob", infos.userName);
        // Parameters after the host stay in the domain.
        assertEquals("example.com;user=phone", infos.domain);
        infos = SipUri.parseSipContact("tel:+15551234");
        assertEquals("+15551234", infos.userName);
        // A tel: URI gives the number as the user name and an empty domain.
        assertEquals("", infos.domain);
    }
}
