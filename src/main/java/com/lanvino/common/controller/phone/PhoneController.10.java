package com.lanvino.common.controller.phone;
import android.media.AudioManager;
import android.text.TextUtils;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
        implements INetworkCtrlObserver, IPhoneCtrlCallStat, IPhoneCtrlEvents, ISettingsObserver, IVideoCtrlObserver, ICallStateObserver, ILogObserver, ICallManagerObserver, ITAPISessionObserver {

    private final String LOG_TAG = PhoneController.class.getSimpleName();

    private SoundManager mSoundManager;
    private CallManager mCallManager;
    private ActiveCallStats mCurrentCallStats;
    private ISettingsCtrlActions mSettings;
    private boolean mLowNetworkQualityFired;
    /**
     * Holds at most one adapter per account id and network class, since processNoAudio reuses a
     * match before adding.
     */
    private ArrayList<IPhoneAudioAutoFixAdapter> audioFixCtrls;
    private EPhoneState mPhoneState;
    private int mCallQuality;
    private IAccountsCtrlActions mAccounts;
    /**
     * Consecutive calls with proven good quality, reset to 0 by an unproven call or after reaching
     * 5.
     */
    private int mLastCallsNumberWithQualityProven;
    private IController mController;

    /**
     * Adapter offered for the last call with no incoming audio, null when no fix is pending.
     */
    private IPhoneAudioAutoFixAdapter noAudioController;

    /**
     * Handle of the call-waiting tone, 0 when none is playing.
     */
    private int mToneCallWaitingHandle;

    /**
     * When false, processNoAudio neither creates nor drops audio fix adapters.
     */
    private boolean audioFixFeature;

    /**
     * Map ICommLog.ECallStatus to LocalCallLogController.ECallLogFilterType
     *
     * @param commLogItem CommLogItem
     * @return the filter type for that comm log call type
     */
    private LocalCallLogController.ECallLogFilterType getMappedCallLogFilterType(ICommLog commLogItem) {
        // Only direction 1 with a missed status maps to MISSED. Every other direction and status
        // maps to ALL.
        if (commLogItem.getDirection() == 0) {
            return LocalCallLogController.ECallLogFilterType.ALL;
        } else if (commLogItem.getDirection() == 1) {
            switch (commLogItem.getCallStatus()) {
                case CALL_STATUS_ANSWERED:
                    return LocalCallLogController.ECallLogFilterType.ALL; // received call was answered
                case CALL_STATUS_MISSED:
                    return LocalCallLogController.ECallLogFilterType.MISSED; // call was never received
                case CALL_STATUS_CANCELLED:
                    return LocalCallLogController.ECallLogFilterType.ALL; // received call was cancelled
                default:
                    return LocalCallLogController.ECallLogFilterType.ALL; // we don't know if received call has been answered
            }
        } else {
            return LocalCallLogController.ECallLogFilterType.ALL; // all other categories will fall under ALL category
        }
    }

    private boolean hold(int callId, boolean b) {
        Log.d(LOG_TAG, "hold(" + callId + ")");
        CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent callFeatureEvent) {
                Log.d(LOG_TAG, "Hold feature completed");
            }
        };
        return mCallManager.hold(callId, listener);
    }

    /**
     * One dial-plan slot: the match rule, the prefix to strip and the prefix to add. Remove and
     * Add may be null or empty.
     */
    private class NumberPrefix {
        public String mStrMatchNumber;
        public String mStrRemovePrefix;
        public String mStrAddPrefix;
    }

    private void addDialPlan(List<NumberPrefix> dialPlans, Account account, EAccSetting number) {
        // A slot whose Match is empty is skipped, so Remove and Add alone have no effect.
        Map<EDialPlanElem, String> dialPlan = account.getMapEmptyIfNull(number, EDialPlanElem.class, String.class);
        if (!TextUtils.isEmpty(dialPlan.get(EDialPlanElem.Match))) {
            NumberPrefix rule = new NumberPrefix();
            rule.mStrMatchNumber = dialPlan.get(EDialPlanElem.Match);
            rule.mStrRemovePrefix = dialPlan.get(EDialPlanElem.Remove);
            rule.mStrAddPrefix = dialPlan.get(EDialPlanElem.Add);
            dialPlans.add(rule);
        }
    }


    /**
     * Rules come from DialPlan1 to DialPlan8 in that order, and the first whose pattern matches
     * the full number wins. Later rules are never tried. The number is returned unchanged when
     * there is no account, no rule matches, or the matching rule removes and adds nothing.
     * Example: 912345 with match "9xxxxx", remove "9" and add "+1" becomes +112345.
     */
    private String applyDialPlan(String numberToCall, Account accountForCall) {

        if (accountForCall != null) {
            List<NumberPrefix> dialPlans = new ArrayList<>();

            String serverName = new String();
            String serverRemove;
            String numberAdd;
            String operator;
            String strCleanNumber = numberToCall;
            String strToBeEndResult = null;

            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan1);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan2);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan3);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan4);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan5);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan6);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan7);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan8);

            for (NumberPrefix dialPlan : dialPlans) {
                String rule;
                String regEx;
                operator = new String();

                rule = dialPlan.mStrMatchNumber;
                Log.d(LOG_TAG, "dialledNum " + strCleanNumber + " rule " + rule);

                regEx = ruleToRegEx(rule, serverName);
                Log.d(LOG_TAG, "regex " + regEx);
                if (regEx != null && regEx.length() > 0) {
                    boolean bMatches = false;
                    try {
                        Pattern ptrn = Pattern.compile(regEx);
                        Matcher prtnMatch = ptrn.matcher(strCleanNumber);
                        // A pattern that fails to compile is logged and counts as no match, so the
                        // loop moves on to the next rule.
                        bMatches = prtnMatch.matches();
                    } catch (Throwable e) {
                        Log.e(LOG_TAG, "Regular expression error " + e);
                    }
                    if (bMatches == true) {
                        Log.d(LOG_TAG, "matched " + strCleanNumber);
                        serverRemove = dialPlan.mStrRemovePrefix;
                        if (serverRemove != null && serverRemove.length() > 0) {
                            // We have something to remove from the digits
                            if (serverRemove.contains("x")) {
                                if (strCleanNumber.length() >= serverRemove.length()) {
                                    String strToBeCompare = strCleanNumber.substring(0, serverRemove.length());
                                    String strToBeRemove = ruleToRegEx(serverRemove, operator);
                                    Log.d(LOG_TAG, "Remove regex " + strToBeRemove);
                                    Pattern ptRemove = Pattern.compile(strToBeRemove);
                                    Matcher prtnRemove = ptRemove.matcher(strToBeCompare);
                                    if (prtnRemove.matches()) {
                                        strToBeEndResult = strCleanNumber = strCleanNumber.substring(serverRemove.length());
                                    }
                                }
                            } else {
                                if (strCleanNumber.startsWith(serverRemove))
                                    strToBeEndResult = strCleanNumber = strCleanNumber.substring(serverRemove.length());
                            }
                        }

                        numberAdd = dialPlan.mStrAddPrefix;
                        // Something to be prefix to digits
                        if (!TextUtils.isEmpty(numberAdd))
                            strToBeEndResult = strCleanNumber = numberAdd + strCleanNumber;

                        Log.d(LOG_TAG, "Applied dialplan " + strCleanNumber);
                        break;
                    }
                }
            }

            return strToBeEndResult != null ? strToBeEndResult : numberToCall;
        }
        return numberToCall;
    }

    private String compareExtension(String dialedNumber, String serverName) {
        String res = null;

        if (dialedNumber.contains("@")) {

            StringTokenizer st = new StringTokenizer(dialedNumber, "@");
            st.nextToken();
            String strAfter = null;
            if (st.hasMoreTokens()) {
                strAfter = st.nextToken();
            }

            if (strAfter != null) {
                if (strAfter.compareTo(serverName) != 0) {
                    res = strAfter;
                }
            }
        }

        return res;
    }

    // strServer is not used
    private String ruleToRegEx(String rule, String strServer) {
        // Translates a dial-plan rule into an anchored regex. Digits pass through, '*', '#' and
        // '+' are escaped, 'x' matches one digit or one of those symbols, '.' becomes '*' and so
        // repeats the element before it, and "[...]" is copied up to its ']' with the symbols
        // escaped. Any other character is dropped. For example "9xx" gives
        // ^(9[0-9\#\*\+][0-9\#\*\+])\z.
        Boolean bRes = true;
        final String strDigits = "0123456789";
        final String strSymbols = "*#+";
        Boolean bInGrops = false;
        String strToken;
        // The pattern always opens with "^(" and, on success, closes with ")\z", so a rule must
        // match the whole number. An empty or null rule returns "" and a malformed one returns
        // null. applyDialPlan skips a rule in both cases.
        String strRes = "^(";
        String strRange = null;
        Boolean bRange = false;

        if (rule == null || rule.length() == 0)
            return "";

        for (int i = 0; i < rule.length(); i++) {
            char c = rule.charAt(i);
            strToken = Character.toString(c);
            if (strToken.equals("[")) {
                int j;
                bRange = false;
                // The scan starts at the '[' itself, so it is copied too. i then jumps to the ']'
                // so the outer loop resumes after it. A '[' with no ']' makes the whole rule
                // invalid.
                for (j = i; j < rule.length(); j++) {
                    char cc = rule.charAt(j);
                    strToken = Character.toString(cc);
                    if (strSymbols.contains(strToken))
                        strRes += "\\" + strToken;
                    else
                        strRes += strToken;

                    if (strToken.equals("]")) {
                        bRange = true;
                        break;
                    }
                }
                if (!bRange) {
                    bRes = false;
                    break;
                }
                i = j;
            } else if (strDigits.contains(strToken)) {
                strRes += strToken;
            } else if (strSymbols.contains(strToken)) {
                strRes += "\\" + strToken;
            } else if (strToken.equals("x")) {
                strRes += "[0-9\\#\\*\\+]";
            } else if (strToken.equals(".")) {
                strRes += "*";
            } else if (strToken.equals("<")) {
                if (!bInGrops) {
                    strRes += ")";
                    bInGrops = true;
                } else {
                    // nested
                    bRes = false;
                    break;
                }
            } else if (strToken.equals(":")) {
                if (!bInGrops) {
                    // range usage not in groups
                    bRes = false;
                    break;
                } else {
                    int j = 0;
                    bRange = false;
                    // Only digits and the escaped symbols may appear between ':' and '>'. Anything
                    // else, or a missing '>', invalidates the rule.
                    for (j = i + 1; j < rule.length(); j++) {
                        char cc = rule.charAt(j);
                        strToken = Character.toString(cc);
                        if (strToken.equals(">")) {
                            bRange = true;
                            break;
                        } else if (strDigits.contains(strToken)) {
                            strRange += strToken;
                        } else if (strSymbols.contains(strToken)) {
                            strRange += "\\" + strToken;
                        } else {
                            bRes = false;
                            bRange = false;
                            break;
                        }
                    }
                    if (!bRange) {
                        bRes = false;
                        break;
                    }
                    strRes += "(";
                    bInGrops = false;
                    i = j;
                }
            }
        }

        if (bRes)
            strRes += ")\\z";
        else
            strRes = null;

        return strRes;
    }


    /**
     * Counts consecutive good-quality calls. One unproven call resets the count, and the fifth
     * proven call in a row fires the event and restarts the count. Nothing changes once this
     * version is rated.
     */
    private void processCallQualityAction() {
        if (!isThisVersionRated()) {
            Log.d(LOG_TAG, "Current number of quality proven calls is: " + mLastCallsNumberWithQualityProven);
            if (!this.mCurrentCallStats.isGoodQualityProven()) {
                mLastCallsNumberWithQualityProven = 0;
                Log.d(LOG_TAG, "Quality not proven for the latest call!");
            } else {
                mLastCallsNumberWithQualityProven++;
                Log.d(LOG_TAG, "The last call whose ID is: " + this.mCurrentCallStats.getID() + " is quality proven!");
            }
            if (mLastCallsNumberWithQualityProven >= 5) {
                mLastCallsNumberWithQualityProven = 0;
                fireOnGoodQualityProven();
            }
        } else {
            Log.d(LOG_TAG, "Current version of the application is already rated!");
        }
    }

    /**
     * Checks whether an answered call lasted about 3 seconds or longer without incoming audio processing having started.
     *
     * @return true if no audio seems to have been received
     */
    private boolean seemsNoAudioReceived(CallData activeCall) {
        boolean bRes = false;
        Log.i(LOG_TAG, "seemsNoAudioReceived");
        // The duration is rounded to the nearest second before the 3-second check, so 2500 ms
        // qualifies and 2499 ms does not. A zero answer timestamp means the call was never
        // answered.
        if (activeCall.getCallAnswerTimestamp() > 0
                && (activeCall.getCallDisconnectTimestamp() - activeCall.getCallAnswerTimestamp() + 500) / 1000 >= 3) {
            Log.i(LOG_TAG, "mActiveCall.mRxProcessingStarted = " + mCurrentCallStats.isAudioProcessingStarted());
            if (!mCurrentCallStats.isAudioProcessingStarted()) {
                bRes = true;
            }
        }
        return bRes;
    }

    private void processNoAudio(CallData activeCall) {
        Log.i(LOG_TAG, "processNoAudio");
        if (activeCall.getCallAnswerTimestamp() == 0)
            return;

        final INetworkCtrlObserver.EConnType ntkType = ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectionStatus();
        final Account account = mAccounts.getAccount(activeCall.getAccountNickname());

        if (!seemsNoAudioReceived(activeCall)) {
            // Audio was received, drop the audio fix controller for this account and network
            if (audioFixFeature)
                removeAudioFixCtrlForAccount(account, ntkType);
        } else {
            // The analytics flag is set whether or not the audio fix feature is on.
            if (mSettings.getBool(ESetting.FeatureAnalytics)) {
                activeCall.getAnalyticsData().setOneWayAudio(true);
            }
            if (audioFixFeature) {
                Boolean bWasAnswered = activeCall.getPrevCallState() == ECallStates.STATE_CONFIRMED;
                Boolean bTemporaryHold = activeCall.getOnHold() || activeCall.getRemoteHold();

                // Only a call that was confirmed and is not on local or remote hold is offered a
                // fix.
                if (bWasAnswered && !bTemporaryHold) {
                    // Once the user declines a fix through doNotFixAudio, the per-account flag for
                    // Wifi or for cellular stops the offer on that kind of network.
                    if (ntkType == INetworkCtrlObserver.EConnType.Wifi) {
                        Boolean bForWifiAlreadyPresented = account.getBool(EAccSetting.AudioFixUIPresentedWifi);
                        if (bForWifiAlreadyPresented != null && bForWifiAlreadyPresented) {
                            Log.i(LOG_TAG, "Audio fix UI for Wifi already presented");
                            return;
                        }
                    }
                    if (ntkType != INetworkCtrlObserver.EConnType.Wifi && ntkType != INetworkCtrlObserver.EConnType.None) {
                        Boolean bForCellAlreadyPresented = account.getBool(EAccSetting.AudioFixUIPresentedCell);
                        if (bForCellAlreadyPresented != null && bForCellAlreadyPresented) {
                            Log.i(LOG_TAG, "Audio fix UI for Cell already presented");
                            return;
                        }
                    }
                    if (ntkType == INetworkCtrlObserver.EConnType.None)
                        return;

                    // Every non-Wifi type is collapsed to CellHighSpeed, so adapters are kept per
                    // account for just two network classes: Wifi and cellular.
                    INetworkCtrlObserver.EConnType ntkTypeWithoutHS = ntkType;
                    if (ntkType != INetworkCtrlObserver.EConnType.Wifi)
                        ntkTypeWithoutHS = INetworkCtrlObserver.EConnType.CellHighSpeed;

                    IPhoneAudioAutoFixAdapter audioFixCtrl = null;
                    // An adapter already kept for this account and network class is reused. A new
                    // one is created and stored only when none exists.
                    for (IPhoneAudioAutoFixAdapter audioFix : audioFixCtrls) {
                        if (account.getId() == audioFix.getAccount().getId() && ntkTypeWithoutHS == audioFix.getNetworkType()) {
                            audioFixCtrl = audioFix;
                            break;
                        }
                    }

                    if (audioFixCtrl == null || audioFixCtrl.getNetworkType() != ntkTypeWithoutHS) {
                        audioFixCtrl = createPhoneAudioFixAdapter(account, ntkTypeWithoutHS);
                        audioFixCtrls.add(audioFixCtrl);
                    }

                    // tryToFixAudio, revertFixAudio and doNotFixAudio act on this adapter until
                    // one of them clears it.
                    noAudioController = audioFixCtrl;
                    if (noAudioController != null) {
                        fireOnNoAudioFix(activeCall, ntkTypeWithoutHS);
                    }
                }
            }
        }
    }

    /**
     * Removes at most the first entry matching both account id and network type. Entries from
     * processNoAudio are stored under Wifi or CellHighSpeed only, so a cellular type must be
     * collapsed first to match.
     */
    private void removeAudioFixCtrlForAccount(Account account, EConnType ntkType) {
        Iterator<IPhoneAudioAutoFixAdapter> i = audioFixCtrls.iterator();
        while (i.hasNext()) {
            IPhoneAudioAutoFixAdapter audioFix = i.next();
            if (account.getId() == audioFix.getAccount().getId() && ntkType == audioFix.getNetworkType()) {
                i.remove();
                break;
            }
        }
    }

    private IPhoneAudioAutoFixAdapter createPhoneAudioFixAdapter(Account account, EConnType ntkType) {
        return new PhoneAudioAutoFixAdapter(account, ntkType, mAccounts, mSettings);
    }

    private void playCallWaitingTone()
    {
        // A non-zero handle means a tone started here has not been stopped. The check keeps a
        // second tone from starting and the first handle from being lost.
        if (mToneCallWaitingHandle == 0) {
            Log.d(LOG_TAG, "playCallWaitingTone: start ");
            EPhoneAudioOutput output = getPhoneAudioOutput();
            mToneCallWaitingHandle = mSoundManager.playSound(output, "tone:23", true);
            Log.d(LOG_TAG, "playCallWaitingTone: handle =" + mToneCallWaitingHandle);
        }
    }

    private void stopCallWaitingTone() {
        if (mToneCallWaitingHandle != 0) {
            Log.d(LOG_TAG, "stopCallWaitingTone: stop");
            mSoundManager.stopSound(mToneCallWaitingHandle);
            // Resetting to 0 lets the tone start again and makes a repeated stop a no-op.
            mToneCallWaitingHandle = 0;
        }
    }

    @Override
    public boolean pushToCellHandOff(String accountName) {
        Account account = Controllers.get().accounts.getAccount(accountName);
        if (account == null)
            return false;

        String handOffMethod = account.getHandOffMethod();
        String phoneNum = account.getHandOffNumber();


        if (phoneNum == null || phoneNum.equals("") == true)
            return false;

        if (handOffMethod.equals("0"))  // transfer the active call
        {
            int callId = getActiveCall().getCallId();
            transfer(callId, phoneNum, accountName, true);
        } else  // call directly via circuit switched
        {
            Log.i(LOG_TAG, "Calling circuit switched cell number " + phoneNum);
            dialNative(phoneNum, true);
        }
        return true;
    }

    @Override
    public void doNotFixAudio(EConnType ntkType, String accountName) {
        Account account = mAccounts.getAccount(accountName);
        if (account != null) {
            if (ntkType == EConnType.Wifi)
                account.set(EAccSetting.AudioFixUIPresentedWifi, true);
            else
            if (ntkType != EConnType.None) // unknown which cell type, assuming high speed
                account.set(EAccSetting.AudioFixUIPresentedCell, true);
        } else
            Log.e(LOG_TAG, "Unable to retrieve account info for " + accountName);

        revertFixAudio();
    }

    /**
     * Returns true when the adapter's tryFixAudio succeeds. Returns false when no adapter is
     * pending or it has no combinations left, and in the latter case the adapter is also dropped
     * from the list. noAudioController is cleared either way.
     */
    @Override
    public boolean tryToFixAudio(CallData activeCall, EConnType ntkType) {
        Log.d(LOG_TAG, "trytofixaudio called");
        if (noAudioController != null) {
            IPhoneAudioAutoFixAdapter audioFixCtrlToBeReverted = null;
            if (!noAudioController.tryFixAudio()) {
                audioFixCtrlToBeReverted = noAudioController;
                Log.d(LOG_TAG, "Tried all combinations");
            }
            if (audioFixCtrlToBeReverted != null) {
                removeAudioFixCtrlForAccount(audioFixCtrlToBeReverted.getAccount(), audioFixCtrlToBeReverted.getNetworkType());
            } else {
                noAudioController = null;
                return true;
            }
            noAudioController = null;
        }
        return false;
    }

    @Override
    public void revertFixAudio() {
        if (noAudioController != null) {
            noAudioController.revertToOriginal();
            removeAudioFixCtrlForAccount(noAudioController.getAccount(), noAudioController.getNetworkType());
            noAudioController = null;
        }
    }

    @Override
    public void removeAudioFixForAccount(Account account) {
        // Nothing is removed while there is no network. Non-Wifi types are collapsed to
        // CellHighSpeed to match how processNoAudio stores adapters, so only the adapter for the
        // current network class is removed.
        INetworkCtrlEvents networkEvents = (INetworkCtrlEvents) mController.getNetworkCtrl().getEvents();
        EConnType networkType = networkEvents.getConnectionStatus();
        if (networkType == EConnType.None) {
            Log.e(LOG_TAG, "No network available currently, ignoring request to remove audio fix changes for account " + account.getStr(EAccSetting.Nickname));
            return;
        }

        if (networkType != EConnType.Wifi)
            networkType = EConnType.CellHighSpeed;

        removeAudioFixCtrlForAccount(account, networkType);
    }

    private int getRelativeToneVolume() {
        final AudioManager am = mSoundManager.getAudioManager();
        // Scales the music stream volume to 0..50 with integer division, e.g. 7 of 15 gives 23.
        return am.getStreamVolume(AudioManager.STREAM_MUSIC) * 50 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getCallQuality() {
        return mCallQuality;
    }

    @Override
    public boolean getPoorNetworkIndicatorFlag() {
        return mLowNetworkQualityFired;
    }

    @Override
    public boolean isCellServiceAvailable() {
        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
        if (networkCtrl != null)
            return networkCtrl.getEvents().isCellServiceReady();
        else {
            Log.e(LOG_TAG, "NetworkController not available!");
            return false;
        }
    }

    @Override
    public boolean isIncomingCallInProgress() {
        // True for an established call as well as for ringing or an incoming VoIP call.
        if (mPhoneState.ordinal() == EPhoneState.eInCall.ordinal() || mPhoneState.ordinal() == EPhoneState.eIncomingVoipCall.ordinal() || mPhoneState.ordinal() == EPhoneState.eRinging.ordinal())
            return true;

        return false;
    }
}
