/*
 * Gathers device, platform, account, network and memory state and writes it out as multi-line
 * debug log entries. Small reader methods each pull one value from the Android system settings
 * tables through the application context's ContentResolver. Each public log method then builds one
 * StringBuilder from those readers, Utils queries and account settings, and emits it in a single
 * Log.d call under the "LogUtils" tag. Every public log method is synchronized static, so they all
 * share the class lock and two dumps from this class never run at once; nested calls, such as
 * account dispatch or the Genband block, re-enter the lock they already hold.
 */
package com.lanvino.common.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

/**
 * Has only static methods and no fields, so there is no instance state; the only shared inputs are
 * the settings store, the Utils context and the accounts passed in.
 */
public class LogUtils {

    /**
     * Every settings read goes through here, so Utils.getContext() must already return a context
     * before any reader or log method runs. The resolver is fetched again on each call rather than
     * cached.
     */
    private static ContentResolver getContentResolver() {
        return Utils.getContext().getContentResolver();
    }

    /**
     * Divides by 1048576 (2^20) as a double and keeps one decimal, so 1572864 bytes gives "1.5 MB"
     * and 0 gives "0.0 MB". String.format uses the default locale, so the decimal separator can be
     * a comma on some devices.
     */
    private static String toMegaBytes(long bytes) {
        return String.format("%.1f MB", bytes / 1048576.0);
    }

