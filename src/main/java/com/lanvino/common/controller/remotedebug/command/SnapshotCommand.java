/*
 * Builds the reply to the remote debug "snapshot" command. execute picks one of two fixed lists of
 * report sections by the mode word, joins their strings in order and sends the whole text back
 * through the remote debug controller as one response. The basic list starts with two local
 * sections, version details and enabled add-ons, both read from the settings controller. All the
 * other sections come from RemoteDebugUtils, and the platform info section appears in both lists.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class SnapshotCommand extends RemoteDebugCommand {
    public SnapshotCommand(final IController controller, final Context context, final IRemoteDebugCtrlActions remoteDebugController) {
        super(controller, context, remoteDebugController);
    }

    @Override
    protected void providePattern() {
        // Only "basic" or "advanced" after "snapshot" and some whitespace are accepted, which are
        // the two words the switch in execute handles.
        mPattern = "snapshot\\s+(basic|advanced)";
    }

    @Override
    public void execute() throws RemoteDebugException {
        final StringBuilder sb = new StringBuilder();
        // Index 1 is read as the mode word, and the order of the appends below is the order the
        // sections appear in the reply.
        switch (mCommandToExecute[1]) {
            case "basic":
                sb.append(getVersionString());
                sb.append(getFeatureListString());
                sb.append(RemoteDebugUtils.getAppPurchasesString(mController));
                sb.append(RemoteDebugUtils.getAccountString(mController));
                sb.append(RemoteDebugUtils.getProvisioningString(mController));
                sb.append(RemoteDebugUtils.getLicenseInfoString(mController));
                sb.append(RemoteDebugUtils.getPlatformInfoString());
                sb.append(RemoteDebugUtils.getConnectionTypeString(mContext));
                sb.append(RemoteDebugUtils.getQualityOfServiceString(mController));
                sb.append(RemoteDebugUtils.getAudioOutputString(mController, mContext));
                sb.append(RemoteDebugUtils.getNetworkInterfacesString());
                sb.append(RemoteDebugUtils.getWifiNetworkParametersString(mContext));
                sb.append(RemoteDebugUtils.getProvisioningUpdateString(mController));
                sb.append(RemoteDebugUtils.getCallAudioPropertiesString(mController));
                sb.append(RemoteDebugUtils.getLastCallString(mController));
                break;

            case "advanced":
                sb.append(RemoteDebugUtils.getCpuLoadString());
                sb.append(RemoteDebugUtils.getMemoryInfoString());
                sb.append(RemoteDebugUtils.getNetworksInfoString(mController, mContext));
                sb.append(RemoteDebugUtils.listOfRunningProcessesString());
                sb.append(RemoteDebugUtils.callHistoryString(mController));
                sb.append(RemoteDebugUtils.listOfRecordedCallsString());
                sb.append(RemoteDebugUtils.getPlatformInfoString());
                sb.append(RemoteDebugUtils.getNatTraversalMethodString(mController));
                sb.append(RemoteDebugUtils.getAccountsFailedRegistrationsString(mController));
                break;

            // An unexpected word is only logged, and execution still reaches the send below with
            // an empty builder, so the caller gets an empty response.
            default:
                Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[1]);
        }

        mRemoteDebugController.sendResponse(sb.toString());
    }

    /**
     * Returns a block that starts with a newline and holds the application name, an optional
     * license type line and the full version. When FeatureSimpleVersionInfo is off it adds debug
     * or release, then a line with the build date and build SDK. A null settings controller yields
     * a fixed error line instead, and that line still goes into the snapshot.
     */
    public String getVersionString() {
        final ISettingsCtrlActions settings = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
        if (settings == null) {
            return "\nThe settings controller is unavailable. Please report this to the developers.";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("Version info:");
        sb.append("\n");
        sb.append(Utils.getApplicationName());

        sb.append("\n");
        if (!settings.getBool(ESetting.FeatureHideLicenseType)) {
            sb.append(String.format("(%s version)", LicenseUtil.getAppBaseLicenseType().getLicenseTypeString()));
            sb.append("\n");
        }
        sb.append(Utils.getResourceString("tVersion")).append(" ").append(Utils.getFullVersion());
        if (!settings.getBool(ESetting.FeatureSimpleVersionInfo)) {
            sb.append(" ").append(Utils.isDebug() ? Utils.getResourceString("tDebug") : Utils.getResourceString("tRelease"));
            sb.append("\n");
            sb.append(Utils.getResourceString("tBuiltOn")).append(" ").append(Utils.getBuildDate());
            sb.append(String.format(" (SDK %s)", Utils.getBuildPlatform()));
        }

        return sb.toString();
    }

    /**
     * Lists by name each ESetting whose name contains "Feature" and whose boolean value is true,
     * separated by commas under an "Add-ons:" heading.
     */
    public String getFeatureListString() {
        final ISettingsCtrlActions settings = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
        if (settings == null) {
            return "\nThe settings controller is unavailable. Please report this to the developers.";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("\n\nAdd-ons:\n");
        for (ESetting setting : ESetting.values()) {
            if (setting.name().contains("Feature")) {
                if (settings.getBool(setting)) {
                    sb.append(setting.name()).append(", ");
                }
            }
        }
        // Turns the last ", " into ". ", so "A, B, " becomes "A, B. ". With no enabled features,
        // the character at length-2 is the colon of the heading, so the block reads "Add-ons."
        // instead.
        sb.replace(sb.length() - 2, sb.length() - 1, ".");

        sb.append("\n");

        return sb.toString();
    }
}
