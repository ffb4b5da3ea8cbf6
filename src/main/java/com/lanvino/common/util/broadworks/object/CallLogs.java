/*
 * Groups three separate CallLogsEntries lists, one for placed, one for received and one for missed
 * calls, behind plain accessors with no checks; a list that was never set stays null, so readers
 * test each getter before walking its entries.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * The user's BroadWorks call logs: placed, received and missed calls.
 */
public class CallLogs {
    private CallLogsEntries mPlaced;
    private CallLogsEntries mReceived;
    private CallLogsEntries mMissed;

    public CallLogsEntries getPlaced() {
        return mPlaced;
    }

    public void setPlaced(CallLogsEntries placed) {
        mPlaced = placed;
    }

    public CallLogsEntries getReceived() {
        return mReceived;
    }

    public void setReceived(CallLogsEntries received) {
        mReceived = received;
    }

    public CallLogsEntries getMissed() {
        return mMissed;
    }

    public void setMissed(CallLogsEntries missed) {
        mMissed = missed;
    }
}
