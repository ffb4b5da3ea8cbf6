package com.lanvino.common.util.broadworks.object;

/**
 * The call forwarding no answer service; the number of rings is kept as the server wrote it.
 */
public class CallForwardingNoAnswer {
    private boolean mActive;
    private String mForwardToPhoneNumber;
    private String mNumberOfRings;

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public String getForwardToPhoneNumber() {
        return mForwardToPhoneNumber;
    }

    public void setForwardToPhoneNumber(String forwardToPhoneNumber) {
        mForwardToPhoneNumber = forwardToPhoneNumber;
    }

    public String getNumberOfRings() {
        return mNumberOfRings;
    }

    public void setNumberOfRings(String numberOfRings) {
        mNumberOfRings = numberOfRings;
    }
}
