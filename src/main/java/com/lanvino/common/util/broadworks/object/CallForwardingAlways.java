/*
 * Holds the always-forward service settings as plain fields without checks; a new object is
 * inactive, has no target number and has ring splash off until the setters fill it.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * The call forwarding always service.
 */
public class CallForwardingAlways {
    private boolean mActive;
    /**
     * Stored as text, exactly as given.
     */
    private String mForwardToPhoneNumber;
    private boolean mRingSplash;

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

    public boolean isRingSplash() {
        return mRingSplash;
    }

    public void setRingSplash(boolean ringSplash) {
        mRingSplash = ringSplash;
    }
}
