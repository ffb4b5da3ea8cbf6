/*
 * Handles the remote console's "config" command by passing its second word to one of four nested
 * handlers, which the constructor stores in a map. execute relies on check in RemoteDebugCommand
 * having already split the matched text into mCommandToExecute, so index 1 is one of the four
 * words the pattern allows. Each handler reads state from the controllers reached through
 * mController and writes its text back with mRemoteDebugController.sendResponse. The handlers send
 * the SIP accounts' DTMF table, a diff between the last provisioning response and the live
 * settings, a dump of every setting, or notices around a provisioning request. outputDiff formats
 * each mismatch for the diff.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.provisioning.ProvisioningUtils;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.types.SettingArray;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigCommand extends RemoteDebugCommand {

    /**
     * Keys are the exact words accepted by mPattern. A word added to the pattern without an entry
     * here makes get return null in execute, and the resulting NullPointerException is reported to
     * the console by RemoteDebugCommand.run.
     */
    private Map<String, ConfigurationCommand> mCommandMap = new HashMap<String, ConfigurationCommand>();

    public ConfigCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
        super(controller, context, remoteDebug);
        mCommandMap.put("reload", new ReloadCommand());
        mCommandMap.put("current", new CurrentCommand());
        mCommandMap.put("delta", new DeltaCommand());
        mCommandMap.put("dtmf", new DtmfCommand());
    }

    @Override
    protected void providePattern() {
        // String.matches in check requires the whole content to match, so "config reload" passes
        // but "config reload now" or text with a leading space does not.
        mPattern = "config\\s+(reload|current|dtmf|delta)";
    }

    @Override
    public void execute() throws RemoteDebugException {
        // we know from pattern, that there will be sth like "config reload"
        // so result split will be "config" and action (reload, dtmf,
        // current...)

        String commandName = mCommandToExecute[1];
        // The pattern limits index 1 to a key put in by the constructor, so the lookup finds a
        // handler. A RemoteDebugException thrown by the handler passes on to run in the base
        // class.
        mCommandMap.get(commandName).run();
    }

    /**
     * Appends one block per mismatch: a blank line, the name, "Old value:" with the provisioned
     * text, then "New value:" with the current text. For example, name "X" with previous "true"
     * and current null gives "\nX\nOld value: true\nNew value: \n", so a null current value leaves
     * the new-value line empty.
     */
    private void outputDiff(StringBuilder sb, String name, String previous, String current) {
        sb.append("\n").append(name).append("\n").append("Old value: ").append(previous).append("\n").append("New value: ");
        if (current != null)
            sb.append(current);
        sb.append("\n");
    }

    /**
     * Builds a table of the nickname and DTMF mode of SIP accounts only, one tab-separated row
     * each between dashed rules. Other account types are skipped, so with no SIP accounts only the
     * header and rules are sent, in a single response.
     */
    class DtmfCommand implements ConfigurationCommand {
        @Override
        public void run() throws RemoteDebugException {
            StringBuilder console = new StringBuilder();
            IAccountsCtrlActions acc = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
            List<Account> accounts = acc.getAccounts();
            console.append("\n---------------------------------------");
            console.append("\nName\tDtmf");
            console.append("\n---------------------------------------");
            for (Account account : accounts) {
                if (account.getType() == EAccountType.Sip) {
                    console.append("\n")
                            .append(account.getStr(EAccSetting.Nickname))
                            .append("\t")
                            .append(RemoteDebugUtils.getDtmfTypeString(account.getEnum(EAccSetting.DtmfType, EDtmfType.class)));
                }
            }
            console.append("\n---------------------------------------\n");

            mRemoteDebugController.sendResponse(console.toString());
        }
    }

    /**
     * Compares the provisioning data of the last finished request with what the device currently
     * holds and reports each difference through outputDiff. Sections are checked in a fixed order:
     * per-account data and dial plan rules, then app data, core data, codecs, GUI behaviours, GUI
     * data and LDAP data. Each item has its own try, so a failing entry is logged and skipped. Any
     * exception outside those blocks ends the command in the outer catch, which sends a fixed
     * error text instead of the diff.
     */
    class DeltaCommand implements ConfigurationCommand {
        @Override
        public void run() throws RemoteDebugException {
            try {

                ISettingsCtrlActions settingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
                StringBuilder response = new StringBuilder();
                IProvisioningCtrlActions provCtr = (IProvisioningCtrlActions) mController.getProvisioningCtrl().getEvents();
                // Null when no provisioning request has finished yet; that case skips every
                // comparison and sends only a notice.
                ProvisioningCtrl.ProvRequest lastRequest = provCtr.getLastFinishedProvRequest();
                // Translates a provisioning field name into the setting enum it fills. Results are
                // cast to EAccSetting for account entries and to ESetting for all other sections.
                ProvisioningMap map = provCtr.getProvMap();
                if (lastRequest != null) {
                    ProvisioningData response1 = lastRequest.provisioningData;

                    // compare provisioned data with current values
                    ArrayList<ProvisioningData.AccountData> accountsData = response1.getAccounts();
                    List<Account> accounts = ((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents()).getAccounts();
                    EAccSetting accountSetting = null;
                    SettingValue currentSettingsValue = null;
                    for (ProvisioningData.AccountData accData : accountsData) {
                        Account account = null;
                        // Searches linearly for the first account whose AccountName equals the
                        // provisioned name. The loop condition stops at the first hit, and account
                        // is reset to null on each miss, so it stays null when no device account
                        // carries that name.
                        for (int i = 0; account == null && i < accounts.size(); i++) {
                            account = accounts.get(i);
                            if (!account.getStr(EAccSetting.AccountName).equals(accData.getAccountName())) {
                                account = null;
                            }
                        }

                        // Provisioned accounts with no local counterpart produce no output at all.
                        if (account != null) {
                            for (ProvisioningData.Data data : accData.data) {
                                // The enum lookup and the cast of the stored value run before the
                                // per-item try, so an exception from them reaches the outer catch
                                // and replaces the whole delta with the error response.
                                accountSetting = (EAccSetting) map.get(data.name);
                                currentSettingsValue = (SimpleSettingValue) account.getAccountSettings().get(accountSetting);
                                try {
                                    // Under the equals contract a null stored value never counts
                                    // as equal. It is then reported with an empty new value.
                                    if (!data.value.equals(currentSettingsValue)) {
                                        outputDiff(response, data.name, data.value.toString(),
                                                currentSettingsValue == null ? null : currentSettingsValue.toString());
                                    }
                                } catch (Exception e) {
                                    String debugMessage = String.format(
                                            "Error while parsing data. Account setting is null: %b, Data name is: %s", accountSetting == null,
                                            data.name);
                                    Log.e(LOG_TAG, debugMessage, e);
                                }
                            }

                            // A rule counts as equal only when elements 0, 1 and 2 of the stored
                            // array print exactly as the Match, Remove and Add strings built from
                            // the provisioned EnumMap.
                            for (ProvisioningData.AccountData.Rule rule : accData.rules) {
                                accountSetting = (EAccSetting) map.get(rule.name);
                                SettingArray settingArray = (SettingArray) account.getAccountSettings().get(accountSetting);
                                EnumMap<EDialPlanElem, String> provisionedDialPlanRules = rule.value;
                                try {
                                    // Example: provisioned Match "0", Remove "1" and Add "+" must
                                    // meet elements printing "Match=0", "Remove=1" and "Add=+". A
                                    // key missing from the EnumMap yields "Match=null". A null
                                    // array or one with fewer than three elements throws, and the
                                    // catch logs the error.
                                    boolean areRulesEqual = (EDialPlanElem.Match.name() + "=" + provisionedDialPlanRules.get(EDialPlanElem.Match))
                                            .equals(settingArray.getElements()[0].toString());
                                    areRulesEqual = areRulesEqual
                                            && (EDialPlanElem.Remove.name() + "=" + provisionedDialPlanRules.get(EDialPlanElem.Remove)).equals(settingArray.getElements()[1].toString());
                                    areRulesEqual = areRulesEqual
                                            && (EDialPlanElem.Add.name() + "=" + provisionedDialPlanRules.get(EDialPlanElem.Add)).equals(settingArray.getElements()[2].toString());
                                    if (!areRulesEqual) {
                                        // The diff prints the whole provisioned EnumMap and the
                                        // whole stored array, not just the element that differs.
                                        outputDiff(response, rule.name, rule.value.toString(), settingArray.toString());
                                    }
                                } catch (Exception e) {
                                    String debugMessage = String.format(
                                            "Error while parsing data. Account setting is null: %b, Rule name is: %s", accountSetting == null, rule.name);
                                    Log.e(LOG_TAG, debugMessage, e);
                                }
                            }
                        }
                    }

                    // compare app data with current settings and values
                    ESetting setting = null;
                    // Only the values of the app data map are used; each entry's name selects the
                    // ESetting whose current value is read.
                    for (ProvisioningData.Data data : response1.getAppData().values()) {
                        ESetting key = (ESetting) map.get(data.name);
                        SettingValue currentValue = settingsCtrl.getSettingValue(key);
                        try {
                            boolean isNotEqual = !data.value.equals(currentValue);
                            // Names are compared rather than enum identity. Because this runs
                            // inside the try, a null key makes getName throw here, and the error
                            // is logged with "Setting is null: true".
                            if (key.getName().equals(ESetting.CallRecordingEnabled.getName())) {
                                // call recording is reported only when the values match
                                isNotEqual = !isNotEqual;
                            }
                            if (isNotEqual) {
                                outputDiff(response, data.name, data.value.toString(), currentValue == null ? null : currentValue.toString());
                            }
                        } catch (Exception e) {
                            String debugMessage = String.format("Error while parsing data. Setting is null: %b, Data name: %s", key == null,
                                    data.name);
                            Log.e(LOG_TAG, debugMessage, e);
                        }
                        setting = key;
                    }

                    // compare core data with current settings and values
                    ProvisioningData.CoreData coreData = response1.getCoreData();
                    // Core data entries are compared in the same way as app data, without the call
                    // recording inversion.
                    for (ProvisioningData.Data data : coreData.data) {
                        ESetting key = (ESetting) map.get(data.name);
                        SettingValue currentValue = settingsCtrl.getSettingValue(key);
                        try {
                            if (!data.value.equals(currentValue)) {
                                outputDiff(response, data.name, data.value.toString(), currentValue == null ? null : currentValue.toString());
                            }
                        } catch (Exception e) {
                            String debugMessage = String.format("Error while parsing data. Setting is null: %b, Data name: %s", key == null,
                                    data.name);
                            Log.e(LOG_TAG, debugMessage, e);
                        }
                        setting = key;
                    }

                    // Codecs are compared as booleans, the provisioned flag against getBool on the
                    // mapped setting, and both are printed with String.valueOf, e.g. old "true"
                    // and new "false". setting is declared outside the try so the catch can still
                    // report whether the lookup gave null.
                    for (ProvisioningData.Codec codec : coreData.codecs) {
                        try {
                            setting = (ESetting) map.get(codec.name);
                            boolean enabled = settingsCtrl.getBool(setting);
                            if (enabled != codec.enabled) {
                                outputDiff(response, codec.name, String.valueOf(codec.enabled), String.valueOf(enabled));
                            }
                        } catch (Exception e) {
                            String debugMessage = String.format("Error while parsing data. Setting is null: %b, Codec name: %s", setting == null,
                                    codec.name);
                            Log.e(LOG_TAG, debugMessage, e);
                        }
                    }

                    // GUI behaviours, GUI data and LDAP data each follow the same
                    // equals-and-report steps as core data.
                    for (ProvisioningData.Data data : response1.getGuiBehaviours()) {
                        ESetting key = (ESetting) map.get(data.name);
                        SettingValue currentValue = settingsCtrl.getSettingValue(key);
                        try {
                            if (!data.value.equals(currentValue)) {
                                outputDiff(response, data.name, data.value.toString(), currentValue == null ? null : currentValue.toString());
                            }
                        } catch (Exception e) {
                            String debugMessage = String.format("Error while parsing data. Setting is null: %b, Data name is: %s",
                                    key == null, data.name);
                            Log.e(LOG_TAG, debugMessage, e);
                        }
                    }

                    for (ProvisioningData.Data data : response1.getGuiData()) {
                        ESetting key = (ESetting) map.get(data.name);
                        SettingValue currentValue = settingsCtrl.getSettingValue(key);
                        try {
                            if (!data.value.equals(currentValue)) {
                                outputDiff(response, data.name, data.value.toString(), currentValue == null ? null : currentValue.toString());
                            }
                        } catch (Exception e) {
                            String debugMessage = String.format("Error while parsing data. Setting is null: %b, Data name is: %s",
                                    key == null, data.name);
                            Log.e(LOG_TAG, debugMessage, e);
                        }
                    }
                    
                    for (ProvisioningData.Data data : response1.getLdapData()) {
                        ESetting key = (ESetting) map.get(data.name);
                        SettingValue currentValue = settingsCtrl.getSettingValue(key);
                        try {
                            if (!data.value.equals(currentValue)) {
                                outputDiff(response, data.name, data.value.toString(), currentValue == null ? null : currentValue.toString());
                            }
                        } catch (Exception e) {
                            String debugMessage = String.format("Error while parsing data. Setting is null: %b, Data name is: %s",
                                    key == null, data.name);
                            Log.e(LOG_TAG, debugMessage, e);
                        }
                    }
                    
                } else {
                    // The notice is written into response, so the reply below becomes "config
                    // delta:" followed by this text rather than "There is no delta found".
                    Log.w(LOG_TAG, "There is no last finished provisioning request!");
                    response.append("There is no last finished provisioning request!");
                }

                String responseString = response.toString();
                String message = "";
                // An empty builder means that every compared item either matched or was skipped
                // after a logged error.
                if (responseString.isEmpty()) {
                    message = "There is no delta found";
                } else {
                    message = "config delta:\n" + responseString;
                }
                mRemoteDebugController.sendResponse(message);

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error while executing config reload command.", e);
                mRemoteDebugController.sendResponse("Error while executing config reload command");
            }
        }
    }

    /**
     * Dumps every setting as "name=value" lines, joining the parts of a multi-part value with a
     * newline and a tab. The text is split across several responses whenever the buffer would pass
     * 50000 characters.
     */
    class CurrentCommand implements ConfigurationCommand {
        @Override
        public void run() throws RemoteDebugException {
            ISettingsCtrlActions settingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
            StringBuilder sb = new StringBuilder();
            ESetting[] vals = settingsCtrl.getSettings();
            String delimiter = "";
            // delimiter is empty for the first setting and a newline for the rest, so the dump has
            // no leading blank line, e.g. "A=1\nB=2".
            for (ESetting setting : vals) {
                sb.append(delimiter).append(setting.getName()).append("=");
                SettingValue value = settingsCtrl.getSettingValue(setting);
                StringBuilder currentMessage = new StringBuilder();
                // Each serialized part after the first goes on its own tab-indented line, e.g.
                // parts "x" and "y" become "x\n\ty".
                for (String simpleValue : value.serialize()) {
                    if (currentMessage.length() > 0) {
                        currentMessage.append("\n\t");
                    }
                    currentMessage.append(simpleValue);
                }
                // flush before the response grows too large
                if (sb.length() + currentMessage.length() > 50000) {
                    mRemoteDebugController.sendResponse(sb.toString());
                    sb = new StringBuilder();
                }
                sb.append(currentMessage);
                delimiter = "\n";
            }
            // Sends the remainder; when there are no settings at all, nothing is sent.
            if (sb.length() > 0) {
                mRemoteDebugController.sendResponse(sb.toString());
            }
        }
    }

    /**
     * Sends a start notice, asks the provisioning controller for a LOGIN-type request, then sends
     * the completion notice as soon as triggerProvisioningRequest returns.
     */
    class ReloadCommand implements ConfigurationCommand {
        @Override
        public void run() throws RemoteDebugException {
            mRemoteDebugController.sendResponse("Start provisioning refreshing.\n");
            IProvisioningCtrlActions ctrlEvents = (IProvisioningCtrlActions) mController.getProvisioningCtrl().getEvents();
            ctrlEvents.triggerProvisioningRequest(ProvisioningUtils.EProvType.LOGIN);

            mRemoteDebugController.sendResponse("Configuration has been reloaded\n");

        }
    }

    /**
     * Common shape of the four handlers. run may throw the RemoteDebugException raised by
     * sendResponse, and execute passes it on.
     */
    interface ConfigurationCommand {
        public void run() throws RemoteDebugException;
    }

}