    /**
     * Reads the integer flag with a default of 0, so a missing setting reports false and any
     * nonzero value counts as on.
     */
    public static boolean isAirplaneModeOn() {
        return Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Follows the same nonzero-is-on rule as the airplane check, reading from the Secure table,
     * and so does the WiFi check below.
     */
    public static boolean isBluetoothOn() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.BLUETOOTH_ON, 0) != 0;
    }

    public static boolean isWiFiOn() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Global.WIFI_ON, 0) != 0;
    }

    /**
     * Returns the raw stored string, not a boolean. Settings.System.getString returns null when
     * the key is absent, and the log lines then print "null".
     */
    public static String isStaticIPAddressOn() {
        return Settings.System.getString(getContentResolver(), Settings.System.WIFI_STATIC_IP);
    }


    /**
     * The stored value is in milliseconds and is integer-divided down to whole seconds: 30000
     * gives 30, 1500 gives 1, and a missing value gives 0.
     */
    public static int screenOffTimeout() {
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0) / 1000;
    }

    /**
     * Reads the setting by a literal key with a default of 0 and hands the number back
     * uninterpreted.
     */
    public static int dimScreen() {
        return Settings.System.getInt(getContentResolver(), "dim_screen", 0);
    }

    public static int volumeNotification() {
        return 0;
    }

    /**
     * Returns the ringer mode as the raw stored string, which is null if the key is unset.
     */
    public static String ringMode() {
        return Settings.System.getString(getContentResolver(), Settings.Global.MODE_RINGER);
    }

    public static String ringtone() {
        return Settings.System.getString(getContentResolver(), Settings.System.RINGTONE);
    }

    /**
     * Returns the raw integer, or 0 when the key is missing.
     */
    public static int vibrate() {
        return Settings.System.getInt(getContentResolver(), Settings.System.VIBRATE_ON, 0);
    }

    public static int voiceCallVolume() {
        return 0;
    }

    /**
     * Reads by a literal key; a missing key reads as 0 and so reports false.
     */
    public static boolean isWiFiWatchDogOn() {
        return Settings.Secure.getInt(getContentResolver(), "wifi_watchdog_on", 0) != 0;
    }

    public static boolean isADBEnabled() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    public static boolean isDeviceProvisioned() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    /**
     * Reads by a literal key and logs the value unconverted, with 0 when the key is absent.
     */
    public static int wifiWakelockTimeOut() {
        return Settings.System.getInt(getContentResolver(), "wifi_mobile_data_transition_wakelock_timeout_ms", 0);
    }

    /**
     * Returns 0 when the key is absent. Callers print the value followed by a " (0-2)" hint.
     */
    public static int wifiSleepPolicy() {
        return Settings.System.getInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, 0);
    }

    /**
     * Walks the interfaces in the order the platform enumerates them. It returns the host address
     * of the first non-loopback address it finds, which may be IPv4 or IPv6. It returns null when
     * there are no interfaces, when every address is loopback, or when the enumeration throws.
     */
    public static String getLocalIpAddress() {
        String ipAddress = null;

        try {
            // The label lets the inner break leave both loops at the first match.
            // getNetworkInterfaces can return null, which is why the loop condition checks for
            // null before calling hasMoreElements.
            outer:
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                for (Enumeration<InetAddress> enInetAddress = en.nextElement().getInetAddresses(); enInetAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enInetAddress.nextElement();

                    // Loopback addresses are skipped, so an interface that has only loopback
                    // addresses just moves the search on to the next interface.
                    if (!inetAddress.isLoopbackAddress()) {
                        ipAddress = inetAddress.getHostAddress().toString();
                        break outer;
                    }
                }
            }
        } catch (SocketException ex) {
            // The exception is logged and swallowed, so callers get null instead of a thrown
            // SocketException.
            Log.e("LogUtils", ex.toString());
        }

        return ipAddress;
    }

    /**
     * Collects build, device and runtime facts from Utils into one block and logs it in a single
     * call, so the lines stay together in the log. The capacity of 768 is only a sizing hint; the
     * builder grows if the text is longer.
     */
    public synchronized static void logGeneralInfo() {

        StringBuilder log = new StringBuilder(768);

        log.append("[General info] Brand            : " + Utils.getBrandName()).append("\n");
        log.append("[General info] Vendor name      : " + Utils.getVendorName() + " (" + Utils.getLongVendorName() + ")").append("\n");
        log.append("[General info] Application name : " + Utils.getApplicationName() + " (" + Utils.getLongApplicationName() + ")").append("\n");
        log.append("[General info] Version          : " + Utils.getFullVersion()).append("\n");
        log.append("[General info] SDK build stamp  : " + Utils.getSdkBuildStamp()).append("\n");
        log.append("[General info] Build job        : " + Utils.getBuildJobName()).append("\n");
        log.append("[General info] Build date       : " + Utils.getBuildDate()).append("\n");
        log.append("[General info] Build type       : " + Utils.getBuildType()).append("\n");
        log.append("[General info] Build SDK        : " + Utils.getBuildPlatform()).append("\n");
        log.append("[General info] Device model     : " + Utils.getDevice().getDeviceModelVerbose()).append("\n");
        log.append("[General info] Device firmware  : " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")").append("\n");
        log.append("[General info] Device ID        : " + Utils.getDeviceId()).append("\n");
        log.append("[General info] Manufacturer     : " + Utils.getDevice().getManufacturer()).append("\n");
        log.append("[General info] Rooted           : " + Utils.isRooted()).append("\n");
        // The CPU maximum is reported in kHz and integer-divided to MHz, so 1800000 becomes 1800
        // and 1799999 becomes 1799.
        log.append("[General info] CPU frequency    : " + Utils.getCPUMaxFrequencyKHz() / 1000 + " MHz (" + Utils.getCPUCountDesc() + ")").append("\n");
        log.append("[General info] Display metrics  : " + Utils.getDevice().getScreen().getDisplayMetrics()).append("\n");
        log.append("[General info] Resol. supported : " + Utils.isDisplayResolutionSupported()).append("\n");
        // get current battery level
        log.append("[General info] Battery level    : " + Utils.getBatteryLevel()).append("\n");
        // The last line gets no trailing newline, so the logged message does not end with an empty
        // line.
        log.append("[General info] Whitelisted      : " + Utils.checkDozeModeWhitelist());

        Log.d("LogUtils", log.toString());
    }

    /**
     * Dumps only enabled accounts, and skips accounts of any type other than SIP or XMPP without
     * logging anything. A null list throws NullPointerException when the loop starts. The per-type
     * methods are also synchronized and re-enter the lock already held here.
     */
    public synchronized static void logAllAccounts(List<Account> allAccounts) {
        for (Account account : allAccounts) {
            if (account.isEnabled()) {
                if (account.getType() == EAccountType.Sip) {
                    logSipAccountInfo(account);
                } else if (account.getType() == EAccountType.Xmpp) {
                    logXmppAccountInfo(account);
                }
            }
        }
    }

    /**
     * Maps the numeric code from Account.getActualTransportType to a label: 1 gives AUTO, 2 UDP, 3
     * TCP and 4 TLS. Any other value, such as 0 or 5, gives "Unknown".
     */
    private static String getTransportFromSdkType(int actualTransportType) {
        String result;
        switch (actualTransportType) {
            case 1:
                result = "AUTO";
                break;
            case 2:
                result = "UDP";
                break;
            case 3:
                result = "TCP";
                break;
            case 4:
                result = "TLS";
                break;
            default:
                result = "Unknown";
                break;
        }
        return result;
    }


    /**
     * Writes each SIP setting as one labelled line, with the WiFi and Mobile variants paired on
     * the same line. It then appends the Genband block and logs the whole text once.
     */
    public synchronized static void logSipAccountInfo(Account accInfo) {
        // An unset preferred interface is shown as Default rather than as null.
        ENetworkInterfaceType iface = accInfo.getEnum(EAccSetting.PreferredNetworkInterfaceType, ENetworkInterfaceType.class);
        if (iface == null) {
            iface = ENetworkInterfaceType.Default;
        }

        StringBuilder sb = new StringBuilder();
        // The leading newline starts the block on its own line, after the log prefix.
        sb.append("\n");
        sb.append("[Login Settings] *** Account nickname     : " + accInfo.getStr(EAccSetting.Nickname));
        sb.append("\n");
        sb.append("[Login Settings] Account type             : " + "SIP");
        sb.append("\n");
        sb.append("[Login Settings] Account name             : " + accInfo.getStr(EAccSetting.AccountName));
        sb.append(", Enabled - " + accInfo.getBool(EAccSetting.Enabled));
        sb.append("\n");
        sb.append("[Login Settings] GCM                      : " + accInfo.getBool(EAccSetting.UsePushNotifications));
        sb.append("\n");
        sb.append("[Login Settings] Display name             : " + accInfo.getStr(EAccSetting.DisplayName));
        sb.append("\n");
        sb.append("[Login Settings] User name                : " + accInfo.getStr(EAccSetting.UserName));
        sb.append("\n");
        sb.append("[Login Settings] Sip Domain               : " + accInfo.getStr(EAccSetting.Domain));
        sb.append("\n");
        sb.append("[Login Settings] Outbound proxy           : " + accInfo.getStr(EAccSetting.OutProxy));
        sb.append("\n");
        sb.append("[Login Settings] Authorization name       : " + accInfo.getStr(EAccSetting.AuthName));
        sb.append("\n");
        sb.append("[Login Settings] Voice Mail               : " + accInfo.getStr(EAccSetting.VMNumber));
        sb.append("\n");
        sb.append("[Login Settings] DTMF Method              : " + accInfo.getEnum(EAccSetting.DtmfType, EDtmfType.class));
        sb.append("\n");
        // The account exposes "allow" flags but the line is worded as suppression, so both values
        // are negated: an allowed flag of true prints false.
        sb.append("[Login Settings] Suppress Mobile Data     : " + !accInfo.getAllow3gCallAcc());
        sb.append("\n");
        sb.append("[Login Settings] Suppress Mobile VoIP     : " + !accInfo.getAllowVoipCallAcc());
        sb.append("\n");
        sb.append("[Login Settings] RPort                    : Wifi - " + accInfo.getBool(EAccSetting.RPortWifi));
        sb.append(", Mobile - " + accInfo.getBool(EAccSetting.RPortMobile));
        sb.append("\n");
        sb.append("[Login Settings] Outbound                 : Wifi - " + accInfo.getBool(EAccSetting.ConnectionReuseWifi));
        sb.append(", Mobile - " + accInfo.getBool(EAccSetting.ConnectionReuseMobile));
        sb.append("\n");
        sb.append("[Login Settings] STUN                     : Wifi - " + accInfo.getBool(EAccSetting.UseStunSipWifi));
        sb.append(", Mobile - " + accInfo.getBool(EAccSetting.UseStunSipMobile));
        sb.append("\n");
        sb.append("[Login Settings] STUN DNS SRV             : " + accInfo.getBool(EAccSetting.UseDnsSrv));
        sb.append(", Server - " + accInfo.getStr(EAccSetting.StunTurnSrv));
        sb.append("\n");
        sb.append("[Login Settings] Media STUN               : Wifi - " + accInfo.getBool(EAccSetting.UseStunWifi));
        sb.append(", Mobile - " + accInfo.getBool(EAccSetting.UseStunMobile));
        sb.append("\n");
        sb.append("[Login Settings] ICE                      : Wifi - " + accInfo.getBool(EAccSetting.UseIceWifi));
        sb.append(", Mobile - " + accInfo.getBool(EAccSetting.UseIceMobile));
        sb.append("\n");
        sb.append("[Login Settings] TURN                     : Wifi - " + accInfo.getBool(EAccSetting.UseTurnWifi));
        sb.append(", Mobile - " + accInfo.getBool(EAccSetting.UseTurnMobile));
        sb.append("\n");
        sb.append("[Login Settings] TSCF                     : Enabled - " + accInfo.getBool(EAccSetting.UseTsmAcc));
        sb.append(", Server - " + accInfo.getStr(EAccSetting.TsmSrvAcc));
        // When the TSCF transport enum is null the line prints N/A. Otherwise the enum is read a
        // second time and its string form is appended.
        ETsmTransportType tscfApi = accInfo.getEnum(EAccSetting.TsmTransportAcc, ETsmTransportType.class);
        sb.append(", Transport - " + (tscfApi == null ? "N/A" : accInfo.getEnum(EAccSetting.TsmTransportAcc, ETsmTransportType.class)));
        sb.append(", Nagle - " + accInfo.getBool(EAccSetting.TscfUseNagleAcc));
        sb.append(", Redundancy - " + accInfo.getInt(EAccSetting.TscfMediaRedundancyFactorAcc));
        sb.append(", Media Load Balancing - " + accInfo.getBool(EAccSetting.TscfMediaUseBalancingAcc));
        sb.append(", Media Transport - " + accInfo.getEnum(EAccSetting.TscfMediaTransportAcc, ETscfSocketTransportType.class));
        sb.append("\n");
        sb.append("[Login Settings] SIP Transport            : " + accInfo.getEnum(EAccSetting.SipTransport, ESipTransportType.class));
        // Puts the transport actually in use next to the configured one, decoded through
        // getTransportFromSdkType.
        sb.append("(Used  transport - " + getTransportFromSdkType(accInfo.getActualTransportType()) + ")");
        sb.append("\n");
        sb.append("[Login Settings] SRTP                     : " + accInfo.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class));
        sb.append("\n");
        sb.append("[Login Settings] Incoming                 : " + accInfo.getBool(EAccSetting.AllowIncomingCalls));
        sb.append("\n");
        sb.append("[Login Settings] SIP Registration interval: Wifi - " + accInfo.getInt(EAccSetting.RegInterval));
        sb.append(", Mobile - " + accInfo.getInt(EAccSetting.RegIntervalMobile));
        sb.append("\n");
        sb.append("[Login Settings] SIP Keep alive           : Wifi - " + accInfo.getInt(EAccSetting.KeepAliveWifi)
                + ", Mobile - " + accInfo.getInt(EAccSetting.KeepAlive3G));
        sb.append("\n");
        sb.append("[Login Settings] Verify TLS Cert          : " + accInfo.getBool(EAccSetting.VerifyTlsCert));
        sb.append("\n");
        sb.append("[Login Settings] PRACK                    : " + accInfo.getBool(EAccSetting.EnablePRACK));
        sb.append("\n");
        sb.append("[Login Settings] Passive Session Timer    : " + accInfo.getBool(EAccSetting.PassiveSessionTimer));
        sb.append("\n");
        sb.append("[Login Settings] IMS                      : " + accInfo.getBool(EAccSetting.EnableIMS));
        sb.append("\n");
        sb.append("[Login Settings] Presence                 : Enabled - " + accInfo.getBool(EAccSetting.IsIMPresence));
        sb.append(", Presence Agent - " + accInfo.getBool(EAccSetting.IsPresenceAgent));
        sb.append(", Publish Refresh - " + accInfo.getInt(EAccSetting.PublishRefresh));
        sb.append(", Subscribe Refresh - " + accInfo.getInt(EAccSetting.SubscribeRefresh));
        sb.append("\n");
        sb.append("[Login Settings] SMS                      : Enabled - " + accInfo.getBool(EAccSetting.IsSMS));
        sb.append(", Split - " + accInfo.getBool(EAccSetting.SplitSMS));
        sb.append("\n");
        sb.append("[Login Settings] useSyncIM                : " + accInfo.getBool(EAccSetting.RemoteSyncEnabled));
        sb.append("\n");
        sb.append("[Login Settings] Video                    : Enabled - " + accInfo.getBool(EAccSetting.VideoEnabled));
        sb.append(", Always - " + accInfo.getBool(EAccSetting.AlwaysOfferVideo));
        sb.append(", Auto Send - " + accInfo.getBool(EAccSetting.AutoSendVideo));
        sb.append(", Auto Speaker - " + accInfo.getBool(EAccSetting.AutoSpeakerOn));
        sb.append("\n");
        sb.append("[Login Settings] Network Interface        : " + iface);
        sb.append("\n");
        sb.append("[Login Settings] Custom DNS 1             : " + accInfo.getStr(EAccSetting.CustomDns1));
        sb.append("\n");
        sb.append("[Login Settings] Custom DNS 2             : " + accInfo.getStr(EAccSetting.CustomDns2));
        sb.append("\n");
        sb.append("[Login Settings] Custom DNS 3             : " + accInfo.getStr(EAccSetting.CustomDns3));
        sb.append("\n");
        sb.append("[Login Settings] Custom DNS 4             : " + accInfo.getStr(EAccSetting.CustomDns4));
        sb.append("\n");

        // Must run before Log.d so the Genband lines join the same message. It appends nothing
        // when the Genband check is false.
        logGenbandSpecificAccInfo(accInfo, sb);

        Log.d("LogUtils", sb.toString());
    }

    /**
     * Uses chained append calls instead of string concatenation and has no Genband block. The
     * Enabled state appears twice: once from the stored setting and once from the account's own
     * isEnabled().
     */
    public synchronized static void logXmppAccountInfo(Account accInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("[Login Settings] *** Account name         : ").append(accInfo.getStr(EAccSetting.AccountName));
        sb.append(", Enabled - ").append(accInfo.getBool(EAccSetting.Enabled));
        sb.append("\n");
        sb.append("[Login Settings] Account type             : ").append("XMPP");
        sb.append("\n");
        sb.append("[Login Settings] Enabled                  : ").append(accInfo.isEnabled());
        sb.append("\n");
        sb.append("[Login Settings] User name                : ").append(accInfo.getStr(EAccSetting.UserName));
        sb.append("\n");
        sb.append("[Login Settings] Xmpp Domain              : ").append(accInfo.getStr(EAccSetting.Domain));
        sb.append("\n");
        sb.append("[Login Settings] Outbound proxy           : ").append(accInfo.getStr(EAccSetting.OutProxy));
        sb.append("\n");
        sb.append("[Login Settings] Use Ping Keep alive      : ").append(accInfo.getBool(EAccSetting.XmppKeepAliveUsePing));
        sb.append("\n");
        sb.append("[Login Settings] XMPP Keep alive          : ").append(accInfo.getInt(EAccSetting.XmppKeepalive));
        sb.append("\n");
        sb.append("[Login Settings] XMPP Priority            : ").append(accInfo.getInt(EAccSetting.XmppPriority));
        sb.append("\n");
        sb.append("[Login Settings] XMPP Resource            : ").append(accInfo.getStr(EAccSetting.XmppResource));
        sb.append("\n");
        sb.append("[Login Settings] XMPP Keep Alive Use Ping : ").append(accInfo.getBool(EAccSetting.XmppKeepAliveUsePing));

        Log.d("LogUtils", sb.toString());
    }

    /**
     * Appends one padded line for each entry of getGenbandAccSettings, but only when
     * Utils.isGenbandAny() is true. It writes into the caller's builder in place and logs nothing
     * itself.
     */
    private synchronized static void logGenbandSpecificAccInfo(Account accInfo, StringBuilder sb) {
        if (Utils.isGenbandAny()) {
            sb.append("\n");
            sb.append("[Login Settings] Genband Account data :");

            for (EAccSetting accSetting : getGenbandAccSettings()) {
                SimpleSettingValue simpleSettingValue = accInfo.getSettingValue(accSetting);
                // Only the first "GenbandAcc" is removed, so GenbandAccWamUrl shows as WamUrl.
                // GenbandMobileDn and CallNumberDisplayBlocking do not contain that text and keep
                // their full names.
                String prefix = accSetting.name().replaceFirst("GenbandAcc", "");
                // An unset setting prints as an empty value instead of "null".
                String value = (simpleSettingValue != null) ? simpleSettingValue.toString() : "";

                // Pads each name to a 30-character column: WamUrl (6 characters) gets 24 spaces
                // and GenbandMobileDn (15) gets 15. A name longer than 30 is clamped to 0 spaces,
                // so its colon shifts right.
                int numberOfSpaces = 30 - prefix.length();

                if (numberOfSpaces < 0) {
                    numberOfSpaces = 0;
                }

                sb.append("\n").append("[Genband data  ] ").append(prefix);

                for (int x = 0; x < numberOfSpaces; x++) {
                    sb.append(" ");
                }

                sb.append(": ").append(value);
            }
        }
    }

    /**
     * Returns a fresh array on each call. Its order is the order of the output lines, and adding a
     * setting here is enough to have it logged.
     */
    private static EAccSetting[] getGenbandAccSettings() {
        return new EAccSetting[]{
                EAccSetting.GenbandMobileDn,
                EAccSetting.GenbandMobileDataCallingMode,
                EAccSetting.GenbandPresenceMode,
                EAccSetting.GenbandPresenceListUri,
                EAccSetting.GenbandIMMessageMode,
                EAccSetting.CallNumberDisplayBlocking,
                EAccSetting.GenbandAccSopiServer,
                EAccSetting.GenbandAccEnablePersonalAddressBook,
                EAccSetting.GenbandAccEnableGlobalDirectorySearch,
                EAccSetting.GenbandAccEnableMeetMeConference,
                EAccSetting.GenbandAccEnableCallGrabber,
                EAccSetting.GenbandAccEnableClickToCall,
                EAccSetting.GenbandAccEnableCallBlocking,
                EAccSetting.GenbandAccEnablePushToCell,
                EAccSetting.GenbandAccMeetMeConferenceSipUri,
                EAccSetting.GenbandAccGrabberCSNumber,
                EAccSetting.GenbandAccClidRestrictCode,
                EAccSetting.GenbandAccEnableSingleStageDialing,
                EAccSetting.GenbandAccImrnRealm,
                EAccSetting.GenbandAccWamUrl,
                EAccSetting.GenbandAccCCCDEnable,
                EAccSetting.GenbandAccEnableWifiCM,
                EAccSetting.GenbandAccEnableCMNone,
                EAccSetting.GenbandAccEnableCMCS,
                EAccSetting.GenbandAccEnableCMVoIP,
                EAccSetting.GenbandAccEnableCMPromptMe,
                EAccSetting.GenbandAccPresentAllInCalls,
                EAccSetting.GenbandAccWifiCallingMode,
                EAccSetting.GenbandAccIgnoreSopiCertVerify,
                EAccSetting.GenbandAccIgnoreWamCertVerify,
                EAccSetting.GenbandAccDisableCallTransfer,
                EAccSetting.GenbandAccGrabCallEnabled,
                EAccSetting.GenbandAccGrabCallSipUri,
                EAccSetting.GenbandAccEnablePresenceWatcher,
                EAccSetting.GenbandAccDisableChangeMyStatus,
        };
    }

    /**
     * Combines the controller's view of the connection and the cell mode with the raw settings
     * reads. connectivityController is dereferenced directly, so it must not be null.
     */
    public synchronized static void logNetworkInfo(IConnectivityController connectivityController) {

        StringBuilder sb = new StringBuilder(768);

        sb.append("[Network Connectivity] isAirplaneModeOn    : " + isAirplaneModeOn()).append("\n");
        sb.append("[Network Connectivity] getConnectionType   : " + connectivityController.getConnectionType()).append("\n");
        sb.append("[Network Connectivity] getCellModeType     : " + connectivityController.getCellModeType()).append("\n");
        sb.append("[Network Connectivity] isWiFiOn            : " + isWiFiOn()).append("\n");
        sb.append("[Network Connectivity] wifiWakelockTimeOut : " + wifiWakelockTimeOut()).append("\n");
        sb.append("[Network Connectivity] wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)").append("\n");
        sb.append("[Network Connectivity] isWiFiWatchDogOn    : " + isWiFiWatchDogOn()).append("\n");
        sb.append("[Network Connectivity] getLocalIpAddress   : " + getLocalIpAddress()).append("\n");
        sb.append("[Network Connectivity] isADBEnabled        : " + isADBEnabled()).append("\n");
        sb.append("[Network Connectivity] screenOffTimeout    : " + screenOffTimeout()).append("\n");
        sb.append("[Network Connectivity] isBluetoothOn       : " + isBluetoothOn()).append("\n");
        sb.append("[Network Connectivity] isDeviceProvisioned : " + isDeviceProvisioned()).append("\n");
        sb.append("[Network Connectivity] isStaticIPAddressOn : " + isStaticIPAddressOn()).append("\n");
        sb.append("[Volume] volumeNotification : " + volumeNotification()).append("\n");
        sb.append("[Volume] voiceCallVolume    : " + voiceCallVolume());

        Log.d("LogUtils", sb.toString());
    }

    /**
     * Matches logNetworkInfo without the two controller lines, so it needs no controller argument.
     */
    public synchronized static void logBaseNetworkInfo() {

        StringBuilder sb = new StringBuilder(768);

        sb.append("[Network Connectivity] isAirplaneModeOn    : " + isAirplaneModeOn()).append("\n");
        sb.append("[Network Connectivity] isWiFiOn            : " + isWiFiOn()).append("\n");
        sb.append("[Network Connectivity] wifiWakelockTimeOut : " + wifiWakelockTimeOut()).append("\n");
        sb.append("[Network Connectivity] wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)").append("\n");
        sb.append("[Network Connectivity] isWiFiWatchDogOn    : " + isWiFiWatchDogOn()).append("\n");
        sb.append("[Network Connectivity] getLocalIpAddress   : " + getLocalIpAddress()).append("\n");
        sb.append("[Network Connectivity] isADBEnabled        : " + isADBEnabled()).append("\n");
        sb.append("[Network Connectivity] screenOffTimeout    : " + screenOffTimeout()).append("\n");
        sb.append("[Network Connectivity] isBluetoothOn       : " + isBluetoothOn()).append("\n");
        sb.append("[Network Connectivity] isDeviceProvisioned : " + isDeviceProvisioned()).append("\n");
        sb.append("[Network Connectivity] isStaticIPAddressOn : " + isStaticIPAddressOn()).append("\n");
        sb.append("[Volume] volumeNotification : " + volumeNotification()).append("\n");
        sb.append("[Volume] voiceCallVolume    : " + voiceCallVolume());

        Log.d("LogUtils", sb.toString());
    }

    public synchronized static void logMemoryInfo() {
        StringBuilder sb = new StringBuilder(512);

        // getMemoryInfo fills this object in place, so it has to run before any of its fields are
        // read below.
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager manager = (ActivityManager) Utils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        manager.getMemoryInfo(memInfo);

        sb.append("[Memory Info] Storage total    : " + toMegaBytes(Utils.getDataStorageTotal()));
        sb.append("\n");
        sb.append("[Memory Info] Storage free     : " + toMegaBytes(Utils.getDataStorageFree()));
        // totalMem is read only when Utils.isCompatible accepts JELLY_BEAN; otherwise the line is
        // left out. Each optional line adds its own leading newline, so a skipped line leaves no
        // blank line behind.
        if (Utils.isCompatible(Build.VERSION_CODES.JELLY_BEAN)) {
            sb.append("\n");
            sb.append("[Memory Info] Total memory     : " + toMegaBytes(memInfo.totalMem));
        }
        sb.append("\n");
        sb.append("[Memory Info] Available memory : " + toMegaBytes(memInfo.availMem));
        sb.append("\n");
        sb.append("[Memory Info] Memory threshold : " + toMegaBytes(memInfo.threshold));
        sb.append("\n");
        sb.append("[Memory Info] Is memory low    : " + memInfo.lowMemory);
        sb.append("\n");
        // getMemoryClass already returns megabytes, so it is printed directly instead of going
        // through toMegaBytes.
        sb.append("[Memory Info] Memory class     : " + manager.getMemoryClass() + " MB");
        if (Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
            sb.append("\n");
            sb.append("[Memory Info] Large memory     : " + manager.getLargeMemoryClass() + " MB");
        }
        sb.append("\n");
        sb.append("[Memory Info] Native heap size : " + toMegaBytes(Debug.getNativeHeapSize()));
        sb.append("\n");
        sb.append("[Memory Info] Native used heap : " + toMegaBytes(Debug.getNativeHeapAllocatedSize()));
        sb.append("\n");
        sb.append("[Memory Info] Native free heap : " + toMegaBytes(Debug.getNativeHeapFreeSize()));
        sb.append("\n");
        sb.append("[Memory Info] Java heap size   : " + toMegaBytes(Runtime.getRuntime().totalMemory()));
        sb.append("\n");
        // Used heap is total minus free; for example, 64 MB total with 16 MB free gives "48.0 MB".
        // Each figure comes from a separate call, so a garbage collection between the calls can
        // make the lines disagree slightly.
        sb.append("[Memory Info] Java used heap   : " + toMegaBytes(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        sb.append("\n");
        sb.append("[Memory Info] Java free heap   : " + toMegaBytes(Runtime.getRuntime().freeMemory()));
        sb.append("\n");
        sb.append("[Memory Info] Java max heap    : " + toMegaBytes(Runtime.getRuntime().maxMemory()));
        sb.append("\n");
        sb.append("[Memory Info] Active threads   : " + Thread.activeCount());

        Log.d("LogUtils", sb.toString());
    }


    /**
     * Prints raw counters, and sizes in bytes without MB conversion, unlike logMemoryInfo. The
     * native heap figures also appear there, but converted.
     */
    public synchronized static void logDebugInfo() {
        StringBuilder sb = new StringBuilder(1024);

        sb.append("[Debug Info] BinderDeathObjectCount     : " + Debug.getBinderDeathObjectCount());
        sb.append("\n");
        sb.append("[Debug Info] BinderLocalObjectCount     : " + Debug.getBinderLocalObjectCount());
        sb.append("\n");
        sb.append("[Debug Info] BinderProxyObjectCount     : " + Debug.getBinderProxyObjectCount());
        sb.append("\n");
        sb.append("[Debug Info] BinderReceivedTransactions : " + Debug.getBinderReceivedTransactions());
        sb.append("\n");
        sb.append("[Debug Info] BinderSentTransactions     : " + Debug.getBinderSentTransactions());
        sb.append("\n");
        sb.append("[Debug Info] GlobalAllocCount           : " + Debug.getGlobalAllocCount());
        sb.append("\n");
        sb.append("[Debug Info] GlobalAllocSize            : " + Debug.getGlobalAllocSize());
        sb.append("\n");
        sb.append("[Debug Info] GlobalClassInitCount       : " + Debug.getGlobalClassInitCount());
        sb.append("\n");
        sb.append("[Debug Info] GlobalClassInitTime        : " + Debug.getGlobalClassInitTime());
        sb.append("\n");
        sb.append("[Debug Info] GlobalFreedCount           : " + Debug.getGlobalFreedCount());
        sb.append("\n");
        sb.append("[Debug Info] GlobalFreedSize            : " + Debug.getGlobalFreedSize());
        sb.append("\n");
        sb.append("[Debug Info] GlobalGcInvocationCount    : " + Debug.getGlobalGcInvocationCount());
        sb.append("\n");
        sb.append("[Debug Info] LoadedClassCount           : " + Debug.getLoadedClassCount());
        sb.append("\n");
        sb.append("[Debug Info] NativeHeapAllocatedSize    : " + Debug.getNativeHeapAllocatedSize());
        sb.append("\n");
        sb.append("[Debug Info] NativeHeapFreeSize         : " + Debug.getNativeHeapFreeSize());
        sb.append("\n");
        sb.append("[Debug Info] NativeHeapSize             : " + Debug.getNativeHeapSize());
        sb.append("\n");
        // The Pss line carries its own trailing newline, so leaving it out on older versions keeps
        // the layout intact.
        if (Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            sb.append("[Debug Info] Pss                        : " + Debug.getPss());
            sb.append("\n");
        }
        sb.append("[Debug Info] ThreadAllocCount           : " + Debug.getThreadAllocCount());
        sb.append("\n");
        sb.append("[Debug Info] ThreadAllocSize            : " + Debug.getThreadAllocSize());
        sb.append("\n");
        sb.append("[Debug Info] ThreadGcInvocationCount    : " + Debug.getThreadGcInvocationCount());
        sb.append("\n");
        sb.append("[Debug Info] DebuggerConnected          : " + Debug.isDebuggerConnected());

        Log.d("LogUtils", sb.toString());
    }

    /**
     * Passes the int straight to Debug.printLoadedClasses as its flags argument. The START and END
     * lines bracket that output in the log.
     */
    public synchronized static void logLoadedClasses(int dummy) {
        Log.d("***** Loaded classes START *****");
        Debug.printLoadedClasses(dummy);
        Log.d("***** Loaded classes END *****");
    }

    /**
     * Calls the flags overload with 0.
     */
    public synchronized static void logLoadedClasses() {
        logLoadedClasses(0);
    }


    /**
     * Builds a short device and settings summary for the simplified client log, reusing the
     * settings readers and Utils. String settings that are unset print as "null", because
     * StringBuilder.append(String) writes that for a null argument. The capacity of 100 is only a
     * starting size and the builder grows past it.
     */
    public synchronized static void logAppSettingsToSimplifiedClientLog() {

        String clientInfo = new StringBuilder(100).append("--- Misc Info ---").append("\n")
                .append("[Info] ").append("\n")
                .append("[Info] Application: ").append(Utils.getApplicationName()).append(" ").append(Utils.getVersion()).append(" ").append(Utils.getRevision()).append("\n")
                .append("[Info] Dim Screen: ").append(dimScreen()).append("\n")
                .append("[Info] Ring mode: ").append(ringMode())
                .append(", Vibrate: ").append(vibrate())
                .append(", Ringtone: ").append(ringtone()).append("\n")
                .append("[Info] Device model: ").append(Utils.getDevice().getDeviceModelVerbose()).append("\n")
                .append("[Info] Device firmware: ").append(Utils.getDevice().getFirmwareVersion()).append(" (API Level ").append(Utils.getApiLevel()).append(")").append("\n")
                .append("[Info] Device ID: ").append(Utils.getDeviceId()).append("\n")
                .append("[Info] CPU frequency: ").append(Utils.getCPUMaxFrequencyKHz() / 1000).append(" MHz (").append(Utils.getCPUCountDesc()).append(")").append("\n")
                .append("[Info] Display metrics: ").append(Utils.getDevice().getScreen().getDisplayMetrics()).append("\n")
                .append("[Info] WiFi is on: ").append(isWiFiOn()).append("\n")
                .append("[Info] WiFi Wakelock Time Out: ").append(wifiWakelockTimeOut()).append("\n")
                .append("[Info] WiFi Sleep Policy: ").append(wifiSleepPolicy()).append(" (0-2)").append("\n")
                .append("[Info] ADB Enabled: ").append(isADBEnabled()).append("\n")
                .append("[Info] ScreenOff Timeout: ").append(screenOffTimeout()).append("\n")
                .append("[Info] Bluetooth On: ").append(isBluetoothOn()).append("\n")
                .append("[Info] Data storage total: ").append(toMegaBytes(Utils.getDataStorageTotal())).append("\n")
                .append("[Info] Data storage free: ").append(toMegaBytes(Utils.getDataStorageFree())).append("\n").toString();

        // Sends the text through Log.printlnSimplified with the arguments 4 and an empty string
        // instead of Log.d, so it does not appear under the "LogUtils" tag used by the other
        // dumps.
        Log.printlnSimplified(4, "", clientInfo);
    }


}
