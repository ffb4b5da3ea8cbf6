/*
 * Two flags of the do not disturb service, both false until set: whether the service is on, and
 * the separate ring splash setting.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * The do not disturb service.
 */
public class DoNotDisturb {
    private boolean mActive;
    private boolean mRingSplash;

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public boolean isRingSplash() {
        return mRingSplash;
    }

    public void setRingSplash(boolean ringSplash) {
        mRingSplash = ringSplash;
    }
}
