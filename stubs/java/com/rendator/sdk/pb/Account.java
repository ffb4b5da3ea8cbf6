// Stands in for the SDK's pb.Account messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Account {
    private Account() {}
    public static final class AccountEvents {
        private AccountEvents() {}
        public static class AccountStatusChangedEvent {
            private int accountStatus = 0;
            private int reason = 0;
            private int signalingStatusCode = 0;
            private String signalingResponseText = "";
            public int getAccountStatus() { return this.accountStatus; }
            public AccountStatusChangedEvent setAccountStatus(int value) { this.accountStatus = value; return this; }
            public int getReason() { return this.reason; }
            public AccountStatusChangedEvent setReason(int value) { this.reason = value; return this; }
            public int getSignalingStatusCode() { return this.signalingStatusCode; }
            public AccountStatusChangedEvent setSignalingStatusCode(int value) { this.signalingStatusCode = value; return this; }
            public String getSignalingResponseText() { return this.signalingResponseText; }
            public AccountStatusChangedEvent setSignalingResponseText(String value) { this.signalingResponseText = value; return this; }
        }
        public static class LicensingErrorEvent {
            private String errorText = "";
            public String getErrorText() { return this.errorText; }
            public LicensingErrorEvent setErrorText(String value) { this.errorText = value; return this; }
        }
    }
    public static class AccountSettings {
        private final com.rendator.sdk.pb.nano.Account.AccountSettings nano = new com.rendator.sdk.pb.nano.Account.AccountSettings();
        private String[] acceptedCertPublicKeys = new String[0];
        private String[] requiredCertPublicKeys = new String[0];
        private TunnelConfig tunnelConfig = new TunnelConfig();
        private final List<SipParameterType> additionalFromParameters = new ArrayList<SipParameterType>();
        private final List<SipParameterType> capabilities = new ArrayList<SipParameterType>();
        private final List<String> nameServers = new ArrayList<String>();
        private final List<String> additionalNameServers = new ArrayList<String>();
        private final List<SipResponseType> reRegisterOnResponseTypes = new ArrayList<SipResponseType>();
        public com.rendator.sdk.pb.nano.Account.AccountSettings getNano() { return nano; }
        public String getUsername() { return nano.username; }
        public AccountSettings setUsername(String value) { nano.username = value; return this; }
        public String getDomain() { return nano.domain; }
        public AccountSettings setDomain(String value) { nano.domain = value; return this; }
        public String getPassword() { return nano.password; }
        public AccountSettings setPassword(String value) { nano.password = value; return this; }
        public String getDisplayName() { return nano.displayName; }
        public AccountSettings setDisplayName(String value) { nano.displayName = value; return this; }
        public String getAuthUsername() { return nano.authUsername; }
        public AccountSettings setAuthUsername(String value) { nano.authUsername = value; return this; }
        public String getAuthRealm() { return nano.authRealm; }
        public AccountSettings setAuthRealm(String value) { nano.authRealm = value; return this; }
        public boolean getUseRegistrar() { return nano.useRegistrar; }
        public AccountSettings setUseRegistrar(boolean value) { nano.useRegistrar = value; return this; }
        public String getOutboundProxy() { return nano.outboundProxy; }
        public AccountSettings setOutboundProxy(String value) { nano.outboundProxy = value; return this; }
        public boolean getAlwaysRouteViaOutboundProxy() { return nano.alwaysRouteViaOutboundProxy; }
        public AccountSettings setAlwaysRouteViaOutboundProxy(boolean value) { nano.alwaysRouteViaOutboundProxy = value; return this; }
        public int getRegistrationIntervalSeconds() { return nano.registrationIntervalSeconds; }
        public AccountSettings setRegistrationIntervalSeconds(int value) { nano.registrationIntervalSeconds = value; return this; }
        public int getMinSipPort() { return nano.minSipPort; }
        public AccountSettings setMinSipPort(int value) { nano.minSipPort = value; return this; }
        public int getMaxSipPort() { return nano.maxSipPort; }
        public AccountSettings setMaxSipPort(int value) { nano.maxSipPort = value; return this; }
        public int getIpVersion() { return nano.ipVersion; }
        public AccountSettings setIpVersion(int value) { nano.ipVersion = value; return this; }
        public int getSipTransportType() { return nano.sipTransportType; }
        public AccountSettings setSipTransportType(int value) { nano.sipTransportType = value; return this; }
        public boolean getUseOutbound() { return nano.useOutbound; }
        public AccountSettings setUseOutbound(boolean value) { nano.useOutbound = value; return this; }
        public boolean getUseRport() { return nano.useRport; }
        public AccountSettings setUseRport(boolean value) { nano.useRport = value; return this; }
        public boolean getUseRinstance() { return nano.useRinstance; }
        public AccountSettings setUseRinstance(boolean value) { nano.useRinstance = value; return this; }
        public boolean getUseInstanceId() { return nano.useInstanceId; }
        public AccountSettings setUseInstanceId(boolean value) { nano.useInstanceId = value; return this; }
        public boolean getUseImsAuthHeader() { return nano.useImsAuthHeader; }
        public AccountSettings setUseImsAuthHeader(boolean value) { nano.useImsAuthHeader = value; return this; }
        public String getUserAgent() { return nano.userAgent; }
        public AccountSettings setUserAgent(String value) { nano.userAgent = value; return this; }
        public String getSourceAddress() { return nano.sourceAddress; }
        public AccountSettings setSourceAddress(String value) { nano.sourceAddress = value; return this; }
        public String getStunServer() { return nano.stunServer; }
        public AccountSettings setStunServer(String value) { nano.stunServer = value; return this; }
        public int getStunServerSource() { return nano.stunServerSource; }
        public AccountSettings setStunServerSource(int value) { nano.stunServerSource = value; return this; }
        public int getTcpKeepAliveTime() { return nano.tcpKeepAliveTime; }
        public AccountSettings setTcpKeepAliveTime(int value) { nano.tcpKeepAliveTime = value; return this; }
        public int getUdpKeepAliveTime() { return nano.udpKeepAliveTime; }
        public AccountSettings setUdpKeepAliveTime(int value) { nano.udpKeepAliveTime = value; return this; }
        public int getSessionTimerMode() { return nano.sessionTimerMode; }
        public AccountSettings setSessionTimerMode(int value) { nano.sessionTimerMode = value; return this; }
        public int getSessionTimeSeconds() { return nano.sessionTimeSeconds; }
        public AccountSettings setSessionTimeSeconds(int value) { nano.sessionTimeSeconds = value; return this; }
        public int getSipQosSettings() { return nano.sipQosSettings; }
        public AccountSettings setSipQosSettings(int value) { nano.sipQosSettings = value; return this; }
        public int getSSLVersion() { return nano.sSLVersion; }
        public AccountSettings setSSLVersion(int value) { nano.sSLVersion = value; return this; }
        public boolean getIgnoreCertVerification() { return nano.ignoreCertVerification; }
        public AccountSettings setIgnoreCertVerification(boolean value) { nano.ignoreCertVerification = value; return this; }
        public boolean getPreferPAssertedIdentity() { return nano.preferPAssertedIdentity; }
        public AccountSettings setPreferPAssertedIdentity(boolean value) { nano.preferPAssertedIdentity = value; return this; }
        public boolean getEnableRegeventDeregistration() { return nano.enableRegeventDeregistration; }
        public AccountSettings setEnableRegeventDeregistration(boolean value) { nano.enableRegeventDeregistration = value; return this; }
        public boolean getAutoRetryOnTransportDisconnect() { return nano.autoRetryOnTransportDisconnect; }
        public AccountSettings setAutoRetryOnTransportDisconnect(boolean value) { nano.autoRetryOnTransportDisconnect = value; return this; }
        public String getOtherNonEscapedCharsInUri() { return nano.otherNonEscapedCharsInUri; }
        public AccountSettings setOtherNonEscapedCharsInUri(String value) { nano.otherNonEscapedCharsInUri = value; return this; }
        public String[] getAcceptedCertPublicKeys() { return this.acceptedCertPublicKeys; }
        public AccountSettings setAcceptedCertPublicKeys(String[] value) { this.acceptedCertPublicKeys = value; return this; }
        public String[] getRequiredCertPublicKeys() { return this.requiredCertPublicKeys; }
        public AccountSettings setRequiredCertPublicKeys(String[] value) { this.requiredCertPublicKeys = value; return this; }
        public TunnelConfig getTunnelConfig() { return this.tunnelConfig; }
        public AccountSettings setTunnelConfig(TunnelConfig value) { this.tunnelConfig = value; return this; }
        public List<SipParameterType> getAdditionalFromParametersList() { return this.additionalFromParameters; }
        public int getAdditionalFromParametersCount() { return this.additionalFromParameters.size(); }
        public SipParameterType getAdditionalFromParameters(int index) { return this.additionalFromParameters.get(index); }
        public AccountSettings addAdditionalFromParameters(SipParameterType value) { this.additionalFromParameters.add(value); return this; }
        public AccountSettings clearAdditionalFromParameters() { this.additionalFromParameters.clear(); return this; }
        public List<SipParameterType> getCapabilitiesList() { return this.capabilities; }
        public int getCapabilitiesCount() { return this.capabilities.size(); }
        public SipParameterType getCapabilities(int index) { return this.capabilities.get(index); }
        public AccountSettings addCapabilities(SipParameterType value) { this.capabilities.add(value); return this; }
        public AccountSettings clearCapabilities() { this.capabilities.clear(); return this; }
        public List<String> getNameServersList() { return this.nameServers; }
        public int getNameServersCount() { return this.nameServers.size(); }
        public String getNameServers(int index) { return this.nameServers.get(index); }
        public AccountSettings addNameServers(String value) { this.nameServers.add(value); return this; }
        public AccountSettings clearNameServers() { this.nameServers.clear(); return this; }
        public List<String> getAdditionalNameServersList() { return this.additionalNameServers; }
        public int getAdditionalNameServersCount() { return this.additionalNameServers.size(); }
        public String getAdditionalNameServers(int index) { return this.additionalNameServers.get(index); }
        public AccountSettings addAdditionalNameServers(String value) { this.additionalNameServers.add(value); return this; }
        public AccountSettings clearAdditionalNameServers() { this.additionalNameServers.clear(); return this; }
        public List<SipResponseType> getReRegisterOnResponseTypesList() { return this.reRegisterOnResponseTypes; }
        public int getReRegisterOnResponseTypesCount() { return this.reRegisterOnResponseTypes.size(); }
        public SipResponseType getReRegisterOnResponseTypes(int index) { return this.reRegisterOnResponseTypes.get(index); }
        public AccountSettings addReRegisterOnResponseTypes(SipResponseType value) { this.reRegisterOnResponseTypes.add(value); return this; }
        public AccountSettings clearReRegisterOnResponseTypes() { this.reRegisterOnResponseTypes.clear(); return this; }
    }
    public static class SipHeader {
        private String name = "";
        private String value = "";
        public String getName() { return this.name; }
        public SipHeader setName(String value) { this.name = value; return this; }
        public String getValue() { return this.value; }
        public SipHeader setValue(String value) { this.value = value; return this; }
        public static List<com.rendator.sdk.pb.nano.Account.SipHeader> toNano(java.util.Collection<SipHeader> headers) {
            List<com.rendator.sdk.pb.nano.Account.SipHeader> result = new ArrayList<com.rendator.sdk.pb.nano.Account.SipHeader>();
            for (SipHeader header : headers) {
                com.rendator.sdk.pb.nano.Account.SipHeader nano = new com.rendator.sdk.pb.nano.Account.SipHeader();
                nano.name = header.name;
                nano.value = header.value;
                result.add(nano);
            }
            return result;
        }
    }
    public static class SipParameterType {
        private String name = "";
        private String value = "";
        public String getName() { return this.name; }
        public SipParameterType setName(String value) { this.name = value; return this; }
        public String getValue() { return this.value; }
        public SipParameterType setValue(String value) { this.value = value; return this; }
    }
    public static class SipResponseType {
        private String method = "";
        private int responseCode = 0;
        public String getMethod() { return this.method; }
        public SipResponseType setMethod(String value) { this.method = value; return this; }
        public int getResponseCode() { return this.responseCode; }
        public SipResponseType setResponseCode(int value) { this.responseCode = value; return this; }
    }
    public static class TunnelConfig {
        private boolean useTunnel = false;
        private String server = "";
        private int transportType = 0;
        private int redundancyFactor = 0;
        private boolean doLoadBalancing = false;
        private boolean ignoreCertVerification = false;
        private boolean disableNagleAlgorithm = false;
        public boolean getUseTunnel() { return this.useTunnel; }
        public TunnelConfig setUseTunnel(boolean value) { this.useTunnel = value; return this; }
        public String getServer() { return this.server; }
        public TunnelConfig setServer(String value) { this.server = value; return this; }
        public int getTransportType() { return this.transportType; }
        public TunnelConfig setTransportType(int value) { this.transportType = value; return this; }
        public int getRedundancyFactor() { return this.redundancyFactor; }
        public TunnelConfig setRedundancyFactor(int value) { this.redundancyFactor = value; return this; }
        public boolean getDoLoadBalancing() { return this.doLoadBalancing; }
        public TunnelConfig setDoLoadBalancing(boolean value) { this.doLoadBalancing = value; return this; }
        public boolean getIgnoreCertVerification() { return this.ignoreCertVerification; }
        public TunnelConfig setIgnoreCertVerification(boolean value) { this.ignoreCertVerification = value; return this; }
        public boolean getDisableNagleAlgorithm() { return this.disableNagleAlgorithm; }
        public TunnelConfig setDisableNagleAlgorithm(boolean value) { this.disableNagleAlgorithm = value; return this; }
    }
}
