/*
 * Samples audio statistics for one call on a timer and judges its network quality. The constructor
 * schedules mStatsUpdater and attaches as a call manager observer. The updater asks the call
 * manager to update statistics for mCallId. Each matching onCallStatisticsUpdated flattens the
 * chosen channels into mAllStats, shifts them into the ten-slot histories and reschedules the
 * updater, so sampling continues until finish() detaches and cancels it. After ten warm-up
 * samples, checkQuality compares the newest and oldest slots and fires NETWORK_ISSUE, while
 * isGoodQualityProven judges the whole call against the first sample.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.rendator.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ActiveCallStats implements ICallManagerObserver {

    private static final String TAG = ActiveCallStats.class.getSimpleName();
    /**
     * Sampling periods in milliseconds. The rated period applies only when the version is rated
     * and loss is not shown in the call; otherwise the shorter evaluation period is used.
     */
    private static final int RATED_CLIENT_RATING_PERIOD = 5000;
    private static final int EVAL_CLIENT_RATING_PERIOD = 3000;
    private static final int LAST_CALL_TRACK_HISTORY = 10;

    private int mCallId = -1;
    /**
     * Integer.MAX_VALUE means no period has been chosen yet.
     */
    private int mInterval = Integer.MAX_VALUE;

    private IPhoneCtrlCallStat mPhoneC = null;
    private boolean mRxProcessingStarted = false;
    private boolean showLossInCall = false;
    /**
     * Both flags start true and are changed only by checkQuality, so isGoodQualityProven fails
     * until at least one window has been checked.
     */
    private boolean mRxPkgCountNotProgressed = true;
    private boolean mTxPkgCountNotProgressed = true;

    // Row 0 holds audio samples, row 1 video samples; index 0 is the newest sample
    private int[][] last10PkgTx = new int[2][LAST_CALL_TRACK_HISTORY];
    private int[][] last10PkgRx = new int[2][LAST_CALL_TRACK_HISTORY];
    private int[][] last10LossTx = new int[2][LAST_CALL_TRACK_HISTORY];
    private int[][] last10LossRx = new int[2][LAST_CALL_TRACK_HISTORY];
    private int[][] last10ReorderedRx = new int[2][LAST_CALL_TRACK_HISTORY];
    private int[][] last10ReorderedTx = new int[2][LAST_CALL_TRACK_HISTORY];
    private List<Integer> mAllStats = new ArrayList<Integer>();

    /**
     * Counts down warm-up samples: the first sample sets the baselines below, and checkQuality
     * starts only once ten samples fill the histories.
     */
    private int mInitCntAud = LAST_CALL_TRACK_HISTORY;

    private int mFirstLossRx = 0;
    private int mFirstPkgRx = 0;


    private int mFirstLossTx = 0;
    private int mFirstPkgTx = 0;

    // Video variables
    private int mVideoSampleCnt;
    private boolean mRxVidPkgCountProgressed;
    private boolean mRxVidProcessingStarted;

    /**
     * Only asks the call manager to refresh statistics for this call; the next run is scheduled by
     * onCallStatisticsUpdated, not here.
     */
    private Runnable mStatsUpdater = new Runnable() {
        @Override
        public void run() {
            SipStackManager.getInstance().getCallManager().updateCallStatistics(mCallId);
        }
    };

    public ActiveCallStats(int aCallId, IPhoneCtrlCallStat aPhoneC) {
        mCallId = aCallId;
        mPhoneC = aPhoneC;

        Log.d(TAG, "Initiating call statistic gathering for call ID: " + mCallId);

        showLossInCall = mPhoneC.showingPacketLossInfo();

        // In the evaluation branch the packet histories start at -1; the warm-up samples overwrite
        // every slot before checkQuality reads them.
        if (mPhoneC.isThisVersionRated() && !showLossInCall) {
            startUpdatingCallStats(RATED_CLIENT_RATING_PERIOD);
        } else {
            for (int i = 0; i < LAST_CALL_TRACK_HISTORY; i++) {
                last10PkgTx[0][i] = -1;
                last10PkgTx[1][i] = -1;
            }
            for (int i = 0; i < LAST_CALL_TRACK_HISTORY; i++) {
                last10PkgRx[0][i] = -1;
                last10PkgRx[1][i] = -1;
            }
            startUpdatingCallStats(EVAL_CLIENT_RATING_PERIOD);
        }

        // Video initializations
        mVideoSampleCnt = 0;
        mRxVidPkgCountProgressed = false;
        mRxVidProcessingStarted = false;

        SipStackManager.getInstance().getCallManager().attachObserver(this);
    }

    public int getID() {
        return mCallId;
    }

    /**
     * Pushes the current sample into row aType of each history. The mAllStats indices must match
     * the layout built in onCallStatisticsUpdated: 0 sent, 1 local loss, 4 received, 5 remote
     * loss, 2 and 6 reorder.
     */
    private void fillLastStatData(int aType) {
        addNewStatEntry(last10PkgTx[aType], mAllStats.get(0));
        addNewStatEntry(last10LossTx[aType], mAllStats.get(1));
        addNewStatEntry(last10PkgRx[aType], mAllStats.get(4));
        addNewStatEntry(last10LossRx[aType], mAllStats.get(5));
        addNewStatEntry(last10ReorderedRx[aType], mAllStats.get(6));
        addNewStatEntry(last10ReorderedTx[aType], mAllStats.get(2));
    }

    /**
     * Shifts the row one slot toward the old end, dropping the oldest value, and stores aNewVal at
     * index 0.
     */
    private void addNewStatEntry(int[] aStat, int aNewVal) {
        for (int j = LAST_CALL_TRACK_HISTORY - 1; j > 0; j--) {
            aStat[j] = aStat[j - 1];
        }
        aStat[0] = aNewVal;
    }

    /**
     * Integer percentage rounded to nearest, with exact halves rounded down. For example, 7 of 150
     * gives 700/150 = 4 remainder 100, and since 100 > 75 the result is 5, while 1 of 200 gives 0
     * remainder 100, not above 100, so 0. A denominator of zero or less yields -1.
     */
    private int calculatePercent(int aNominator, int aDenominator) {
        if (aDenominator <= 0) {
            Log.w(TAG, "Division by null!");
            return -1;
        }

        int res = (aNominator * 100) / aDenominator;

        if ((aNominator * 100) % aDenominator > aDenominator / 2) {
            ++res;
        }

        return res;
    }

    /**
     * Judges the last window for row aTarget, where each delta is the newest slot minus the
     * oldest. For audio (row 0), RX and TX loss are both tested against 3%. The reorder (2%) and
     * latest-jitter (100) checks then run only while no earlier check failed. NETWORK_ISSUE is
     * fired on every call, carrying true when any check failed.
     */
    private void checkQuality(int aTarget) {
        int difRxPkg = last10PkgRx[aTarget][0] - last10PkgRx[aTarget][LAST_CALL_TRACK_HISTORY - 1];
        int difTxPkg = last10PkgTx[aTarget][0] - last10PkgTx[aTarget][LAST_CALL_TRACK_HISTORY - 1];
        boolean isGoodQuality = true;

        if (aTarget == 0) {
            int difRXLoss = last10LossRx[0][0] - last10LossRx[0][LAST_CALL_TRACK_HISTORY - 1];
            // A window with no new received packets marks reception as stalled for
            // isGoodQualityProven.
            mRxPkgCountNotProgressed = difRxPkg == 0;
            // The range guard skips the ratio when counters moved backwards or the loss exceeds
            // the packet count. With zero new packets and zero loss it still runs;
            // calculatePercent then returns -1, which never exceeds the threshold.
            if (difRXLoss >= 0 && difRXLoss <= difRxPkg) {
                int percent = calculatePercent(difRXLoss, difRxPkg);
                if (percent > 3) {
                    Log.d(TAG, "Audio stream RX  Loss ratio " + percent + "%");
                    isGoodQuality = false;
                }
            }

            int difTXLoss = last10LossTx[0][0] - last10LossTx[0][LAST_CALL_TRACK_HISTORY - 1];
            mTxPkgCountNotProgressed = difTxPkg == 0;
            if (difTXLoss >= 0 && difTXLoss <= difTxPkg) {
                int percent = calculatePercent(difTXLoss, difTxPkg);
                // Fired before the threshold test, so listeners get every window's TX ratio,
                // including -1 when no packets were sent and no loss was added.
                if (showLossInCall) {
                    mPhoneC.fireCallStatEvent(IPhoneCtrlCallStat.ECallStatEvent.PACKET_LOSS, false, percent, mCallId, 0);
                }
                if (percent > 3) {
                    Log.d(TAG, "Audio stream TX  Loss ratio " + percent + "%");
                    isGoodQuality = false;
                }
            }
        }

        if (isGoodQuality) {
            int difRXReorder = last10ReorderedRx[aTarget][0] - last10ReorderedRx[aTarget][LAST_CALL_TRACK_HISTORY - 1];
            if (difRXReorder >= 0 && difRXReorder <= difRxPkg) {
                int percent = calculatePercent(difRXReorder, difRxPkg);
                if (percent > 2) {
                    Log.d(TAG, (aTarget == 0 ? "Audio stream " : "Video stream ") + " RX  reordered ratio " + percent + "%");
                    isGoodQuality = false;
                }
            }
        }

        if (isGoodQuality) {
            int difTXReorder = last10ReorderedTx[aTarget][0] - last10ReorderedTx[aTarget][LAST_CALL_TRACK_HISTORY - 1];
            if (difTXReorder >= 0 && difTXReorder <= difTxPkg) {
                int percent = calculatePercent(difTXReorder, difTxPkg);
                if (percent > 2) {
                    Log.d(TAG, (aTarget == 0 ? "Audio stream " : "Video stream ") + " TX  reordered ratio " + percent + "%");
                    isGoodQuality = false;
                }
            }
        }

        if (isGoodQuality) {
            int RxJitter = mAllStats.get(7);
            if (RxJitter > 100) {
                Log.d(TAG, (aTarget == 0 ? "Audio stream " : "Video stream ") + " RX  Jitter " + RxJitter);
                isGoodQuality = false;
            }
        }

        if (isGoodQuality) {
            int TxJitter = mAllStats.get(3);
            if (TxJitter > 100) {
                Log.d(TAG, (aTarget == 0 ? "Audio stream " : "Video stream ") + " TX  Jitter " + TxJitter);
                isGoodQuality = false;
            }
        }

        mPhoneC.fireCallStatEvent(IPhoneCtrlCallStat.ECallStatEvent.NETWORK_ISSUE, !isGoodQuality, 0, mCallId, 0);
    }

    /**
     * Whole-call verdict measured from the first-sample baselines. It requires at least 500
     * received and 500 sent packets, both directions progressing in the last checked window, and
     * RX and TX loss each at most 2% after rounding. For example, 1000 received with 25 lost gives
     * 2 and passes, while 26 lost gives 2600/1000 = 2 remainder 600 > 500, so 3, and fails.
     */
    public boolean isGoodQualityProven() {
        Log.d(TAG, "Code statistics for the call with callID = " + mCallId + ":");
        Log.d(TAG, "RxPkgCnt/RxPkgLost = " + last10PkgRx[0][0] + "/" + last10LossRx[0][0] + ";   TxPkgCnt/TxPkgLost = " + last10PkgTx[0][0] + "/" + last10LossTx[0][0]);
        int difRxPkg = last10PkgRx[0][0] - mFirstPkgRx;
        Log.d(TAG, "difRxPkg=" + difRxPkg + ", mFirstPkgRx=" + mFirstPkgRx);
        if (difRxPkg < 500) {
            return false;
        }

        int difTxPkg = last10PkgTx[0][0] - mFirstPkgTx;
        Log.d(TAG, "difTxPkg=" + difTxPkg + ", mFirstPkgTx=" + mFirstPkgTx);
        if (last10PkgTx[0][0] - mFirstPkgTx < 500) {
            Log.d(TAG, "difTxPkg is less than MIN_COUNT");
            return false;
        }
        if (mRxPkgCountNotProgressed) {
            Log.d(TAG, "dmRxPkgCountNotProgressed is true");
            return false;
        }
        if (mTxPkgCountNotProgressed) {
            Log.d(TAG, "mTxPkgCountNotProgressed is true");
            return false;
        }

        int difRXLoss = last10LossRx[0][0] - mFirstLossRx;
        Log.d(TAG, "difRXLoss=" + difRXLoss + ", mFirstLossRx=" + mFirstLossRx);
        int percent = calculatePercent(difRXLoss, difRxPkg);
        if (percent > 2) {
            Log.d(TAG, "RxLossRation is bigger than 2%");
            return false;
        }

        int difTXLoss = last10LossTx[0][0] - mFirstLossTx;
        Log.d(TAG, "difTXLoss=" + difTXLoss + ", mFirstLossTx=" + mFirstLossTx);
        percent = calculatePercent(difTXLoss, difTxPkg);
        if (percent > 2) {
            Log.d(TAG, "TxLossRation is bigger than 2%");
            return false;
        }

        return true;
    }

    /**
     * Must be called to end sampling, because each handled sample reschedules the updater.
     */
    public void finish() {
        Log.d(TAG, "Finishing call statistic gathering for call ID: " + mCallId);
        stopUpdatingCallStats();
    }


    /**
     * True when the latest handled sample showed received packets on the chosen audio channel.
     */
    public boolean isAudioProcessingStarted() {
        return mRxProcessingStarted;
    }

    // STACK CALLBACK AND HANDLERS

    private void startUpdatingCallStats(int aInterval) {
        // Only the first period passed is stored. Later calls, including the reschedule in
        // onCallStatisticsUpdated, reuse it, and the updater runs on the main thread after that
        // delay.
        if (mInterval == Integer.MAX_VALUE) {
            mInterval = aInterval;
        }
        Threading.executeOnMainThreadDelayedWithRemoveCallbacks(mStatsUpdater, mInterval);
    }

    /**
     * Both steps are needed: removing only the runnable would leave this object attached, and any
     * later matching update would restart the loop.
     */
    private void stopUpdatingCallStats() {
        SipStackManager.getInstance().getCallManager().detachObserver(this);
        Threading.removeCallbacks(mStatsUpdater);
    }

    /**
     * Ignores statistics for other calls. This return and the missing-channel return below also
     * skip the reschedule at the end, so this object makes no further request.
     */
    @Override
    public void onCallStatisticsUpdated(int iCallId, Conversation.ConversationStatistics aStatistics) {
        if (iCallId != mCallId) {
            return;
        }

        // Takes the first local audio channel whose nano message is present; the same rule picks
        // the remote channel below.
        Conversation.ConversationStatistics.AudioStatistics active = null;
        List<Conversation.ConversationStatistics.AudioStatistics> activeChannels = aStatistics.getAudioChannelsList();
        for (Conversation.ConversationStatistics.AudioStatistics input : activeChannels) {
            if (input.getNano() != null) {
                active = input;
                break;
            }
        }

        Conversation.ConversationStatistics.RemoteAudioStatistics remote = null;
        List<Conversation.ConversationStatistics.RemoteAudioStatistics> remoteChannels = aStatistics.getRemoteAudioChannelsList();
        for (Conversation.ConversationStatistics.RemoteAudioStatistics input : remoteChannels) {
            if (input.getNano() != null) {
                remote = input;
                break;
            }
        }

        if (active == null || remote == null) {
            Log.w(TAG, "No active/remote audio stats!");
            return;
        }

        int qq = aStatistics.getNano().callQuality;
        mPhoneC.fireCallStatEvent(IPhoneCtrlCallStat.ECallStatEvent.CALL_QUALITY, false, -1, -1, qq);

        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, "Call quality is: " + aStatistics.getNano().callQuality);
        }
        mRxProcessingStarted = active.getStreamDataCounters().getPacketsReceived() > 0;

        // Index layout is the one read by fillLastStatData and checkQuality
        mAllStats.clear();
        // Indices 2 and 6 feed the reorder histories and are always zero here; 3 and 7 are the
        // local and remote jitter that checkQuality reads.
        mAllStats.add(0, active.getStreamDataCounters().getPacketsSent());
        mAllStats.add(1, active.getStreamStatistics().getCumulativeLost());
        mAllStats.add(2, 0);
        mAllStats.add(3, active.getAverageJitterMs());
        mAllStats.add(4, active.getStreamDataCounters().getPacketsReceived());
        mAllStats.add(5, remote.getStreamStatistics().getCumulativeLost());
        mAllStats.add(6, 0);
        mAllStats.add(7, remote.getXRstatisticsSummary().getMeanJitter());

        fillLastStatData(0);
        // The first sample (count still 10) stores the baselines, and checkQuality first runs on
        // the eleventh sample, when all ten history slots hold real values.
        if (mInitCntAud <= 0) {
            checkQuality(0);
        } else {
            if (mInitCntAud == LAST_CALL_TRACK_HISTORY) {
                mFirstLossRx = mAllStats.get(5);
                mFirstPkgRx = mAllStats.get(4);
                mFirstLossTx = mAllStats.get(1);
                mFirstPkgTx = mAllStats.get(0);
            }
            mInitCntAud--;
        }

        startUpdatingCallStats(mInterval);
    }

    @Override
    public void onActiveRichConversationChanged(ActiveRichConversation aRichConversation) {
    }

    @Override
    public void onCallListChanged(int iCallId, ICallManagerObserver.ECallListChangeType aChangeType) {
    }

    @Override
    public void onMediaStatusUpdated(int aCallId, ICallManagerObserver.EMediaType aChangeType) {
    }
}
