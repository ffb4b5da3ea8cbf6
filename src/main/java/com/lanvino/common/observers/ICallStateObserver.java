package com.lanvino.common.observers;

/**
 * Told by CallManager about the calls: a call's state changed, a transfer progressed, or a message
 * is to be shown.
 */
public interface ICallStateObserver {

    /**
     * States of a call, from its start (outgoing: attempt, calling, early; incoming: incoming)
     * through connecting and confirmed (and on hold) to disconnected.
     */
    public enum ECallStates {
        STATE_NULL,
        STATE_ATTEMPT_OUTCALL,
        STATE_CALLING,
        STATE_INCOMING,
        STATE_EARLY,
        STATE_CONNECTING,
        STATE_CONFIRMED,
        STATE_ON_HOLD,
        STATE_DISCONNECTED,
        STATE_RESET;

        /** The state's rank in that sequence, so that states compare by progress. */
        public int getValue() {
            return ordinal();
        }
    }

    /**
     * State of a call's media stream.
     */
    public enum EMediaStatus {
        INACTIVE,
        ACTIVE,
        ACTIVE_HOLD,
        INACTIVE_HOLD,
        NONE
    }

    public void OnCallStateChange(int callId);

    public void OnTransferStatus(int callId, int transferStatus);

    public void displayMessage(String message);
}
