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
            // Keys are equal when either the SIP number or the JID matches, including when both
            // are null.
            result = equals(that.sipNumber, sipNumber) || equals(that.xmppJid, xmppJid);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // String.valueOf turns a null field into the text "null" before hashing.
        return String.valueOf(xmppJid).hashCode() ^ String.valueOf(sipNumber).hashCode();
    }

    @Override
    public String toString() {
        return String.format("{[SIP:%s],[XMPP:%s]}", sipNumber, xmppJid);
    }
}
