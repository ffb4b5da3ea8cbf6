package com.lanvino.common.util.sip;

/**
 * Reads SIP contact addresses such as {@code "Alice" <sip:alice@example.com;user=phone>}.
 */
public class SipUri {

    /**
     * The user and the domain of a contact address. The domain keeps any URI parameters that
     * follow it (";user=phone").
     */
    public static class ParsedSipContactInfos {
        public String userName = "";
        public String domain = "";
    }

    public static ParsedSipContactInfos parseSipContact(String contact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        String uri = contact.trim();
        int open = uri.indexOf('<');
        if (open >= 0) {
            int close = uri.indexOf('>', open);
            uri = close > open ? uri.substring(open + 1, close) : uri.substring(open + 1);
        }
        int colon = uri.indexOf(':');
        if (colon >= 0 && uri.substring(0, colon).matches("(?i)sips?|tel")) {
            uri = uri.substring(colon + 1);
        }
        int at = uri.indexOf('@');
        if (at >= 0) {
            infos.userName = uri.substring(0, at);
            infos.domain = uri.substring(at + 1);
        } else {
            infos.userName = uri;
        }
        return infos;
    }
}
