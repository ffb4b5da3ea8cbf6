// Stands in for the SDK's pb.Provision messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

public final class Provision {
    private Provision() {}
    public static class RcsProvisionSettings {
        private String httpUrl = "";
        private String httpsUrl = "";
        private String username = "";
        private String password = "";
        private String iMSI = "";
        private String iMEI = "";
        private String terminalVendor = "";
        private String terminalModel = "";
        private String terminalSwVersion = "";
        private String clientVendor = "";
        private String clientVersion = "";
        private String rcsVersion = "";
        private String friendlyDeviceName = "";
        public String getHttpUrl() { return this.httpUrl; }
        public RcsProvisionSettings setHttpUrl(String value) { this.httpUrl = value; return this; }
        public String getHttpsUrl() { return this.httpsUrl; }
        public RcsProvisionSettings setHttpsUrl(String value) { this.httpsUrl = value; return this; }
        public String getUsername() { return this.username; }
        public RcsProvisionSettings setUsername(String value) { this.username = value; return this; }
        public String getPassword() { return this.password; }
        public RcsProvisionSettings setPassword(String value) { this.password = value; return this; }
        public String getIMSI() { return this.iMSI; }
        public RcsProvisionSettings setIMSI(String value) { this.iMSI = value; return this; }
        public String getIMEI() { return this.iMEI; }
        public RcsProvisionSettings setIMEI(String value) { this.iMEI = value; return this; }
        public String getTerminalVendor() { return this.terminalVendor; }
        public RcsProvisionSettings setTerminalVendor(String value) { this.terminalVendor = value; return this; }
        public String getTerminalModel() { return this.terminalModel; }
        public RcsProvisionSettings setTerminalModel(String value) { this.terminalModel = value; return this; }
        public String getTerminalSwVersion() { return this.terminalSwVersion; }
        public RcsProvisionSettings setTerminalSwVersion(String value) { this.terminalSwVersion = value; return this; }
        public String getClientVendor() { return this.clientVendor; }
        public RcsProvisionSettings setClientVendor(String value) { this.clientVendor = value; return this; }
        public String getClientVersion() { return this.clientVersion; }
        public RcsProvisionSettings setClientVersion(String value) { this.clientVersion = value; return this; }
        public String getRcsVersion() { return this.rcsVersion; }
        public RcsProvisionSettings setRcsVersion(String value) { this.rcsVersion = value; return this; }
        public String getFriendlyDeviceName() { return this.friendlyDeviceName; }
        public RcsProvisionSettings setFriendlyDeviceName(String value) { this.friendlyDeviceName = value; return this; }
    }
    public static final class ProvisionEvents {
        private ProvisionEvents() {}
        public static class RcsProvisionStatusChangedEvent {
        }
        public static class RcsProvisionUserMessageEvent {
            private String title = "";
            private String message = "";
            private boolean showAcceptButton = false;
            private boolean showRejectButton = false;
            public String getTitle() { return this.title; }
            public RcsProvisionUserMessageEvent setTitle(String value) { this.title = value; return this; }
            public String getMessage() { return this.message; }
            public RcsProvisionUserMessageEvent setMessage(String value) { this.message = value; return this; }
            public boolean getShowAcceptButton() { return this.showAcceptButton; }
            public RcsProvisionUserMessageEvent setShowAcceptButton(boolean value) { this.showAcceptButton = value; return this; }
            public boolean getShowRejectButton() { return this.showRejectButton; }
            public RcsProvisionUserMessageEvent setShowRejectButton(boolean value) { this.showRejectButton = value; return this; }
        }
    }
}
