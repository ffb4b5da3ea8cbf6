// Stands in for the SDK's pb.Xmpp messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

public final class Xmpp {
    private Xmpp() {}
    /**
     * These setters change this object in place and return it, and they accept null, after which
     * the matching getter returns null. In protobuf-generated Java, a message is immutable and is
     * set only through its Builder. That Builder's setter throws NullPointerException for a null
     * string, and a built message's string getters never return null.
     */
    public static class XmppAccountSettings {
        private String username = "";
        private String domain = "";
        private String password = "";
        private String resource = "";
        private int priority = 0;
        private String proxy = "";
        private int port = 0;
        private int keepAliveTime = 0;
        private boolean usePingKeepAlive = false;
        private boolean ignoreCertVerification = false;
        private boolean logXmppStanzas = false;
        private String[] nameServers = new String[0];
        private String[] additionalNameServers = new String[0];
        private String[] acceptedCertPublicKeys = new String[0];
        private String[] requiredCertPublicKeys = new String[0];
        public String getUsername() { return this.username; }
        public XmppAccountSettings setUsername(String value) { this.username = value; return this; }
        public String getDomain() { return this.domain; }
        public XmppAccountSettings setDomain(String value) { this.domain = value; return this; }
        public String getPassword() { return this.password; }
        public XmppAccountSettings setPassword(String value) { this.password = value; return this; }
        public String getResource() { return this.resource; }
        public XmppAccountSettings setResource(String value) { this.resource = value; return this; }
        public int getPriority() { return this.priority; }
        public XmppAccountSettings setPriority(int value) { this.priority = value; return this; }
        public String getProxy() { return this.proxy; }
        public XmppAccountSettings setProxy(String value) { this.proxy = value; return this; }
        public int getPort() { return this.port; }
        public XmppAccountSettings setPort(int value) { this.port = value; return this; }
        public int getKeepAliveTime() { return this.keepAliveTime; }
        public XmppAccountSettings setKeepAliveTime(int value) { this.keepAliveTime = value; return this; }
        public boolean getUsePingKeepAlive() { return this.usePingKeepAlive; }
        public XmppAccountSettings setUsePingKeepAlive(boolean value) { this.usePingKeepAlive = value; return this; }
        public boolean getIgnoreCertVerification() { return this.ignoreCertVerification; }
        public XmppAccountSettings setIgnoreCertVerification(boolean value) { this.ignoreCertVerification = value; return this; }
        public boolean getLogXmppStanzas() { return this.logXmppStanzas; }
        public XmppAccountSettings setLogXmppStanzas(boolean value) { this.logXmppStanzas = value; return this; }
        public String[] getNameServers() { return this.nameServers; }
        public XmppAccountSettings setNameServers(String[] value) { this.nameServers = value; return this; }
        public String[] getAdditionalNameServers() { return this.additionalNameServers; }
        public XmppAccountSettings setAdditionalNameServers(String[] value) { this.additionalNameServers = value; return this; }
        public String[] getAcceptedCertPublicKeys() { return this.acceptedCertPublicKeys; }
        public XmppAccountSettings setAcceptedCertPublicKeys(String[] value) { this.acceptedCertPublicKeys = value; return this; }
        public String[] getRequiredCertPublicKeys() { return this.requiredCertPublicKeys; }
        public XmppAccountSettings setRequiredCertPublicKeys(String[] value) { this.requiredCertPublicKeys = value; return this; }
    }
    public static final class XmppAccountEvents {
        private XmppAccountEvents() {}
        public static class XmppAccountStatusChangedEvent {
            private int accountStatus = 0;
            private int errorCode = 0;
            private String errorText = "";
            public int getAccountStatus() { return this.accountStatus; }
            public XmppAccountStatusChangedEvent setAccountStatus(int value) { this.accountStatus = value; return this; }
            public int getErrorCode() { return this.errorCode; }
            public XmppAccountStatusChangedEvent setErrorCode(int value) { this.errorCode = value; return this; }
            public String getErrorText() { return this.errorText; }
            public XmppAccountStatusChangedEvent setErrorText(String value) { this.errorText = value; return this; }
        }
    }
}
