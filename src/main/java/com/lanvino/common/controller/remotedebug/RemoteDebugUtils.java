/*
 * Builds the plain-text sections of a remote debug report. Each public static method reads one
 * area from the controller, Android system services or shell commands and returns a newline-framed
 * string for a caller to join. The areas are accounts, billing, license, settings, audio,
 * networks, memory, CPU, call logs, recordings and platform. Controller-backed methods cast each
 * sub-controller's getEvents() result to the actions or events interface they need. Private
 * helpers format sizes, times, IP addresses, signal strength and call status. readFile instead
 * streams a file back through the debug controller in pieces, and checkBriaUpdate compares the
 * installed version with the store listing fetched over HTTP.
 */
package com.lanvino.common.controller.remotedebug;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.connectivity.ConnectivityController;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Utility class for collecting remote debug logs
 */
public class RemoteDebugUtils {

    /**
     * Log tag for the warning and debug messages below; it is the class's simple name.
     */
    private final static String TAG = RemoteDebugUtils.class.getSimpleName();

    /**
     * Runs cmd through Runtime.exec and returns its standard output, with each line read ending in
     * a newline; standard error is not read. On an exception the exception's cause is appended
     * instead, which prints "null" when there is no cause, so callers get a string rather than an
     * exception. The sections that call this (ip addr, netcfg, loadavg, top) embed the text
     * verbatim.
     */
    public static String executeShellCommand(String cmd) {
        StringBuilder cmdResult = new StringBuilder();
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            // readLine returns null only once the command closes its output, so this call lasts as
            // long as the command keeps writing.
            while ((line = reader.readLine()) != null) {
                cmdResult.append(line).append("\n");
            }
        } catch (Exception e5) {
            cmdResult.append(e5.getCause());
        } finally {
            // Destroying the process in finally releases the child whether reading succeeded or
            // threw.
            if (proc != null) {
                proc.destroy();
            }
        }
        return cmdResult.toString();
    }

    /**
     * Checks every EBillingItem against the billing controller and lists the purchased ones by
     * enum name, comma-separated, in enum declaration order. If none is purchased the list reads
     * "Nothing". The heading is inserted at position 0 only after the loop, because the emptiness
     * checks inside the loop need the builder to hold nothing but item names.
     */
    public static String getAppPurchasesString(IController controller) {
        StringBuilder appPurchases = new StringBuilder();
        IBillingCtrlActions iBill = (IBillingCtrlActions) controller.getBillingCtrl().getEvents();
        for (EBillingItem item : EBillingItem.values()) {
            if (iBill.isPurchased(item)) {
                // The separator goes before every item but the first, since the builder is empty
                // only until the first purchase is appended.
                if (!TextUtils.isEmpty(appPurchases)) {
                    appPurchases.append(", ");
                }
                appPurchases.append(item.name());
            }
        }
        if (TextUtils.isEmpty(appPurchases)) {
            appPurchases.append("Nothing");
        }
        appPurchases.insert(0, "\nApp Purchases:\n");
        appPurchases.append("\n");
        return appPurchases.toString();
    }

    /**
     * Renders a tab-separated table of every account with nickname, type, status and, for SIP
     * accounts only, the DTMF mode. Status is "Off" for a disabled account, the registration error
     * code when it is positive, and "200" otherwise, so an enabled account with code 0 shows 200.
     * The SIP count is known only after the loop, which is why the line holding it is concatenated
     * in front of the table at return.
     */
    public static String getAccountString(IController controller) {
        StringBuilder accountString = new StringBuilder();
        IAccountsCtrlActions iAccount = ((IAccountsCtrlActions) controller.getAccountsCtrl().getEvents());
        List<Account> accounts = iAccount.getAccounts();
        accountString.append("").append("\n---------------------------------------");
        accountString.append("\nName\tType\tStatus\tDtmf");
        accountString.append("\n---------------------------------------");
        int sipAccs = 0;
        for (Account acc : accounts) {
            accountString.append("\n");
            accountString.append(acc.getStr(EAccSetting.Nickname));
            accountString.append("\t");
            accountString.append(acc.getType().name());
            accountString.append("\t");
            if (!acc.isEnabled()) {
                accountString.append("Off");
            } else if (acc.getRegistrationErrorCode() > 0) {
                accountString.append(acc.getRegistrationErrorCode());
            } else {
                accountString.append("200");
            }
            // Only SIP accounts are counted and get the fourth Dtmf column; other types end their
            // row after the status.
            if (acc.getType() == EAccountType.Sip) {
                sipAccs++;
                accountString.append("\t");
                accountString.append(getDtmfTypeString((EDtmfType) acc.getEnum(EAccSetting.DtmfType, EDtmfType.class)));
            }
        }
        accountString.append("\n---------------------------------------");
        return "\nAccounts info:\nNumber of SIP accounts: " + sipAccs + accountString.toString() + "\n";
    }

    /**
     * Maps the three known DTMF modes to display labels. Any other constant keeps its enum name,
     * which is assigned before the switch as the fallback.
     */
    public static String getDtmfTypeString(EDtmfType dtmfType) {

        String dtmf = dtmfType.name();
        switch (dtmfType) {
            case RFC:
                dtmf = "RFC 2833";
                break;
            case SIP:
                dtmf = "SIP INFO";
                break;
            case INBAND:
                dtmf = "INBAND";
                break;
        }
        return dtmf;
    }

    /**
     * Returns the provisioning user name line only when the provisioning feature setting is on;
     * otherwise it returns an empty string, so the section drops out of the report.
     */
    public static String getProvisioningString(IController controller) {
        ISettingsCtrlActions iSettings = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
        boolean isProvisioningUsed = iSettings.getBool(ESetting.FeatureProvisioning);
        if (isProvisioningUsed) {
            return "\nProvisioning user name: "
                    + iSettings.getStr(ESetting.ProvisioningUsername) + "\n";
        } else {
            return "";
        }
    }

    /**
     * Builds "base - type". The first half comes from the app's base license type, and any value
     * other than free, trial or market shows as "Invalid license!". The second half tests the base
     * license before G729, so when both are licensed only "Base" appears; when neither is,
     * "Invalid type!" appears.
     */
    public static String getLicenseInfoString(IController controller) {
        String licenseInfo = "";

        EBaseLicenseType baseType = LicenseUtil.getAppBaseLicenseType();
        switch (baseType) {
            case eFree:
                licenseInfo += "Free";
                break;
            case eTrial:
                licenseInfo += "Trial";
                break;
            case eAndroidMarket:
                licenseInfo += "Android Market";
                break;
            default:
                licenseInfo += "Invalid license!";
                break;
        }

        licenseInfo += " - ";

        ILicenseCtrlActions lic = (ILicenseCtrlActions) controller.getLicenseCtrl().getEvents();
        boolean hasLicense = false;
        if (lic.isLicensed(ELicenseType.eBaseLicense)) {
            licenseInfo += "Base";
            hasLicense = true;
        } else if (lic.isLicensed(ELicenseType.eG729License)) {
            licenseInfo += "G729";
            hasLicense = true;
        }

        if (!hasLicense) {
            licenseInfo += "Invalid type!";
        }

        return "\nLicense info: " + licenseInfo + "\n";
    }

    /**
     * Turns a TelephonyManager network type into a label with a rough throughput range. Codes 11
     * to 14 are matched as plain literals rather than named constants. An unmatched code keeps the
     * initial "UNKNOWN", while NETWORK_TYPE_UNKNOWN yields "Unknown". Used for the mobile
     * connection type and for the cell section.
     */
    private static String getNetworkSubTypeReadable(int subType) {
        String subTypeString = "UNKNOWN";

        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                subTypeString = "1xRTT (~ 50-100 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                subTypeString = "CDMA (~ 14-64 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                subTypeString = "EDGE (~ 50-100 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                subTypeString = "EVDO rev. 0 (~ 400-1000 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                subTypeString = "EVDO rev. A (600-1400 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                subTypeString = "GPRS (~ 100 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                subTypeString = "HSDPA (~ 2-14 Mbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                subTypeString = "HSPA (~ 700-1700 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                subTypeString = "HSUPA (~ 1-23 Mbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                subTypeString = "UMTS (~ 400-7000 kbps)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                subTypeString = "HSPA+ (~ 10-20 Mbps)";
                break;
            case 12:
                subTypeString = "EVDO rev. B (~ 5 Mbps)";
                break;
            case 13:
                subTypeString = "LTE (~ 10+ Mbps)";
                break;
            case 14:
                subTypeString = "eHRPD (~ 1-2 Mbps)";
                break;
            case 11:
                subTypeString = "iDen (~25 kbps)";
                break;
            // This case falls through into default, which does nothing, so the label set here is
            // kept.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                subTypeString = "Unknown";
            default:
                break;
        }
        return subTypeString;
    }

    /**
     * Reports the active network as WiFi, as "Mobile - " plus the readable subtype, or as
     * Ethernet. The text after "Connection Type: " is empty when there is no active network, when
     * it is not connected, when the lookup throws, or when its type is any other.
     */
    public static String getConnectionTypeString(Context context) {
        String connType = "";
        NetworkInfo activeNetwork = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = cm.getActiveNetworkInfo();
        } catch (Exception e5) {
            // A failure to reach the connectivity service is only logged; activeNetwork stays null
            // and the result falls to the empty case.
            Log.w(TAG, "Unexpected e5 = " + e5);
        }

        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnected();
        if (isConnected) {
            boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            boolean isMobile = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

            if (isWiFi) {
                connType += "WiFi";
            } else if (isMobile) {
                connType = "Mobile - " + getNetworkSubTypeReadable(activeNetwork.getSubtype());
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                connType += "Ethernet";
            }
        }

        return "Connection Type: " + connType + "\n";
    }

    /**
     * When QoS is enabled, lists the SIP and RTP DSCP values from settings, each on its own line.
     * The last of those already ends in a newline, so the enabled case ends with a blank line and
     * the disabled case does not.
     */
    public static String getQualityOfServiceString(IController controller) {
        ISettingsCtrlActions iSettings = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();

        String qos = "";
        if (iSettings.getBool(ESetting.Qos)) {
            qos += "enabled\n";
            qos += "Sip value:" + iSettings.getInt(ESetting.QosSipDscpValue) + "\n";
            qos += "RTP value:" + iSettings.getInt(ESetting.QosRtpDscpValue) + "\n";
        } else {
            qos += "disabled";
        }

        return "Quality Of Service: " + qos + "\n";
    }

    /**
     * Reports two views of audio routing. "Active" comes from the system AudioManager, tested in
     * priority order A2DP, SCO, speakerphone, wired headset, with the earpiece as the fallback
     * when none is on. "Selected" is the output the phone controller holds, and any value outside
     * the four listed ones shows as "None".
     */
    public static String getAudioOutputString(IController controller, Context context) {
        StringBuilder audioOutput = new StringBuilder();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioOutput.append("").append("\nActive: ");
        if (audio.isBluetoothA2dpOn()) {
            audioOutput.append("Bluetooth A2DP\n");
        } else if (audio.isBluetoothScoOn()) {
            audioOutput.append("Bluetooth SCO\n");
        } else if (audio.isSpeakerphoneOn()) {
            audioOutput.append("Speakerphone\n");
        } else if (audio.isWiredHeadsetOn()) {
            audioOutput.append("WiredHeadset\n");
        } else {
            audioOutput.append("Handset Earpiece\n");
        }
        EPhoneAudioOutput audioPath = ((IPhoneCtrlEvents) controller.getPhoneCtrl()
                .getEvents()).getPhoneAudioOutput();

        audioOutput.append("Selected: ");
        switch (audioPath) {
            case eBluetooth:
                audioOutput.append("Bluetooth");
                break;
            case eHandsetEarpiece:
                audioOutput.append("Handset Earpiece");
                break;
            case eSpeakerPhone:
                audioOutput.append("Speakerphone");
                break;
            case eWiredHeadset:
                audioOutput.append("Wired Headset");
                break;
            default:
                audioOutput.append("None");
                break;
        }

        return "\nAudio Device: " + audioOutput.toString() + "\n";
    }

    /**
     * Prints speakerphone state, microphone mute, and the current and maximum microphone and
     * speaker levels from the phone controller. The appended text gives the level range as -96 to
     * 0 dB.
     */
    public static String getCallAudioPropertiesString(IController controller) {
        StringBuilder callAudio = new StringBuilder();
        callAudio.append("\nCall Audio Properties:\n");
        IPhoneCtrlEvents iPhone = ((IPhoneCtrlEvents) controller.getPhoneCtrl().getEvents());
        boolean isSpeakerphone = iPhone.isSpeakerphoneOn();

        // In the tablet app the speakerphone is reported as on whatever the controller's flag
        // says. The exceptions are a wired headset being on, or the device having telephony and
        // being one of the two listed models. Example: a tablet without telephony and without a
        // headset prints "on" even when isSpeakerphoneOn returned false.
        if (Utils.isTabletApp()) {
            boolean isTab = true;
            Device device = Utils.getDevice();
            Device.EModel deviceModel = device.getModel();
            if (iPhone.isWiredHeadsetOn()
                    || (Utils.hasTelephony() && (deviceModel.ordinal() == Device.EModel.SamsungP5110.ordinal()
                    || deviceModel.ordinal() == Device.EModel.SamsungP3100.ordinal()))) {
                isTab = false;
            }

            if (isTab) {
                isSpeakerphone = true;
            }
        }

        callAudio.append("Speakerphone is ").append(isSpeakerphone ? "on" : "off");
        callAudio.append("\nMicrophone mute is ");
        callAudio.append(iPhone.isMicrophoneMuted() ? "on" : "off").append("\nMicrophone volume is ");
        callAudio.append(iPhone.getCurrentMicrophoneLevelDb()).append(" of ");
        callAudio.append(iPhone.getMaxMicrophoneLevelDb()).append(" (-96..0 dB - maximum during the call)");
        callAudio.append("\nSpeaker volume is ").append(iPhone.getCurrentSpeakerLevelDb()).append(" of ");
        callAudio.append(iPhone.getMaxSpeakerLevelDb()).append(" (-96..0 dB - maximum during the call)");
        callAudio.append("\n");

        return callAudio.toString();
    }

    /**
     * Captures interface details from the shell: "ip addr" on API level 23 and later, "netcfg" on
     * earlier levels. On the newer path a note explains the switch.
     */
    public static String getNetworkInterfacesString() {
        StringBuilder networkInterfaces = new StringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkInterfaces.append("\n");
            networkInterfaces.append("netcfg is not available since Android Marshmallow. ");
            networkInterfaces.append("Returning output from ip addr.");
            networkInterfaces.append("\n");
            networkInterfaces.append("Network interfaces:");
            networkInterfaces.append("\n");
            networkInterfaces.append(executeShellCommand("ip addr"));
            networkInterfaces.append("\n");
        } else {
            networkInterfaces.append("\nNetwork Interfaces:\n");
            networkInterfaces.append(executeShellCommand("netcfg"));
            networkInterfaces.append("\n");
        }
        return networkInterfaces.toString();
    }

    /**
     * Splits the TrafficStats byte counters into mobile, non-mobile and total for each direction.
     * The mobile counters are clamped to 0 when not positive, since TrafficStats reports
     * UNSUPPORTED (-1) when it cannot count. Each mobile getter is called twice, so the tested and
     * the stored value come from separate reads. The non-mobile figure is total minus mobile: a 5
     * MB total TX with 2 MB mobile TX shows network TX as 3MB.
     */
    public static String getNetworkUsageString() {
        StringBuilder networkUsage = new StringBuilder();
        networkUsage.append("\nNetwork usage:\n");
        long mobileTx = 0L;
        if (TrafficStats.getMobileTxBytes() > 0) {
            mobileTx = TrafficStats.getMobileTxBytes();
        }
        long mobileRx = 0L;
        if (TrafficStats.getMobileRxBytes() > 0) {
            mobileRx = TrafficStats.getMobileRxBytes();
        }

        long totalTx = TrafficStats.getTotalTxBytes();
        long totalRx = TrafficStats.getTotalRxBytes();

        networkUsage.append("Mobile data\tTX:").append(getSizeInString(mobileTx));
        networkUsage.append("\tRX:").append(getSizeInString(mobileRx));
        networkUsage.append("\n");
        networkUsage.append("Network data\tTX:").append(getSizeInString(totalTx - mobileTx));
        networkUsage.append("\tRX:").append(getSizeInString(totalRx - mobileRx));
        networkUsage.append("\n");
        networkUsage.append("Total data\tTX:").append(getSizeInString(totalTx));
        networkUsage.append("\tRX:").append(getSizeInString(totalRx));
        networkUsage.append("\n");
        networkUsage.append("\n");

        return networkUsage.toString();
    }

    /**
     * Formats a byte count with binary units: below 1024 as bytes, below 1 << 20 as KB, otherwise
     * as MB. Negative inputs fall into the byte branch unchanged.
     */
    private static String getSizeInString(long sizeInBytes) {
        String result;
        if (sizeInBytes < 1024) {
            result = String.valueOf(sizeInBytes) + "B";
        } else if (sizeInBytes < 1 << 20) {
            // rounded to the nearest KB
            result = String.valueOf((sizeInBytes + (1 << 9)) >> 10) + "KB";
        } else {
            // Adding half a unit (1 << 19) before shifting by 20 rounds to the nearest MB, as the
            // KB branch does with 1 << 9. Example: 1536 bytes gives (1536 + 512) >> 10 = 2KB, and
            // 1572864 bytes gives (1572864 + 524288) >> 20 = 2MB.
            result = String.valueOf((sizeInBytes + (1 << 19)) >> 20) + "MB";
        }
        return result;
    }

    /**
     * Reads the Wi-Fi DHCP data and prints the DNS servers, gateway, own address, netmask and DHCP
     * server as dotted quads, plus the raw lease duration. If the manager returns no DhcpInfo the
     * body is "None". Each toIpAddress call returns the builder, so the next label is chained onto
     * it.
     */
    public static String getWifiNetworkParametersString(Context context) {
        StringBuilder wifiNetworkParameters = new StringBuilder();
        DhcpInfo info = ConnectivityController.getWifiManager(context).getDhcpInfo();
        if (info != null) {
            wifiNetworkParameters.append("Preferred DNS: ");
            toIpAddress(wifiNetworkParameters, info.dns1).append("\nAlternate DNS: ");
            toIpAddress(wifiNetworkParameters, info.dns2).append("\nDefault Gateway: ");
            toIpAddress(wifiNetworkParameters, info.gateway).append("\nIP Address: ");
            toIpAddress(wifiNetworkParameters, info.ipAddress).append("\nLease Time: ");
            wifiNetworkParameters.append(info.leaseDuration).append("\nSubnet Mask: ");
            toIpAddress(wifiNetworkParameters, info.netmask).append("\nServer IP: ");
            toIpAddress(wifiNetworkParameters, info.serverAddress);
        } else {
            wifiNetworkParameters.append("None");
        }
        return "\nWifi Network parameters:\n" + wifiNetworkParameters.toString() + "\n";
    }

    /**
     * Appends an int IPv4 address byte by byte from the lowest byte up. Each step shifts the
     * running value right by 8 and masks with 0xFF, so the sign extension of >> never reaches the
     * output. The first shift by 0 leaves the value unchanged. Example: 0x0100A8C0 prints
     * 192.168.0.1.
     */
    private static StringBuilder toIpAddress(StringBuilder sb, int ip) {
        return sb.append(((ip >>= 0) & 0xFF)).append('.')
                .append(((ip >>= 8) & 0xFF)).append('.')
                .append(((ip >>= 8) & 0xFF)).append('.')
                .append((ip >> 8) & 0xFF);
    }

    /**
     * Shows the response time of the last finished provisioning request, then the response time
     * and HTTP status code of the last login request. Either part is left out when the controller
     * has no such request, so with neither the section is only its heading. The same time variable
     * is reused for both requests.
     */
    public static String getProvisioningUpdateString(IController controller) {
        StringBuilder provUpdate = new StringBuilder();

        IProvisioningCtrlActions iProv = (IProvisioningCtrlActions) controller.getProvisioningCtrl().getEvents();
        ProvisioningCtrl.ProvRequest successLoginProvRequest = iProv.getLastFinishedProvRequest();
        ProvisioningCtrl.ProvRequest attemptLoginProvRequest = iProv.getLastLoginProvRequest();

        provUpdate.append("\nProvisioning Update:\n");
        long successfulTime;

        if (successLoginProvRequest != null) {
            provUpdate.append("Last successful: ");
            successfulTime = successLoginProvRequest.provisioningResponseTime;
            provUpdate.append(convertTimeInMillis(successfulTime));
        }

        if (attemptLoginProvRequest != null) {
            provUpdate.append("\nLast attempted: ");
            successfulTime = attemptLoginProvRequest.provisioningResponseTime;
            provUpdate.append(convertTimeInMillis(successfulTime));
            provUpdate.append("; Response status code: ");
            provUpdate.append(attemptLoginProvRequest.httpResponseCode);
        }

        return provUpdate.append("\n").toString();
    }

    /**
     * Formats epoch milliseconds in the default locale's date-time style and the default time
     * zone, so the text depends on the device settings.
     */
    private static String convertTimeInMillis(long timeInMillis) {
        Date date = new Date(timeInMillis);
        DateFormat formatter = DateFormat.getDateTimeInstance();
        return formatter.format(date);
    }

    /**
     * Takes the comm log entry at index 0 as the last call and prints its type, time and duration.
     * With an empty log only the heading and a blank line are returned.
     */
    public static String getLastCallString(IController controller) {
        StringBuilder lastCall = new StringBuilder();
        lastCall.append("\nLast Call info:\n");
        ICommLogCtrlEvents commLog = (ICommLogCtrlEvents) controller.getLocalCommLogCtrl().getEvents();
        if (commLog.getListSize() > 0) {
            CallLogDataObject call = commLog.getCommLogItem(0);
            lastCall.append("Type: ").append(callStatusToString(call.getCallStatus())).append("\n");
            lastCall.append("Time: ").append(convertTimeInMillis(call.getTime())).append("\n");
            lastCall.append("Duration: ").append(call.getDuration()).append(" seconds\n");
        }

        return lastCall.append("\n").toString();

    }

    /**
     * Combines the /proc/loadavg text read through cat, the CPU count and the JVM's active thread
     * count. executeShellCommand already ends the loadavg text with a newline, which is why none
     * is appended before the CPU count.
     */
    public static String getCpuLoadString() {
        StringBuilder cpuLoad = new StringBuilder();
        cpuLoad.append("\nCPU load info:\n");
        cpuLoad.append("Load average: ").append(executeShellCommand("cat /proc/loadavg"));
        cpuLoad.append("CPU count: ").append(Utils.getCPUCount()).append("\n");
        cpuLoad.append("Active threads:   ").append(Thread.activeCount());
        return cpuLoad.append("\n").toString();
    }

    /**
     * Lists Java heap figures from Runtime, data storage sizes, the system memory state from
     * ActivityManager and native heap sizes from android.os.Debug. Every value goes through
     * getSizeInString except the memory class, which ActivityManager returns in megabytes. The
     * activity service comes from Utils.getContext rather than a parameter. Used heap is total
     * minus free, each from a separate Runtime call, so the heap lines need not add up exactly if
     * the heap changes between reads.
     */
    public static String getMemoryInfoString() {
        StringBuilder memory = new StringBuilder();
        memory.append("\nMemory info:\n");
        memory.append("VM heap size:  ").append(getSizeInString(Runtime.getRuntime().totalMemory()));
        memory.append("\n");
        memory.append("VM used heap:  ").append(
                getSizeInString(Runtime.getRuntime().totalMemory()
                        - Runtime.getRuntime().freeMemory()));
        memory.append("\n");
        memory.append("VMfree heap:  ").append(getSizeInString(Runtime.getRuntime().freeMemory()));
        memory.append("\n");
        memory.append("VM max heap:   ").append(getSizeInString(Runtime.getRuntime().maxMemory()));
        memory.append("\n");
        memory.append("Data storage total: ").append(getSizeInString(Utils.getDataStorageTotal()));
        memory.append("\n");
        memory.append("Data storage free:  ").append(getSizeInString(Utils.getDataStorageFree()));

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Utils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        memory.append("\n");
        memory.append("MemoryInfo - Available Memory:   ").append(getSizeInString(mi.availMem));
        memory.append("\n");
        memory.append("MemoryInfo - Low Memory:   ").append(mi.lowMemory);
        memory.append("\n");
        memory.append("MemoryInfo - Threshold:   ").append(getSizeInString(mi.threshold));

        memory.append("\n");
        memory.append("\n");
        memory.append("ActivityManager.getMemoryClass() :   ").append(activityManager.getMemoryClass()).append("MB");
        memory.append("\n");
        memory.append("ActivityManager.getNativeHeapAllocatedSize() :   ").append(
                getSizeInString(android.os.Debug.getNativeHeapAllocatedSize()));
        memory.append("\n");
        memory.append("ActivityManager.getNativeHeapFreeSize() :   ").append(
                getSizeInString(android.os.Debug.getNativeHeapFreeSize()));
        memory.append("\n");
        memory.append("android.os.Debug.getNativeHeapSize() :   ").append(
                getSizeInString(android.os.Debug.getNativeHeapSize()));
        return memory.append("\n").toString();
    }

    /**
     * Prints the system memory state, then the private dirty, PSS and shared dirty memory of each
     * running app process. Processes are first collected into a TreeMap, so their blocks appear in
     * ascending PID order and a repeated PID keeps the last name seen.
     */
    public static String getMemoryDetailsInfoString(Context context) {
        StringBuilder infoStringBuilder = new StringBuilder();
        infoStringBuilder.append("\nMemory Details Info:\n");

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Log Memory Info
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        infoStringBuilder.append(" MemoryInfo - Available Memory: ").append(getSizeInString(memoryInfo.availMem)).append("\n");
        infoStringBuilder.append(" MemoryInfo - Low Memory: ").append(memoryInfo.lowMemory).append("\n");
        infoStringBuilder.append(" MemoryInfo - Threshold: ").append(getSizeInString(memoryInfo.threshold)).append("\n");

        // Log Memory Info for each running pid
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        Map<Integer, String> pidToProcessName = new TreeMap<Integer, String>();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcesses) {
            pidToProcessName.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
        }

        for (int currentPid : pidToProcessName.keySet()) {
            // getProcessMemoryInfo takes an array of PIDs. Passing a one-element array per PID
            // keeps each result paired with the name printed above it.
            int pids[] = {
                    currentPid
            };
            for (android.os.Debug.MemoryInfo dm : activityManager.getProcessMemoryInfo(pids)) {
                infoStringBuilder.append(String.format("Meminfo for PID %d: %s\n", pids[0], pidToProcessName.get(pids[0])));
                infoStringBuilder.append("   Total private dirty: ").append(getMemoryString(dm.getTotalPrivateDirty())).append("\n");
                infoStringBuilder.append("   Total PSS:           ").append(getMemoryString(dm.getTotalPss())).append("\n");
                infoStringBuilder.append("   Total shared dirty:  ").append(getMemoryString(dm.getTotalSharedDirty())).append("\n");
                infoStringBuilder.append("\n");
            }
        }
        return infoStringBuilder.append("\n").toString();
    }

    /**
     * Converts a kilobyte count, the unit of the Debug.MemoryInfo totals, into megabytes with two
     * truncated decimals. Example: 1536 gives 1536 / 1024 = 1 and (512 * 100) / 1024 = 50, so
     * "1.50MB". Locale.US keeps the dot as the separator.
     */
    private static String getMemoryString(int size) {
        return String.format(Locale.US, "%d.%02dMB", size / 1024, (size % 1024) * 100 / 1024);
    }


    /**
     * Appends the cell network type label and the RSSI text as two tab-indented lines;
     * getNetworksInfoString uses it for the cell block.
     */
    public static void appendCellLocation(StringBuilder connInfo, int networkType, int rssiCode) {
        connInfo.append("\n\ttype: ").append(getNetworkSubTypeReadable(networkType)).append("\n\tRSSI: ").append(converRssiInDBm(rssiCode)).append("\n");
    }

    /**
     * Converts a GSM signal-strength code to text. A code of 10 gives -113 + 20 = -93 dBm. -1 is
     * the marker getNetworksInfoString passes when no strength is known. Anything else, including
     * codes from 32 up, is echoed as an unknown value.
     */
    private static String converRssiInDBm(int rssi) {
        if (rssi >= 0 && rssi < 32) {
            return String.valueOf(-113 + (2 * rssi)) + " dBm"; // 0..31 maps to -113..-51 dBm
        } else if (rssi == -1) {
            return "Signal strength could not be obtained";
        } else {
            return "Unknown value:" + Integer.toString(rssi);
        }
    }

    /**
     * Formats an int IPv4 address lowest byte first, the same order toIpAddress uses. Masking
     * after each shift strips sign extension, so 0x0100A8C0 gives 192.168.0.1.
     */
    public static String convertIpAddr(int paramInt) {
        return String.format("%d.%d.%d.%d", (paramInt & 0xff), (paramInt >> 8 & 0xff), (paramInt >> 16 & 0xff), (paramInt >> 24 & 0xff));
    }

    /**
     * Reports the Wi-Fi connection info as WifiManager returns it, then the cell operator code,
     * network type and GSM signal strength. The Wi-Fi block is printed whether or not Wi-Fi is
     * connected, with whatever values the connection info then holds.
     */
    public static String getNetworksInfoString(IController controller, Context context) {
        StringBuilder infoStringBuilder = new StringBuilder();
        infoStringBuilder.append("\nNetworks info:\n");
        ICallManagementCtrlEvents ictrl = (ICallManagementCtrlEvents) controller.getCallManagementCtrl().getEvents();

        // wifi network info parameters
        WifiManager wifiMgr = ConnectivityController.getWifiManager(context);
        WifiInfo wifiInfoObj = wifiMgr.getConnectionInfo();
        infoStringBuilder.append("\nWifi Information\n");
        infoStringBuilder.append("\tIP Address: ").append(convertIpAddr(wifiInfoObj.getIpAddress()));
        infoStringBuilder.append("\n\tMAC Address: ").append(wifiInfoObj.getMacAddress());
        infoStringBuilder.append("\n\tNetwork ID: ").append(wifiInfoObj.getNetworkId());
        infoStringBuilder.append("\n\tRSSI: ").append(wifiInfoObj.getRssi());
        infoStringBuilder.append("\n\tLink Speed: ").append(wifiInfoObj.getLinkSpeed()).append("Mbps");
        infoStringBuilder.append("\n\tSSID: ").append(wifiInfoObj.getSSID());
        infoStringBuilder.append("\n\tBSSID: ").append(wifiInfoObj.getBSSID());
        infoStringBuilder.append("\n\tHidden SSID: ").append(wifiInfoObj.getHiddenSSID());
        infoStringBuilder.append("\n");

        // cell info parameters
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = manager.getNetworkOperator();
        infoStringBuilder.append("\nCell Information\n");
        infoStringBuilder.append("\tNetwork operator [MCC + MNC]: ").append(networkOperator).append("\n");
        int rssiCode = 0;
        // When the call management controller has no signal strength yet, -1 is passed so
        // converRssiInDBm reports that strength could not be obtained; otherwise the GSM reading
        // is used.
        if (ictrl.getSignalStrength() == null) {
            rssiCode = -1;
        } else {
            // GSM signal strength
            rssiCode = ictrl.getSignalStrength().getGsmSignalStrength();
        }
        appendCellLocation(infoStringBuilder, manager.getNetworkType(), rssiCode);

        return infoStringBuilder.append("\n").toString();
    }

    /**
     * Captures one iteration of top as the process list; the shell output follows the heading's
     * colon with no separator added here.
     */
    public static String listOfRunningProcessesString() {
        return "\nList of running processes:" + executeShellCommand("top -n 1") + "\n";
    }

    /**
     * Renders every call log entry under a fixed header as a tab-separated row: number, account,
     * type, duration in seconds, formatted time and name.
     */
    public static String callHistoryString(IController controller) {
        StringBuilder callHistory = new StringBuilder();
        callHistory.append("\nHistory of calls:\n");
        callHistory.append("--------------------------------------------------------------------------------\n");
        callHistory.append("Number\tAccount\tType\t\tDur.(s)\tTime\t\t\t\tName");
        callHistory.append("\n");
        callHistory.append("--------------------------------------------------------------------------------\n");
        ICommLogCtrlEvents ctrl = (ICommLogCtrlEvents) controller.getLocalCommLogCtrl().getEvents();
        for (CallLogDataObject item : ctrl.getAllCallLogs()) {
            callHistory.append(item.getNumber());
            callHistory.append("\t");
            callHistory.append(item.getAccount());
            callHistory.append("\t");
            callHistory.append(callStatusToString(item.getCallStatus()));
            callHistory.append("\t");
            callHistory.append(item.getDuration());
            callHistory.append("\t");
            callHistory.append(convertTimeInMillis(item.getTime()));
            callHistory.append("\t\t");
            callHistory.append(item.getName());
            callHistory.append("\n");
        }
        return callHistory.append("\n").toString();
    }

    /**
     * Maps status codes 0, 1 and 2 to incoming, outgoing and missed; any other code gives "Unknown
     * ". The missed and unknown labels are padded with spaces to the eight characters of
     * "Incoming", which keeps the tab columns of the call history aligned.
     */
    private static String callStatusToString(int status) {
        String callType = "";
        switch (status) {
            case 0:
                callType = "Incoming";
                break;
            case 1:
                callType = "Outgoing";
                break;
            case 2:
                callType = "Missed  ";
                break;
            default:
                callType = "Unknown ";
                break;
        }
        return callType;
    }

    /**
     * Lists recording file names under a heading. When RecordingUtils returns null the section is
     * only the heading and a blank line.
     */
    public static String listOfRecordedCallsString() {
        StringBuilder record = new StringBuilder();
        record.append("\nList of recorded calls:\n");
        File[] files = RecordingUtils.getRecordingFiles();
        if (files != null) {
            for (File file : files) {
                record.append(file.getName()).append("\n");
            }
        }
        return record.append("\n").toString();
    }

    /**
     * Prints the device's firmware version and API level, its id and its verbose model name; the
     * version line is formatted with the default locale.
     */
    public static String getPlatformInfoString() {
        StringBuilder platformInfo = new StringBuilder();
        String androidVersion = Utils.getDevice().getFirmwareVersion();
        int androidLevel = Utils.getDevice().getApiLevel();
        platformInfo.append("\n").append("Platform Info:").append("\n");
        platformInfo.append(String.format(Locale.getDefault(), "Android OS version %s (API Level %d)", androidVersion, androidLevel)).append("\n");
        platformInfo.append("Device id: ").append(Utils.getDeviceId()).append("\n");
        platformInfo.append("Device model: ").append(Utils.getDevice().getDeviceModelVerbose()).append("\n");
        return platformInfo.toString();
    }

    /**
     * Lists only accounts whose registration error code is positive and not 200, so disabled
     * accounts and accounts with code 0 or 200 are left out. The dashed frame is printed even when
     * no row qualifies.
     */
    public static String getAccountsFailedRegistrationsString(IController controller) {
        StringBuilder failedAccounts = new StringBuilder();
        failedAccounts.append("\nFailed Registrations:\n");
        IAccountsCtrlActions iAccount = ((IAccountsCtrlActions) controller.getAccountsCtrl().getEvents());
        List<Account> accounts = iAccount.getAccounts();
        failedAccounts.append("-----------------------------\n");
        failedAccounts.append("Name\tType\tCode\n");
        failedAccounts.append("-----------------------------\n");
        for (Account acc : accounts) {
            if (acc.getRegistrationErrorCode() > 0 && acc.getRegistrationErrorCode() != 200) {
                failedAccounts.append(acc.getStr(EAccSetting.Nickname)).append("\t");
                failedAccounts.append(acc.getType().name()).append("\t");
                failedAccounts.append(acc.getRegistrationErrorCode()).append("\n");
            }
        }
        failedAccounts.append("-----------------------------\n");
        return failedAccounts.append("\n").toString();
    }

    /**
     * Prints the name of the NAT traversal strategy setting; the double newline leaves a blank
     * line after it.
     */
    public static String getNatTraversalMethodString(IController controller) {
        ISettingsCtrlActions iSettingsCtrlA = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
        ETravStrategy ts = (ETravStrategy) iSettingsCtrlA.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class);

        return "\nNAT Traversal Method: " + ts.name() + "\n\n";
    }

    /**
     * Streams a file back to the debug controller in pieces of at most bufSize characters,
     * counting each line separator as one character. Any exception while opening, reading or
     * sending is logged and rethrown as RemoteDebugException. The reader is closed in finally, and
     * a failure to close is only logged.
     */
    public static void readFile(IRemoteDebugCtrlActions ctrl, String path) throws RemoteDebugException {

        final int bufSize = 8000;
        BufferedReader in = null;
        try {
            try {
                InputStream is = Factories.getIOFactory().newFileInputStream(path);
                in = new BufferedReader(new InputStreamReader(is));
                StringBuilder all = new StringBuilder();
                all.ensureCapacity(bufSize);
                String newLine = System.getProperty("line.separator");
                int bufContLen = 0;
                String line;
                while ((line = in.readLine()) != null) {
                    // A line that would overflow the current piece is split: the prefix that fills
                    // the piece is sent, and the rest loops again, so a very long line spans
                    // several pieces. Example: with 7990 counted and a 20-character line, 7990 +
                    // 20 + 1 > 8000, so cutLen = 9. Those 9 characters finish the piece, and the
                    // remaining 11 start a new one with 12 counted.
                    while (bufContLen + line.length() + 1 > bufSize) {
                        // The max with 0 handles a piece already at bufSize - 1 or more, where the
                        // cut is empty and the piece is sent as it stands.
                        int cutLen = Math.max(0, bufSize - bufContLen - 1);
                        all.append(line.substring(0, cutLen));
                        ctrl.sendResponse(all.toString()); // now buffer full, and have to continue:
                        all = new StringBuilder();
                        all.ensureCapacity(bufSize);
                        line = line.substring(cutLen, line.length());
                        bufContLen = 0;
                    }

                    all.append(line).append(newLine);
                    bufContLen += (line.length() + 1);
                }
                // Whatever remains after the last line goes out as a final piece; an empty file
                // sends nothing.
                if (all.length() > 0) {
                    ctrl.sendResponse(all.toString());
                }
            } catch (Exception e) {
                Log.w(TAG, "", e);
                throw new RemoteDebugException(e);
            }

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "", e);
                }
            }
        }
    }

    /**
     * Reads the installed package's versionName, then fetches the store listing for the same
     * package name and pulls the published version out with a regex. Returns early with a message
     * if the package info is not found. The two versions are compared as exact strings, so any
     * difference, in either direction, is reported as an available version.
     */
    public static String checkBriaUpdate(Context context) {

        String packageName = context.getPackageName();
        String versionActual;
        String versionAvailable;
        StringBuilder versionStatus;
        versionStatus = new StringBuilder();

        PackageManager pm = context.getPackageManager();

        PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionActual = pInfo.versionName;
            Log.d("VersionActual", versionActual);
            versionStatus.append("You have ").append(packageName).append(" with ").append(versionActual).append(" version.\n");
        } catch (PackageManager.NameNotFoundException e) {
            String result = "Existing version information is not available.\n";
            Log.d(TAG, "Existing version information is not available.\n");
            return result;
        }
        String urlString = "https://play.google.com/store/apps/details?id=" + packageName;
        Log.d("URl", urlString);
        String PlayStoreSrc = getHtml(urlString);

        Pattern p = Pattern.compile("softwareVersion\">[^<]*</dd");
        Matcher m = p.matcher(PlayStoreSrc);
        // A match ending in ">V</dd" yields V, the text between its first '>' and first '<'. If
        // the fetch failed, getHtml returned an empty string, no match is found, and the market
        // version is reported as not available.
        if (m.find()) {
            String tmp = m.group(0);
            int st = tmp.indexOf(">") + 1;
            int en = tmp.indexOf("<");
            versionAvailable = tmp.substring(st, en);
            Log.d("VersionAvailble", versionAvailable);
            if (versionAvailable
                    .equals(versionActual)) {
                versionStatus.append("Bria is up to date.\n");
            } else {
                versionStatus.append(versionAvailable).append(" version is availble.\n");
            }
        } else {
            Log.d(TAG, "Market version information is not available.\n");
            versionStatus.append("Market version information is not available.\n");
        }

        return versionStatus.toString();
    }

    /**
     * Downloads the page through URLConnection with a custom User-Agent header and joins its lines
     * with no separator. On any failure the error is logged and the text read so far, possibly
     * empty, is returned. The reader is closed in finally.
     */
    private static String getHtml(String url) {
        URL page = null;
        URLConnection pageConnection = null;
        String content = "";
        BufferedReader br = null;
        try {
            page = new URL(url);
            pageConnection = page.openConnection();
            pageConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");

            br = new BufferedReader(new InputStreamReader(pageConnection.getInputStream()));

            while (true) {
                String inputLine = null;
                inputLine = br.readLine();
                if (inputLine == null) {
                    break;
                } else {
                    content += inputLine;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch HTML", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.w(TAG, "", e);
                }
            }
        }
        return content;
    }
}
