// Stands in for the SDK's pb.nano.Account messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb.nano;

/**
 * Holds SIP account settings and account API requests as classes with public fields and no
 * methods. Strings start as "", numbers at 0, booleans at false, nested messages at null and
 * repeated fields at empty arrays. A caller builds a request by assigning these fields directly.
 */
public final class Account {
    private Account() {}
    public static class AccountSettings {
        public String username = "";
        public String domain = "";
        public String password = "";
        public String displayName = "";
        public String authUsername = "";
        public String authRealm = "";
        public boolean useRegistrar = false;
        public String outboundProxy = "";
        public boolean alwaysRouteViaOutboundProxy = false;
        public int registrationIntervalSeconds = 0;
        public int minSipPort = 0;
        public int maxSipPort = 0;
        public int ipVersion = 0;
        public int sipTransportType = 0;
        public boolean useOutbound = false;
        public boolean useRport = false;
        public boolean useRinstance = false;
        public boolean useInstanceId = false;
        public boolean useImsAuthHeader = false;
        public String userAgent = "";
        public String sourceAddress = "";
        public String stunServer = "";
        public int stunServerSource = 0;
        public int tcpKeepAliveTime = 0;
        public int udpKeepAliveTime = 0;
        public int sessionTimerMode = 0;
        public int sessionTimeSeconds = 0;
        public int sipQosSettings = 0;
        public int sSLVersion = 0;
        public boolean ignoreCertVerification = false;
        public boolean preferPAssertedIdentity = false;
        public boolean enableRegeventDeregistration = false;
        public boolean autoRetryOnTransportDisconnect = false;
        public String otherNonEscapedCharsInUri = "";
    }
    public static class AccountApi {
        public int phoneHandle = 0;
        /**
         * Every operation field starts null, and this stub does nothing to check or limit how many
         * of them are set.
         */
        public AccountApi.Create create = null;
        public AccountApi.Enable enable = null;
        public AccountApi.Disable disable = null;
        public AccountApi.Destroy destroy = null;
        public AccountApi.AdornMessage adornMessage = null;
        public AccountApi.ApplySettings applySettings = null;
        public AccountApi.ConfigureDefaultAccountSettings configureDefaultAccountSettings = null;
        public AccountApi.ConfigureTransportAccountSettings configureTransportAccountSettings = null;
        public AccountApi.AddRestrictedNetwork addRestrictedNetwork = null;
        public AccountApi.RemoveRestrictedNetwork removeRestrictedNetwork = null;
        public AccountApi.SetT1TimerValueMs setT1TimerValueMs = null;
        public AccountApi.SetT2TimerValueMs setT2TimerValueMs = null;
        public AccountApi.SetT4TimerValueMs setT4TimerValueMs = null;
        public AccountApi.SetTDTimerValueMs setTDTimerValueMs = null;
        public AccountApi.SetUseAlias setUseAlias = null;
        public static class Create {
            public AccountSettings settings = null;
        }
        public static class Enable {
            public int accountHandle = 0;
        }
        public static class Disable {
            public int accountHandle = 0;
        }
        public static class Destroy {
            public int accountHandle = 0;
        }
        public static class AdornMessage {
            public int accountHandle = 0;
            public int adornmentMessageId = 0;
            public SipHeader[] customHeaders = new SipHeader[0];
        }
        public static class ApplySettings {
            public int accountHandle = 0;
        }
        public static class ConfigureDefaultAccountSettings {
            public int accountHandle = 0;
            public AccountSettings settings = null;
        }
        public static class ConfigureTransportAccountSettings {
            public int accountHandle = 0;
            public int networkType = 0;
            public AccountSettings settings = null;
        }
        public static class AddRestrictedNetwork {
            public int accountHandle = 0;
            public int networkType = 0;
        }
        public static class RemoveRestrictedNetwork {
            public int accountHandle = 0;
            public int networkType = 0;
        }
        public static class SetT1TimerValueMs {
            public int accountHandle = 0;
            public int t1TimerValueMs = 0;
        }
        public static class SetT2TimerValueMs {
            public int accountHandle = 0;
            public int t2TimerValueMs = 0;
        }
        public static class SetT4TimerValueMs {
            public int accountHandle = 0;
            public int t4TimerValueMs = 0;
        }
        public static class SetTDTimerValueMs {
            public int accountHandle = 0;
            public int tdTimerValueMs = 0;
        }
        public static class SetUseAlias {
            public int accountHandle = 0;
            public boolean useAlias = false;
        }
    }
    public static class SipHeader {
        public String name = "";
        public String value = "";
    }
}
