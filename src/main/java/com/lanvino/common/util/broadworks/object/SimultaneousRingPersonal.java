package com.lanvino.common.util.broadworks.object;

/**
 * The simultaneous ring (personal) service; which incoming calls it applies to is kept as the server wrote it.
 */
public class SimultaneousRingPersonal {
    private boolean mActive;
    private String mIncomingCalls;
    private SimRingLocations mSimRingLocations;

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public String getIncomingCalls() {
        return mIncomingCalls;
    }

    public void setIncomingCalls(String incomingCalls) {
        mIncomingCalls = incomingCalls;
    }

    public SimRingLocations getSimRingLocations() {
        return mSimRingLocations;
    }

    public void setSimRingLocations(SimRingLocations simRingLocations) {
        mSimRingLocations = simRingLocations;
    }
}
