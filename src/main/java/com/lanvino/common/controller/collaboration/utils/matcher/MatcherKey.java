package com.lanvino.common.controller.collaboration.utils.matcher;

public class MatcherKey {
    public String xmppJid = null;
    public String sipNumber = null;

    /**
     * Comparison tolerant of null: two nulls count as equal.
     */
    private boolean equals(String a, String b) {
        return (a == null && b == null) || (a != null && b != null && a.equals(b));
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (other instanceof MatcherKey) {
            MatcherKey that = (MatcherKey) other;
            // Keys are equal when either the SIP number or the JID is set and matches; a null
            // field matches nothing.
            result = that == this
                    || (sipNumber != null && equals(that.sipNumber, sipNumber))
                    || (xmppJid != null && equals(that.xmppJid, xmppJid));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Keys match on either field alone, so neither field can feed the hash.
        return 0;
    }

    @Override
    public String toString() {
        return String.format("{[SIP:%s],[XMPP:%s]}", sipNumber, xmppJid);
    }
}
