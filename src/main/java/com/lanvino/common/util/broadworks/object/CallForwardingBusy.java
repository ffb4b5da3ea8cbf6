/*
 * Holds the forward-on-busy settings as plain fields without checks; a new object is inactive with
 * no target number until the setters fill it.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * The call forwarding busy service.
 */
public class CallForwardingBusy {
    private boolean mActive;
    private String mForwardToPhoneNumber;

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
}
